/*
 * Stand-in replacement for the maker's persistence model library, which cannot be had: a small
 * in-memory model that the embedding program fills in code.
 */
package com.sun.jdo.api.persistence.model;

import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the persistence classes of a jar and a mapping class for each.
 */
public class Model {

    private Map persistenceClasses = new HashMap();
    private Map mappingClasses = new HashMap();

    /**
     * Adds a persistence class and creates its mapping class.
     */
    public void addPersistenceClass(PersistenceClassElement pce) {
        persistenceClasses.put(pce.getName(), pce);
        mappingClasses.put(pce.getName(), new MappingClassElement(pce));
    }

    /**
     * Returns the persistence class of the given name, or null.
     */
    public PersistenceClassElement getPersistenceClass(String className) {
        return (PersistenceClassElement) persistenceClasses.get(className);
    }

    /**
     * Returns the mapping class of the given name, or null.
     */
    public MappingClassElement getMappingClass(String className) {
        return (MappingClassElement) mappingClasses.get(className);
    }

    /**
     * Returns the name of the class on the other side of a relationship, or null.
     */
    public String getRelatedClass(RelationshipElement rel) {
        return (rel != null) ? rel.getRelatedClass() : null;
    }
}

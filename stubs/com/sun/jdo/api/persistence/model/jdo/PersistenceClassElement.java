/*
 * Stand-in replacement for the maker's persistence model library, which cannot be had.
 */
package com.sun.jdo.api.persistence.model.jdo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A persistence-capable class and its persistent fields. Adding a field fires a "fields"
 * property change.
 */
public class PersistenceClassElement {

    private String name;
    private List fields = new ArrayList();
    private PropertyChangeSupport support = new PropertyChangeSupport(this);

    public PersistenceClassElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a field, declared by this class. */
    public void addField(PersistenceFieldElement field) {
        field.setDeclaringClass(this);
        fields.add(field);
        support.firePropertyChange("fields", null, field); //NOI18N
    }

    /** Returns a new array of the fields, in the order they were added. */
    public PersistenceFieldElement[] getFields() {
        return (PersistenceFieldElement[]) fields.toArray(new PersistenceFieldElement[0]);
    }

    /** Returns the field of the given name, or null. */
    public PersistenceFieldElement getField(String fieldName) {
        for (Iterator i = fields.iterator(); i.hasNext();) {
            PersistenceFieldElement field = (PersistenceFieldElement) i.next();
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /** Returns the relationship fields, an empty array when there are none. */
    public RelationshipElement[] getRelationships() {
        List rels = new ArrayList();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            Object field = i.next();
            if (field instanceof RelationshipElement) {
                rels.add(field);
            }
        }
        return (RelationshipElement[]) rels.toArray(new RelationshipElement[0]);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public String toString() {
        return name;
    }
}

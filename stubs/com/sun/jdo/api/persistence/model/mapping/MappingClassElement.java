/*
 * Stand-in replacement for the maker's persistence model library, which cannot be had.
 */
package com.sun.jdo.api.persistence.model.mapping;

import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The stored mapping of a persistence class: schema, primary table, secondary tables with the
 * column pairs that join them to the primary table, consistency level, and a
 * MappingFieldElement for every persistent field. It follows the class's field list and fires a
 * "fields" property change when its own list changes.
 */
public class MappingClassElement {

    private PersistenceClassElement persistenceClass;
    private List fields = new ArrayList();
    private PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String databaseRoot;
    private String primaryTable;
    private Map secondaryTables = new HashMap();
    private int consistencyLevel;

    /** Creates the mapping of the given class, with a field element for each of its fields. */
    public MappingClassElement(PersistenceClassElement pce) {
        persistenceClass = pce;
        PersistenceFieldElement[] pfes = pce.getFields();
        for (int i = 0; i < pfes.length; i++) {
            fields.add(new MappingFieldElement(pfes[i].getName()));
        }
        pce.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("fields".equals(evt.getPropertyName())) { //NOI18N
                    PersistenceFieldElement pfe = (PersistenceFieldElement) evt.getNewValue();
                    MappingFieldElement mfe = new MappingFieldElement(pfe.getName());
                    fields.add(mfe);
                    support.firePropertyChange("fields", null, mfe); //NOI18N
                }
            }
        });
    }

    public String getName() {
        return persistenceClass.getName();
    }

    public PersistenceClassElement getPersistenceElement() {
        return persistenceClass;
    }

    /** The field elements, one per persistent field. */
    public List getFields() {
        return fields;
    }

    /** Returns the field element of the given name, or null. */
    public MappingFieldElement getField(String name) {
        for (Iterator i = fields.iterator(); i.hasNext();) {
            MappingFieldElement mfe = (MappingFieldElement) i.next();
            if (mfe.getName().equals(name)) {
                return mfe;
            }
        }
        return null;
    }

    /** The schema name, or null when the class is not mapped. */
    public String getDatabaseRoot() {
        return databaseRoot;
    }

    public void setDatabaseRoot(String databaseRoot) {
        this.databaseRoot = databaseRoot;
    }

    public String getPrimaryTable() {
        return primaryTable;
    }

    public void setPrimaryTable(String primaryTable) {
        this.primaryTable = primaryTable;
    }

    /** Secondary table name to its list of column pairs (String[2], primary then secondary). */
    public Map getSecondaryTables() {
        return secondaryTables;
    }

    public void setSecondaryTables(Map secondaryTables) {
        this.secondaryTables = new HashMap(secondaryTables);
    }

    public int getConsistencyLevel() {
        return consistencyLevel;
    }

    public void setConsistencyLevel(int consistencyLevel) {
        this.consistencyLevel = consistencyLevel;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    public String toString() {
        return getName();
    }
}

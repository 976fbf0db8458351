/*
 * Stand-in replacement for the maker's persistence model library, which cannot be had.
 */
package com.sun.jdo.api.persistence.model.jdo;

/**
 * A persistent field of a class: its name, Java type and whether it is part of the key.
 * Fields sort by name.
 */
public class PersistenceFieldElement implements Comparable {

    private String name;
    private String type;
    private boolean key;
    private PersistenceClassElement declaringClass;

    /** Creates a field of the given name, Java type name and key flag. */
    public PersistenceFieldElement(String name, String type, boolean key) {
        this.name = name;
        this.type = type;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /** The Java type name, such as "int" or "java.lang.String". */
    public String getType() {
        return type;
    }

    public boolean isKey() {
        return key;
    }

    public PersistenceClassElement getDeclaringClass() {
        return declaringClass;
    }

    void setDeclaringClass(PersistenceClassElement declaringClass) {
        this.declaringClass = declaringClass;
    }

    public int compareTo(Object o) {
        return name.compareTo(((PersistenceFieldElement) o).getName());
    }

    public String toString() {
        return name;
    }
}

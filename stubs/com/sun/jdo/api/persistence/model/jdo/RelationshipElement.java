/*
 * Stand-in replacement for the maker's persistence model library, which cannot be had.
 */
package com.sun.jdo.api.persistence.model.jdo;

/**
 * A relationship field: the class it refers to, the name of its inverse field in that class,
 * and its upper bound (1 for a single reference, more for a collection).
 */
public class RelationshipElement extends PersistenceFieldElement {

    private String relatedClass;
    private String inverseName;
    private int upperBound;

    /** Creates a relationship to relatedClass, whose field inverseName points back. */
    public RelationshipElement(String name, String relatedClass, String inverseName,
                               int upperBound) {
        super(name, (upperBound > 1) ? "java.util.Collection" : relatedClass, false); //NOI18N
        this.relatedClass = relatedClass;
        this.inverseName = inverseName;
        this.upperBound = upperBound;
    }

    public String getRelatedClass() {
        return relatedClass;
    }

    public String getInverseRelationshipName() {
        return inverseName;
    }

    public int getUpperBound() {
        return upperBound;
    }
}

/*
 * Gives every mapping state a clone that copies fields by reference, plus a hook that names the
 * table state its column pairs resolve against.
 */
package com.sun.jdo.api.persistence.mapping.core;

/**
 * Base of the mapping states. A state is an editable copy of part of a class's mapping; the
 * panels edit states and MappingStrategy.attach writes them back to the model.
 */
public abstract class AbstractState implements Cloneable {

    /**
     * Returns a shallow copy; subclasses copy what they own.
     */
    public Object clone() {
        try {
            // Cannot fail here, because the class implements Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Gives the table state against which the column names of one of this state's pair lists
     * are resolved.
     * @param type 0 for the state's own pairs, 1 for a join table's pairs to the related table
     */
    TableState getTableStateForPairs(int type) {
        // The base state has no pairs, so it returns null.
        return null;
    }
}

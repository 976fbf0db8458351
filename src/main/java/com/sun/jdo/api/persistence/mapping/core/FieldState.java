/*
 * Holds one field's column names, copying the list in and out so that callers never share it, and
 * checks the names against its holder's current tables.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The mapping of one field: the "TABLE.COLUMN" names of its columns.
 */
public class FieldState extends AbstractState {

    /** The holder state this field belongs to. */
    FieldHolderState holder;
    private PersistenceFieldElement field;
    private List columns;

    /**
     * Creates the mapping of a field onto the given column names.
     */
    public FieldState(FieldHolderState holder, PersistenceFieldElement field, List columns) {
        this.holder = holder;
        this.field = field;
        this.columns = new ArrayList(columns);
    }

    public PersistenceFieldElement getField() {
        return field;
    }

    /**
     * Gets a new list of the mapped column names.
     */
    public List getMapping() {
        return new ArrayList(columns);
    }

    /**
     * True when a mapped column no longer resolves against the class's tables.
     */
    public boolean hasInvalidMapping() {
        for (Iterator i = columns.iterator(); i.hasNext();) {
            // Each name is looked up in the holder's table state at call time, so a change of
            // schema or tables can make a mapping invalid that was valid before; an empty list is
            // never invalid.
            if (holder.getTableState().getColumn((String) i.next()) == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy that belongs to another holder state.
     */
    FieldState copy(FieldHolderState newHolder) {
        FieldState copy = (FieldState) clone();
        copy.holder = newHolder;
        // clone alone would leave the copy sharing this column list.
        copy.columns = new ArrayList(columns);
        return copy;
    }
}

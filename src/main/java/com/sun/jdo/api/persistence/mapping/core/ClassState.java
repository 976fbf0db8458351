/*
 * Ties one class's mapping class element to a TableState and a FieldHolderState. Both setters and
 * clone keep the holder pointed at the table state this class state currently holds. The holder
 * reads the stored field mappings when it is built, so the table state has to exist before the
 * holder.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;

/**
 * The mapping of one class: its model elements, its TableState and its FieldHolderState, which
 * always works on the same TableState.
 */
public class ClassState extends AbstractState {

    private MappingClassElement mce;
    private TableState tableState;
    private FieldHolderState holderState;

    /**
     * Builds the state of the named class from what its mapping class stores.
     * @param loader finds the schema files the mapping names; null uses the schema cache
     * @throws RuntimeException when the schema the mapping names cannot be loaded
     */
    public ClassState(Model model, String className, ClassLoader loader) {
        mce = model.getMappingClass(className);
        // Built before the holder, which takes it as its own table state.
        tableState = new TableState(mce, loader);
        holderState = new FieldHolderState(model, mce, tableState, loader);
    }

    public MappingClassElement getMappingClassElement() {
        return mce;
    }

    public PersistenceClassElement getPersistenceClassElement() {
        return mce.getPersistenceElement();
    }

    public TableState getTableState() {
        return tableState;
    }

    /** Replaces the table state, in the holder state too. */
    public void setTableState(TableState tableState) {
        this.tableState = tableState;
        holderState.setTableState(tableState);
    }

    public FieldHolderState getFieldHolderState() {
        return holderState;
    }

    /** Replaces the holder state, which then works on this class state's table state. */
    public void setFieldHolderState(FieldHolderState holderState) {
        this.holderState = holderState;
        holderState.setTableState(tableState);
    }

    /**
     * Returns a copy with its own table state and holder state.
     */
    public Object clone() {
        // super.clone leaves the mapping class element shared with the copy; only the two states
        // are duplicated.
        ClassState copy = (ClassState) super.clone();
        copy.tableState = (TableState) tableState.clone();
        copy.holderState = (FieldHolderState) holderState.clone();
        // The holder's clone keeps the original's table state, so it is pointed at the copy's
        // table state here; without this, column lookups in one copy would follow table edits made
        // in the other.
        copy.holderState.setTableState(copy.tableState);
        return copy;
    }
}

/*
 * Compares an old holder state with a proposed change of tables or field mappings and names the
 * mappings that change would drop, formatting the names into a warning text from the resource
 * bundle. Both checks return null when nothing is lost and change no state themselves. attach then
 * writes a finished ClassState into the model's mapping class.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Tells what a change of state loses before it is made, and writes states into the model.
 */
public class MappingStrategy {

    private ResourceBundle bundle;

    /**
     * @param bundle holds the warning texts
     */
    public MappingStrategy(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Checks a change of the class's tables.
     * @return null when nothing is lost, else a warning naming the fields whose columns the
     * new tables do not have
     */
    public String prepareAttach(FieldHolderState oldState, TableState newState) {
        List lost = new ArrayList();
        PersistenceFieldElement[] fields = oldState.getPersistenceClassElement().getFields();
        for (int i = 0; i < fields.length; i++) {
            FieldState state = oldState.getCurrentStateForField(fields[i]);
            List columns = new ArrayList();
            // For a relationship, only the first (local) column of each of its own pairs is
            // checked; the associated pairs of a join table are not.
            if (state instanceof RelationshipState) {
                Iterator pairs = ((RelationshipState) state).getColumnPairState()
                    .getColumnPairs().iterator();
                while (pairs.hasNext()) {
                    columns.add(((String[]) pairs.next())[0]);
                }
            } else if (state != null) {
                columns = state.getMapping();
            }
            for (Iterator j = columns.iterator(); j.hasNext();) {
                String column = (String) j.next();
                // A column counts as lost only when it resolved in the old tables and does not
                // resolve in the new ones; columns that were already unresolved are ignored. For
                // example, "name" mapped to CUSTOMER.NAME is listed when the new tables lack that
                // column.
                if ((oldState.getTableState().getColumn(column) != null)
                    && (newState.getColumn(column) == null)) {
                    lost.add(fields[i].getName());
                    // One lost column is enough to list the field; the break keeps each field in
                    // the list once.
                    break;
                }
            }
        }
        return lost.isEmpty() ? null : MessageFormat.format(
            bundle.getString("MSG_LoseMappings"), new Object[] {join(lost)}); //NOI18N
    }

    /**
     * Checks a change of field mappings.
     * @return null when nothing is lost, else a warning naming the related fields whose
     * mapping goes too because the relationships they are the inverse of are unmapped
     */
    public String prepareAttach(FieldHolderState oldState, FieldHolderState newState) {
        List lost = new ArrayList();
        RelationshipElement[] rels = oldState.getPersistenceClassElement().getRelationships();
        for (int i = 0; i < rels.length; i++) {
            RelationshipElement inverse = oldState.getCurrentRelatedField(rels[i]);
            // Example: when Customer's "orders" is unmapped in the new state, the entry is the
            // declaring class name of its inverse, a dot, and "customer".
            if ((inverse != null) && !oldState.getCurrentMapping(rels[i]).isEmpty()
                && newState.getCurrentMapping(rels[i]).isEmpty()) {
                lost.add(inverse.getDeclaringClass().getName() + '.' + inverse.getName());
            }
        }
        return lost.isEmpty() ? null : MessageFormat.format(
            bundle.getString("MSG_UnmapInverse"), new Object[] {join(lost)}); //NOI18N
    }

    private static String join(List names) {
        StringBuffer text = new StringBuffer();
        for (Iterator i = names.iterator(); i.hasNext();) {
            // Names are separated by ", " with no separator after the last; an empty list gives an
            // empty string.
            text.append(i.next()).append(i.hasNext() ? ", " : ""); //NOI18N
        }
        return text.toString();
    }

    /**
     * Writes the class state into its mapping class: schema, tables and their pairs,
     * consistency level, and each field's columns or pairs and join table, and fetch group.
     */
    public static void attach(ClassState classState) {
        MappingClassElement mce = classState.getMappingClassElement();
        TableState tableState = classState.getTableState();
        FieldHolderState holder = classState.getFieldHolderState();
        // The schema, the primary table and the secondary tables are all replaced from the table
        // state, so tables dropped while editing leave the mapping class as well.
        mce.setDatabaseRoot(tableState.getCurrentSchemaName());
        mce.setPrimaryTable(tableState.getCurrentPrimaryTableName());
        Map secondaryTables = new HashMap();
        for (Iterator i = tableState.getSortedSecondaryTables().iterator(); i.hasNext();) {
            String name = (String) i.next();
            secondaryTables.put(name,
                tableState.editSecondaryTable(name).getPairState().getColumnPairs());
        }
        mce.setSecondaryTables(secondaryTables);
        mce.setConsistencyLevel(tableState.getConsistencyLevel());
        PersistenceFieldElement[] fields = holder.getPersistenceClassElement().getFields();
        for (int i = 0; i < fields.length; i++) {
            MappingFieldElement mfe = mce.getField(fields[i].getName());
            FieldState state = holder.getCurrentStateForField(fields[i]);
            // The group is written for every field; an unmapped field gets null, because
            // getFetchGroup returns null for it.
            mfe.setFetchGroup(holder.getFetchGroup(fields[i]));
            if (fields[i] instanceof RelationshipElement) {
                RelationshipState rel = (RelationshipState) state;
                // An unmapped relationship is written with no join table and empty pair lists,
                // which clears what was stored.
                mfe.setJoinTable((rel != null) ? rel.getJoinTable() : null);
                mfe.setColumnPairs((rel != null)
                    ? rel.getColumnPairState().getColumnPairs() : new ArrayList());
                mfe.setAssociatedColumnPairs((rel != null)
                    ? rel.getAssociatedPairState().getColumnPairs() : new ArrayList());
            } else {
                // An unmapped field's stored columns are cleared with an empty list.
                mfe.setColumns((state != null) ? state.getMapping() : new ArrayList());
            }
        }
    }
}

/*
 * Maps a relationship field through two PairState lists that this state owns. Type 0 holds its own
 * pairs and type 1 the join-table pairs, and each list resolves its names through
 * getTableStateForPairs. That method builds a fresh view from the holder's own and related-class
 * table states, plus the join table when there is one. The static builders make a default mapping
 * by searching the schema's foreign keys, or an inverse mapping by swapping the sides of the
 * pairs. copy gives the new state its own lists, which resolve against the new holder's tables.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.netbeans.modules.dbschema.TableElement;

/**
 * The mapping of a relationship field: column pairs from this class's tables to the related
 * class's tables, or, through a join table, pairs from this class's tables to the join table
 * and a second list from the join table to the related class's tables.
 */
public class RelationshipState extends FieldState {

    /**
     * Because getTableStateForPairs builds its view on every call, changing this value changes
     * which tables both lists resolve against at their next check.
     */
    private String joinTable;
    /**
     * The type numbers match those chosen in getPairState and getTableStateForPairs.
     */
    private PairState columnPairState = new PairState(this, 0);
    private PairState associatedPairState = new PairState(this, 1);

    /**
     * Creates an empty mapping of the relationship.
     */
    public RelationshipState(FieldHolderState holder, RelationshipElement rel) {
        // Both pair lists start empty and the join table starts as null.
        super(holder, rel, new ArrayList());
    }

    public RelationshipElement getRelationship() {
        return (RelationshipElement) getField();
    }

    /** The join table's name, or null for a direct mapping. */
    public String getJoinTable() {
        return joinTable;
    }

    public void setJoinTable(String joinTable) {
        this.joinTable = joinTable;
    }

    /** The pairs from this class's tables to the related (or join) table. */
    public PairState getColumnPairState() {
        return columnPairState;
    }

    /** The pairs from the join table to the related class's tables. */
    public PairState getAssociatedPairState() {
        return associatedPairState;
    }

    /**
     * Gets the pair list of the given column type: 0 own pairs, 1 the join table's pairs.
     */
    PairState getPairState(int type) {
        // Any type other than 1 gives the own pairs.
        return (type == 1) ? associatedPairState : columnPairState;
    }

    /**
     * Gets a new list of all pairs (String[2]) of both lists.
     */
    public List getMapping() {
        // Own pairs come first, then join pairs. The arrays are this state's own, and incomplete
        // pairs are included.
        List mapping = new ArrayList(columnPairState.getAllColumnPairs());
        mapping.addAll(associatedPairState.getAllColumnPairs());
        return mapping;
    }

    public boolean hasInvalidMapping() {
        return columnPairState.hasInvalidPairs() || associatedPairState.hasInvalidPairs();
    }

    /**
     * Own pairs resolve against this class's tables and the join table, or the related tables
     * without one; the join table's pairs against the join table and the related tables.
     */
    TableState getTableStateForPairs(int type) {
        TableState related = holder.getTableState(holder.getCurrentRelatedClass(getRelationship()));
        TableState own = holder.getTableState();
        if (joinTable == null) {
            // Without a join table, both types share one view over the own and related tables, so
            // a pair may name columns of either.
            return TableState.createView(new TableState[] {own, related}, null);
        }
        // With a join table, type 0 sees the own tables plus the join table, and type 1 sees the
        // related tables plus the join table. The view takes its schema from the first state.
        return TableState.createView(new TableState[] {(type == 1) ? related : own}, joinTable);
    }

    FieldState copy(FieldHolderState newHolder) {
        RelationshipState copy = (RelationshipState) super.copy(newHolder);
        // Replaced so the copy's lists have the copy as owner and resolve against the new holder's
        // tables rather than this state's.
        copy.columnPairState = columnPairState.copy(copy);
        copy.associatedPairState = associatedPairState.copy(copy);
        return copy;
    }

    /**
     * Builds a mapping of the relationship from a foreign key between this class's tables and
     * the related class's tables (looked for first on the related side for a collection), or
     * else from a join table with foreign keys to both.
     * @return the new state, or null when there is no such key
     */
    public static RelationshipState getDefaultStateForField(FieldHolderState holder,
                                                            RelationshipElement rel) {
        String relatedClass = holder.getCurrentRelatedClass(rel);
        if (relatedClass == null) {
            return null;
        }
        List own = holder.getTableState().getTables();
        List related = holder.getTableState(relatedClass).getTables();
        RelationshipState state = new RelationshipState(holder, rel);
        boolean collection = rel.getUpperBound() > 1;
        // For a collection, a foreign key from the related tables to the own tables is looked for
        // first, then swapped so the own column leads. For example, {"ITEM.ORDER_ID", "ORDER.ID"}
        // becomes {"ORDER.ID", "ITEM.ORDER_ID"}.
        List pairs = collection ? TableState.swapPairs(findPairs(related, own))
            : findPairs(own, related);
        if (pairs.isEmpty()) {
            // The other direction is tried next, so both orders of the search end with the own
            // column first.
            pairs = collection ? findPairs(own, related)
                : TableState.swapPairs(findPairs(related, own));
        }
        if (!pairs.isEmpty()) {
            state.columnPairState.setColumnPairs(pairs);
            return state;
        }
        // Each remaining schema table is tried in the schema's order, and the first one with
        // foreign keys to both sides becomes the join table.
        TableElement[] tables = holder.getTableState().getCurrentSchema().getTables();
        for (int i = 0; i < tables.length; i++) {
            if (own.contains(tables[i]) || related.contains(tables[i])) {
                continue;
            }
            List join = new ArrayList();
            join.add(tables[i]);
            // The key to the own side is swapped so the own column leads. The related pairs keep
            // the join column first, as the type 1 list expects.
            List ownPairs = TableState.swapPairs(findPairs(join, own));
            List relatedPairs = findPairs(join, related);
            if (!ownPairs.isEmpty() && !relatedPairs.isEmpty()) {
                // Only the relative name is stored, as TableState names tables relative to the
                // schema.
                state.setJoinTable(tables[i].getName().getName());
                state.columnPairState.setColumnPairs(ownPairs);
                state.associatedPairState.setColumnPairs(relatedPairs);
                return state;
            }
        }
        return null;
    }

    /**
     * Gets the pairs of the first foreign key of one of the from tables to one of the to tables.
     */
    private static List findPairs(List from, List to) {
        for (Iterator i = from.iterator(); i.hasNext();) {
            TableElement table = (TableElement) i.next();
            for (Iterator j = to.iterator(); j.hasNext();) {
                List pairs = TableState.getForeignKeyPairs(table, (TableElement) j.next());
                if (!pairs.isEmpty()) {
                    return pairs;
                }
            }
        }
        return new ArrayList();
    }

    /**
     * Builds, for the holder state of the related class, the mapping of the inverse field that
     * matches the given state: the same join table and the pairs seen from the other side.
     * @return the inverse state, or null without a holder, a state or an inverse field
     */
    public static RelationshipState getInverseStateForState(FieldHolderState holder,
                                                            RelationshipState state) {
        if ((holder == null) || (state == null)) {
            return null;
        }
        PersistenceFieldElement inverse = holder.getPersistenceClassElement().getField(
            state.getRelationship().getInverseRelationshipName());
        // A missing inverse field fails this instanceof check as well, so it also gives null.
        if (!(inverse instanceof RelationshipElement)) {
            return null;
        }
        RelationshipState inverseState = new RelationshipState(holder, (RelationshipElement) inverse);
        inverseState.setJoinTable(state.getJoinTable());
        if (state.getJoinTable() == null) {
            // Only complete pairs are carried over, because getColumnPairs drops the rest.
            // Swapping them puts the inverse class's column first.
            inverseState.columnPairState.setColumnPairs(
                TableState.swapPairs(state.columnPairState.getColumnPairs()));
        } else {
            // The lists trade places and are swapped. For example, own {"A.ID", "J.A_ID"} with
            // join {"J.B_ID", "B.ID"} gives an inverse own list {"B.ID", "J.B_ID"} and an inverse
            // join list {"J.A_ID", "A.ID"}.
            inverseState.columnPairState.setColumnPairs(
                TableState.swapPairs(state.associatedPairState.getColumnPairs()));
            inverseState.associatedPairState.setColumnPairs(
                TableState.swapPairs(state.columnPairState.getColumnPairs()));
        }
        return inverseState;
    }
}

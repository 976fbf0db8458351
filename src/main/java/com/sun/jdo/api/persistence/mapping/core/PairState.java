/*
 * Holds an ordered, editable list of String[2] column pairs for an owner state, and resolves their
 * names through owner.getTableStateForPairs(type), so the owner and the type number given at
 * construction decide which tables the names must match. A pair is complete when both names are
 * non-empty. getColumnPairs and setColumnPairs clone each pair array, while getAllColumnPairs and
 * the package-private row methods work on the live list.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.spi.persistence.utility.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of column pairs, each a String[2] of "TABLE.COLUMN" names, either of which may be null
 * while the pair is being edited. The owner of the list tells which tables the names resolve
 * against.
 */
public class PairState extends AbstractState {

    /**
     * The state asked for the table state on every check; copy passes a new owner so the copied
     * list resolves against that owner's tables.
     */
    private AbstractState owner;
    /**
     * Passed back unchanged to the owner; RelationshipState uses 0 for its own pairs and 1 for its
     * join-table pairs.
     */
    private int type;
    private List pairs = new ArrayList();

    PairState(AbstractState owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    /**
     * Returns a copy of this list that belongs to another owner.
     */
    PairState copy(AbstractState newOwner) {
        PairState copy = new PairState(newOwner, type);
        // setColumnPairs clones each array, so changing an element of a pair in one list leaves
        // the other list unchanged.
        copy.setColumnPairs(pairs);
        return copy;
    }

    /**
     * Gets the table state that resolves the names of both columns of a pair.
     */
    public TableState getTableState() {
        // Computed afresh on each call, so it follows the owner's current tables; it may be null,
        // which hasInvalidPairs treats as resolving nothing.
        return owner.getTableStateForPairs(type);
    }

    /**
     * Gets all pairs, complete or not, in order.
     */
    public List getAllColumnPairs() {
        // The live list, not a copy, so changes through it change this state.
        return pairs;
    }

    /**
     * Gets a new list of the complete pairs.
     */
    public List getColumnPairs() {
        List complete = new ArrayList();
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            String[] pair = (String[]) i.next();
            if (isCompletePair(pair)) {
                // Cloned so callers can change the returned arrays without changing this state.
                complete.add(pair.clone());
            }
        }
        return complete;
    }

    /**
     * Replaces the pairs with copies of the given ones.
     */
    public void setColumnPairs(List columnPairs) {
        // A new list is built rather than the old one cleared, so passing this state's own list
        // still works.
        pairs = new ArrayList();
        for (Iterator i = columnPairs.iterator(); i.hasNext();) {
            pairs.add(((String[]) i.next()).clone());
        }
    }

    /**
     * A pair is complete when both of its column names are given.
     */
    public static boolean isCompletePair(String[] pair) {
        // For example {"A.X", "B.Y"} is complete, while {"A.X", ""} is not, and an array of any
        // length other than two is never complete.
        return (pair != null) && (pair.length == 2) && !StringHelper.isEmpty(pair[0])
            && !StringHelper.isEmpty(pair[1]);
    }

    /**
     * True when there is at least one pair and every pair is complete.
     */
    public boolean hasCompleteRows() {
        // An empty list counts as incomplete, so a new state reports false.
        if (pairs.isEmpty()) {
            return false;
        }
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            if (!isCompletePair((String[]) i.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a column name of some pair does not resolve against the owner's tables.
     */
    public boolean hasInvalidPairs() {
        TableState tableState = getTableState();
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            String[] pair = (String[]) i.next();
            for (int j = 0; j < pair.length; j++) {
                // Null names are skipped, so a half-filled pair is not invalid. An empty name has
                // no dot, so getColumn gives null and the pair counts as invalid. With no table
                // state, any non-null name counts as invalid.
                if ((pair[j] != null) && ((tableState == null)
                        || (tableState.getColumn(pair[j]) == null))) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasPairAt(int row) {
        return row < pairs.size();
    }

    void addPair(String[] pair) {
        // Stores the given array itself, without cloning it.
        pairs.add(pair);
    }

    void setPair(int row, String[] pair) {
        if (hasPairAt(row)) {
            pairs.set(row, pair);
        } else {
            pairs.add(pair);
        }
    }

    void removePair(int row) {
        if (hasPairAt(row)) {
            // Removing a row past the end does nothing; later rows shift down by one.
            pairs.remove(row);
        }
    }
}

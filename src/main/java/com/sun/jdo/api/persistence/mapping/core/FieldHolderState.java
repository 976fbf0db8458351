/*
 * Keeps a class's field mappings while they are edited. It holds a map from field name to
 * FieldState (a RelationshipState for relationships), the fetch groups by field name and, for each
 * related class, a cached TableState view and FieldHolderState built on demand. The constructor
 * reads what the mapping class stores. The setters and pair editors change only these maps, and
 * MappingStrategy.attach reads them back into the model. clone copies every map so that the copy
 * can be edited apart from the original.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.TableElement;

/**
 * The mappings of all fields of a class: a FieldState (or RelationshipState) per mapped field,
 * a fetch group per field, and this class's view of each related class's tables.
 */
public class FieldHolderState extends AbstractState {

    private Model model;
    private MappingClassElement mce;
    private ClassLoader loader;
    private TableState tableState;
    /**
     * Maps a field name to its FieldState; a field without an entry is unmapped.
     */
    private Map fieldStates = new HashMap();
    private Map fetchGroups = new HashMap();
    /**
     * Maps a related class name to this class's view of that class's tables; getTableState(String)
     * builds each view once and keeps it.
     */
    private Map relatedTableStates = new HashMap();
    /**
     * Maps a related class name to a holder built on the matching view in relatedTableStates;
     * getRelatedState fills it.
     */
    private Map relatedStates = new HashMap();

    /**
     * Reads back the field mappings that MappingStrategy.attach stored in the mapping class.
     */
    FieldHolderState(Model model, MappingClassElement mce, TableState tableState,
                     ClassLoader loader) {
        this.model = model;
        this.mce = mce;
        this.tableState = tableState;
        this.loader = loader;
        PersistenceFieldElement[] fields = getPersistenceClassElement().getFields();
        for (int i = 0; i < fields.length; i++) {
            MappingFieldElement mfe = mce.getField(fields[i].getName());
            // A stored fetch group is kept even when the field stays unmapped, but getFetchGroup
            // hides it until the field is mapped.
            if (mfe.getFetchGroup() != null) {
                fetchGroups.put(fields[i].getName(), mfe.getFetchGroup());
            }
            if (fields[i] instanceof RelationshipElement) {
                // The stored join table and both pair lists are loaded into a new state, and
                // setCurrentMapping stores a copy only when that state has pairs, so a
                // relationship stored without pairs is read back as unmapped.
                RelationshipState state = new RelationshipState(this, (RelationshipElement) fields[i]);
                state.setJoinTable(mfe.getJoinTable());
                state.getColumnPairState().setColumnPairs(mfe.getColumnPairs());
                state.getAssociatedPairState().setColumnPairs(mfe.getAssociatedColumnPairs());
                setCurrentMapping((RelationshipElement) fields[i], state);
            } else if (!mfe.getColumns().isEmpty()) {
                setCurrentMapping(fields[i], mfe.getColumns());
            }
        }
    }

    public PersistenceClassElement getPersistenceClassElement() {
        return mce.getPersistenceElement();
    }

    public MappingClassElement getMappingClassElement() {
        return mce;
    }

    /** This class's own table state. */
    public TableState getTableState() {
        return tableState;
    }

    void setTableState(TableState tableState) {
        this.tableState = tableState;
    }

    /**
     * Gets this class's view of the related class's tables: at first those its stored mapping
     * names. When it names no schema, or the schema this class's stored mapping names, the view
     * is on this class's current schema, without tables if that is another one.
     */
    public TableState getTableState(String relatedClassName) {
        // A relationship to the class itself resolves on this class's own tables, not on a
        // separate view.
        if (mce.getName().equals(relatedClassName)) {
            return tableState;
        }
        TableState state = (TableState) relatedTableStates.get(relatedClassName);
        if (state == null) {
            MappingClassElement related = model.getMappingClass(relatedClassName);
            state = new TableState(related, loader);
            // Example: when the mapping classes of Order and Customer store the same database
            // root, Order's view of Customer is moved to Order's current schema, so it follows a
            // schema chosen while Order is being edited. A view whose stored mapping names no
            // schema is moved in the same way, and a different stored schema is kept.
            if ((state.getCurrentSchema() == null)
                || String.valueOf(related.getDatabaseRoot()).equals(mce.getDatabaseRoot())) {
                state.setCurrentSchema(tableState.getCurrentSchema());
            }
            // The view is cached by class name, so later changes to this class's schema do not
            // reach a view that is already built.
            relatedTableStates.put(relatedClassName, state);
        }
        return state;
    }

    /**
     * Gets this class's view of the mappings of the related class, on the related tables of
     * getTableState(relatedClassName).
     */
    public FieldHolderState getRelatedState(RelationshipElement rel) {
        String relatedClass = getCurrentRelatedClass(rel);
        if (relatedClass == null) {
            return null;
        }
        if (relatedClass.equals(mce.getName())) {
            return this;
        }
        // The related holder reads the related class's stored field mappings against this class's
        // view of its tables. It is cached, so edits made through it last between calls.
        FieldHolderState state = (FieldHolderState) relatedStates.get(relatedClass);
        if (state == null) {
            state = new FieldHolderState(model, model.getMappingClass(relatedClass),
                getTableState(relatedClass), loader);
            relatedStates.put(relatedClass, state);
        }
        return state;
    }

    /** The name of the class the relationship refers to, or null. */
    public String getCurrentRelatedClass(RelationshipElement rel) {
        return model.getRelatedClass(rel);
    }

    /** The inverse field in the related class, or null. */
    public RelationshipElement getCurrentRelatedField(RelationshipElement rel) {
        String relatedClass = getCurrentRelatedClass(rel);
        // A null at any step gives null: no related class, no persistence class, no field of that
        // name, or a field that is not a relationship.
        PersistenceClassElement pce = (relatedClass != null)
            ? model.getPersistenceClass(relatedClass) : null;
        PersistenceFieldElement inverse = (pce != null)
            ? pce.getField(rel.getInverseRelationshipName()) : null;
        return (inverse instanceof RelationshipElement) ? (RelationshipElement) inverse : null;
    }

    /**
     * True when this class's view of the related class's tables is on another schema.
     */
    public boolean hasInvalidSchema(RelationshipElement rel) {
        String own = tableState.getCurrentSchemaName();
        String related = getTableState(getCurrentRelatedClass(rel)).getCurrentSchemaName();
        // Returns false when either table state has no schema name.
        return (own != null) && (related != null) && !own.equals(related);
    }

    /**
     * Gets a new list of the field's column names, or pairs (String[2]) for a relationship;
     * empty when the field is unmapped.
     */
    public List getCurrentMapping(PersistenceFieldElement field) {
        FieldState state = getCurrentStateForField(field);
        // Both branches return a fresh list, so callers may change it.
        return (state != null) ? state.getMapping() : new ArrayList();
    }

    /** The field's mapping, or null when it is unmapped. */
    public FieldState getCurrentStateForField(PersistenceFieldElement field) {
        // The overload is chosen by the argument's static type. A RelationshipElement held as a
        // PersistenceFieldElement lands here and gets its RelationshipState typed as a FieldState;
        // both overloads read the same map.
        return (FieldState) fieldStates.get(field.getName());
    }

    /** The relationship's mapping, or null when it is unmapped. */
    public RelationshipState getCurrentStateForField(RelationshipElement rel) {
        return (RelationshipState) fieldStates.get(rel.getName());
    }

    /** Maps the field to one column, or unmaps it for null. */
    public void setCurrentMapping(PersistenceFieldElement field, ColumnElement column) {
        List columns = new ArrayList();
        if (column != null) {
            columns.add(column);
        }
        setCurrentMapping(field, columns);
    }

    /** Maps the field to the given columns (ColumnElements or names); none unmaps it. */
    public void setCurrentMapping(PersistenceFieldElement field, List columns) {
        List names = new ArrayList();
        for (Iterator i = columns.iterator(); i.hasNext();) {
            Object column = i.next();
            // Any element that is not a ColumnElement is kept as it is and must already be a
            // column name, because FieldState.hasInvalidMapping casts the names to String.
            names.add((column instanceof ColumnElement)
                ? TableState.getColumnName((ColumnElement) column) : column);
        }
        if (names.isEmpty()) {
            clearFieldMapping(field);
        } else {
            // Replaces any earlier mapping of the field with a new state owned by this holder.
            fieldStates.put(field.getName(), new FieldState(this, field, names));
        }
    }

    /**
     * Maps the relationship as the given state does.
     * @return false, changing nothing, for a null state or one without pairs
     */
    public boolean setCurrentMapping(RelationshipElement rel, RelationshipState state) {
        if ((state == null) || state.getMapping().isEmpty()) {
            return false;
        }
        // A copy owned by this holder is stored, so later edits to the caller's state do not
        // change this mapping; editFieldMapping stores the state itself instead.
        fieldStates.put(rel.getName(), state.copy(this));
        return true;
    }

    public void clearFieldMapping(PersistenceFieldElement field) {
        fieldStates.remove(field.getName());
    }

    /**
     * Gets the fetch group: 0 none, 1 default, above 1 a level, below 0 an independent group;
     * null for an unmapped field. A mapped field without one is in the default group, a
     * relationship in none.
     */
    public Integer getFetchGroup(PersistenceFieldElement field) {
        if (getCurrentStateForField(field) == null) {
            return null;
        }
        Integer group = (Integer) fetchGroups.get(field.getName());
        // Example: a mapped "name" with no stored group gives 1, and a mapped "orders"
        // relationship with none gives 0. An unmapped field gives null even when a group was set.
        if (group == null) {
            group = Integer.valueOf((field instanceof RelationshipElement) ? 0 : 1);
        }
        return group;
    }

    public void setFetchGroup(PersistenceFieldElement field, int group) {
        // The group is stored whether or not the field is mapped.
        fetchGroups.put(field.getName(), Integer.valueOf(group));
    }

    /**
     * Gets the column of this class's tables named like the field, ignoring case, or null.
     */
    public ColumnElement getDefaultMapping(PersistenceFieldElement field) {
        // The columns come sorted by name, so when several of the class's tables have a column of
        // that name, the first in that order wins. For example, the field "name" matches a column
        // NAME.
        for (Iterator i = getSortedAllColumns().iterator(); i.hasNext();) {
            ColumnElement column = (ColumnElement) i.next();
            if (column.getName().getName().equalsIgnoreCase(field.getName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Maps every field that is unmapped, or whose mapping no longer resolves, to its default:
     * a field to its default column, a relationship to its default state; without a default
     * such a field ends unmapped.
     */
    public void addDefaultMapping() {
        PersistenceFieldElement[] fields = getPersistenceClassElement().getFields();
        for (int i = 0; i < fields.length; i++) {
            FieldState state = getCurrentStateForField(fields[i]);
            // Fields whose mapping still resolves are left unchanged.
            if ((state == null) || state.hasInvalidMapping()) {
                if (fields[i] instanceof RelationshipElement) {
                    RelationshipElement rel = (RelationshipElement) fields[i];
                    // A null or pairless default makes setCurrentMapping return false, and the old
                    // invalid mapping is then removed.
                    if (!setCurrentMapping(rel, RelationshipState.getDefaultStateForField(this, rel))) {
                        clearFieldMapping(rel);
                    }
                } else {
                    // A null default column becomes an empty list, which unmaps the field.
                    setCurrentMapping(fields[i], getDefaultMapping(fields[i]));
                }
            }
        }
    }

    /**
     * Makes the given state, being edited, the relationship's mapping.
     */
    public void editFieldMapping(RelationshipElement rel, RelationshipState state) {
        // The holder is set on the state itself, so its lookups use this class's tables, and the
        // caller's later edits to the state show directly in this mapping.
        state.holder = this;
        fieldStates.put(rel.getName(), state);
    }

    /**
     * True when the relationship has a pair at the row of the given column type (0 its own
     * pairs, 1 the join table's pairs).
     */
    public boolean hasPairAt(int row, RelationshipElement rel, int columnType) {
        RelationshipState state = getCurrentStateForField(rel);
        // Returns false when the relationship is unmapped; otherwise the pair state of the given
        // type answers.
        return (state != null) && state.getPairState(columnType).hasPairAt(row);
    }

    /** Appends a pair of columns, either of which may be null. */
    public void addColumnPair(ColumnElement local, ColumnElement foreign,
                              RelationshipElement rel, int columnType) {
        // When the relationship is unmapped, it first gets a new empty state, and the pair is
        // added to that.
        getEditedState(rel, null).getPairState(columnType).addPair(toPair(local, foreign));
    }

    /** Replaces the pair at the row, or appends it when there is none. */
    public void editColumnPair(int row, ColumnElement local, ColumnElement foreign,
                               RelationshipElement rel, int columnType,
                               RelationshipState state) {
        // The given state is used only when the relationship has no state yet; otherwise the
        // current state is edited and the argument is ignored.
        getEditedState(rel, state).getPairState(columnType).setPair(row, toPair(local, foreign));
    }

    /** Removes the pair at the row, if there is one. */
    public void removeColumnPair(int row, RelationshipElement rel, int columnType) {
        RelationshipState state = getCurrentStateForField(rel);
        if (state != null) {
            // The entry stays even when this removes the last pair on that side.
            state.getPairState(columnType).removePair(row);
        }
    }

    /**
     * Gets the relationship's state, making the given one (or a new one) its state if it has
     * none.
     */
    private RelationshipState getEditedState(RelationshipElement rel, RelationshipState state) {
        if (getCurrentStateForField(rel) == null) {
            editFieldMapping(rel, (state != null) ? state : new RelationshipState(this, rel));
        }
        return getCurrentStateForField(rel);
    }

    private static String[] toPair(ColumnElement local, ColumnElement foreign) {
        return new String[] {TableState.getColumnName(local), TableState.getColumnName(foreign)};
    }

    /** Gets a new list of the columns of this class's tables. */
    public List getSortedAllColumns() {
        // Delegates to the class's current table state.
        return tableState.getSortedAllColumns();
    }

    /**
     * Gets a new, changeable list of the table's columns sorted by name; empty for null.
     */
    public static List getSortedAllColumns(TableElement table) {
        List columns = new ArrayList();
        if (table != null) {
            columns.addAll(Arrays.asList(table.getColumns()));
            // Only the new list is sorted; the table's own column array stays in its order.
            Collections.sort(columns, TableState.BY_NAME);
        }
        return columns;
    }

    /**
     * Returns a copy whose mappings, fetch groups and related views can be edited apart from
     * this one's; the class's own table state is shared.
     */
    public Object clone() {
        // super.clone leaves the model, the mapping class, the loader and the class's table state
        // shared with the copy.
        FieldHolderState copy = (FieldHolderState) super.clone();
        copy.fieldStates = new HashMap();
        for (Iterator i = fieldStates.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            // Each field state is copied and bound to the copy, so pair and column edits stay
            // apart.
            copy.fieldStates.put(entry.getKey(), ((FieldState) entry.getValue()).copy(copy));
        }
        // The fetch groups are immutable Integers, so a new map over the same values is enough.
        copy.fetchGroups = new HashMap(fetchGroups);
        copy.relatedTableStates = new HashMap();
        for (Iterator i = relatedTableStates.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            copy.relatedTableStates.put(entry.getKey(), ((TableState) entry.getValue()).clone());
        }
        copy.relatedStates = new HashMap();
        for (Iterator i = relatedStates.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            FieldHolderState related = (FieldHolderState) ((FieldHolderState) entry.getValue()).clone();
            // A related holder is always created after getTableState has cached its view, so this
            // lookup finds the copy's cloned view. As in the original, the related holder and the
            // copy's view then share one table state.
            related.tableState = copy.getTableState((String) entry.getKey());
            copy.relatedStates.put(entry.getKey(), related);
        }
        return copy;
    }
}

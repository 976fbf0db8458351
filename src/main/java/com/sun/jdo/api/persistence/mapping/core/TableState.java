/*
 * Keeps a class's table choices as names: the primary table's name, and a map from each secondary
 * table's name to its SecondaryTableState. These names are resolved through the schema name by
 * TableElement.forName on every lookup, and names that no longer resolve are skipped. Choosing
 * another schema or another primary table clears the choices that depend on it. A view made by
 * createView has no tables of its own but collects those of its parts and extra tables, and acts
 * as the resolver for PairState names. getColumn accepts only columns of tables in getTables. The
 * static foreign-key and swap helpers are shared with RelationshipState and MappingGenerator.
 */
package com.sun.jdo.api.persistence.mapping.core;

import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.spi.persistence.utility.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.ColumnPairElement;
import org.netbeans.modules.dbschema.DBIdentifier;
import org.netbeans.modules.dbschema.ForeignKeyElement;
import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.util.NameUtil;

/**
 * The tables of a class's mapping: the schema, the primary table, the secondary tables each
 * joined to the primary table by column pairs, and the consistency level. Table names are
 * relative to the schema; column names are "TABLE.COLUMN".
 */
public class TableState extends AbstractState {

    /** Sorts database elements by name. */
    static final Comparator BY_NAME = new Comparator() {
        public int compare(Object o1, Object o2) {
            // Orders by toString with case-sensitive String.compareTo, so "B" sorts before "a".
            return o1.toString().compareTo(o2.toString());
        }
    };

    private SchemaElement schema;
    private String schemaName;
    /**
     * Empty rather than null, so the name comparisons never meet null, and getTable gives null for
     * it.
     */
    private String primaryTableName = ""; //NOI18N
    /**
     * Keys are relative table names. A HashMap keeps no order, so getSortedSecondaryTables sorts
     * them.
     */
    private Map secondaryTables = new HashMap();
    private int consistencyLevel;
    /** For a view over several classes' tables: the table states it also sees. */
    private List parts = new ArrayList();
    /** For a view: other tables it also sees, such as a join table. */
    private List extraTables = new ArrayList();

    /**
     * Creates a table state on the given schema (or none) with no tables.
     */
    public TableState(SchemaElement schema) {
        // The name starts as null, so a null schema clears nothing.
        setCurrentSchema(schema);
    }

    /**
     * Reads back the tables that MappingStrategy.attach stored in the mapping class.
     * @throws RuntimeException when the schema the mapping names cannot be loaded
     */
    TableState(MappingClassElement mce, ClassLoader loader) {
        String root = mce.getDatabaseRoot();
        // With no database root, only the consistency level is read.
        if (!StringHelper.isEmpty(root)) {
            SchemaElement loaded = (loader != null) ? SchemaElement.forName(root, loader)
                : SchemaElement.forName(root);
            if (loaded == null) {
                throw new RuntimeException("Cannot load schema " + root); //NOI18N
            }
            // Set before the tables are read: the name changes from null here, which clears the
            // primary and secondary tables, so reading them first would lose them.
            setCurrentSchema(loaded);
            if (mce.getPrimaryTable() != null) {
                primaryTableName = mce.getPrimaryTable();
            }
            for (Iterator i = mce.getSecondaryTables().entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                SecondaryTableState state = new SecondaryTableState(this, (String) entry.getKey());
                // The pairs are cloned in, and the list's owner is this state, which resolves
                // pairs against itself.
                state.getPairState().setColumnPairs((List) entry.getValue());
                secondaryTables.put(entry.getKey(), state);
            }
        }
        consistencyLevel = mce.getConsistencyLevel();
    }

    /**
     * Creates a view that resolves columns of all the given table states and of one more table.
     */
    static TableState createView(TableState[] tableStates, String extraTable) {
        // tableStates must hold at least one state, whose schema resolves the extra table's name.
        // The parts are held rather than copied, so later changes to them show in the view.
        TableState view = new TableState(tableStates[0].getCurrentSchema());
        view.parts.addAll(Arrays.asList(tableStates));
        if (extraTable != null) {
            view.extraTables.add(extraTable);
        }
        return view;
    }

    public SchemaElement getCurrentSchema() {
        return schema;
    }

    public String getCurrentSchemaName() {
        return schemaName;
    }

    /**
     * Sets the schema. Choosing another schema drops the tables of the old one.
     */
    public void setCurrentSchema(SchemaElement newSchema) {
        String newName = (newSchema != null) ? newSchema.getName().getName() : null;
        // A null-safe comparison by name. Going from null to null, or to a schema with the same
        // name, keeps the tables.
        if ((newName == null) ? (schemaName != null) : !newName.equals(schemaName)) {
            primaryTableName = ""; //NOI18N
            secondaryTables.clear();
        }
        // The schema object is replaced even when the name stays the same.
        schema = newSchema;
        schemaName = newName;
    }

    /**
     * Gets the primary table, or null when none is chosen or its name no longer resolves.
     */
    public TableElement getCurrentPrimaryTable() {
        return getTable(primaryTableName);
    }

    /**
     * Gets the primary table's name, which is empty when no table is chosen.
     */
    public String getCurrentPrimaryTableName() {
        return primaryTableName;
    }

    /**
     * Sets the primary table, or none for null. Another primary table drops the secondary
     * tables, whose pairs join them to the old one.
     */
    public void setCurrentPrimaryTable(TableElement table) {
        String newName = (table != null) ? table.getName().getName() : ""; //NOI18N
        // Setting the same table again keeps the secondary tables.
        if (!newName.equals(primaryTableName)) {
            secondaryTables.clear();
        }
        primaryTableName = newName;
    }

    /**
     * Gets the names of the secondary tables, sorted.
     */
    public List getSortedSecondaryTables() {
        List names = new ArrayList(secondaryTables.keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * Adds a secondary table, joined to the primary table by the pairs of a foreign key between
     * the two when there is one.
     */
    public void addSecondaryTable(TableElement table) {
        // An existing secondary table of the same name is replaced, and its pairs are lost.
        String name = table.getName().getName();
        SecondaryTableState state = new SecondaryTableState(this, name);
        TableElement primary = getCurrentPrimaryTable();
        if (primary != null) {
            // A foreign key from the primary table is tried first. Otherwise the reverse key is
            // swapped, so the primary column always comes first. Without a primary table, the pair
            // list stays empty.
            List pairs = getForeignKeyPairs(primary, table);
            if (pairs.isEmpty()) {
                pairs = swapPairs(getForeignKeyPairs(table, primary));
            }
            state.getPairState().setColumnPairs(pairs);
        }
        secondaryTables.put(name, state);
    }

    public void removeSecondaryTable(String name) {
        secondaryTables.remove(name);
    }

    /**
     * Gets the secondary table state of the given name for editing, or null.
     */
    public SecondaryTableState editSecondaryTable(String name) {
        return (SecondaryTableState) secondaryTables.get(name);
    }

    /**
     * Gets the state that joins the given secondary table to the given primary table, or null
     * when that is not this state's primary table or the table is not a secondary table.
     */
    public SecondaryTableState getCurrentStateForTable(TableElement primary, String name) {
        // Compared by relative name only.
        if ((primary == null) || !primary.getName().getName().equals(primaryTableName)) {
            return null;
        }
        return editSecondaryTable(name);
    }

    public int getConsistencyLevel() {
        return consistencyLevel;
    }

    public void setConsistencyLevel(int level) {
        consistencyLevel = level;
    }

    /**
     * Gets the primary table and the secondary tables that resolve, and for a view those of
     * the states it sees.
     */
    public List getTables() {
        List tables = new ArrayList();
        List names = new ArrayList();
        // The primary table comes first, then the sorted secondary tables, then the extra tables.
        // Unresolved names, including an empty primary name, are skipped, and duplicates are
        // dropped.
        names.add(primaryTableName);
        names.addAll(getSortedSecondaryTables());
        names.addAll(extraTables);
        for (Iterator i = names.iterator(); i.hasNext();) {
            TableElement table = getTable((String) i.next());
            if ((table != null) && !tables.contains(table)) {
                tables.add(table);
            }
        }
        // The parts' tables follow in part order, and parts may themselves be views. getTables is
        // called again on each part.
        for (Iterator i = parts.iterator(); i.hasNext();) {
            Iterator j = ((TableState) i.next()).getTables().iterator();
            while (j.hasNext()) {
                Object table = j.next();
                if (!tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * Gets a new list of the columns of the primary table, then of the secondary tables.
     */
    public List getSortedAllColumns() {
        List columns = new ArrayList();
        for (Iterator i = getTables().iterator(); i.hasNext();) {
            columns.addAll(FieldHolderState.getSortedAllColumns((TableElement) i.next()));
        }
        return columns;
    }

    /**
     * Resolves a "TABLE.COLUMN" name against this state's tables.
     * @return the column, or null when its table is not one of them or it has no such column
     */
    public ColumnElement getColumn(String name) {
        // Everything before the last dot is the table name: "EMP.DEPT_ID" gives table "EMP" and
        // column "DEPT_ID". A name without a dot gives null.
        int index = (name != null) ? name.lastIndexOf('.') : -1;
        if (index < 0) {
            return null;
        }
        TableElement table = getTable(name.substring(0, index));
        // The table must be one of this state's own tables, so a column of another schema table
        // does not resolve even though getTable finds it.
        if ((table == null) || !getTables().contains(table)) {
            return null;
        }
        return table.getColumn(DBIdentifier.create(name.substring(index + 1)));
    }

    /**
     * Lists the schema's tables that have a primary key, sorted by name.
     */
    public static List getSortedPrimaryTableCandidates(SchemaElement schema) {
        List candidates = new ArrayList();
        TableElement[] tables = schema.getTables();
        for (int i = 0; i < tables.length; i++) {
            // Tables without a primary key cannot be primary tables.
            if (tables[i].getPrimaryKey() != null) {
                candidates.add(tables[i]);
            }
        }
        Collections.sort(candidates, BY_NAME);
        return candidates;
    }

    /**
     * With a schema and no primary table, chooses the candidate named like the class (without
     * its package), or like the class less one of the suffixes, ignoring case.
     */
    public void addDefaultTableMapping(String className, List suffixes) {
        if ((schema == null) || !StringHelper.isEmpty(primaryTableName)) {
            return;
        }
        // When the name has no dot, lastIndexOf gives -1, so the whole name is used.
        String shortName = className.substring(className.lastIndexOf('.') + 1);
        List names = new ArrayList();
        names.add(shortName);
        for (Iterator i = suffixes.iterator(); i.hasNext();) {
            String suffix = (String) i.next();
            // A suffix must be strictly shorter than the name, so the name is never cut to
            // nothing. For example, "com.x.EmployeeBean" with suffix "bean" gives the names
            // "EmployeeBean" and "Employee".
            if (!StringHelper.isEmpty(suffix) && (shortName.length() > suffix.length())
                && shortName.toLowerCase().endsWith(suffix.toLowerCase())) {
                names.add(shortName.substring(0, shortName.length() - suffix.length()));
            }
        }
        // The full short name is tried before the names cut by suffixes, in suffix order. The
        // first case-insensitive match in name order wins.
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            Iterator j = getSortedPrimaryTableCandidates(schema).iterator();
            while (j.hasNext()) {
                TableElement table = (TableElement) j.next();
                if (table.getName().getName().equalsIgnoreCase(name)) {
                    setCurrentPrimaryTable(table);
                    return;
                }
            }
        }
    }

    /**
     * Returns a copy whose secondary tables can be edited apart from this one's.
     */
    public Object clone() {
        TableState copy = (TableState) super.clone();
        // The copy gets its own collections, while the TableState objects in parts stay shared.
        copy.parts = new ArrayList(parts);
        copy.extraTables = new ArrayList(extraTables);
        copy.secondaryTables = new HashMap();
        for (Iterator i = secondaryTables.values().iterator(); i.hasNext();) {
            SecondaryTableState state = (SecondaryTableState) i.next();
            SecondaryTableState stateCopy = new SecondaryTableState(copy, state.getTableName());
            // The pair list is copied with the copy as owner, so the pairs are cloned and resolve
            // against the copy's tables.
            stateCopy.pairState = state.pairState.copy(copy);
            copy.secondaryTables.put(state.getTableName(), stateCopy);
        }
        return copy;
    }

    TableState getTableStateForPairs(int type) {
        // A table state resolves pairs against itself and ignores the type, so secondary-table
        // pairs may name columns of the primary and secondary tables.
        return this;
    }

    /**
     * Resolves a table name relative to this state's schema, or gives null.
     */
    TableElement getTable(String name) {
        // With no schema name, nothing resolves, so after setCurrentSchema(null) getTables is
        // empty.
        if (StringHelper.isEmpty(name) || (schemaName == null)) {
            return null;
        }
        // Builds the absolute name from the schema name and the relative name before looking it
        // up.
        return TableElement.forName(NameUtil.getAbsoluteTableName(schemaName, name));
    }

    /**
     * Gets the "TABLE.COLUMN" name of a column, the form in which states name columns.
     */
    public static String getColumnName(ColumnElement column) {
        // For example, a column ID of table EMP gives "EMP.ID"; a null column gives null.
        return (column != null) ? column.getDeclaringTable().getName().getName() + '.'
            + column.getName().getName() : null;
    }

    /**
     * Gets the pairs (local, referenced) of the first foreign key of from that refers to to.
     */
    static List getForeignKeyPairs(TableElement from, TableElement to) {
        List pairs = new ArrayList();
        ForeignKeyElement[] fks = from.getForeignKeys();
        // The search stops at the first key referring to to that gives pairs, and a null key array
        // counts as none.
        for (int i = 0; (fks != null) && (i < fks.length) && pairs.isEmpty(); i++) {
            if (to.equals(fks[i].getReferencedTable())) {
                ColumnPairElement[] cps = fks[i].getColumnPairs();
                for (int j = 0; j < cps.length; j++) {
                    // The local column belongs to from and the referenced column to to.
                    pairs.add(new String[] {getColumnName(cps[j].getLocalColumn()),
                        getColumnName(cps[j].getReferencedColumn())});
                }
            }
        }
        return pairs;
    }

    /**
     * Returns new pairs with the two columns of each given pair swapped.
     */
    static List swapPairs(List pairs) {
        List swapped = new ArrayList();
        for (Iterator i = pairs.iterator(); i.hasNext();) {
            String[] pair = (String[]) i.next();
            // New arrays are made, so the given pairs are unchanged; each pair needs at least two
            // elements.
            swapped.add(new String[] {pair[1], pair[0]});
        }
        return swapped;
    }

    /**
     * A secondary table and the column pairs (primary column, secondary column) that join it
     * to the primary table.
     */
    public static class SecondaryTableState extends AbstractState {

        private String tableName;
        private PairState pairState;

        SecondaryTableState(TableState owner, String tableName) {
            this.tableName = tableName;
            // The enclosing table state owns the list so the pairs resolve against its tables;
            // type 0 is passed because TableState ignores the type.
            pairState = new PairState(owner, 0);
        }

        public String getTableName() {
            return tableName;
        }

        public PairState getPairState() {
            return pairState;
        }
    }
}

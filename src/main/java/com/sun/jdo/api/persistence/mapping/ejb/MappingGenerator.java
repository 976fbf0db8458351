/*
 * generate runs a new MappingGenerator each call. It first creates a schema and adds a table for
 * each bean whose class the model knows. It then visits those classes' relationships once for each
 * pair of inverse fields, adding foreign keys or join tables and recording their pair lists. The
 * schema is then cached, and map builds a ClassState for each class on it, sets the field,
 * relationship and inverse mappings, and attaches them. The instance maps carry the table-building
 * results into map, so that order of steps is fixed.
 */
package com.sun.jdo.api.persistence.mapping.ejb;

import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.MappingStrategy;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.spi.persistence.utility.StringHelper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.ColumnPairElement;
import org.netbeans.modules.dbschema.DBException;
import org.netbeans.modules.dbschema.DBIdentifier;
import org.netbeans.modules.dbschema.ForeignKeyElement;
import org.netbeans.modules.dbschema.IndexElement;
import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.UniqueKeyElement;
import org.netbeans.modules.dbschema.jdbcimpl.ColumnElementImpl;
import org.netbeans.modules.dbschema.jdbcimpl.ColumnPairElementImpl;
import org.netbeans.modules.dbschema.jdbcimpl.ForeignKeyElementImpl;
import org.netbeans.modules.dbschema.jdbcimpl.IndexElementImpl;
import org.netbeans.modules.dbschema.jdbcimpl.SchemaElementImpl;
import org.netbeans.modules.dbschema.jdbcimpl.TableElementImpl;
import org.netbeans.modules.dbschema.jdbcimpl.UniqueKeyElementImpl;

/**
 * Generates from the beans of a jar (java to database) a schema with a table per bean, a column
 * per persistent field, the primary key from the key fields, a foreign key on the single-valued
 * side of a relationship or a join table for a collection on both sides (or on its only side),
 * and maps every field and relationship onto it through the mapping states. The schema is
 * named after the jar and added to the schema cache; names are upper case.
 */
public class MappingGenerator {

    /** Java type name to {JDBC type, length or precision, scale}; other types become BLOB. */
    private static final Map TYPES = new HashMap();

    static {
        // Each space-separated Java name gets the entry. The second number is a CHAR or VARCHAR
        // length or a DECIMAL precision, and is unused for the other types, as SQLTypeUtil
        // decides.
        putType("boolean java.lang.Boolean", Types.BIT, 0, 0); //NOI18N
        putType("byte java.lang.Byte short java.lang.Short", Types.SMALLINT, 0, 0); //NOI18N
        putType("int java.lang.Integer", Types.INTEGER, 0, 0); //NOI18N
        putType("long java.lang.Long", Types.BIGINT, 0, 0); //NOI18N
        putType("float java.lang.Float", Types.REAL, 0, 0); //NOI18N
        putType("double java.lang.Double", Types.DOUBLE, 0, 0); //NOI18N
        putType("char java.lang.Character", Types.CHAR, 1, 0); //NOI18N
        putType("java.lang.String", Types.VARCHAR, 255, 0); //NOI18N
        // Precision 19 with scale 2 leaves 17 digits before the point.
        putType("java.math.BigDecimal", Types.DECIMAL, 19, 2); //NOI18N
        putType("java.math.BigInteger", Types.DECIMAL, 19, 0); //NOI18N
        putType("java.util.Date java.sql.Timestamp", Types.TIMESTAMP, 0, 0); //NOI18N
        putType("java.sql.Date", Types.DATE, 0, 0); //NOI18N
        putType("java.sql.Time", Types.TIME, 0, 0); //NOI18N
    }

    private EJBInfoHelper helper;
    private Model model;
    private SchemaElement schema;
    /** Appended to every table name; empty unless unique names are asked for. */
    private String suffix = ""; //NOI18N
    /** The names of the beans' classes, in the order of the beans. */
    private List classNames = new ArrayList();
    /** Class name to its table, and to its bean's name as a database name. */
    private Map tables = new HashMap();
    private Map baseNames = new HashMap();
    /** "class.field" to the column of a field. */
    private Map columns = new HashMap();
    /** {class name, relationship, join table, pairs, join pairs} of each generated relationship. */
    private List relationships = new ArrayList();

    private MappingGenerator(EJBInfoHelper helper) {
        this.helper = helper;
        model = helper.getModel();
    }

    private static void putType(String javaTypes, int type, int size, int scale) {
        String[] names = javaTypes.split(" "); //NOI18N
        for (int i = 0; i < names.length; i++) {
            TYPES.put(names[i], new int[] {type, size, scale});
        }
    }

    /**
     * Generates the schema and the mappings of all beans of the helper's jar, which replace their
     * earlier mappings in the model.
     * @param databaseVendor the vendor name, kept as the schema's database product name
     * @param uniqueTableNames whether to append a suffix, made from the time, to the table names
     * @return the generated schema, which is in the schema cache
     * @throws DBException when the schema cannot be built
     */
    public static SchemaElement generate(EJBInfoHelper helper, String databaseVendor,
                                         boolean uniqueTableNames) throws DBException {
        MappingGenerator generator = new MappingGenerator(helper);
        if (uniqueTableNames) {
            // Seconds since the epoch in upper-case base 36: a count of 36 gives "_10". Two runs
            // in the same second get the same suffix, and addTable then numbers the names.
            generator.suffix = '_' + Long.toString(System.currentTimeMillis() / 1000, 36)
                .toUpperCase();
        }
        return generator.generate(databaseVendor);
    }

    private SchemaElement generate(String databaseVendor) throws DBException {
        String name = helper.getEjbJarDisplayName();
        schema = new SchemaElement(new SchemaElementImpl());
        // Non-word characters become "_", so "My Jar-1" gives "My_Jar_1"; case is kept, unlike
        // toDatabaseName.
        schema.setName(DBIdentifier.create(StringHelper.isEmpty(name) ? "generated" //NOI18N
            : name.replaceAll("\\W", "_"))); //NOI18N
        // String.valueOf turns a null vendor into the text "null", so the driver is never null.
        schema.setDriver(String.valueOf(databaseVendor)); // looking up tables needs one
        schema.setDatabaseProductName(databaseVendor);
        for (Iterator i = helper.getEjbNames().iterator(); i.hasNext();) {
            String beanName = (String) i.next();
            String className = helper.getEjbClassName(beanName);
            // A bean whose class is not in the model gets no table, and relationships to it are
            // skipped by the containsKey check below.
            if (model.getPersistenceClass(className) != null) {
                classNames.add(className);
                // The table is named after the bean, but keyed by class name.
                baseNames.put(className, toDatabaseName(beanName));
                addBeanTable(className);
            }
        }
        // Holds "class.field" names. Marking the inverse too gives a two-way relationship a single
        // set of keys, made from whichever side comes first in bean order.
        Set done = new HashSet();
        for (Iterator i = classNames.iterator(); i.hasNext();) {
            String className = (String) i.next();
            RelationshipElement[] rels = model.getPersistenceClass(className).getRelationships();
            for (int j = 0; j < rels.length; j++) {
                String related = model.getRelatedClass(rels[j]);
                if (tables.containsKey(related) && done.add(className + '.' + rels[j].getName())) {
                    PersistenceFieldElement inverse = model.getPersistenceClass(related)
                        .getField(rels[j].getInverseRelationshipName());
                    if (inverse != null) {
                        // The inverse is marked even when it is not a relationship; it is then
                        // passed on as null.
                        done.add(related + '.' + inverse.getName());
                    }
                    addRelationship(className, rels[j], related, (inverse instanceof
                        RelationshipElement) ? (RelationshipElement) inverse : null);
                }
            }
        }
        // Cached before map, whose class states look tables up by name.
        SchemaElement.addToCache(schema);
        map();
        return schema;
    }

    /** Adds the table of a class, with a column per field and the key fields' primary key. */
    private void addBeanTable(String className) throws DBException {
        TableElement table = addTable((String) baseNames.get(className));
        tables.put(className, table);
        List key = new ArrayList();
        PersistenceFieldElement[] fields = model.getPersistenceClass(className).getFields();
        for (int i = 0; i < fields.length; i++) {
            // Relationship fields get no column here; addRelationship handles them.
            if (!(fields[i] instanceof RelationshipElement)) {
                String type = fields[i].getType();
                int[] sqlType = (int[]) TYPES.get(type);
                // A type name without a dot or a trailing "]" counts as primitive: "int" does,
                // "int[]" and "java.lang.Integer" do not. Primitive and key columns are not
                // nullable.
                boolean primitive = (type.indexOf('.') < 0) && !type.endsWith("]"); //NOI18N
                // Types missing from TYPES, such as arrays or other classes, become BLOB.
                ColumnElement column = addColumn(table, toDatabaseName(fields[i].getName()),
                    (sqlType != null) ? sqlType : new int[] {Types.BLOB, 0, 0},
                    !primitive && !fields[i].isKey());
                columns.put(className + '.' + fields[i].getName(), column);
                if (fields[i].isKey()) {
                    key.add(column);
                }
            }
        }
        if (!key.isEmpty()) {
            // The key columns follow the order of the fields.
            ColumnElement[] keyColumns = (ColumnElement[]) key.toArray(new ColumnElement[0]);
            String keyName = "PK_" + table.getName().getName(); //NOI18N
            // The primary key is built over an index of the same name and columns.
            IndexElement index = new IndexElement(new IndexElementImpl(
                (TableElementImpl) table.getElementImpl(), keyName, true), table);
            index.addColumns(keyColumns);
            table.addIndex(index);
            UniqueKeyElement pk = new UniqueKeyElement(
                new UniqueKeyElementImpl(keyName, true), table, index);
            pk.addColumns(keyColumns);
            table.addKey(pk);
        }
    }

    /**
     * Adds the keys of a relationship and records its mapping: a foreign key in the table of
     * the single-valued side (the own side when both are), else a join table.
     */
    private void addRelationship(String className, RelationshipElement rel, String related,
                                 RelationshipElement inverse) throws DBException {
        TableElement own = (TableElement) tables.get(className);
        TableElement other = (TableElement) tables.get(related);
        String joinTable = null;
        List pairs;
        List joinPairs = new ArrayList();
        if (rel.getUpperBound() <= 1) {
            // A single-valued side puts nullable columns named after the field in its own table,
            // with the own column first in each pair.
            pairs = addForeignKey(own, toDatabaseName(rel.getName()), other, true, false);
        } else if ((inverse != null) && (inverse.getUpperBound() <= 1)) {
            // A collection whose inverse is single-valued puts the columns in the related table,
            // named after the inverse field. They are reversed so the own key column comes first,
            // the order the own list expects.
            pairs = addForeignKey(other, toDatabaseName(inverse.getName()), own, true, true);
        } else {
            // Both sides are collections, or there is no inverse. The join table is named
            // OWN_RELATED and its columns are not nullable. The own pairs run from the own key to
            // the join column, and the join pairs from the join column to the related key, as
            // RelationshipState's two lists expect.
            TableElement join = addTable(baseNames.get(className) + "_" //NOI18N
                + baseNames.get(related));
            joinTable = join.getName().getName();
            pairs = addForeignKey(join, (String) baseNames.get(className), own, false, true);
            joinPairs = addForeignKey(join, (String) baseNames.get(related), other, false, false);
        }
        // When the referenced table has no primary key, no pairs come back and the relationship is
        // left unmapped; a join table already added stays in the schema.
        if (!pairs.isEmpty()) {
            // Positions 0 to 4 are read back in map.
            relationships.add(new Object[] {className, rel, joinTable, pairs, joinPairs});
        }
    }

    /**
     * Maps every field and relationship through the classes' mapping states and attaches them.
     */
    private void map() {
        Map states = new HashMap();
        for (Iterator i = classNames.iterator(); i.hasNext();) {
            String className = (String) i.next();
            // The earlier schema is dropped unread: it may no longer load.
            model.getMappingClass(className).setDatabaseRoot(null);
            ClassState state = new ClassState(model, className, helper.getClassLoader());
            // The schema is set before the primary table, because choosing another schema clears
            // the primary table.
            state.getTableState().setCurrentSchema(schema);
            state.getTableState().setCurrentPrimaryTable((TableElement) tables.get(className));
            FieldHolderState holder = state.getFieldHolderState();
            PersistenceFieldElement[] fields = state.getPersistenceClassElement().getFields();
            for (int j = 0; j < fields.length; j++) {
                // Relationship fields have no entry in columns and are passed null here; the next
                // loop sets their mappings.
                holder.setCurrentMapping(fields[j],
                    (ColumnElement) columns.get(className + '.' + fields[j].getName()));
            }
            states.put(className, state);
        }
        for (Iterator i = relationships.iterator(); i.hasNext();) {
            Object[] generated = (Object[]) i.next();
            RelationshipElement rel = (RelationshipElement) generated[1];
            FieldHolderState holder = ((ClassState) states.get(generated[0])).getFieldHolderState();
            RelationshipState state = new RelationshipState(holder, rel);
            // Null for a mapping through a foreign key.
            state.setJoinTable((String) generated[2]);
            state.getColumnPairState().setColumnPairs((List) generated[3]);
            state.getAssociatedPairState().setColumnPairs((List) generated[4]);
            holder.setCurrentMapping(rel, state);
            FieldHolderState relatedHolder = ((ClassState) states.get(
                model.getRelatedClass(rel))).getFieldHolderState();
            RelationshipState inverse = RelationshipState.getInverseStateForState(relatedHolder, state);
            // Skipped when the inverse field is this same element, so the mapping just set is not
            // replaced.
            if ((inverse != null) && (inverse.getRelationship() != rel)) {
                relatedHolder.setCurrentMapping(inverse.getRelationship(), inverse);
            }
        }
        // Attached only after every relationship is set, since the inverse mappings go into other
        // classes' states.
        for (Iterator i = states.values().iterator(); i.hasNext();) {
            MappingStrategy.attach((ClassState) i.next());
        }
    }

    /** Adds a table named base plus the suffix, made unique in the schema. */
    private TableElement addTable(String base) throws DBException {
        String name = base + suffix;
        // For a taken name, numbers are appended: "ORDER" gives "ORDER1", then "ORDER2".
        for (int i = 1; schema.getTable(DBIdentifier.create(name)) != null; i++) {
            name = base + suffix + i;
        }
        TableElement table = new TableElement(new TableElementImpl(name), schema);
        table.setName(DBIdentifier.create(name));
        schema.addTable(table);
        return table;
    }

    /** Adds a column, its name made unique in the table, of the given {type, size, scale}. */
    private static ColumnElement addColumn(TableElement table, String base, int[] type,
                                           boolean nullable) throws DBException {
        String name = base;
        for (int i = 1; table.getColumn(DBIdentifier.create(name)) != null; i++) {
            name = base + i;
        }
        ColumnElement column = new ColumnElement(new ColumnElementImpl(name), table);
        column.setType(type[0]);
        column.setNullable(nullable);
        // Length and precision both come from type[1], and only DECIMAL and NUMERIC use the scale
        // in type[2].
        if (SQLTypeUtil.hasLength(type[0])) {
            column.setLength(Integer.valueOf(type[1]));
        }
        if (SQLTypeUtil.hasPrecision(type[0])) {
            column.setPrecision(Integer.valueOf(type[1]));
        }
        if (SQLTypeUtil.hasScale(type[0])) {
            column.setScale(Integer.valueOf(type[2]));
        }
        table.addColumn(column);
        return column;
    }

    /**
     * Adds to a table new columns, named prefix_COLUMN, and a foreign key from them to the
     * primary key of referenced.
     * @return the pairs (new column, referenced column), or (referenced, new) when reversed;
     * empty when referenced has no key
     */
    private static List addForeignKey(TableElement table, String prefix, TableElement referenced,
                                      boolean nullable, boolean reversed) throws DBException {
        List pairs = new ArrayList();
        UniqueKeyElement pk = referenced.getPrimaryKey();
        if (pk == null) {
            return pairs;
        }
        ColumnElement[] refs = pk.getColumns();
        ColumnElement[] locals = new ColumnElement[refs.length];
        for (int i = 0; i < refs.length; i++) {
            // The referenced column's type, length or precision, and scale are copied so the new
            // column matches it; a missing value becomes 0.
            Integer size = SQLTypeUtil.hasLength(refs[i].getType()) ? refs[i].getLength()
                : refs[i].getPrecision();
            Integer scale = refs[i].getScale();
            // For example, prefix "MANAGER" and a key column ID give "MANAGER_ID".
            locals[i] = addColumn(table, prefix + '_' + refs[i].getName().getName(),
                new int[] {refs[i].getType(), (size != null) ? size.intValue() : 0,
                           (scale != null) ? scale.intValue() : 0}, nullable);
            String[] pair = {TableState.getColumnName(locals[i]),
                TableState.getColumnName(refs[i])};
            pairs.add(reversed ? new String[] {pair[1], pair[0]} : pair);
        }
        ForeignKeyElement key = new ForeignKeyElement(new ForeignKeyElementImpl(
            (TableElementImpl) table.getElementImpl(),
            "FK_" + TableState.getColumnName(locals[0]).replace('.', '_')), table); //NOI18N
        for (int i = 0; i < refs.length; i++) {
            // A named pair of the jdbc implementation, so that the schema can be saved and read.
            key.addColumnPair(new ColumnPairElement(new ColumnPairElementImpl(
                locals[i].getName().getFullName() + ';' + refs[i].getName().getFullName()),
                locals[i], refs[i], table));
        }
        table.addKey(key);
        return pairs;
    }

    private static String toDatabaseName(String name) {
        // For example, "line-items" gives "LINE_ITEMS".
        return name.replaceAll("\\W", "_").toUpperCase(); //NOI18N
    }

    /**
     * Tells which parts a JDBC type (java.sql.Types) is declared with.
     */
    public static class SQLTypeUtil {

        /** True for the character and binary types declared with a length. */
        public static boolean hasLength(int type) {
            return (type == Types.CHAR) || (type == Types.VARCHAR) || (type == Types.BINARY)
                || (type == Types.VARBINARY);
        }

        /** True for the exact numeric types, declared with a precision. */
        public static boolean hasPrecision(int type) {
            return (type == Types.DECIMAL) || (type == Types.NUMERIC);
        }

        /** True for the exact numeric types, declared with a scale. */
        public static boolean hasScale(int type) {
            // Scale goes with precision, so DECIMAL and NUMERIC get both.
            return hasPrecision(type);
        }
    }
}

/*
 * Builds in code an EJBInfoHelper for tests: a Model with three persistence classes, a sun-ejb-jar
 * with empty enterprise-beans, and a schema saved in a fresh temporary directory that only the
 * fixture's class loader reads. buildSchema assembles the schema through the table, primaryKey and
 * foreignKey helpers and puts it in the SchemaElement cache. The constructor then saves it as
 * shop.dbschema and takes it out of the cache again. A test calls loadSchema to read the file back
 * through the loader, after which the static table and column lookups resolve against the cached
 * schema.
 */
package com.sun.jdo.api.persistence.mapping;

import com.sun.enterprise.tools.common.dd.ejb.EnterpriseBeans;
import com.sun.enterprise.tools.common.dd.ejb.SunEjbJar;
import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.ColumnPairElement;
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
 * Test data made in code, as the embedding program would: three beans (a customer with many
 * purchases, purchases and products many-to-many) and a schema "shop" for them, saved as
 * shop.dbschema where the helper's class loader finds it.
 * <pre>
 * CUSTOMER(ID pk, NAME varchar(40), VERSION integer not null, RATING integer not null)
 * PURCHASE(ID pk, CUSTOMER_ID fk CUSTOMER, TOTAL decimal(10,2))
 * PRODUCT(ID pk, NAME varchar(40))
 * PURCHASE_PRODUCT(PURCHASE_ID fk PURCHASE, PRODUCT_ID fk PRODUCT), no primary key
 * </pre>
 */
public class Fixture implements EJBInfoHelper {

    /**
     * The schema name, also the base of the saved file name and of the "shop." qualified names the
     * lookups use.
     */
    public static final String SCHEMA = "shop";
    /**
     * These class names equal getEjbClassName applied to the names getEjbNames returns, such as
     * "CustomerBean" giving CUSTOMER.
     */
    public static final String CUSTOMER = "shop.CustomerBean";
    public static final String PURCHASE = "shop.Purchase";
    public static final String PRODUCT = "shop.Product";

    public final Model model = new Model();
    public final SunEjbJar sunEjbJar = new SunEjbJar();
    public final File dir;
    public final ClassLoader loader;
    /**
     * Replaced by loadSchema with the instance read back from the file.
     */
    public SchemaElement schema;

    /** Builds the model and saves the schema; the schema is left out of the cache. */
    public Fixture() throws Exception {
        PersistenceClassElement customer = new PersistenceClassElement(CUSTOMER);
        customer.addField(new PersistenceFieldElement("id", "int", true));
        customer.addField(new PersistenceFieldElement("name", "java.lang.String", false));
        customer.addField(new PersistenceFieldElement("version", "long", false));
        // Integer.MAX_VALUE is passed on the many sides and 1 on purchase's customer; the third
        // argument of each names the matching field on the other class, pairing customer.purchases
        // with purchase.customer and purchase.products with product.purchases.
        customer.addField(new RelationshipElement("purchases", PURCHASE, "customer", Integer.MAX_VALUE));
        PersistenceClassElement purchase = new PersistenceClassElement(PURCHASE);
        purchase.addField(new PersistenceFieldElement("id", "int", true));
        purchase.addField(new PersistenceFieldElement("total", "java.math.BigDecimal", false));
        purchase.addField(new RelationshipElement("customer", CUSTOMER, "purchases", 1));
        purchase.addField(new RelationshipElement("products", PRODUCT, "purchases", Integer.MAX_VALUE));
        PersistenceClassElement product = new PersistenceClassElement(PRODUCT);
        product.addField(new PersistenceFieldElement("id", "int", true));
        product.addField(new PersistenceFieldElement("name", "java.lang.String", false));
        product.addField(new RelationshipElement("purchases", PURCHASE, "products", Integer.MAX_VALUE));
        model.addPersistenceClass(customer);
        model.addPersistenceClass(purchase);
        model.addPersistenceClass(product);
        // Only customer's version field is flagged; the mapping class is looked up after the
        // classes are added to the model.
        model.getMappingClass(CUSTOMER).getField("version").setVersion(true);
        // Enterprise-beans exists from the start without a cmp-resource, so SunOneUtilsCMP's
        // getCmpResource with create false does not stop at a missing enterprise-beans.
        sunEjbJar.setEnterpriseBeans(new EnterpriseBeans());

        // Each Fixture gets its own temporary directory, so fixtures do not see each other's
        // schema files.
        dir = Files.createTempDirectory("fixture").toFile();
        // The parent loader is null, so lookups delegate only to the bootstrap loader before this
        // directory; shop.dbschema is found through this loader and not through the test's class
        // path.
        loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
        schema = buildSchema();
        // Try-with-resources closes the stream before the cache removal and any later load.
        try (OutputStream out = new FileOutputStream(new File(dir, SCHEMA + ".dbschema"))) {
            schema.save(out);
        }
        // Removed so that the instance built above does not stand in for the saved file when
        // loadSchema runs.
        SchemaElement.removeFromCache(SCHEMA);
    }

    /** Loads the saved schema through the helper's class loader, which caches it. */
    public SchemaElement loadSchema() {
        // Overwrites the schema field, so later uses of it see the loaded instance.
        schema = SchemaElement.forName(SCHEMA, loader);
        return schema;
    }

    /** Gets a table of the cached schema. */
    public static TableElement table(String name) {
        // Example: table("PURCHASE") looks up "shop.PURCHASE"; these static lookups see the schema
        // only while it is cached, that is after loadSchema.
        return TableElement.forName(SCHEMA + "." + name);
    }

    /** Gets a column, "TABLE.COLUMN", of the cached schema. */
    public static ColumnElement column(String name) {
        // Splits at the first dot: "PURCHASE.TOTAL" gives table PURCHASE and column TOTAL; a name
        // without a dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
        int dot = name.indexOf('.');
        return table(name.substring(0, dot)).getColumn(DBIdentifier.create(name.substring(dot + 1)));
    }

    private static SchemaElement buildSchema() throws Exception {
        SchemaElement schema = new SchemaElement(new SchemaElementImpl());
        schema.setName(DBIdentifier.create(SCHEMA));
        schema.setDriver("test"); //NOI18N
        // Types go position by position with the column names; the table helper indexes types by
        // column index, so types needs at least as many entries as columns.
        TableElement customer = table(schema, "CUSTOMER", new String[] {"ID", "NAME", "VERSION", "RATING"},
            new int[] {Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER});
        TableElement purchase = table(schema, "PURCHASE", new String[] {"ID", "CUSTOMER_ID", "TOTAL"},
            new int[] {Types.INTEGER, Types.INTEGER, Types.DECIMAL});
        TableElement product = table(schema, "PRODUCT", new String[] {"ID", "NAME"},
            new int[] {Types.INTEGER, Types.VARCHAR});
        TableElement join = table(schema, "PURCHASE_PRODUCT", new String[] {"PURCHASE_ID", "PRODUCT_ID"},
            new int[] {Types.INTEGER, Types.INTEGER});
        // Keys are added after all four tables exist, because a foreign key looks up the ID column
        // of the table it references; PURCHASE_PRODUCT has no ID column and gets no primary key.
        primaryKey(customer);
        primaryKey(purchase);
        primaryKey(product);
        foreignKey(purchase, "CUSTOMER_ID", customer);
        foreignKey(join, "PURCHASE_ID", purchase);
        foreignKey(join, "PRODUCT_ID", product);
        // The schema is cached while it is built and saved; the constructor takes it out again
        // after saving.
        SchemaElement.addToCache(schema);
        return schema;
    }

    private static TableElement table(SchemaElement schema, String name, String[] columns,
                                      int[] types) throws Exception {
        TableElementImpl impl = new TableElementImpl(name);
        TableElement table = new TableElement(impl, schema);
        table.setName(DBIdentifier.create(name));
        for (int i = 0; i < columns.length; i++) {
            ColumnElement column = new ColumnElement(new ColumnElementImpl(columns[i]), table);
            column.setType(types[i]);
            // Nullable unless the name ends in "ID" or is VERSION or RATING: every ID and foreign
            // key column, VERSION and RATING are not null, while NAME and TOTAL allow null.
            column.setNullable(!columns[i].endsWith("ID") && !columns[i].equals("VERSION")
                && !columns[i].equals("RATING"));
            // Only VARCHAR columns get a length (40) and only DECIMAL ones precision 10 and scale
            // 2; INTEGER columns get none of these.
            if (types[i] == Types.VARCHAR) {
                column.setLength(Integer.valueOf(40));
            } else if (types[i] == Types.DECIMAL) {
                column.setPrecision(Integer.valueOf(10));
                column.setScale(Integer.valueOf(2));
            }
            table.addColumn(column);
        }
        schema.addTable(table);
        return table;
    }

    private static void primaryKey(TableElement table) throws Exception {
        // Example: CUSTOMER gets the name PK_CUSTOMER, used for both the index and the key.
        String name = "PK_" + table.getName().getName();
        // The table must have a column named ID; the key is built over the index holding that
        // single column.
        ColumnElement id = table.getColumn(DBIdentifier.create("ID"));
        IndexElement index = new IndexElement(
            new IndexElementImpl((TableElementImpl) table.getElementImpl(), name, true), table);
        index.addColumn(id);
        table.addIndex(index);
        UniqueKeyElement key = new UniqueKeyElement(new UniqueKeyElementImpl(name, true), table, index);
        key.addColumn(id);
        table.addKey(key);
    }

    private static void foreignKey(TableElement table, String column, TableElement referenced)
            throws Exception {
        // Example: foreignKey(purchase, "CUSTOMER_ID", customer) names the key
        // FK_PURCHASE_CUSTOMER_ID.
        String name = "FK_" + table.getName().getName() + "_" + column;
        ForeignKeyElement key = new ForeignKeyElement(
            new ForeignKeyElementImpl((TableElementImpl) table.getElementImpl(), name), table);
        ColumnElement local = table.getColumn(DBIdentifier.create(column));
        ColumnElement id = referenced.getColumn(DBIdentifier.create("ID"));
        // The pair links the local column to the referenced table's ID, and its name joins their
        // full names with a semicolon.
        key.addColumnPair(new ColumnPairElement(new ColumnPairElementImpl(
            local.getName().getFullName() + ";" + id.getName().getFullName()), local, id, table));
        table.addKey(key);
    }

    public String getEjbJarDisplayName() {
        return "shop-ejb"; //NOI18N
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public Collection getEjbNames() {
        // A new list on each call, in the order CustomerBean, Purchase, Product, which is the
        // order SunOneUtilsCMP scans in getBeanName and setGeneratedSchemaName.
        return Arrays.asList(new String[] {"CustomerBean", "Purchase", "Product"});
    }

    public Model getModel() {
        return model;
    }

    public String getEjbClassName(String ejbName) {
        // Prefixes any name with "shop.", known bean or not; "Purchase" gives PURCHASE.
        return "shop." + ejbName; //NOI18N
    }

    public SunEjbJar getSunEjbJar() {
        return sunEjbJar;
    }
}

/*
 * Checks what MappingGenerator.generate builds from a fixture's persistence classes: a schema with
 * one table per class plus a join table for each relationship mapped through one, the column types
 * and nullability, primary and foreign keys, and the column pairs it stores in each relationship's
 * mapping. The helpers turn tables, keys and pairs into short strings, so each assertion compares
 * one line of text. The second test supplies its own classes through an overridden fixture and
 * reads the suffix the generator put on table names before it builds the expected strings.
 */
package com.sun.jdo.api.persistence.mapping.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.ColumnPairElement;
import org.netbeans.modules.dbschema.DBIdentifier;
import org.netbeans.modules.dbschema.ForeignKeyElement;
import org.netbeans.modules.dbschema.SchemaElement;
import org.netbeans.modules.dbschema.TableElement;
import org.netbeans.modules.dbschema.util.SQLTypeUtil;

/** The rules by which MappingGenerator makes tables, columns, keys and mappings. */
public class MappingGeneratorTest {

    /**
     * Set by each test before generating; the helpers read it and schema, so they work only after
     * generate has run.
     */
    private Fixture f;
    private SchemaElement schema;

    @Test
    public void makesTablesKeysForeignKeyAndJoinTable() throws Exception {
        f = new Fixture();
        // With the last argument false the table names stay plain, such as PURCHASE; the second
        // test passes true and gets suffixed names.
        schema = MappingGenerator.generate(f, "ORACLE", false);
        // The generated schema is registered under the name shop_ejb, so a lookup by name returns
        // this same object.
        assertSame(schema, SchemaElement.forName("shop_ejb"));
        assertEquals(4, schema.getTables().length);
        // Key columns are not null, NAME is VARCHAR(255), and the version column is BIGINT not
        // null.
        assertEquals("INTEGER not null, VARCHAR(255), BIGINT not null", columns("CUSTOMERBEAN", "ID NAME VERSION"));
        assertEquals("[]", keys("CUSTOMERBEAN"));
        // TOTAL becomes DECIMAL(19,2); the foreign key column CUSTOMER_ID takes the INTEGER type
        // of the key it refers to but stays nullable.
        assertEquals("INTEGER not null, DECIMAL(19,2), INTEGER", columns("PURCHASE", "ID TOTAL CUSTOMER_ID"));
        assertEquals("[CUSTOMER_ID>CUSTOMERBEAN.ID]", keys("PURCHASE"));
        assertEquals("INTEGER not null, INTEGER not null", columns("PURCHASE_PRODUCT", "PURCHASE_ID PRODUCT_ID"));
        assertEquals("[PURCHASE_ID>PURCHASE.ID, PRODUCT_ID>PRODUCT.ID]", keys("PURCHASE_PRODUCT"));

        // Pairs run from the field's own class: Customer.purchases starts at CUSTOMERBEAN,
        // Purchase.customer at PURCHASE, and for products the associated pairs lead from the join
        // table on to PRODUCT.
        assertEquals("[[CUSTOMERBEAN.ID, PURCHASE.CUSTOMER_ID]]", pairs(Fixture.CUSTOMER, "purchases", false));
        assertEquals("[[PURCHASE.CUSTOMER_ID, CUSTOMERBEAN.ID]]", pairs(Fixture.PURCHASE, "customer", false));
        assertEquals("[[PURCHASE.ID, PURCHASE_PRODUCT.PURCHASE_ID]]", pairs(Fixture.PURCHASE, "products", false));
        assertEquals("[[PURCHASE_PRODUCT.PRODUCT_ID, PRODUCT.ID]]", pairs(Fixture.PURCHASE, "products", true));
        assertEquals("[[PRODUCT.ID, PURCHASE_PRODUCT.PRODUCT_ID]]", pairs(Fixture.PRODUCT, "purchases", false));
        assertEquals("[[PURCHASE_PRODUCT.PURCHASE_ID, PURCHASE.ID]]", pairs(Fixture.PRODUCT, "purchases", true));
        assertEquals("PURCHASE_PRODUCT", f.model.getMappingClass(Fixture.PRODUCT).getField("purchases").getJoinTable());

        // The generated schema can be saved as a file and read back.
        schema.save(new java.io.File(f.dir, "shop_ejb.dbschema").getPath());
        // Dropping the cached schema makes the next forName read the saved file through the
        // fixture's loader instead of returning the object in memory.
        SchemaElement.removeFromCache("shop_ejb");
        assertEquals(2, SchemaElement.forName("shop_ejb", f.loader).getTable(DBIdentifier.create("PURCHASE_PRODUCT")).getForeignKeys().length);
    }

    @Test
    public void coversTypesCompositeKeyOneToOneUnidirectionalAndUniqueNames() throws Exception {
        f = new Fixture() {
            // Only the two classes added below are named, so the schema holds their two tables and
            // one join table.
            public Collection getEjbNames() {
                return Arrays.asList("Person", "Passport");
            }
        };
        PersistenceClassElement person = new PersistenceClassElement("shop.Person");
        String[] fields = {"first java.lang.String", "last java.lang.String", "active boolean",
            "code char", "born java.util.Date", "photo byte[]"};
        for (int i = 0; i < fields.length; i++) {
            String[] field = fields[i].split(" ");
            // The third argument is true for the first two fields only, so first and last together
            // form a composite key, [FIRST, LAST].
            person.addField(new PersistenceFieldElement(field[0], field[1], i < 2));
        }
        // passport and owner name each other as inverse; friends relates Person to itself and
        // names no inverse.
        person.addField(new RelationshipElement("passport", "shop.Passport", "owner", 1));
        person.addField(new RelationshipElement("friends", "shop.Person", null, 9));
        PersistenceClassElement passport = new PersistenceClassElement("shop.Passport");
        passport.addField(new PersistenceFieldElement("number", "java.lang.Long", true));
        passport.addField(new RelationshipElement("owner", "shop.Person", "passport", 1));
        f.model.addPersistenceClass(person);
        f.model.addPersistenceClass(passport);

        schema = MappingGenerator.generate(f, "DB2", true);
        // Reads the suffix from the first table's name, which is expected to be PERSON plus
        // suffix, and adds it to every expected table name below.
        String x = schema.getTables()[0].getName().getName().substring("PERSON".length());
        assertEquals(3, schema.getTables().length);
        assertEquals("[FIRST, LAST]", Arrays.toString(table("PERSON" + x).getPrimaryKey().getColumns()));
        // Primitive fields are not null while object fields are nullable: boolean becomes BIT,
        // char CHAR(1), Date TIMESTAMP, byte[] BLOB, and the Long key behind PASSPORT_NUMBER
        // BIGINT.
        assertEquals("VARCHAR(255) not null, BIT not null, CHAR(1) not null, TIMESTAMP, BLOB, BIGINT",
            columns("PERSON" + x, "LAST ACTIVE CODE BORN PHOTO PASSPORT_NUMBER"));
        assertEquals("[PASSPORT_NUMBER>PASSPORT" + x + ".NUMBER]", keys("PERSON" + x));
        // Passport has only its key column; the one-to-one foreign key is placed on the PERSON
        // side.
        assertEquals(1, table("PASSPORT" + x).getColumns().length);
        // Both sides of the self join table refer to PERSON, so the second set of columns gets a 1
        // appended to keep names apart. The replace puts the suffix in place of "_X", so a suffix
        // "_A" turns "PERSON_X.FIRST" into "PERSON_A.FIRST".
        assertEquals(("[PERSON_FIRST>PERSON_X.FIRST, PERSON_LAST>PERSON_X.LAST, "
            + "PERSON_FIRST1>PERSON_X.FIRST, PERSON_LAST1>PERSON_X.LAST]").replace("_X", x), keys("PERSON_PERSON" + x));
        assertEquals("[[PASSPORT_X.NUMBER, PERSON_X.PASSPORT_NUMBER]]".replace("_X", x), pairs("shop.Passport", "owner", false));
        // The associated pairs of friends use the second, renamed columns of the join table.
        assertEquals("[[PERSON_PERSON_X.PERSON_FIRST1, PERSON_X.FIRST], [PERSON_PERSON_X.PERSON_LAST1, PERSON_X.LAST]]"
            .replace("_X", x), pairs("shop.Person", "friends", true));
    }

    private TableElement table(String name) {
        return schema.getTable(DBIdentifier.create(name));
    }

    /** Describes the named columns of a table as "TYPE(size) not null". */
    private String columns(String table, String names) {
        List columns = new ArrayList();
        String[] name = names.split(" ");
        for (int i = 0; i < name.length; i++) {
            ColumnElement c = table(table).getColumn(DBIdentifier.create(name[i]));
            // Length wins over precision: VARCHAR shows its length 255, while DECIMAL has no
            // length and shows precision 19 and scale 2 as "DECIMAL(19,2)".
            Integer size = (c.getLength() != null) ? c.getLength() : c.getPrecision();
            // The closing parenthesis depends on size and not on scale, so a scale is only printed
            // inside a size.
            columns.add(SQLTypeUtil.getSqlTypeString(c.getType()) + ((size != null) ? "(" + size : "")
                + ((c.getScale() != null) ? "," + c.getScale() : "") + ((size != null) ? ")" : "")
                + (c.isNullable() ? "" : " not null"));
        }
        return String.join(", ", columns);
    }

    /** The foreign keys of a table as "LOCAL>TABLE.REFERENCED" pairs. */
    private String keys(String table) {
        List keys = new ArrayList();
        ForeignKeyElement[] fks = table(table).getForeignKeys();
        for (int i = 0; i < fks.length; i++) {
            ColumnPairElement[] cps = fks[i].getColumnPairs();
            for (int j = 0; j < cps.length; j++) {
                // The referenced column is printed by full name minus the "shop_ejb." prefix,
                // giving entries such as "CUSTOMER_ID>CUSTOMERBEAN.ID".
                keys.add(cps[j].getLocalColumn().getName().getName() + ">"
                    + cps[j].getReferencedColumn().getName().getFullName().replace("shop_ejb.", ""));
            }
        }
        return keys.toString();
    }

    /** The stored pairs of a relationship, or of its join table to the related table. */
    private String pairs(String className, String field, boolean join) {
        MappingFieldElement mfe = f.model.getMappingClass(className).getField(field);
        // Prints the stored list of pair arrays, for example "[[PURCHASE.ID,
        // PURCHASE_PRODUCT.PURCHASE_ID]]" for one pair.
        return Arrays.deepToString((join ? mfe.getAssociatedColumnPairs() : mfe.getColumnPairs()).toArray());
    }
}

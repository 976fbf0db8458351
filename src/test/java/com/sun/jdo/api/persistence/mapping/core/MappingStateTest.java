/*
 * Exercises the mapping state engine on the fixture's classes and schema. The tests cover building
 * class, table and field states with default mappings, warning before a new state replaces a
 * current one, storing states in the model and reading them back, deriving relationship column
 * pairs and their inverses, and editing pairs by hand. Most tests build their starting state
 * through mapped, which sets table defaults before field defaults because the field defaults pick
 * columns from those tables. Column pairs are compared as text made by pairs.
 */
package com.sun.jdo.api.persistence.mapping.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

/** The rules of the mapping state engine, on the fixture's beans and schema. */
public class MappingStateTest {

    /**
     * Recreated before every test, so a mapping attached to the model in one test never reaches
     * another.
     */
    private Fixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new Fixture();
        // Runs before any state is built, since mapped and the candidate check read
        // fixture.schema.
        fixture.loadSchema();
    }

    /** Builds a class state with default tables for the class and its related classes. */
    private ClassState mapped(String className) {
        ClassState state = new ClassState(fixture.model, className, fixture.loader);
        state.getTableState().setCurrentSchema(fixture.schema);
        // The class's own default table is chosen first; the field defaults made at the end of
        // this method can only use columns of tables chosen by then.
        state.getTableState().addDefaultTableMapping(className, Arrays.asList(new String[] {"", "bean"}));
        RelationshipElement[] rels = state.getPersistenceClassElement().getRelationships();
        // Each related class gets its own table state inside the field holder, so a relationship
        // default can find a table on the other side; relationshipDefaultAndInverseStates shows
        // that with no related table there is no default.
        for (int i = 0; i < rels.length; i++) {
            String related = rels[i].getRelatedClass();
            state.getFieldHolderState().getTableState(related).addDefaultTableMapping(related, Arrays.asList(new String[] {"bean"}));
        }
        // Called last, after every table is in place; called earlier, fields would find no columns
        // to map to.
        state.getFieldHolderState().addDefaultMapping();
        return state;
    }

    private static String pairs(PairState state) {
        // Joins each pair array as "[A, B]" with nothing between pairs, so two pairs read "[A,
        // B][C, D]" and a state with no pairs gives the empty string.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < state.getAllColumnPairs().size(); i++) {
            text.append(Arrays.toString((String[]) state.getAllColumnPairs().get(i)));
        }
        return text.toString();
    }

    @Test
    public void defaultTableAndFieldMapping() {
        ClassState customer = mapped(Fixture.CUSTOMER);
        TableState tables = customer.getTableState();
        assertEquals("CUSTOMER", tables.getCurrentPrimaryTableName());
        FieldHolderState holder = customer.getFieldHolderState();
        PersistenceClassElement pce = customer.getPersistenceClassElement();
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.NAME"}), holder.getCurrentMapping(pce.getField("name")));
        // A field mapped by default is put in fetch group 1.
        assertEquals(Integer.valueOf(1), holder.getFetchGroup(pce.getField("name")));
        // Candidates are the tables with a primary key; the join table has none.
        assertEquals("[CUSTOMER, PRODUCT, PURCHASE]", TableState.getSortedPrimaryTableCandidates(fixture.schema).toString());
        // A class name that fits no table, or a table already chosen, is left alone.
        TableState none = new TableState(fixture.schema);
        none.addDefaultTableMapping("shop.Unknown", Arrays.asList(new String[] {"bean"}));
        assertEquals("", none.getCurrentPrimaryTableName());
        tables.addDefaultTableMapping(Fixture.PRODUCT, Arrays.asList(new String[] {"bean"}));
        assertEquals("CUSTOMER", tables.getCurrentPrimaryTableName());
        // A column of a table that is not one of the class's tables does not resolve.
        assertNull(tables.getColumn("PRODUCT.NAME"));
        // A null table gives an empty column list rather than failing.
        assertTrue(FieldHolderState.getSortedAllColumns(null).isEmpty());
    }

    @Test
    public void prepareAttachWarnsOnlyWhenMappingsAreLost() {
        ClassState customer = mapped(Fixture.CUSTOMER);
        // prepareAttach returns null when the new state loses no mapping of the current one, and a
        // warning text otherwise.
        MappingStrategy strategy = new MappingStrategy(ResourceBundle.getBundle("com.sun.jdo.api.persistence.mapping.core.Bundle"));
        TableState same = (TableState) customer.getTableState().clone();
        // An unchanged clone of the table state loses nothing.
        assertNull(strategy.prepareAttach(customer.getFieldHolderState(), same));
        TableState other = (TableState) customer.getTableState().clone();
        // With PRODUCT as primary table none of Customer's columns remain, so the warning names
        // every mapped field: id, name, version and purchases.
        other.setCurrentPrimaryTable(Fixture.table("PRODUCT"));
        String warning = strategy.prepareAttach(customer.getFieldHolderState(), other);
        assertTrue(warning, warning.contains("id, name, version, purchases"));
        // Unmapping a relationship warns about its inverse; other changes lose nothing.
        FieldHolderState unmapped = (FieldHolderState) customer.getFieldHolderState().clone();
        assertNull(strategy.prepareAttach(customer.getFieldHolderState(), unmapped));
        unmapped.clearFieldMapping(customer.getPersistenceClassElement().getField("purchases"));
        warning = strategy.prepareAttach(customer.getFieldHolderState(), unmapped);
        assertTrue(warning, warning.contains(Fixture.PURCHASE + ".customer"));
        // prepareAttach only reports: the current holder still has its purchases mapping after the
        // warning.
        assertFalse(customer.getFieldHolderState().getCurrentMapping(customer.getPersistenceClassElement().getField("purchases")).isEmpty());
    }

    @Test
    public void attachThenReadBack() {
        ClassState purchase = mapped(Fixture.PURCHASE);
        PersistenceClassElement pce = purchase.getPersistenceClassElement();
        // Values other than the defaults, so reading back proves they were stored and not
        // recomputed.
        purchase.getFieldHolderState().setFetchGroup(pce.getField("total"), 3);
        purchase.getTableState().setConsistencyLevel(8);
        purchase.getTableState().addSecondaryTable(Fixture.table("CUSTOMER"));
        // Product is attached as well, so both ends of the products relationship are in the model
        // when Purchase is read back.
        MappingStrategy.attach(purchase);
        MappingStrategy.attach(mapped(Fixture.PRODUCT));

        // A new ClassState over the same model starts from what attach stored, not from an empty
        // mapping.
        ClassState read = new ClassState(fixture.model, Fixture.PURCHASE, fixture.loader);
        assertEquals("PURCHASE", read.getTableState().getCurrentPrimaryTableName());
        assertEquals(8, read.getTableState().getConsistencyLevel());
        assertEquals("[PURCHASE.CUSTOMER_ID, CUSTOMER.ID]",
            pairs(read.getTableState().editSecondaryTable("CUSTOMER").getPairState()));
        FieldHolderState holder = read.getFieldHolderState();
        assertEquals(Arrays.asList(new String[] {"PURCHASE.TOTAL"}), holder.getCurrentMapping(pce.getField("total")));
        assertEquals(Integer.valueOf(3), holder.getFetchGroup(pce.getField("total")));
        RelationshipState products = holder.getCurrentStateForField((RelationshipElement) pce.getField("products"));
        assertEquals("PURCHASE_PRODUCT", products.getJoinTable());
        assertFalse(products.hasInvalidMapping());

        // A schema that cannot be loaded any more makes reading fail.
        purchase.getMappingClassElement().setDatabaseRoot("missing");
        try {
            new ClassState(fixture.model, Fixture.PURCHASE, fixture.loader);
            // Reached only if the constructor did not throw; a RuntimeException is the expected
            // outcome.
            throw new AssertionError("read a missing schema");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void relationshipDefaultAndInverseStates() {
        ClassState customer = mapped(Fixture.CUSTOMER);
        ClassState purchase = mapped(Fixture.PURCHASE);
        FieldHolderState holder = purchase.getFieldHolderState();
        RelationshipElement toCustomer = (RelationshipElement) purchase.getPersistenceClassElement().getField("customer");
        RelationshipElement products = (RelationshipElement) purchase.getPersistenceClassElement().getField("products");
        RelationshipElement purchases = (RelationshipElement) customer.getPersistenceClassElement().getField("purchases");

        // Foreign-key pairs run from the owning side's table: from Purchase the pair is
        // PURCHASE.CUSTOMER_ID to CUSTOMER.ID, and Customer.purchases holds the same pair
        // reversed.
        assertEquals("[PURCHASE.CUSTOMER_ID, CUSTOMER.ID]", pairs(holder.getCurrentStateForField(toCustomer).getColumnPairState()));
        assertEquals("[CUSTOMER.ID, PURCHASE.CUSTOMER_ID]",
            pairs(customer.getFieldHolderState().getCurrentStateForField(purchases).getColumnPairState()));
        RelationshipState join = holder.getCurrentStateForField(products);
        // A join-table mapping keeps two lists: column pairs from the class's table into the join
        // table, and associated pairs from the join table to the related table.
        assertEquals("[PURCHASE.ID, PURCHASE_PRODUCT.PURCHASE_ID]", pairs(join.getColumnPairState()));
        assertEquals("[PURCHASE_PRODUCT.PRODUCT_ID, PRODUCT.ID]", pairs(join.getAssociatedPairState()));

        // The inverse of the join-table mapping, for Product.purchases.
        RelationshipState inverse = RelationshipState.getInverseStateForState(holder.getRelatedState(products), join);
        // The inverse swaps and reverses the two lists: the associated pair
        // [PURCHASE_PRODUCT.PRODUCT_ID, PRODUCT.ID] becomes the inverse's column pair [PRODUCT.ID,
        // PURCHASE_PRODUCT.PRODUCT_ID].
        assertEquals("purchases", inverse.getField().getName());
        assertEquals("PURCHASE_PRODUCT", inverse.getJoinTable());
        assertEquals("[PRODUCT.ID, PURCHASE_PRODUCT.PRODUCT_ID]", pairs(inverse.getColumnPairState()));
        assertEquals("[PURCHASE_PRODUCT.PURCHASE_ID, PURCHASE.ID]", pairs(inverse.getAssociatedPairState()));
        // With no related state there is no inverse.
        assertNull(RelationshipState.getInverseStateForState(null, join));
        // Setting a null relationship state is refused with false.
        assertFalse(holder.setCurrentMapping(products, (RelationshipState) null));

        // Without a table on the related side there is no default.
        holder.getTableState(Fixture.CUSTOMER).setCurrentPrimaryTable(null);
        assertNull(RelationshipState.getDefaultStateForField(holder, toCustomer));
        // A missing table on the related side is not counted as an invalid schema for the field.
        assertFalse(holder.hasInvalidSchema(toCustomer));
    }

    @Test
    public void pairEditing() {
        ClassState purchase = mapped(Fixture.PURCHASE);
        FieldHolderState holder = purchase.getFieldHolderState();
        RelationshipElement rel = (RelationshipElement) purchase.getPersistenceClassElement().getField("customer");
        // Starts from an empty state registered for editing, so every pair below is added by hand.
        holder.clearFieldMapping(rel);
        RelationshipState state = new RelationshipState(holder, rel);
        holder.editFieldMapping(rel, state);
        assertFalse(holder.hasPairAt(0, rel, 0));
        // A pair with only a local column counts as a pair at row 0 but not as a complete row.
        holder.addColumnPair(Fixture.column("PURCHASE.CUSTOMER_ID"), null, rel, 0);
        assertTrue(holder.hasPairAt(0, rel, 0));
        assertFalse(state.getColumnPairState().hasCompleteRows());
        // Completes row 0 in place rather than adding a second row.
        holder.editColumnPair(0, Fixture.column("PURCHASE.CUSTOMER_ID"), Fixture.column("CUSTOMER.ID"), rel, 0, state);
        // Complete, yet it points at PRODUCT, which makes the pair list invalid.
        holder.addColumnPair(Fixture.column("PURCHASE.ID"), Fixture.column("PRODUCT.ID"), rel, 0);
        assertTrue(state.getColumnPairState().hasCompleteRows());
        // PRODUCT is not one of the tables of either side.
        assertTrue(state.getColumnPairState().hasInvalidPairs());
        // Removing row 1 leaves only the valid pair from row 0.
        holder.removeColumnPair(1, rel, 0);
        assertFalse(state.getColumnPairState().hasInvalidPairs());
        assertFalse(holder.hasPairAt(0, rel, 1));
        // The current mapping lists each pair as a String array, local column first.
        List mapping = holder.getCurrentMapping(rel);
        assertArrayEquals(new String[] {"PURCHASE.CUSTOMER_ID", "CUSTOMER.ID"}, (String[]) mapping.get(0));
        // A clone is edited apart from the original.
        FieldHolderState copy = (FieldHolderState) holder.clone();
        copy.removeColumnPair(0, rel, 0);
        assertTrue(holder.hasPairAt(0, rel, 0));
    }
}

/*
 * Exercises the relationship mapping wizard in two ways: through a real modal dialog, and by
 * calling its steps directly. setUp gives the PURCHASE class its default table on the fixture
 * schema, and the tests take relationship fields from that class's field holder. The dialog tests
 * first register a DialogDriver that acts once a dialog whose title contains the given text is
 * shown. Its last argument names the button it clicks to close the dialog, and the wizard is then
 * launched on the event thread. The direct test enters the key-column step and edits its table
 * model, checking that each edit reaches the wizard's relationship state and decides the step's
 * validity and change events.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.wizard.relationship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.PairState;
import com.sun.jdo.api.persistence.mapping.core.RelationshipState;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;
import com.sun.jdo.modules.persistence.mapping.core.util.DBListElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.Container;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Test;
import org.openide.util.UserCancelException;

/** The relationship wizard in a real dialog, and its key-column step rules. */
public class RelationshipMappingWizardTest {

    private Fixture fixture;
    /**
     * The PURCHASE field holder every test maps into; the dialog tests check it still has no state
     * for the field afterwards, since the wizard returns a separate holder.
     */
    private FieldHolderState holder;
    private MappingContext context;

    @Before
    public void setUp() throws Exception {
        fixture = new Fixture();
        fixture.loadSchema();
        ClassState classState = new ClassState(fixture.model, Fixture.PURCHASE, fixture.loader);
        classState.getTableState().setCurrentSchema(fixture.schema);
        // Gives PURCHASE a primary table, so the wizard has a source side for its key pairs, whose
        // left columns are PURCHASE columns.
        classState.getTableState().addDefaultTableMapping(Fixture.PURCHASE, new ArrayList());
        holder = classState.getFieldHolderState();
        context = new MappingContext(fixture.model);
    }

    @Test(timeout = 60000)
    public void mapsOneToManyOntoForeignKeyAndCancelLeavesHolder() throws Throwable {
        RelationshipElement rel = field("customer");
        // First run: the driver picks CUSTOMER as related table on step 1 and then clicks Cancel,
        // so launch must end in UserCancelException.
        DialogDriver driver = DialogDriver.whenShown("(Step 1 of 2)",
            d -> choose(d, 0, "CUSTOMER"), "Cancel");
        try {
            launch(rel, driver);
            fail("no UserCancelException");
        } catch (UserCancelException expected) {
        }
        // Cancel leaves no relationship state in the holder and no primary table (an empty name)
        // on the CUSTOMER table state.
        assertNull(holder.getCurrentStateForField(rel));
        assertEquals("", holder.getTableState(Fixture.CUSTOMER).getCurrentPrimaryTableName());

        driver = DialogDriver.whenShown("(Step 1 of 2)", d -> {
            // Next stays disabled until a related table is chosen.
            assertFalse(button(d, "Next >").isEnabled());
            choose(d, 0, "CUSTOMER");
            assertTrue(button(d, "Next >").isEnabled());
            button(d, "Next >").doClick();
            assertTrue(d.getTitle(), d.getTitle().endsWith("(Step 2 of 2)"));
            DefaultTableModel model = model(d);
            // The step starts with one blank pair row.
            assertEquals(1, model.getRowCount());
            model.setValueAt(column("PURCHASE.CUSTOMER_ID"), 0, 0);
            // A pair with only its left column filled keeps Finish disabled; filling the right
            // column enables it.
            assertFalse(button(d, "Finish").isEnabled());
            model.setValueAt(column("CUSTOMER.ID"), 0, 1);
            assertTrue(button(d, "Finish").isEnabled());
        }, "Finish");
        FieldHolderState result = launch(rel, driver);
        RelationshipState state = result.getCurrentStateForField(rel);
        // A foreign-key mapping has no join table, one column pair and no associated pairs.
        assertNull(state.getJoinTable());
        assertPairs(state.getColumnPairState(), "PURCHASE.CUSTOMER_ID CUSTOMER.ID");
        assertPairs(state.getAssociatedPairState());
        // Finishing records the chosen related table as the primary table of CUSTOMER in the
        // result.
        assertEquals("CUSTOMER",
            result.getTableState(Fixture.CUSTOMER).getCurrentPrimaryTableName());
        assertNull(holder.getCurrentStateForField(rel));
    }

    @Test(timeout = 60000)
    public void mapsManyToManyThroughJoinTable() throws Throwable {
        RelationshipElement rel = field("products");
        DialogDriver driver = DialogDriver.whenShown("(Step 1 of 2)", d -> {
            choose(d, 0, "PRODUCT");
            choose(d, 1, "PURCHASE_PRODUCT");
            // Choosing a join table in the second combo adds a step, so the title changes from 2
            // to 3 steps.
            assertTrue(d.getTitle(), d.getTitle().endsWith("(Step 1 of 3)"));
            button(d, "Next >").doClick();
            DefaultTableModel model = model(d);
            model.setValueAt(column("PURCHASE.ID"), 0, 0);
            assertFalse(button(d, "Next >").isEnabled());
            model.setValueAt(column("PURCHASE_PRODUCT.PURCHASE_ID"), 0, 1);
            assertTrue(button(d, "Next >").isEnabled());
            // With a third step still to come, a complete pair enables Next but not Finish.
            assertFalse(button(d, "Finish").isEnabled());
            button(d, "Next >").doClick();
            assertTrue(d.getTitle(), d.getTitle().endsWith("(Step 3 of 3)"));
            assertFalse(button(d, "Finish").isEnabled());
            model = model(d);
            assertEquals(1, model.getRowCount());
            model.setValueAt(column("PURCHASE_PRODUCT.PRODUCT_ID"), 0, 0);
            model.setValueAt(column("PRODUCT.ID"), 0, 1);
            assertTrue(button(d, "Finish").isEnabled());
        }, "Finish");
        FieldHolderState result = launch(rel, driver);
        RelationshipState state = result.getCurrentStateForField(rel);
        // Through a join table, the column pairs link PURCHASE to the join table and the
        // associated pairs link the join table to PRODUCT.
        assertEquals("PURCHASE_PRODUCT", state.getJoinTable());
        assertPairs(state.getColumnPairState(), "PURCHASE.ID PURCHASE_PRODUCT.PURCHASE_ID");
        assertPairs(state.getAssociatedPairState(), "PURCHASE_PRODUCT.PRODUCT_ID PRODUCT.ID");
        assertFalse(state.hasInvalidMapping());
        assertNull(holder.getCurrentStateForField(rel));
    }

    @Test(timeout = 60000)
    public void rowEditsReachHolderStateInOrderAndDecideValidity() {
        RelationshipElement rel = field("customer");
        // Set directly because no dialog step chooses the related table in this test.
        holder.getTableState(Fixture.CUSTOMER).setCurrentPrimaryTable(Fixture.table("CUSTOMER"));
        RelationshipMappingWizard wizard = new RelationshipMappingWizard(holder, rel, context);
        KeyColumnsStep step = (KeyColumnsStep) wizard.getPanels().get(1);
        // A one-element array so the lambda can count change events.
        int[] changes = {0};
        step.addChangeListener(e -> changes[0]++);
        step.readSettings(null);
        DefaultTableModel model = step.getTablePanel().getMappingTableModel();
        PairState pairs = wizard.getRelationshipState().getColumnPairState();
        assertSame(wizard.getRelationshipState(), holder.getCurrentStateForField(rel));
        assertPairs(pairs, "null null");
        assertFalse(step.isValid());
        model.setValueAt(column("PURCHASE.CUSTOMER_ID"), 0, 0);
        assertFalse(step.isValid());
        model.setValueAt(column("CUSTOMER.ID"), 0, 1);
        assertTrue(step.isValid());
        // Add Pair appends an empty row, which makes the step invalid until it is filled.
        DialogDriver.findButton(step, "Add Pair").doClick();
        assertFalse(step.isValid());
        model.setValueAt(column("PURCHASE.TOTAL"), 1, 0);
        model.setValueAt(column("PRODUCT.NAME"), 1, 1);
        assertPairs(pairs, "PURCHASE.CUSTOMER_ID CUSTOMER.ID", "PURCHASE.TOTAL PRODUCT.NAME");
        assertFalse(step.isValid());
        model.setValueAt(column("CUSTOMER.RATING"), 1, 1);
        assertTrue(step.isValid());
        step.getTablePanel().getMappingTable().setRowSelectionInterval(0, 0);
        DialogDriver.findButton(step, "Remove Pair").doClick();
        assertPairs(pairs, "PURCHASE.TOTAL CUSTOMER.RATING");
        assertEquals(7, changes[0]);
        // Entering the step again drops incomplete rows, and shows one blank row for none.
        DialogDriver.findButton(step, "Add Pair").doClick();
        step.readSettings(null);
        assertEquals(1, model.getRowCount());
        assertPairs(pairs, "PURCHASE.TOTAL CUSTOMER.RATING");
        model.removeRow(0);
        assertPairs(pairs);
        assertFalse(step.isValid());
        step.readSettings(null);
        assertEquals(1, model.getRowCount());
        assertPairs(pairs, "null null");
        // Another link drops the pairs, which were for the old tables, and adds a step.
        RelatedTableStep first = (RelatedTableStep) wizard.getPanels().get(0);
        first.readSettings(null);
        PairState joinPairs = wizard.getRelationshipState().getAssociatedPairState();
        // Copies the pairs into the associated list, so the test can see that a new link clears
        // both lists.
        joinPairs.setColumnPairs(pairs.getAllColumnPairs());
        choose(first, 1, "PURCHASE_PRODUCT");
        // Choosing a join table in the first step raises the panel count from 2 to 3.
        assertEquals(3, wizard.getNumberOfPanels());
        assertPairs(pairs);
        assertPairs(joinPairs);
    }

    /** Launches the wizard on the event thread, as the mapping panel does, while the driver answers it. */
    private FieldHolderState launch(RelationshipElement rel, DialogDriver driver) throws Throwable {
        // Holds either the returned holder or the UserCancelException, because the Runnable given
        // to invokeAndWait cannot throw a checked exception.
        Object[] result = new Object[1];
        try {
            // invokeAndWait returns only after launchWindow returns, once the driver has closed
            // the wizard dialog.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = RelationshipMappingWizard.launchWindow(holder, rel, context);
                } catch (UserCancelException e) {
                    result[0] = e;
                }
            });
        } finally {
            // In finally, so the driver is finished even when the launch throws.
            driver.done();
        }
        if (result[0] instanceof UserCancelException) {
            throw (UserCancelException) result[0];
        }
        return (FieldHolderState) result[0];
    }

    private RelationshipElement field(String name) {
        return (RelationshipElement) holder.getPersistenceClassElement().getField(name);
    }

    private static DBListElement column(String name) {
        // Wraps a fixture column in a DBListElement, the value type the test puts into the pair
        // table cells.
        return new DBListElement(Fixture.column(name), true, null);
    }

    /**
     * Formats each pair as "left right", so an unset pair shows as "null null"; with no expected
     * strings it asserts that there are no pairs.
     */
    private static void assertPairs(PairState state, String... expected) {
        List actual = new ArrayList();
        for (Iterator i = state.getAllColumnPairs().iterator(); i.hasNext();) {
            String[] pair = (String[]) i.next();
            actual.add(pair[0] + " " + pair[1]);
        }
        assertEquals(Arrays.asList(expected), actual);
    }

    private static AbstractButton button(Dialog dialog, String text) {
        return DialogDriver.findButton(dialog, text);
    }

    /** Chooses an entry in the n-th combo box of the shown step, as a user would. */
    private static void choose(Container step, int n, String text) {
        JComboBox box = (JComboBox) DialogDriver.find(step, JComboBox.class).get(n);
        for (int i = 0; i < box.getItemCount(); i++) {
            if (text.equals(String.valueOf(box.getItemAt(i)))) {
                box.setSelectedIndex(i);
            }
        }
        assertEquals(text, String.valueOf(box.getSelectedItem()));
    }

    private static DefaultTableModel model(Dialog dialog) {
        // The first JTable in the dialog is the shown step's pair table.
        JTable table = (JTable) DialogDriver.find(dialog, JTable.class).get(0);
        return (DefaultTableModel) table.getModel();
    }
}

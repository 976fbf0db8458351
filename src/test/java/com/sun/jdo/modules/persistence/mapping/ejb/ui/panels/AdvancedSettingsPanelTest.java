/*
 * Drives a real Advanced Settings dialog for the fixture's customer class and checks that what is
 * chosen in it reaches the class's table and field state only when the dialog is confirmed. The
 * first run adds PURCHASE as a secondary table and picks a consistency level. Its first OK is
 * refused for lack of a version column; the second is accepted once a column is picked. The second
 * run reopens the panel, removes the table and cancels. Each driver is registered before the
 * blocking showAsDialog call, and its done() is called after that call returns.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.TableState;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.Test;

/** The advanced settings of mapping mode: secondary tables and version consistency in a real dialog. */
public class AdvancedSettingsPanelTest {

    /**
     * The timeout ends the run if showAsDialog never returns, such as when a dialog is left open.
     */
    @Test(timeout = 60000)
    public void addsSecondaryTableAndVersionColumnOnOk() throws Throwable {
        Fixture fixture = new Fixture();
        MappingContext context = new MappingContext(fixture.model);
        ClassState customer = new ClassState(fixture.model, Fixture.CUSTOMER, fixture.loader);
        customer.getTableState().setCurrentSchema(fixture.loadSchema());
        // CUSTOMER as the primary table becomes the left side of the column pair checked below.
        customer.getTableState().setCurrentPrimaryTable(Fixture.table("CUSTOMER"));
        PersistenceFieldElement version = customer.getPersistenceClassElement().getField("version");
        AdvancedSettingsPanel panel = new AdvancedSettingsPanel(context, fixture, customer);
        panel.setSchemaFiles(Arrays.asList(new String[] {"shop.dbschema"}));

        // OK without a version column warns and keeps the dialog open.
        DialogDriver warning = DialogDriver.whenShown("Version Column Missing", "OK");
        // The combo boxes are used by their order found: 0 the schema file, 1 the consistency
        // level, 2 the version column.
        DialogDriver driver = DialogDriver.whenShown("Advanced", d -> {
            List combos = DialogDriver.find(d, JComboBox.class);
            assertEquals("shop.dbschema", ((JComboBox) combos.get(0)).getSelectedItem());
            ((JList) DialogDriver.find(d, JList.class).get(0)).setSelectedValue("PURCHASE", false);
            DialogDriver.findButton(d, "Add >").doClick();
            ((JComboBox) combos.get(1)).setSelectedItem("Check Version of Accessed Instances");
            DialogDriver.findButton(d, "OK").doClick();
            // The dialog stays open because no version column was picked yet; the warning driver
            // answers the warning dialog.
            assertTrue(d.isShowing());
            ((JComboBox) combos.get(2)).setSelectedItem(Fixture.column("CUSTOMER.VERSION"));
            DialogDriver.findButton(d, "OK").doClick();
        });
        boolean ok = panel.showAsDialog("Advanced Settings");
        driver.done();
        warning.done();
        assertTrue(ok);
        TableState tableState = customer.getTableState();
        assertEquals(Arrays.asList(new String[] {"PURCHASE"}), tableState.getSortedSecondaryTables());
        // Each pair lists the primary table's column first, then the secondary table's.
        assertArrayEquals(new String[] {"CUSTOMER.ID", "PURCHASE.CUSTOMER_ID"},
            (String[]) tableState.editSecondaryTable("PURCHASE").getPairState().getColumnPairs().get(0));
        // The chosen level is kept as an int, which the test expects to be 16 for the option
        // picked above.
        assertEquals(16, tableState.getConsistencyLevel());
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.VERSION"}),
            customer.getFieldHolderState().getCurrentMapping(version));

        // Opened again it shows the same level and column; Cancel keeps the table removed.
        panel = new AdvancedSettingsPanel(context, fixture, customer);
        // The nested level panel is read before the dialog is shown, so its values come from the
        // state saved by the first run.
        ConsistencyLevelPanel levels = (ConsistencyLevelPanel) DialogDriver.find(panel,
            ConsistencyLevelPanel.class).get(0);
        assertEquals(16, levels.getConsistencyLevel());
        assertEquals(Fixture.column("CUSTOMER.VERSION"), levels.getVersionColumn());
        driver = DialogDriver.whenShown("Advanced", d -> {
            ((JList) DialogDriver.find(d, JList.class).get(1)).setSelectedValue("PURCHASE", false);
            DialogDriver.findButton(d, "< Remove").doClick();
        }, "Cancel");
        // Cancel makes showAsDialog return false.
        assertFalse(panel.showAsDialog("Advanced Settings"));
        driver.done();
        // The removal made in the cancelled dialog is not kept.
        assertEquals(Arrays.asList(new String[] {"PURCHASE"}), customer.getTableState().getSortedSecondaryTables());
    }
}

/*
 * Drives BeanMappingPanel over the fixture's beans as a user would. setUp maps every bean onto its
 * default table and then its fields, attaching each class state to the model. show builds a fresh
 * panel on the event thread and keeps its field table. The helpers read rendered cell text, edit
 * cells through their combo-box editors, and pair an event-thread action with a DialogDriver that
 * answers any dialog it opens. The tests cover display and stale mappings, changing the primary
 * table, column and relationship mapping, unmap and automap, fetch groups, advanced settings,
 * generation mode, and when edits reach the model.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.MappingStrategy;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

/** One bean's mapping in BeanMappingPanel, driven as a user would. */
public class BeanMappingPanelTest {

    /**
     * Column indexes of the field table; column 0 holds the field name.
     */
    private static final int MAPPING = 1, TYPE = 2, FETCH = 3;
    private static final String UNMAPPED = "<unmapped>";

    private Fixture fixture;
    private MappingContext context;
    private BeanMappingPanel panel;
    private JTable table;

    /** Maps every bean onto its default table, then its fields, and stores it in the model. */
    @Before
    public void setUp() throws Exception {
        fixture = new Fixture();
        fixture.loadSchema();
        context = new MappingContext(fixture.model);
        // Pass 0 attaches every bean's table before pass 1 adds any default field mappings, so
        // every bean's table is already in the model when the field mappings are made.
        for (int pass = 0; pass < 2; pass++) {
            for (Iterator i = fixture.getEjbNames().iterator(); i.hasNext();) {
                String className = fixture.getEjbClassName((String) i.next());
                ClassState state = new ClassState(fixture.model, className, fixture.loader);
                state.getTableState().setCurrentSchema(fixture.schema);
                state.getTableState().addDefaultTableMapping(className, Arrays.asList(new String[] {"bean"}));
                if (pass == 1) {
                    state.getFieldHolderState().addDefaultMapping();
                }
                // Attaching writes the class state into the fixture model, which later panels read
                // from.
                MappingStrategy.attach(state);
            }
        }
    }

    /** Shows a bean in a new panel. */
    private void show(String bean) throws Exception {
        // Each call replaces panel and table, so state edited in an earlier panel is reached only
        // through the model.
        SwingUtilities.invokeAndWait(() -> {
            panel = new BeanMappingPanel(context);
            panel.setMappingContext(context, fixture);
            panel.setSchemaFiles(new ArrayList(Arrays.asList(new String[] {"shop.dbschema"})));
            panel.showMappingForBean(bean);
            table = (JTable) DialogDriver.find(panel, JTable.class).get(0);
        });
    }

    private JComboBox primaryTables() {
        return (JComboBox) DialogDriver.find(panel, JComboBox.class).get(0);
    }

    /** The row of the field with the given name. */
    private int row(String field) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getValueAt(row, 0).toString().equals(field)) {
                return row;
            }
        }
        return -1;
    }

    /** The rendered label of a cell. */
    private JLabel cell(String field, int column) {
        int row = row(field);
        // Renders the cell as the table would, so the test sees the shown text and icon rather
        // than the raw value.
        return (JLabel) table.getCellRenderer(row, column).getTableCellRendererComponent(
            table, table.getValueAt(row, column), false, false, row, column);
    }

    private String text(String field, int column) {
        return cell(field, column).getText();
    }

    /** Runs on the event thread while a driver answers the dialog it opens. */
    private static void answer(Runnable user, String title, Consumer<Dialog> action, String... clicks)
            throws Throwable {
        // A null action means the driver only clicks the given buttons.
        DialogDriver driver = (action == null) ? DialogDriver.whenShown(title, clicks)
            : DialogDriver.whenShown(title, action, clicks);
        // Returns after the action, including any modal dialog it opened and the driver closed.
        SwingUtilities.invokeAndWait(user);
        driver.done();
    }

    /** Edits a cell through its combo box, choosing the entry with the given text. */
    private void choose(String field, int column, String entry) {
        // Opens the cell's combo-box editor and picks the first entry with that text; it must run
        // on the event thread, as its callers arrange, and it throws if the entry is not offered.
        table.editCellAt(row(field), column);
        JComboBox combo = (JComboBox) table.getEditorComponent();
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (combo.getItemAt(i).toString().equals(entry)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    private static List items(JComboBox combo) {
        List items = new ArrayList();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i).toString());
        }
        return items;
    }

    private FieldHolderState holder(String bean) {
        return ((ClassState) panel.getAllEditedClassState().get(bean)).getFieldHolderState();
    }

    private PersistenceFieldElement field(String className, String name) {
        return fixture.model.getPersistenceClass(className).getField(name);
    }

    @Test(timeout = 60000)
    public void showsMappingAndFlagsWhatNoLongerResolves() throws Throwable {
        fixture.model.getMappingClass(Fixture.PURCHASE).getField("total").setColumns(Arrays.asList(new String[] {"PURCHASE.GONE"}));
        show("Purchase");
        // The primary-table combo offers an unmapped entry followed by the schema's tables.
        assertEquals("[<unmapped>, CUSTOMER, PRODUCT, PURCHASE]", items(primaryTables()).toString());
        assertEquals("PURCHASE", primaryTables().getSelectedItem().toString());
        assertEquals(Arrays.asList(new String[] {"customer", "id", "products", "total"}),
            Arrays.asList(new String[] {text("customer", 0), text("id", 0), text("products", 0), text("total", 0)}));
        assertEquals("PURCHASE.ID", text("id", MAPPING));
        assertNull(cell("id", MAPPING).getIcon());
        assertEquals("INTEGER", text("id", TYPE));
        assertEquals("Default", text("id", FETCH));
        assertEquals("<mapped relationship>", text("customer", MAPPING));
        assertEquals("None", text("customer", FETCH));
        assertEquals("PURCHASE.GONE", text("total", MAPPING));
        assertNotNull(cell("total", MAPPING).getIcon());

        // The version field is hidden; a primary table that no longer resolves is flagged.
        show("CustomerBean");
        // CustomerBean shows three of its fields; version has no row.
        assertEquals(3, table.getRowCount());
        assertEquals(-1, row("version"));
        // With a primary table that is not in the schema, the combo still shows it selected, but
        // the table lists no fields.
        fixture.model.getMappingClass(Fixture.CUSTOMER).setPrimaryTable("GONE");
        show("CustomerBean");
        assertEquals("GONE", primaryTables().getSelectedItem().toString());
        assertEquals(0, table.getRowCount());
    }

    @Test(timeout = 60000)
    public void choosingPrimaryTableWarnsThenRebuildsDefaults() throws Throwable {
        show("Purchase");
        Runnable choose = () -> primaryTables().setSelectedIndex(1);
        // Changing the primary table asks for confirmation: Cancel keeps PURCHASE and its
        // mappings, while OK rebuilds the defaults on CUSTOMER, where id finds CUSTOMER.ID and
        // total finds no column.
        answer(choose, null, null, "Cancel");
        assertEquals("PURCHASE", primaryTables().getSelectedItem().toString());
        assertEquals("PURCHASE.TOTAL", text("total", MAPPING));
        answer(choose, null, null, "OK");
        assertEquals("CUSTOMER", primaryTables().getSelectedItem().toString());
        assertEquals("CUSTOMER.ID", text("id", MAPPING));
        assertEquals(UNMAPPED, text("total", MAPPING));
    }

    @Test(timeout = 60000)
    public void mapsFieldToColumnNoneOrSeveral() throws Throwable {
        show("CustomerBean");
        PersistenceFieldElement name = field(Fixture.CUSTOMER, "name");
        SwingUtilities.invokeAndWait(() -> choose("name", MAPPING, UNMAPPED));
        assertEquals(UNMAPPED, text("name", MAPPING));
        assertTrue(holder("CustomerBean").getCurrentMapping(name).isEmpty());
        SwingUtilities.invokeAndWait(() -> choose("name", MAPPING, "CUSTOMER.RATING"));
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.RATING"}), holder("CustomerBean").getCurrentMapping(name));
        // The multi-column entry opens a dialog titled with the field name; selecting list indexes
        // 1 and 2 maps name to both CUSTOMER.NAME and CUSTOMER.RATING.
        answer(() -> choose("name", MAPPING, "<map to multiple columns...>"), "name", d -> {
            javax.swing.JList list = (javax.swing.JList) DialogDriver.find(d, javax.swing.JList.class).get(0);
            list.setSelectedIndices(new int[] {1, 2});
        }, "OK");
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.NAME", "CUSTOMER.RATING"}), holder("CustomerBean").getCurrentMapping(name));
        assertEquals("<multiple columns>", text("name", TYPE));
    }

    private boolean mapped(String bean, String className, String field) {
        return !holder(bean).getCurrentMapping(field(className, field)).isEmpty();
    }

    @Test(timeout = 60000)
    public void mapsAndUnmapsRelationshipOnBothSides() throws Throwable {
        show("Purchase");
        // Unmapping warns about the inverse field, then clears both sides.
        answer(() -> choose("customer", MAPPING, UNMAPPED), null, null, "OK");
        assertEquals(UNMAPPED, text("customer", MAPPING));
        assertFalse(mapped("CustomerBean", Fixture.CUSTOMER, "purchases"));
        // The wizard opens with CUSTOMER preselected as the related table, so the driver only
        // fills the one pair.
        answer(() -> choose("customer", MAPPING, "<map relationship...>"), "(Step 1 of 2)", d -> {
            JComboBox related = (JComboBox) DialogDriver.find(d, JComboBox.class).get(0);
            assertEquals("CUSTOMER", related.getSelectedItem().toString());
            DialogDriver.findButton(d, "Next >").doClick();
            javax.swing.table.TableModel pairs = ((JTable) DialogDriver.find(d, JTable.class).get(0)).getModel();
            pairs.setValueAt(new com.sun.jdo.modules.persistence.mapping.core.util.DBListElement(
                Fixture.column("PURCHASE.CUSTOMER_ID"), true, null), 0, 0);
            pairs.setValueAt(new com.sun.jdo.modules.persistence.mapping.core.util.DBListElement(
                Fixture.column("CUSTOMER.ID"), true, null), 0, 1);
        }, "Finish");
        assertEquals("<mapped relationship>", text("customer", MAPPING));
        List inverse = holder("CustomerBean").getCurrentMapping(field(Fixture.CUSTOMER, "purchases"));
        // The inverse field gets the same pair with its sides swapped.
        assertEquals("[CUSTOMER.ID, PURCHASE.CUSTOMER_ID]", Arrays.toString((String[]) inverse.get(0)));
    }

    @Test(timeout = 60000)
    public void unmapAllAndAutomapAllAfterConfirmation() throws Throwable {
        show("CustomerBean");
        // Cancel changes nothing; OK unmaps every field, including the relationship's other side
        // in Purchase, and Automap All restores both.
        answer(() -> DialogDriver.findButton(panel, "Unmap All").doClick(), null, null, "Cancel");
        assertEquals("CUSTOMER.NAME", text("name", MAPPING));
        answer(() -> DialogDriver.findButton(panel, "Unmap All").doClick(), null, null, "OK");
        assertEquals(UNMAPPED, text("name", MAPPING));
        assertEquals(UNMAPPED, text("purchases", MAPPING));
        assertFalse(mapped("Purchase", Fixture.PURCHASE, "customer"));
        answer(() -> DialogDriver.findButton(panel, "Automap All").doClick(), null, null, "OK");
        assertEquals("CUSTOMER.NAME", text("name", MAPPING));
        assertEquals("<mapped relationship>", text("purchases", MAPPING));
        assertTrue(mapped("Purchase", Fixture.PURCHASE, "customer"));
    }

    @Test(timeout = 60000)
    public void fetchGroupIsKeptAndNamedByItsConstant() throws Throwable {
        show("Purchase");
        PersistenceFieldElement total = field(Fixture.PURCHASE, "total");
        // Choosing "Level 1" stores fetch group 2; "Independent 1" later stores -1.
        SwingUtilities.invokeAndWait(() -> choose("total", FETCH, "Level 1"));
        assertEquals(Integer.valueOf(2), holder("Purchase").getFetchGroup(total));
        assertEquals("Level 1", text("total", FETCH));
        // One level and one independent group more than are used are offered.
        SwingUtilities.invokeAndWait(() -> table.editCellAt(row("id"), FETCH));
        // With Level 1 in use and no independent group used, the offer adds Level 2 and
        // Independent 1.
        assertEquals("[None, Default, Level 1, Level 2, Independent 1]", items((JComboBox) table.getEditorComponent()).toString());
        SwingUtilities.invokeAndWait(() -> {
            // Ends the edit on id before another cell is edited.
            table.getCellEditor().cancelCellEditing();
            choose("total", FETCH, "Independent 1");
        });
        assertEquals(Integer.valueOf(-1), holder("Purchase").getFetchGroup(total));
        // An unmapped field has no fetch group to edit.
        SwingUtilities.invokeAndWait(() -> choose("total", MAPPING, UNMAPPED));
        assertFalse(table.isCellEditable(row("total"), FETCH));
        assertEquals("", text("total", FETCH));
    }

    @Test(timeout = 60000)
    public void advancedSettingsInMappingAndGenerationMode() throws Throwable {
        show("Purchase");
        Runnable advanced = () -> DialogDriver.findButton(panel, "Advanced Settings...").doClick();
        answer(advanced, "shop-ejb: Purchase", d -> {
            // In mapping mode the dialog has three combos, with the level in the second.
            assertEquals(3, DialogDriver.find(d, JComboBox.class).size());
            ((JComboBox) DialogDriver.find(d, JComboBox.class).get(1)).setSelectedItem("Lock When Loaded");
        }, "OK");
        // 8 is the level the test expects after choosing "Lock When Loaded".
        assertEquals(8, ((ClassState) panel.getAllEditedClassState().get("Purchase")).getTableState().getConsistencyLevel());

        // Switches the fixture to generation mode, where the level combo comes first in the
        // dialog.
        com.sun.jdo.modules.persistence.mapping.ejb.util.SunOneUtilsCMP.setJavaToDB(fixture, true);
        show("CustomerBean");
        answer(advanced, "shop-ejb: CustomerBean", d -> {
            ((JComboBox) DialogDriver.find(d, JComboBox.class).get(0)).setSelectedItem("Check Modified at Commit");
        }, "OK");
        assertEquals(1, ((ClassState) panel.getAllEditedClassState().get("CustomerBean")).getTableState().getConsistencyLevel());
    }

    @Test(timeout = 60000)
    public void typeCellOpensColumnTypeEditorInGenerationMode() throws Throwable {
        com.sun.jdo.modules.persistence.mapping.ejb.util.SunOneUtilsCMP.setJavaToDB(fixture, true);
        show("CustomerBean");
        // In generation mode the type cell shows the column type with its length, and the mapping
        // cell is read-only.
        assertEquals("VARCHAR(40)", text("name", TYPE));
        assertFalse(table.isCellEditable(row("name"), MAPPING));
        answer(() -> {
            // The type cell's editor is a button that opens a dialog titled Class.field, whose
            // first text field takes the new length.
            table.editCellAt(row("name"), TYPE);
            ((javax.swing.JButton) table.getEditorComponent()).doClick();
        }, "CustomerBean.name", d -> ((javax.swing.JTextField) DialogDriver.find(d, javax.swing.JTextField.class).get(0)).setText("64"), "OK");
        assertEquals("VARCHAR(64)", text("name", TYPE));
    }

    @Test(timeout = 60000)
    public void editsReachTheModelOnAttachOrAtOnce() throws Throwable {
        show("CustomerBean");
        SwingUtilities.invokeAndWait(() -> choose("name", MAPPING, "CUSTOMER.RATING"));
        List rating = Arrays.asList(new String[] {"CUSTOMER.RATING"});
        // Without immediate apply, the edit stays in the panel's class state and the model keeps
        // the old column until attach.
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.NAME"}),
            fixture.model.getMappingClass(Fixture.CUSTOMER).getField("name").getColumns());
        for (Iterator i = panel.getAllEditedClassState().values().iterator(); i.hasNext();) {
            MappingStrategy.attach((ClassState) i.next());
        }
        // The new panel reads the attached edit from the model.
        show("CustomerBean");
        assertEquals("CUSTOMER.RATING", text("name", MAPPING));

        panel.setApplyChangesImmediately(true);
        SwingUtilities.invokeAndWait(() -> choose("name", MAPPING, "CUSTOMER.NAME"));
        // An empty event-thread task lets any events the edit queued run before the model is
        // checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.NAME"}),
            fixture.model.getMappingClass(Fixture.CUSTOMER).getField("name").getColumns());
        assertEquals("CUSTOMER.NAME", text("name", MAPPING));

        // disableAll empties the combo and the table and disables Advanced Settings; reset
        // followed by showMappingForBean restores them.
        SwingUtilities.invokeAndWait(() -> panel.disableAll());
        assertEquals(0, primaryTables().getItemCount());
        assertEquals(0, table.getRowCount());
        assertFalse(DialogDriver.findButton(panel, "Advanced Settings...").isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            panel.reset();
            panel.showMappingForBean("CustomerBean");
        });
        assertEquals("CUSTOMER.NAME", text("name", MAPPING));

        // An attach that fails shows the error and keeps the edit.
        fixture.model.getMappingClass(Fixture.CUSTOMER).getFields().remove(0);
        answer(() -> choose("name", MAPPING, "CUSTOMER.RATING"), null, null, "OK");
        assertEquals("CUSTOMER.RATING", text("name", MAPPING));
        assertEquals(1, panel.getAllEditedClassState().size());
    }
}

/*
 * Drives the CreateFieldMappings panel through its real modal dialog over the shop-ejb Fixture and
 * checks what it writes in three cases: generating tables, mapping to an existing schema after
 * generating, and the error and cancel paths. setUp gives each test a fresh fixture and panel, so
 * the java-to-db flag and mappings that one test writes never reach another. The helper show()
 * answers the expected dialogs from a second thread while the test thread is blocked in
 * showAsDialog. It then rethrows anything that thread caught, and the 60-second timeouts bound a
 * dialog that never closes.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.mapping.core.MappingStrategy;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.api.persistence.model.mapping.MappingFieldElement;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.ejb.util.SunOneUtilsCMP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Test;

/** Create field mappings for all beans, in a real dialog. */
public class CreateFieldMappingsTest {

    /**
     * TITLE is the title DialogDriver waits for. MAP and the other strings passed to show() are
     * button texts, clicked in the order given.
     */
    private static final String TITLE = "Create Field Mappings for shop-ejb";
    private static final String MAP = "Map to Existing Schema";

    private Fixture fixture;
    private CreateFieldMappings panel;

    @Before
    public void setUp() throws Exception {
        fixture = new Fixture();
        // The bean names are copied into a new ArrayList, so the panel gets its own list rather
        // than the fixture's.
        panel = new CreateFieldMappings(new MappingContext(fixture.model), fixture, "jdbc/shop",
            new ArrayList(fixture.getEjbNames()));
    }

    /**
     * Components are looked up by child index, so the combo at index 7 is the one whose "Oracle"
     * choice this test expects to read back as the vendor name "ORACLE". Reordering the panel's
     * children breaks these lookups.
     */
    @Test(timeout = 60000)
    public void generatesTablesAndMapsEveryField() throws Throwable {
        ((JComboBox) panel.getComponent(7)).setSelectedItem("Oracle");
        // show() returns what showAsDialog returned, so true means the dialog was closed with OK
        // after "Use Unique Table Names" was clicked.
        assertTrue(show(new String[] {TITLE, "Use Unique Table Names", "OK"}));
        assertTrue(SunOneUtilsCMP.isJavaToDB(fixture));
        assertTrue(SunOneUtilsCMP.isSchemaGeneratorProperty(fixture, "use-unique-table-names"));
        assertEquals("ORACLE", fixture.sunEjbJar.getEnterpriseBeans().getCmpResource().getDatabaseVendorName());
        // The expected schema name shop_ejb is the shop-ejb of the title with '_' in place of '-'.
        assertEquals("shop_ejb", SunOneUtilsCMP.getGeneratedSchemaName(fixture));
        for (Iterator i = fixture.getEjbNames().iterator(); i.hasNext();) {
            String bean = (String) i.next();
            MappingClassElement mce = fixture.model.getMappingClass(fixture.getEjbClassName(bean));
            assertEquals("shop_ejb", mce.getDatabaseRoot());
            // The primary table must be the bean name upper-cased, then '_' and at least one word
            // character. For "CustomerBean" that is CUSTOMERBEAN_ followed by a suffix. The table
            // name is passed as the message, so a failure shows the actual value.
            assertTrue(mce.getPrimaryTable(), mce.getPrimaryTable().matches(bean.toUpperCase() + "_\\w+"));
            for (Iterator j = mce.getFields().iterator(); j.hasNext();) {
                MappingFieldElement mfe = (MappingFieldElement) j.next();
                // Each field must end up with plain columns or with column pairs; only a field
                // with neither fails. The message names it as bean.field.
                assertFalse(bean + '.' + mfe, mfe.getColumns().isEmpty() && mfe.getColumnPairs().isEmpty());
            }
        }
    }

    @Test(timeout = 60000)
    public void mapsEveryBeanToChosenSchemaAfterGenerating() throws Throwable {
        // This first call puts the jar into java-to-db mode, so the second call below starts from
        // generated tables.
        assertTrue(show(new String[] {TITLE, "Use Unique Table Names", "OK"}));
        panel.setSchemaFiles(new ArrayList(Arrays.asList("shop.dbschema")));
        ((JComboBox) panel.getComponent(4)).setSelectedItem("shop.dbschema");
        // An extra Warning, confirmed first, is expected before the main dialog when switching
        // away from generated tables. This is in addition to any Warning that show() prepends.
        assertTrue(show(new String[] {"Warning", "OK"}, new String[] {TITLE, MAP, "OK"}));
        assertFalse(SunOneUtilsCMP.isJavaToDB(fixture));
        // The modified states are expected in the order CUSTOMER, PURCHASE, PRODUCT, and index i
        // pairs each state with its table name.
        List states = panel.getModifiedClassStateList();
        String[] tables = {"CUSTOMER", "PURCHASE", "PRODUCT"};
        for (int i = 0; i < tables.length; i++) {
            ClassState state = (ClassState) states.get(i);
            assertEquals("shop", state.getTableState().getCurrentSchemaName());
            assertEquals(tables[i], state.getTableState().getCurrentPrimaryTableName());
            // The assertions below read the stored MappingClassElements, which the test expects to
            // carry the mapping only after each state has been attached.
            MappingStrategy.attach(state);
        }
        // Index 1 is the PURCHASE state. Its table state for the CUSTOMER class must point at the
        // CUSTOMER table, the target of the customer relationship.
        FieldHolderState purchase = ((ClassState) states.get(1)).getFieldHolderState();
        assertEquals("CUSTOMER", purchase.getTableState(Fixture.CUSTOMER).getCurrentPrimaryTableName());
        MappingClassElement mce = fixture.model.getMappingClass(Fixture.PURCHASE);
        assertEquals("[PURCHASE.TOTAL]", mce.getField("total").getColumns().toString());
        // deepToString prints each String[2] pair as [local, remote]. Here PURCHASE.CUSTOMER_ID
        // joins to CUSTOMER.ID.
        assertEquals("[[PURCHASE.CUSTOMER_ID, CUSTOMER.ID]]",
            Arrays.deepToString(mce.getField("customer").getColumnPairs().toArray()));
        assertEquals("PURCHASE_PRODUCT", mce.getField("products").getJoinTable());
        // For the products collection the pairs lead from PURCHASE into the join table, not to
        // PRODUCT.
        assertEquals("[[PURCHASE.ID, PURCHASE_PRODUCT.PURCHASE_ID]]",
            Arrays.deepToString(mce.getField("products").getColumnPairs().toArray()));
        // The inverse side, Customer.purchases, holds the same pair with its ends swapped.
        assertEquals("[[CUSTOMER.ID, PURCHASE.CUSTOMER_ID]]", Arrays.deepToString(fixture.model
            .getMappingClass(Fixture.CUSTOMER).getField("purchases").getColumnPairs().toArray()));
        // Both sides of the purchase–product relationship must name the same join table.
        assertEquals("PURCHASE_PRODUCT", fixture.model.getMappingClass(Fixture.PRODUCT)
            .getField("purchases").getJoinTable());
    }

    @Test(timeout = 60000)
    public void reportsMissingOrUnloadableSchemaAndCancel() throws Throwable {
        panel.setSchemaFiles(new ArrayList(Arrays.asList("shop.dbschema")));
        // No file is selected in the schema combo yet, so choosing MAP must raise an Error. The
        // dialog returns false, and the panel still reports that continuing is needed.
        assertFalse(show(new String[] {TITLE, MAP, "OK"}, new String[] {"Error", "OK"}));
        assertTrue(panel.isContinueNeeded());

        panel.setSchemaFiles(new ArrayList(Arrays.asList("missing.dbschema")));
        ((JComboBox) panel.getComponent(4)).setSelectedItem("missing.dbschema");
        // The same panel is reused across the three calls, and only OK is clicked here. The
        // selected file cannot be loaded, so an Error follows, and this time isContinueNeeded
        // turns false.
        assertFalse(show(new String[] {TITLE, "OK"}, new String[] {"Error", "OK"}));
        assertFalse(panel.isContinueNeeded());

        // Cancel must return false and leave isContinueNeeded false.
        assertFalse(show(new String[] {TITLE, "Cancel"}));
        assertFalse(panel.isContinueNeeded());
    }

    /** Shows the dialog; the user confirms its warning, then acts on each {title, clicks...}. */
    private boolean show(String[]... dialogs) throws Throwable {
        // The varargs array is copied into an ArrayList so that the Warning entry can be inserted
        // at the front.
        final List all = new ArrayList(Arrays.asList(dialogs));
        // isSchemaSpecified takes no argument. When it returns false, the dialog is expected to
        // open with a Warning that must be confirmed before any other entry is handled.
        if (!SunOneUtilsCMP.isSchemaSpecified()) {
            all.add(0, new String[] {"Warning", "OK"});
        }
        // A one-element array lets the lambda store a failure, because a captured local variable
        // must be effectively final.
        final Throwable[] failure = new Throwable[1];
        // The clicks run on their own thread because showAsDialog blocks the caller until the
        // modal dialog closes.
        Thread user = new Thread(() -> {
            try {
                for (Iterator i = all.iterator(); i.hasNext();) {
                    String[] dialog = (String[]) i.next();
                    // Element 0 is the title to wait for, and the rest are button texts clicked in
                    // order. Entries are handled strictly one after another.
                    DialogDriver.whenShown(dialog[0], Arrays.copyOfRange(dialog, 1, dialog.length)).done();
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        user.start();
        boolean result = panel.showAsDialog();
        // The join is bounded at 30 seconds, so a driver thread still waiting for a dialog cannot
        // hang the test past its timeout.
        user.join(30000);
        if (failure[0] != null) {
            // Rethrowing on the test thread makes an assertion failure or a timeout inside the
            // driver fail the test instead of dying with that thread.
            throw failure[0];
        }
        return result;
    }
}

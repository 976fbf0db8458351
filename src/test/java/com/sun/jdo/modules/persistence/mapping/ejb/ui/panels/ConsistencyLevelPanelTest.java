/*
 * Checks ConsistencyLevelPanel with and without a class state. Without one, it offers three levels
 * and refuses 16; with the CUSTOMER class state, it accepts 16 and lists candidate version
 * columns. A version mapping to a column the schema lacks is wrapped in an IconWrapper and makes
 * hasCompleteContents show a dialog and return false. The panel's combos are reached by component
 * index in its layout.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.spi.persistence.utility.ui.IconWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.Test;

/** The consistency level, without and with a class state. */
public class ConsistencyLevelPanelTest {

    private static List items(JComboBox box) {
        List items = new ArrayList();
        for (int i = 0; i < box.getItemCount(); i++) {
            items.add(box.getItemAt(i).toString());
        }
        return items;
    }

    @Test(timeout = 60000)
    public void offersLevelsAndVersionColumns() throws Throwable {
        Fixture fixture = new Fixture();
        MappingContext context = new MappingContext(fixture.model);
        ConsistencyLevelPanel plain = new ConsistencyLevelPanel(context);
        // Component 1 is the level combo.
        assertEquals(3, ((JComboBox) plain.getComponent(1)).getItemCount());
        // setConsistencyLevel returns false for a level the panel does not offer and true when it
        // sets one.
        assertFalse(plain.setConsistencyLevel(16));
        assertTrue(plain.setConsistencyLevel(8));
        assertEquals(8, plain.getConsistencyLevel());

        ClassState customer = new ClassState(fixture.model, Fixture.CUSTOMER, fixture.loader);
        customer.getTableState().setCurrentSchema(fixture.loadSchema());
        customer.getTableState().addDefaultTableMapping(Fixture.CUSTOMER, Arrays.asList(new String[] {"bean"}));
        customer.getFieldHolderState().addDefaultMapping();
        ConsistencyLevelPanel panel = new ConsistencyLevelPanel(context, customer);
        assertTrue(panel.setConsistencyLevel(16));
        assertEquals(16, panel.getConsistencyLevel());
        // Not the key, not the nullable or text columns; the version field's own column stays.
        JComboBox columns = (JComboBox) panel.getComponent(4);
        // The blank entry comes first; the key, nullable and text columns are left out.
        assertEquals(Arrays.asList(new String[] {" ", "RATING", "VERSION"}), items(columns));
        assertEquals(Fixture.column("CUSTOMER.VERSION"), panel.getVersionColumn());
        assertTrue(panel.hasCompleteContents());

        // A version column that no longer exists shows with the illegal icon and is not complete.
        customer.getFieldHolderState().setCurrentMapping(
            customer.getPersistenceClassElement().getField("version"), Arrays.asList(new String[] {"CUSTOMER.OLD"}));
        panel = new ConsistencyLevelPanel(context, customer);
        panel.setConsistencyLevel(16);
        assertTrue(panel.getVersionColumn() instanceof IconWrapper);
        assertEquals("CUSTOMER.OLD", panel.getVersionColumn().toString());
        // The stale column makes hasCompleteContents show a message, which the driver answers with
        // OK.
        DialogDriver driver = DialogDriver.whenShown(null, "OK");
        assertFalse(panel.hasCompleteContents());
        driver.done();

        // A field without a mapping field element does not stop the column list.
        customer.getMappingClassElement().getFields().remove(customer.getMappingClassElement().getField("name"));
        panel = new ConsistencyLevelPanel(context, customer);
        panel.setConsistencyLevel(16);
        assertEquals(Arrays.asList(new String[] {" ", "CUSTOMER.OLD", "RATING", "VERSION"}),
            items((JComboBox) panel.getComponent(4)));
    }
}

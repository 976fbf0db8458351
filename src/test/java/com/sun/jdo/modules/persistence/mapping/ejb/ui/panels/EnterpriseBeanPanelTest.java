/*
 * Checks that initEnterpriseBeanComboBox selects the named bean, or the first bean when the name
 * is null, and tells listeners added with addListener. With an empty list it must leave
 * getEnterpriseBeanName null.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Pick an enterprise bean. */
public class EnterpriseBeanPanelTest {

    @Test
    public void selectsGivenOrFirstBeanAndTellsListener() {
        EnterpriseBeanPanel panel = new EnterpriseBeanPanel(new MappingContext(new Model()));
        final List selected = new ArrayList();
        // Only SELECTED events are kept, because a combo box also fires DESELECTED for the item it
        // leaves.
        panel.addListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                selected.add(e.getItem());
            }
        });
        Vector names = new Vector(Arrays.asList("CustomerBean", "OrderBean", "LineItemBean"));

        panel.initEnterpriseBeanComboBox(names, "OrderBean");
        assertEquals("OrderBean", panel.getEnterpriseBeanName());
        // Only the last recorded selection is checked; filling the box may fire earlier events.
        assertEquals("OrderBean", selected.get(selected.size() - 1));

        selected.clear();
        panel.initEnterpriseBeanComboBox(names, null);
        assertEquals("CustomerBean", panel.getEnterpriseBeanName());
        // After clear, exactly one event is allowed. A null name must select CustomerBean without
        // passing through the other names.
        assertEquals(Arrays.asList("CustomerBean"), selected);

        panel.initEnterpriseBeanComboBox(new Vector(), null);
        assertNull(panel.getEnterpriseBeanName());
    }
}

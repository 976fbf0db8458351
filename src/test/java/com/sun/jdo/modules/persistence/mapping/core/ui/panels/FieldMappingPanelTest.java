/*
 * Runs the real field mapping dialog twice against Customer.name, answered by DialogDriver. With
 * OK, the user keeps the preselected CUSTOMER.NAME and adds CUSTOMER.RATING, and the returned
 * state maps both. With Cancel, launchWindow throws UserCancelException. In both cases the holder
 * passed in keeps its mapping, as the returned state is a separate one.
 */
package com.sun.jdo.modules.persistence.mapping.core.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.FieldHolderState;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.util.Arrays;
import java.util.List;

import javax.swing.JList;
import javax.swing.text.Position;

import org.junit.Test;
import org.openide.util.UserCancelException;

/** Map a field to several columns in a real dialog. */
public class FieldMappingPanelTest {

    @Test(timeout = 60000)
    public void mapsChosenColumnsOnOkAndNothingOnCancel() throws Throwable {
        Fixture fixture = new Fixture();
        ClassState customer = new ClassState(fixture.model, Fixture.CUSTOMER, fixture.loader);
        // The table state needs the schema before a primary table can be set and default mappings
        // made from it.
        customer.getTableState().setCurrentSchema(fixture.loadSchema());
        customer.getTableState().setCurrentPrimaryTable(Fixture.table("CUSTOMER"));
        FieldHolderState holder = customer.getFieldHolderState();
        holder.addDefaultMapping();
        PersistenceFieldElement name = customer.getPersistenceClassElement().getField("name");
        MappingContext context = new MappingContext(fixture.model);
        List before = Arrays.asList(new String[] {"CUSTOMER.NAME"});

        // The current column is selected; the user adds a second one.
        DialogDriver driver = DialogDriver.whenShown("Map Field name", d -> {
            JList list = (JList) DialogDriver.find(d, JList.class).get(0);
            assertEquals("CUSTOMER.NAME", list.getSelectedValue().toString());
            // Finds the list entry starting with the given text from index 0; adding it leaves the
            // current selection in place.
            int rating = list.getNextMatch("CUSTOMER.RATING", 0, Position.Bias.Forward);
            list.addSelectionInterval(rating, rating);
        }, "OK");
        FieldHolderState result = FieldMappingPanel.launchWindow(holder, name, context);
        driver.done();
        assertEquals(Arrays.asList(new String[] {"CUSTOMER.NAME", "CUSTOMER.RATING"}),
            result.getCurrentMapping(name));
        // The holder passed in still has only CUSTOMER.NAME; only the returned state carries the
        // new column.
        assertEquals(before, holder.getCurrentMapping(name));

        driver = DialogDriver.whenShown("Map Field name", d -> {
            ((JList) DialogDriver.find(d, JList.class).get(0)).clearSelection();
        }, "Cancel");
        try {
            FieldMappingPanel.launchWindow(holder, name, context);
            fail("Cancel returned a state");
        } catch (UserCancelException e) {
            // done is reached only when Cancel threw as expected; a returned state ends the test
            // in fail instead.
            driver.done();
        }
        assertEquals(before, holder.getCurrentMapping(name));
    }
}

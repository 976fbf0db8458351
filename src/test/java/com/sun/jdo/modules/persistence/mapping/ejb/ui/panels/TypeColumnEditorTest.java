/*
 * Opens TypeColumnEditor for the CUSTOMER.RATING column of the fixture's loaded schema and drives
 * its "Column Type" dialog through a callback. Choosing VARCHAR must enable the first text field
 * (the length) and leave the second disabled. A non-numeric length must keep the dialog open
 * behind a Warning. The column must finally hold Types.VARCHAR and length 64.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jdo.api.persistence.mapping.Fixture;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;

import java.sql.Types;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;
import org.netbeans.modules.dbschema.ColumnElement;

/** The column type dialog of generation mode. */
public class TypeColumnEditorTest {

    @Test(timeout = 60000)
    public void writesTypeAndLengthOnOk() throws Throwable {
        Fixture fixture = new Fixture();
        // The schema is loaded before Fixture.column looks up CUSTOMER.RATING.
        fixture.loadSchema();
        ColumnElement column = Fixture.column("CUSTOMER.RATING");
        TypeColumnEditor editor = new TypeColumnEditor(column, fixture, "CustomerBean", "rating");

        // A length that is not a number is refused with a warning; 64 is written.
        DialogDriver warning = DialogDriver.whenShown("Warning", "OK");
        DialogDriver driver = DialogDriver.whenShown("Column Type", d -> {
            List fields = DialogDriver.find(d, JTextField.class);
            JTextField length = (JTextField) fields.get(0);
            // Before the type changes, the length field is disabled; selecting VARCHAR is what
            // enables it.
            assertFalse(length.isEnabled());
            ((JComboBox) DialogDriver.find(d, JComboBox.class).get(0)).setSelectedItem("VARCHAR");
            assertTrue(length.isEnabled());
            assertFalse(((JTextField) fields.get(1)).isEnabled());
            length.setText("sixty");
            DialogDriver.findButton(d, "OK").doClick();
            // The dialog still showing after OK proves that the bad length was refused.
            assertTrue(d.isShowing());
            length.setText("64");
        }, "OK");
        assertTrue(editor.showAsDialog("Column Type of shop-ejb.CustomerBean.rating"));
        driver.done();
        warning.done();
        assertEquals(Types.VARCHAR, column.getType());
        // The length is stored as an Integer, so it is compared with Integer.valueOf(64).
        assertEquals(Integer.valueOf(64), column.getLength());
    }
}

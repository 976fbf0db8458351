/*
 * Opens TableGenerationSettings in a real dialog on a SunEjbJar that has EnterpriseBeans but no
 * cmp-resource. It checks that the two check boxes mirror the create and drop flags, and that OK
 * stores them as the strings "true" and "false". setDescriptor must be called again after the
 * resource is changed directly, since the boxes are only read from the descriptor then.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.enterprise.tools.common.dd.ejb.CmpResource;
import com.sun.enterprise.tools.common.dd.ejb.EnterpriseBeans;
import com.sun.enterprise.tools.common.dd.ejb.SunEjbJar;
import com.sun.jdo.modules.persistence.mapping.DialogDriver;

import javax.swing.AbstractButton;

import org.junit.Test;

/** Table generation settings, shown in a real dialog. */
public class TableGenerationSettingsTest {

    private static final String CREATE = "Create Tables at Deploy";
    private static final String DROP = "Drop Tables at Undeploy";

    @Test(timeout = 60000)
    public void showsFlagsAndWritesThemOnlyOnOk() throws Throwable {
        SunEjbJar jar = new SunEjbJar();
        // With no cmp-resource yet, both boxes are expected unchecked. Contrast this with a
        // resource whose flag is null, which shows checked further down.
        jar.setEnterpriseBeans(new EnterpriseBeans());
        TableGenerationSettings panel = new TableGenerationSettings();
        panel.setDescriptor(jar);
        assertFalse(box(panel, CREATE).isSelected());
        assertFalse(box(panel, DROP).isSelected());
        // Each box has its own mnemonic.
        assertEquals('D', box(panel, DROP).getMnemonic());

        // OK creates the missing cmp-resource and writes both flags.
        DialogDriver driver = DialogDriver.whenShown("Table Generation", CREATE, "OK");
        // The driver is registered before showAsDialog, so it is already waiting when the modal
        // dialog opens. It ticks the create box and presses OK.
        assertTrue(panel.showAsDialog("OrderBean"));
        driver.done();
        CmpResource resource = jar.getEnterpriseBeans().getCmpResource();
        assertEquals("true", resource.getCreateTablesAtDeploy());
        // The drop box was never clicked, so its flag is written as "false" rather than left null.
        assertEquals("false", resource.getDropTablesAtUndeploy());

        // A missing flag shows checked; Cancel changes nothing.
        resource.setDropTablesAtUndeploy(null);
        // After the drop flag is cleared, reloading shows both boxes checked: create from "true",
        // drop from null.
        panel.setDescriptor(jar);
        assertTrue(box(panel, CREATE).isSelected());
        assertTrue(box(panel, DROP).isSelected());
        resource.setDropTablesAtUndeploy("false");
        panel.setDescriptor(jar);
        assertFalse(box(panel, DROP).isSelected());
        // Both boxes are toggled, create off and drop on, and then Cancel is pressed. The
        // unchanged "true" and "false" below prove the toggles were discarded.
        driver = DialogDriver.whenShown("Table Generation", CREATE, DROP, "Cancel");
        assertFalse(panel.showAsDialog("OrderBean"));
        driver.done();
        assertEquals("true", resource.getCreateTablesAtDeploy());
        assertEquals("false", resource.getDropTablesAtUndeploy());
    }

    /**
     * Buttons are found by their label text, so renaming a check box breaks these lookups.
     */
    private static AbstractButton box(TableGenerationSettings panel, String text) {
        return DialogDriver.findButton(panel, text);
    }
}

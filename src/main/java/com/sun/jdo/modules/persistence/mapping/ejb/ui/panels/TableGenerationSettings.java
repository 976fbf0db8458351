/*
 * Edits whether the CMP resource of a SunEjbJar descriptor creates tables at deploy and drops them
 * at undeploy, using two check boxes. setDescriptor must be called first: it stores the descriptor
 * and copies its current settings into the boxes. showAsDialog then shows the panel modally and,
 * only when the user confirms with OK, writes the box states back into the stored descriptor,
 * creating the CMP resource if it is absent.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.enterprise.tools.common.dd.ejb.CmpResource;
import com.sun.enterprise.tools.common.dd.ejb.SunEjbJar;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Panel for editing the create-tables-at-deploy and drop-tables-at-undeploy
 * settings of the CMP resource.
 */
public class TableGenerationSettings extends JPanel {

    /**
     * Strings come from the bundle NbBundle locates for ConsistencyLevelPanel, a class of this
     * same package, so every key used here must exist in that bundle.
     */
    private static final ResourceBundle bundle = NbBundle.getBundle(ConsistencyLevelPanel.class);
    
    /**
     * Set by setDescriptor and used again when OK is pressed, so changes land in the object the
     * caller passed in.
     */
    private SunEjbJar sunEjbJar;
    private boolean generateUniqueSavedValue;
    private boolean createTableSavedValue;
    private boolean dropTableSavedValue;
    private JCheckBox dbCreateOnDeploy;
    private JCheckBox dbDeleteOnUndeploy;
    private JLabel jLabel1;
    private JPanel jPanel1;
    
    /** Creates new form TableGenerationSettings */
    public TableGenerationSettings() {
        // The help ID registered here is what HelpCtx.findHelp returns for the dialog built in
        // showAsDialog.
        HelpCtx.setHelpIDString(this, bundle.getString("HelpID_Table_Generation_Settings"));
        initAccessibility();
        initComponents ();
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */    
    private void initComponents()//GEN-BEGIN:initComponents
    {
        jPanel1 = new JPanel();
        dbCreateOnDeploy = new JCheckBox();
        dbDeleteOnUndeploy = new JCheckBox();
        jLabel1 = new JLabel();

        setLayout(new GridBagLayout());

        setMinimumSize(new Dimension(400, 200));
        jPanel1.setLayout(new GridBagLayout());

        jPanel1.setBorder(new TitledBorder(bundle.getString("TGS_title")));
        jPanel1.setMinimumSize(new Dimension(400, 150));
        jPanel1.setPreferredSize(new Dimension(400, 150));
        // As with every mnemonic key here, the resource must be non-blank or charAt(0) throws.
        dbCreateOnDeploy.setMnemonic(bundle.getString("TGS_create_table_on_deploy_mn").trim().charAt(0));
        dbCreateOnDeploy.setText(bundle.getString("TGS_create_table_on_deploy"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 0.6;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(dbCreateOnDeploy, gridBagConstraints1);

        dbDeleteOnUndeploy.setMnemonic(bundle.getString("TGS_delete_table_on_undeploy_mn").trim().charAt(0));
        dbDeleteOnUndeploy.setText(bundle.getString("TGS_delete_table_on_undeploy"));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        // The drop check box goes on row 1 under the create check box without horizontal fill, so
        // it keeps its natural width.
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(dbDeleteOnUndeploy, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.1;
        jPanel1.add(jLabel1, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.insets = new Insets(10, 10, 10, 10);
        add(jPanel1, gridBagConstraints1);

    }//GEN-END:initComponents
    
    private void initAccessibility() {
	getAccessibleContext().setAccessibleDescription(bundle.getString("TGS_accessible_text"));
    }

    public void setDescriptor(SunEjbJar ejbJar) {
        sunEjbJar = ejbJar;
        // ejbJar must not be null; a missing enterprise-beans element or CMP resource clears both
        // boxes.
        if ((sunEjbJar.getEnterpriseBeans() == null) 
            || (sunEjbJar.getEnterpriseBeans().getCmpResource() == null)) {
            dbCreateOnDeploy.setSelected(false);
            dbDeleteOnUndeploy.setSelected(false);
        } else {
            CmpResource cmpResource = sunEjbJar.getEnterpriseBeans().getCmpResource();
            // A present attribute is compared case-sensitively with "true", so "TRUE" or "yes"
            // leaves the box unchecked, while an absent attribute checks it.
            if (cmpResource.getCreateTablesAtDeploy() != null) {
                dbCreateOnDeploy.setSelected(cmpResource.getCreateTablesAtDeploy().equals("true")); //NOI18N
            } else {
                dbCreateOnDeploy.setSelected(true);
            }
            if (cmpResource.getDropTablesAtUndeploy() != null) {
                dbDeleteOnUndeploy.setSelected(cmpResource.getDropTablesAtUndeploy().equals("true")); //NOI18N
            } else {
                dbDeleteOnUndeploy.setSelected(true);
            }
        }
    }

    public boolean showAsDialog(String beanName) {
        // beanName fills the placeholder of the localized title pattern.
        String title = MessageFormat.format(bundle.getString("TGS_dialog_title"), beanName);
        DialogDescriptor dd = new DialogDescriptor(this,
                                                   title,
                                                   true,
                                                   DialogDescriptor.DEFAULT_OPTION,
                                                   DialogDescriptor.OK_OPTION,
                                                   DialogDescriptor.DEFAULT_ALIGN,
                                                   HelpCtx.findHelp(this),
                                                   null);
        Dialog d = DialogDisplayer.getDefault().createDialog(dd);
        // The dialog is modal, so this call returns only after the user closes it, and
        // dd.getValue() then holds the chosen option.
        d.setVisible(true);
        // Cancel or closing the window leaves the descriptor unchanged and returns false.
        if (dd.getValue() == NotifyDescriptor.OK_OPTION) {
            setPropValues();
            return true;
        } else {
            return false;
        }
    }

    private void setPropValues() {
        // Values are stored as the strings "true" or "false", the same form setDescriptor reads
        // back.
        getCmpResource().setCreateTablesAtDeploy(Boolean.toString(dbCreateOnDeploy.isSelected()));
        getCmpResource().setDropTablesAtUndeploy(Boolean.toString(dbDeleteOnUndeploy.isSelected()));
    }

    private CmpResource getCmpResource() {
        // Creates and attaches a CmpResource when none exists, so confirming the dialog can add
        // one to the descriptor; getEnterpriseBeans() must return non-null here. The second call
        // from setPropValues finds the resource made by the first.
        if (sunEjbJar.getEnterpriseBeans().getCmpResource() == null) {
            sunEjbJar.getEnterpriseBeans().setCmpResource(new CmpResource());
        }
        return sunEjbJar.getEnterpriseBeans().getCmpResource();
    }
}

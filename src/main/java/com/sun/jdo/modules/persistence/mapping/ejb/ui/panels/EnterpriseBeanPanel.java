/*
 * Shows a labeled drop-down of enterprise bean names and reports which one is picked. The caller
 * fills the list with initEnterpriseBeanComboBox, optionally preselecting a name, registers change
 * listeners through addListener, and reads the choice back with getEnterpriseBeanName. The combo
 * box is the state these three methods share.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.util.NbBundle;

public class EnterpriseBeanPanel extends JPanel {
    
    private static final ResourceBundle bundle = NbBundle.getBundle(EnterpriseBeanPanel.class);
    
    private MappingContext mappingContext;
    private JComboBox enterpriseBeanComboBox;
    private JLabel enterpriseBeanLabel;
    private JLabel jLabel1;
    
    /** Creates new form EnterpriseBeanPanel */
    public EnterpriseBeanPanel(MappingContext context) {
        mappingContext = context;
        initComponents ();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */    
    private void initComponents()//GEN-BEGIN:initComponents
    {
        enterpriseBeanLabel = new JLabel();
        enterpriseBeanComboBox = new JComboBox();
        jLabel1 = new JLabel();

        setLayout(new GridBagLayout());

        setMinimumSize(new Dimension(200, 100));
        setPreferredSize(new Dimension(200, 100));
        // The mnemonic resource must hold at least one non-blank character, because
        // trim().charAt(0) throws on an empty result.
        enterpriseBeanLabel.setDisplayedMnemonic(bundle.getString("CS_LBL_Mnemonic_enterprise_bean").trim().charAt(0));
        // Linking the label to the combo box lets the mnemonic move keyboard focus to the list.
        enterpriseBeanLabel.setLabelFor(enterpriseBeanComboBox);
        enterpriseBeanLabel.setText(bundle.getString("CS_LBL_enterprise_bean"));
        enterpriseBeanLabel.setToolTipText(bundle.getString("CS_TT_enterprise_bean"));
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 0.1;
        gridBagConstraints1.insets = new Insets(0, 10, 0, 5);
        add(enterpriseBeanLabel, gridBagConstraints1);

        enterpriseBeanComboBox.setToolTipText(bundle.getString("CS_TT_enterprise_bean"));
        gridBagConstraints1 = new GridBagConstraints();
        // The combo box sits on row 1 below the label, and the untexted jLabel1 takes column 1 of
        // that row with the same 0.4 weight, so extra width is split evenly between the two
        // columns.
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 0.4;
        gridBagConstraints1.insets = new Insets(5, 10, 5, 5);
        add(enterpriseBeanComboBox, gridBagConstraints1);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 0.4;
        add(jLabel1, gridBagConstraints1);

    }//GEN-END:initComponents
    
    public void addListener(ItemListener itemListener) {
        // A null listener is ignored rather than passed to the combo box.
        if (itemListener != null) {
            enterpriseBeanComboBox.addItemListener(itemListener);
        }
    }
    
    public void initEnterpriseBeanComboBox(Vector beanNames, String currentlySelected) {
        // Clearing first means each call replaces the list rather than appending to it.
        enterpriseBeanComboBox.removeAllItems();
        // A null or empty vector leaves the combo box empty, so getEnterpriseBeanName then returns
        // null.
        if (beanNames != null && beanNames.size() != 0) {
            for (Enumeration e = beanNames.elements(); e.hasMoreElements(); ) {
                enterpriseBeanComboBox.addItem(e.nextElement());
            }
            // For example, names [A, B] with currentlySelected "B" select B, while a null
            // currentlySelected selects A at index 0.
            if (currentlySelected != null) {
                enterpriseBeanComboBox.setSelectedItem(currentlySelected);
            } else {
                enterpriseBeanComboBox.setSelectedIndex(0);
            }
        }
    }
    
    public String getEnterpriseBeanName() {
        // Index -1 means nothing is selected, as after an empty initialization.
        int ix = enterpriseBeanComboBox.getSelectedIndex();
        if (ix != -1) {
            // The cast assumes the vector given to initEnterpriseBeanComboBox held Strings; any
            // other item type throws ClassCastException here.
            return (String)enterpriseBeanComboBox.getSelectedItem();
        } else {
            return null;
        }
    }
    
}

/*
 * Edits the JDBC type, length, precision and scale of one schema column through a small grid form.
 * The constructor builds the form and, when there is a column, loads its values. loadValues fills
 * typeConstants and the combo in step, so combo index i always shows the type at typeConstants
 * index i. Every change of selection runs updateFields, which enables only the fields the chosen
 * type uses. showAsDialog hands applyValues to Util.showCheckedDialog as its check, and
 * applyValues parses all three fields before it writes anything to the column.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.ui.panels;

import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.mapping.ejb.MappingGenerator;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.netbeans.modules.dbschema.ColumnElement;
import org.netbeans.modules.dbschema.DBException;
import org.netbeans.modules.dbschema.util.NameUtil;
import org.netbeans.modules.dbschema.util.SQLTypeUtil;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Panel for the SQL type of a generated column, and its length, precision and scale where the
 * type has them (as MappingGenerator.SQLTypeUtil tells). Only OK in {@link #showAsDialog} writes
 * them to the column.
 */
public class TypeColumnEditor extends JPanel {

    /** The strings of this panel. */
    private static final ResourceBundle bundle = NbBundle.getBundle(TypeColumnEditor.class);

    /** The JDBC types offered, in the order shown. */
    private static final int[] TYPES = {Types.BIGINT, Types.BINARY, Types.BIT, Types.BLOB,
        Types.CHAR, Types.CLOB, Types.DATE, Types.DECIMAL, Types.DOUBLE, Types.FLOAT,
        Types.INTEGER, Types.LONGVARBINARY, Types.LONGVARCHAR, Types.NUMERIC, Types.REAL,
        Types.SMALLINT, Types.TIME, Types.TIMESTAMP, Types.TINYINT, Types.VARBINARY,
        Types.VARCHAR};

    /** The column edited. */
    private final ColumnElement column;

    /** The JDBC types (Integers) of the entries of the type combo. */
    private List typeConstants = new ArrayList();


    private JLabel columnLabel;
    private JTextField lengthField;
    private JTextField precisionField;
    private JTextField scaleField;
    /**
     * Its entries run parallel to typeConstants; it stays empty when the panel has no column, so
     * its selected index is then -1.
     */
    private JComboBox typeComboBox;

    /**
     * Creates the panel for a column.
     * @param column the column the field is mapped to, null for none
     * @param helper tells the jar's name
     * @param beanName the name of the field's bean
     * @param fieldName the name of the field
     */
    public TypeColumnEditor(ColumnElement column, EJBInfoHelper helper, String beanName,
                            String fieldName) {
        // Kept even when null; showAsDialog then returns false without showing anything.
        this.column = column;
        HelpCtx.setHelpIDString(this, bundle.getString("HelpID_Column_Type")); //NOI18N
        initComponents();
        // With a null column nothing is loaded: the label is blank, the combo empty and the three
        // fields empty.
        if (column != null) {
            // The bundle pattern receives the jar display name, the bean name, the field name and
            // the column's relative member name as arguments 0 to 3.
            columnLabel.setText(MessageFormat.format(bundle.getString("TCE_LBL_column"), //NOI18N
                new Object[] {helper.getEjbJarDisplayName(), beanName, fieldName,
                NameUtil.getRelativeMemberName(column.getName().getFullName())}));
            loadValues();
        }
    }

    /**
     * Builds the form.
     */
    private void initComponents() {
        columnLabel = new JLabel();
        typeComboBox = new JComboBox();
        lengthField = new JTextField(10);
        precisionField = new JTextField(10);
        scaleField = new JTextField(10);

        setLayout(new GridBagLayout());

        // The column label sits alone in row 0 spanning both grid columns; rows 1 to 4 each pair a
        // label in column 0 with its editor in column 1.
        addCell(columnLabel, 0, 0, 2);
        // Registered before any item is added, so the first addItem in loadValues, which selects
        // that first entry, already runs updateFields; that is why typeConstants must be complete
        // before the combo is filled.
        typeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                updateFields();
            }
        });
        addRow(1, "type", typeComboBox); //NOI18N
        addRow(2, "length", lengthField); //NOI18N
        addRow(3, "precision", precisionField); //NOI18N
        addRow(4, "scale", scaleField); //NOI18N

        getAccessibleContext().setAccessibleDescription(bundle.getString("TCE_TT_type")); //NOI18N
    }

    /**
     * Adds a row of the form: a label with the text and mnemonic of the keys "TCE_LBL_" + key
     * and "TCE_LBL_Mnemonic_" + key, and the component it labels.
     */
    private void addRow(int row, String key, JComponent component) {
        JLabel label = new JLabel();
        // The first character of the trimmed mnemonic text becomes the mnemonic, so blanks around
        // the bundle value do not matter.
        label.setDisplayedMnemonic(bundle.getString("TCE_LBL_Mnemonic_" + key).trim().charAt(0)); //NOI18N
        label.setLabelFor(component);
        label.setText(bundle.getString("TCE_LBL_" + key)); //NOI18N
        // Every editor gets the same tooltip text, TCE_TT_type, whatever its row.
        component.setToolTipText(bundle.getString("TCE_TT_type")); //NOI18N
        addCell(label, 0, row, 1);
        addCell(component, 1, row, 1);
    }

    /**
     * Adds a component to the form at a cell, spanning the given number of columns; the
     * second column takes the extra width.
     */
    private void addCell(Component component, int x, int y, int width) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = width;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Only cells in grid column 1 get weightx 1.0, so widening the dialog widens the editors
        // and leaves the labels at their preferred width; the two-column label at x 0 gets no
        // extra weight.
        gridBagConstraints.weightx = (x == 1) ? 1.0 : 0.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(component, gridBagConstraints);
    }

    /**
     * Shows the column's values: its type, added to the offered types if it is not one of
     * them, and its length, precision and scale.
     */
    private void loadValues() {
        // Example: a VARCHAR column is already offered, so the combo lists the 21 types of TYPES
        // and selects VARCHAR at index 20; a column of a type not offered, such as Types.OTHER,
        // has it put first, giving 22 entries with index 0 selected.
        Integer type = Integer.valueOf(column.getType());
        for (int i = 0; i < TYPES.length; i++) {
            typeConstants.add(Integer.valueOf(TYPES[i]));
        }
        if (!typeConstants.contains(type)) {
            typeConstants.add(0, type);
        }
        for (Iterator i = typeConstants.iterator(); i.hasNext();) {
            typeComboBox.addItem(SQLTypeUtil.getSqlTypeString(((Integer) i.next()).intValue()));
        }
        typeComboBox.setSelectedIndex(typeConstants.indexOf(type));
        // A null length, precision or scale shows as an empty field, which getValue reads back as
        // null.
        lengthField.setText(toText(column.getLength()));
        precisionField.setText(toText(column.getPrecision()));
        scaleField.setText(toText(column.getScale()));
        // Run once more after the text fields are set, so the enabled states match the final
        // selection whether or not setSelectedIndex fired an item event.
        updateFields();
    }

    /** Gets the text of a value, empty for null. */
    private static String toText(Integer value) {
        return (value != null) ? value.toString() : ""; //NOI18N
    }

    /**
     * Gets the chosen JDBC type.
     */
    private int getSelectedType() {
        // Relies on the parallel order of typeConstants and the combo; with nothing selected,
        // index -1 would make the list lookup throw, which is why updateFields checks the index
        // first.
        return ((Integer) typeConstants.get(typeComboBox.getSelectedIndex())).intValue();
    }

    /**
     * Enables the length, precision and scale fields where the chosen type has them.
     */
    private void updateFields() {
        // False only when the combo is empty, that is when there is no column.
        if (typeComboBox.getSelectedIndex() >= 0) {
            int type = getSelectedType();
            lengthField.setEnabled(MappingGenerator.SQLTypeUtil.hasLength(type));
            precisionField.setEnabled(MappingGenerator.SQLTypeUtil.hasPrecision(type));
            scaleField.setEnabled(MappingGenerator.SQLTypeUtil.hasScale(type));
        }
    }

    /**
     * Reads a field: null when it is disabled or empty.
     * @throws NumberFormatException when its text is not a whole number of zero or more
     */
    private static Integer getValue(JTextField field) {
        String text = field.getText().trim();
        // A disabled field counts as empty whatever its text, so after switching to a type whose
        // precision field is disabled, OK writes precision as null even though the old text is
        // still shown.
        if (!field.isEnabled() || (text.length() == 0)) {
            return null;
        }
        // Example: " 12 " trims to 12; "abc", "1.5" and a value beyond int range make
        // Integer.valueOf throw, and "-3" parses but is rejected by the check below.
        Integer value = Integer.valueOf(text);
        if (value.intValue() < 0) {
            throw new NumberFormatException(text);
        }
        return value;
    }

    /**
     * Shows the panel in a modal dialog; OK closes it only when the values are numbers.
     * @param title the title of the dialog
     * @return <code>true</code> when OK wrote the values to the column, <code>false</code>
     * when the dialog was closed otherwise, or there is no column
     */
    public boolean showAsDialog(String title) {
        // The && short-circuits, so with no column no dialog is built at all.
        return (column != null) && Util.showCheckedDialog(this, title, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return applyValues();
            }
        });
    }

    /**
     * Writes the type, length, precision and scale to the column; a value the type does not
     * have is written as null.
     * @return false, writing nothing, when a value is not a number
     */
    private boolean applyValues() {
        // All three fields are read before the first setter, so a bad number in any of them leaves
        // the column untouched; the setters then run in the order type, length, precision, scale.
        try {
            Integer length = getValue(lengthField);
            Integer precision = getValue(precisionField);
            Integer scale = getValue(scaleField);
            column.setType(getSelectedType());
            column.setLength(length);
            column.setPrecision(precision);
            column.setScale(scale);
            return true;
        } catch (NumberFormatException e) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                bundle.getString("TCE_MSG_not_number"), NotifyDescriptor.WARNING_MESSAGE)); //NOI18N
        } catch (DBException e) {
            Util.showError(e);
        }
        // Both failures end here after their message is shown, so the check reports false.
        return false;
    }
}

/*
 * Builds a small bean model in memory, generates a database schema from it, saves that schema in a
 * temporary directory and opens a Swing window in which the library's panels map the three beans
 * onto that schema. One instance holds the data and also serves as the EJBInfoHelper handed to the
 * generator, the panels and the dialogs, so they all read the same Model, SunEjbJar and class
 * loader. The constructor must finish before show runs, because the panels need the saved schema
 * file and the filled model. main does the construction on its own thread and then queues show on
 * the Swing event thread. Edits reach the model only through attach, which the create dialog and
 * the apply button call.
 */
package shop;

import com.sun.enterprise.tools.common.dd.ejb.EnterpriseBeans;
import com.sun.enterprise.tools.common.dd.ejb.SunEjbJar;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.core.MappingStrategy;
import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.mapping.ejb.MappingGenerator;
import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.jdo.PersistenceClassElement;
import com.sun.jdo.api.persistence.model.jdo.PersistenceFieldElement;
import com.sun.jdo.api.persistence.model.jdo.RelationshipElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.ejb.ui.panels.BeanMappingPanel;
import com.sun.jdo.modules.persistence.mapping.ejb.ui.panels.CreateFieldMappings;
import com.sun.jdo.modules.persistence.mapping.ejb.ui.panels.EnterpriseBeanPanel;
import com.sun.jdo.modules.persistence.mapping.ejb.ui.panels.TableGenerationSettings;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.netbeans.modules.dbschema.SchemaElement;

/**
 * The embedding program's part: a model of three beans (a customer with many orders, orders and
 * products many-to-many), its EJBInfoHelper, a schema file for the beans, a descriptor and a
 * mapping context, joined in one window with the library's panels and dialogs.
 */
public class ShopExample implements EJBInfoHelper {

    private final Model model = new Model();
    private final SunEjbJar sunEjbJar = new SunEjbJar();
    private final MappingContext context = new MappingContext(model);
    private final ClassLoader loader;
    /**
     * Names of the schema files saved under the loader's directory; the mapping panel gets this
     * list itself, while the create dialog gets a copy.
     */
    private final List schemaFiles = new ArrayList();

    /** Builds the model and saves its generated schema where the class loader finds it. */
    public ShopExample() throws Exception {
        // The class names come from getEjbClassName, so the bean "Customer" becomes
        // "shop.CustomerBean", the same name the helper reports to the library later.
        String customer = getEjbClassName("Customer"), order = getEjbClassName("Order"),
            product = getEjbClassName("Product");
        PersistenceClassElement pce = new PersistenceClassElement(customer);
        pce.addField(new PersistenceFieldElement("id", "int", true));
        pce.addField(new PersistenceFieldElement("name", "java.lang.String", false));
        // The last argument is Integer.MAX_VALUE on the many sides and 1 on an order's customer,
        // which matches the one-to-many and many-to-many shape the class comment gives.
        pce.addField(new RelationshipElement("orders", order, "customer", Integer.MAX_VALUE));
        model.addPersistenceClass(pce);
        pce = new PersistenceClassElement(order);
        pce.addField(new PersistenceFieldElement("id", "int", true));
        pce.addField(new PersistenceFieldElement("total", "java.math.BigDecimal", false));
        pce.addField(new RelationshipElement("customer", customer, "orders", 1));
        pce.addField(new RelationshipElement("products", product, "orders", Integer.MAX_VALUE));
        model.addPersistenceClass(pce);
        pce = new PersistenceClassElement(product);
        pce.addField(new PersistenceFieldElement("id", "int", true));
        pce.addField(new PersistenceFieldElement("name", "java.lang.String", false));
        pce.addField(new RelationshipElement("orders", order, "products", Integer.MAX_VALUE));
        model.addPersistenceClass(pce);
        sunEjbJar.setEnterpriseBeans(new EnterpriseBeans());

        // The loader has a null parent, so apart from the bootstrap classes it finds only what
        // lies in this fresh directory, which is where the schema file is written.
        File dir = Files.createTempDirectory("shop").toFile();
        loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null);
        // The model must be filled first, because this instance is passed as the helper and its
        // getModel and getEjbNames return the beans built above.
        SchemaElement schema = MappingGenerator.generate(this, "SQL92", false);
        // The file is named after the generated schema's name plus ".dbschema", and only that bare
        // name is recorded, relative to the loader's directory.
        String file = schema.getName().getName() + ".dbschema";
        try (OutputStream out = new FileOutputStream(new File(dir, file))) {
            schema.save(out);
        }
        schemaFiles.add(file);
    }

    /** Opens the window. */
    private void show() {
        final BeanMappingPanel mapping = new BeanMappingPanel(context);
        mapping.setMappingContext(context, this);
        mapping.setSchemaFiles(schemaFiles);
        final EnterpriseBeanPanel beans = new EnterpriseBeanPanel(context);
        // Only SELECTED events act, so a deselect event from the same change does not redraw the
        // mapping a second time.
        beans.addListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                mapping.showMappingForBean((String) e.getItem());
            }
        });
        // The fixed-size list from getEjbNames is copied into a Vector for the combo box.
        beans.initEnterpriseBeanComboBox(new Vector(getEjbNames()), null);

        JButton create = new JButton("Create Field Mappings...");
        create.addActionListener(e -> {
            CreateFieldMappings dialog = new CreateFieldMappings(context, this, "jdbc/shop",
                new ArrayList(getEjbNames()));
            dialog.setSchemaFiles(new ArrayList(schemaFiles));
            // The dialog is shown again each time it returns false and asks to continue; if it
            // returns false without asking, the action ends and nothing is written.
            while (!dialog.showAsDialog()) {
                if (!dialog.isContinueNeeded()) {
                    return;
                }
            }
            // Class states are written into the model only when table generation was not chosen in
            // the dialog.
            if (!dialog.isGenerateTableSelected()) {
                attach(dialog.getModifiedClassStateList());
            }
            // The panel is given the context again and the selected bean is redisplayed, so the
            // panel reflects the model as the dialog left it.
            mapping.setMappingContext(context, this);
            mapping.showMappingForBean(beans.getEnterpriseBeanName());
        });
        JButton settings = new JButton("Table Generation Settings...");
        settings.addActionListener(e -> {
            TableGenerationSettings dialog = new TableGenerationSettings();
            dialog.setDescriptor(sunEjbJar);
            // The dialog edits the shared SunEjbJar for the bean currently selected in the combo
            // box.
            dialog.showAsDialog(beans.getEnterpriseBeanName());
        });
        JButton apply = new JButton("Apply to Model");
        // Writes every class state edited in the mapping panel into the model.
        apply.addActionListener(e -> attach(mapping.getAllEditedClassState().values()));
        JPanel buttons = new JPanel();
        buttons.add(create);
        buttons.add(settings);
        buttons.add(apply);

        JFrame frame = new JFrame("Shop beans: " + getEjbJarDisplayName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(beans, BorderLayout.NORTH);
        frame.add(mapping, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setVisible(true);
    }

    /** Writes class states into the model. */
    private static void attach(Collection classStates) {
        // Every element must be a ClassState, or the cast fails; each one's mapping class is
        // written in turn.
        for (Iterator i = classStates.iterator(); i.hasNext();) {
            MappingStrategy.attach((ClassState) i.next());
        }
    }

    public String getEjbJarDisplayName() {
        return "shop";
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public Collection getEjbNames() {
        // Returns a new fixed-size list on every call; its order sets the order of the combo box.
        return Arrays.asList(new String[] {"Customer", "Order", "Product"});
    }

    public Model getModel() {
        return model;
    }

    public String getEjbClassName(String ejbName) {
        return "shop." + ejbName + "Bean";
    }

    public SunEjbJar getSunEjbJar() {
        return sunEjbJar;
    }

    public static void main(String[] args) throws Exception {
        final ShopExample example = new ShopExample();
        // show builds Swing components, so it is queued on the event thread once construction has
        // finished on the main thread.
        SwingUtilities.invokeLater(example::show);
    }
}

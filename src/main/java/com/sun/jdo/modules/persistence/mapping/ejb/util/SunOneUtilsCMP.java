/*
 * Reads and writes a jar's java-to-database settings as string properties among the schema
 * generator properties of the cmp-resource in its sun-ejb-jar descriptor, and maps between bean
 * names and bean class names through the EJBInfoHelper. Every property access goes through
 * getCmpResource: writers pass create true so enterprise-beans and cmp-resource exist before a
 * write, readers pass false and get null when either is absent. A private static flag records that
 * a schema was specified. generateMapping and cleanupJavaToDBRelatedProps set it, nothing here
 * clears it, and it is one flag for all jars.
 */
package com.sun.jdo.modules.persistence.mapping.ejb.util;

import com.sun.enterprise.tools.common.dd.ejb.CmpResource;
import com.sun.enterprise.tools.common.dd.ejb.EnterpriseBeans;
import com.sun.enterprise.tools.common.dd.ejb.SunEjbJar;
import com.sun.jdo.api.persistence.mapping.core.ClassState;
import com.sun.jdo.api.persistence.mapping.ejb.EJBInfoHelper;
import com.sun.jdo.api.persistence.mapping.ejb.MappingGenerator;
import com.sun.jdo.api.persistence.model.Model;
import com.sun.jdo.api.persistence.model.mapping.MappingClassElement;
import com.sun.jdo.modules.persistence.mapping.core.util.MappingContext;
import com.sun.jdo.modules.persistence.mapping.core.util.Util;
import com.sun.jdo.spi.persistence.utility.StringHelper;

import java.text.MessageFormat;
import java.util.Iterator;

import org.openide.util.NbBundle;

/**
 * What the EJB mapping panels need of a jar: the mapping states of its beans, and the java to
 * database settings, kept as schema generator properties of the jar's cmp-resource.
 */
public class SunOneUtilsCMP {

    /** The schema generator property telling that the tables are generated from the beans. */
    private static final String JAVA_TO_DB = "java-to-database"; //NOI18N

    /** The schema generator property holding the name of the generated schema. */
    private static final String SCHEMA_NAME = "generated-schema-name"; //NOI18N

    /** The extension of schema files. */
    private static final String SCHEMA_EXTENSION = ".dbschema"; //NOI18N

    /** Whether a schema has been generated, or chosen and mapped to, through this class. */
    private static boolean schemaSpecified;

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private SunOneUtilsCMP() {
    }

    /**
     * Reads back the mapping state of a bean from the model.
     * @throws RuntimeException when the schema that the mapping names cannot be loaded
     */
    public static ClassState createClassState(MappingContext context, EJBInfoHelper helper,
                                              String beanName) {
        return new ClassState(context.getModel(), helper.getEjbClassName(beanName),
            helper.getClassLoader());
    }

    /** Gives the name of the bean whose class is the named one, or null. */
    public static String getBeanName(EJBInfoHelper helper, String className) {
        // Scans the beans in the helper's order and returns the first whose class name equals
        // className, so if two beans share a class the earlier one wins; no match gives null.
        for (Iterator i = helper.getEjbNames().iterator(); i.hasNext();) {
            String beanName = (String) i.next();
            if (className.equals(helper.getEjbClassName(beanName))) {
                return beanName;
            }
        }
        return null;
    }

    /** True when the jar's tables are generated from its beans. */
    public static boolean isJavaToDB(EJBInfoHelper helper) {
        return isSchemaGeneratorProperty(helper, JAVA_TO_DB);
    }

    /**
     * Writes "true" or "false"; the cmp-resource is created if missing.
     */
    public static void setJavaToDB(EJBInfoHelper helper, boolean javaToDB) {
        setSchemaGeneratorProperty(helper, JAVA_TO_DB, javaToDB);
    }

    /** True when the named schema generator property is "true"; false when it is missing. */
    public static boolean isSchemaGeneratorProperty(EJBInfoHelper helper, String name) {
        // Boolean.valueOf ignores case, so "TRUE" reads as true, while a missing property (null)
        // or any other text such as "yes" reads as false.
        return Boolean.valueOf(getProperty(helper, name)).booleanValue();
    }

    /** Sets a schema generator property, creating the cmp-resource when missing. */
    public static void setSchemaGeneratorProperty(EJBInfoHelper helper, String name,
                                                  boolean value) {
        // String.valueOf stores exactly "true" or "false", which isSchemaGeneratorProperty reads
        // back.
        getCmpResource(helper, true).getSchemaGeneratorProperties()
            .setProperty(name, String.valueOf(value));
    }

    /**
     * Generates the tables of the beans and maps the beans onto them, replacing their mappings
     * in the model; shows the error when that fails.
     * @param databaseVendor the vendor the tables are for
     * @param uniqueTableNames whether the table names get a suffix making them unique
     * @return true on success
     */
    public static boolean generateMapping(EJBInfoHelper helper, String databaseVendor,
                                          boolean uniqueTableNames) {
        try {
            MappingGenerator.generate(helper, databaseVendor, uniqueTableNames);
            // Set only after generate returns normally; on failure the flag keeps its earlier
            // value.
            schemaSpecified = true;
            return true;
        } catch (Exception e) {
            Util.showError(new Exception(MessageFormat.format(
                NbBundle.getBundle(SunOneUtilsCMP.class).getString("ERR_GenerateMapping"), //NOI18N
                new Object[] {e.getLocalizedMessage()})));
            return false;
        }
    }

    /** Records as the generated schema the schema the first mapped bean names in the model. */
    public static void setGeneratedSchemaName(EJBInfoHelper helper, Model model) {
        // Beans are tried in the helper's order; one without a mapping class, or whose database
        // root StringHelper.isEmpty rejects, is skipped. When no bean qualifies nothing is
        // written, and an earlier generated-schema-name stays.
        for (Iterator i = helper.getEjbNames().iterator(); i.hasNext();) {
            MappingClassElement mce =
                model.getMappingClass(helper.getEjbClassName((String) i.next()));
            if ((mce != null) && !StringHelper.isEmpty(mce.getDatabaseRoot())) {
                getCmpResource(helper, true).getSchemaGeneratorProperties()
                    .setProperty(SCHEMA_NAME, mce.getDatabaseRoot());
                return;
            }
        }
    }

    /** Gives the name of the generated schema, or null. */
    public static String getGeneratedSchemaName(EJBInfoHelper helper) {
        // Null when the jar has no enterprise-beans, no cmp-resource or no such property.
        return getProperty(helper, SCHEMA_NAME);
    }

    public static void setDatabaseVendorName(EJBInfoHelper helper, String vendorName) {
        getCmpResource(helper, true).setDatabaseVendorName(vendorName);
    }

    /** Gives the file name without a ".dbschema" extension. */
    public static String removeSchemaFileNameExtension(String fileName) {
        // Example: "shop.dbschema" gives "shop"; "shop" and "shop.DBSCHEMA" come back unchanged,
        // since endsWith is case-sensitive.
        return fileName.endsWith(SCHEMA_EXTENSION)
            ? fileName.substring(0, fileName.length() - SCHEMA_EXTENSION.length()) : fileName;
    }

    /**
     * Removes the schema generator properties, once the beans have been mapped to a chosen
     * schema, which then counts as specified.
     */
    public static void cleanupJavaToDBRelatedProps(EJBInfoHelper helper) {
        // Passes create false so a jar without a cmp-resource is not given one just to be cleared.
        CmpResource resource = getCmpResource(helper, false);
        if (resource != null) {
            // Clearing drops every schema generator property, so afterwards isJavaToDB is false
            // and getGeneratedSchemaName is null.
            resource.getSchemaGeneratorProperties().clear();
        }
        // Set even when the jar had no cmp-resource to clear.
        schemaSpecified = true;
    }

    /** True once a schema has been generated, or chosen and mapped to, through this class. */
    public static boolean isSchemaSpecified() {
        return schemaSpecified;
    }

    /**
     * Reads with create false, so checking a setting never adds elements to the descriptor.
     */
    private static String getProperty(EJBInfoHelper helper, String name) {
        CmpResource resource = getCmpResource(helper, false);
        return (resource != null) ? resource.getSchemaGeneratorProperties().getProperty(name)
            : null;
    }

    /** Gives the jar's cmp-resource, created with its enterprise-beans when create is true. */
    private static CmpResource getCmpResource(EJBInfoHelper helper, boolean create) {
        SunEjbJar jar = helper.getSunEjbJar();
        // Enterprise-beans is created first because the cmp-resource is set on it.
        if (create && (jar.getEnterpriseBeans() == null)) {
            jar.setEnterpriseBeans(new EnterpriseBeans());
        }
        EnterpriseBeans beans = jar.getEnterpriseBeans();
        if (create && (beans.getCmpResource() == null)) {
            beans.setCmpResource(new CmpResource());
        }
        // With create false this is null in two ways: no enterprise-beans, or enterprise-beans
        // without a cmp-resource; with create true both have just been ensured.
        return (beans != null) ? beans.getCmpResource() : null;
    }
}

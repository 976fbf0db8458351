/*
 * Stand-in replacement for the maker's deployment descriptor library, which cannot be had: a
 * plain bean with only the members this project calls.
 */
package com.sun.enterprise.tools.common.dd.ejb;

import java.util.Properties;

/**
 * The cmp-resource element: the data source of the CMP beans and the table generation flags,
 * kept as the strings "true" or "false", or null when missing; the database vendor name and
 * the schema generator properties.
 */
public class CmpResource {

    /** The create-tables-at-deploy flag. */
    private String createTablesAtDeploy;

    /** The drop-tables-at-undeploy flag. */
    private String dropTablesAtUndeploy;

    /** The database-vendor-name element. */
    private String databaseVendorName;

    /** The schema-generator-properties element, a live list of name-value pairs. */
    private final Properties schemaGeneratorProperties = new Properties();

    /** @return the create-tables-at-deploy flag, may be null */
    public String getCreateTablesAtDeploy() {
        return createTablesAtDeploy;
    }

    /** @param value the create-tables-at-deploy flag */
    public void setCreateTablesAtDeploy(String value) {
        createTablesAtDeploy = value;
    }

    /** @return the drop-tables-at-undeploy flag, may be null */
    public String getDropTablesAtUndeploy() {
        return dropTablesAtUndeploy;
    }

    /** @param value the drop-tables-at-undeploy flag */
    public void setDropTablesAtUndeploy(String value) {
        dropTablesAtUndeploy = value;
    }

    /** @return the database vendor name, may be null */
    public String getDatabaseVendorName() {
        return databaseVendorName;
    }

    /** @param value the database vendor name */
    public void setDatabaseVendorName(String value) {
        databaseVendorName = value;
    }

    /** @return the schema generator properties, never null; changes to it are kept */
    public Properties getSchemaGeneratorProperties() {
        return schemaGeneratorProperties;
    }
}

/*
 * Stand-in replacement for the maker's deployment descriptor library, which cannot be had: a
 * plain bean with only the members this project calls.
 */
package com.sun.enterprise.tools.common.dd.ejb;

/**
 * The cmp-resource element: the data source of the CMP beans and the table generation flags,
 * kept as the strings "true" or "false", or null when missing.
 */
public class CmpResource {

    /** The JNDI name of the resource. */
    private String jndiName;

    /** The create-tables-at-deploy flag. */
    private String createTablesAtDeploy;

    /** The drop-tables-at-undeploy flag. */
    private String dropTablesAtUndeploy;

    /** @return the JNDI name, may be null */
    public String getJndiName() {
        return jndiName;
    }

    /** @param value the JNDI name */
    public void setJndiName(String value) {
        jndiName = value;
    }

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
}

/*
 * Stand-in replacement for the maker's persistence model library, which cannot be had.
 */
package com.sun.jdo.api.persistence.model.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored mapping of one field: its columns ("TABLE.COLUMN" names), or for a relationship
 * its column pairs, the join table and the join table's pairs to the related table; its fetch
 * group and whether it is the version field.
 */
public class MappingFieldElement {

    private String name;
    private boolean version;
    private Integer fetchGroup;
    private List columns = new ArrayList();
    private List columnPairs = new ArrayList();
    private List associatedColumnPairs = new ArrayList();
    private String joinTable;

    public MappingFieldElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVersion() {
        return version;
    }

    public void setVersion(boolean version) {
        this.version = version;
    }

    /** The fetch group, or null when none is stored. */
    public Integer getFetchGroup() {
        return fetchGroup;
    }

    public void setFetchGroup(Integer fetchGroup) {
        this.fetchGroup = fetchGroup;
    }

    /** The mapped column names. */
    public List getColumns() {
        return columns;
    }

    public void setColumns(List columns) {
        this.columns = new ArrayList(columns);
    }

    /** The column pairs (String[2]) from this class's table to the related or join table. */
    public List getColumnPairs() {
        return columnPairs;
    }

    public void setColumnPairs(List pairs) {
        columnPairs = new ArrayList(pairs);
    }

    /** The column pairs (String[2]) from the join table to the related table. */
    public List getAssociatedColumnPairs() {
        return associatedColumnPairs;
    }

    public void setAssociatedColumnPairs(List pairs) {
        associatedColumnPairs = new ArrayList(pairs);
    }

    public String getJoinTable() {
        return joinTable;
    }

    public void setJoinTable(String joinTable) {
        this.joinTable = joinTable;
    }

    public String toString() {
        return name;
    }
}

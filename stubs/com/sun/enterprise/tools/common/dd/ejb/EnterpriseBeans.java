/*
 * Stand-in replacement for the maker's deployment descriptor library, which cannot be had: a
 * plain bean with only the members this project calls.
 */
package com.sun.enterprise.tools.common.dd.ejb;

/**
 * The enterprise-beans element of the sun-ejb-jar descriptor.
 */
public class EnterpriseBeans {

    /** The cmp-resource element. */
    private CmpResource cmpResource;

    /** @return the cmp-resource element, may be null */
    public CmpResource getCmpResource() {
        return cmpResource;
    }

    /** @param value the cmp-resource element */
    public void setCmpResource(CmpResource value) {
        cmpResource = value;
    }
}

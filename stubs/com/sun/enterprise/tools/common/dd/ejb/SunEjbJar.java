/*
 * Stand-in replacement for the maker's deployment descriptor library, which cannot be had: a
 * plain bean with only the members this project calls.
 */
package com.sun.enterprise.tools.common.dd.ejb;

/**
 * The sun-ejb-jar descriptor.
 */
public class SunEjbJar {

    /** The enterprise-beans element. */
    private EnterpriseBeans enterpriseBeans;

    /** @return the enterprise-beans element, may be null */
    public EnterpriseBeans getEnterpriseBeans() {
        return enterpriseBeans;
    }

    /** @param value the enterprise-beans element */
    public void setEnterpriseBeans(EnterpriseBeans value) {
        enterpriseBeans = value;
    }
}

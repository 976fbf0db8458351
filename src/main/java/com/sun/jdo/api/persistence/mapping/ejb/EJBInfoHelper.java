package com.sun.jdo.api.persistence.mapping.ejb;

import com.sun.enterprise.tools.common.dd.ejb.SunEjbJar;
import com.sun.jdo.api.persistence.model.Model;

import java.util.Collection;

/**
 * What the embedding program tells the library about an EJB jar. The program hands in an
 * implementation; the library keeps no state of its own about the jar.
 */
public interface EJBInfoHelper {

    /** The jar's display name, shown in dialog titles. */
    String getEjbJarDisplayName();

    /** A class loader that finds the jar's ".dbschema" files. */
    ClassLoader getClassLoader();

    /** The names of the jar's CMP entity beans. */
    Collection getEjbNames();

    /** The persistence model of the beans. */
    Model getModel();

    /** The name of the persistence class of the named bean. */
    String getEjbClassName(String ejbName);

    /** The jar's descriptor, whose cmp-resource keeps the mapping settings. */
    SunEjbJar getSunEjbJar();
}

/*
 * Carries the Model that the mapping panels work on and gives them shared services: strings from
 * one bundle loaded once for the class, branded bundles by name, a help ID per component and one
 * logger. Panels receive a context instead of reaching these themselves, so every panel built from
 * the same context sees the same model.
 */
package com.sun.jdo.modules.persistence.mapping.core.util;

import com.sun.jdo.api.persistence.model.Model;

import java.awt.Component;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * The context the mapping panels work in. The embedding program makes one around the model that
 * holds the persistence and mapping classes, and hands it to the panels.
 */
public class MappingContext {

    /** The strings shared by the mapping panels. */
    private static final ResourceBundle bundle = NbBundle.getBundle(MappingContext.class);

    /** The logger of the mapping panels. */
    private static final Logger logger =
        Logger.getLogger("com.sun.jdo.modules.persistence.mapping"); //NOI18N

    /** The model the panels work on. */
    private final Model model;

    /**
     * Creates a context.
     * @param model the model holding the persistence and mapping classes
     */
    public MappingContext(Model model) {
        this.model = model;
    }

    /** @return the model the panels work on */
    public Model getModel() {
        return model;
    }

    /**
     * Gets a string from this package's Bundle.
     * @param key the resource key
     * @return the string
     * @throws java.util.MissingResourceException for an unknown key
     */
    public String getString(String key) {
        // Every key is looked up in the single bundle loaded for this class, whichever panel asks.
        return bundle.getString(key);
    }

    /**
     * Gets a bundle by name, with the branding of the running program.
     * @param bundleName the bundle's base name, such as "a.b.Bundle"
     * @return the bundle
     */
    public ResourceBundle getBrandedBundle(String bundleName) {
        // Unlike getString, this goes to NbBundle on every call with the given name instead of
        // using the cached bundle.
        return NbBundle.getBundle(bundleName);
    }

    /**
     * Gets the suffix the running program's branding adds to bean names. Outside a branded
     * program there is none, so this is the empty string.
     * @return the branding suffix, never null
     */
    public String getBrandingSuffix() {
        // A constant, so callers can append the result without a null check.
        return ""; //NOI18N
    }

    /**
     * Gets the help ID of a component: its class name.
     * @param component the component
     * @return the help ID
     */
    public String getHelpID(Component component) {
        // Uses the runtime class, so a subclass of a panel gets its own ID instead of the panel's.
        return component.getClass().getName();
    }

    /** @return the logger of the mapping panels */
    public Logger getLogger() {
        return logger;
    }
}

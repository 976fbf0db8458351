/*
 * Stand-in replacement for the maker's utility library, which cannot be had: only the members
 * this project calls.
 */
package com.sun.jdo.spi.persistence.utility;

/**
 * String helpers.
 */
public class StringHelper {

    private StringHelper() {
    }

    /**
     * Tells whether a string is null or has no characters.
     * @param aString the string to test
     * @return <code>true</code> for null or ""
     */
    public static boolean isEmpty(String aString) {
        return (aString == null) || (aString.length() == 0);
    }
}

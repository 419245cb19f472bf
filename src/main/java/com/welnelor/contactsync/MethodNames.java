package com.welnelor.contactsync;

/**
 *
 * A utility class for getting debugging info about methods
 */
public class MethodNames {

    /**
     * Get the name of the method calling this one, for use as a log tag
     * @return method name
     */
    public static String currentMethodName() {
        // Index 3 is the caller only when this is called directly from the method being logged.
        // Adding a wrapper shifts the name returned.
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }
}

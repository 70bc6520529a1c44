package com.norbevia.xqe.util;

public class JVMUtil {

    /** The Constant JAVA_VENDOR. */
    private static final String JAVA_VENDOR = "java.vendor"; //$NON-NLS-1$

    /** The Constant JVM_VENDOR_IBM. */
    private static final String JVM_VENDOR_IBM = "IBM"; //$NON-NLS-1$

    /**
     * Checks if is windows.
     * 
     * @return true, if is windows
     */
    public static boolean isWindows() {
        boolean bWindows = false;

        // grab system property return true for 32 and 64 bit
        String os = System.getProperty("os.name"); //$NON-NLS-1$
        // Covers every os.name starting with "Windows". Requires the property to be set.
        if (os.startsWith("Windows")) { //$NON-NLS-1$
            bWindows = true;
        }

        return bWindows;
    }

    /**
     * Checks if is ibm java.
     * 
     * @return true, if is ibm java
     */
    public static boolean isIBMJava() {
        String vendor = System.getProperty(JAVA_VENDOR);
        // Prefix match on java.vendor. Throws NullPointerException if the property is missing.
        return vendor.startsWith(JVM_VENDOR_IBM);
    }

}

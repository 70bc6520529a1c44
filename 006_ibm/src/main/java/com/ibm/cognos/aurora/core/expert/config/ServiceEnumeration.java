/*
 * Service types; XQEConfiguration builds its config file names and diagnostic keys from AURORA.
 */
package com.ibm.cognos.aurora.core.expert.config;

public enum ServiceEnumeration { 
    TEST,
    AURORA
};

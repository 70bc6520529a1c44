/*
 * Declares an empty class with no fields or methods.
 */
package com.ibm.cubeservices.advisor;

public class DatabaseMetaDataExtended {
}

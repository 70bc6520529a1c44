/*
 * Declares an empty class with no fields or methods.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

public class CountDistinct
{

}

/*
 * Gives the name under which a rowset field is looked up.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

public interface ITM1Field
{
    String getFieldName();
}

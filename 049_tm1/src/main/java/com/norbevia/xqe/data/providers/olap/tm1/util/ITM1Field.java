/*
 * Lets an enum constant name the rowset field it stands for.
 */
package com.norbevia.xqe.data.providers.olap.tm1.util;

public interface ITM1Field {
    public String getFieldName();
}

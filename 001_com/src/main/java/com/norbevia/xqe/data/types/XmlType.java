/*
 * Describes the xml text type as a StringType with its own type code, which returns itself as its
 * base type and creates its values through DataValueFactory.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;

public class XmlType extends StringType
{
    static final long serialVersionUID = 1L;

    public static final String TYPE_NAME = "xml";
    public static final XmlType XMLTYPE = new XmlType();

    XmlType()
    {
        super((byte) 100);
    }

    /**
     * These two groups of int codes both reuse 0 to 2, so a code such as 1 means CONTENT or
     * UNTYPED only according to where it is used.
     */
    public static final int SEQUENCE = 0;
    public static final int CONTENT = 1;
    public static final int DOCUMENT = 2;

    public static final int ANY = 0;
    public static final int UNTYPED = 1;
    public static final int XMLSCHEMA = 2;

    public IValue createValue()
    {
        return DataValueFactory.createXmlValue(this);
    }
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    public IDataType getBaseDataType()
    {
        return this;
    }

    public String toModelType()
    {
        return "xml";
    }

    public int getJDBCType()
    {
        return 2009;
    }

}

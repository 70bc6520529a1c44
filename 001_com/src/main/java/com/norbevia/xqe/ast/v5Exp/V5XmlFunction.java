/*
 * Models a V5 XML function node whose result is always the XML data type. Its name is kept as a
 * node property, and its subtype is kept both in a field and as the subtype property.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

public class V5XmlFunction extends AbstractV5ValueExpression {

    /**
     * Node type name of the V5 XML function.
     */
    public static final String NODE_TYPE_NAME = "V5XmlFunction";

    /**
     * These are subtype codes for setSubType, which stores whatever integer it is given, so values
     * outside 0 to 2 are not rejected.
     */
    public static final int SUBTYPE_UNKNOWN = 0;
    public static final int SUBTYPE_XMLQUERY = 1;
    public static final int SUBTYPE_XMLEXISTS = 2;

    public static final String PROP_STRING_NAME = "name";

    public void setName(String name) {
      setPropertyValue(PROP_STRING_NAME, name);
   }

    /**
     * The cast relies on the name property holding a String, as setName stores.
     */
    public String getName() {
        return (String)getPropertyValue(PROP_STRING_NAME);
    }

    @Override
    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_XML_FCN;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    @Override
    public IDataType getDataType() {
       return DataTypeFactory.getXmlType();
    }


    @Override
        public void setSubType(int subtype) {
        // The field and the subtype property are written together so they agree; the boxed Integer
        // comes from XQEIntegerPool.
        mSubtype = subtype;
        setPropertyValue("subtype", XQEIntegerPool.getInteger(mSubtype));
    }

    @Override
    public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)      {
        // every parameter child is typed as varchar
        return VarcharType.DEFAULTVARCHARTYPE;
    }
}

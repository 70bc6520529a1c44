package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * V5JsonFunction can either be JSON_EXISTS, JSON_VALUE, JSON_QUERY or TOJSON.
 */
public class V5JsonFunction
   extends AbstractV5ValueExpression
{
   public static final String NODE_TYPE_NAME = "V5JsonFunction";

   /**
    * Unknown subtype JsonFunction
    */
   public static final int SUBTYPE_UNKNOWN = 0;
   /**
    * Json Exists
    */
   public static final int SUBTYPE_JSONEXISTS = 1;
   /**
    * Json Query
    */
   public static final int SUBTYPE_JSONQUERY = 2;
   /**
    * Json Value
    */
   public static final int SUBTYPE_JSONVALUE = 3;
   /**
    * JSON to string conversion
    */
   public static final int SUBTYPE_TOJSON = 4;
   
   public static final String PROP_STRING_NAME = "name"; //$NON-NLS-1$
   /**
    * Set the value of the NAME property.
    * 
    * @param name
    *           The value of the property.
    *  */
   public void setName(String name)
   {
      setPropertyValue(PROP_STRING_NAME, name);
   }
   
   /**
   *
   * @return name
   */
   @Override
   public String getName( )
   {
      return (String)getPropertyValue( PROP_STRING_NAME );
   }
   
   @Override
   public int getType()
   {
      return V5ExpNodeTypeEnum.V5_EXP_JSON_FCN;
   }

   @Override
   public String getNodeTypeName()
   {
      return NODE_TYPE_NAME;
   }
   
   @Override
   public IDataType getDataType ( )
   {
       // All subtypes report the XML type, regardless of which JSON function this is.
       return DataTypeFactory.getXmlType();
   }
   
   @Override
   public void setSubType ( int type )
   {
       // Stores the subtype both in the field and as the "subtype" property so both stay in step.
       mSubtype = type;

       // Boxed through the pool, so equal subtypes share one Integer instance.
       setPropertyValue( "subtype", XQEIntegerPool.getInteger( mSubtype ) );
   }
   
   @Override
   public IDataType getDataTypeOfV5ParameterChildAtIndex(int index)
   {
       // Every argument is expected as a varchar, whatever its position.
       return VarcharType.DEFAULTVARCHARTYPE;
   }
}

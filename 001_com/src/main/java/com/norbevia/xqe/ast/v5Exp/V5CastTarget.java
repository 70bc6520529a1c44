package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.IDataType;

/**
 * V5 cast target node holding the target data type.
 */
public class V5CastTarget extends V5SimpleNode {

    public static final String NODE_TYPE_NAME = "V5CastTarget";
    public static final String PROP_OBJECT_DATATYPE = "dataType";
    
    public boolean isOfCategory(int category) {
        if(category == V5ExpNodeTypeEnum.V5_EXP_CASTTARGET) {
            return true;
        }
        return super.isOfCategory(category);
    }
       

    public int getType() {
        return V5ExpNodeTypeEnum.V5_EXP_CASTTARGET;
    }
    
    //used by marshaller/unmarshaller
    public String getNodeTypeName() {
    	return NODE_TYPE_NAME;
    }
	
    /**
     * set the data type...
     */
    public void setDataType(IDataType dataType){
    	// The value is stored under the same "dataType" key that getSyntaxProperties lists first.
    	setPropertyValue( PROP_OBJECT_DATATYPE, dataType);  	
    }
    
    /**
     * Returns the data type for the object, null if it is not set. 
     * */
    public IDataType getDataType() {
    	return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE );
    }
    
    /** The V5 syntax properties are:
	 * <ul>
	 * <li>dataType
	 * <li>fromQualifier
	 * <li>toQualifier
	 * <li>leadingPrecision
	 * <li>fSecondsPrecision
	 * <li>length
	 * <li>precision
	 * <li>scale
	 * 
	 * </ul>
     */
	public String[] getSyntaxProperties(){
		// A new array is built on each call, so callers may change it without affecting others.
		String [] props = { 	 "dataType",
								 "fromQualifier", 
								 "toQualifier", 
						 		 "leadingPrecision", 
								 "fSecondsPrecision", 
								 "length", 
								 "precision",
								 "scale",
								};
		return props;
	}
	
	/**
	 * Get the native text for this object. The entire tree is walked.
	 * @param buffer appended to
	 */
	public void writeFormattedText(StringBuilder buffer) {
		IDataType dataType = getDataType();
		// StringBuilder.append writes "null" when no type has been set.
		buffer.append(dataType);
	}
	
}

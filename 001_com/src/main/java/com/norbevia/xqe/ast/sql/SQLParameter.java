/*
 * A SQL parameter node that keeps all of its state (name, mode, data type, value, bracket prefix
 * and suffix, and flags) in the node's property map under the string keys declared below. The
 * constructor sets the mode to IN. isSameExpression matches named parameters by name and unnamed
 * stored-procedure parameters by mode and value. The node reports itself as not projectable, and
 * as vectorizable unless its parent is a value list.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * The SQLParameter class represents an SQL parameter.
 */
public class SQLParameter extends SQLExpression
{

	public final static String PROP_STRING_NAME 					= "name";
	public final static String PROP_OBJECT_DATATYPE            		= "dataType";
	public final static String PROP_STRING_MODEL_FILTER_ITEM        = "modelFilterItem";
    public final static String PROP_BOOL_USE_PARAMETERIZED_SQL      = "useParameterizedSQL";
	public final static String PROP_STRING_VALUE_PREFIX 			= "valuePrefix";
	public final static String PROP_STRING_VALUE_SUFFIX 			= "valueSuffix";
	public final static String PROP_STRING_VALUE        			= "inValue";
	public final static String PROP_STRING_MODE         			= "mode";
	/**
	 * This key is private, so this flag can only be read and written through
	 * isMasterDetailLinkParameter and setIsMasterDetailParameter.
	 */
	private final static String PROP_STRING_ISMASTERDETAIL          = "isMasterDetailLink";
	/**
	 * isSameExpression only checks whether this property is non-null on both nodes; it never reads
	 * the stored value.
	 */
	public final static String STORED_PROCEDURE_PARAM               = "isStoredProcedureParam";
    /**
     * The mode getters compare against these constants with equalsIgnoreCase, so a mode of "out"
     * also counts as OUT.
     */
    public final static String C_OUT								= "OUT";
	public final static String C_INOUT								= "INOUT";
	public final static String C_IN									= "IN";
	
    /**
     * Factory method.
     *
     * @param p     The parser
     * @param jjtid The node id
     * @return      The node
     */
	public static Node jjtCreate(SQLParser p, int jjtid)
	{
		return create(p, jjtid, SQLNodeTypeEnum.SQLPARAMETER);
	}

    /**
     * Constructor.
     */
	public SQLParameter()
	{
		//in parameter by default
		setMode(C_IN);
	}

	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities targetCapabilities)
	{
		visitor.visit(this, targetCapabilities);
	}

	
	public void setName(String name)
	{
		setPropertyValue(PROP_STRING_NAME, name);
	}

	public String getName()
	{
		return (String) getPropertyValue(PROP_STRING_NAME);
	}

	public void setMode(String mode)
	{
		setPropertyValue(PROP_STRING_MODE, mode);
	}

	public Boolean isOutParameter()
	{
		// equalsIgnoreCase returns false for a null argument, so an unset mode makes this false.
		return C_OUT.equalsIgnoreCase((String)getPropertyValue(PROP_STRING_MODE)); 
	}

	public Boolean isInOutParameter()
	{
		return C_INOUT.equalsIgnoreCase((String)getPropertyValue(PROP_STRING_MODE)); 
	}
	
	public String getMode()
	{
		return (String)getPropertyValue(PROP_STRING_MODE);
	}
	
	public com.norbevia.xqe.data.types.IDataType getDataType()
	{
		return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
	}
	
	public void setDataType(com.norbevia.xqe.data.types.IDataType dataType)
	{
	    setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
	}

	public void setModelFilterItem(String modelFilterItem)
	{
	    setPropertyValue(PROP_STRING_MODEL_FILTER_ITEM, modelFilterItem);
	}

	public String getModelFilterItem()
	{
		return (String)getPropertyValue(PROP_STRING_MODEL_FILTER_ITEM);
	}
	
	public int getType()
	{
        return SQLNodeTypeEnum.SQLPARAMETER;
	}

    public boolean getUseParameterizedSQL()
    {
        // An unset property reads as false.
        Boolean useParameterizedSql = (Boolean) getPropertyValue(PROP_BOOL_USE_PARAMETERIZED_SQL);
        if (useParameterizedSql != null)
            return useParameterizedSql;
        else
            return false;
    }
    
    public void setUseParameterizedSQL( boolean useParamSQL )
    {
        setPropertyValue(PROP_BOOL_USE_PARAMETERIZED_SQL, new Boolean( useParamSQL ) );
    }


	/**
	 * Set the value prefix (the open Bracket) for multi value parameters
	 * 
	 * @param name the value prefix
	 */
	public void setValuePrefix(String name)
	{
		setPropertyValue(PROP_STRING_VALUE_PREFIX, name);
	}

    /**
     * Get the value prefix (the open Bracket) for multi value parameters
     *
     * @return the value prefix
     */
    public String getValuePrefix()
    {
    	return (String) getPropertyValue(PROP_STRING_VALUE_PREFIX);
    }

    /**
     * Set the value suffix (the close Bracket) for multi value parameters
     * 
     * @param name the value suffix
     */
    public void setValueSuffix(String name)
    {
        setPropertyValue(PROP_STRING_VALUE_SUFFIX, name);
    }

    /**
     * Get the value suffix (the close Bracket) for multi value parameters
     * 
     * @return the value suffix
     */
    public String getValueSuffix()
    {
        return (String) getPropertyValue(PROP_STRING_VALUE_SUFFIX);
    }

    /**
     * Set value of parameter
     * 
     * @param value the value
     */
    public void setInValue(String value)
    {
    	setPropertyValue(PROP_STRING_VALUE, value);
    }
    
    public String getInValue()
    {
    	return (String)getPropertyValue(PROP_STRING_VALUE);
    }
    

    
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton){
    	
    	// A node is always the same expression as itself.
    	if(this == node)
			return true;
		
		// A node that is not a SQLParameter never matches.
		if(node instanceof SQLParameter)
		{
			SQLParameter paramNode = (SQLParameter)node;
			String thisName=this.getName();
			String nodeName=paramNode.getName();
			// When either name is null, the unnamed path is used, and it can only succeed if both
			// nodes carry the stored-procedure marker.
			if(thisName==null||nodeName==null)
			{
				/*
				 * If they are unnamed, compare the value and mode instead;
				 */
				if(this.getPropertyValue(STORED_PROCEDURE_PARAM)!=null
						 &&paramNode.getPropertyValue(STORED_PROCEDURE_PARAM)!=null)
				{
					String thisMode=this.getMode();
					String nodeMode=paramNode.getMode();
					// Modes must be equal case-sensitively, so "IN" against "in" fails here even
					// though the tests below ignore case.
					if(thisMode!=null&& thisMode.equals(nodeMode))
					{
						// For IN or INOUT the values decide the result. "5" and "5" match, two
						// nulls match, and a null against a non-null value does not.
						if(thisMode.equalsIgnoreCase(C_IN)||thisMode.equalsIgnoreCase(C_INOUT))
						{
							String thisValue=this.getInValue();
							String nodeValue=paramNode.getInValue();
							if(thisValue!=null && nodeValue !=null)
								return thisValue.equals(nodeValue);
							if(thisValue==null&&nodeValue ==null)
								return true;
							return false;
						}
						else if(thisMode.equalsIgnoreCase(C_OUT))
						{
							// OUT parameters with the same mode match whatever their values are.
							return true;
						}
						
					}
				}				
				// This is reached when one node lacks the marker, when the modes differ or are
				// null, or when the mode is not IN, INOUT or OUT.
				return false;
			}			
			// When both nodes are named, only an exact name match counts; mode and value are
			// ignored.
			if(thisName.equals(nodeName))
			   return true;
		}	
		return false;
 	}
    
    @Override
    public int isValidPlannedQuery()
    {
        return -1;
    }
    
	/**
     * Returns true if the string expression is projectible.
     * 
     * @return True if the string expression is projectible. 
	 */
	public boolean isProjectable()
	{
	    return false;
	}
	@Override
	public boolean isVectorizable(List<String> ul) {
		IXQEQueryNode parentNode = getParent();
		// A parameter whose parent is a value list cannot be vectorized, and the reason is added
		// to ul.
		boolean isVectorizable = parentNode.getType() != SQLNodeTypeEnum.SQLVALUELIST;
		if(!isVectorizable) {
			addUnsupportedReasonForVQE(ul, "Unsupported parameter inside a value list");
		}
		return isVectorizable;
	}

	public boolean isMasterDetailLinkParameter(){
		// An unset flag reads as false; any other stored value is cast to Boolean.
		Object isMasterDetailParameter = getPropertyValue(PROP_STRING_ISMASTERDETAIL);

		if (isMasterDetailParameter == null){
			return false;
		}
		else{
			return (Boolean)isMasterDetailParameter;
		}
	}

	public void setIsMasterDetailParameter(boolean value){
		this.setPropertyValue(PROP_STRING_ISMASTERDETAIL, value);
	}
}

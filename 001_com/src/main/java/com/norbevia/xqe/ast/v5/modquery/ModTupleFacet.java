/*
 * Builds a facet-reference node from a modTupleFacet element by storing its attributes as
 * properties; child elements are not read. refAttribute and refFacet are required and stored as
 * strings. parameterName is optional and also stored as a string. parameterized is optional and
 * stored as a boolean. Any other attribute aborts capture.
 */
package com.norbevia.xqe.ast.v5.modquery;

import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * 
 * <P>
 * Implements the v5 ModTupleFacet node
 * 
 */
public class ModTupleFacet extends V5QueryNode
{
	/***************************************************************************
	 * Constants
	 **************************************************************************/
	// node name
	public final static String NODE_TYPE_NAME ="ModTupleFacet";
	public final static String V5_NODE_NAME="modTupleFacet";
	
	// attribute names
	public final static String STR_REF_FACET="refFacet";
	public final static String STR_PARAMETERIZED="parameterized";
	public final static String STR_PARAMETER_NAME="parameterName";
	/**
	 * Prefix for the missing-attribute message; the attribute name is appended, for example
	 * "ModTupleFacet is missing attribute refFacet".
	 */
	public final static String STR_MISSING_ATT="ModTupleFacet is missing attribute ";

	public int getType()
	{
		return V5NodeTypeEnum.MODTUPLEFACET;
	}

	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	public void capture( PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, 
	V5InvalidElementException
	{
		int size = inputNode.attributeCount();
		for( int i = 0; i < size; i++ )
		{
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			// The three string attributes take the else branch. parameterized is tested only once
			// a name is known not to be one of them, and any name left over aborts capture.
			if( ! attname.equals("refAttribute") && 
					! attname.equals(ModTupleFacet.STR_REF_FACET) &&
					! attname.equals(ModTupleFacet.STR_PARAMETER_NAME) )
			{
				if( attname.equals(ModTupleFacet.STR_PARAMETERIZED) )
				{
					// The raw string is handed to setBooleanPropertyValue, which does the
					// conversion.
					setBooleanPropertyValue( attname, att.getValue() );
				}
				else
				{
					throw new V5InvalidAttributeException( XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName() );
				}
			}
			else
			{
				setStringPropertyValue( attname, att.getValue() );
			}
		}
		// verify needed attributes
		if( getPropertyValue("refAttribute")==null )
			throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
					ModTupleFacet.STR_MISSING_ATT + "refAttribute" );
		if( getPropertyValue(ModTupleFacet.STR_REF_FACET)==null )
			throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
					ModTupleFacet.STR_MISSING_ATT + ModTupleFacet.STR_REF_FACET );
	}

}

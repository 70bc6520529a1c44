package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Action that resets the calculated member flag of a context member
 *
 */
public class ResetIsCalculation extends AbstractAction 
{
	/**
	 * Defaults to false. Applying the action with no attribute clears the calculated member flag.
	 */
	boolean isCalculation = false; 
	
	public boolean isCalculation()
	{
		return isCalculation;
	}
	public void setCalculation( boolean value )
	{
		isCalculation = value;
	}
	
	/**
	 * get the name of the action
	 */
	public String getName()
	{
		return "ResetIsCalculation";
	}

	/**
	 * get the type of the action
	 */
	public int getType()
	{
		return 11;
	}

	/**
	 * capture the action
	 */
	public void capture( PlanningEnvironment env, Element inputAction, int edgeOrdinal )
	{
		Attribute attribute;
		
		// This value is overwritten below before it is ever read.
		attribute = inputAction.attribute( "newUniqueName" );
		
		attribute = inputAction.attribute( "isCalculation" );
		if ( attribute != null )
		{
			// Only the exact lowercase string "true" sets the flag; any other value, including
			// "TRUE", clears it.
			setCalculation( attribute.getStringValue().equals( "true" ) );
		}

	}

	/**
	 * dump the action to the trace
	 */
	public void dump( XQETrace trace )
	{
		validate();
		trace.beginElement( getName(), -1 );
		// The attribute is written only when the flag is true, so a false flag shows up in the
		// trace and the checksum the same as a missing one.
		if ( isCalculation )
		{
			trace.attribute( "isCalculation", isCalculation );		
		}
		trace.endElement();
	}

	/**
	 * validate the action : nothing here
	 */
	public void validate()
	{
	}

	/**
	 * get the precedence of the action
	 */
	public int getPrecedence()
	{
		return 3;
	}	
	
	public void resetIsCalculation( ContextMember contextMember )
	{
		validate();
		contextMember.setCalculatedMember( this.isCalculation() );
	}
	
	public IEdgeElementMappingAction copy( EdgeElementFactory edgeElementFactory )
	{
		ResetIsCalculation newAction = ( ResetIsCalculation )super.copy( edgeElementFactory );
		newAction.setCalculation( this.isCalculation() );
		return newAction;
	}
	
	public IEdgeElementMappingAction exactCopy( EdgeElementFactory edgeElementFactory )
	{
		return copy( edgeElementFactory );
	}
	
	public SortedMap<String,String> getCheckSumPropertiesMap()
	{
		SortedMap<String,String> propertiesMap = super.getCheckSumPropertiesMap();
		if ( isCalculation )
		{
			Boolean value = new Boolean( isCalculation );
			propertiesMap.put( "isCalculation", value.toString() );
		}
		return propertiesMap;
	}
	
	/**
	 * Persists this action's properties
	 *
	 * @param ctx
	 * the persist context to save the action's properties into
	 */
	public void persistAttributeProperties( XQEPersistContext ctx )
	{
		super.persistAttributeProperties( ctx );
		ctx.property( "isCalculation", Boolean.valueOf( isCalculation ) );
	}

	/**
	 * Restores an action's properties from the persisted xml data
	 * 
	 * @param ctx
	 * 		Context that holds all of the restore state
	 * @param att
	 * 		Attribute to restore property from
	 * @param node
	 * 		Node that attribute belongs to
	 */
	@Override
	protected void restoreAttributeProperty( XQERestoreContext ctx, Attribute att, Element node )
	{
		String attName = att.getName();
        
        if ( attName.equals( "isCalculation" ) )
        {
            Object val = ctx.attributeValue( att );
            // Unboxing cast: a null or non-Boolean restored value throws an exception here.
            isCalculation = ( Boolean ) val;
        }
        else
        {
            super.restoreAttributeProperty( ctx, att, node );
        }
	}
}

package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Rename action that sets the V5 name and caption of a calculated member
 *
 */
public class RenameV5 extends AbstractAction 
{
	/**
	 * At least one of the name or the caption must be set, as checked in validate().
	 */
	String v5MemberName = null;
	String v5MemberCaption = null;
	/**
	 * get the name of the action
	 */
	public String getName()
	{
		return "RenameV5";
	}

	/**
	 * get the type of the action
	 */
	public int getType()
	{
		return 8;
	}
	
	/**
	 * get the new v5Name
	 */
	public String getV5Name()
	{
		return v5MemberName;
	}

	/**
	 * set the new v5Name. this overides the old v5Name
	 */	
	public void setV5Name( String aV5Name )
	{
		v5MemberName = aV5Name;
	}

	/**
	 * get the new v5Caption, falling back to the v5Name
	 */
	public String getV5Caption()
	{
		// When no caption is set, the name doubles as the caption.
		if ( v5MemberCaption != null )
		{
			return v5MemberCaption;
		}
		else
			return v5MemberName;
	}

	/**
	 * set the new v5Caption. this overides the old v5Caption
	 */	
	public void setV5Caption( String aV5Caption )
	{
		v5MemberCaption = aV5Caption;
	}

	
	/**
	 * capture the action
	 */
	public void capture( PlanningEnvironment env, Element inputAction, int edgeOrdinal )
	{
		Attribute attribute;
		
		// This value is overwritten below before it is ever read.
		attribute = inputAction.attribute( "newUniqueName" );
		
		attribute = inputAction.attribute( "v5MemberName" );
		if ( attribute != null )
		{
			v5MemberName = attribute.getValue();
		}
		
		attribute = inputAction.attribute( "v5MemberCaption" );
		if ( attribute != null )
		{
			v5MemberCaption = attribute.getValue();
		}

		attribute = inputAction.attribute( "targetUniqueName" );
		if ( attribute != null ) 
		{
			targetUniqueName = attribute.getValue();
		}	
	}

	/**
	 * dump the action to the trace
	 */
	public void dump( XQETrace trace )
	{
		validate();
		trace.beginElement( getName(), -1 );
		if ( v5MemberName != null )
		{
			trace.attribute( "v5MemberName", v5MemberName );		
		}
		if ( v5MemberCaption != null )
		{
			trace.attribute( "v5MemberCaption", v5MemberCaption );		
		}
		if ( targetUniqueName != null )
		{
			trace.attribute( "targetUniqueName", targetUniqueName );		
		}
		trace.endElement();
	}

	/**
	 * validate the action. v5Name or v5Caption should be set
	 */
	public void validate()
	{
		if ( v5MemberName == null && v5MemberCaption == null )
		{
			EdgeMappingUtils.actionValidationError( this );
		}
	}

	/**
	 * get the precedence of the action
	 */
	public int getPrecedence()
	{
		// Precedence 0 is the lowest value of the actions shown here.
		return 0;
	}	
	
	public void rename( ContextMember contextMember )
	{
		validate();
		// Either value may be null. When the caption is null the name is used in its place, so the
		// member caption never ends up null unless both are null.
		contextMember.setCalculatedMemberName( this.getV5Name() );
		contextMember.setCalculatedMemberCaption( this.getV5Caption() );
	}
	
	public IEdgeElementMappingAction copy( EdgeElementFactory edgeElementFactory )
	{
		RenameV5 newAction = ( RenameV5 )super.copy( edgeElementFactory );
		newAction.setTargetUniqueName( getTargetUniqueName() );
		// This copies the caption with the name fallback already applied, so a copy of an action
		// with no caption ends up with an explicit caption equal to the name. The copy's checksum
		// and dump can therefore differ from the source's.
		newAction.setV5Caption( getV5Caption() );
		newAction.setV5Name( getV5Name() );
		return newAction;
	}
	
	public IEdgeElementMappingAction exactCopy( EdgeElementFactory edgeElementFactory )
	{
		return copy( edgeElementFactory );
	}
	
	public SortedMap<String,String> getCheckSumPropertiesMap()
	{
		SortedMap<String,String> propertiesMap = super.getCheckSumPropertiesMap();
		if ( v5MemberName != null )
		{
			propertiesMap.put( "v5MemberName", v5MemberName );
		}
		if ( v5MemberCaption != null )
		{
			propertiesMap.put( "v5MemberCaption", v5MemberCaption );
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
		// Persists the raw fields, so null values are passed through as they are and the caption
		// fallback is not baked in.
		ctx.property( "v5MemberName", v5MemberName );
		ctx.property( "v5MemberCaption", v5MemberCaption );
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
        
        if ( attName.equals( "v5MemberName" ) )
        {
            Object val = ctx.attributeValue( att );
            v5MemberName = ( String ) val;
        }
        else if ( attName.equals( "v5MemberCaption" ) )
        {
            Object val = ctx.attributeValue( att );
            v5MemberCaption = ( String ) val;
        }
        else
        {
            super.restoreAttributeProperty( ctx, att, node );
        }
	}
}

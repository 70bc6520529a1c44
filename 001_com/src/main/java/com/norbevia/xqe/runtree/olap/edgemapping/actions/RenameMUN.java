package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Rename MUN action
 *
 */
public class RenameMUN extends AbstractAction 
{
	private String newUniqueName = null;
		
	/**
	 * get the name of the action
	 */
	public String getName()
	{
		return "RenameMUN";
	}

	/**
	 * get the type of the action
	 */
	public int getType()
	{
		return 9;
	}
	
	/**
	 * get the new uniqueName
	 */
	public String getNewUniqueName()
	{
		return newUniqueName;
	}

	/**
	 * set the new uniqueName. this overides the old uniqueName
	 */	
	public void setNewUniqueName(String aUniqueName)
	{
		newUniqueName = aUniqueName;
	}
	
	/**
	 * capture the action
	 */
	public void capture(PlanningEnvironment env, Element inputAction, int edgeOrdinal)
	{
		Attribute attribute;
		attribute = inputAction.attribute( "newUniqueName" );
		if ( attribute != null )
		{
			newUniqueName = attribute.getValue();
		}
		// targetUniqueName is a base-class field. It is captured and copied here, but it is not
		// part of this class's checksum or persisted properties.
		attribute = inputAction.attribute("targetUniqueName");
		if ( attribute != null ) 
		{
			targetUniqueName = attribute.getValue();
		}	
	}

	/**
	 * dump the action to the trace
	 */
	public void dump(XQETrace trace)
	{
		validate();
		trace.beginElement( getName(), -1 );
		if ( newUniqueName != null )
		{
			trace.attribute( "newUniqueName", newUniqueName );		
		}
		if ( targetUniqueName != null )
		{
			trace.attribute( "targetUniqueName", targetUniqueName );		
		}
		trace.endElement();
	}

	/**
	 * validate the action. uniqueName should be set
	 */
	public void validate()
	{
		if ( newUniqueName == null )
		{
			EdgeMappingUtils.actionValidationError( this );
		}
	}

	/**
	 * get the precedence of the action
	 */
	public int getPrecedence()
	{
		return 1;
	}	
	
	/**
	 * Builds a new base member named by newUniqueName on the given level and wraps it in a context
	 * member derived from the original. The original member is not modified.
	 */
	public ContextMember rename( ContextMember contextMember, ILevel aLevel )
	{
		validate();
		IMember baseMember = contextMember.getBaseMember();
		Member newMember = new Member();
		
		// The connection is copied only for non-DMR members. DMR members are left without one.
		if ( ! baseMember.isDMR() )
		{
			newMember.setConnection( baseMember.getConnection() );
		}
		newMember.setName( this.getNewUniqueName() );
		// A non-empty calculated member caption, such as one set by RenameV5, takes priority over
		// the base member's caption.
		if ( contextMember.getCalculatedMemberCaption() != null && !contextMember.getCalculatedMemberCaption().isEmpty() ) 
		{
			newMember.setCaption( contextMember.getCalculatedMemberCaption() );
		}
		else
		{
			newMember.setCaption( baseMember.getCaption() );	
		}
		newMember.setUniqueName( this.getNewUniqueName() );
		// The unique name is stored both as the member's unique name and as its "memberUniqueName"
		// property, so both stay consistent.
		newMember.setProperty( "memberUniqueName", this.getNewUniqueName() );
		newMember.setLevel( aLevel );
		
		ContextMember replacementMember = EdgeMappingUtils.createContextMember( contextMember, newMember );
		return replacementMember;
	}
	
	public IEdgeElementMappingAction copy( EdgeElementFactory edgeElementFactory )
	{
		RenameMUN newAction = ( RenameMUN )super.copy( edgeElementFactory );
		newAction.setNewUniqueName( this.getNewUniqueName() );
		newAction.setTargetUniqueName( this.getTargetUniqueName() );
		return newAction;
	}
	
	public IEdgeElementMappingAction exactCopy( EdgeElementFactory edgeElementFactory )
	{
		return copy( edgeElementFactory );
	}
	
	public SortedMap<String,String> getCheckSumPropertiesMap()
	{
		SortedMap<String,String> propertiesMap = super.getCheckSumPropertiesMap();
		// When newUniqueName is null it is left out of the checksum, so two actions that differ
		// only by a null name produce the same map.
		if ( newUniqueName != null )
		{
			propertiesMap.put( "newUniqueName", newUniqueName );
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
		ctx.property( "newUniqueName", newUniqueName );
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
        
        if ( attName.equals( "newUniqueName" ) )
        {
            Object val = ctx.attributeValue( att );
            newUniqueName = ( String ) val;
        }
        else
        {
            super.restoreAttributeProperty( ctx, att, node );
        }
	}
}

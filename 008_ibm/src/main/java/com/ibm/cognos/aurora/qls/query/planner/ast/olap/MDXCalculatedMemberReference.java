/*
 * Reference node pointing at an MDXCalculatedMemberDefinition stored as a property. bind keeps the
 * definition's reference list in step, and the text and XML outputs read the name from the
 * definition.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class MDXCalculatedMemberReference extends OLAPQueryNode
{
    public static final String PROPERTY_CALC_MEMBER_DEFINITION = "definition";

	@Override
	public int getType() 
	{
		return ( QueryNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE );
	}	
	
	public void writeFormattedText( StringBuilder buffer )
	{
	    // A bound definition is required; the external name is preferred over the unique name
	    // here, whereas the XML trace always uses the unique name.
	    String externalName = getDefinition().getExternalName();
	    if( externalName == null )
	    {
	        externalName = getDefinition().getUniqueName();
	    }
		buffer.append( externalName );
	}
	
	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		trace.beginElement( "ci", -1 );	
		trace.attribute( "type", "qs:calculatedMember");
		trace.data( getDefinition().getUniqueName() );
		trace.endElement();		
	}
	
	public void bind(MDXCalculatedMemberDefinition definition)
	{
	    // Detaching from the old definition first means rebinding to the same one leaves a single
	    // entry in its list.
	    MDXCalculatedMemberDefinition currentDef = getDefinition();
	    if ( currentDef != null )
	    {
	        ((List) currentDef.getPropertyValue(MDXCalculatedMemberDefinition.PROP_CALC_MEMBER_REFS)).remove(this);
	    }
	    
	    setPropertyValue(PROPERTY_CALC_MEMBER_DEFINITION, definition);
	    definition.addCalcMemberRef(this);
	}

    public MDXCalculatedMemberDefinition getDefinition()
    {
        return ( MDXCalculatedMemberDefinition )getPropertyValue(PROPERTY_CALC_MEMBER_DEFINITION);
    }
}

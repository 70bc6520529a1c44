/*
 * Calculated member definition node that keeps its settings as node properties: solve order,
 * prefix, caption, hierarchy, name and the references bound to it. Its unique name comes from the
 * enclosing MDXQuery, the hierarchy and the prefix, and changing an already-set hierarchy
 * regenerates it. The XML trace writes the member's name, its children and, when present, a
 * caption property definition.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.olap;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.ArrayList;
import java.util.List;

public class MDXCalculatedMemberDefinition extends OLAPQueryNode
{
    /**
     * Key of the list of MDXCalculatedMemberReference nodes bound to this definition; the
     * constructor creates it empty.
     */
    public static final String PROP_CALC_MEMBER_REFS = "calcMemberRefs";
    
    public static final String PROP_CUSTOM_SOLVE_ORDER = "solveOrder"; // integer
    public static final String PROP_CUSTOM_UNIQUE_NAME = "member";
    public static final String PROP_CUSTOM_PREFIX = "prefix";
    public static final String PROP_CUSTOM_CAPTION = "caption";
    public static final String PROP_HIERARCHY = "hierarchy"; // IOlapHierarchy object

    protected static final String PROP_NAME = "name";


    /**
     * Seeding solve order 0 and an empty list keeps getSolveOrder from unboxing null and lets
     * addCalcMemberRef append without a check.
     */
    public MDXCalculatedMemberDefinition()
    {
        setPropertyValue( PROP_CUSTOM_SOLVE_ORDER, XQEIntegerPool.getInteger(0) );
        setPropertyValue( PROP_CALC_MEMBER_REFS, new ArrayList<MDXCalculatedMemberReference>() );
    }	
	
	@Override
	public int getType() 
	{
		return ( QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION );
	}
	
	public void dumpFormattedXMLQuery( XQETrace trace )
	{
		trace.beginElement( "calculatedMember", -1 );
		// The constructor's solve order of 0 is left out of the trace.
		if ( getSolveOrder() != 0 )
		{
			trace.attribute( "solveOrder", getSolveOrder() );
		}
			
		trace.beginElement( "ci", -1 );
		trace.attribute( "type", "qs:member" );
		// The external name wins over the generated unique name when set.
		String externalName = getExternalName();
		if ( externalName != null )
		{
			trace.data( externalName );
		}
		else
		{
			trace.data( getUniqueName() );
		}
		trace.endElement();
		
		int numberChildren = getNumberChildren();
		for( int i = 0; i < numberChildren; ++i )
		{
			getChild( i ).dumpFormattedXMLQuery( trace );
		}		
		
		// A null or empty caption writes no propertyDefinition element.
		if ( getCaption() != null && getCaption().length() != 0 )
		{
			trace.beginElement( "propertyDefinition", -1 );
	
			trace.beginElement( "ci", -1 );
			trace.attribute( "type", "qs:property" );
			trace.data( "memberCaption" );
			trace.endElement();
			
			trace.beginElement( "cn", -1 );
			trace.attribute( "type", "xsd:string" );
			trace.data( getCaption() );
			trace.endElement();
			
			trace.endElement();
		}
		
		trace.endElement(); // calculatedMember
	}
	

    public int getSolveOrder()
    {
        return ( ( Integer )getPropertyValue(PROP_CUSTOM_SOLVE_ORDER) ).intValue();
    }

    public String getExternalName()
    {
        // Reads a property with no constant of its own; null when nothing stored it.
        return ( (String) getPropertyValue( "externalName" ) );
    }
        
    public void generateUniqueName(MDXQuery query)
    {
    	
    	IOlapHierarchy hierarchy = getHierarchy();

        // Query, hierarchy and prefix must all be set, otherwise the internal-error exception is
        // thrown and no name is stored.
        if (query != null && hierarchy != null && getPrefix() != null)
        {
            String uniqueName = query.createCalculatedMemberUniqueName(hierarchy, getPrefix()); 
               setPropertyValue( PROP_CUSTOM_UNIQUE_NAME, uniqueName );
        }
        else
        {
            throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError);
        }
    }

    public void generateUniqueName()
    {
    	// Uses the nearest MDX_QUERY ancestor; if none is found and null comes back, the call
    	// below throws.
    	MDXQuery query = (MDXQuery)getAncestorOfType(QueryNodeTypeEnum.MDX_QUERY);
    	generateUniqueName(query);
    }

    public String getUniqueName()
    {
        return ( (String) getPropertyValue( PROP_CUSTOM_UNIQUE_NAME ) );
    }

    public void addCalcMemberRef(MDXCalculatedMemberReference calcRef)
    {
        // This is the list seeded by the constructor; a reference added twice is stored twice.
        List<MDXCalculatedMemberReference> calcMemberRefs = (List<MDXCalculatedMemberReference>) getPropertyValue(PROP_CALC_MEMBER_REFS);
        calcMemberRefs.add(calcRef);
        // The modified flag is set on the reference's planning environment, so the reference must
        // already have one.
        calcRef.getPlanningEnvironment().setTreeHasBeenModified();
    }

    public void setPrefix( String prefix )
    {
        setPropertyValue( PROP_CUSTOM_PREFIX, prefix );
    }

    public String getPrefix()
    {
        return ( (String) getPropertyValue( PROP_CUSTOM_PREFIX ) );
    }    

    public String getCaption()
    {
        return ( (String) getPropertyValue( PROP_CUSTOM_CAPTION ) );
    }
   	
    public void setCaption(String caption)
    {
        setPropertyValue( PROP_CUSTOM_CAPTION, caption );
    }		

    private IOlapHierarchy getHierarchy()
    {
        return (IOlapHierarchy) getPropertyValue( PROP_HIERARCHY ) ;
    }

    /**
     * Sets the hierarchy; the unique name is regenerated only when a hierarchy was already set.
     */
    public void setHierarchy(IOlapHierarchy hierarchy)
    {
        // Regeneration runs after the new hierarchy is stored, so the name reflects it; it throws
        // unless the node has an MDXQuery ancestor and a prefix.
        if ( getHierarchy() != null )
        {
            setPropertyValue(PROP_HIERARCHY, hierarchy);
            generateUniqueName();
        }
        else
        {
            setPropertyValue(PROP_HIERARCHY, hierarchy);
        }
    }
    
    public void setName( String name )
    {
        setPropertyValue( PROP_NAME, name );
    }
    
    public String getName()
    {
        return ( (String) getPropertyValue( PROP_NAME )) ;
    }
}

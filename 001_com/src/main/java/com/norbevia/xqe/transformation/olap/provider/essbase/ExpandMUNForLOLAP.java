package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * External Root Member Name needs to be converted to a 3-parts unique name
 * [dimensionName].[hierarchyName].[externalRootMemberName] to be handled by Local OLAP.
 *
 */
public class ExpandMUNForLOLAP extends EssbaseTransformation
{

    private static final String MSG_ERROR_PARSING_ESSBASE_UNIQUE_NAME = "Error parsing essbase unique name. "; //$NON-NLS-1$
    private static final String CAPABILITIES_USE_LOLAP = "v5.useLocalOLAP";
    public static final String APPLIED = "isApplied"; //$NON-NLS-1$ 
   

    public ExpandMUNForLOLAP()
    {
        mName = "Convert Rootmember name to a 3-parts unique name for LOLAP.";

        mPassNumbers = new int[] { 41 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        BaseMember baseMember = (BaseMember) node;
        // Get a reference to the external name
        String un = baseMember.getExternalName();
        IHierarchy hierarchy = baseMember.getHierarchy();
        IDimension dimension = hierarchy.getDimension();
                  
        try
        {
            // The original external name is kept as a property before it is overwritten below.
            baseMember.setPropertyValue( "v5MemberUniqueName", un );                        
            // update the member external name with 3-parts unique name
            un = UniqueNameGenerator.createUniqueName( dimension.getName(), hierarchy.getName(), UniqueNameParser.parserFirstIdentifier( un ) );
        }
        catch ( UniqueNameParserException e )
        {
            // If parsing fails, the original name is still written back as the external name and
            // the node is still marked applied.
            XQEDebugLog.err.println( MSG_ERROR_PARSING_ESSBASE_UNIQUE_NAME + un );
        }                           
                     
        baseMember.setPropertyValue( "externalName", un );
        // Sets the flag that passesNodeCondition reads, so the node is not converted a second
        // time.
        node.setPropertyValue( APPLIED, true );
    }

    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        if ( !super.passesNodeCondition( node, environment ) )
        {
            return false;
        }

        // If APPLIED is true, this transformation has been applied before
        boolean isApplied = false;
        Boolean propValue = (Boolean) node.getPropertyValue( APPLIED );
        if ( propValue != null )
        {
            isApplied = propValue.booleanValue();
        }
        if ( isApplied )
        {
            traceNodeCondition( status, "The transformation has been applied.", trace );  //$NON-NLS-1$
            return false;
        }

        // We are targetting ESSBASE if we reach here,
        // so check if we have to use LOLAP capabilities
        IXQEQueryNode cogMDXQueryNode;
        cogMDXQueryNode = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        // A query ancestor whose capabilities do not support local OLAP needs no conversion.
        if ( cogMDXQueryNode != null )
        {
            IDataSourceCapabilities capabilities = ( (MDXQuery) cogMDXQueryNode ).getCapabilities();
            if ( !capabilities.isSupported( CAPABILITIES_USE_LOLAP ) )
            {
                traceNodeCondition( false, "Essbase external root member name doesn't need to be converted. ", trace ); //$NON-NLS-1$
                return false;
            }
        }

        // If it's not a root member, no need to convert
        BaseMember baseMember = (BaseMember) node;
        // Only a root member under a query ancestor is converted.
        if ( baseMember.isRootMember() )
        {
            if ( cogMDXQueryNode != null )
            {
                status = true;
            }
        }
        if ( status )
        {
            traceNodeCondition( status, "The Rootmember needs to be converted for LOLAP.", trace ); //$NON-NLS-1$
        }
        else
        {
            traceNodeCondition( status, "The doesn't need to be converted for LOLAP.", trace ); //$NON-NLS-1$
        }

        return status;
    }
}

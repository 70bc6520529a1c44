package com.norbevia.xqe.transformation.olap.provider.essbase;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * This set the unique names for members in Essbase, which are of form
 *  [Dimension].[Member].
 */
public class SetEssbaseExternalMemberName extends EssbaseTransformation
{
	/**
	 * Logged when an external name can't be parsed.
	 */
	private static final String MSG_ERROR_PARSING_ESSBASE_UNIQUE_NAME  = "Error parsing essbase unique name. ";

	/**
	 * Construct an SetEssbaseExternalMemberName transformation.
	 */
	public SetEssbaseExternalMemberName() 
	{
		super();
		mName = "Set Essbase level name which should be of the form [dim].[level]";
		mPassNumbers = new int[]{ 46, };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER };
	}

    /**
     * Provides transformation-specific implementation of
     * IXQETransformation.passesNodeCondition
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {     
    	// Get the trace object
    	XQETrace trace = environment.getTrace();

    	if (!super.passesNodeCondition( node, environment ))
    	{
    		return false;
    	}

        // Get the query
        IXQEQueryNode cogMDXQueryNode = node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY );
        IDataSourceCapabilities capabilities = ((MDXQuery)cogMDXQueryNode).getCapabilities();

    	// if Java native query optimization is on then this is not required
		if (capabilities.isSupported("v5.useLocalOLAP") && !((MDXQuery)cogMDXQueryNode).getForceRemoteQueryProcessing())
		{
			traceNodeCondition(false, "Essbase external member name transformation not required. ", trace); 
			return false; 
		}
		
		// external name must not have more than 2 parts for Essbase Java native
		BaseMember bm= (BaseMember)node;
		String externalName= (String)bm.getPropertyValue("externalName");
		// A null external name falls through to the final false, so such members are never
		// rewritten.
		if (externalName != null)
		{
			try 
			{
				String[] parts = UniqueNameParser.parse(externalName);
				// Only names of three or more parts are shortened; a name of two parts or fewer is
				// already in the target form.
				if (parts.length > 2)
				{
					traceNodeCondition(true, "Essbase external member name must have less than 2 parts for Java native providers. ", trace);							
					return true; 
				}
			} catch (UniqueNameParserException e) {
				XQEDebugLog.err.println(MSG_ERROR_PARSING_ESSBASE_UNIQUE_NAME + externalName);
				traceNodeCondition(false, "Essbase external member name not formatted so this tranformation can set it. ", trace);																
				return false;
			}
		}
		
		traceNodeCondition(false, "Essbase external member name already set okay. ", trace);							
		return false;
    }

    /**
     * Provides transformation-specific implementation of 
     * IXQETransformation.apply
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
    	// the external name has more than two parts here
    	BaseMember baseMember = (BaseMember)node;
		// This reads getExternalName() while the condition read the "externalName" property; the
		// code assumes both give the same value.
		String uniqueName = baseMember.getExternalName();
		
		try 
		{
			// keep the full name in the V5 property
			String[] parts = UniqueNameParser.parse(uniqueName);			
			// The full name is stored before shortening so the original path is kept beside the
			// two-part form.
			baseMember.setPropertyValue("v5MemberUniqueName", uniqueName);

			// create unique name from the last two parts
			uniqueName = UniqueNameGenerator.createUniqueName(parts[parts.length-2], parts[parts.length-1]);
			baseMember.setPropertyValue("externalName", uniqueName);
		} 
		catch (UniqueNameParserException e) 
		{
			// On a parse failure neither property has been changed here, since the parse comes
			// first.
			XQEDebugLog.err.println(MSG_ERROR_PARSING_ESSBASE_UNIQUE_NAME + uniqueName);
		}
	}        
}

/*
 * Rewrites the custom unique name of a calculated member definition into a name rooted at the
 * unique name of its hierarchy's dimension, with an ".[@MEMBER]." marker before the calculated
 * name. It does this only for queries that are not set to use local query processing.
 * passesNodeCondition accepts a node only when it has a "hierarchy" property and a custom unique
 * name that does not yet contain the marker. apply then reads the same two values again and writes
 * back the rebuilt name. Because the rewritten name contains the marker, a node that has been
 * translated fails the condition in every later pass.
 */
package com.norbevia.xqe.transformation.olap.provider.powercube;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

/**
 * This class translates the calculated member name.
 *
 */
public class SetPowerCubeCalculatedMemberName extends PowerCubeTransformation
{
    /**
     * This constant string stores the name of property 'hierarchy'.
     */
    private static final String PROP_HIERARCHY = "hierarchy";

    /**
     * This constant string stores the message of 'Error parsing PowerCube unique name'.
     */
    private static final String MSG_ERROR_PARSING_POWERCUBE_UNIQUE_NAME = 
        "Error parsing PowerCube unique name. ";
    
    /**
     * This constant string stores the keyword '.[@MEMBER].'.
     */
    private static final String AT_MEMBER = ".[@MEMBER].";

    
    /**
     * The constructor of SetPowerCubeCalculatedMemberName class.
     */
    public SetPowerCubeCalculatedMemberName()
    {
        mName = "Set PowerCube calculated measure name " +
        		"which should be [<MeasureDimExternalName>].[].[<CalcName>]";
        // The transformation is registered for three passes; the AT_MEMBER check below keeps a
        // name from being rewritten more than once across them.
        mPassNumbers = new int[] {2, 46, 52};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
    }
    
    /**
     * Checks whether the calculated member name should be translated.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Queries that use local query processing are handled by
        // SetPowerCubeCalculatedMemberNameDQ, so this class steps aside for them.
        if (mdxQuery.getUseLocalQueryProcessing()) 
        {
            traceNodeCondition(false, "Using LOLAP to process this query, " +
            		"SetPowerCubeCalculatedMemberNameDQ should be applied instead.", trace);
            return false;
        }
        
        MDXCalculatedMemberDefinition calc = (MDXCalculatedMemberDefinition) node; 
        
        // apply calls getDimension on this value without a check, so a node without a hierarchy
        // must be rejected here.
        IHierarchy hierarchy = (IHierarchy) calc.getPropertyValue(PROP_HIERARCHY);
        
        if (hierarchy == null)
        {
            traceNodeCondition(false, 
                    "PowerCube calculated member has no 'hierarchy' property.", trace);
            
            return false;
        }
         
        String member = calc.getCustomUniqueName();        
        
        if (member == null) 
        {
            traceNodeCondition(false, 
                    "PowerCube calculated member has no 'member' property.", trace);
            
            return false;
        }
        
        // A name holding ".[@MEMBER]." is the output of apply, so this test makes the translation
        // happen only once.
        if (member.contains(AT_MEMBER))
        {
            traceNodeCondition(false, 
                    "PowerCube calculated member has been converted.", trace);
            
            return false;
        }
        
        traceNodeCondition(true, 
                "PowerCube calculated member name will be translated.", trace);
        
        return true;
    }

    /** The method translates the calculated member name.
     * 
     * @param node the node which this transformation will be applied on.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        MDXCalculatedMemberDefinition calc = (MDXCalculatedMemberDefinition) node; 
        String member = calc.getCustomUniqueName();
        IHierarchy hierarchy = (IHierarchy) calc.getPropertyValue(PROP_HIERARCHY);
        
        IDimension dimension = hierarchy.getDimension();
        // The result always starts with the dimension unique name and a dot, whatever dimension
        // the original name referred to.
        StringBuilder un = new StringBuilder(dimension.getUniqueName());
        un.append(".");

        String hierarchyName = null;
        String calcName = null;
        try
        {
            String[] parts = UniqueNameParser.parse(member);

            // The hierarchy segment is kept only when the name has more than two parts and the
            // second part is non-empty, so a one- or two-part name gives only the calculated name.
            if (parts.length > 2 && parts[1].length() != 0)
            {
                hierarchyName = parts[1];
            }
            // For a parsed name with parts p0, p1 and p2, hierarchyName is p1 and calcName is p2,
            // and the result is the dimension name, then ".[p1].[@MEMBER].[p2]".
            calcName = parts[parts.length - 1];
        }
        catch (UniqueNameParserException e)
        {
            XQEDebugLog.err.println(MSG_ERROR_PARSING_POWERCUBE_UNIQUE_NAME + member);
            // On a parse failure the name is left unchanged and has no marker, so the node will
            // pass the condition again in a later pass.
            return;
        }

        if (hierarchyName != null)
        {
            un.append("[" + hierarchyName + "]");
        }
        un.append(AT_MEMBER);
        un.append("[" + calcName + "]");
        // Writing the marker into the name is what later calls of passesNodeCondition test for.
        calc.setCustomUniqueName(un.toString());
    }
}

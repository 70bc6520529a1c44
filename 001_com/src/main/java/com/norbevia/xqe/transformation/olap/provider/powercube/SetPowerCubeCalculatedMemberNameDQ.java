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
 * This class translates the calculated member name. This is used for DQ approach.
 */
public class SetPowerCubeCalculatedMemberNameDQ extends PowerCubeTransformation
{
    /**
     * This constant string stores the name of property 'hierarchy'.
     */
    private static final String PROP_HIERARCHY = "hierarchy";

    /**
     * This constant string stores the message of 'Error parsing PowerCube unique name'.
     */
    public static final String MSG_ERROR_PARSING_POWERCUBE_UNIQUE_NAME = 
        "Error parsing PowerCube unique name. ";

    /**
     * The constructor of class SetPowerCubeCalculatedMemberNameDQ.
     */
    public SetPowerCubeCalculatedMemberNameDQ()
    {
        mName = "Set PowerCube calculated measure name " +
        		"which should be [<MeasureDimExternalName>].[<CalcName>]";
        mPassNumbers = new int[] 
            {
                46
        };
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION};
    }

    /**
     * Checks whether the calculated member name should be translated.
     * 
     * @return true if it passes the transformation else return false.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        if (!super.passesNodeCondition(node, env))
        {
            return false;
        }
        
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // This is the counterpart of SetPowerCubeCalculatedMemberName; the two conditions on local
        // processing exclude each other, so only one of them handles a node.
        if (!mdxQuery.getUseLocalQueryProcessing()) 
        {
            traceNodeCondition(false, "Not using LOLAP to process this query, " +
            		"SetPowerCubeCalculatedMemberName should be applied instead.", trace);
            return false;
        }
        
        MDXCalculatedMemberDefinition calc = (MDXCalculatedMemberDefinition) node; 
       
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
        
        // Make sure we don't apply this multiple times
        if (node.getPropertyValue(TR_APPLIED) != null)
        {
            return false;
        }
        
        traceNodeCondition(true, 
                "PowerCube calculated member name will be translated.", trace);
        return true;
    }

    /**
     * The method translates the calculated member name.
     * 
     * @param node the node which this transformation will be applied on.
     * @param env the current planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        MDXCalculatedMemberDefinition calc = (MDXCalculatedMemberDefinition) node; 
        String member = calc.getCustomUniqueName();
        IHierarchy hierarchy = (IHierarchy) calc.getPropertyValue(PROP_HIERARCHY);
        
        IDimension dimension = hierarchy.getDimension();
        StringBuffer un = new StringBuffer(dimension.getUniqueName());
        un.append(".");

        String calcName = null;
        try
        {
            String[] parts = UniqueNameParser.parse(member);
            // Only the last part is kept, so any hierarchy part is dropped, e.g.
            // "[Measures].[Calc]".
            calcName = parts[parts.length - 1];
        }
        catch (UniqueNameParserException e)
        {
            XQEDebugLog.err.println(MSG_ERROR_PARSING_POWERCUBE_UNIQUE_NAME + member);
            // On a parse failure the flag is not set, so a later pass may try again and log once
            // more.
            return;
        }
        un.append("[" + calcName + "]");
        calc.setCustomUniqueName(un.toString());
        // The flag is set only after a successful rewrite.
        node.setPropertyValue(TR_APPLIED, true);
    }

    /**
     * Property that marks a node this transformation has already been applied to.
     */
    public static final String TR_APPLIED = "appliedSetPCCalcMemName";

}

package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseLevel;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXProperties;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * MDXProperties function node decays into BaseProperty with no context. This transformation introduces an Ancestor node
 * to bring the context back.
 */
public final class ApplyAncestorContextToMDXProperties
    extends Transformation
{
    /**
     * Constructor, initializes name, pass number and node types.
     */
    public ApplyAncestorContextToMDXProperties()
    {
        // The transformation runs in pass 41 on CogMDXProperties nodes (type 1016).
        mName = "Apply the Ancestor node to the MDXProperties node";
        int[] passes = { 41 };
        mPassNumbers = passes;
        int[] types = { OLAPNodeTypeEnum.COGMDX_PROPERTIES };
        mTypes = types;
    }

    /**
     * Performs transformation on given node.
     * 
     * @param node inNode the MDXProperties function node
     * @param environment Planning Environment
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // The Ancestor node (type 1043) gets the existing context child as its first operand and
        // the level of the property as its second. For example, context member M and level L
        // become Ancestor(M, L).
        IXQEQueryNode ancestor = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);
        BaseProperty baseProperty = (BaseProperty)node.getChild(0);
        ILevel basePropertyLevel = baseProperty.getPropertyMetadata().getLevel();
        IXQEQueryNode levelNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_BASE_LEVEL);
        ((BaseLevel)levelNode).bind(basePropertyLevel);

        // insertParent puts the ancestor at child slot 1, which is why passesNodeCondition checks
        // slot 1 for type 1043 so it does not apply twice.
        node.getChild(1).insertParent(ancestor);
        ancestor.addChild(levelNode);
    }

    /**
     * Verify if the transformation pass the query condition which can be verified by the query pass number.
     * 
     * @param node The node on which the transformation is searching. 
     * @param environment Planning Environment
     * @return true if the query condition is validate, false otherwise.
     */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        // Is the query a Cube Query
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY) != null)
        {
            status = true;
            traceQueryCondition( status, "The V5 expression function is within a CogMDX query.", trace);
        }
        else
        {
            traceQueryCondition( status, "The V5 expression function is not within a CogMDX query.", trace);
        }
        return status;
    }

    /**
     * Verifies if the transformation pass the node condition which can be verified by the node type.
     * 
     * @param node inNode the cogMDX properties node.
     * @param environment Planning Environment
     * 
     * @return true if the node condition is validate.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        if (!node.validateChildCategories())
        {
            traceNodeCondition( false, "The operands of the COGMDXProperties node are invalid.", trace);
            return false;
        }

        if (node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_ANCESTOR)
        {
            traceQueryCondition( false, "Transformation already applied, no need to apply ancestor again", trace);
            return false;
        }

        IHierarchy hierarchy = ((CogMDXProperties)node).getHierarchy();
        
        // Parent-child hierarchies are skipped, so getHierarchy must not return null here.
        if (hierarchy.isParentChild())
        {
            traceQueryCondition( false, "It's parent-child hierarchy, no need to apply ancestor", trace);
            return false;
        }
        IQueryItem propMetadata = ((BaseProperty)node.getChild(0)).getPropertyMetadata();
        // A null property metadata is reported as coming from roleValue. Returning here also
        // protects the getLevel call below and the one in apply.
        if (propMetadata == null)
        {
            traceQueryCondition( false, "It's from roleValue, no need to apply ancestor", trace);
            return false;
        }
        
        ILevel propLevel = propMetadata.getLevel();
        MDXLevelInfo contextLevelInfo = ((CogMDXProperties)node).getLevelInfo();

        // When the context projects no level of the property's hierarchy, the ancestor has nothing
        // to navigate from.
        int numContextLevels = contextLevelInfo.getNumProjectedLevels( hierarchy);

        if (numContextLevels == 0)
        {
            traceQueryCondition( false, "It's not same hierarchy, no need to apply ancestor", trace);
            return false;
        }

        // When exactly one level is projected and it is the property's own level, the context
        // already matches. Two or more projected levels still need the ancestor, even if one of
        // them is the property's level.
        if (numContextLevels == 1 && contextLevelInfo.projectsLevel(propLevel))
        {
            traceQueryCondition( false, "It's same level, no need to apply ancestor", trace);
            return false;
        }

        traceQueryCondition( true, "The MDXProperies and it's context are from different level.", trace);
        return true;
    }

}

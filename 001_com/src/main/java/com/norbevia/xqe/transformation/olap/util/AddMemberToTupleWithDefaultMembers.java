package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAddMemberToTupleWithDefaultMembers;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation creates an MDXTuple from TNodeAddMemberToTupleWithDefaultMembers node, and
 * adds the default members for each hierarchy as children of that MDXTuple node.
 */
public final class AddMemberToTupleWithDefaultMembers extends Transformation
{

    /**
     * Create a transformation for wrapping a member into a tuple with default members.
     */
    public AddMemberToTupleWithDefaultMembers()
    {

        mName = "Add Member To Tuple With Default Members";
        mPassNumbers = new int[]{39};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS};

    }
    
    /**
     * Transform the tree.
     * 
     * @param aNode The TNodeAddMemberToTupleWithDefaultMembers node to be transformed.
     * @param aPlanningEnvironment The planning environment.
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        XQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();

        MDXTuple tuple = (MDXTuple)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
        // The tuple is inserted above the node so that the node's member becomes the tuple's first
        // child once the node is extracted.
        aNode.insertParent(tuple);

        // The cast assumes the node sits within an MDXQuery; if no such ancestor is found,
        // mdxQuery is null and the data source type check throws.
        MDXQuery mdxQuery = (MDXQuery)aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        MDXHierInfo hierInfo = ((TNodeAddMemberToTupleWithDefaultMembers)aNode).getHierarchyInfo();

        // The loop starts at 1 because hierarchy 0 is the member's own, so only the other
        // hierarchies receive default members; with 3 projected hierarchies, 2 are added.
        for (int i = 1; i < hierInfo.getNumProjectedHierarchies(); i++)
        {
            // For TM and TMR sources without v5.useLocalOLAP a tag member is added in place of a
            // default-member expression.
            if ((mdxQuery.getDataSourceType().equals("TM")
                || mdxQuery.getDataSourceType().equals("TMR"))
                && !mdxQuery.getCapabilities().isSupported("v5.useLocalOLAP"))
            {
                tuple.addChild(
                    MDXBuilder.buildTagMember(nodeFactory, hierInfo.getProjectedHierarchy(i), mdxQuery));
            }
            else
            {
                tuple.addChild(
                    MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierInfo.getProjectedHierarchy(i)));
            }
        }
        // Extracting the node leaves the tuple in its place, holding the node's child followed by
        // the added members.
        aNode.extract();
    }


    /**
     * Checks the node condition for the target TNodeAddMemberToTupleWithDefaultMembers node.
     * @param aNode A TNodeAddMemberToTupleWithDefaultMembers node that has not been transformed yet.
     * @param aPlanningEnvironment The planning environment.
     * @return boolean flag indicating whether the TNodeAddMemberToTupleWithDefaultMembers's
     *          condition has been met or not.
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();


        if (!aNode.validateChildCategories())
        {
            traceNodeCondition(false, 
                "The child categories of the target TNodeAddMemberToTupleWithDefaultMembers node are invalid.",
                trace);
            return false;
        }

        // apply inserts a parent, which requires an existing parent.
        if ( aNode.getParent() == null )
        {
            traceNodeCondition(false,
                "The target TNodeAddMemberToTupleWithDefaultMembers node does not have a parent node.",
                trace);
            
            return false;
        }

        

        MDXHierInfo hierInfo = ((TNodeAddMemberToTupleWithDefaultMembers)aNode).getHierarchyInfo();
        // Fewer than two hierarchies would leave the tuple with no default members to add.
        if( hierInfo.getNumProjectedHierarchies() < 2)
        {
        	traceNodeCondition(false,
                    "A hierarchy has not been specified for the " +
                    		"TNodeAddMemberToTupleWithDefaultMembers node.",
                    trace);
                return false;
        }

        traceNodeCondition(true,
            "The target TNodeAddMemberToTupleWithDefaultMembers node can be converted to a tuple.", trace);

        return true;
    }
}

package com.norbevia.xqe.transformation.runtree.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RenameMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.decoration.OLAPCalculatedMemberDecorationRules;
import com.norbevia.xqe.runtree.olap.decoration.XOLAPCalculatedMemberDecoration;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Iterator;
import java.util.List;

/**
 * Generate the XOLAPCalculatedMember local processing to rename 
 * the calculated member to the name available in the metadata model.
 */
public final class GenerateXRenameMember extends Transformation
{

    /**
     * Registers for pass 7 on type 601016; the node is cast to RenameMember.
     */
    public GenerateXRenameMember()
    {
        mName = "Generate the XOLAPCalculatedMember local processing to rename MDX CM to V5 name.";
        mPassNumbers = new int[] { 7 };
        mTypes = new int[] { LocalProcessingNodeTypeEnum.V5_POSITION_ROW };
    }

    /**
     * Apply the generate XOLAPCalculatedMemberDecoration, if required.
     * 
     * @param node AST node to exchange with XOLAPCalculatedMemberDecoration
     * @param environment planning environment passed to transformation
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
 
        RenameMember decoNode = (RenameMember) node;
        List<String> explicitMuns = decoNode.getExplicitMUNs();
        // An empty MUN list means nothing to rename; passesNodeCondition refuses such nodes, so
        // this branch only removes the node when apply is reached without that check.
        if (!explicitMuns.isEmpty())
        {
            XOLAPCalculatedMemberDecoration xNode = (XOLAPCalculatedMemberDecoration) nodeFactory
                    .createXNode(XNodeTypeEnum.XOLAPCALCULATEDMEMBERDECORATION);
            String v5Name = decoNode.getV5NameProperty();
            String v5Caption = decoNode.getV5CaptionProperty();
            xNode.setEdgeOrdinal(decoNode.getEdgeOrdinalProperty());
            xNode.setTuplePosition(decoNode.getTupleOrdinalProperty());
            Iterator<String> it = explicitMuns.iterator();
            OLAPCalculatedMemberDecorationRules rules = null;
            String memberName = null;
            // Each explicit MUN gets its own rules object, and all of them share the same V5 name
            // and caption.
            while (it.hasNext())
            {
                memberName = it.next();
                rules = new OLAPCalculatedMemberDecorationRules(memberName, v5Name, v5Caption);

                xNode.addDecorationRules(rules);

            }
            node.getParent().exchangeChildNode(node, xNode, true);
        } else
        {
            // The RenameMember node has no member's name to renamed, therefore we just extract
            // the node as we don't need to apply this decoration.
            node.extract();
        }

    }

    /**
     * Validate if the node is ready to be apply this transformation.
     * 
     * @param node AST node
     * @param environment planning enviroment passed to transformation
     * @return true if decoration node is able to be exchanged with an
     *         XOLAPCalculatedMemberDecoration node.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        RenameMember renameMember = (RenameMember) node;
        List<String> explicitMuns = renameMember.getExplicitMUNs();
        // Children are validated only when there is something to rename; an empty list is refused
        // without touching them.
        if (!explicitMuns.isEmpty())
        {
            renameMember.validateChildren();
            // Utility will validate if its children type is converted to a XNode
            return Utility.nodeConditionForDecoFirstChild(this, trace, renameMember);
        } else
        {
            traceNodeCondition(false,
                    "There a no calcualted members to rename, another transformation will remove this node.", trace);
            return false;
        }

    }
}

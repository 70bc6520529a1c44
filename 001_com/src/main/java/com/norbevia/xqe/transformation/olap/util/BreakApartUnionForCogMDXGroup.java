package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Splits the union inside a CogMDXGroup node into one group per union item.
 * The second child of the original group, if any, is copied into each new group
 * and moved into the last one.
 */
public final class BreakApartUnionForCogMDXGroup extends Transformation {

	public static final String BREAK_APART_UNION_FOR_COG_MDX_GROUP = "replacementsForBreakApartUnionForCogMDXGroup";

	public BreakApartUnionForCogMDXGroup(QTESharedPassNumbers sharedPassNumbers) {
		
		int[] aiPassNumbers =
			{
                43,
				24
			};

		mPassNumbers = aiPassNumbers;
		mName = "Break Apart Child Set for CogMDXGroup, MDXGenerate or MDXCrossjoin";
		
		int[] aiTypes = 
			{
                // node
				OLAPNodeTypeEnum.TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP
			};
		
		mTypes = aiTypes;
		
	}
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory	nodeFactory		= environment.getNodeFactory();		

		// The 0th child is the group node.
		// It is transformed, and its place is taken by the new groups.
		IXQEQueryNode cmdxNode = node.getChild(0); 
		// One child for each item to be grouped
		IXQEQueryNode union = cmdxNode.getChild(0);

		// The child count is read again on each pass; insertParent puts the wrapper in the item's
		// place, so the count stays the same.
		for ( int i = 0 ; i < union.getNumberChildren(); i ++ ) {
			
			// The node is wrapped in an MDXSet if not so already
			IXQEQueryNode set = union.getChild(i);

			// Nodes that are already sets don't need to be wrapped
			if ( !set.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
				// Insert an MDXSet node
				IXQEQueryNode expr = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
				// After wrapping, the new set takes the item's place, so the group is inserted
				// above the wrapper and not above the bare item.
				set.insertParent(expr);
				set = expr;
			}

			// Each new group has the same node type as the original, so a CogMDXGroup, MDXGenerate
			// or MDXCrossjoin keeps its own kind.
			IXQEQueryNode group = nodeFactory.createNode(cmdxNode.getType());
            set.insertParent(group);

			// The second child should go intact , if cmdxNode has one
			if ( cmdxNode.getNumberChildren() == 2 ) {
                IXQEQueryNode toCopy = cmdxNode.getChild(1);
			    // The last item gets the original second child rather than a copy, so no extra
			    // subtree is left behind once the original group is extracted.
			    if(i == union.getNumberChildren() -1){
			        // Move the second child to the last group
			        toCopy.move(group);
			    } else {
				// Copy the second child
                    //Record the replacement members of the copied members while the copy is made
                    int[] filterTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
                    IXQEQueryNode[] calcAndCurrentMembers = toCopy.getDescendantsOfTypes( filterTypes, true);
                    for (IXQEQueryNode calcOrFilterNode : calcAndCurrentMembers){
                        //Note this works fine even if the node is not a calc member
                        //reference node
                        AbstractMDXMember calcRef = (AbstractMDXMember) calcOrFilterNode;
                            // Each member records replacements under this key only while the deep
                            // copy below is made, so the copy can map calculated or current
                            // members to their replacements.
                            calcRef.setRecordReplacementMembersForTransformation( "replacementsForBreakApartUnionForCogMDXGroup");
                    }
                       group.addChild(nodeFactory.deepCopyNode(toCopy));
                    for (IXQEQueryNode calcOrFilterNode : calcAndCurrentMembers){
                        //Note this works fine even if the node is not a calc member
                        //reference node
                        AbstractMDXMember calcRef = (AbstractMDXMember) calcOrFilterNode;
                        // The key is cleared right after the copy so that later copies or
                        // transformations do not keep recording into this key.
                        calcRef.setRecordReplacementMembersForTransformation(null);
                            }
                    }
                    
			}    

		}

		// The original group and the initial root are not referenced anywhere anymore
		cmdxNode.extract();
		// The root is extracted after the group, once all new groups have taken their places.
		node.extract();
				
	}

	/**
	 *  Verify whether the union containing the reference has >1 item (otherwise no point in transforming)
	 *  and whether the union is a child of a CogMDXGroup, MDXGenerate or MDXCrossjoin.
	 *  @param  calcRef
	 *                      The calculated member reference.
	 *  @return Boolean
	 *                      True if can transform
	 */
	public static boolean canBreakApartUnionForCalculatedMember( MDXCalculatedMemberReference calcRef ) {

		// Is the parent an MDXSet ?
		IXQEQueryNode union = calcRef.getParent();
		if ( union.getType() != OLAPNodeTypeEnum.MDX_SET ) {
			return false;
		}

		IXQEQueryNode mdxGroup = union.getParent();
		
		// A union with one item or none gives nothing to split.
		if ( union.getNumberChildren() <= 1) {
			return false;
		}

		// Is the grand parent node a TNodeCogMDXGroup, TNodeMDXGenerate or a TNodeMDXCrossjoin ?
		if ( !mdxGroup.isOfTypes(new int[] {OLAPNodeTypeEnum.MDX_GENERATE, OLAPNodeTypeEnum.MDX_CROSSJOIN, OLAPNodeTypeEnum.COGMDX_GROUP})) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode mdxNode, PlanningEnvironment environment) {
		
		XQETrace trace = environment.getTrace();
		
		// can't transform inappropriate types of nodes
		if (!mdxNode.validateChildCategories()) {
			traceNodeCondition(false, "The node does not have valid child categories.", trace);
			return false;			
		}
		
		// One child for each item to be grouped
		IXQEQueryNode cmdxNode = mdxNode.getChild(0);
		cmdxNode.throwOnInvalidChildCategories();
		IXQEQueryNode union = cmdxNode.getChild(0);
		
		// After the child categories pass, a child that is not an MDXSet counts as an internal
		// error, not as a node that is skipped.
		if ( !union.isOfTypes(new int[] {OLAPNodeTypeEnum.MDX_SET}) ) {
			mdxNode.throwInternalError("Child of CogMDXGroup node is not of type MDXSet.");
		}
		
		// A union of fewer than two items also throws here, where
		// canBreakApartUnionForCalculatedMember would only return false.
		if ( union.getNumberChildren() <= 1) {
			mdxNode.throwInternalError("Child MDXSet node does not have at least 2 children.");
		}
		
		traceNodeCondition(true, "The node has valid child categories.", trace);
		return true;
	}
	
}

/*
 * Replaces each TNodeBuildTagMember placeholder inside an MDXQuery with an
 * MDXCalculatedMemberReference that MDXBuilder builds for the placeholder's first projected
 * hierarchy. The same reference is then spread to every other placeholder in the query that points
 * at the same CogMDXGroup, so they all end up sharing one definition. When the group's tag type is
 * "eachTuple" and its first column is a context column, the tag is also added as a rule on the row
 * that sits just before that column's row cycle. The node condition holds a placeholder back while
 * any TNodeBuildTagTuple remains in the query.
 */
package com.norbevia.xqe.transformation.olap.tagging;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeBuildTagMember;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

public final class BuildTagMember
        extends Transformation
{
	public BuildTagMember()
	{
		mName = "Build Tag Member";
		// Pass 40 comes after the pass 39 of BuildTagTuple, whose apply creates the
		// TNodeBuildTagMember placeholders handled here.
		mPassNumbers = new int[] { 40 };
		// TNodeBuildTagMember node type
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_BUILD_TAG_MEMBER };
	}
	
	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv)
	{
		
		XQENodeFactory factory = aPlanEnv.getNodeFactory();
		
		TNodeBuildTagMember tagMember = (TNodeBuildTagMember)aNode;
		MDXHierInfo hierInfo =  tagMember.getHierarchyInfo();
		// Only hierarchy 0 is used; passesNodeCondition rejects nodes with no projected hierarchy.
		IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
		
		
		// Non-null, because passesNodeCondition returns false when no MDXQuery ancestor exists.
		MDXQuery mdxQuery = (MDXQuery)tagMember.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// create MDXCalculatedMemberReference node to replace TNodeBuildTagMember
		MDXCalculatedMemberReference tag = null;
		tag = MDXBuilder.buildTagMember(factory, hierarchy, mdxQuery);
		// The tag is inserted before the placeholder and the placeholder is then extracted, so the
		// tag takes the placeholder's place among its siblings.
		tagMember.getParent().addChildBeforeNode(tag, tagMember);
		tagMember.extract();

		// The group is read from the placeholder even after it has been extracted; it is both the
		// key for the column rule and the key for the sharing loop below.
		CogMDXGroup group = tagMember.getCogMDXGroup();
				
		// add the tag to the OLAPColumn
		if( (group.getTagType() == "eachTuple") 
				&& group.getAbstractOLAPColumnList() != null && group.getAbstractOLAPColumnList().get(0).isContext()){
			// A context column sits in an OLAPRowCycle nested in a parent cycle; the tag row is
			// the sibling just before the nested cycle, e.g. cycle at index 3 gives tag row 2.
			OLAPContextColumn contextColumn = (OLAPContextColumn)group.getAbstractOLAPColumnList().get(0);
			OLAPRowCycle rowCycle = (OLAPRowCycle)contextColumn.getParentRow();
			OLAPRowCycle parentRowCycle = (OLAPRowCycle)rowCycle.getParentRow();
			int indexOfrowCycle = parentRowCycle.indexOf(rowCycle);
			if(indexOfrowCycle > -1){
				OLAPRow tagRow = (OLAPRow)parentRowCycle.getRow(indexOfrowCycle - 1);
				// The tag row's first column must belong to this same group, otherwise the rule
				// would land on another group's column.
				if(tagRow.getFirstColumn().getCogMDXGroup() != group){
					throw new OLAPEdgeMappingException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
							"tagRow.getFirstColumn().getCogMDXGroup() != group" );
				}
				
				// add tag to rule in the OLAPColumn
				tagRow.getFirstColumn().addRule(tag);
			
			}
		} 
						
		// duplicate the MDXCalculatedMemberReference node with other TNodeBuildTagMember requesting the same group
		{
			// get the other TNodeBuildTagMember 
			IXQEQueryNode[] tags = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_BUILD_TAG_MEMBER, false);

			// The descendants are collected after the placeholder was extracted, and the identity
			// check also skips it, so only the other placeholders are rewritten.
			for(int i=0; i< tags.length; i++){
				TNodeBuildTagMember currTagMember = (TNodeBuildTagMember)tags[i];
				// Groups are compared by identity, so only placeholders that carry this exact
				// CogMDXGroup instance share the tag.
				if(currTagMember != aNode && currTagMember.getCogMDXGroup() == group){

					// duplicate the MDXCalculatedMemberReference node
					MDXCalculatedMemberReference dupTag = (MDXCalculatedMemberReference)factory.createNode(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE);
					// Each duplicate gets its own node but is bound to the definition of the tag
					// built above, so no second calculated member is built.
					dupTag.bind(tag.getDefinition());
					currTagMember.getParent().addChildBeforeNode(dupTag, currTagMember);					
					currTagMember.extract();
				}			
			}
		}			
		
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv)
	{
		XQETrace trace = aPlanEnv.getTrace();
		
		TNodeBuildTagMember tagMember = (TNodeBuildTagMember)aNode;

		MDXHierInfo hierInfo =  tagMember.getHierarchyInfo();
		// apply reads projected hierarchy 0, so at least one hierarchy is required.
		if (hierInfo.getNumProjectedHierarchies() == 0)
		{
			traceNodeCondition( false, "A hierarchy has not been specified for the TNodeBuildTagMember node.", trace );
			return false;
		}
		
		MDXQuery mdxQuery = (MDXQuery)aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery == null)
		{
			traceNodeCondition( false, "The target TNodeBuildTagMember node is not a descendant of an MDXQuery node.", trace );
			return false;			
		}
		
		// wait until all TNodeBuildTagTuple nodes have been resolved
		if( mdxQuery.getDescendantsOfType( OLAPNodeTypeEnum.TNODE_BUILD_TAG_TUPLE, false ).length > 0 )
		{
			// Unresolved tuples still create TNodeBuildTagMember placeholders; running earlier
			// would miss those placeholders in the sharing loop in apply.
			traceNodeCondition( false, "There are still unresolved TNodeBuildTagTuple nodes.", trace );
			return false;
		}

		traceNodeCondition( true, "The target TNodeBuildTagMember node can be converted to a MDXCalculatedMemberReference.", trace );
		return true;
	}
}

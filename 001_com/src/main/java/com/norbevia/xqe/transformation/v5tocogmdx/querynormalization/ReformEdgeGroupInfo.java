package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberSummaryFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

//==============================================
//This class is used to store the information of an edge group while the query is being re-ordered
//==============================================
public final class ReformEdgeGroupInfo
	{
protected V5EdgeGroup	mV5EdgeGroup;
protected ArrayList<V5EdgeGroup> mNewV5EdgeGroups;
protected IHierarchy mHierarchy;
protected boolean mIsCalculatedMember = false; // for report summary type, we need to regard it as calculated member type
protected String mWithinDataItemName; // this is the DataItem name specified in within clause or of the report summary
protected boolean mWithinDetail = false; // is WithinDetail case																
protected boolean mIsDetail = true; // used to validate the limitation of within case.
protected String mDataItem; // refDataItemName of the edge group
protected V5AggregateWithinClause mWithinDetailClause;
protected boolean mWithinDetailToWithinSet = false;

protected Integer mSolveOrder;
//this is used to store the level information which is used to reorder the level order
protected ReformLevel mLevelInfo = null;

protected HashSet<V5DataItem> mMemeberSetDataItems = null;
	
protected void addNewV5EdgeGroup(V5EdgeGroup newV5EdgeGrp){
	if (mNewV5EdgeGroups == null){
		mNewV5EdgeGroups = new ArrayList<V5EdgeGroup>();
	}
	mNewV5EdgeGroups.add(newV5EdgeGrp);
}
	
protected void prepareCalculationWithHierarchy()
	{
	// Only the first value set is read; an edge group without one fails here with an array index
	// error.
	IXQEQueryNode[] v5Vsets = mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);		//value sets, should always be one
	V5ValueSet v5ValueSet = (V5ValueSet)v5Vsets[0];
	mDataItem = v5ValueSet.getRefDataItemProperty();
	MDXQuery mdQuerySpec = (MDXQuery)mV5EdgeGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
	String refQueryName = mdQuerySpec.getRefQueryProperty();
	V5QuerySet v5QuerySet = (V5QuerySet)mdQuerySpec.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
	V5Selection v5Selection = v5QuerySet.getV5Query(refQueryName).getV5Selection();
				
	V5DataItem v5DataItem = v5Selection.getDataItemByRefName(mDataItem);
	
	//need to check detail proper for validation of within clause.
	String detailStr = v5DataItem.getDetailProperty();
	// Any other detail value, including null-free unknown strings, leaves mIsDetail true; a null
	// detail property would throw.
	if (detailStr.equals("false") || detailStr.equals("automatic_false"))
		{
		mIsDetail = false;
		}
	
	// Measures-dimension edge groups and groups without a hierarchy are never marked calculated by
	// this check.
	if (!mIsCalculatedMember && mHierarchy != null && !mHierarchy.getDimension().isMeasuresDimension())		//if mIsCalculatedMember is true already, no need to check
		{
		IXQEQueryNode[] children = v5ValueSet.getChildren();	
		if (children != null && children.length == 1)
			{		
			// The single child is unwrapped past any set node first, so a member wrapped in a set
			// is still recognised.
			IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(children[0], V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
			if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
				{
				mIsCalculatedMember = true;
				}
			}
			
		}
		
	if (mIsCalculatedMember)
		{
		// The solve order is only captured for calculated members; regular members keep a null
		// mSolveOrder.
		mSolveOrder = v5DataItem.getSolveOrderProperty();
		}
		
	// Without a hierarchy, report summaries and within-detail clauses are not examined at all.
	if (mHierarchy == null)
		{
		return;
		}
		
	//resolve the case where within clause
	String siblingDetail = v5ValueSet.isReportSummary();		//may need to regard it as calculated member type
	// A report summary takes precedence over a within-detail clause; both set the same three
	// fields, so the return keeps the within clause from overwriting them.
	if (siblingDetail != null)
		{
		mIsCalculatedMember = true;
		mWithinDataItemName  = siblingDetail;
		mSolveOrder = v5DataItem.getSolveOrderProperty();
		return;
		}
		
	V5AggregateWithinClause withinClause = getWithinDetailClause(v5ValueSet);
	if (withinClause != null)
		{
		mWithinDataItemName = (String)withinClause.getPropertyValue("refDataItemName");
		mWithinDetail = true;
		mWithinDetailClause = withinClause;
		mIsCalculatedMember = true;
		mSolveOrder = v5DataItem.getSolveOrderProperty();
		return;
		}	

	}

/**
 * Returns the within-detail clause only for a single-child value set whose child is a member
 * summary function over a single-child chain ending in the expected node type, with a
 * within-detail clause as its second argument; otherwise null.
 */
protected V5AggregateWithinClause getWithinDetailClause(V5ValueSet v5ValueSet)
	{
	IXQEQueryNode[] children = v5ValueSet.getChildren();	
	if (children == null || children.length != 1)
		{
		return null;
		}	

	IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(children[0], V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
	if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN)		//member summary function
		{
		return null;
		}
	
	V5MemberSummaryFunction node = (V5MemberSummaryFunction)child;
	int v5SummaryType = node.getSubType();
	// Subtype 2 is accepted without conversion; any other subtype must map to a defined MDX
	// summary type.
	if (v5SummaryType != V5AggregateFunctionSubtype.SUBTYPE_COUNT)
		{
		MDXSummaryFunctionTypeEnum summaryType = MDXSummaryFunctionTypeEnum.convertV5SummaryFunctionTypeToMDXSummaryFunctionType(v5SummaryType);
		if (summaryType == MDXSummaryFunctionTypeEnum.UNDEFINED_SUMMARY_TYPE)
			{
			return null;
			}
		}
	// walk down the single-child chain of the first argument
	IXQEQueryNode aNode = node.getChild(0);	
	IXQEQueryNode[] tmp = aNode.getChildren();
	// A node with two or more children anywhere on the chain rejects the clause, since the
	// summarised argument must be a single path.
	while(tmp.length > 0)
		{
		if (tmp.length != 1)
			{
			return null;
			}
		aNode = tmp[0];
		tmp = aNode.getChildren();
		}		
	if (aNode.getType() != V5ExpNodeTypeEnum.V5_EXP_CURRENTMEASURE_FCN)
		{
		return null;
		}
		
	if (node.getChild(1).getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE)		//within clause
		{
		return null;
		}	
		
	V5AggregateWithinClause withinClause = (V5AggregateWithinClause)node.getChild(1);
	if (withinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)		//within detail
		{
		return null;
		}	
		
	return withinClause;		
			
	}
	
/**
 * Shallow copy: node, hierarchy, clause and level info are shared with the original, while
 * mNewV5EdgeGroups, mWithinDetailToWithinSet and mMemeberSetDataItems are not carried over.
 */
protected ReformEdgeGroupInfo copyFrom()
	{
	ReformEdgeGroupInfo newInfo = new ReformEdgeGroupInfo();
	newInfo.mV5EdgeGroup = mV5EdgeGroup;
	newInfo.mHierarchy = mHierarchy;
	
	newInfo.mIsCalculatedMember = mIsCalculatedMember;
	newInfo.mWithinDataItemName = mWithinDataItemName;
	newInfo.mWithinDetail = mWithinDetail;
	newInfo.mIsDetail = mIsDetail;
	newInfo.mDataItem = mDataItem;
	newInfo.mWithinDetailClause = mWithinDetailClause;
	newInfo.mSolveOrder = mSolveOrder;
	newInfo.mLevelInfo = mLevelInfo;
	
	return newInfo;
	}
	
//this function is to fetch level info for regular member
//the level info of the previous edge group is used as context if it has been successfully fetched
//It will not do anything if the value set of the edge group is a calculated member or the level info is already fetched
protected void fetchLevelInfo(ReformEdgeGroupInfo lastGrp, PlanningEnvironment environment)
	{
	if (mHierarchy == null || mIsCalculatedMember || mLevelInfo != null)
		{
		return;
		}
		
	if (lastGrp != null)
		{
		// A previous group whose level could not be resolved stops the chain, so later groups keep
		// a null mLevelInfo rather than being resolved without context.
		if (lastGrp.mLevelInfo == null || lastGrp.mLevelInfo.getHighestLevelIndex() == -1)
			{
			return;
			}
		}

	IXQEQueryNode[] v5Vsets = mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);		//value sets, should always be one
	V5ValueSet v5ValueSet = (V5ValueSet)v5Vsets[0];
	IXQEQueryNode[] children = v5ValueSet.getChildren();	
	MDXLevelInfo levelInfo = null;
	MDXLevelInfo contextLevel = null;
	if (lastGrp != null)
		{
		contextLevel = lastGrp.mLevelInfo.mLevelInfo;
		}
	else
		{
		// The first group has no predecessor, so the default member's level of its own hierarchy
		// serves as context.
		contextLevel = new MDXLevelInfo();
		contextLevel.addProjectedHierarchy(mHierarchy.getDefaultMember().getLevel());
		}
		
	ArrayList<V5SimpleNode> fncs = new ArrayList<V5SimpleNode>();
	levelInfo = ((V5SimpleNode)children[0]).getHierarchyLevelInfo(contextLevel, fncs);
	mLevelInfo = new ReformLevel(levelInfo, fncs);
	}
	
/**
 * With valuesets null every referenced data item is collected; otherwise an item is kept only if
 * at least one of its value sets appears in valuesets. Results accumulate into dataItems, so
 * duplicates collapse.
 */
protected void getDataItemsForMemeberSetReference(HashSet<String> valuesets, HashSet<V5DataItem> dataItems)
	{
	IXQEQueryNode[] v5Vsets = mV5EdgeGroup.getChildrenOfTypeOrdered(V5NodeTypeEnum.VALUESET);		//value sets, should always be one
	V5ValueSet v5ValueSet = (V5ValueSet)v5Vsets[0];
	ArrayList<String> tmp = new ArrayList<String>();
	IXQEQueryNode[] memebrsets = v5ValueSet.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);		//bound member set references
	for (int i=0; i < memebrsets.length; i++)
		{
		V5BoundMemberSetReference memberSetRef = (V5BoundMemberSetReference)memebrsets[i];
		HashMap<V5DataItem, HashSet<String>> items = memberSetRef.getRefDataItemsToValueSets();
		if (valuesets == null)
			{
			dataItems.addAll(items.keySet());
			}
		else
			{
			for (Map.Entry<V5DataItem, HashSet<String>> e : items.entrySet())
				{
				HashSet<String> associatedValueSets = e.getValue();
				// The scratch list is reused per entry and must be cleared so earlier
				// intersections don't leak into this test.
				tmp.clear();
				tmp.addAll(associatedValueSets);
				tmp.retainAll(valuesets);
				if (!tmp.isEmpty())
					{
					dataItems.add(e.getKey());
					}
				}
			}//end else	
		}//end for	
	
	}

//Checks whether the edge group contains a current member node
public boolean groupContainsCurrentMember()
	{
	IXQEQueryNode[] withinDetails = mV5EdgeGroup.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN, false);
	if (withinDetails.length > 0)
		{
		return true;
		}
	return false;		
	}

} // end class

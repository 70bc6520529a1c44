/*
 * Turns a member-search MA constraint tree into V5 query structures. For a lone constraint or the
 * outermost block constraint of a member search, buildFilterOrOtherSetExpr wraps the start-at set
 * (children, descendants or members) in a filter whose condition compares member captions with the
 * search operands. For DMR hierarchies and levels, applyDMR instead builds a query set with one
 * metadata query per searchable level, plus a leading query for an explicit start-at member, and
 * records result paging on the member response. buildLogicalExpr and buildChildLogicalExpr supply
 * the search condition to both paths, and buildV5LogicalExpr folds several constraints into nested
 * expressions of the block's operation.
 */
package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.AbstractV5Set;
import com.norbevia.xqe.ast.v5Exp.V5ChildrenFunction;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5DescendantsFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5FilterFunction;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MembersFunction;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5StringFunction;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.ma.member.response.XMAGenerateMemberResponse;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MAQuerytoV5QueryforMemberSearch extends WithSingleStartAt {
	
	/**
	 * Message passed to throwInternalError when a block constraint has no MA constraint below it.
	 */
	public static final String MABLOCKCONSTRAINT_EMPTY = "The MANode is a block constraint and it empty.";
	
	/**
	 * Registers the transformation for pass 2 only, on block constraint and constraint nodes;
	 * passesNodeCondition then narrows which of those nodes are taken.
	 */
	public MAQuerytoV5QueryforMemberSearch() {
		mName = "Convert MAMetadataQuery to V5QuerySet for MA member search.";
		mPassNumbers = new int[]{ 2 };
		mTypes = new int[]{ MANodeTypeEnum.MA_BLOCK_CONSTRAINT,
				            MANodeTypeEnum.MA_CONSTRAINT
		                  }; 
	}
	
	/**
     * <pre>	
     * We are going to check if the node satisfies certain conditions.
	 * We only need to apply to root MABlockConstraint in its tree
	 * These condition include:
	 * 1. It is not a child of a MABlockConstraint
	 * 2. This query is a member search query
	 * </pre>
	 * 
	 * @param node
	 * @param environment
	 * @return true if the node satisfy the conditions, otherwise return false.
     * 
     */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		
		if(!super.passesNodeCondition(node,environment)){
			return false;
		}
		
		XQETrace trace=environment.getTrace();
		
		// Only the outermost node is taken; constraints inside a block are reached through the
		// block's getDescendantsOfTypeOrdered call in buildLogicalExpr.
		if(node.getParent().getType()==MANodeTypeEnum.MA_BLOCK_CONSTRAINT){
			traceNodeCondition(
					false,
					"The MAConstraint is a child of a MABlockConstraint. "
					  + "In such case, this tranformation should apply to root MABlockConstraint.",
					trace);
			return false;
		}
		
		// Both outcomes are traced so the planning trace shows why this transformation was or was
		// not chosen.
		MAMetadataQuery maMetaQuery=getMAMetadataQuery(node);
		if(maMetaQuery.isMemberSearchMAQuery()){
			traceNodeCondition(
					true,
					"The MAMetadataQuery is a member search query.",
					trace);
			return true;
		}else{
			traceNodeCondition(
					false,
					"The MAMetadataQuery is NOT a member search query. Other transformation will apply.",
					trace);
			return false;
		}
		
	}
	
	/**
     * Builds a filter function over the start-at set, filtered by the search condition
     * of the member search constraints.
     */
	@Override
	public AbstractV5Set buildFilterOrOtherSetExpr(IXQEQueryNode node, String startAtRefValue,
			IXQENodeFactory nodeFactory, MAMetadataQuery maMetaQuery) {
		
		// Preparation works
		MAMetadataItem metaItem=maMetaQuery.getReferencedMetaItem();
		IHierarchy hierarchy=metaItem.getHierarchy();
		// For explicit searches true picks the descendants function over children; for implicit
		// ones it is passed negated as the members function's flag.
		boolean searchDescendants=metaItem.searchWithDescendants(maMetaQuery);
		// not having descendants means applying "chilren" function
		
		// Build the set to filter: children or descendants for explicit member search,
		// members for implicit member search
		V5FilterFunction v5Filter=(V5FilterFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN);
		// The filter ends with exactly two children in this order: the set to filter, then the
		// condition.
		if(maMetaQuery.isExplicitMemberQuery()){
			buildExplicitMemberFilter(startAtRefValue, searchDescendants, v5Filter, nodeFactory);
		}else{
			V5MembersFunction v5MembersFunction=buildV5MemberFunction(
					startAtRefValue, !searchDescendants,nodeFactory);
			v5Filter.addChild(v5MembersFunction);
		}
		
		// Build the search condition expression for equals, contains, starts with and ends with.
		V5SimpleNode logicaExpr=buildLogicalExpr(node, startAtRefValue, hierarchy, nodeFactory);
		v5Filter.addChild(logicaExpr);
		
		return v5Filter;
	}
	
	/**
	 * Build filter function for explicit queries
	 * 
	 * @param startAtRefValue
	 * @param searchDescendants
	 * @param v5Filter
	 * @param nodeFactory
	 */
	private void buildExplicitMemberFilter(String startAtRefValue, boolean searchDescendants,
			V5FilterFunction v5Filter, IXQENodeFactory nodeFactory) {
		if(searchDescendants){
			V5DescendantsFunction v5Descendants=(V5DescendantsFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN);
			buildDescendantsFunction(v5Descendants, startAtRefValue, nodeFactory);
			v5Filter.addChild(v5Descendants);
		}else{
			V5ChildrenFunction v5Children=(V5ChildrenFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN);
			buildChildrenFunction(v5Children, startAtRefValue, nodeFactory);
			v5Filter.addChild(v5Children);
		}
	}

	/**
	 * The start-at reference is the first argument and an integer literal 1 the second; the option
	 * value is set as is.
	 */
	private void buildDescendantsFunction(V5DescendantsFunction v5Descendants, String startAtRefValue,
			IXQENodeFactory nodeFactory) {
		V5Expression munExpr=(V5Expression)nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		munExpr.setExpression(startAtRefValue);
		v5Descendants.addChild(munExpr);
		
		V5LiteralValue distance=(V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		Value value=DataValueFactory.createIntegerValue(1);
		distance.setDataType(value.getDataType());
		distance.setValue(value.toString());
		v5Descendants.addChild(distance);
		
		v5Descendants.setOption(9);
	}
	
	private void buildChildrenFunction(V5ChildrenFunction v5Children, String startAtRefValue,
			IXQENodeFactory nodeFactory) {
		// Children takes only the start-at member expression, with no distance or option.
		V5Expression munExpr=(V5Expression)nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
		munExpr.setExpression(startAtRefValue);
		v5Children.addChild(munExpr);
	}
	
	/**
	 * Returns the condition tree for a node: one comparison for a lone constraint or a
	 * one-constraint block, or nested logical expressions for a block with several constraints.
	 * The start-at value is not read here, which is why buildV5QueryPerLevel can pass an empty
	 * string.
	 */
	private V5SimpleNode buildLogicalExpr(IXQEQueryNode node, String startAtRefValue,
			IMetadata metadataObject, IXQENodeFactory nodeFactory) {
		V5LogicalExpression v5LogicalExpr=(V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
		V5SimpleNode iLogicalExpr=null;
		MASimpleNode maConstraintOrBlock=(MASimpleNode)node;
		
		if(maConstraintOrBlock.getType()==MANodeTypeEnum.MA_BLOCK_CONSTRAINT){
			MABlockConstraint.Operation operationType=((MABlockConstraint)maConstraintOrBlock).getOperation();
			v5LogicalExpr.setSubType(operationType.ordinal());
			// Constraints below the block are gathered in order and all combined with this block's
			// single operation.
			List<IXQEQueryNode> children=maConstraintOrBlock.getDescendantsOfTypeOrdered(
					MANodeTypeEnum.MA_CONSTRAINT,
					false);
			// With several constraints, e.g. A, B, C under a block with operation op, the result
			// is op(op(A, B), C).
			if(children.size()>1){
				v5LogicalExpr=buildV5LogicalExpr(children, operationType, metadataObject, nodeFactory);
				return v5LogicalExpr;
			}else if(children.size()==1){
				iLogicalExpr=buildChildLogicalExpr((MAConstraint)children.get(0),metadataObject, nodeFactory);
			}else{
				// A block with no constraints is reported as an internal error using
				// MABLOCKCONSTRAINT_EMPTY.
				maConstraintOrBlock.throwInternalError(MABLOCKCONSTRAINT_EMPTY);
			}
		}else{
			iLogicalExpr=buildChildLogicalExpr((MAConstraint)maConstraintOrBlock,metadataObject, nodeFactory);
		}
		
		return iLogicalExpr;
	}
	
	
	/**
	 * Builds one comparison whose first child is the member caption of metadataObject, wrapped in
	 * UPPER when matching ignores case, and whose second child is the right operand as a literal.
	 * The constraint's function, read through MASearchCriteria, picks the node type: starts-with,
	 * contains, ends-with, or an equal comparison.
	 */
	private V5SimpleNode buildChildLogicalExpr(MAConstraint maConstraint, IMetadata metadataObject, IXQENodeFactory nodeFactory) {
		V5SimpleNode iLogicalExpr=null;
		
		MAConstraint.Function function=maConstraint.getFunction();
		MASearchCriteria maSearchCriteria=new MASearchCriteria(function,null);
		MASearchCriteria.SearchCondition searchCondition=maSearchCriteria.getSearchCondition();
		if(searchCondition==MASearchCriteria.SearchCondition.STARTS_WITH){
			iLogicalExpr=(V5SimpleNode)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP);
		}else if(searchCondition==MASearchCriteria.SearchCondition.CONTAINS){
			iLogicalExpr=(V5SimpleNode)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP);
		}else if(searchCondition==MASearchCriteria.SearchCondition.ENDS_WITH){
			iLogicalExpr=(V5SimpleNode)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP);
		}else if(searchCondition==MASearchCriteria.SearchCondition.EQUALS){
			iLogicalExpr=(V5SimpleNode)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
			iLogicalExpr.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
		}
		
		// The role value reads the member caption role of the metadata object named by its V5
		// unique name; the caption keyword is its first child and the identifier its second.
		V5RoleValueFunction v5RoleValue=(V5RoleValueFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
		V5LiteralValue memberCaption=(V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		Value valueStringVal=DataValueFactory.createStringValue();
		memberCaption.setDataType(valueStringVal.getDataType());
		memberCaption.setValue(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword());
		V5MultiPartIdentifier multiPartIdentifier=(V5MultiPartIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
		multiPartIdentifier.setIdentifier(metadataObject.getV5UniqueName());
		v5RoleValue.addChild(memberCaption);
		v5RoleValue.addChild(multiPartIdentifier);
		
		V5LiteralValue value=(V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
		Value dataValueStringVal=null;
		// DMR metadata gets a varchar literal, other metadata a string literal.
		if(!metadataObject.isDMR()){
			dataValueStringVal=DataValueFactory.createStringValue();
		}else{
			dataValueStringVal=DataValueFactory.createVarcharValue();
		}
		value.setDataType(dataValueStringVal.getDataType());
		
		// Matching that ignores case upper-cases both sides: the operand here with the run locale,
		// the caption in the query through UPPER. For example operand "north" becomes "NORTH" and
		// is compared with UPPER(caption), so captions "North" and "NORTH" both match an equals
		// search.
		if(maConstraint.getCaseSensitive()){
			value.setValue(maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
			iLogicalExpr.addChild(v5RoleValue);
		}else{
			Locale runLocale=ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
			value.setValue(maConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND).toUpperCase(runLocale));
			V5StringFunction v5StringFunc=(V5StringFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STRING_FCN);
			v5StringFunc.setSubType(V5StringFunction.SUBTYPE_UPPER);
			v5StringFunc.setNativeName("UPPER");
			v5StringFunc.addChild(v5RoleValue);
			iLogicalExpr.addChild(v5StringFunc);
		}
		// The literal is added last, so it is always the second operand after the caption side.
		iLogicalExpr.addChild(value);
		
		return iLogicalExpr;
	}
	
	/**
	 * Folds constraints into left-nested binary expressions of one operation by peeling off the
	 * last element and recursing on the rest until two remain. For A, B, C, D this gives
	 * op(op(op(A, B), C), D), keeping the original left-to-right order. Precondition: at least two
	 * constraints; buildLogicalExpr only calls it with more than one. The list passed in is
	 * shortened by remove, leaving only its first two elements.
	 */
	private V5LogicalExpression buildV5LogicalExpr(
            List<IXQEQueryNode> maConstraintNodes,
            MABlockConstraint.Operation logicalOperator,
            IMetadata metadataObject,
            IXQENodeFactory nodeFactory) {
		
		V5LogicalExpression v5LogicalExpression=(V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
		v5LogicalExpression.setSubType(logicalOperator.ordinal());
		int size=maConstraintNodes.size();
		V5SimpleNode iLogicalExpr=null;
		if(size==2){
			for(IXQEQueryNode node:maConstraintNodes){
				MAConstraint maConstraint=((MAConstraint)node);
				iLogicalExpr=buildChildLogicalExpr(maConstraint, metadataObject, nodeFactory);
				v5LogicalExpression.addChild(iLogicalExpr);
			}
		}else{
			iLogicalExpr=buildChildLogicalExpr((MAConstraint)maConstraintNodes.get(size-1), metadataObject, nodeFactory);
			// Removing the last element shrinks the list for the recursive call.
			maConstraintNodes.remove(size-1);
			V5LogicalExpression subLogicalExpression=buildV5LogicalExpr(
					maConstraintNodes, logicalOperator, metadataObject,nodeFactory);
			// The nested expression goes first and the peeled-off constraint second, so operand
			// order follows the list.
			v5LogicalExpression.addChild(subLogicalExpression);
			v5LogicalExpression.addChild(iLogicalExpr);
		}
		return v5LogicalExpression;
	}
	
	/**
	 * Build v5 query for specified MNode; explicit member queries also get the root member added.
	 * 
	 * @param node
	 * @param v5Query
	 * @param environment
	 * @param maMetaQuery
	 * @param memberCollection
	 */
	@Override
	protected void buildV5Query(IXQEQueryNode node, V5Query v5Query, PlanningEnvironment environment,
			MAMetadataQuery maMetaQuery, MACollection memberCollection) {
		
		// The base query is built first; explicit member queries then also get the root member
		// added.
		super.buildV5Query(node, v5Query, environment, maMetaQuery, memberCollection);
		
		if(maMetaQuery.isExplicitMemberQuery()){
			IXQENodeFactory nodeFact=environment.getNodeFactory();
			addRootMemberToV5Query(v5Query, nodeFact, maMetaQuery);
		}
	}

	// We only handle hierarchy and level
	@Override
	protected boolean applyDMR(IXQEQueryNode node,
			PlanningEnvironment environment) {
		// Returns true when it has built the DMR member response itself, false to leave the node
		// to the usual path. It declines non-DMR metadata, DMR queries over multiple explicit
		// members, object types other than hierarchy and level, and searches that yield no levels.
		MAMetadataQuery maQuery=((MASimpleNode)node).getMAMetadataQuery();
		MAMetadataItem metaItem=maQuery.getReferencedMetaItem();
		IMetadata meta=metaItem.getMetadata();
		
		if(!meta.isDMR()){
			return false;
		}
		
		if(maQuery.isDMRMultipleExplicitMembersMAQuery()){
			return false;
		}
		
		MetadataType objectType = meta.getObjectType();
		
		if (objectType == MetadataType.HIERARCHY || objectType == MetadataType.LEVEL) {
			
			XQENodeFactory nodeFact=environment.getNodeFactory();
			
			List<ILevel> levels=null;
			V5DetailFilter explicitMundetailFilter=null;
			if(!maQuery.isExplicitMemberQuery()){
				// Get the levels to search for hierarchy or level
				levels=getLevels(meta);
			}else{
				// Explicit searches look below the start-at member's level: only the next level
				// for a children search, or every deeper level for a descendants search.
				levels=getDescendantLevelsForExplicitMun(meta,metaItem.searchWithDescendants(maQuery));
				
				// Restrict the level queries to the start-at member
				if(!levels.isEmpty() && (objectType ==MetadataType.LEVEL) && !((ILevel)meta).isRootLevel() ){
					// Root-level members get no restriction; for other levels each level query
					// later receives a copy of this IN filter on the level's member and the
					// start-at MUN.
					explicitMundetailFilter=createMunRestriction(nodeFact, meta,maQuery.getStartAtRefValue());
				}
			}
			// An empty list comes from a level at index 0 in an implicit search, a leaf level or a
			// hierarchy in an explicit search, or any measures dimension.
			if(levels.isEmpty()){
				return false;
			}
			
			// The member response owns the query set; each query and its result definition are
			// appended to it as a pair.
			XMAGenerateMemberResponse xMemberResponse=MetadataHelper.generateMemberResponse(nodeFact, maQuery);
			V5QuerySet querySet=(V5QuerySet)nodeFact.createNode(V5NodeTypeEnum.QUERYSET);
			xMemberResponse.addChild(querySet);
			
			// Loop through each level
			int pos=0;
			int queryOffSet=0;
			
			// The explicit start-at query is added before the level queries, so it is query 0 and
			// queryOffSet 1 keeps the TopN hint off it.
			if(maQuery.isExplicitMemberQuery()){
				buildV5QueryExplicitMun(node, environment, querySet, maQuery.getStartAtRefValue());
				queryOffSet=1;
			}
			for(ILevel level:levels){
				buildV5QueryPerLevel(node,environment,querySet,level,pos,explicitMundetailFilter);
				pos++;
			}
			
			// Apply resultStart and resultCount
			int[] startAndCount={0,Integer.MAX_VALUE};
			// Both properties are strings parsed with Integer.valueOf, so a non-numeric value
			// throws NumberFormatException. A negative start counts as 0 and a negative count as
			// unlimited.
			String fromValue=(String)maQuery.getPropertyValue("ResultStart");
			if(fromValue!=null){
				startAndCount[0] = Integer.valueOf(fromValue);
				if ( startAndCount[0] < 0 )
					startAndCount[0] = 0;
			}
			String sizeValue=(String)maQuery.getPropertyValue("ResultCount");
			if(sizeValue!=null){
				startAndCount[1] = Integer.valueOf(sizeValue);
				if ( startAndCount[1] < 0 )
					startAndCount[1] = Integer.MAX_VALUE;
			}
			
			// A TopN hint is only useful for a finite positive count; 0 or the MAX_VALUE default
			// (no ResultCount, or a negative one) leaves the queries unlimited. Example:
			// ResultStart "10" with ResultCount "25" sets topNRows "35" on every level query.
			if(startAndCount[1]>0 && startAndCount[1]<Integer.MAX_VALUE){
				// The hint is set only when the capabilities held for the DMR provider support
				// CustomSetUseTopN.
				IDataSourceCapabilities dataSourceCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
                if (dataSourceCapabilities.isSupported("CustomSetUseTopN")){
                	// getChildrenOfType returns only the queries, not the interleaved result
                	// definitions, so indexes follow query order.
                	IXQEQueryNode[] queries=querySet.getChildrenOfType(V5NodeTypeEnum.QUERY);
                	for(int nQ=queryOffSet;nQ<queries.length;nQ++){
                		// Start plus count is summed as long and capped at Integer.MAX_VALUE, so
                		// ResultStart 2000000000 with ResultCount 500000000 gives topNRows
                		// 2147483647 rather than an overflowed negative number.
                		queries[nQ].setPropertyValue("topNRows", Long.toString(
                				Math.min((long)startAndCount[0]+startAndCount[1], Integer.MAX_VALUE)));
                	}
                }
			}
			
			// The response carries the final {start, count} pair, for example {0, 2147483647} when
			// neither property is set.
			xMemberResponse.setPropertyValue("multiQuery", startAndCount);
			
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Levels searched by an implicit member search: a level alone when its index is above 0, or
	 * every level of a hierarchy but the first; measures dimensions give nothing. For a hierarchy
	 * with levels L0, L1, L2 the result is L1, L2.
	 */
	private List<ILevel> getLevels(IMetadata metadata) {
		List<ILevel> levels=new ArrayList<ILevel>();
		
		if(metadata.getObjectType()==MetadataType.LEVEL){
			ILevel aLevel=(ILevel)metadata;
			IHierarchy hier=aLevel.getHierarchy();
			if(!hier.getDimension().isMeasuresDimension() 
					&& aLevel.getIndex() > 0){
				
				levels.add(aLevel);
			}
		}else if(metadata.getObjectType()==MetadataType.HIERARCHY){
			IHierarchy hier=(IHierarchy)metadata;
			if(!hier.getDimension().isMeasuresDimension() ){
				List<ILevel> lvls=hier.getLevels();
				levels.addAll(lvls.subList(1,lvls.size()));
			}
		}
		
		return levels;
	}
	
	/**
	 * Levels under an explicit start-at member on level L: the level after L for a children
	 * search, or every following level for a descendants search; with levels L0 to L3 and L = L1
	 * that is L2, or L2 and L3. Leaf levels, measures dimensions and hierarchies give an empty
	 * list.
	 */
	private List<ILevel> getDescendantLevelsForExplicitMun(IMetadata metadata, boolean searchInDescendant) {
		List<ILevel> levels=new ArrayList<ILevel>();
		
		if(metadata.getObjectType()==MetadataType.LEVEL){
			ILevel aLevel=(ILevel)metadata;
			IHierarchy hier=aLevel.getHierarchy();
			if(!hier.getDimension().isMeasuresDimension() 
					&& !aLevel.isLeafLevel() ){
				ILevel lvl=aLevel.getNextLevel();
				if(lvl!=null){
					if(searchInDescendant){
						while(lvl!=null){
							levels.add(lvl);
							lvl=lvl.getNextLevel();
						}
					}else{
						levels.add(lvl);
					}
				}
			}
		}// Hierarchies are not handled
		
		return levels;
	}

	/**
	 * Create a dmr detail filter restricting the metadata object to the starting at MUN.
	 * 
	 * @param nodeFac
	 * @param meta
	 * @param mun
	 * 
	 * @return a V5DetailFilter containing a IN expression
	 */
	private V5DetailFilter createMunRestriction(XQENodeFactory nodeFac,
			IMetadata meta, String mun) {
		V5DetailFilter explicitMundetailFilter=(V5DetailFilter)nodeFac.createNode(V5NodeTypeEnum.DETAILFILTER);
		// The filter is marked as not post auto aggregation, like the search filter in
		// buildV5QueryPerLevel.
		explicitMundetailFilter.setPostAutoAggregation(false);
		
		IXQEQueryNode inExpr=nodeFac.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
		V5MultiPartIdentifier multiPartIdentifier=(V5MultiPartIdentifier)nodeFac.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
		multiPartIdentifier.setIdentifier(meta.getV5UniqueName());
		// The level's identifier is the first child of the IN expression and the start-at MUN the
		// second.
		inExpr.addChild(multiPartIdentifier);
		V5Expression munExpr=(V5Expression)nodeFac.createNode(V5NodeTypeEnum.EXPRESSION);
		munExpr.setExpression(mun);
		inExpr.addChild(munExpr);
		
		explicitMundetailFilter.addChild(inExpr);
		
		return explicitMundetailFilter;
	}
	
	/**
	 * Build a query selecting the explicit start-at member, with its query result definition.
	 * 
	 * @param node
	 * @param environment
	 * @param querySet
	 * @param mun
	 */
	protected void buildV5QueryExplicitMun(IXQEQueryNode node, PlanningEnvironment environment, V5QuerySet querySet, String mun){
		IXQENodeFactory nodeFact=environment.getNodeFactory();
		
		V5Query v5Query=(V5Query)nodeFact.createNode(V5NodeTypeEnum.QUERY);
		querySet.addChild(v5Query);
		// The name is fixed, and the result definition below reuses it rather than an rs1 name.
		String queryName="query1"+"_explicitMun";
		v5Query.setPropertyValue("name", queryName);
		v5Query.setStringPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName(),
				"metadata");
		// Metadata intent and no local cache, the same hints every level query gets.
		v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
		
		V5Source source=(V5Source) nodeFact.createNode(V5NodeTypeEnum.SOURCE);
		String modelPath=environment.getMetadataConnection().getModelName();
		source.setModel(modelPath);
		
		V5Selection selection=(V5Selection) nodeFact.createNode(V5NodeTypeEnum.SELECTION);
		v5Query.addChild(source);
		v5Query.addChild(selection);
		
		V5DataItem dataItem = (V5DataItem) nodeFact.createNode(V5NodeTypeEnum.DATAITEM);
		dataItem.setAggregateProperty("none");
		dataItem.setNameProperty("member");
		dataItem.setRollupAggregateProperty("none");
		V5Expression v5Expression =(V5Expression) nodeFact.createNode(V5NodeTypeEnum.EXPRESSION);
		// The data item's expression is the MUN text itself and no detail filter is added, so this
		// query selects just the start-at member.
		v5Expression.setExpression(mun);
		dataItem.addChild(v5Expression);
		
		selection.addChild(dataItem);
	
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) nodeFact.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		querySet.addChild(qrd);
		IXQEQueryNode edge = nodeFact.createNode(V5NodeTypeEnum.EDGE);
        qrd.addChild(edge);

        V5EdgeGroup edgeGroup = (V5EdgeGroup) nodeFact.createNode(V5NodeTypeEnum.EDGEGROUP);
        MACollection  memberCollection=getMemberCollection(node);
        // The edge group is built from the node's member collection, as in each level query.
        buildEdgeGroup(edgeGroup, nodeFact, memberCollection);
        edge.addChild(edgeGroup);
        edge.setPropertyValue("name", "edge1");
        qrd.setPropertyValue("name", queryName);
        // The result definition refers to its query by the query's V5 name.
        qrd.setRefQueryProperty(v5Query.getV5QueryName());
	}

	/**
	 * Appends a query and its result definition for one level: the query selects the level's
	 * members, keeps those matching the search condition, and is further restricted by a copy of
	 * explicitMundetailFilter when one is given. pos names them query1 and rs1 followed by pos, so
	 * pos 0 and 1 give query10/rs10 and query11/rs11.
	 */
	protected void buildV5QueryPerLevel(IXQEQueryNode node,
			PlanningEnvironment environment, V5QuerySet querySet, ILevel level, int pos, V5DetailFilter explicitMundetailFilter) {
		IXQENodeFactory nodeFact=environment.getNodeFactory();
		
		V5Query v5Query=(V5Query)nodeFact.createNode(V5NodeTypeEnum.QUERY);
		querySet.addChild(v5Query);
		v5Query.setPropertyValue("name", "query1"+pos);
		v5Query.setStringPropertyValue(V5Query.QueryHint.QUERY_INTENT.getPropertyName(),
				"metadata");
		v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
		
		V5Source source=(V5Source) nodeFact.createNode(V5NodeTypeEnum.SOURCE);
		String modelPath=environment.getMetadataConnection().getModelName();
		source.setModel(modelPath);
		
		V5Selection selection=(V5Selection) nodeFact.createNode(V5NodeTypeEnum.SELECTION);
		v5Query.addChild(source);
		v5Query.addChild(selection);
		
		V5DataItem dataItem = (V5DataItem) nodeFact.createNode(V5NodeTypeEnum.DATAITEM);
		dataItem.setAggregateProperty("none");
		dataItem.setNameProperty("member");
		dataItem.setRollupAggregateProperty("none");
		V5Expression v5Expression =(V5Expression) nodeFact.createNode(V5NodeTypeEnum.EXPRESSION);
		// Unlike the explicit query, this expression holds no text; its identifier child names the
		// level.
		dataItem.addChild(v5Expression);
		
		selection.addChild(dataItem);
		
		V5MultiPartIdentifier identifier=(V5MultiPartIdentifier)nodeFact.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
		identifier.setIdentifier(level.getV5UniqueName());
		v5Expression.addChild(identifier);
		
		if(explicitMundetailFilter!=null){
			// A deep copy is added because applyDMR passes one shared filter object to every level
			// query.
			v5Query.addChild(nodeFact.deepCopyNode(explicitMundetailFilter));
		}
		V5DetailFilter detailFilter=(V5DetailFilter)nodeFact.createNode(V5NodeTypeEnum.DETAILFILTER);
		detailFilter.setPostAutoAggregation(false);
		v5Query.addChild(detailFilter);
		// Build the search condition expression for equals, contains, starts with and ends with.
		V5SimpleNode logicaExpr=buildLogicalExpr(node, "", level, nodeFact);
		detailFilter.addChild(logicaExpr);
		
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) nodeFact.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		querySet.addChild(qrd);
		IXQEQueryNode edge = nodeFact.createNode(V5NodeTypeEnum.EDGE);
        qrd.addChild(edge);

        V5EdgeGroup edgeGroup = (V5EdgeGroup) nodeFact.createNode(V5NodeTypeEnum.EDGEGROUP);
        MACollection  memberCollection=getMemberCollection(node);
        buildEdgeGroup(edgeGroup, nodeFact, memberCollection);
        edge.addChild(edgeGroup);
        edge.setPropertyValue("name", "edge1");
        qrd.setPropertyValue("name", "rs1"+pos);
        qrd.setRefQueryProperty(v5Query.getV5QueryName());
	}
}

/*
 * Rewrites value-summary and moving/running aggregates whose operand names a single determinant
 * attribute, so that the operand is wrapped in a CASE built on a ROW_NUMBER partitioned by scope,
 * determinant keys and other referenced items. passesNodeCondition filters candidates through
 * preCheck, the determinant keys, join cardinality and grouping rules. apply then calls
 * buildCaseRowNumberExpr once and copies its result into the other references.
 * buildCaseRowNumberExpr follows data item references down to the default tabular query, where
 * createCaseExprInTQ registers the CASE as a new data item, and rebuilds the referencing item on
 * top of it. The helpers ending in "New" are the bUseDET=false variants, which skip condition
 * parts structurally instead of filtering by isAncestor. No state is held between calls; results
 * are left on the query tree, including the node properties "determinantKeyProjections" and
 * "canNotBeCollapsed".
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IRelationshipShortcut;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveGroupingItemsToSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.determinants.Determinants;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Rewrites aggregates over a determinant attribute so that the attribute is
 * not counted more than once, using a row number case expression partitioned
 * by the determinant keys.
 */
public class AvoidDoubleCountingOfDetAttribute extends RQPTransformation
{

	/**
	 * Registers the rule with the transformation framework: display name, pass, the node types it
	 * is offered, and top-down traversal.
	 */
	public AvoidDoubleCountingOfDetAttribute()
	{
		mName = "Avoid double counting of determinant attribute.";
		mPassNumbers = new int[]{ 79 };
		// Only value-summary and moving/running aggregate nodes reach passesNodeCondition and
		// apply, so both may cast the node to V5AggregateFunction.
		mTypes = new int[]{ V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}
	
	/**
	 * The references are collected once, before any rewrite. The first one triggers the real
	 * rewrite, and every later one is replaced by a deep copy of the returned reference, so all
	 * point at the same new item. A null result means the whole argument was replaced, so the loop
	 * stops and the remaining collected references are not exchanged.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		IXQEQueryNode[] diRefs = getDIRefsExcludeCondition(node.getChild(0));
		RQPDataItemRef firstCaseExprRef = null;
		for(IXQEQueryNode ref : diRefs){
			RQPDataItemRef diRef = (RQPDataItemRef) ref;
			if(firstCaseExprRef == null){
				firstCaseExprRef = buildCaseRowNumberExpr(node, diRef, environment, true);
				if (firstCaseExprRef == null)
					break;
			}else{
				diRef.exchange(environment.getNodeFactory().deepCopyNode(firstCaseExprRef));
			}
		}
	}
	
	private static void generateProjectionsForDetKeysInTabularQuery(PlanningEnvironment env, IXQEQueryNode aggr, 
			List<IXQEQueryNode> determinantKeys)
	{
		// Projections go into the default tabular query of the aggregate's parent query, one per
		// partition operand, and the list is kept on the aggregate as a node property; no
		// preferred name is passed.
		RQPQuery rqpQuery = RQPNode.getRQPQuery(aggr).getParentRQPQuery();
		RQPTabularQuery tabQuery = rqpQuery.getDefaultTabularQuery();
		List<IXQEQueryNode> detKeyProjections = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode detKey : determinantKeys) {
			RQPDataItem di = tabQuery.getRQPDataItem(env, detKey, (String)null);
			detKeyProjections.add(di);
		}
		aggr.setPropertyValue("determinantKeyProjections", detKeyProjections);
	}

	/* Return: the reference to the case expression, or null when the aggregate argument was pushed into it.
	 */
	protected static RQPDataItemRef buildCaseRowNumberExpr(IXQEQueryNode node, RQPDataItemRef diRef,
			PlanningEnvironment environment, boolean bUseDET) 
	{
		// When the aggregate contains an is-missing or is-null test and bUseDET is set, the entire
		// argument is pushed into the CASE and the method returns null instead of a reference.
		IXQEQueryNode[] isMissingIsNullNodes = node.getDescendantsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP, V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP},
				false);
		boolean pushAggregateArgument = false;
		if (isMissingIsNullNodes.length != 0)
		{
			// With is-missing/is-null checks the whole aggregate argument is pushed into the CASE expression
			if(bUseDET)
				pushAggregateArgument = true;
		}
		
		// Short path: the reference already points into the tabular query, so the CASE is built
		// straight from the aggregate with its own aggregate scope, and either the argument (push
		// case) or just the reference is exchanged.
		if(diRef.getQuery().getType() == RQPNodeTypeEnum.RQPTABULARQUERY){
			RQPDataItem rqpDataItemCaseExpr = createCaseExprInTQ(pushAggregateArgument, node, ExpressionAnalyzer.getAggregateScope(((V5AggregateFunction)node)), environment, bUseDET);
			RQPDataItemRef refToCaseExpr = RQPDataItemRef.create(environment, rqpDataItemCaseExpr);
			
			if (pushAggregateArgument)
			{
				node.getChild(0).exchange(refToCaseExpr);
				return null;
			}
			else
			{
				diRef.exchange(refToCaseExpr);
				return refToCaseExpr;
			}
		}
		//start from the expression node, find the involving item, and the summarized query. 
		//the case expression is created in the tabular query, and the last referencing item's expression is rebuilt on top of it.
		IXQEQueryNode[] aggregateScopes = ExpressionAnalyzer.getAggregateScope((V5AggregateFunction)node);
		// The first collected model identifier is taken as the determinant attribute; its query
		// subject decides whether the scope is widened.
		List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
		if(bUseDET)
			getAllReferencedModelIDExcludeCondition(node.getChild(0), ids);
		else
			getAllReferencedModelIDExcludeConditionNew(node.getChild(0), ids);
		RQPQuery rqpQuery = RQPNode.getRQPQuery(node).getParentRQPQuery();
		V5BoundModelIdentifier mdIden = (V5BoundModelIdentifier)ids.get(0); //the determinant attribute
		IMetadata queryItem = mdIden.getMetadata(); 
		//if the determinant's query subject is on the one side of a join, grouping items from that side are added to the scope
		if(AvoidDoubleCountingOfDetAttribute.detQSIsOnOneSideOfJoin(rqpQuery, environment, ((IQueryItem)queryItem).getQuerySubject())){
			//get summary query's grouping items
			RQPQuery summaryQuery = diRef.getQuery();
			IXQEQueryNode[] operandScopes = summaryQuery.getGroupingItems();

			// Widened scope: summary grouping items that also come from a one side of a join come
			// first, then the aggregate scopes, with duplicates dropped by List.contains.
			List<IXQEQueryNode> adjustedScopes = new ArrayList<IXQEQueryNode>(); 
			if(operandScopes != null){
				for(IXQEQueryNode gI : operandScopes){
					if(!adjustedScopes.contains(gI)){
						if(isNodeFromOneSideOfJoin(gI, environment)){
							adjustedScopes.add(gI);
						}
					}
				}
			}
			if(aggregateScopes != null){
				for(IXQEQueryNode aS : aggregateScopes){
					if(!adjustedScopes.contains(aS)){
						adjustedScopes.add(aS);
					}
				}
			}
			aggregateScopes = new IXQEQueryNode[adjustedScopes.size()];
			adjustedScopes.toArray(aggregateScopes);
		}
		
		// Example: the aggregate references item A of query M, and A's expression references item
		// B of tabular query T. One pass sets lastDiRefToReplace to the reference to A,
		// lastRQPDataItem to A and diRef to the reference to B, then stops. The loop always runs
		// at least once because the tabular case returned above, so lastRQPDataItem is non-null
		// afterwards.
		RQPDataItem lastRQPDataItem = null;
		RQPDataItemRef lastDiRefToReplace = null;
		//follow the references down to the tabular query
		while(diRef.getQuery().getType() != RQPNodeTypeEnum.RQPTABULARQUERY){
			lastDiRefToReplace = diRef;
			lastRQPDataItem = diRef.getNextReferencedItem();
			if(bUseDET){
				// With bUseDET the first reference of any kind is followed; otherwise the first
				// one outside condition parts. Both need at least one reference in the item.
				diRef = (RQPDataItemRef) lastRQPDataItem.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false)[0];
			}else
				diRef = (RQPDataItemRef) getDIRefsExcludeConditionNew(lastRQPDataItem)[0];
		}
		RQPDataItem rqpDataItemCaseExpr = createCaseExprInTQ(pushAggregateArgument, lastRQPDataItem.getExpression(), aggregateScopes, environment, bUseDET);
		RQPDataItemRef refToCaseExpr = RQPDataItemRef.create(environment, rqpDataItemCaseExpr);
		// A copy of A's expression is edited, so A itself keeps its original expression; in the
		// copy the reference to B becomes a reference to the new CASE item.
		IXQEQueryNode newExpr = environment.getNodeFactory().deepCopyNode(lastRQPDataItem.getExpression());
		if(bUseDET){
			diRef = (RQPDataItemRef) newExpr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false)[0];
		}else{
			diRef = (RQPDataItemRef) getDIRefsExcludeConditionNew(newExpr)[0];
		}
		diRef.exchange(refToCaseExpr);
		// The rebuilt expression becomes a new item in A's query, named from A (for example
		// "A_u"), and the aggregate's reference to A is switched to it.
		RQPDataItem newRQPDataItem = RQPNode.getRQPQuery(lastRQPDataItem).getRQPDataItem(environment, newExpr, AvoidDoubleCountingOfDetAttribute.generateCaseExprName(lastRQPDataItem.getName()));
		RQPDataItemRef newDIRef = RQPDataItemRef.create(environment, newRQPDataItem);
		lastDiRefToReplace.exchange(newDIRef);
		return newDIRef;
	}

	/**
	 * Reports whether a grouping item comes from a one side of a join. Only self references and
	 * plain references are examined; any other node type, and an expression with no model
	 * identifiers, gives false.
	 */
	private static boolean isNodeFromOneSideOfJoin(IXQEQueryNode node, PlanningEnvironment environment) {
		List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
		if(node.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF){
			ExpressionAnalyzer.getAllReferencedModelID(((RQPDataItemSelfRef)node).getRefProjection(), ids);
		}else if(node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF){
			ExpressionAnalyzer.getAllReferencedModelID(((RQPDataItemRef)node).getReferencedItem().getExpression(), ids);
		}else{
			return false;
		}
		if(ids.size() == 0) return false;	//constant expression
		RQPQuery rqpQuery = RQPNode.getRQPQuery(node).getParentRQPQuery();
		// As elsewhere, only the first referenced model identifier decides.
		V5BoundModelIdentifier mdIden = (V5BoundModelIdentifier)ids.get(0);
		IMetadata queryItem = mdIden.getMetadata(); 
		if(AvoidDoubleCountingOfDetAttribute.detQSIsOnOneSideOfJoin(rqpQuery, environment, ((IQueryItem)queryItem).getQuerySubject())){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Example: item name "Revenue" gives "Revenue_u". Both the CASE item and the rebuilt
	 * referencing item are named this way.
	 */
	private static String generateCaseExprName(String name) {
		return name + "_u";
	}

	/* Creates in the tabular query a case expression: case when row_number() over (partition by the
	 * aggregate scope, the determinant keys and other referenced items) = 1 then the operand end.
	 */
	private static RQPDataItem createCaseExprInTQ(
			boolean pushAggregateArgument, IXQEQueryNode aggr, IXQEQueryNode[] aggregateScope, PlanningEnvironment environment, 
			boolean bUseDET) 
	{
		// aggr is either the aggregate itself or, on the multi-query path, the expression of the
		// last referencing item; in both cases its first child is the operand searched for
		// identifiers and references.
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		//getDetKey
		List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
		if(bUseDET)
			getAllReferencedModelIDExcludeCondition(aggr.getChild(0), ids);
		else
			getAllReferencedModelIDExcludeConditionNew(aggr.getChild(0), ids);
		V5BoundModelIdentifier determinedAttribute = (V5BoundModelIdentifier)ids.get(0);
		Set<IMetadata> unsortedDetKeys = null;
		if(bUseDET)
			unsortedDetKeys = getDeterminantKeys(determinedAttribute);
		else
			unsortedDetKeys = AvoidDoubleCountingItemNormalization.getKeys(determinedAttribute, aggregateScope);
		// The keys are put in natural order so that the partition list is built in a stable order
		// regardless of HashSet iteration.
		TreeSet<IMetadata> detKeys = new TreeSet<IMetadata>(unsortedDetKeys);
		List<IXQEQueryNode> partitionByOperands = new ArrayList<IXQEQueryNode>();
		// Partition operands are added in this order: aggregate scope, determinant keys, then the
		// operand's other identifiers. Literal scope columns and scope expressions containing a
		// value summary are left out. Example: scope [Year, 'X'], keys {CustId}, other ids [Qty]
		// gives [Year, CustId, Qty].
		if(aggregateScope != null)
			for (IXQEQueryNode groupingColumn : aggregateScope)
			{
				IXQEQueryNode groupingColumnExpr = getUnwoundGroupingColumExpression(environment, groupingColumn);
				if (groupingColumnExpr.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE &&
					!isSummaryFunction(groupingColumnExpr))	// partition by cannot have "measure" reference
				{
					addToPartitionByOperands(environment.getNodeFactory().deepCopyNode(groupingColumnExpr), partitionByOperands);
				}
			}
		IQuerySubject qs = ((IQueryItem)determinedAttribute.getMetadata()).getQuerySubject();
		IShortcut sc = null;
		// The determinant attribute's shortcut is written into each key's query subject. This
		// changes the metadata objects themselves, not copies.
		if (qs instanceof IAccessedViaShortcut)
			sc = ((IAccessedViaShortcut)qs).getShortcut();
		for(IMetadata key : detKeys){
			//inserting the shortcut into qs of each of the detKeys.
			if(sc != null){
				IQuerySubject qs1 = ((IQueryItem)key).getQuerySubject();
				if (qs1 instanceof IAccessedViaShortcut)
					((IAccessedViaShortcut)qs1).setShortcut(sc);
			}
			V5BoundModelIdentifier newNode = createBoundModelIDForMetadataObject(nodeFactory, key);
			addToPartitionByOperands(newNode, partitionByOperands);
		}
		// Only moving/running aggregates need the partition operands recorded as tabular
		// projections.
		if (aggr.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN)
		{
			generateProjectionsForDetKeysInTabularQuery(environment, aggr, partitionByOperands);
		}
		
		List<IXQEQueryNode> allIds = new ArrayList<IXQEQueryNode>();
		ExpressionAnalyzer.getAllReferencedModelID(aggr.getChild(0), allIds);
		// The determined attribute's identifiers are removed by equals, so only the other
		// identifiers of the operand become extra partition operands.
		allIds.removeAll(ids);
		for (Iterator<IXQEQueryNode> iter = allIds.iterator(); iter.hasNext(); )
		{
			IXQEQueryNode next = iter.next();
			addToPartitionByOperands(environment.getNodeFactory().deepCopyNode(next), partitionByOperands);
		}
		
		// The same partition list is passed as both arguments.
		IXQEQueryNode rowNoExpr = ExpressionAnalyzer.createRowNumberExpr(nodeFactory, partitionByOperands, partitionByOperands);	

		IXQEQueryNode[] rqpDataItemRefs = null;
		if(bUseDET)
			rqpDataItemRefs = getDIRefsExcludeCondition(aggr.getChild(0));
		else
			rqpDataItemRefs = getDIRefsExcludeConditionNew(aggr.getChild(0));
		// The first reference's item supplies the THEN operand and the base of the preferred name.
		RQPDataItemRef diRef = (RQPDataItemRef) rqpDataItemRefs[0];
		RQPDataItem rqpDataItem = diRef.getNextReferencedItem();

		IXQEQueryNode thenArgument;
		// Push case: the whole argument is copied and every reference in it is replaced by a copy
		// of the referenced item. Otherwise the item's expression is used, or just its THEN branch
		// when it is already a row-number CASE, which avoids nesting one such CASE in another.
		if(pushAggregateArgument){
			//the whole aggregate argument becomes the 'then' part, with references replaced by the referenced item
			thenArgument = nodeFactory.deepCopyNode(aggr.getChild(0));
			IXQEQueryNode[] dataItemRefs = getDIRefsExcludeCondition(thenArgument);
			for(IXQEQueryNode ref : dataItemRefs){
				ref.exchange(nodeFactory.deepCopyNode(rqpDataItem));
			}
		}else{
			thenArgument = nodeFactory.deepCopyNode(getCaseExprThenExpr(rqpDataItem));
		}
		IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(nodeFactory, 
				rowNoExpr,
				thenArgument);
		//replace references that can be resolved in the parent query by their expressions
		for(IXQEQueryNode r : caseExpr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false)){
			RQPDataItemRef ref = (RQPDataItemRef)r;
			RQPDataItem di = ref.getNextReferencedItem(RQPNode.getRQPQuery(aggr).getParentRQPQuery());
			if (di != null)
			{
				IXQEQueryNode expr = nodeFactory.deepCopyNode(di.getExpression());
				ref.exchange(expr);
			}
		}
		//create the case expression item in the tabular query
		String preferredName = generateCaseExprName(rqpDataItem.getName());
		// The new item always lives in the default tabular query of the aggregate's parent query;
		// the query is then flagged canNotBeCollapsed.
		RQPQuery tabQuery = RQPNode.getRQPQuery(aggr).getParentRQPQuery().getDefaultTabularQuery();
		RQPDataItem rqpDataItemCaseExpr = tabQuery.getRQPDataItem(environment, caseExpr, preferredName);
		rqpDataItemCaseExpr.setIsRowNumberExpr();
		tabQuery.setPropertyValue("canNotBeCollapsed", true);
		caseExpr.detach();
		return rqpDataItemCaseExpr;
	}

	/**
	 * Rewrites a grouping column in terms of underlying expressions. A self reference recurses
	 * into its expression, a column without references is returned as is, and a column that is
	 * itself a single reference yields the referenced item's expression without further unwinding.
	 * Otherwise a copy is made and each reference is replaced, index by index, by the unwound
	 * referenced expression; this relies on the ordered descendant lists of the original and the
	 * copy matching.
	 */
	public static IXQEQueryNode getUnwoundGroupingColumExpression(PlanningEnvironment environment, IXQEQueryNode groupingColumn) 
	{
		if (groupingColumn.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF)
			return getUnwoundGroupingColumExpression(environment, ((RQPDataItemSelfRef)groupingColumn).getExpression());
		List<IXQEQueryNode> refs = groupingColumn.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF,true);
		if (refs == null || refs.size() == 0)
			return groupingColumn;
		if(refs.size() == 1 && refs.get(0) == groupingColumn){
			return ((RQPDataItemRef)refs.get(0)).getReferencedItem().getExpression();
		}//else complex case
		IXQEQueryNode clonedExpr = environment.getNodeFactory().deepCopyNode(groupingColumn);
		List<IXQEQueryNode> refsInClonedExpr = clonedExpr.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, true);
		int nbRefs = refs.size();
		for(int i=0;i<nbRefs;i++){
			IXQEQueryNode refExpr = ((RQPDataItemRef)refs.get(i)).getReferencedItem().getExpression();
			refExpr = getUnwoundGroupingColumExpression(environment, refExpr);
			refsInClonedExpr.get(i).exchange(environment.getNodeFactory().deepCopyNode(refExpr));
		}
		return clonedExpr;
	}

	/**
	 * True when a value summary function is found in the node's tree.
	 */
	private static boolean isSummaryFunction(IXQEQueryNode node)
	{
		if (node.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true))
			return true;
		return false;
	}

	/**
	 * Relies on the CASE's first child being its WHEN clause, whose second child is the result;
	 * other items yield their whole expression.
	 */
	private static IXQEQueryNode getCaseExprThenExpr(RQPDataItem rqpDataItem) {
		if(rqpDataItem.isCaseRowNumberExpr()){
			IXQEQueryNode caseExpr = rqpDataItem.getExpression();
			IXQEQueryNode when = caseExpr.getChild(0);
			return when.getChild(1);
		}
		return rqpDataItem.getExpression();
	}

	/**
	 * Duplicates are found with isSameGroupingColumnExpression, and the first occurrence wins, so
	 * the call order in createCaseExprInTQ decides which copy stays.
	 */
	private static void addToPartitionByOperands(IXQEQueryNode operand,
			List<IXQEQueryNode> partitionByOperands) 
	{
		for (IXQEQueryNode groupingColumn : partitionByOperands)
		{
			if (RQPSummaryQuery.isSameGroupingColumnExpression(operand, groupingColumn))
			{
				return;
			}
		}
		partitionByOperands.add(operand);
	}


	/**
	 * Builds fresh determinant information for the single attribute and returns its keys.
	 */
	private static Set<IMetadata> getDeterminantKeys(
			V5BoundModelIdentifier attributeToAggregate) {
		Determinants detInfo = AvoidDoubleCountingOfDetAttribute.getDeterminant(attributeToAggregate);
		return getDeterminantKeys(detInfo, attributeToAggregate);
	}


	/**
	 * Collects into a HashSet; passesNodeCondition calls this overload directly so it can reuse
	 * detInfo for the grouping checks.
	 */
	private static Set<IMetadata> getDeterminantKeys(Determinants detInfo, V5BoundModelIdentifier attributeToAggregate) {
		Set<IMetadata> keys = new HashSet<IMetadata>();
		detInfo.getDeterminantKeys(attributeToAggregate.getMetadata(),keys);
		return keys;
	}


	/**
	 * Determinants are instantiated for a one-element set holding only this attribute's query
	 * item.
	 */
	private static Determinants getDeterminant(V5BoundModelIdentifier attribute) {
		IMetadata queryItem = attribute.getMetadata();		// Query item reference
		Set<IMetadata> queryItems = new HashSet<IMetadata>();
		queryItems.add(queryItem);
		Determinants detInfo = new Determinants();
		detInfo.instantiate(queryItems, false);
		return detInfo;
	}

	/**
	 * Scans the first join path of the default tabular query; no path or no join list means false.
	 * Relationship shortcuts are resolved first, and joins whose both sides are ONE_ONE or
	 * ZERO_ONE are skipped. The query subject qualifies only on a side whose cardinality is
	 * ONE_ONE, compared by target ID. Example: Customer (ONE_ONE) to Orders (many) with qs
	 * Customer gives true, while a ZERO_ONE Customer side does not.
	 */
	public static boolean detQSIsOnOneSideOfJoin(RQPQuery rootQuery, PlanningEnvironment environment, IMetadata qs) {
		RQPQuery tabQuery = rootQuery.getDefaultTabularQuery();
		RQPJoinPath rqpJoinPath = (RQPJoinPath) tabQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
		if (rqpJoinPath == null)
		{
			return false;
		}
		List<IMetadata> joinPath = rqpJoinPath.getJoinPath();
		if(joinPath == null){
			return false;
		}
		boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(environment);
		for(Iterator<IMetadata> jnIter = joinPath.iterator();jnIter.hasNext();){
			IRelationship join = (IRelationship) jnIter.next();
			if (join.getObjectType() == MetadataType.RELATIONSHIPSHORTCUT)
				join = ((IRelationshipShortcut)join).getRelationshipRefObject();
			if((join.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE || join.getLeftCardinality() == IRelationship.Cardinality.ZERO_ONE) && 
					(join.getRightCardinality() == IRelationship.Cardinality.ONE_ONE || join.getRightCardinality() == IRelationship.Cardinality.ZERO_ONE))
				continue;
			if(getTargetId(join.getLeftRefObject(), explicitShortcutProcessing).equals(getTargetId(qs, explicitShortcutProcessing))
					&& join.getLeftCardinality() == IRelationship.Cardinality.ONE_ONE){
				return true;
			}
			if(getTargetId(join.getRightRefObject(), explicitShortcutProcessing).equals(getTargetId(qs, explicitShortcutProcessing))
					&& join.getRightCardinality() == IRelationship.Cardinality.ONE_ONE){
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows a chain of shortcuts to its final target and returns that object's ID; a
	 * non-shortcut returns its own ID.
	 */
	public static String getTargetId(IMetadata qs, boolean explicitShortcutProcessing) {
		IMetadata md = qs;
		while (md instanceof IShortcut){
			md = ((IShortcut)md).getTarget();
		}
		return md.getID();
	}


	/**
	 * The identifier string is set only for MoserMetadataConnection metadata; null metadata gives
	 * a node with null metadata and no identifier.
	 */
	private static V5BoundModelIdentifier createBoundModelIDForMetadataObject(IXQENodeFactory nodeFactory,
	                                                                          IMetadata metadataObj)
	{
		V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		newNode.setMetadata(metadataObj);
		if (metadataObj != null && metadataObj.getConnection() instanceof MoserMetadataConnection)
		{
			newNode.setIdentifier(metadataObj.getUniqueID());
		}
		return newNode;
	}

	/**
	 * Rejects MAXIMUM and MINIMUM aggregates, ones with the "all" property, distinct aggregates or
	 * ones already rewritten for distinct, and empty aggregates. It also rejects aggregates whose
	 * query or parent query is missing or a bridge wrapper. ids is filled and rqpQuery[0] ends as
	 * the parent query, both used by the caller.
	 */
	protected static boolean preCheck(IXQEQueryNode node, List<IXQEQueryNode> ids, RQPQuery[] rqpQuery, boolean bDET)
	{
		V5AggregateFunction aggr = (V5AggregateFunction)node;
		if(aggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM) {
			return false;
		}
		if (aggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MINIMUM) {
			return false;
		}
		if(aggr.getPropertyValue("all") != null) {
			return false;
 		}
		rqpQuery[0] = RQPNode.getRQPQuery(node);
		if (rqpQuery[0] == null || rqpQuery[0].isBridgeWrapperQuery())
			return false;
		if (aggr.getDistinct() || aggr.getRewriteDistinctTransformationIsApplied())
			return false;
		if (node.getNumberChildren() == 0)
			return false;
		IXQEQueryNode[] rqpDataItemRefs = null;
		if(bDET)
			rqpDataItemRefs = getDIRefsExcludeCondition(node.getChild(0));
		else
			rqpDataItemRefs = getDIRefsExcludeConditionNew(node.getChild(0));
		// Exactly one reference passes. Zero fails, and several pass only when all are the same
		// expression, as with Qty + Qty.
		if(1 != rqpDataItemRefs.length && (rqpDataItemRefs.length == 0 || refersToMoreThanOneQueryItem(rqpDataItemRefs))){
			return false;
		}
		if(bDET)
			getAllReferencedModelIDExcludeCondition(node.getChild(0), ids);
		else
			getAllReferencedModelIDExcludeConditionNew(node.getChild(0), ids);
		// The operand must name exactly one model identifier after condition parts are dropped.
		if(ids.size() != 1)
			return false;
		rqpQuery[0] = rqpQuery[0].getParentRQPQuery();
		if (rqpQuery[0] == null || rqpQuery[0].isBridgeWrapperQuery())
			return false;	
		// if this node is a first param of a moving aggregate with a sort by standard aggregate,
		// then the child node should not reference a grouping item
		if (MoveGroupingItemsToSubQuery.hasRunningMovingAggrSortByStdAggr(node))
		{
			// getGrpIds returns null outside a projection list, and ids.equals(null) is false, so
			// the check then passes.
			List<IXQEQueryNode> grpIds = getGrpIds(node);
			if(ids.equals(grpIds))
				return false;
		}

		return true;
	}
	
	
	/**
	 * Needs at least one identifier or reference in argNode. If all found nodes are the same
	 * expression, only the first is expanded; otherwise nodes tied to WHEN or IF conditions are
	 * removed before expanding.
	 */
	private static void getAllReferencedModelIDExcludeCondition(IXQEQueryNode argNode, List<IXQEQueryNode> ids)
	{
		//get all ids and refs; when they refer to more than one item, drop those in conditions
		IXQEQueryNode[] ids1 = argNode.getDescendantsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPDATAITEMREF}, true);
		if(ids1.length == 1 || !refersToMoreThanOneQueryItem(ids1)){//all nodes are one same item
			ExpressionAnalyzer.getAllReferencedModelID(ids1[0], ids);
		}else{
			ArrayList<IXQEQueryNode> nodes = new ArrayList<IXQEQueryNode>(Arrays.asList(ids1));
			excludeNodesInCondition(argNode, nodes);
			for (Iterator<IXQEQueryNode> iter = nodes.iterator(); iter.hasNext(); )
			{
				IXQEQueryNode next = iter.next();
				ExpressionAnalyzer.getAllReferencedModelID(next, ids);
			}
		}
	}

	/**
	 * Identifiers are added once each, compared with isSameExpression. A reference is followed
	 * into its item and its own children are then walked as well. SQL windows are not entered, and
	 * the first child of simple CASE, WHEN and IF nodes is skipped.
	 */
	private static void getAllReferencedModelIDExcludeConditionNew(IXQEQueryNode node, List<IXQEQueryNode> ids)
	{
		//diff with method getAllReferencedModelID in ExpressionAnalyzer:
		//	* without ending at node.	* exclude node.child[0] of caseExpr & whenexpr.
		int tp= node.getType();
		if(tp == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			boolean duplicate = false;
			for(IXQEQueryNode element:ids){
				if(element.isSameExpression(node, false)){
					duplicate = true;
					break;
				}
			}
			if(!duplicate){
				ids.add(node);
			}
			return;
		} else if(tp == RQPNodeTypeEnum.RQPDATAITEMREF){
			RQPDataItemRef ref = (RQPDataItemRef)node;
			getAllReferencedModelIDExcludeConditionNew(ref.getReferencedItem(), ids);
		} else if(tp == SQLNodeTypeEnum.SQLWINDOW){
			return;
		}
		IXQEQueryNode[] children = node.getChildren();
		if(children == null || children.length == 0) return;
		int i=0;
		switch (tp){
		case V5ExpNodeTypeEnum.V5_EXP_CASE_EXP:
			if(((V5CaseExpression)node).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE) //simple
				i = 1;
			break;
		case V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE:
		case V5ExpNodeTypeEnum.V5_EXP_IF_EXP:
			i = 1;
			break;
		}
		for(;i<children.length;i++){
			getAllReferencedModelIDExcludeConditionNew(children[i], ids);
		}
	}

	/**
	 * Removal goes through the iterator so the list can shrink while it is scanned. For IF the
	 * test is against its first child; for WHEN it is against the condition and, when the
	 * enclosing case has subtype 0, also against that case's first child.
	 */
	protected static void excludeNodesInCondition(IXQEQueryNode argNode,
			List<IXQEQueryNode> resultNodes) 
	{
		IXQEQueryNode[] whenIfs = argNode.getDescendantsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_IF_EXP}, true);
		for (IXQEQueryNode whenIf : whenIfs) {
			for (Iterator<IXQEQueryNode> iter = resultNodes.iterator(); iter.hasNext(); ) {
				IXQEQueryNode next = iter.next();
				if(whenIf.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP){
					if(next.isAncestor(whenIf.getChild(0)))
						iter.remove();
				}else{
					V5SimpleNode caseExpr = (V5SimpleNode)whenIf.getParent();
					if(next.isAncestor(whenIf.getChild(0)) || 
							(caseExpr.getSubType() == 0 && next.isAncestor(caseExpr.getChild(0)))){
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Returns every reference when there is one or all are identical; otherwise the references
	 * tied to conditions are dropped.
	 */
	private static IXQEQueryNode[] getDIRefsExcludeCondition(IXQEQueryNode argNode) {
		IXQEQueryNode[] rqpDataItemRefs = argNode.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
		if(rqpDataItemRefs.length == 1 || !refersToMoreThanOneQueryItem(rqpDataItemRefs)){
			return rqpDataItemRefs;
		}
		ArrayList<IXQEQueryNode> refs = new ArrayList<IXQEQueryNode>(Arrays.asList(rqpDataItemRefs));
		excludeNodesInCondition(argNode, refs);
		return refs.toArray(new IXQEQueryNode[refs.size()]);
	}

	// like getDIRefsExcludeCondition except it always skips the condition parts of when, if and simple case expressions
	public static IXQEQueryNode[] getDIRefsExcludeConditionNew(IXQEQueryNode argNode) {
		ArrayList<IXQEQueryNode> refs = new ArrayList<IXQEQueryNode>();
		getDIRefsExcludeConditionNew(argNode, refs);
		return refs.toArray(new IXQEQueryNode[refs.size()]);
	}
	
	/**
	 * Collection stops at a reference, so references nested inside it are not gathered; condition
	 * children are skipped as in getAllReferencedModelIDExcludeConditionNew.
	 */
	protected static void getDIRefsExcludeConditionNew(IXQEQueryNode node,
			List<IXQEQueryNode> refs) 
	{
		if(node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF){
			refs.add(node);
			return;
		}
		IXQEQueryNode[] children = node.getChildren();
		if(children == null || children.length == 0) return;
		int tp= node.getType();
		int i=0;
		switch (tp){
		case V5ExpNodeTypeEnum.V5_EXP_CASE_EXP:
			if(((V5CaseExpression)node).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE) //simple
				i = 1;
			break;
		case V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE:
		case V5ExpNodeTypeEnum.V5_EXP_IF_EXP:
			i = 1;
			break;
		}
		for(;i<children.length;i++){
			getDIRefsExcludeConditionNew(children[i], refs);
		}
	}

	/**
	 * After preCheck, an attribute without determinant keys is rejected, with a warning if its
	 * query subject has a unique index. A subject on a one side of a join is accepted. Otherwise
	 * acceptance needs mustGroupBy and must not be the case where the grouping columns equal the
	 * keys and the operand is itself a key.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, 
									   PlanningEnvironment environment)
	{
		List<IXQEQueryNode> ids = new ArrayList<IXQEQueryNode>();
		RQPQuery rqpQuery[] = {null};
		boolean b = preCheck(node, ids, rqpQuery, true);
		if(!b) return false;
		Determinants detInfo = AvoidDoubleCountingOfDetAttribute.getDeterminant((V5BoundModelIdentifier)ids.get(0));
		Set<IMetadata> detKeys = AvoidDoubleCountingOfDetAttribute.getDeterminantKeys(detInfo, (V5BoundModelIdentifier)ids.get(0));
		if(detKeys.isEmpty()){
			//no determinant keys found for the attribute
			issueWarningForQSWithUniqueIndex((V5BoundModelIdentifier)ids.get(0), environment);
			return false;
		}
		IMetadata queryItem = ((V5BoundModelIdentifier)ids.get(0)).getMetadata(); 
		if(detQSIsOnOneSideOfJoin(rqpQuery[0], environment, ((IQueryItem)queryItem).getQuerySubject())){
			return true;
		}else if(detInfo.mustGroupBy()){
			return !(groupingColumnsAndDetKeysSameAndOperandIsInDetKeys(node, detInfo, detKeys, queryItem));
		}else{
			return false;
		}
	}


	/**
	 * Collects the model identifiers of the grouping items in the enclosing projection list, or
	 * null when there is none.
	 */
	private static List<IXQEQueryNode> getGrpIds(IXQEQueryNode expr) 
	{
		IXQEQueryNode projList = expr.getAncestorOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
		if (projList == null)
			return null;
		List<IXQEQueryNode> grpIds = new ArrayList<IXQEQueryNode>();	// grouping id
		for (IXQEQueryNode proj : projList.getChildren())
		{
			if (((RQPDataItem)proj).isGroupingItem())
			{
				ExpressionAnalyzer.getAllReferencedModelID(proj, grpIds);
			}
		}
		return grpIds;
	}

	/**
	 * With the GROUPBY governor, or no governors, the same list receives both outputs of
	 * getKeysAndAttributes, so the comparison set grows. The set equality compares contents across
	 * HashSet and TreeSet. Example: keys {CustId}, operand CustId and grouping columns {CustId,
	 * Name} gives false.
	 */
	private boolean groupingColumnsAndDetKeysSameAndOperandIsInDetKeys(IXQEQueryNode node, Determinants detInfo, Set<IMetadata> detKeys, IMetadata queryItem) {
		if(!detKeys.contains(queryItem))
			return false;
		boolean bUseGroupByForDeterminedColumns = true;
		Governors governors=node.getGovernors();
		if (governors!=null)
			bUseGroupByForDeterminedColumns = governors.getSqlGenerationDetAttr() == Governors.SqlGenerationForAttr.GROUPBY;
		List<IMetadata> groupingColumns = new ArrayList<IMetadata>();
		List<IMetadata> detAttributes = new ArrayList<IMetadata>();
		if (bUseGroupByForDeterminedColumns)
			detInfo.getKeysAndAttributes(groupingColumns, groupingColumns);
		else
			detInfo.getKeysAndAttributes(groupingColumns, detAttributes);
		TreeSet<IMetadata> setGroupingColumns = new TreeSet<IMetadata>();
		setGroupingColumns.addAll(groupingColumns);
		return detKeys.equals(setGroupingColumns);
	}
	
	/**
	 * Every entry is compared with the first by isSameExpression; [Qty, Qty] gives false and [Qty,
	 * Price] gives true.
	 */
	private static  boolean refersToMoreThanOneQueryItem(IXQEQueryNode[] rqpDataItemRefs) 
	{
		if (rqpDataItemRefs.length <= 1)
		{
			return false;
		}
		for (int i = 1; i < rqpDataItemRefs.length; i++)
		{
			if (!rqpDataItemRefs[0].isSameExpression(rqpDataItemRefs[i], false))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the model-upgrade planning message, with model and query subject names, only for query
	 * items whose subject has a unique index.
	 */
	private void issueWarningForQSWithUniqueIndex(
			V5BoundModelIdentifier identifier, PlanningEnvironment environment)
	{
		IMetadata mdIden = identifier.getMetadata();
		if (!(mdIden instanceof IQueryItem))
			return;
		IQueryItem queryItem = (IQueryItem) mdIden;
		if(queryItem.getQuerySubject().hasUniqueIndex()){
			ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
					 XQEMessageKeys.PLN_ModelUpgradeRequired,
					 queryItem.getConnection().getModelName(),
					 queryItem.getQuerySubject().getName());
			environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
		}
	}
}

package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5JoinOperand;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.decomposition.DecomposeQRD;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.FactFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathSelector;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Creates a separate query object for each dynamic SQS referenced in the current query.
 * <p>
 * The dynamic SQS query will only have facts and Dynamic SQS items, the current query becomes a join between these sub queries.
 * <p>
 * For multiple dynamic SQS, joinPaths among the dynamic SQS contained in the query are determined and 
 * separate join query for each join is created. The join could be between two DSQS, or between subquery and another DSQS
 * 
 * Singular dynamic SQS:
 * <ul>
 *  <li> create one query for SQS </li>
 *  <li> update BoundModelIds in unwound query to query references </li>
 * </ul>
 * <p>
 * Example for multiple dynamic sqs: suppose we have an analytical query which contains two Dynamic SQS: dsqs1 and dsqs2
 * <ul>
 * <li> When there is a directed join relationship between dsqs1 and dsqs2, say S1 and S2
 * <ol> <li> create two queries for dsqs1 and dsqs2: q1 and q2 </li>
 *      <li> create a join query with q1 and q2 as children </li> </ol>
 * <li> When there is a join path between dsqs1 and dsqs2 through a pivotal dimension S1<br>
 * For example,<br>
 * <p>dsqs1-->1.. S1.. 1-->dsq2  <br>
 * stitch queries are created that join the summary subjects one by one along the join path. </li>
 * </ul>
 */
public class CreateV5QueryForDynamicSQS extends Transformation {
	
	/**
	 * Indicates that the query has been processed for Dynamic SQS
	 */
	public static final String PROP_GENERATE_QUERY_FOR_DYNAMIC_SQS = "generateDynamicSQSQuery"; 
	
	/**
	 * A query which is generated for joining dynamic query subjects along a join path
	 * has this property.
	 */
	public static final String PROP_STITCH_QUERY = "stitchQuery";
	
	/**
	 * associated with every dynamic SQS query that is generated for the main query
	 */
	public static final String PROP_ROOT_DSQS_QUERY = "rootDSQSQuery";

	public static final String PROP_BOOL_POTENTIAL_DUPLICATE_COLUMN = "potentialDuplicateColumn";
	public static final String PROP_BOOL_STATIC_COLUMN_PROJECTED = "staticColumnProjectedInReport";
	public static final String PROP_BOOL_QUERY_FOR_NON_DSQS_ITEMS = "queryForNonDSQSItems";

	/**
	 * Upper bound on numeric suffixes tried by getUniqueQueryName; after MAX_TRIES - 1 attempts
	 * the caller gets null instead of looping forever.
	 */
	private static final int MAX_TRIES = 10000;
	
	public static final String ONE_ONE = "1:1";
	public static final String ONE_MANY = "1:n";

	public CreateV5QueryForDynamicSQS(){
		super();
		mName = "CreateV5QueryForDynamicSQS";
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { V5NodeTypeEnum.QUERY };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;        
	}
	 
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment){
		V5Query currentQuery = (V5Query) node;
		// Stitch queries and queries that are not themselves an SQS query mark themselves as the
		// root, so every query generated from them can be traced back.
		if (currentQuery.getDynamicSQS() == null && isStitchQuery(currentQuery) == false) {
			// we mark the root query from missing dynamic SQS queries
			currentQuery.setPropertyValue(PROP_ROOT_DSQS_QUERY, currentQuery);
		}
		
		// rewrite the query, so that we have separate queries for each referenced Dynamic SQS in the current query
		TreeSet<IQuerySubject> dynamicSQS = currentQuery.getReferencedDynamicSQS();
		// Exactly one referenced SQS needs no join path; any other count, including zero, goes
		// through the join path finder.
		if (dynamicSQS.size() == 1){
		     V5Query dynamicSQSQuery = createOneDynamicSQSQuery(environment, currentQuery, dynamicSQS.iterator().next());
		     if (isRootDSQSQuery(currentQuery)) {
		       createQueryForNonDSQSItems(environment, currentQuery, dynamicSQSQuery);
		     }
		} else {
			createJoinedDynamicSQS(environment, currentQuery, dynamicSQS);        
			if (isRootDSQSQuery(currentQuery)) {
				createQueryForNonDSQSItems(environment, currentQuery, currentQuery);
			}
		}		
		// Setting this property stops passesNodeCondition from selecting the same query again in a
		// later iteration.
		node.setPropertyValue(PROP_GENERATE_QUERY_FOR_DYNAMIC_SQS, true);   
	}

	private V5Query createOneDynamicSQSQuery(PlanningEnvironment environment, V5Query currentQuery, IQuerySubject dynamicSQS) {

		// create new query for Dynamic SQS in V5 query object model 
		
		V5Query dynamicSQSQuery = SummaryQuerySubjectUtilities.generateV5QueryForSummaryQS(environment, dynamicSQS, currentQuery);
		dynamicSQSQuery.setPropertyValue("dynamicSQSQuery", dynamicSQS);
		if ( isRootDSQSQuery(currentQuery)){
			// we need to add all the measures of currentQuery projection list to the dynamicSQSQuery
			IXQEQueryNode[] dis = currentQuery.getV5Selection().getChildren();
			for (IXQEQueryNode di: dis) {
				// Only measures are rewritten to point into the SQS query; grouping items keep
				// their model ids.
				if (! isGroupingItem((V5DataItem)di)){
					convertModelIdToQueryRefId(environment.getNodeFactory(), di, dynamicSQSQuery);
				}
			}				
		}
		else {
			// Query created for the drills of different sub-totals
			// we just need to add those columns that are referenced by the current query
			// convert the model references to query references
			convertModelIdToQueryRefId(environment.getNodeFactory(), currentQuery, dynamicSQSQuery);					
		}
		// Unused facts are pruned only when the current query has an empty source, which means it
		// reads nothing but this SQS query.
		if (currentQuery.getV5Source().getNumberChildren() == 0) {
			removeUnreferencedFacts(dynamicSQSQuery);
		}
		return dynamicSQSQuery;
	}
	
	private void createJoinedDynamicSQS(PlanningEnvironment environment, V5Query currentQuery, TreeSet<IQuerySubject> dynamicSQS) {

		// create a list of dynamic SQS in the right format for join path finder
		List<IMetadata> qsToJoin = new ArrayList<IMetadata>();
		Iterator<IQuerySubject> it = dynamicSQS.iterator();
		while (it.hasNext()) {
			qsToJoin.add(it.next());
		}

		// create list of all possible join paths
		RQPJoinPathFinder joinPathFinder = new RQPJoinPathFinder(qsToJoin, currentQuery.getGovernors(), environment);
		List<List<IMetadata>> allJoinPaths = joinPathFinder.getAllJoinPaths();

		FactFinder ff = new FactFinder(environment);
		ff.addJoinPaths(allJoinPaths);
		List<IMetadata> joinPath = null;
		if ( ff.isValid() ){				
			TreeSet<IMetadata> factQSs = new TreeSet<IMetadata>();
			ff.getFactQuerySubjects(factQSs);
			if (allJoinPaths.size() == 1){
				// there is only one join path
				joinPath = allJoinPaths.get(0);
			}
			else {   
				// more than one join path ... we choose an intersected join path
				RQPJoinPathSelector joinSelector = new RQPJoinPathSelector();
				joinPath = joinSelector.selectBestJoinPath(allJoinPaths);				
			}

			// With more than one fact subject, a join path whose length reaches the number of
			// dynamic SQS means they are reached through other subjects rather than joined
			// directly; that case is reported as an error instead of being stitched.
			if (factQSs.size() > 1 && joinPath.size() >= qsToJoin.size()) {
				// problem in finding the dynamic SQS
				throwErrorForSQSJoinedViaDimensions(allJoinPaths, dynamicSQS);
			}

		}
		else {
			throwErrorForSQSJoinedViaDimensions(allJoinPaths, dynamicSQS);
		}
		if (joinPath.size() == 1) {
			// there is only one join in the join path that is selected
			// generate two queries for the dynamic SQS that are involved in this join
			// join the two queries via this join
			convertToJoinQuery(environment, currentQuery, dynamicSQS, (IRelationship) joinPath.get(0));
		}
		else {               
			// generate queries out of summary subjects, their joins, and stitch the results together
			createStitchQueries(environment, currentQuery, dynamicSQS, joinPath);
		}				
	}

	private void throwErrorForSQSJoinedViaDimensions(List<List<IMetadata>> allJoinPaths, TreeSet<IQuerySubject> dynamicSQS) {
		StringBuilder prettyPrintedDSQS = new StringBuilder();
		Iterator<IQuerySubject> it = dynamicSQS.iterator();
		// The iterator advances in step with the count, so the ids are written in the set's order,
		// separated by commas.
		for (int i = 0; i < dynamicSQS.size(); i++) {
			prettyPrintedDSQS.append(it.next().getID());
			if (i < dynamicSQS.size() - 1) {
				prettyPrintedDSQS.append(",");
			}
		}

		String prettyPrintedJoinPath = null;
		if (allJoinPaths.size() > 0) {
			List<IMetadata> joinPath = allJoinPaths.get(0);
			//  using treeset to order the relation names in the join error message
			TreeSet<IMetadata> joins = new TreeSet<IMetadata>();
			joins.addAll(joinPath);
			StringBuilder joinPathText = new StringBuilder();
			FactFinder.dumpJoins(joins, 0, joinPathText, false);
			prettyPrintedJoinPath = joinPathText.toString();
		}
		else {
			// this should not really happen
			prettyPrintedJoinPath = " ";
		}
		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidJoinPathBetweenDSQS, prettyPrintedJoinPath, prettyPrintedDSQS.toString());
	}

	private void convertToJoinQuery(PlanningEnvironment environment, V5Query currentQuery, TreeSet<IQuerySubject> dynamicSQS, IRelationship relationShip) {
		IQuerySubject leftSQS = null;
		IQuerySubject rightSQS = null;

		// Exactly two dynamic SQS are expected here; any subject that is not the relationship's
		// left object is taken as the right one, so with a third subject the last one iterated
		// would win.
		for(IQuerySubject sqs : dynamicSQS){
			// Identity comparison: the relationship must hold the same metadata instance that
			// getReferencedDynamicSQS returned, not an equal copy.
			if (sqs == relationShip.getLeftRefObject()) {
				leftSQS = sqs;
			}
			else {
				rightSQS = sqs;
			}
		}

		// create queries for left and right SQS and update the join query to use query names of these queries
		V5Query leftSQSQuery = SummaryQuerySubjectUtilities.generateV5QueryForSummaryQS(environment, leftSQS, currentQuery, false);
		V5Query rightSQSQuery = SummaryQuerySubjectUtilities.generateV5QueryForSummaryQS(environment, rightSQS, currentQuery, false);

		V5Source source = currentQuery.getV5Source();
		// remove model info
		source.removeProperty("model");

		// build join operation 
		buildJoinOperation(environment, currentQuery, relationShip, leftSQSQuery.getV5QueryName(), rightSQSQuery.getV5QueryName());

		// make all the projections point to the join operation so that we can easily create query references for both the queries
		IXQEQueryNode[] dis =  currentQuery.getV5Selection().getChildren();
		IXQENodeFactory factory = environment.getNodeFactory();
		for(IXQEQueryNode di: dis){
			V5DataItem dataItem = (V5DataItem) di;
			if (! isGroupingItem(dataItem)) {
				// for the non grouping col add the projections to both left and right queries
				convertModelIdToQueryRefId(factory, dataItem, leftSQSQuery);
				convertModelIdToQueryRefId(factory, dataItem, rightSQSQuery);
			}
		}
	}
	
	/**
	 * This method generates a new V5query name based on the original query name, appending digits to the name
	 * until the name is not used in the V5QuerySet, and returns the new V5Query name
	 * @param query the query
	 * @return the new query name, or null if no unique name was found
	 */
	public static String getUniqueQueryName(V5Query query){
		V5QuerySet querySet = (V5QuerySet) query.getParent();
		String originalQueryName = query.getV5QueryName();
		StringBuilder sb = new StringBuilder(originalQueryName);
		// Suffixes accumulate rather than replace: for a query named "q" the candidates are "q1",
		// "q12", "q123" and so on, because sb is never reset between tries.
		for(int i = 1; i < MAX_TRIES; i++){
			sb.append(i);
			if (querySet.getV5Query(sb.toString()) == null){
				return sb.toString();
			}
		}
		// Reached only when every candidate up to MAX_TRIES is taken; callers pass this result
		// straight on as a query name, so a null here flows into query creation.
		return null;
	}
	
	/**
	 * add a new data item to a selection and return the data item
	 * @param factory
	 * @param v5BoundId
	 * @param selection
	 * @return data item just added
	 */
	public static V5DataItem addDataItem(IXQENodeFactory factory, V5BoundModelIdentifier v5BoundId, V5Selection selection){
		V5DataItem newDi = (V5DataItem) factory.createNode(V5NodeTypeEnum.DATAITEM);
		newDi.addChild(factory.deepCopyNode(v5BoundId));
		newDi.setNameProperty(v5BoundId.getColumnName());
		newDi.setAggregateProperty(determineAggAttribute(v5BoundId)); 
		newDi.setIsOriginal();
		selection.addChild(newDi);
		return newDi;
	}

	private static String determineAggAttribute(V5BoundModelIdentifier v5BoundId) {
		IMetadata metadataObj = v5BoundId.getMetadata();
		if (metadataObj != null && metadataObj.getObjectType() == MetadataType.QUERY_ITEM) {
			return SummaryQuerySubjectUtilities.determineAggAttribute((IQueryItem) metadataObj);
		}
		return "automatic";
	}


	// removes the aggregated data items that are not referenced
	private void removeUnreferencedFacts(V5Query dynamicSQSQuery){
		V5Selection selection = dynamicSQSQuery.getV5Selection();	  
		IXQEQueryNode[] children = selection.getChildren();
		for (IXQEQueryNode di: children) {
			V5DataItem v5Di =  (V5DataItem) di;
			// Only aggregated items are candidates for removal; grouping items with aggregate
			// "none" always stay.
			if (! v5Di.getAggregateProperty().equals("none") ) {
				if( ! v5Di.isReferenced()){
					di.detach();
				}			
			}
		}		
	}

	public static boolean isStitchQuery(V5Query query) {
		return query.getPropertyValue(PROP_STITCH_QUERY) != null;
	}

	private static void addInJoinExpr(IXQENodeFactory factory, V5Query joinQuery, IXQEQueryNode leftJoinExpr, IXQEQueryNode rightJoinExpr) {
		V5JoinOperation joinOperation = (V5JoinOperation) joinQuery.getV5Source().getChild(0);
		IXQEQueryNode existingJoinExpr = null;

		// A join operation holds the two operands at children 0 and 1; a third child, when
		// present, is the join expression built so far.
		if (joinOperation.getNumberChildren() > 2){
			existingJoinExpr = joinOperation.getChild(2);
			IXQEQueryNode[] equalNodes = existingJoinExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, true);

			// Name parts of a query reference are query name then column, so index 1 is the
			// column; an existing bound model id has its column at index 2, as read in
			// equivalentJoin.
			String leftJoinColName = ((V5BoundDataItemReference)leftJoinExpr).getNameParts()[1];
			String rightJoinColName = ((V5BoundDataItemReference)rightJoinExpr).getNameParts()[1];
			for(IXQEQueryNode eq: equalNodes){
				// Subtype 2 equality comparisons are the ones this class creates; an equality on
				// the same pair of columns in either order is already present, so adding it again
				// would only duplicate the condition.
				if (((V5ComparisonExpression)eq).getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL && equivalentJoin(eq, leftJoinColName, rightJoinColName)){
					return;
				}
			}
		}	
		V5ComparisonExpression equalNode = (V5ComparisonExpression)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
		equalNode.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
		equalNode.addChild(leftJoinExpr);
		equalNode.addChild(rightJoinExpr);

		if (joinOperation.getNumberChildren() > 2){
			// combine the existing join expression and the new one with an AND
			V5LogicalExpression andNode = (V5LogicalExpression)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
			andNode.setSubType(V5LogicalExpression.SUBTYPE_AND);
			// The AND node takes the existing expression's place and keeps it as its first child,
			// so conditions nest as ((e1 AND e2) AND e3) as more columns are added.
			existingJoinExpr.insertParent(andNode);
			andNode.addChild(equalNode);
		}
		else {
			joinOperation.addChild(equalNode);
		}			
	}


	private static boolean equivalentJoin(IXQEQueryNode existingEqualNode, String dynLeftJoinCol, String dynRightJoinCol) {
		IXQEQueryNode existingLeftExpr = existingEqualNode.getChild(0);
		IXQEQueryNode existingRightExpr = existingEqualNode.getChild(1);

		String existingLeftColumnName = null;
		String existingRightColumnName = null;
		// Sides that are not bound model ids leave their name null, so a join on literals, such as
		// the 1 = 1 join, never matches and is never deduplicated.
		if (existingLeftExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			existingLeftColumnName = ((V5BoundMultiPartIdentifier)existingLeftExpr).getNameParts()[2];
		}
		if (existingRightExpr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			existingRightColumnName = ((V5BoundMultiPartIdentifier)existingRightExpr).getNameParts()[2];
		}
		if ((dynLeftJoinCol.equals(existingLeftColumnName) && dynRightJoinCol.equals(existingRightColumnName)) ||
				( dynRightJoinCol.equals(existingLeftColumnName) && dynLeftJoinCol.equals(existingRightColumnName))
		)		{
			return true;
		}
		return false;
	}


	private void createQueryForNonDSQSItems(PlanningEnvironment environment, V5Query currentQuery, V5Query dsqsQuery) {

		List<V5BoundModelIdentifier> nonDSQSItems = new ArrayList<V5BoundModelIdentifier>();
		IXQEQueryNode[] dis = currentQuery.getV5Selection().getChildren();
		for(IXQEQueryNode child: dis){
			V5DataItem di = (V5DataItem) child;
			if (! isGroupingItem(di) && di.getIsProjected() ){
                IXQEQueryNode[] boundIds = di.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
				for(IXQEQueryNode id: boundIds){
					// bound ids which are not under repeat aggregates
					if (id.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) == null ){
						nonDSQSItems.add((V5BoundModelIdentifier) id);
					}
				}
			}
		}

		// If every projected measure comes only from repeat aggregates, no separate query for non
		// dynamic items is needed and no join is built.
		if(nonDSQSItems.size() == 0){
			return;
		}
		String newQueryName = getUniqueQueryName(currentQuery);		
		V5Query nonDSQSQuery = SummaryQuerySubjectUtilities.createV5Query(environment, null, currentQuery, newQueryName);
		nonDSQSQuery.setPropertyValue(PROP_BOOL_QUERY_FOR_NON_DSQS_ITEMS, true);
		nonDSQSQuery.getV5Source().resetReferencedQueries();

		V5Selection newSelection = nonDSQSQuery.getV5Selection();		
		IXQENodeFactory factory = environment.getNodeFactory();
		for(V5BoundModelIdentifier id: nonDSQSItems){
			// Several bound ids may resolve to the same projection; only the first one creates a
			// data item, later ones reuse it so that no column is duplicated.
			V5DataItem dataItem = findProjection(factory, id, nonDSQSQuery);
			if (dataItem == null) {
				IXQEQueryNode parent = id.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
				dataItem = (V5DataItem) factory.copyNode(parent);
				dataItem.addChild(factory.copyNode(id));
				newSelection.addChild(dataItem);
			}
			replaceSimpleNodeWithDataItemRef(factory, id, dataItem, newQueryName);
		}

		// When a single dynamic SQS query exists, currentQuery itself becomes the join of that
		// query and the non DSQS query; when currentQuery already holds the DSQS joins, a new top
		// query is inserted above it instead.
		if (currentQuery != dsqsQuery){
			// we just build a join query of the query for dsqs items and the query for non dsqs items
			// if all measures of the cube are in the query, then the dsqs query has all the projections and join operation pulls all the attributes out of the leaf sqs'
			buildJoinOperation(environment,  currentQuery, null, dsqsQuery.getV5QueryName(), nonDSQSQuery.getV5QueryName());
		}
		else {
			// for pure DQ reports, we do a join with query for columns that are non dynamic groupings
			// the problem with a join on a query for non dynamic is sometimes it might create a join on all the non dynamic grouping/sorting columns
			V5Query stitchQuery = createQueryToJoinDSQSsWithNonDSQSQuery(environment, currentQuery, nonDSQSQuery);
			buildJoinOperation(environment, stitchQuery, null, currentQuery.getV5QueryName(), nonDSQSQuery.getV5QueryName());
		}
	}

	private V5Query createQueryToJoinDSQSsWithNonDSQSQuery(PlanningEnvironment environment, V5Query currentQuery, V5Query nonDSQSQuery){
		V5Query newQuery = SummaryQuerySubjectUtilities.createV5Query(environment, null, currentQuery, getUniqueQueryName(currentQuery));
		String currentQueryName = currentQuery.getV5QueryName();

		// swap query names
		currentQuery.setPropertyValue("name", newQuery.getV5QueryName());
		newQuery.setPropertyValue("name", currentQueryName);

		// make the new query the root DSQS query
		newQuery.setPropertyValue(CreateV5QueryForDynamicSQS.PROP_ROOT_DSQS_QUERY, newQuery);
		// The root marker moves to the new query, and updateRootQuery below repoints every other
		// query that referred to the old root.
		currentQuery.setPropertyValue(CreateV5QueryForDynamicSQS.PROP_ROOT_DSQS_QUERY, newQuery);

		V5QuerySet querySet = V5QuerySet.getRootQuerySet(currentQuery);
		updateRootQuery(querySet, currentQuery, newQuery);

		newQuery.setPropertyValue(PROP_GENERATE_QUERY_FOR_DYNAMIC_SQS, true);
		// Both queries are registered again under their swapped names so that lookups by name find
		// the right object.
		querySet.addQueryInQueryMap(currentQuery.getV5QueryName(), currentQuery);
		querySet.addQueryInQueryMap(newQuery.getV5QueryName(), newQuery);

		if ( currentQuery.getPropertyValue("referencedByRootQRD") != null ) {
			// this is a composite
			newQuery.setPropertyValue("referencedByRootQRD", true);
			currentQuery.setPropertyValue(PROP_STITCH_QUERY, true);
			currentQuery.removeProperty("referencedByRootQRD");
			currentQuery.setRootQueryName(currentQueryName);
			// For a composite, currentQuery becomes a stitch query rooted under its original name,
			// and its count is started again for the next pass.
			currentQuery.initializeCount();
			
		}
		else {
			// plain regular report
		  newQuery.setPropertyValue(PROP_BOOL_QUERY_FOR_NON_DSQS_ITEMS, true);
		}

		// populate newQuery
		newQuery.getV5Source().resetReferencedQueries();

		V5Selection newSelection = newQuery.getV5Selection();
		IXQENodeFactory factory = environment.getNodeFactory();
		String nonDSQSQueryName = nonDSQSQuery.getV5QueryName();
		// Read again after the swap; currentQueryName now holds the generated name.
		currentQueryName = currentQuery.getV5QueryName();

		IXQEQueryNode[] dis = currentQuery.getV5Selection().getChildren();
		List<V5DataItem> toBeRemoved =new ArrayList<V5DataItem>();

		for(IXQEQueryNode child: dis){
			V5DataItem di = (V5DataItem) child;
			if (isGroupingItem(di)){
				// for grouping columns copy them to the new query
				newSelection.addChild(factory.deepCopyNode(di));
				toBeRemoved.add(di);				
			}
			else {
				// for non grouping columns that are referenced from nonDSQSQuery move them to new Selection
				// for dsqs projections update the expression
				IXQEQueryNode expr = di.getExpression(true);
				if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
					V5BoundDataItemReference diRef = (V5BoundDataItemReference) expr;
					// Name part 0 of a query reference is the query it points to; items already
					// served by the non DSQS query move to the top query unchanged.
					if (diRef.getNameParts()[0].equals(nonDSQSQueryName )){
						newSelection.addChild(factory.deepCopyNode(di));
						toBeRemoved.add(di);
					}
					else {
						// create a query reference
						V5BoundDataItemReference newRef = createV5QueryRefItem(factory, di, currentQueryName);
						// create a new data item and place the reference
						V5DataItem newDi = (V5DataItem) factory.copyNode(di);
						newDi.addChild(newRef);
						newSelection.addChild(newDi);
					}
				}
			}
		}

		// now remove all the transplanted data items from currentQuery
		for(V5DataItem di: toBeRemoved){
			di.detach();
		}
		
		// filter nodes are currently kept in the parent query, push them down into newQuery
		IXQEQueryNode[] filters = currentQuery.getDescendantsOfTypes(new int[]{V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.SUMMARYFILTER}, false);
		int nbFilters = filters.length;
		for (int i=0; i < nbFilters; ++i)
		{
			newQuery.addChild(filters[i].detach());
		}

		return newQuery;
	}

	private void updateRootQuery(V5QuerySet querySet, V5Query oldRootQuery, V5Query newRootQuery) {
		for(IXQEQueryNode node: querySet.getChildren()){
			if (node.getType() == V5NodeTypeEnum.QUERY){
				V5Query query = (V5Query) node;
				V5Query rootQuery = (V5Query) query.getPropertyValue(CreateV5QueryForDynamicSQS.PROP_ROOT_DSQS_QUERY);
				// Identity comparison against the old root; queries without a root marker are left
				// untouched.
				if ( rootQuery != null && rootQuery == oldRootQuery){
					query.setPropertyValue(CreateV5QueryForDynamicSQS.PROP_ROOT_DSQS_QUERY, newRootQuery);
				}
			}
		}
	}


	public static boolean isRootDSQSQuery(V5Query query){
		// A query is the root only when its own root property points to itself, as set in apply or
		// when the root is moved.
		return query == query.getPropertyValue(PROP_ROOT_DSQS_QUERY); 
	}

	private void convertModelIdToQueryRefId(IXQENodeFactory factory, IXQEQueryNode startingNode, V5Query dynamicSQSQuery) {
        IXQEQueryNode[] boundIds = startingNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for(IXQEQueryNode b: boundIds){
			V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier) b;
			String queryName = dynamicSQSQuery.getV5QueryName();
			V5DataItem di = findProjection(factory, v5BoundId, dynamicSQSQuery);
			if (di != null) {
				replaceSimpleNodeWithDataItemRef(factory, v5BoundId, di, queryName);
				di.setIsReferenced();
			}
		}
	}

	/**
	 * This method is called by method convertModelIdToQueryRefId and
	 * createQueryForNonDSQSItems.
	 * 
	 * @param factory
	 * @param v5BoundId
	 * @param subQuery
	 * @return the data item of the sub query for the bound id, or null if none applies
	 */
	public static V5DataItem findProjection(IXQENodeFactory factory, V5BoundModelIdentifier v5BoundId, V5Query subQuery){
		V5DataItem di = null;
		if (subQuery == null) {
			// we ignore such items
			return di;
		}
		IQuerySubject qs = v5BoundId.getQuerySubject();
		// Identity match: a bound id on this query's own dynamic SQS must map to an existing
		// projection; getDataItemByRefName throws when the column is missing.
		if (qs == subQuery.getDynamicSQS()){
			di = getDataItemByRefName(subQuery.getV5Selection(), v5BoundId.getNameParts()[2]);	
			di.setIsReferenced();
			return di;
		}
		else if (isStitchQuery(subQuery)){
			Set<IQuerySubject> leafSQSs = getDescendantSQSs(subQuery);
			if (leafSQSs.contains(qs)){
				V5Selection selection = subQuery.getV5Selection();
				di = selection.getDataItemByExpression(v5BoundId);
				if(di == null ){
					// we add the missing item
					di = addDataItem(factory, v5BoundId, selection);										
					// A bound id inside a join operation is a join column rather than a measure,
					// so its new projection is marked static and not aggregated.
					if( v5BoundId.getAncestorOfType(V5NodeTypeEnum.JOINOPERATION) != null){
						// it is a new item introduced there is no aggregate
						di.setAggregateProperty("none");
						di.setPropertyValue("static", true);
					}
				}
				else {
					// since measures projected will be removed later, it better to make them referenced
					di.setIsReferenced();					
				}
			}						
		}
		return di;
	}

	public static Set<IQuerySubject> getDescendantSQSs(V5Query subQuery) {
		Set<IQuerySubject> descendantSQSs = new HashSet<IQuerySubject>();
		V5JoinOperation joinOperation = (V5JoinOperation) subQuery.getV5Source().getChild(0);

		V5QuerySet querySet = V5QuerySet.getRootQuerySet(subQuery);
		// Only the two operands of the first join operation are inspected, so dynamic SQS nested
		// deeper in a stitch chain are not included.
		for(int i = 0; i < 2; i++){
			V5Query operandQ = querySet.getV5Query(((V5JoinOperand)joinOperation.getChild(i)).getQueryRef());
			// An operand query may be missing from the query set or be a stitch query without its
			// own SQS; both are skipped.
			if (operandQ != null && operandQ.getDynamicSQS() != null){
				descendantSQSs.add(operandQ.getDynamicSQS());
			}
		}
		return descendantSQSs;
	}

	
	public static V5DataItem getDataItemByRefName(V5Selection selection, String columnName){
		V5DataItem di = selection.getDataItemByRefName(columnName);
		if (di == null) {
			throwsErrorNotFoundItemInNestedSQS((V5Query)selection.getParent(), columnName);
		}
		return di;
	}


	static boolean isStaticGroupingColumn(V5DataItem v5Di){
		return v5Di.getPropertyValue("static")  != null;
	}

	public static void throwsErrorNotFoundItemInNestedSQS(V5Query query, String columnName){
		IQuerySubject qs = query.getDynamicSQS();
		String name = null;
		if (qs != null) {
			name = qs.getID();
		}
		else {
			name = query.getV5QueryName();
		}

		String msg = "The column " + columnName + " is not found in the query subject " + name;
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, msg);
	}

	/**
	 * replace the node nodeToBeReplaced with reference to the data item   
	 * @param factory
	 * @param nodeToBeReplaced
	 * @param diInNestedQuery data item from nested query
	 * @param nestedQueryName
	 */
	public static void replaceSimpleNodeWithDataItemRef(IXQENodeFactory factory, IXQEQueryNode nodeToBeReplaced, V5DataItem diInNestedQuery, String nestedQueryName){
		V5BoundDataItemReference queryItemRef = createV5QueryRefItem(factory, diInNestedQuery, nestedQueryName);    
		nodeToBeReplaced.exchange(queryItemRef);			
	}


	public static V5BoundDataItemReference createV5QueryRefItem(IXQENodeFactory factory, V5DataItem refDataItem, String refQueryName){
		V5BoundDataItemReference queryItemRef = (V5BoundDataItemReference) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
		queryItemRef.setRefDataItem(refDataItem);
		queryItemRef.setIsQueryRefItem();		  
		// The identifier combines the query name and the item name, so it changes if either is
		// renamed later.
		queryItemRef.setIdentifier(UniqueNameGenerator.createEscapedUniqueName(refQueryName, refDataItem.getNameProperty()));
		return queryItemRef;
	}

		
	private static List<V5DataItem> getGroupingColumns(V5Query query) {
		IXQEQueryNode[] dis = query.getV5Selection().getChildren();
		List<V5DataItem> gcs = new ArrayList<V5DataItem>();
		for (IXQEQueryNode di: dis){
			if (isGroupingItem( ((V5DataItem) di))){
				gcs.add((V5DataItem) di);
			}
		}
		return gcs;
	}
	
	/**
	 * do the actual join between two queries based on relationship
	 * if relationship null is passed for composite model, then simple joins are created based on grouping columns in each of the queries 
	 * @param environment
	 * @param currentQuery
	 * @param relationship
	 * @param leftQueryName
	 * @param rightQueryName
	 */
	public static V5JoinOperation buildJoinOperation(PlanningEnvironment environment, V5Query currentQuery, IRelationship relationship, String leftQueryName, String rightQueryName){		
		IXQENodeFactory factory = environment.getNodeFactory();
		V5JoinOperation joinOperation = (V5JoinOperation) factory.createNode(V5NodeTypeEnum.JOINOPERATION);
		V5Source source = currentQuery.getV5Source();
		source.addChild(joinOperation);

		V5JoinOperand leftOperand = (V5JoinOperand) factory.createNode(V5NodeTypeEnum.JOIN_OPERAND);
		leftOperand.setPropertyValue("queryRef", leftQueryName);
		V5JoinOperand rightOperand = (V5JoinOperand) factory.createNode(V5NodeTypeEnum.JOIN_OPERAND);
		rightOperand.setPropertyValue("queryRef", rightQueryName);

		joinOperation.addChild(leftOperand);
		joinOperation.addChild(rightOperand);

		TreeSet<String> referencedQueries = new TreeSet<String>();
		referencedQueries.add(leftQueryName);
		referencedQueries.add(rightQueryName);
		source.setReferencedQueries(referencedQueries);			  
		
		if (relationship != null){

			// The cardinalities are stored as strings on the operands and then read back to decide
			// the join type.
			leftOperand.setPropertyValue("cardinality", relationship.getLeftCardinality().toString());
			rightOperand.setPropertyValue("cardinality", relationship.getRightCardinality().toString());

			IXQEQueryNode joinExpr =  RQPUtilities.createV5ValueExpression(relationship, environment, null);
			// join expression are MultiPartIdentifier, need to be converted to V5BoundMultiPartIdentifier
			joinExpr = RefineAutomaticXtab.bindV5MultiPartIdentifierToModel(environment, joinExpr);					
			joinOperation.addChild(joinExpr);

			// The join type is decided from the two cardinalities, so they must be set before this
			// call.
			SQLJoin.SubType joinType = DecomposeQRD.determineJoinTypeBasedOnCardinality((String) leftOperand.getPropertyValue("cardinality"), (String)rightOperand.getPropertyValue("cardinality"));
			joinOperation.setJoinType(joinType);
			// copy the join filter information from relationship to join operation 
			joinOperation.setPropertyValue("joinFilterType", relationship.getJoinFilterType());
		}
		else {
		   // join based on grouping columns
		   buildJoinBasedOnSharedDynamicGroupingColumns(environment, joinOperation, leftQueryName, rightQueryName);       
		}
		return joinOperation;
	}
	
	/**
	 * This method is based on the fact for composite query, the left operand will have both dynamic and non-dynamic grouping columns whereas the right operand will have only dynamic columns
	 * we can have more grouping columns in the right operand but not less
	 * This method renders join expression for composite query
	 * @param environment
	 * @param joinOperation
	 * @param leftQueryName
	 * @param rightQueryName
	 */
	private static void buildJoinBasedOnSharedDynamicGroupingColumns(PlanningEnvironment environment, V5JoinOperation joinOperation, String leftQueryName, String rightQueryName){
		V5JoinOperand leftOperand = (V5JoinOperand) joinOperation.getChild(0);
		V5JoinOperand rightOperand = (V5JoinOperand) joinOperation.getChild(1);

		// The left operand carries both dynamic and non dynamic grouping columns and the right
		// only dynamic ones, so the left is treated as the many side of an inner join.
		leftOperand.setPropertyValue("cardinality", ONE_MANY);
		rightOperand.setPropertyValue("cardinality", ONE_ONE);
		joinOperation.setJoinType(SQLJoin.SubType.INNER);

		// The join operation sits under a V5Source, which in turn sits under the query, so two
		// parents up is the join query.
		V5Query joinQuery = (V5Query) joinOperation.getParent().getParent();
		IXQENodeFactory factory = environment.getNodeFactory();
		// Assumes the planning root is the query set holding both operand queries.
		V5QuerySet querySet = (V5QuerySet) environment.getRoot();
		V5Selection leftSelection = querySet.getV5Query(leftQueryName).getV5Selection(); 		
		List<V5DataItem> rightGroupingCols = getGroupingColumns(querySet.getV5Query(rightQueryName));
		// With no shared grouping columns, a 1 = 1 condition gives a cross join, which matches
		// every left row with the single summary row.
		if (rightGroupingCols.size() == 0){
			// add a join expression 1 = 1
			V5LiteralValue oneValue = (V5LiteralValue) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
			oneValue.setDataType(IntegerType.INTEGERTYPE);
			oneValue.setValue("1");
			addInJoinExpr(factory, joinQuery, oneValue, factory.copyNode(oneValue));
		}
		else {			
			for(V5DataItem di: rightGroupingCols){
				// Each right grouping column must also be projected on the left under the same
				// name; otherwise an internal error is thrown.
				V5DataItem leftDi = getDataItemByRefName(leftSelection, di.getNameProperty());
				V5BoundDataItemReference leftRef = createV5QueryRefItem(factory, leftDi, leftQueryName);
				V5BoundDataItemReference rightRef = createV5QueryRefItem(factory, di, rightQueryName);				
				addInJoinExpr(factory, joinQuery, leftRef, rightRef);
			}
		}
	}
	
    /**
     * A data item with a standard aggregate is not a grouping item. For a bound model identifier on a query item,
     * the usage of the query item decides; otherwise the data item itself decides.
     * @param di
     * @return true if the data item is a grouping item
     */
	public static boolean isGroupingItem(V5DataItem di){
		String aggregate = di.getAggregateProperty();
		// A standard aggregate marks a measure regardless of what the underlying query item's
		// usage says.
		if (aggregate != null && V5AggregateEnum.isStandardAggregate(aggregate)) {
			return false;
		}

		// there are two ways to figure out if the data item is a grouping item
		// we prefer the usage of the query item
		IXQEQueryNode expr = di.getExpression(true);
		if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER){
			IMetadata metadataObj = ((V5BoundModelIdentifier) expr).getMetadata();
			if (metadataObj != null && metadataObj.getObjectType() == MetadataType.QUERY_ITEM){
				String usage = ((IQueryItem)metadataObj).getUsage();
				// Identifier, attribute and unsupported usages group; any other usage, such as a
				// fact, does not. A null usage would throw here.
				return (usage.equals("identifier") || usage.equals("attribute") || usage.equals("unsupported"));		
			}
		}					
		return di.isGroupingItem();
	 } 
	
	
	private void createStitchQueries(PlanningEnvironment environment, V5Query currentQuery, TreeSet<IQuerySubject> dynamicSQS, List<IMetadata> joinPath) {		

		int nbJoins = joinPath.size();
		List<V5Query> stitchQueries = new ArrayList<V5Query>();     
		// start with the DSQS Queries at the tail of the join path
		// in a chain of n joins n-1 stitch queries are needed as we have n+1 DSQSs
		V5Query joinQuery = currentQuery;
		List<V5Query> dsqsQueries = new ArrayList<V5Query>(); 
		
		// The chain is walked from the last join back to the first. Each step after the first
		// makes a stitch query that becomes the left operand of the join in the query above it, so
		// with 3 joins currentQuery joins stq_A with the SQS of join 2, stq_A joins stq_B with the
		// SQS of join 1, and stq_B joins the two SQS of join 0.
		for (int i = nbJoins -1; i >= 0; i--) {
			IRelationship relationship = (IRelationship)joinPath.get(i);
			if (i > 0) {
				// we create a stitch query to join the previous join to the right operand dsqs
				
				IRelationship previousJoin = (IRelationship)joinPath.get(i-1);						
				// take the SQS of this join that is not part of the previous join
				IQuerySubject rightSQS = (IQuerySubject) relationship.getRightRefObject();
				// The right SQS of this join may already be covered by the previous join; in that
				// case the other end of this join is the new SQS to add, so each SQS gets exactly
				// one query.
				if (rightSQS == previousJoin.getLeftRefObject() || rightSQS == previousJoin.getRightRefObject()){
					rightSQS = (IQuerySubject) relationship.getLeftRefObject();				
				}
				
				V5Query rightQuery = SummaryQuerySubjectUtilities.generateV5QueryForSummaryQS(environment, rightSQS, currentQuery, false);
				rightQuery.getV5Source().resetReferencedQueries();
				dsqsQueries.add(rightQuery);
				
				// create new query			
				V5Query stitchQuery = SummaryQuerySubjectUtilities.createV5Query(environment, null, currentQuery, buildStitchQueryName(previousJoin, currentQuery));
				stitchQuery.setPropertyValue(PROP_STITCH_QUERY, true);

				// The join is built inside the enclosing query (joinQuery) before the new stitch
				// query is filled, so its name must already exist; joinQuery then moves down one
				// level.
				buildJoinOperation(environment, joinQuery, relationship, stitchQuery.getV5QueryName(), rightQuery.getV5QueryName());				
				joinQuery = stitchQuery;
				stitchQueries.add(stitchQuery);
				
			}
			else {
				// this is a normal join between two dsqs
				// create a query for left operand
				IQuerySubject leftSQS = (IQuerySubject) relationship.getLeftRefObject();
				IQuerySubject rightSQS = (IQuerySubject) relationship.getRightRefObject();
				
				V5Query leftQuery = SummaryQuerySubjectUtilities.generateV5QueryForSummaryQS(environment, leftSQS, currentQuery, false);
				leftQuery.getV5Source().resetReferencedQueries();
				dsqsQueries.add(leftQuery);
				
				V5Query rightQuery = SummaryQuerySubjectUtilities.generateV5QueryForSummaryQS(environment, rightSQS, currentQuery, false);
				rightQuery.getV5Source().resetReferencedQueries();
				dsqsQueries.add(rightQuery);				
				// add join to the Join query 				
				buildJoinOperation(environment, joinQuery, relationship, leftQuery.getV5QueryName(), rightQuery.getV5QueryName());				
			}
		}
	 
		// push the fact items down from the current query into the sub queries
		pushFactItemsInSQS(environment, currentQuery);   
	}
	
	private void pushFactItemsInSQS(PlanningEnvironment environment, V5Query currentQuery) {
		List<V5Query> subQueries = DistributeDynamicGroupingColumnAndFilterInDSQS.getSubQueries(environment, currentQuery);
		// Recursion stops at queries with no sub queries, which are the leaf SQS queries.
		if (subQueries.size() == 0) {
			return;
		}
		IXQEQueryNode[] dis = currentQuery.getV5Selection().getChildren();
		IXQENodeFactory factory = environment.getNodeFactory();

		for(IXQEQueryNode di: dis ){
			V5DataItem dataItem = (V5DataItem) di;
			if (! isGroupingItem(dataItem)){
				// Each measure is offered to every sub query; findProjection only rewrites the
				// bound ids whose subject belongs to that sub query or to its join operands.
				for(V5Query subQuery: subQueries) {
					convertModelIdToQueryRefId(factory, dataItem, subQuery);		
				}
			}
		}

		// Sub queries are processed after the current level is rewritten, so the data items added
		// to a stitch query at this level are themselves pushed further down.
		for(V5Query subQuery: subQueries) {
			pushFactItemsInSQS(environment, subQuery);
		}
		
	}

	private String buildStitchQueryName(IRelationship join, V5Query currentQuery) {
		StringBuilder sb = new StringBuilder("stq_");
		sb.append(SummaryQuerySubjectUtilities.buildQueryNameForSQS((IQuerySubject)join.getLeftRefObject(), currentQuery));
		sb.append("_");
		sb.append(SummaryQuerySubjectUtilities.buildQueryNameForSQS((IQuerySubject)join.getRightRefObject(), currentQuery));
		return sb.toString();		
	}

	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
		XQETrace xqeTrace = environment.getTrace();

		if(node.getPropertyValue(PROP_GENERATE_QUERY_FOR_DYNAMIC_SQS) != null){
			traceNodeCondition(false, "Dynamic SQS involved in this query have been generated.", xqeTrace);
			return false;
		}
		// A null set means the query references no dynamic SQS; an empty set is not excluded here.
		if (((V5Query)node).getReferencedDynamicSQS() == null) {		
			traceNodeCondition(false, "This query does not reference a dynamicSQS.", xqeTrace);
			return false;
		}
		// Compared by identity to Boolean.TRUE, so the value must be the canonical boxed true
		// rather than a new Boolean.
		if(Boolean.TRUE != node.getPropertyValue("unwound")){
			traceNodeCondition(false, "This query is not unwound yet.", xqeTrace);
			return false;
		}

		return true;
	}
}

/*
 * Splits a root query that tests a join between a package and another model source into one
 * subquery per metadata connection, then joins those subqueries. The node condition admits only
 * queries flagged for join testing whose items come from more than one source, with at least one
 * item from a package whose query subject is defined as a model query, and only when the module
 * has relationships. apply first picks a module relationship whose two ends are both referenced.
 * It then moves each data item into the subquery for its model name, leaving a reference behind.
 * Finally it builds a join operation between the left and right subqueries, pushes the join's keys
 * down as data items and, when its condition holds, runs the filter-join optimization on that
 * join.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5.DetectFilterJoinOptimization;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.CreateV5QueryForDynamicSQS;
import com.norbevia.xqe.transformation.v5tocogsql.util.SummaryQuerySubjectUtilities;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CreateJoinOperationForJoinData extends Transformation {

    /**
     * Chooses which message key throwExceptionIfExpressionSpansMultipleSources raises: DATAITEM
     * gives the calculations-span-sources key, any other value gives the filters one.
     */
    public enum  EXPRTYPE {
        DATAITEM,
        FILTER
    };
    
	/**
	 * Identifies the source an item belongs to. Equality, hash and ordering use only the ID, so
	 * two MDSource objects with the same ID and different names count as one in a set. For Moser
	 * objects the ID is a query subject's unique name; for package objects it is the model path.
	 */
	private class MDSource implements Comparable<MDSource>{
		private String mID;
		private String mName;
		
		MDSource(String id, String name)
		{
			mID = id;
			mName = name;
		}
		
		public boolean equals(Object that) {
			if(!(that instanceof MDSource)) return false;
			MDSource thatMDSource = (MDSource) that;
			return mID.equals(thatMDSource.mID);
		}
		
		public int hashCode()
		{
			return mID.hashCode();
		}
		
		public String getName()
		{
			return mName;
		}
		
		/**
		 * Orders by ID, which matches equals, so the TreeSet in
		 * queryFromMultipleSourcesInvolvingPackage removes duplicates the same way equals would.
		 */
		public int compareTo(MDSource o) {
			return mID.compareTo(o.mID);
		}
		
	}
	
	/**
	 * Registers the rule for pass 18, on query nodes only, visited top-down.
	 */
	public CreateJoinOperationForJoinData()
	{
		mName = "Create join operation for join refresh data.";
		mPassNumbers = new int[] {18};
		mTypes = new int[] {V5NodeTypeEnum.QUERY};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}
	
	/**
	 * Checks run in order: the root QRD marker, not DMR, the join-test flag, a Moser connection,
	 * mixed sources including a package, a model-query package subject, and a non-empty
	 * relationship list. The first failing check returns false.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5Query v5Query = (V5Query) node;

        if(v5Query.getPropertyValue("referencedByRootQRD") == null)
            return false; //Only apply to root query in a QRD
		
		if(v5Query.isDMR())
			return false;
		
		Boolean testingJoins = v5Query.getBooleanPropertyValue("queryForTestJoin");
		// The flag may be absent as well as false, and both cases reject the query.
		if(testingJoins!=null && testingJoins == true)
		{
			MetadataConnection md = environment.getMetadataConnection();
			if(!(md instanceof MoserMetadataConnection))
				return false;
			
			if(!queryFromMultipleSourcesInvolvingPackage((MoserMetadataConnection) md, v5Query))
				return false;
			
            if(!packageQSIsModelQS((MoserMetadataConnection) md, v5Query))
                return false;

            // These module relationships are the candidate joins; getJoinToTest later searches the
            // same list for one whose two ends are referenced.
            @SuppressWarnings("unchecked")
			List<IMetadata> joinsToPackage = CollectionCast.upcast(((MoserMetadataConnection)environment.getMetadataConnection()).getModule().getRelationships(), IMetadata.class);
            if(joinsToPackage!=null && !joinsToPackage.isEmpty())
				return true;//All criteria are met, this query may need join opt
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Does nothing when no module relationship links two referenced query subjects; otherwise it
	 * rewrites the query in place. The join is looked up from the query as it stands, before
	 * distribution replaces the data items' expressions with references.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5Query v5Query = (V5Query) node;
		IRelationship join = getJoinToTest(environment, v5Query);
		if(join == null)
			return;
		
		Map<String, V5Query> mdConnectionToV5Query = distributeDataItemsToV5Queries((V5Query)node, environment);
		createJoinOperation(environment, join, v5Query, mdConnectionToV5Query);
	}
	
	/**
	 * Looks up the left and right subqueries by the model name of each join end's connection, with
	 * the Moser connection used when an end has no connection of its own. If either side has no
	 * subquery, no join operation is built and the optimization is skipped, although the data
	 * items stay distributed.
	 */
	private void createJoinOperation(PlanningEnvironment environment, IRelationship join, V5Query v5Query,
			Map<String, V5Query> mdConnectionToV5Query) {
		MoserMetadataConnection moserMDConnection = (MoserMetadataConnection) environment.getMetadataConnection();
		V5Query leftQuery = mdConnectionToV5Query.get(
							getMetadataConnectionOfMetadataObject(moserMDConnection, join.getLeftRefObject()).getModelName());
		V5Query rightQuery = mdConnectionToV5Query.get(
							getMetadataConnectionOfMetadataObject(moserMDConnection, join.getRightRefObject()).getModelName());
		V5JoinOperation joinOp = null;
				
		if(leftQuery != null && rightQuery != null)
		{
			joinOp = CreateV5QueryForDynamicSQS.buildJoinOperation(environment, v5Query, join, 
					leftQuery.getV5QueryName(), 
					rightQuery.getV5QueryName());
		
			distributeJoinKeys(mdConnectionToV5Query, joinOp, environment);
		}
		
		// Runs DetectFilterJoinOptimization on the new join node straight away, but only when a
		// join was built and the optimization's own condition accepts it.
		DetectFilterJoinOptimization dfjo = new DetectFilterJoinOptimization(1);
		if(joinOp!=null && dfjo.passesNodeCondition(joinOp, environment))
		{
			dfjo.apply(joinOp, environment);
		}		
	}
	
	/**
	 * Collects each referenced query subject, using the shortcut instead when the subject is
	 * reached through one, so relationship ends defined on shortcuts can match. Returns the first
	 * relationship in module order whose left and right objects are both in that set, or null.
	 * Example: with items from subjects A and B and relationships [A-C, A-B], the result is A-B.
	 */
	private IRelationship getJoinToTest(PlanningEnvironment environment, V5Query v5Query)
	{
		Set<IMetadata> leftRightQS = new HashSet<IMetadata>();
		IXQEQueryNode[] bmIDs = v5Query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		for(IXQEQueryNode b : bmIDs)
		{
			V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) b;
			IQuerySubject qs = v5BoundID.getQuerySubject();
			if(qs instanceof IAccessedViaShortcut && ((IAccessedViaShortcut)qs).isAccessedViaShortcut())
				 leftRightQS.add(((IAccessedViaShortcut)qs).getShortcut());
			else
				leftRightQS.add(qs);
		}
	   
		@SuppressWarnings("unchecked")
		List<IMetadata> joinsToPackage = CollectionCast.upcast(
				((MoserMetadataConnection)environment.getMetadataConnection()).getModule().getRelationships(), IMetadata.class);
		for(IMetadata j : joinsToPackage)
		{
			IRelationship r = (IRelationship) j;
			if((leftRightQS.contains(r.getLeftRefObject()) && leftRightQS.contains(r.getRightRefObject())))
				return r;
		}
		return null;
	}
	
	/**
	 * Each bound model identifier in the join operation becomes a data item joinKey1, joinKey2,
	 * and so on, in the subquery of its model. The data item holds a deep copy of the identifier
	 * with aggregation none, and the identifier in the join is exchanged for a reference to it.
	 * The counter runs across both sides, so key names are unique within one call.
	 */
	private void distributeJoinKeys(Map<String, V5Query> mdConnectionToV5Query, V5JoinOperation joinOp, PlanningEnvironment environment)
	{
		IXQEQueryNode[] bmID = joinOp.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		MoserMetadataConnection mdMoser = (MoserMetadataConnection)environment.getMetadataConnection();
		int i = 0;
		for(IXQEQueryNode b: bmID)
		{
			V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) b;
			MetadataConnection md = getMetadataConnectionOfMetadataObject(mdMoser, v5BoundID.getMetadata());
			V5Query v5Query = mdConnectionToV5Query.get(md.getModelName());
			
	        V5DataItem newDataItem = (V5DataItem) environment.getNodeFactory().createNode(V5NodeTypeEnum.DATAITEM);

	        newDataItem.setNameProperty("joinKey" + (++i));
	        newDataItem.setAggregateProperty("none");
	        newDataItem.setIsOriginal();
	        
	        newDataItem.addChild(environment.getNodeFactory().deepCopyNode(v5BoundID));
	        v5Query.getV5Selection().addChild(newDataItem);
	        
	        V5BoundDataItemReference diRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(environment.getNodeFactory(), newDataItem, v5Query.getV5QueryName());
	        
	        v5BoundID.exchange(diRef);
		}
	}
	
    /**
     * Detaches the source first because each data item that references model items is redirected
     * to a subquery; items with no bound identifier keep their expression in the parent. The
     * returned map is keyed by model name.
     */
    private Map<String, V5Query> distributeDataItemsToV5Queries(V5Query v5Query, PlanningEnvironment environment) {
        Map<String, V5Query> mdConnToV5Query = new TreeMap<String, V5Query>();
        v5Query.getV5Source().detachChildren(); // source is no longer required    	
        IXQEQueryNode[] dataItems = v5Query.getV5Selection().getChildren();
        for(IXQEQueryNode v5DataItem: dataItems)
        {
            dispatchDataItemToSubquery(environment, mdConnToV5Query, v5Query, (V5DataItem) v5DataItem);
        }
    	
        return mdConnToV5Query;
    }
    
    /**
     * Throws if the item's bound identifiers span more than one source. The first bound identifier
     * in order picks the target subquery. The item is deep-copied into that subquery, and the
     * original data item node stays in the parent selection with a reference to the copy.
     */
    private void dispatchDataItemToSubquery(PlanningEnvironment environment, Map<String, V5Query> mdConnToV5Query, V5Query parentV5Query, V5DataItem v5DataItem)
    {
    	MoserMetadataConnection moserMDConnection = (MoserMetadataConnection) environment.getMetadataConnection();
        throwExceptionIfExpressionSpansMultipleSources(v5DataItem, moserMDConnection, EXPRTYPE.DATAITEM);
        
        IXQEQueryNode v5BoundID = v5DataItem.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        if(v5BoundID == null)//Not all datatitems contain references to query subject items, some may have strings, or othre contant only. 
        	return;
        
        IMetadata md = ((V5BoundModelIdentifier) v5BoundID).getMetadata();
        MetadataConnection metadataConnection = getMetadataConnectionOfMetadataObject(moserMDConnection, md);
        
        //Get/Creat query for expression
        V5Query pushToV5Query = getOrCreateV5QueryForMDConnection(environment, mdConnToV5Query, parentV5Query,
                metadataConnection);
        
        //Copy data item to new query, replace with ref and put in selection
        V5DataItem newV5DataItem = (V5DataItem) environment.getNodeFactory().deepCopyNode(v5DataItem);
        // The reference is built from the copy and the subquery's name, so it points at the
        // pushed-down item.
        pushToV5Query.getV5Selection().addChild(newV5DataItem);
        V5BoundDataItemReference diRef = CreateV5QueryForDynamicSQS.createV5QueryRefItem(environment.getNodeFactory(), newV5DataItem, pushToV5Query.getV5QueryName());

        // Detaching first leaves the reference as the data item's only child.
        v5DataItem.detachChildren();
        v5DataItem.addChild(diRef);
    }
    
    /**
     * Keeps one subquery per model name: the first item from a model creates it and later items
     * reuse it. The subquery is named v5QueryFile for a Moser connection and v5QueryPackage for
     * any other, and it takes the parent selection's auto-summary setting.
     */
    private V5Query getOrCreateV5QueryForMDConnection(PlanningEnvironment environment,
            Map<String, V5Query> mdConnToV5Query, V5Query parentV5Query, MetadataConnection metadataConnection) {
        V5Query v5Query = mdConnToV5Query.get(metadataConnection.getModelName());
        if(v5Query == null)
        {
            String name;
            if(metadataConnection instanceof MoserMetadataConnection)
                name = "v5QueryFile";
            else
                name = "v5QueryPackage";
            v5Query = SummaryQuerySubjectUtilities.createV5Query(environment, null, parentV5Query, name);
            
            //Find autosummary of parent and apply to new selection
            v5Query.getV5Selection().setAutoSummary(parentV5Query.getV5Selection().getAutoSummary());
            
            mdConnToV5Query.put(metadataConnection.getModelName(), v5Query);
        }
        return v5Query;
    }
    
    private MetadataConnection getMetadataConnectionOfMetadataObject(MoserMetadataConnection moserMDConnection,
            IMetadata md) {
        MetadataConnection metadataConnection = md.getConnection();
        if(metadataConnection == null)//Moser mdconneciton is stored against moser objects.
            metadataConnection = moserMDConnection;
        return metadataConnection;
    }
	
    /**
     * Returns true as soon as one package-sourced identifier's query subject has definition type
     * modelQuery; identifiers with no query subject are passed over.
     */
    private boolean packageQSIsModelQS(MoserMetadataConnection mdMoser, V5Query v5Query) {
        IXQEQueryNode[] allBoundID = v5Query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        for(IXQEQueryNode b : allBoundID)
        {
            V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) b; 
            if(isFromPackage(mdMoser, v5BoundID.getMetadata()))
            {
                IQuerySubject qs = v5BoundID.getQuerySubject();
                if(qs!= null && "modelQuery".equals(qs.getDefinitionType()))
                    return true;
            }
        }
        return false;
    }
    
	/**
	 * An object counts as coming from a package when its connection, after the null-to-Moser
	 * fallback, is not a Moser connection.
	 */
	boolean isFromPackage(MoserMetadataConnection mdMoser, IMetadata md) {
        MetadataConnection metadataConnection = getMetadataConnectionOfMetadataObject(mdMoser, md);
		return !(metadataConnection instanceof MoserMetadataConnection);			
	}
	
	/**
	 * Compares each bound identifier's source with the first one's by ID and throws on the first
	 * mismatch. Expressions with zero or one identifier, or with all identifiers from one source,
	 * pass. For Moser objects the source is the query subject, so a calculation that mixes items
	 * from two Moser query subjects is rejected too.
	 */
	void throwExceptionIfExpressionSpansMultipleSources(IXQEQueryNode expr,MoserMetadataConnection moserMDConnection, EXPRTYPE type)
	{
	    MDSource mdSource = null;
	    IXQEQueryNode[] projectionBoundIDs = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        for(IXQEQueryNode boundID: projectionBoundIDs)
        {
            IMetadata md = ((V5BoundModelIdentifier) boundID).getMetadata();
            if(mdSource==null)
                mdSource = getMDSourceOfMetadataObject(moserMDConnection, md);
            else
            if(!mdSource.equals(getMDSourceOfMetadataObject(moserMDConnection, md)))
            {
            	if (type == EXPRTYPE.DATAITEM)
                    throw new XQERuntimeException(XQEMessageKeys.PLN_CalcsSpanMDSources);
            	else
                    throw new XQERuntimeException(XQEMessageKeys.PLN_FiltersSpanMDSources);
            }
            	
        }
	}
	
	/**
	 * Objects on the Moser connection, or with no connection, are keyed by the unique name of the
	 * query subject or shortcut itself. For a query item the key is its parent query subject's
	 * name, so all items of one subject share a source. Package objects are keyed by model path
	 * and named by package name, or by the model path when the package name is null.
	 */
	private MDSource getMDSourceOfMetadataObject(MoserMetadataConnection moserMDConnection,
            IMetadata md) {
        MetadataConnection metadataConnection = md.getConnection();
        if(metadataConnection==null || metadataConnection instanceof MoserMetadataConnection)//Moser objects are identified by their query subject's unique name
        {
        	String idAndName;
        	if((md instanceof IQuerySubject) || (md instanceof IShortcut))
        		idAndName = md.getV5UniqueName();
        	else
        		idAndName = ((IQueryItem)md).getQuerySubject().getV5UniqueName(); // give querity's parent qs name as signature.
        	return new MDSource(idAndName, idAndName);
        }
        else
        {
        	String modelPath = metadataConnection.getModelPath();
        	String name = metadataConnection.getPackageName();
        	if(name==null)//Default name to modelpath
        		name = metadataConnection.getModelPath();

        	return new MDSource(modelPath, name);
        }
    }

	/**
	 * Returns true only if at least one identifier comes from a package and the identifiers fall
	 * into two or more distinct sources by ID. Example: two items of Moser subject [S] plus one
	 * from package model path P give sources {[S], P}, size 2, so the result is true. Items from
	 * two Moser subjects alone give false.
	 */
	boolean queryFromMultipleSourcesInvolvingPackage(MoserMetadataConnection mdMoser, V5Query v5Query)
	{
		IXQEQueryNode[] allBoundID = v5Query.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		Set<MDSource> sources = new TreeSet<MDSource>();
		boolean somethingFromPackage = false;
		for(IXQEQueryNode b : allBoundID)
		{
			V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) b; 
			if(isFromPackage(mdMoser, v5BoundID.getMetadata()))
				somethingFromPackage = true;
			sources.add(getMDSourceOfMetadataObject(mdMoser, v5BoundID.getMetadata()));
		}
		return somethingFromPackage && sources.size() > 1;
	}
    
}

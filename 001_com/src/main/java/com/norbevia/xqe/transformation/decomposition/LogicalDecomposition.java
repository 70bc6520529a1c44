package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.util.LoopDetectionChain;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Transformation that stamps "isTabular", "isRelStyle" and PROP_QRD_DECOMPOSED on each V5Query
 * reached from a query result definition, following clones, query references, set and join
 * operands and two-part names in detail filters.
 */
public final class LogicalDecomposition extends Transformation{

	/**
	 * Property name used on both the QRD node and each V5Query; a non-null value means that node
	 * is done.
	 */
	public static final String PROP_QRD_DECOMPOSED = "qrdDecomposed";
	
	public LogicalDecomposition() {
		super();
		mName = "Logical Decomposition."; //$NON-NLS-1$
		// Runs in two passes of the library, 4 and 20, so queries that later passes add or rewrite
		// can be stamped too.
		mPassNumbers = new int[]{LogicalDecompositionTransformationLibrary.V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER,
				LogicalDecompositionTransformationLibrary.V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER2};
		mTypes = new int[]{V5NodeTypeEnum.QUERYRESULTDEFINITION};
	}
	
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment environment) {
		V5Query query = null;
		// Get the V5Query being referenced by the QRD from the V5QuerySet the QRD belongs to. 
		V5QuerySet querySet = (V5QuerySet) targetNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		V5QueryResultDefinition qrd = (V5QueryResultDefinition) targetNode;
		query = querySet.getV5Query(qrd.getRefQueryProperty());

		// Decompose the current query. 
		LoopDetectionChain ldc = new LoopDetectionChain();
		// Both flags start true, meaning tabular and relational style, and only the branches of
		// decompose turn them off.
		boolean[] twoFlags = {true, true};
		decompose(querySet, query, ldc, twoFlags);

		// If the QRD has more than one report of the query (and this is not a get-parameters request),
		// the query is marked as not tabular. 
		if (!environment.getRequestEnvironment().isGetParametersRequest() && 
				qrd.getNumberChildrenOfType(V5NodeTypeEnum.EDGE) > 1) {	
			// Overrides the flag that decompose just stamped, so it must run after the decompose
			// call.
			query.setPropertyValue( "isTabular", false);
		}

		// Set the QRD to be decomposed already - this will fail the decomposition condition and make sure
		// that we do not decompose multiple times. 
		targetNode.setPropertyValue( PROP_QRD_DECOMPOSED, true);
	}

	/**
	 * Writes the outcome for query into twoFlags, which the caller owns; every nested call gets
	 * its own fresh array except the clone path, which shares the caller's array on purpose.
	 */
	private void decompose(V5QuerySet querySet, V5Query query, LoopDetectionChain ldc, boolean[] twoFlags) {
		PlanningEnvironment env = (PlanningEnvironment) querySet.getPlanningEnvironment();
		MetadataConnectionContext mc = null;
		try {
			// A metadata connection context is pushed for this query and closed in finally on
			// every exit, including early returns and thrown errors.
			mc = env.pushMetadataConnectionContext(query);
			// If we already decomposed the query, get the flags from there and return 
			if (query.getPropertyValue(PROP_QRD_DECOMPOSED ) != null) {
				Boolean flag1 = query.getBooleanPropertyValue("isTabular");
				Boolean flag2 = query.getBooleanPropertyValue("isRelStyle");
				if (flag1 != null) twoFlags[0] = flag1.booleanValue();
				if (flag2 != null) twoFlags[1] = flag2.booleanValue();
				return;
			}
	
			// Check whether the V5Query is a clone of another query. 
			V5Query origQuery = query.getOriginalV5Query();
	
			// If we have an original query (not ourselves) then we are a clone. 
			if (origQuery != query) {
				// Recursively call decompose on the original query, but make sure we use the parent queryset
				// of the original query, not the current query's queryset. 
				decompose((V5QuerySet) origQuery.getAncestorOfType(V5NodeTypeEnum.QUERYSET), origQuery,ldc, twoFlags);
	
				// twoFlags now holds the results for the original query; copy them onto this query. 
				query.setPropertyValue( "isTabular", twoFlags[0]);
				query.setPropertyValue( "isRelStyle", twoFlags[1]);
				query.setPropertyValue( PROP_QRD_DECOMPOSED, true);
	
				// Returns before ldc.push, so a clone never enters the loop chain itself; its
				// original does.
				return;
			}
	
			String currentQueryName = query.getV5QueryName();
	
			// push fails when the name is already on the chain, which means the queries reference
			// one another in a cycle.
			if (!ldc.push(currentQueryName)) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInQuery, ldc.serialize());
			}
	
			V5Source source = (V5Source) query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
			boolean hasQueryChild = true;
			// No source children, or one child of type 1007 (which the switch below treats as not
			// tabular and not relational), both take the path without a source operation.
			if (source.getNumberChildren() == 0) {
				hasQueryChild = false;
			} else if(source.getNumberChildren() == 1) {
				IXQEQueryNode child= source.getChildren()[0]; 
				if(child.getType()==OLAPNodeTypeEnum.MDX_FROM_CUBE) {
					hasQueryChild = false;
				}
			}
			if (!hasQueryChild) {
	
				// Without a source operation, the flags come from the referenced queries if any,
				// otherwise from the model's data sources.
				Set<String> queryRefStrs = source.getReferencedQueries();
				if (queryRefStrs != null) {			
					Iterator it = queryRefStrs.iterator();
					while (it.hasNext()) {
						String queryRefStr = (String) it.next();
						V5Query refQuery = querySet.getV5Query(queryRefStr);
						if (refQuery != null) {
							boolean[] twoChildFlags = {true, true};
							decompose(querySet, refQuery, ldc, twoChildFlags);
							// A referenced query forced from DMR to relational makes the result
							// tabular, unless this query is DMR and not forced itself.
							if (refQuery.getForcedDMRToRelational() && (!query.isDMR() || query.getForcedDMRToRelational())) {
								twoChildFlags[0] = true;
							}
							// Each referenced query can only turn the flags off, so with several
							// references any non-tabular or dimensional one decides the result.
							twoFlags[0] = twoFlags[0] && twoChildFlags[0];
							twoFlags[1] = twoFlags[1] && twoChildFlags[1];
						} else {
							// A name that does not resolve in the same query set is an error here,
							// while the switch and filter paths below pass the lookup on as it is.
							throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryRef, query.getV5QueryName(), queryRefStr);
						}
					}
				} else {
					MetadataConnection mdConnection = env.getMetadataConnection();
					if (mdConnection != null) {
						List<IModelDataSource> dataSources = mdConnection.getModelDataSources();
						// One multidimensional source, or an OLAP construct query, makes the
						// result not tabular; with no connection both flags stay as given.
						if ((dataSources.size() == 1 &&
								dataSources.get(0).isMultidimensional()) ||
								query.isOLAPConstruct()) {
							twoFlags[0] = false;
						}
						if (dataSourcesAreDimensional(dataSources) || useDimensionalMetatdata(query, dataSources)) {
							twoFlags[1] = false;
						}
					}
				}
			} else {
	
				// If we have a source, we are reading just that source
	
				IXQEQueryNode child = source.getChild(0);
				int type = child.getType();
				switch (type) {
				case OLAPNodeTypeEnum.MDX_FROM_CUBE:
	
					twoFlags[0] = false;
					twoFlags[1] = false;
					break;
	
				case V5NodeTypeEnum.SQLQUERY:
	
					// Operations of type 101016, 101018 and 101019 are tabular unless the query is
					// an OLAP construct, and are always relational style.
					twoFlags[0] = ! query.isOLAPConstruct();
					twoFlags[1] = true;
					break;
	
				case V5NodeTypeEnum.QUERYOPERATION:
	
					twoFlags[0] = ! query.isOLAPConstruct();
					twoFlags[1] = true;
	
					// Decompose each referenced query as well
					IXQEQueryNode[] v5QueryRefs = child.getChildrenOfType(V5NodeTypeEnum.QUERYREF);
					for (int i = 0; i < v5QueryRefs.length; i++) {
						// The flags of these child calls are not used; the calls only make sure
						// the referenced queries are stamped as well.
						String queryName = (String)(v5QueryRefs[i].getPropertyValue("refQuery"));
						boolean[] twoChildFlags = {true, true};
						decompose(querySet, querySet.getV5Query(queryName), ldc, twoChildFlags);
					}
					break;
	
				case V5NodeTypeEnum.JOINOPERATION:
	
					twoFlags[0] = ! query.isOLAPConstruct();
					twoFlags[1] = true;
	
					// Decompose each join operand query as well
					IXQEQueryNode[] v5JoinOperands = child.getChildrenOfType(V5NodeTypeEnum.JOIN_OPERAND);
					Set<String> joinOperandNames = new HashSet();
					for (int i = 0; i < v5JoinOperands.length; i++) {
						String queryName = (String)(v5JoinOperands[i].getPropertyValue("queryRef"));
						joinOperandNames.add(queryName);
						boolean[] twoChildFlags = {true, true};
						decompose(querySet, querySet.getV5Query(queryName), ldc, twoChildFlags);
					}
	
					// Other referenced queries are not join operand children,
					// however we can get them from the source.
					Set<String> queryRefs = source.getReferencedQueries();
					// Referenced queries that are not join operands still need stamping; names
					// already handled as operands are skipped.
					Iterator<String> it = queryRefs.iterator();
					while (it.hasNext()) {
						String queryRef = it.next(); 
						if(!joinOperandNames.contains(queryRef)) {
							boolean[] twoChildFlags = {true, true};
							decompose(querySet, querySet.getV5Query(queryRef), ldc, twoChildFlags);
						}
					}
					break;
	
				case V5NodeTypeEnum.MDXQUERY:
	
					twoFlags[0] = false;
					twoFlags[1] = true;
					break;
				}
			}
	
			if (query.hasChildOfType(V5NodeTypeEnum.DETAILFILTER)) {
				// Decompose other queries referenced by two-part data item names in the detail filters
				IXQEQueryNode[] detailFilters = query.getV5DetailFilters();
				for (IXQEQueryNode detailFilter:detailFilters){
					IXQEQueryNode[] dataItems = detailFilter.getDescendantsOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE},true);
					for(IXQEQueryNode dataItem:dataItems){
						V5BoundMultiPartIdentifier di = (V5BoundMultiPartIdentifier)dataItem;
						String[] parts = di.getNameParts();
						// Only names of exactly two parts count, where the first part is taken as
						// a query name; the query's own name is skipped to avoid recursing into
						// itself.
						if(parts.length==2){
							String diQueryName=parts[0];
							V5Query v5query = querySet.getV5Query(diQueryName);
							if(v5query!=null && !diQueryName.equals(currentQueryName)){
								boolean[] twoChildFlags = {true, true};
								decompose(querySet, v5query, ldc, twoChildFlags);
							}
						}
					}
				}
			}
			// Stamp the decomposition flags on the query. 

			query.setPropertyValue( "isTabular", twoFlags[0]);
			query.setPropertyValue( "isRelStyle", twoFlags[1]);
			query.setPropertyValue( PROP_QRD_DECOMPOSED, true);

			// Popped only on the normal path; when an exception is thrown, the chain keeps its
			// entries.
			ldc.pop();
		}finally {
			if (mc != null) {
				mc.close();
			}
		}
	}

	/**
	 * An empty list counts as not dimensional; otherwise every source has to be multidimensional.
	 */
	protected boolean dataSourcesAreDimensional(List<IModelDataSource> dataSources) {
		if (dataSources.isEmpty()) return false;
		for (IModelDataSource src : dataSources) {
			if (!src.isMultidimensional()) return false;
		}
		return true;
	}

	/**
	 * True when any bound metadata of the query is OLAP and in DMR context, or is an OLAP query
	 * item; when the query has bound metadata, the data sources are never checked.
	 */
	protected boolean useDimensionalMetatdata(V5Query query, List<IModelDataSource> dataSources) {
		int[] types = {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME,V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER,V5ExpNodeTypeEnum.V5_EXP_PARAMETER};
		IXQEQueryNode[] metadataObjs = query.getDescendantsOfTypes(types, false);
		for (IXQEQueryNode aMetadata : metadataObjs) {
			IMetadata metadata = ((V5BoundToMetadata)aMetadata).getMetadata();
			if (metadata == null) {
				continue;
			}
			if ( (MetadataType.isOLAP(metadata) && query.isDMRInQueryContext(metadata)) || V5QueryNode.queryItemIsOLAP(metadata))  {  
				return true;
			}
		}
		if (metadataObjs.length > 0) {
			// If we have metadata then we have already determined DMR or not above.
			return false;
		}
		if (dataSources.isEmpty()) return false;
		
		IModelDataSource aDimensionalSource = null;
		for (IModelDataSource src : dataSources) {
			if (src.isMultidimensional()) {
				aDimensionalSource = src;
				break;
			}
		}
		
		// A multidimensional data source only counts when the query is an OLAP construct.
		return aDimensionalSource != null && query.isOLAPConstruct();
	}

	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment) {
		// Nodes that already carry PROP_QRD_DECOMPOSED are skipped, so each QRD is handled once
		// across both passes.
		return (node.getPropertyValue( PROP_QRD_DECOMPOSED ) == null);
	}
}

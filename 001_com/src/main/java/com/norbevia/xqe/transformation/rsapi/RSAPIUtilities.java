/*
 * Converts the data items of a V5 query into RSAPI data items for rowsets. It first finds the V5
 * query that a result definition or dataset names, then builds one RSAPIDataItem per data item
 * reference, carrying name, label, solve order, model reference, format, data type, usage, a
 * constant flag and the link parameter. Usage comes from a recursive walk of the item's expression
 * tree: the walk descends first children to the first simple node, dispatches on its category, and
 * merges two operands with the rule fact over attribute over identifier. Model references come
 * from bound model identifiers, or failing that from bound member unique names, with a per-call
 * cache and a loop-detection chain. The step order in copyDataItemInfo matters, because later
 * steps read what earlier steps set on the RSAPIDataItem.
 */
package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.CurrencyCodeType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberRollupType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.ParentLevelNumberType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.QueryItemModelIDType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers only; holds no state between calls.
 */
public final class RSAPIUtilities {
	
	// Property names
	public static final String XMDX_NODE_ID = "xmdxNodeId";

	/**
	 * Passed as propertyType to addPropertiesToRowset. This value reads the edge rowset from the
	 * node itself and fills its ref data item properties. Any other value, such as
	 * GROUP_BODY_PROPERTIES, reads the rowset from the node's parent and fills group body
	 * properties.
	 */
	public static final int REF_DATA_ITEM_PROPERTIES = 1;
	public static final int GROUP_BODY_PROPERTIES = 2;

	/**
	 * Key of an explicit usage on a data item. Only the exact strings "attribute", "identifier"
	 * and "fact" map to a known RSAPIUsage; anything else becomes UNKNOWN.
	 */
	public static final String PROP_USAGE = "usage";
	/**
	 * Key read from calculation nodes in resolveCalculationUsage. It takes precedence over
	 * resolving usage from the calculation's operands.
	 */
	public static final String PROP_FDS_USAGE = "fdsUsage";
	/**
	 * Key stamped on each V5DataItemRef by transferV5DataItemsToRSAPIRowset and read back,
	 * defaulting to false, when the RSAPIDataItem is built.
	 */
	public static final String PROP_USE_MODEL_LABELS_FOR_INDIRECT_MODELREFS = "useModelLabelsForIndirectModelRefs";

	/**
	 * Private so the class cannot be instantiated.
	 */
	private RSAPIUtilities() {
	}

	/**
	 * Walks up to the query result definition ancestor for its refQuery name, then scans the
	 * queries under the query set ancestor for the one with that name. Returns null when none
	 * matches. Both ancestors must exist, and refQuery and every scanned query name must be
	 * non-null, since compareTo is called on them.
	 */
	public static V5Query findAssociatedQuery(IXQEQueryNode node) {
		IXQEQueryNode qrd = node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
		String refQueryName = (String)qrd.getPropertyValue("refQuery");

		IXQEQueryNode querySet = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		IXQEQueryNode[] queries = querySet.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);

		IXQEQueryNode query = null;
		// Linear scan in document order; the first query with a matching name wins, so later
		// duplicates are ignored.
		for(int j=0; j < queries.length; j++) {
			String queryName = (String)queries[j].getPropertyValue("name");
			if (queryName.compareTo(refQueryName) == 0) {
				query = queries[j];
				break;
			}
		}
		return (V5Query)query;
	}
		
	/**
	 * Same name lookup as findAssociatedQuery, but the query name comes from the RSAPIDataset
	 * itself. The query set ancestor's xmdxNodeId is also propagated onto the matched query when
	 * the query lacks its own.
	 */
	public static V5Query findQueryAssociatedWithDataset( IXQEQueryNode datasetNode ) {
		String refQueryName = ((RSAPIDataset) datasetNode).getRefQueryName();

		IXQEQueryNode querySet = datasetNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		IXQEQueryNode[] queries = querySet.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);

		IXQEQueryNode query = null;
		for(int i = 0; i < queries.length; i++) {
			String queryName = (String) queries[i].getPropertyValue("name");
			if (queryName.compareTo(refQueryName) == 0) {
				query = queries[i];
				break;
			}
		}

		//If we were just now getting a handle on the query node (and we got one) then we need to pick up the node id property in case we don't already have it
		if ((query != null) && (query.getPropertyValue(XMDX_NODE_ID) == null) && (querySet != null)) {
			Object parentNode = querySet.getPropertyValue(XMDX_NODE_ID);
			// The id is copied only when the query set carries one, and an id already on the query
			// is never overwritten.
			if (parentNode != null) {
				query.setPropertyValue(XMDX_NODE_ID, parentNode);
			}
		}

		return (V5Query)query;
	}
	
	/**
	 * Converts each data item reference in order, so rowset position i always corresponds to
	 * dataItemRefs[i]. A null array leaves the rowset untouched. The query's selection and
	 * useModelLabels flag are read once and shared by every item.
	 */
	public static void transferV5DataItemsToRSAPIRowset(V5Query v5Query, IXQEQueryNode[] dataItemRefs, RSAPIRowset rsapiRowset, boolean listReport) {
		V5Selection selection = v5Query.getV5Selection();
		Boolean useModelLabelsForIndirectModelRefs = v5Query.getUseModelLabelsForIndirectModelRefs();
		
		if (dataItemRefs != null) {
			for(int i=0; i < dataItemRefs.length; i++) {
				V5DataItemRef v5DataItemRef = (V5DataItemRef)dataItemRefs[i];
				// Must be set before conversion, because the single-item overload reads this
				// property back from the ref to fill the RSAPIDataItem.
				v5DataItemRef.setPropertyValue(RSAPIUtilities.PROP_USE_MODEL_LABELS_FOR_INDIRECT_MODELREFS, useModelLabelsForIndirectModelRefs);
				rsapiRowset.setDataItem(i, RSAPIUtilities.transferV5DataItemToRSAPIDataItem(v5DataItemRef, selection, listReport));
			}
		}
	}
	
	/**
	 * Builds the item by referenced name, then copies the useModelLabels flag, which is treated as
	 * false when the property is absent. Finally it stores the new RSAPIDataItem on the ref under
	 * RSAPIRefDataItem so later passes can find it from the V5 node.
	 */
	public static RSAPIDataItem transferV5DataItemToRSAPIDataItem(V5DataItemRef v5DataItemRef, V5Selection v5Selection, boolean listReport) {

		RSAPIDataItem result = RSAPIUtilities.transferV5DataItemToRSAPIDataItem((String)v5DataItemRef.getPropertyValue("refDataItem"), v5Selection, listReport);
		result.setUseModelLabelsForIndirectModelRefs(v5DataItemRef.getBooleanPropertyValue(RSAPIUtilities.PROP_USE_MODEL_LABELS_FOR_INDIRECT_MODELREFS, Boolean.FALSE));
		//Link the corresponding RSAPIDataItem to the V5DataItemRef
		v5DataItemRef.setPropertyValue("RSAPIRefDataItem", result);
		
		return result;
	}
	
	/**
	 * The name must resolve to a data item in the selection, because the result of
	 * getDataItemByRefName is dereferenced by copyDataItemInfo without a null check.
	 */
	public static RSAPIDataItem transferV5DataItemToRSAPIDataItem(String v5RefDataItemName, V5Selection v5Selection, boolean listReport) {
		RSAPIDataItem rsAPIDataItemRef = new RSAPIDataItem();
		rsAPIDataItemRef.setName(v5RefDataItemName);

		V5DataItem v5DataItem = v5Selection.getDataItemByRefName(v5RefDataItemName);
		copyDataItemInfo(v5DataItem, rsAPIDataItemRef, listReport);
		
		return rsAPIDataItemRef;
	}

	/**
	 * Fills every RSAPI attribute from one V5 data item in a fixed order, where later steps depend
	 * on earlier ones. copyMetadataInfo sets the model reference that copyFormatInfo reads.
	 * assignDataItemType may replace that reference and sets the data type. assignDataItemUsage
	 * then reads that data type.
	 */
	private static void copyDataItemInfo(V5DataItem v5DataItem, RSAPIDataItem rsAPIDataItem, boolean listReport) {
		// A missing solveOrder leaves the RSAPIDataItem's own default in place.
		Integer solveOrder = (Integer)v5DataItem.getPropertyValue("solveOrder");
		if (solveOrder != null) {
			rsAPIDataItem.setSolveOrder(solveOrder);
		}

		String label = getLabelFromDataItem(v5DataItem);
		if (label != null) {
			rsAPIDataItem.setLabel(label);
		}

		copyMetadataInfo(v5DataItem, rsAPIDataItem);

		boolean isDirectModelRef = getIsDirectModelReference(v5DataItem, rsAPIDataItem);
		rsAPIDataItem.setDirectModelReference(isDirectModelRef);

		boolean isIndirectModelRef = getIsIndirectModelReference(v5DataItem, rsAPIDataItem);
		rsAPIDataItem.setIndirectModelReference(isIndirectModelRef);

		// Runs before assignDataItemType, so the format is chosen from the model reference found
		// by copyMetadataInfo, not from any reference set later by setDataItemModelReference.
		copyFormatInfo(v5DataItem, rsAPIDataItem, isDirectModelRef);
		assignDataItemType(v5DataItem, rsAPIDataItem, listReport);
		
		// Runs after assignDataItemType, so it sees the model reference as possibly replaced by
		// setDataItemModelReference. Only measure wrappers with a resolved regular aggregate
		// record a resolved aggregate type.
		if (isDirectModelRef) {
			IMetadata meta = rsAPIDataItem.getModelReference();
			if (meta != null && meta instanceof MeasureWrapper) {
				AggregateTypeEnum aggr = ((MeasureWrapper) meta).getResolvedRegularAggregate();
				if (aggr != null) {
					rsAPIDataItem.setResolvedAggregateType(aggr.getModelName());
				}
			}
		}

		// Must follow assignDataItemType: an item typed as MEMBERTYPE gets IDENTIFIER usage
		// without inspecting its expression.
		assignDataItemUsage(v5DataItem, rsAPIDataItem, listReport);
        setDataItemIsConstant( v5DataItem, rsAPIDataItem );
        rsAPIDataItem.setPreserveMetadata(v5DataItem.getPropPreserveMetadata());
        
        // place parameter under the query item
        Parameter linkParameter = (Parameter) v5DataItem.getPropertyValue( "linkParameter" );
		if ( linkParameter != null )
		{
			rsAPIDataItem.setLinkParam(linkParameter);
		}
	}

	/**
	 * Returns the item's own label if present. Otherwise, when the expression's first child is a
	 * reference to another data item, it recurses into that item unless that item carries any
	 * isLabelFromModel value. For example, A := [B] with B labelled "Sales" gives A the label
	 * "Sales". The result is null when no explicit label is found along the chain.
	 */
	private static String getLabelFromDataItem(V5DataItem v5DataItem) {
		// Only pickup a label here if one is explicitly on V5DataItem.
		String label = (String)v5DataItem.getPropertyValue("label");

		if (label == null) {
			if (v5DataItem.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
				V5BoundDataItemReference diRef = (V5BoundDataItemReference)v5DataItem.getChild(0);
				V5DataItem refDataItem = diRef.getRefDataItem();
				if ( null == refDataItem.getPropertyValue("isLabelFromModel")) {
					label = getLabelFromDataItem(refDataItem);
				}
			}
		}

		return label;
	}

	/**
	 * adjustDatatype is always called because it also sets the model reference and the model
	 * calculation ID. The computed type is stored only when the item is not a member property.
	 */
	private static void assignDataItemType(V5DataItem v5DataItem, RSAPIDataItem rsAPIDataItem, boolean listReport) {
		IDataType dType = adjustDatatype( v5DataItem,  rsAPIDataItem, listReport);
		if (!rsAPIDataItem.isMemberProperty()) {
			rsAPIDataItem.setDataType(dType);
		}
	}

	/**
	 * Usage precedence: module calculations are UNKNOWN; MEMBERTYPE items are IDENTIFIER; an
	 * explicit usage property comes next; otherwise the usage is resolved from the expression's
	 * root node.
	 */
	private static void assignDataItemUsage(V5DataItem v5DataItem, RSAPIDataItem rsAPIDataItem, boolean listReport) {
		RSAPIUsage usage;

		if (v5DataItem.isModuleCalculation()) {
			usage = RSAPIUsage.UNKNOWN;
		} else {
			if (rsAPIDataItem.getDataType() == MemberType.MEMBERTYPE) {
				usage = RSAPIUsage.IDENTIFIER;
			} else {
				String usagePropFromDataItem = (String)v5DataItem.getPropertyValue(RSAPIUtilities.PROP_USAGE);
				if (usagePropFromDataItem != null) {
					usage = convertUsageStringToRSAPIUsage(usagePropFromDataItem);
				} else {
					IXQEQueryNode node = v5DataItem.getChild(0); // Get root node of expression.
					usage = resolveExpressionUsage(node, listReport);
				}

			}
		}

		rsAPIDataItem.setUsage(usage);
	}

	/**
	 * Descends first children to the first simple node, then picks a usage by its category in the
	 * order of the branches below. Several branches recurse: into referenced data items, aggregate
	 * operands, case branches and operands combined by resolveUsageByRules. A null node, or one
	 * whose first-child chain ends without a simple node, yields UNKNOWN.
	 */
	public static RSAPIUsage resolveExpressionUsage(IXQEQueryNode node, boolean listReport) {
		//Determine the usage based on the first value node of the expression
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;

		// Wrapper nodes are skipped by always following the first child, so only the leftmost
		// operand of a non-simple node is examined here.
		while (node != null && !node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			node = node.getChild(0);
		}

		if (node == null) {
			usage = RSAPIUsage.UNKNOWN;
		}
		else if ((node.getTypeObject().intValue() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) || (node.getTypeObject().intValue() == V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN)) {
			usage = RSAPIUsage.ATTRIBUTE;
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION)) {
			usage = resolveAggregateFunctionUsage(node, listReport);
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) || (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME))) {
			// Both kinds of bound node are resolved from their metadata object, so a
			// measure-dimension member becomes FACT while other dimensional objects become
			// IDENTIFIER.
			usage = resolveBoundItemUsage(node, listReport);
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)) {
			// An explicit usage on the referenced item wins; otherwise that item's own expression
			// is resolved.
			V5DataItem dataItem = ((V5BoundDataItemReference)node).getRefDataItem();
			String usagePropFromDataItem = (String)dataItem.getPropertyValue(RSAPIUtilities.PROP_USAGE);
			if (usagePropFromDataItem != null) {
				usage = convertUsageStringToRSAPIUsage(usagePropFromDataItem);
			} else {
				usage = resolveExpressionUsage(dataItem.getChild(0), listReport);
			}
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET) || (node.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER))) {
			// A member function on the measures dimension is a calculated measure
			boolean calculatedMeasure = false;
			// Only member functions are checked for the measures dimension; any other set or
			// member node is IDENTIFIER. A member function whose dimension is null is also
			// IDENTIFIER.
			if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
				IDimension dimension = MetadataUtil.getDimension(((V5MemberFunction)node).getMetadata());
				calculatedMeasure = (dimension != null) && dimension.isMeasuresDimension();
			}
			if (calculatedMeasure) {
				usage = RSAPIUsage.FACT;
			} else {
				usage = RSAPIUsage.IDENTIFIER;
			}
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
			usage = RSAPIUsage.FACT;
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN)) {
			usage = RSAPIUsage.FACT;
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP)) {
			IDataType dt = ((V5ValueExpression)node).getDataType();
			// A numeric value expression is a fact unless it is a concatenation. For example, a +
			// b over numbers is FACT, while a string concatenation falls through to the operand
			// rules.
			if ( (dt != null) && (dt.isNumeric()) && (((V5ValueExpression)node).getSubType() != V5ValueExpression.SUBTYPE_CONCATENATE) ){
				usage = RSAPIUsage.FACT;
			}
			else {
				// We now have a Special Reference node in v5Exp so we need to resolve its usage as follows.
				// If specialreference has two children (left and right) then resolve usage by applying rules.
				// If it has one child, resolve based on its usage.
				if (node.getNumberChildren() == 1) {
					usage = resolveUsageByRules(node.getChild(0), null, listReport);
				} else {
					// Only the first two children are combined even if the node has more.
					usage = resolveUsageByRules(node.getChild(0), node.getChild(1), listReport);
				}
			}
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
			usage = resolveCalculationUsage(node, listReport);
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE)) {
			// A case-when clause takes its usage from its second child.
			usage = resolveExpressionUsage(node.getChild(1), listReport);
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE)) {
			usage = RSAPIUsage.UNKNOWN;
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE)) {
			// Handled like a bound data item reference: an explicit usage on the referenced item
			// wins, else its expression is resolved.
			V5DataItem dataItem = ((V5BoundQueryItemReference)node).getRefDataItem();
			String usagePropFromDataItem = (String)dataItem.getPropertyValue(RSAPIUtilities.PROP_USAGE);
			if (usagePropFromDataItem != null) {
				usage = convertUsageStringToRSAPIUsage(usagePropFromDataItem);
			} else {
				usage = resolveExpressionUsage(dataItem.getChild(0), listReport);
			}
		}
		else {
			usage = RSAPIUsage.UNKNOWN;
		}
		return usage;
	}

	/**
	 * Combines two operand usages. An UNKNOWN side defers entirely to the other side, so the
	 * result can still be UNKNOWN. The right side is evaluated only when the left is known. A null
	 * node2 resolves to UNKNOWN, so a one-operand call returns the left usage. For example,
	 * ATTRIBUTE and IDENTIFIER give ATTRIBUTE, and FACT with anything known gives FACT.
	 */
	private static RSAPIUsage resolveUsageByRules(IXQEQueryNode node1,
			IXQEQueryNode node2, boolean listReport) {

		RSAPIUsage leftUsage = resolveExpressionUsage(node1, listReport);
		if (leftUsage == RSAPIUsage.UNKNOWN) {
			return  resolveExpressionUsage(node2, listReport);
		}

		RSAPIUsage rightUsage = resolveExpressionUsage(node2, listReport);
		if (rightUsage == RSAPIUsage.UNKNOWN) {
			return leftUsage;
		}

		/**
		 * Define usage by the following rules
			Fact	+	Fact		=	Fact
			Fact	+	Attribute	=	Fact
			Fact	+	Identifier	=	Fact
			Attribute	+	Attribute	=	Attribute
			Attribute	+	Identifier	=	Attribute
			Identifier	+	Identifier	=	Identifier
		 */
		if (leftUsage == RSAPIUsage.FACT || rightUsage == RSAPIUsage.FACT ) {
			return RSAPIUsage.FACT;
		}
		else if (leftUsage == RSAPIUsage.ATTRIBUTE || rightUsage == RSAPIUsage.ATTRIBUTE ) {
			return RSAPIUsage.ATTRIBUTE;
		}
		else if (leftUsage == RSAPIUsage.IDENTIFIER || rightUsage == RSAPIUsage.IDENTIFIER ) {
			return RSAPIUsage.IDENTIFIER;
		}
		else
			return RSAPIUsage.FACT;
	}

	/**
	 * Calculation nodes are split by kind. In-range uses its first child. If-expressions combine
	 * children 1 and 2 and fall back to child 0 only when both are UNKNOWN. Case expressions go by
	 * subtype. Anything else uses the fdsUsage property if present, else its operands: none gives
	 * UNKNOWN, one is resolved directly, and two or more combine the first two.
	 */
	private static RSAPIUsage resolveCalculationUsage(IXQEQueryNode node, boolean listReport) {
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;
		if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP)) {
			usage = resolveExpressionUsage(node.getChild(0), listReport);
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_IF_EXP)) {
			//Resolve usage on the then and else clauses; only use the if clause if both are unknown.
			RSAPIUsage ifThenElseUsage = resolveUsageByRules(node.getChild(1), node.getChild(2), listReport);
			if (ifThenElseUsage == RSAPIUsage.UNKNOWN) {
				usage = resolveExpressionUsage(node.getChild(0), listReport);
			} else {
				usage = ifThenElseUsage;
			}
		}
		else if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_CASE_EXP)) {
			// Non-simple case subtypes are all treated as searched cases.
			if ( ((V5CaseExpression)(node)).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE) {
				usage = resolveSimpleCaseExpressionUsage(node, listReport);
			} else {
				usage = resolveSearchCaseExpressionUsage(node, listReport);
			}
		}
		else {
			//check for fdsUsage at first
			String fdsUsage = (String)node.getPropertyValue(RSAPIUtilities.PROP_FDS_USAGE);
			if (fdsUsage != null) {
				usage = convertUsageStringToRSAPIUsage(fdsUsage);
			} else {
				if (node.getNumberChildren() == 0) {
					usage = RSAPIUsage.UNKNOWN;
				} else if (node.getNumberChildren() == 1) {
					usage = resolveExpressionUsage(node.getChild(0), listReport);
				} else {
					usage = resolveUsageByRules(node.getChild(0), node.getChild(1), listReport);
				}
			}
		}
		return usage;
	}

	/**
	 * When every child is a when clause there is no else, and the first when clause decides.
	 * Otherwise the first when clause is combined with the last child as the else. For example,
	 * three whens plus an else gives 4 children with 3 whens, so children 0 and 3 are combined.
	 */
	private static RSAPIUsage resolveSearchCaseExpressionUsage(IXQEQueryNode node, boolean listReport) {
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;

		if (node.getNumberChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) ==  node.getNumberChildren()) {							//There is no else clause
			usage = resolveExpressionUsage(	node.getChild(0), listReport);																//Use when clause usage
		}
		else {
			IXQEQueryNode firstWhenClause = node.getChild(0);
			IXQEQueryNode elseStatement = node.getChild(node.getNumberChildren() - 1);
			usage = resolveUsageByRules(firstWhenClause, elseStatement, listReport);
		}
		return usage;
	}

	/**
	 * Child 0 is not a when clause, so it is excluded from the count. With no else, child 1, the
	 * first when clause, decides. Example: child 0, two whens and an else make 4 children; 2 is
	 * not 3, so children 1 and 3 are combined.
	 */
	private static RSAPIUsage resolveSimpleCaseExpressionUsage(IXQEQueryNode node, boolean listReport) {
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;

		if (node.getNumberChildrenOfType(V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) ==  node.getNumberChildren() - 1) {					//There is no else clause
			usage = resolveExpressionUsage(node.getChild(1), listReport);														//Use expression usage
		}
		else {
			IXQEQueryNode firstWhenClause = node.getChild(1);
			IXQEQueryNode elseStatement = node.getChild(node.getNumberChildren() - 1);
			usage = resolveUsageByRules(firstWhenClause, elseStatement, listReport);
		}
		return usage;
	}

	/**
	 * Outside list reports, an aggregate placed directly under an expression or data item is FACT
	 * only when it is a member analytic function other than rank; every other such aggregate is
	 * IDENTIFIER. In list reports, or when nested deeper, the subtype decides: extremes, first and
	 * last pass through the operand's usage, and all other subtypes are FACT.
	 */
	private static RSAPIUsage resolveAggregateFunctionUsage(IXQEQueryNode node, boolean listReport) {
	    //Outside list reports, aggregate functions directly under a data item or data item ref
	    // are either facts or member sets
	    if (!listReport && node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION)) {
	        if (node.getParent().getType() == V5NodeTypeEnum.EXPRESSION || node.getParent().getType() == V5NodeTypeEnum.DATAITEM) {
	            if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN) && (((V5SimpleNode)node).getSubType() != V5AggregateFunctionSubtype.SUBTYPE_RANK) ) {
	                return RSAPIUsage.FACT;
	            }
	            else {
	                return RSAPIUsage.IDENTIFIER;
	            }
	        }
	    }

		// Reached only in list reports or when the aggregate's parent is neither an expression nor
		// a data item.
		int subType = ((V5AggregateFunction)node).getSubType();
		switch (subType) {
		case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
		case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
		case V5AggregateFunctionSubtype.SUBTYPE_FIRST:
		case V5AggregateFunctionSubtype.SUBTYPE_LAST:
		case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MAX:
		case V5AggregateFunctionSubtype.SUBTYPE_RUNNING_MIN:
			return resolveExpressionUsage(node.getChild(0), listReport);

		default:	//Everything else is a fact.
			return RSAPIUsage.FACT;
		}
	}

	/**
	 * The node must be a V5BoundToMetadata with non-null metadata, since resolveMetadataUsage
	 * dereferences it.
	 */
	private static RSAPIUsage resolveBoundItemUsage(IXQEQueryNode node, boolean listReport) {
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;
		V5BoundToMetadata boundItem = (V5BoundToMetadata)node;
		IMetadata metadata = boundItem.getMetadata();
		usage = resolveMetadataUsage(metadata);
		return usage;
	}

	/**
	 * Dimension, hierarchy, level and member objects are IDENTIFIER, or FACT when they belong to
	 * the measures dimension. Query items use their own usage string. Every other metadata type is
	 * UNKNOWN. The metadata must be non-null.
	 */
	public static RSAPIUsage resolveMetadataUsage(IMetadata metadata) {
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;
		MetadataType metadataType = metadata.getObjectType();
		if ((metadataType == MetadataType.DIMENSION) || (metadataType == MetadataType.HIERARCHY) || (metadataType == MetadataType.LEVEL) || (metadataType == MetadataType.MEMBER))
		{
			usage = RSAPIUsage.IDENTIFIER;

			boolean isMeasureDimension = false;
			IDimension dimension = MetadataUtil.getDimension(metadata);
			if (dimension != null) {
				isMeasureDimension = dimension.isMeasuresDimension();
			}

			if (isMeasureDimension) {
				usage = RSAPIUsage.FACT;
			}
		} else if (metadataType == MetadataType.QUERY_ITEM) {
			String queryItemUsage = ((IQueryItem)metadata).getUsage();
			usage = convertUsageStringToRSAPIUsage(queryItemUsage);
		}
		return usage;
	}

	/**
	 * Case-sensitive exact match, so "Fact" or " fact" map to UNKNOWN, as does null.
	 */
	public static RSAPIUsage convertUsageStringToRSAPIUsage(String usageString ) {
		RSAPIUsage usage = RSAPIUsage.UNKNOWN;
		if (usageString != null) {
			if (usageString.compareTo("attribute") == 0) {
				usage = RSAPIUsage.ATTRIBUTE;
			} else if (usageString.compareTo("identifier") == 0) {
				usage = RSAPIUsage.IDENTIFIER;
			} else if (usageString.compareTo("fact") == 0) {
				usage = RSAPIUsage.FACT;
			} 
		}
		return usage;
	}
	
	/**
	 * Finds the node that names the model object and records it on the RSAPI item. An aggregate is
	 * replaced by its first operand. A value() over a one-member tuple uses that member. A chain
	 * of top, bottom, except, filter, head and drilldown functions is unwrapped through first
	 * children, and a data item reached that way is replaced by its expression root.
	 */
	private static void setDataItemModelReference(RSAPIDataItem rsAPIDataItem, IXQEQueryNode node) {
		if (node instanceof V5AggregateFunction) {
			//If we have an aggregate function, then use its child to tell us the metadata
			//	that we would like to assign to the data item
			if (node.getNumberChildren() > 0) {
				node = node.getChild(0);
			}
		}

		final int memberSetTypes[] = { V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN, V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN, V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN, V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN, V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN, V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN, V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN, V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN, V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN, V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN };

		if ((node.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN) && (node.getNumberChildren() == 1) && (node.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) && (node.getChild(0).getNumberChildren() == 1) ) {
			node = node.getChild(0).getChild(0);
		} else if (node.isOfTypes(memberSetTypes)) {
			while (node.isOfTypes(memberSetTypes)) {
				node = node.getChild(0);
			}
			if (node.getType() == V5NodeTypeEnum.DATAITEM) {
				node = node.getChild(0);
			}
		}

		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
			V5BoundModelIdentifier boundIdentifier = (V5BoundModelIdentifier)node;
			// A bound identifier directly under a module-calculation data item sets no model
			// reference or query item model ID.
			if (node.getParent().getType() != V5NodeTypeEnum.DATAITEM ||
					(! ((V5DataItem)node.getParent()).isModuleCalculation())) {
				rsAPIDataItem.setModelReference(boundIdentifier.getMetadata());
				rsAPIDataItem.setQueryItemModelId(boundIdentifier.getIdentifier());
			}
		} else if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN) {
			V5RoleValueFunction roleValue = (V5RoleValueFunction)node;
			IMetadata metadata = null;
			RoleTypeEnum roleType = roleValue.getRoleType();
			// Custom properties use the property's own metadata. Intrinsic roles with an MDX
			// keyword fall back to the role value's metadata.
			if ( roleType == RoleTypeEnum.MEMBER_CUSTOM_PROPERTY ) {
				metadata = roleValue.getPropertyMetadata();
			}
			if (metadata == null && roleType.isIntrinsic() && roleType.toMDXKeyword() != null) {
				metadata = roleValue.getMetadata();
			}
			// Null is passed when neither rule applies. When in addition the role type has no data
			// type, the item is typed from the role value and flagged as a custom property.
			rsAPIDataItem.setModelReference(metadata);
			if ( metadata == null && roleType.getDataType() == null) {
				rsAPIDataItem.setDataType(roleValue.getDataType());
				rsAPIDataItem.setIsCustomProperty(true);
			}
		}
	}

	/**
	 * Follows data item references to the base item, descends to its first simple node, and marks
	 * the RSAPI item constant only when that node is a literal. The flag is never set to false
	 * here.
	 */
	private static void setDataItemIsConstant(V5DataItem v5DataItem, RSAPIDataItem rsAPIDataItem) {
		//get flag from within the V5DataItem subtree of V5Query
		IXQEQueryNode dataItemNode = getBaseDataItemReference(v5DataItem);

		IXQEQueryNode node = dataItemNode.getChild(0);
		while (! node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			node = node.getChild(0);
		}

		if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE)) {
		    rsAPIDataItem.setIsConstant(true);
		}
	}

	/**
	 * Descends from the base item's expression to its first simple node and takes that node's data
	 * type, which is then adjusted for measures and member functions. As a side effect it sets the
	 * model reference, for non-module calculations, and the model calculation ID.
	 */
	private static IDataType adjustDatatype(V5DataItem v5DataItem, RSAPIDataItem rsAPIDataItem, boolean listReport) {
		//Find the datatype of the data item based on its first expression's child (except
		//	for certain types [e.g., aggregate function, calculation])

		IXQEQueryNode dataItemNode = getBaseDataItemReference(v5DataItem);

		IXQEQueryNode node = dataItemNode.getChild(0);
		while (! node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			node = node.getChild(0);
		}

		if (! v5DataItem.isModuleCalculation()) {
			setDataItemModelReference(rsAPIDataItem, node);
		}
		if (v5DataItem.getModelCalculationID() != null) {
		    rsAPIDataItem.setModelCalculationID(v5DataItem.getModelCalculationID());
		}

		V5SimpleNode v5Node = (V5SimpleNode)node;
		IDataType dType = v5Node.getDataType();
		IMetadata metadata = v5Node.getMetadata();

		//Check for measure
		if (metadata instanceof MeasureWrapper) {
			MeasureWrapper measure = (MeasureWrapper)metadata;
			AggregateTypeEnum aggregate = AggregateTypeEnum.valueOfV5String(measure.getV5AggregateAttribute());
			if (aggregate == AggregateTypeEnum.UNKNOWN) {
				aggregate = measure.getRegularAggregate();
				if (aggregate == AggregateTypeEnum.UNSUPPORTED) {
					String aggregateName = RQPUtilities.getDefaultAggregateNameBasedOnDataType(dType);
					aggregate = AggregateTypeEnum.valueOfV5String(aggregateName);
				}
			}

			if (!measure.getRefined()) {
				dType = aggregate.getPostAggregationDataType(dType);
			}
		}

		// A member function always discards the simple node's type. In list reports a non-measure
		// dimension gives MEMBERTYPE. Otherwise the definition type is used, MEMBERTYPE when that
		// is null, or the underlying primitive when it is a canonical property type.
		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
			dType = null;

			//In list reports, member functions on dimensions other than measures are treated as members;
			//   otherwise the data type comes from the member function's definition.
			if (listReport) {
				IDimension dimension = MetadataUtil.getDimension(((V5MemberFunction)node).getMetadata());
				// A null dimension counts as a measure here, so it falls through to the definition
				// data type.
				boolean calculatedMeasure = (dimension == null) || dimension.isMeasuresDimension();
				if (calculatedMeasure == false)
					dType = MemberType.MEMBERTYPE;
			}

			if (dType == null) {
				dType = ((V5MemberFunction)node).getDefinitionDataType();
				if (dType == null) {
					dType = MemberType.MEMBERTYPE;
				}
				else if (isCanonicalProperty(dType)) {
					dType = getTypeUnderlyingCanonicalProperty(dType);
				}
			}
		}
		return dType;
	}

	/**
	 * Compares by identity against the shared default instances, so a different instance of one of
	 * these type classes is not recognised.
	 */
	public static boolean isCanonicalProperty(IDataType dType) {
		return dType == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE ||
				dType == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE ||
				dType == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE ||
				dType == LevelNumberType.LEVELNUMBERTYPE ||
				dType == ParentLevelNumberType.DEFAULTPARENTLEVELNUMBERTYPE ||
				dType == LevelLabelType.DEFAULTLEVELLABELTYPE ||
				dType == CurrencyCodeType.DEFAULTCURRENCYCODETYPE ||
				dType == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE ||
				dType == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE ||
				dType == HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE ||
				dType == MemberRollupType.DEFAULTMEMBERROLLUPTYPE ||
        dType == MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE ||
        dType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE ||
				dType == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE;
	}

	/**
	 * Maps each canonical property type to its underlying primitive. Level number becomes integer
	 * and the name, label, code and key types become string. Any type not listed, including the
	 * parent level number type, is returned unchanged.
	 */
	private static IDataType getTypeUnderlyingCanonicalProperty(IDataType dType) {
		if (dType == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE ||
				dType == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE ||
				dType == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE ||
				dType == LevelLabelType.DEFAULTLEVELLABELTYPE ||
				dType == CurrencyCodeType.DEFAULTCURRENCYCODETYPE ||
				dType == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE ||
				dType == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE ||
				dType == HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE ||
				dType == MemberRollupType.DEFAULTMEMBERROLLUPTYPE ||
        dType == MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE ||
        dType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE ||
				dType == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE ) {
			return StringType.DEFAULTSTRINGTYPE;
		}
		if (dType == LevelNumberType.LEVELNUMBERTYPE) {
			return IntegerType.INTEGERTYPE;
		}
		return dType;
	}

	/**
	 * Follows a chain of data items whose first simple node is a reference to another data item,
	 * and returns the last item in the chain. For example, A := [B], B := [C], where C's
	 * expression is a model item, returns C. A reference whose data item is null stops at the
	 * current node.
	 */
	private static IXQEQueryNode getBaseDataItemReference(IXQEQueryNode node) {
		//This utility returns the IXQQueryNode of the refDataItem if the given node is a V5BoundDataItemReference

		IXQEQueryNode child = node.getChild(0);
		while (!child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)) {
			child = child.getChild(0);
		}

		if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
			return node;
		}

		V5DataItem v5DataItem = ((V5BoundDataItemReference)child).getRefDataItem();
		if (v5DataItem == null) {
			return node;
		}

		return getBaseDataItemReference(v5DataItem);
	}

	/**
	 * Looks only at the immediate first child, not a descendant. The item is direct only when that
	 * child is a bound model identifier with metadata and is not flagged as a collapsed hierarchy
	 * function.
	 */
	private static boolean getIsDirectModelReference(IXQEQueryNode node, RSAPIDataItem rsAPIDataItem) {
		IXQEQueryNode child = node.getChild(0);
		boolean isDirectModelReference = (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) && (((V5BoundModelIdentifier)child).getMetadata() != null);

		//A reference marked as a collapsed hierarchy function is not a direct model reference
		if(isDirectModelReference == true){
			if(Boolean.TRUE.equals(child.getBooleanPropertyValue("isCollapsedHierarchyFunction"))) {
				isDirectModelReference = false;
			}
		}
        return isDirectModelReference;
	}

	/**
	 * Applies the direct test to the base item of the reference chain. For an item that references
	 * no other data item the base is the item itself, so both flags agree.
	 */
	private static boolean getIsIndirectModelReference(IXQEQueryNode node, RSAPIDataItem rsAPIDataItem) {

		IXQEQueryNode baseDataItemRef = getBaseDataItemReference(node);
		return getIsDirectModelReference(baseDataItemRef, rsAPIDataItem);
	}
	
	/**
	 * Reads the edge rowset stored on the node, or on its parent for group body properties. It
	 * fills an array with the data type of each property expression's first child, in child order.
	 * A property with no first child leaves a null entry, so positions still match the property
	 * expressions.
	 */
	public static void addPropertiesToRowset(IXQEQueryNode node, PlanningEnvironment environment, int propertyType) {
		RSAPIEdgeRowset rowset;
		if (propertyType == REF_DATA_ITEM_PROPERTIES) {
			rowset = (RSAPIEdgeRowset) node.getPropertyValue("RSAPIEdgeRowset");
		} else {
			rowset = (RSAPIEdgeRowset) node.getParent().getPropertyValue("RSAPIEdgeRowset");
		}

		IXQEQueryNode[] properties = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.PROPERTYEXPRESSION);
		DataType[] dataTypes = new DataType[properties.length];
		for (int i = 0; i < properties.length; ++i) {
			V5RoleValueFunction roleValue = (V5RoleValueFunction)properties[i].getChild(0);
			if (roleValue != null) {
				dataTypes[i] = (DataType)roleValue.getDataType();
			}
		}

		if (propertyType == REF_DATA_ITEM_PROPERTIES) {
			rowset.setRefDataItemProperties(dataTypes);
		} else {
			rowset.setGroupBodyProperties(dataTypes);
		}
	}

    /**
     * Does nothing when a model reference is already set. Otherwise it tries the bound identifier
     * walk, with a fresh loop chain and cache for this item, and then bound member unique names;
     * the first non-null result is stored.
     */
    private static void copyMetadataInfo(V5DataItem v5DataItem, RSAPIDataItem rsAPIDataItem) {
        if ( null != rsAPIDataItem.getModelReference() ) {
            return;
        }
		LoopDetectionChain ldc = new LoopDetectionChain();
		Map<String, IMetadata> diToMD = new HashMap<String, IMetadata>();
        IMetadata metadata = getMetadataFromBoundIdentifier( v5DataItem, ldc, diToMD );
        if ( null != metadata ) {
            rsAPIDataItem.setModelReference(metadata);
            return;
        }
        metadata = getMetadataFromBoundMemberUniqueName( v5DataItem );
        if ( null != metadata ) {
            rsAPIDataItem.setModelReference(metadata);
            return;
        }
    }

    /**
     * Used only when the data item has no format of its own and is a direct model reference with
     * metadata. A measure's format is taken unless its connection is ROLAP, and the result is
     * written to the V5 data item as customFormat rather than to the RSAPI item.
     */
    private static void copyFormatInfo(V5DataItem v5DataItem, RSAPIDataItem rsapiDataItem, boolean isDirectModelRef) {
        String format = v5DataItem.getFormat();
        if ( format == null && isDirectModelRef && null != rsapiDataItem.getModelReference() ) {
            IMetadata metadata = rsapiDataItem.getModelReference();
            // measure formats are not taken from ROLAP datasources
            if ( metadata instanceof IMeasure && false ==  MetadataService.hasROLAPDatasource(metadata.getConnection()) ) {
                format = ((IMeasure)metadata).getFormat();
            }
            if ( format != null ) {
                v5DataItem.setPropertyValue( "customFormat", format );
            }
        }
    }

    /**
     * Finds one model object shared by every bound identifier in the item, following data item
     * references recursively. Results, including null, are cached by the item's full name in
     * diToMD. A name already on the loop chain throws a loop-in-expression error. The item yields
     * null when its objects come from different hierarchies or mix measures with non-measures.
     */
    private static IMetadata getMetadataFromBoundIdentifier(
			V5DataItem v5DataItem, LoopDetectionChain ldc, Map<String, IMetadata> diToMD) {
		final String itemId = v5DataItem.getFullName();
		if (diToMD.containsKey(itemId))
		{
			return diToMD.get(itemId);
		}
		if (!ldc.push(itemId))
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInExpression, "Model Expression", ldc.serialize());
		}
		IMetadata metadataResult = null;
		boolean isMeasureResult = false;
		final int[] types = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
		// Only bound data item references and bound model identifiers are considered; an item with
		// neither caches and returns null.
		final IXQEQueryNode[] children = v5DataItem.getDescendantsOfTypes(types, false);
		if (children.length == 0)
		{
			diToMD.put(itemId, metadataResult);
			return metadataResult;
		}
		boolean isMetadataFromHierarchy = false;
		for (int i = 0; i < children.length; ++i)
		{
			IMetadata metadata = null;
			if (children[i].getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
			{
                V5BoundModelIdentifier boundIdentifier = (V5BoundModelIdentifier) children[i];
                metadata = boundIdentifier.getMetadata();
			}
			else
			{
				final V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference) children[i];
				final V5DataItem refDataItem = dataItemReference.getRefDataItem();
				metadata = getMetadataFromBoundIdentifier(refDataItem, ldc, diToMD);
			}
			boolean isMeasure = false;
			boolean isLevel = false;
			boolean isHierarchy = false;
			if (metadata != null)
			{
				MetadataType metadataType = metadata.getObjectType();
				// Normalizes each object to a level or measure. A dimension becomes its first
				// hierarchy's first level, and a dimension with no hierarchy throws. A hierarchy
				// becomes its first level, a non-measure member or query item becomes its level,
				// and a named set becomes its first level if it has one. Calculations are ignored.
				switch (metadataType)
                {
                case DIMENSION:
                    if (((IDimension) metadata).getHierarchy(0) != null) {
                        metadata = ((IDimension) metadata).getHierarchy(0).getLevel(0);
                    } else {
                        final String param = metadata.getV5UniqueName();
                        final XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedUseOfDimensionMetaObject,
                                param, v5DataItem);
                        throw new XQERuntimeException(message);
                    }
                    break;
                case HIERARCHY:
                    isHierarchy = true;
                    metadata = ((IHierarchy) metadata).getLevel(0);
                    break;
                case LEVEL:
                    isLevel = true;
                    break;
                case MEASURE:
                    isMeasure = true;
                    break;
                case MEMBER:
                    if (MetadataType.isMeasure(metadata)) {
                        isMeasure = true;
                    } else {
                        metadata = ((IMember) metadata).getLevel();
                    }
                    break;
                case CALCULATION:
                    metadata = null;
                    break;
                case QUERY_ITEM:
                    metadata = ((IQueryItem) metadata).getLevel();
                    break;
                case NAMED_SET:
                    List<ILevel> levels = ((INamedSet) metadata).getLevels();
                    if (!levels.isEmpty()) {
                        metadata = levels.get(0);
                        // Leaving isHierarchy, isMeasure and isLevel false.
                    }
                    break;
                default:
                    break;
                }
				if (metadata != null)
				{
                    // The first non-null object becomes the result, recording whether it is a
                    // measure and whether it came from a hierarchy.
                    if (metadataResult == null) {
						metadataResult = metadata;
						if (isMeasure)
						{
							isMeasureResult = true;
						}
						isMetadataFromHierarchy = isHierarchy;
					}
					else
					{
						metadataType = metadata.getObjectType();
                        IHierarchy resultHierarchy = MetadataUtil.getHierarchy(metadataResult);

                        // A later level from a different hierarchy than a non-measure result makes
                        // the item ambiguous, so null is cached and returned.
                        if (!isMeasureResult && metadataType == MetadataType.LEVEL) {
                            if (((ILevel) metadata).getHierarchy() != resultHierarchy) {
                                diToMD.put(itemId, null);
                                return null;
                            }
                        }
                        // Either both or neither of the metadata items we're
                        // comparing must be measures.
                        if (isMeasure != isMeasureResult) {
                            diToMD.put(itemId, null);
                            return null;
                        }
                        // If we found the hierarchy, then a level under it is more specific, so we'll switch over to that.
                        if (isMetadataFromHierarchy && isLevel)
                        {
                            metadataResult = metadata;
                            isMetadataFromHierarchy = false;
                        }
                    }
				}
			}
		}
		diToMD.put(itemId, metadataResult);
		return metadataResult;
	}

    /**
     * Collects the level of each bound member unique name. The first level is returned only when
     * it is non-null and every adjacent pair shares a hierarchy; otherwise the result is null. A
     * single reference returns its level without comparison.
     */
    private static IMetadata getMetadataFromBoundMemberUniqueName( V5DataItem v5DataItem ) {
        final IXQEQueryNode children[] = v5DataItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);
        if ( children.length > 0 ) {
            IMetadata metadatas[] = new IMetadata[children.length];
            for ( int i = 0; i < children.length; i++ ) {
                V5BoundMemberUniqueName v5mun = (V5BoundMemberUniqueName)children[i];
                metadatas[i] = v5mun.getLevel();
            }
            // Make sure that they're all from the same hierarchy
            if ( children.length > 0 && null != metadatas[0] ) {
                for ( int i = 0; i < metadatas.length - 1; i++ ) {
                    if ( ((ILevel)metadatas[i]).getHierarchy() != ((ILevel)metadatas[i+1]).getHierarchy() ) {
                        return null;
                    }
                }
                return metadatas[0];
            }
        }
        return null;
    }

}

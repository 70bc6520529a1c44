package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilterLevel;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation walks through the query result definition of a query set
 * and identifies what items in its query correspond to the references
 * made by the query result definition.
 *
 */

public final class IdentifyQueriesAndItemsReferencedByQRD extends Transformation
{
	/**
	 * Creates a new IdentifyQueriesAndItemsReferencedByQRD transformation.
	 */
	public IdentifyQueriesAndItemsReferencedByQRD() 
	{
		mName = "Identify Queries and Items Referenced By QRD.";
		mPassNumbers = new int[]{11};
		mTypes = new int[]{V5NodeTypeEnum.QUERYRESULTDEFINITION};	
	}

	/**
	 * This method identifies what items in the query correspond to the
	 * references made by the query result definition.
	 *
	 * @param node the query result definition under which the query
	 *        and data item names of value set, data item reference and sort
	 *        items gets identified.
	 * @param environment The transformation environment.
	 *
	 * Assumptions: Assumes that the given node is a queryResultDefinition and
	 *              has not had referenceItems walked on it before.
	 *
	 * Logic: Each referenceItem inside the query result definition specifies
	 *        the data item reference which is then set to true.
	 */
	@Override
	public void apply(final IXQEQueryNode node,
					  final PlanningEnvironment environment) 
	{
		// Registered for type 101055 only, so the node is always a query result definition.
		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;
		V5Query query = qrd.getV5Query();
		// The query itself is tagged even when the definition holds no value sets, data item
		// references or sort items.
		query.setIsReferenced();

		IXQEQueryNode[] valueSetNodes = qrd.getDescendantsOfType(
			V5NodeTypeEnum.VALUESET,false);

		for (IXQEQueryNode valueSetNode : valueSetNodes) {
			V5ValueSet valueSet = (V5ValueSet) valueSetNode;
			String refDataItemName = valueSet.getRefDataItemProperty();
			// A value set may have no referenced data item; only a non-null name is looked up,
			// while data item references and sort items are always looked up.
			if (refDataItemName != null) {
				setDataItemAsReferenced(query, refDataItemName);
			}
		}

		IXQEQueryNode[] dataItemRefNodes = qrd.getDescendantsOfType(
			V5NodeTypeEnum.DATAITEMREF,false);

		for (IXQEQueryNode dataItemRefNode : dataItemRefNodes) {
			V5DataItemRef dataItemRef = (V5DataItemRef)dataItemRefNode;

			String refDataItemName = dataItemRef.getDataItemRefProperty();
			setDataItemAsReferenced(query, refDataItemName);
		}

		IXQEQueryNode[] sortItemNodes = qrd.getDescendantsOfType(
			V5NodeTypeEnum.SORTITEM,false);

		for (IXQEQueryNode sortItemNode : sortItemNodes) {
			V5SortItem sortItem = (V5SortItem)sortItemNode;
			String refDataItemName = sortItem.getRefDataItem();
			setDataItemAsReferenced(query, refDataItemName);
		}
		// Marking the definition as walked makes passesNodeCondition reject it on later passes, so
		// the references are tagged only once.
		qrd.setReferencesWalked();
	}

	/**
	 * Tag the given query and the data items referenced by its filters and
	 * slicers as referenced.
	 *
	 * @param query The query to tag.
	 */
	public static void tagQueryAsReferenced(final V5Query query) 
	{
		// Detail filters, summary filters and slicers are walked before the query is tagged.
		IXQEQueryNode[] children = query.getV5DetailFilters();

		for (int i = 0; i < children.length; i++) {
			tagDataItemReferences(children[i]);
		}

		// walk down the aggregate filters to mark all the data items
		// referenced in member functions and summary filter levels

		IXQEQueryNode[] summaryFilters = query.getV5SummaryFilters();

		for (int i = 0; i < summaryFilters.length; i++) {
			tagDataItemReferences(summaryFilters[i]);

			// Tag the data item of each V5SummaryFilterLevel node below
			// the V5SummaryFilter node.
			IXQEQueryNode[] summaryFilterLevels = summaryFilters[i].
				getDescendantsOfType(
					V5NodeTypeEnum.SUMMARYFILTERLEVEL,
					false);

			for (int j = 0; j < summaryFilterLevels.length; j++) {
				V5SummaryFilterLevel summaryFilterLevel =
					(V5SummaryFilterLevel)summaryFilterLevels[j];

				String refDataItemName = summaryFilterLevel.getRefDataItem();
				setDataItemAsReferenced(query, refDataItemName);
			}
		}

		IXQEQueryNode[] slicerNodes = query.getV5Slicers();

		for (int i = 0; i < slicerNodes.length; i++) {
			tagDataItemReferences(slicerNodes[i]);
		}

		// Now Tag the query itself.
		query.setIsReferenced();
	}

	/**
	 * Private method to set the referenced dataItem properties to true.
	 *
	 * @param query from which the referenced dataItem is retrieved.
	 * @param refDataItemName name of the referenced dataItem.
	 */
	private static void setDataItemAsReferenced(final V5Query query,
		String refDataItemName) 
	{
		// The lookup is only within the given query's selection; a name that is not there throws
		// V5_RefItemNotFound with the name and the query's name rather than being skipped.
		V5DataItem vDItem = query.getV5Selection()
			.getDataItemByRefName(refDataItemName );

		String qName = (String)query.getPropertyValue("name");

		if (vDItem == null) {
			throw new XQERuntimeException(
				XQEMessageKeys.V5_RefItemNotFound,
				refDataItemName,
				qName);
		}
		vDItem.setIsReferenced();
	}

	/**
	 * Tags every bound data item reference (type 201060) below the node, including ones nested
	 * deeper in the tree.
	 */
	public static void tagDataItemReferences(final IXQEQueryNode node) 
	{
		IXQEQueryNode[] children = node.getDescendantsOfTypeOrdered(
			V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
			false).toArray(new IXQEQueryNode[0]);

		for (int j = 0; j < children.length; j++) {
			V5BoundDataItemReference dataItemReference =
				(V5BoundDataItemReference)children[j];

			tagDataItemReference(dataItemReference);
		}		
	}

	public static void tagDataItemReference(
		final V5BoundDataItemReference dataItemReference) 
	{
		V5DataItem referencedDataItem = dataItemReference.getRefDataItem();

		// The referenced item is tagged whether or not it belongs to another query.
		referencedDataItem.setIsReferenced();

		if (dataItemReference.isQueryRefItem()) {
			V5Query referencedQuery = (V5Query)
				referencedDataItem.getAncestorOfType(
					V5NodeTypeEnum.QUERY);

			// Only when the first name part is the owning query's name is the whole query pulled
			// in; its filters and slicers are tagged, then every item in its selection.
			if (referencedQuery.getV5QueryName().
				equals(dataItemReference.getNameParts()[0])) {
				// Mutual recursion with tagQueryAsReferenced; a query whose filters refer back to
				// itself through a query reference would recurse again, since no visited check is
				// made here.
				tagQueryAsReferenced(referencedQuery);
				//if a data item belongs to query X and is used anywhere
				//then we should include all of the items in X
				IXQEQueryNode[] referencedSelectedItems =
					referencedQuery.getV5Selection().getChildren();

				for (int i = 0; i < referencedSelectedItems.length;i ++) {
					((V5DataItem)referencedSelectedItems[i]).
						setIsReferenced();
				}
			}
		}
	}

	/**
	 * Determines whether Identify Queries and Items Referenced Qrd tranformation
	 * passes for the given node on planning environment.
	 *
	 * @param node for which this transformation fails is determined.
	 * @param environment planning environment passed for tranformation.
	 * @return true, if the passed V5QueryResultDefinition has not been walked
	 *         for references, otherwise false.
	 */
	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node,
									   final PlanningEnvironment environment) 
	{
		XQETrace trace = environment.getTrace();

		V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

		boolean res = true;
		if (qrd.referencesWalked()) {
			res = false;
			traceNodeCondition(false,
				"This references for the QRD have already been walked.",
				trace);
		}
		else {
			traceNodeCondition(true,
				"This references for the QRD have not been walked.",
				trace);
		}

		return res;
	}
}

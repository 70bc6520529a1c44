package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOrdinal;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKey.NullOrdering;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSort;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSort;

/**
 * Generates an XVectorSort node from an SQLSort node. The sort key list is
 * detached from the SQLSort node and used to get the information for the sort.
 */
public final class GenerateXVectorSort extends RQEVectorTransformation
{
	public GenerateXVectorSort()
	{
		mName = "Generate XVectorSort node.";
		mTypes = new int[] { SQLNodeTypeEnum.SQLSORT };
	}

	/**
	 * Detaches the sort key list at child 1 and replaces this node, so it must run only once per
	 * SQLSort node.
	 */
	@Override
	public void apply(IXQEQueryNode treeToTransform, IPlanningEnvironment environment)
	{
		GenerateXSort.setNullOrderingProperty(treeToTransform, environment);
		IXQENodeFactory factory = environment.getNodeFactory();
		XVectorSort newNode = (XVectorSort) factory.createXNode(XNodeTypeEnum.XVECTORSORT);

		// Child 1 holds the sort keys; it is detached so the new node does not inherit it when
		// exchanged.
		SQLSortKeyList sortKeyList = (SQLSortKeyList) treeToTransform.detachChild(1);
		int nSortKeys = sortKeyList.getNumberChildren();

		OrderBy[] orderByList = new OrderBy[nSortKeys];
		for( int i = 0; i < nSortKeys; i++ )
		{
			SQLSortKey sortKey = (SQLSortKey) sortKeyList.getChild(i);

			IDataType dt = sortKey.getDataType();

			// Any blob-typed key aborts the whole transformation, not just that key.
			if( dt.isBlob() )
			{
				// Blobs cannot be order by clause in SQL92
				throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
			}

			IXQEQueryNode key = sortKey.getChild(0);

			boolean isAscending = sortKey.isAscending();
			NullOrdering nullOrdering = sortKey.getNullOrder();

			// Unspecified null ordering defaults to nulls first under this parent type
			if( treeToTransform.getParent().getType() == QEPNodeTypeEnum.QEPMERGEJOIN )
			{
				if( nullOrdering == NullOrdering.UNSPECIFIED )
				{
					nullOrdering = NullOrdering.NULLS_FIRST;
				}
			}

			// Keys that are neither a field reference nor an ordinal leave a null slot in
			// orderByList.
			if( key.getType() == SQLNodeTypeEnum.SQLFID )
			{
				SQLFid fid = (SQLFid) key;
				// If the caption is to be used it will be overridden later
				// when we check for the existence of a member unique name
				orderByList[i] = new OrderBy(fid.getVirtualColumnNo(), isAscending, nullOrdering);

			} else if( key.getType() == SQLNodeTypeEnum.SQLORDINAL )
			{
				SQLOrdinal ordinal = (SQLOrdinal) key;
				// SQL ordinals are 1-based while virtual column numbers are 0-based, so ORDER BY 3
				// maps to column 2.
				int virtualColumnNumber = ordinal.getValue() - 1;
				orderByList[i] = new OrderBy(virtualColumnNumber, isAscending, nullOrdering);
			}

		}

		newNode.setDistinct(((SQLSort) treeToTransform).isDistinct());
		newNode.setSortKeyList(orderByList);
		// Child 0 must already be a vectorized node implementing IVectorContext, so its child has
		// to be transformed first.
		newNode.setVectorizationContext(((IVectorContext) treeToTransform.getChild(0)).getVectorizationContext());

		treeToTransform.exchange(newNode, true);

		// If mun, ancestors don't need captions
		int[] ancestorsToSortByMUN = new int[] { XNodeTypeEnum.XMERGEJOIN, XNodeTypeEnum.XSTITCHJOIN, QEPNodeTypeEnum.QEPMERGEJOIN, QEPNodeTypeEnum.QEPSTITCHJOIN, };

		// Checked after the exchange, because only then does newNode sit in the tree and have
		// ancestors.
		if( newNode.getAncestorOfTypes(ancestorsToSortByMUN) != null )
		{
			newNode.setSortMemberByCaption(false);
		}

	}
}

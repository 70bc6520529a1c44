/*
 * Base class for the transformations that answer a MUN query on a member collection in pass 2.
 * Subclasses supply apply, call this passesNodeCondition first, and then add their own checks. The
 * checks run in this order: the node must be a member query with an owning metadata query; the MUN
 * mode must be non-null; the referenced metadata item must exist and must not be a query item; and
 * no XMdx node or member response may already sit below the query. The last check means a
 * converted query is not converted again.
 */
package com.norbevia.xqe.transformation.ma.convertMAQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;

/**
 * Transformation class which represents the base transformation for converting a MA Query to V5. This
 * class is used when member_response completely handles the retrieval of data for the MUN query
 * 
 * 
 */

public abstract class MAMunQueryToV5Query extends Transformation {

	public MAMunQueryToV5Query() {
		this.mName = "Convert MUN query to V5QuerySet.";//$NON-NLS-1$
		this.mPassNumbers = new int[] { 2 };
		this.mTypes = new int[] { MANodeTypeEnum.MA_COLLECTION };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		// The cast to MASimpleNode relies on the node being an MA_COLLECTION, and
		// getMAMetadataQuery makes the same cast.
		if (!((MASimpleNode) node).isMemberQuery()) {
			traceNodeCondition(false, "The metadata query is not a member query.", trace); //$NON-NLS-1$
			return false;
		}
		MAMetadataQuery maMetadataQuery = getMAMetadataQuery(node);
		if (maMetadataQuery == null) {
			traceNodeCondition(false, "This is not an MA Query .", trace); //$NON-NLS-1$
			return false;
		}

		// Rejecting a null mode here lets subclasses call equals on getMunQuery without their own
		// null check.
		if (null == maMetadataQuery.getMunQuery()) {
			traceNodeCondition(false, "The MA Query is not a MUN query.", trace); //$NON-NLS-1$
			return false;
		}

		// Subclasses use the referenced item directly, for example to read its hierarchy, so a
		// missing item is rejected before they run.
		MAMetadataItem mdi = maMetadataQuery.getReferencedMetaItem();
		if (mdi != null) {
			if (mdi.getMetadata() instanceof IQueryItem) {
				traceNodeCondition(false, "The start_at ref is a query item", trace); //$NON-NLS-1$
				return false;
			}
		} else {
			traceNodeCondition(false, "Not a member query.", trace); //$NON-NLS-1$
			return false;
		}

		// check run tree nodes
		if(maMetadataQuery.getDescendantsOfType(XNodeTypeEnum.XMDX,false).length != 0) {
			traceNodeCondition(false, "The MDX node has already been generated.", trace); //$NON-NLS-1$
			return false;
		}
		
		if (!maMetadataQuery.getDescendantsOfCategory(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false)
				.isEmpty()) {
			traceNodeCondition(false, "The Query has already been generated.", trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "The MAMetadataQuery is a MUN query.", trace); //$NON-NLS-1$
		return true;
	}

	protected MAMetadataQuery getMAMetadataQuery(IXQEQueryNode node) {
		return ((MASimpleNode) node).getMAMetadataQuery();
	}

	@Override
	abstract public void apply(IXQEQueryNode node, PlanningEnvironment environment);

}

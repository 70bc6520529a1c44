/*
 * Turns a bound model identifier naming a query item of a query subject into a data item that
 * holds the item's value expression. This happens only inside a selection and outside module-type
 * models. It also requires that either the expression has an AT clause or the selection is already
 * flagged. Expanding one identifier sets the flag on its selection. That makes every identifier
 * examined afterwards in the same selection expandable, even without its own AT clause. The flag
 * is read in passesNodeCondition and written in apply.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transform expands ModelQuertItem to a dataItem when it is in a Selection
 * which has at least one dataItem that has AT clause.
 */
public class ExpandModelItemsInSelectiontHavingAtClause extends Transformation
{
	public ExpandModelItemsInSelectiontHavingAtClause()
	{
		this.mName = "Expand model items in selection having AT clause";
		this.mPassNumbers = new int[] { 26 };

		this.mTypes
			= new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };

		this.mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/**
	 * Selection property that marks a selection as already holding a data item with an AT clause.
	 */
	public static final String HAS_DATAITEM_ATCLAUSE_IN_EXPR = "HasDataItemWithATClauseInExpr"; //$NON-NLS-1$

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;

		// add a property to V5Selection to indicate at least one dataItem having at clause in the V5Selection
		V5Selection selection
			= (V5Selection) v5BoundID.getAncestorOfType(
				V5NodeTypeEnum.SELECTION);

		// The flag is set only once per selection; later identifiers in that selection pass the
		// node condition through it alone.
		if(selection.getPropertyValue(HAS_DATAITEM_ATCLAUSE_IN_EXPR)==null){
			selection.setPropertyValue(HAS_DATAITEM_ATCLAUSE_IN_EXPR, Boolean.TRUE);
		}

		V5DataItem v5DataItem = createV5DataItem(environment, v5BoundID);
		node.exchange(v5DataItem);
	}

	/**
	 * The data item is named after the resolved query item's caption and holds its value
	 * expression as its child.
	 */
	private V5DataItem createV5DataItem(
			PlanningEnvironment environment, V5BoundModelIdentifier boundID) {

	    V5DataItem v5DataItem = (V5DataItem) environment.getNodeFactory()
		.createNode(V5NodeTypeEnum.DATAITEM);

	    v5DataItem.setNameProperty(getModelQueryItem(boundID).getCaption());

	    IXQEQueryNode itemExpr = boundID.getV5ValueExpression(environment);

		v5DataItem.addChild(itemExpr);

		return v5DataItem;
	}

	/**
	 * Follows the shortcut chain and returns the target only when it is a query item of a query
	 * subject; otherwise it returns null.
	 */
	private IMetadata getModelQueryItem(V5BoundModelIdentifier id) {
		IMetadata metaData = id.getMetadata();

		if(metaData == null){
			return null;
		}

		// Follow shortcuts to their target.
		while (MetadataType.SHORTCUT == metaData.getObjectType()) {
			metaData = ((IShortcut)metaData).getTarget();
		}

		if (metaData instanceof IQueryItemOfQuerySubject) {
			return metaData;
		}

		return null;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		// Module-type models are never expanded here, whatever the selection contains.
		if( "module".equals(environment.getMetadataConnection().getModelType()) ){ //$NON-NLS-1$
			traceNodeCondition(false, "Data item not expanded for model type of module.", xqeTrace); //$NON-NLS-1$
			return false;
		}

		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		V5Selection selection = (V5Selection) v5BoundID.getAncestorOfType(V5NodeTypeEnum.SELECTION);

		if(null == selection){
			traceNodeCondition(false, "Data item not expanded if not under selection.", xqeTrace); //$NON-NLS-1$
			return false;
		}

		if(null == getModelQueryItem(v5BoundID)){
			traceNodeCondition(false, "Data item not expanded if it is not a queryItem of querySubject.", xqeTrace); //$NON-NLS-1$
			return false;
		}

		// The value expression is fetched here to test its contents and fetched again in apply to
		// build the data item.
		IXQEQueryNode itemExpr = v5BoundID.getV5ValueExpression(environment);

		// The selection flag counts only when the identifier actually has a value expression.
		if((null != selection.getPropertyValue(HAS_DATAITEM_ATCLAUSE_IN_EXPR)) && (null != itemExpr)) {
			traceNodeCondition(true, "Selection has at least one data item with AT clause.  Data item will be expanded.", xqeTrace); //$NON-NLS-1$
			return true;
		}

		// Otherwise the identifier qualifies when its value expression has a child of the
		// AT-clause type.
		if((null != itemExpr) && (null != itemExpr.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_AT_CLAUSE))){
			traceNodeCondition(true, "Data item has an AT clause in its expression.  It will be expanded.", xqeTrace); //$NON-NLS-1$
			return true;
		}

		traceNodeCondition(false, "Data item will not be expanded.", xqeTrace); //$NON-NLS-1$
		return false;
	}
}

/*
 * Replaces each bound model identifier whose metadata resolves, through any shortcuts, to a
 * calculation other than a named set. On the first occurrence in a root query set, the identifier
 * becomes a new data item holding the calculation's expression. Later occurrences become
 * references to that data item. Each created data item is recorded in a map stored on the root
 * query set, and apply consults that map before deciding which branch to take. Aggregate, usage,
 * format, label and currency are copied from the calculation onto the new data item. When the
 * identifier is the whole expression of a data item, those values are also copied onto that
 * enclosing data item.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;

public class ExpandModelCalculations extends Transformation
{
	/**
	 * Only bound model identifier nodes are offered to this transformation; which passes it runs
	 * in is chosen by the caller.
	 */
	public ExpandModelCalculations(int[] passNumbers)
	{
		this.mName = "Expand standalone model calculations";
		this.mPassNumbers = passNumbers;;

		this.mTypes
			= new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };

		this.mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/**
	 * Property key on the root query set; its value maps each resolved calculation to the data
	 * item created for its first occurrence.
	 */
	public static final String PROP_MAP_CALCULATION_TO_DATAITEM = "calculationToDataItems"; //$NON-NLS-1$
	/**
	 * Flag set on the new data item or the reference when the identifier sat in a filter or formed
	 * the whole expression of a data item.
	 */
	public static final String PROP_BOOL_COPY_ONLY_CALCULATION_EXPRESSION = "copyOnlyCalculationExpression"; //$NON-NLS-1$
	/**
	 * Property key on the copied expression node that carries the calculation's format string.
	 */
	public static final String CALC_FORMAT = "calculationFormat"; //$NON-NLS-1$
	/**
	 * Marks data item references that this transformation put in place of a repeated calculation.
	 */
	public static final String PROP_BOOL_MODEL_CALC_REF = "modelCalculationRef"; //$NON-NLS-1$
	
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		IXQEQueryNode parent = v5BoundID.getParent();

		// The two flags below record where the identifier sits; together they decide the copy-only
		// flag and whether the enclosing data item gets the calculation's properties.
		boolean inFilterExpr = false;
		boolean inTrivialExpr = false;

		V5QuerySet querySet = V5QuerySet.getRootQuerySet(environment, v5BoundID);

		V5Selection selection
			= (V5Selection) v5BoundID.getAncestorOfType(
				V5NodeTypeEnum.SELECTION);

		if(selection == null) {
			//The multi-part identifier is not within a selection, so it must
			//be within a filter.  It also guarantees that we have a query
			//ancestor.
			inFilterExpr = true;

			V5Query query
				= (V5Query) v5BoundID.getAncestorOfType(
						V5NodeTypeEnum.QUERY);
			// The enclosing query's selection stands in so a selection is always available when
			// the data item is built.
			selection = query.getV5Selection();
		} else if(parent != null) {
			// For dataItem > expression > identifier, parent moves up to the data item, which the
			// final step casts to V5DataItem.
			if(parent.getType() == V5NodeTypeEnum.EXPRESSION) {
				inTrivialExpr = true;
				parent = parent.getParent();
			} else if(parent.getType() == V5NodeTypeEnum.DATAITEM) {

				IXQEQueryNode gparent = parent.getParent();
				if(gparent != null){
					if(gparent.getType() == V5NodeTypeEnum.SELECTION){
						inTrivialExpr = true;
					}
				}
			}
		}

		// The calculation's ID goes onto the nearest data item ancestor, if there is one,
		// whichever branch follows.
		IMetadata md = getModelCalculation(v5BoundID);
		V5DataItem ancestorV5DataItem = (V5DataItem) v5BoundID.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
		if ( md != null && ancestorV5DataItem != null && md.getID()!=null) {
			ancestorV5DataItem.setModelCalculationID(md.getID());
		}
		
		boolean copyOnlyCalculationExpr = inFilterExpr || inTrivialExpr;

	    // A non-null result means this calculation was already expanded in the same root query
	    // set, so only a reference is needed.
	    V5DataItem v5DataItem = getDataItemThatContainsCalculationExpr(environment, v5BoundID, querySet);
	    if(v5DataItem == null) {
	    	// When we reach here this is the first occurrence of this calculation.  We copy the expression under
	    	// its definition to the root query and make a data item.

	    	IXQEQueryNode itemExpr = getExpressionNode(environment, v5BoundID);
	    	// With no expression, a Moser metadata connection throws an error describing the
	    	// calculation.
	    	if(itemExpr == null) {
	    		MetadataConnection mdConn = environment.getMetadataConnection();
	    		if(mdConn instanceof MoserMetadataConnection) {
	    		    ((MoserMetadataConnection)mdConn).throwCalculationNoExpr(v5BoundID.getMetadata());
	    		}
	    	}
	    	
	    	DMRUtilities.isDMRExpressionHasSummaryFunction(environment, v5BoundID, itemExpr);

			// Carry the calculation's format on its expression.
			String format = ((ICalculation) md).getFormat();
			if (format != null) {
			    itemExpr.setPropertyValue(CALC_FORMAT, format);
			}
	    	
			// A null aggregate is read as "automatic", and the label comes from the calculation's
			// own caption.
			v5DataItem = createV5DataItem(environment, itemExpr, v5BoundID, selection);
			setV5DataItemPropertiesFromCalculation(v5DataItem, v5BoundID, null, false);
			
			// For Moser calculations, the metadata travels with the data item as its context and
			// the item is marked as a module calculation. Relative-time calculations also get the
			// RTCalc flag.
			if (md instanceof MoserCalculation) {
			    v5DataItem.setPropertyValue("contextMetadata", md); //$NON-NLS-1$
			    v5DataItem.setModuleCalculation(true);
			    if(((MoserCalculation)md).isRelativeTime()) {
			    	v5DataItem.setPropertyValue("RTCalc", Boolean.TRUE); //$NON-NLS-1$
			    }
			}
			
			// The identifier node is replaced in the tree by the new data item.
			node.exchange(v5DataItem);

			// The map is created lazily on the first calculation expanded in this root query set
			// and then reused by later occurrences.
			Object calculationToV5DataItems = querySet.getPropertyValue(PROP_MAP_CALCULATION_TO_DATAITEM);
			if(calculationToV5DataItems == null){
				calculationToV5DataItems = new HashMap<IMetadata, V5DataItem>();
				querySet.setPropertyValue(PROP_MAP_CALCULATION_TO_DATAITEM, calculationToV5DataItems);
			}
			((HashMap<IMetadata, V5DataItem>)calculationToV5DataItems).put(getModelCalculation(v5BoundID), v5DataItem);

			if(copyOnlyCalculationExpr){
				v5DataItem.setPropertyValue(PROP_BOOL_COPY_ONLY_CALCULATION_EXPRESSION, true);
			}

	    } else {
	        // The reference is named after the data item in brackets, e.g. a data item named
	        // Margin gives the identifier [Margin].
	        V5BoundDataItemReference dataItemReference = (V5BoundDataItemReference) environment
                    .getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
			dataItemReference.setIdentifier('[' + v5DataItem.getNameProperty() + ']');
			dataItemReference.setRefDataItem(v5DataItem);
			dataItemReference.setPropertyValue(PROP_BOOL_MODEL_CALC_REF, true);
			node.exchange(dataItemReference);
			if (copyOnlyCalculationExpr) {
			    dataItemReference.setPropertyValue(PROP_BOOL_COPY_ONLY_CALCULATION_EXPRESSION, true);
			}
	    }

	    // parent here is the enclosing data item. Its own aggregate is passed in so that an
	    // explicit aggregate function is kept. Its label comes from the identifier's metadata
	    // rather than from the resolved calculation.
	    if(inTrivialExpr)
	    {	// Set the calculation's properties on the enclosing data item.  ex: <dataItem aggregate="total" >
	    	setV5DataItemPropertiesFromCalculation((V5DataItem) parent, v5BoundID, ((V5DataItem) parent).getAggregateProperty(), true);
	    }
	    
	}

	/**
	 * The value expression is returned directly unless the request is a validation of a Moser
	 * calculation. In that case the calculation is pre-checked first.
	 */
	private IXQEQueryNode getExpressionNode(PlanningEnvironment env, V5BoundModelIdentifier v5BoundID) {
	    if (!env.getRequestEnvironment().isValidateRequest()){
	        return v5BoundID.getV5ValueExpression(env);
	}



	    IMetadata md = getModelCalculation(v5BoundID);
	    if(!(md instanceof MoserCalculation)) {
	        return v5BoundID.getV5ValueExpression(env);
	    }
	    
	    MoserCalculation calc = (MoserCalculation)md;
	    XQERuntimeException e = MoserModuleUtil.preCheckCalculatedQueryItem(calc, calc.getExpression());
	    if (e == null) {
	        return v5BoundID.getV5ValueExpression(env);
	    } else {
	        // During validateAll, a failed pre-check is reported as a response message and a null
	        // literal is returned so validation can go on. Any other operation rethrows the error.
	        if ("validateAll".equals(env.getRequestEnvironment().getOperationName())) {
	            IXQEQueryNode dataItem = v5BoundID.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
	            if (dataItem != null) {
	                String moduleLocation = (String)dataItem.getPropertyValue("moduleLocation");
	                // Walks up through data item ancestors until one carries a moduleLocation. If
	                // none does, the message is attached with no data item.
	                while (moduleLocation == null) {
	                    dataItem = dataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
	                    if (dataItem == null) {
	                        break;
	                    }
	                    moduleLocation = (String)dataItem.getPropertyValue("moduleLocation");
	                }
	                if (moduleLocation == null) {
	                    dataItem = null;
	                }
	            }
	            env.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(
	                    new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, e),
	                    dataItem,
	                    env.getRoot());
	            return env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
	        }

	        throw e;
	    }
	}

	/**
	 * Looks up by the resolved calculation, so identifiers reaching the same calculation through
	 * different shortcuts share one data item. Returns null when the map or the entry is absent.
	 */
	public V5DataItem getDataItemThatContainsCalculationExpr(
			PlanningEnvironment environment,
			V5BoundModelIdentifier v5BoundID,
			V5QuerySet querySet) {
		@SuppressWarnings("unchecked")
		HashMap<IMetadata, V5DataItem> calculationToV5DataItems = (HashMap<IMetadata, V5DataItem>) querySet.getPropertyValue(PROP_MAP_CALCULATION_TO_DATAITEM);
		if (calculationToV5DataItems != null) {
			return calculationToV5DataItems.get(getModelCalculation(v5BoundID));
		}
		return null;
	}

	/**
	 * The data item takes the calculation's caption as its name and the expression as its child.
	 * It enters the tree only when the caller exchanges it for the identifier.
	 */
	private V5DataItem createV5DataItem(
			PlanningEnvironment environment, IXQEQueryNode dataItemExpr, V5BoundModelIdentifier boundID,V5Selection v5Selection) {

	    V5DataItem v5DataItem = (V5DataItem) environment.getNodeFactory()
		.createNode(V5NodeTypeEnum.DATAITEM);


	    v5DataItem.setNameProperty(getModelCalculation(boundID).getCaption());
	    v5DataItem.addChild(dataItemExpr);
	    v5DataItem.setPropertyValue("fromModelCalculation", getModelCalculation(boundID).getV5UniqueName()); //$NON-NLS-1$


		return v5DataItem;
	}

	/**
	 * Copies the calculation's model properties onto a data item. Format is set only if no
	 * customFormat exists and the label only if no label exists. refModelObjectName is always
	 * overwritten.
	 */
	private void setV5DataItemPropertiesFromCalculation(
			V5DataItem v5DataItem,
			V5BoundModelIdentifier calcID,
			String origAggregateProperty,
			boolean useOriginalName)
	{
		if ( null == origAggregateProperty) {
			origAggregateProperty = "automatic"; //$NON-NLS-1$
		}
		
		// Only the "automatic" and "calculated" aggregates are remembered as originalAggregate.
		if (origAggregateProperty.equals("automatic") //$NON-NLS-1$
				|| origAggregateProperty.equals("calculated")) { //$NON-NLS-1$
			v5DataItem.setPropertyValue("originalAggregate", origAggregateProperty); //$NON-NLS-1$
		}

		ICalculation calcMetadata = (ICalculation) getModelCalculation(calcID);
		String calcRegularAggregate = calcMetadata.getRegularAggregate();
		// The model's "sum" is spelled "total" on data items.
		if ("sum".equals(calcRegularAggregate)) { //$NON-NLS-1$
			calcRegularAggregate = "total"; //$NON-NLS-1$
		}
		            
		// An aggregate function already set on the data item is kept; otherwise the model's
		// regular aggregate is applied when it is a defined one.
		if (!V5AggregateEnum.isDefinedAggregateFunction(origAggregateProperty) && V5AggregateEnum.isDefinedRegularAggregate(calcRegularAggregate)) {

			v5DataItem.setAggregateProperty(calcRegularAggregate);
		}
		// if the query item aggregate property is calculated and there is no regular aggregate specified in the model, we should use 'automatic'.		
		if ("calculated".equals(origAggregateProperty) //$NON-NLS-1$
			|| ("automatic".equals(origAggregateProperty) && "calculated".equals(calcRegularAggregate))) { //$NON-NLS-1$ //$NON-NLS-2$
			v5DataItem.setAggregateProperty( convertRegularAggregate(calcMetadata.getRegularAggregate()) );
		}

		String usage = calcMetadata.getUsage();
		if ( null != usage) {
			v5DataItem.setPropertyValue("usage", //$NON-NLS-1$
				usage);
		}

		String calcFormat = calcMetadata.getFormat();
		if ( calcFormat != null) {
			if (v5DataItem.getPropertyValue("customFormat") == null) { //$NON-NLS-1$
				v5DataItem.setPropertyValue("customFormat", calcFormat); //$NON-NLS-1$
			}
		}

		// isLabelFromModel marks labels filled in here rather than supplied by the query.
		if (v5DataItem.getPropertyValue("label") == null) { //$NON-NLS-1$
			if(useOriginalName == false) {
				v5DataItem.setPropertyValue("label", calcMetadata.getCaption()); //$NON-NLS-1$
			} else {
				if(calcID.getMetadata() instanceof MoserBaseMetadata) {
					v5DataItem.setPropertyValue("label", ((MoserBaseMetadata)(calcID.getMetadata())).getLabel()); //$NON-NLS-1$
				} else {
					v5DataItem.setPropertyValue("label", calcID.getMetadata().getCaption()); //$NON-NLS-1$
				}
			}
			v5DataItem.setPropertyValue("isLabelFromModel", Boolean.TRUE); //$NON-NLS-1$
		}
		
		String currency = calcMetadata.getCurrency();
		if (currency != null) {
			v5DataItem.setPropertyValue("currency", currency); //$NON-NLS-1$
		}

		v5DataItem.setPropertyValue("refModelObjectName", calcMetadata.getCaption()); //$NON-NLS-1$
	}

	/**
	 * Maps "unknown" and "unsupported" to "automatic" and "sum" to "total"; any other value passes
	 * through unchanged.
	 */
	private String convertRegularAggregate(String modelAggr) {
		if(modelAggr.equals("unknown") || //$NON-NLS-1$
			 modelAggr.equals("unsupported")){ //$NON-NLS-1$
			return "automatic"; //$NON-NLS-1$
		}else if(modelAggr.equals("sum")){ //$NON-NLS-1$
			return "total"; //$NON-NLS-1$
		}else{
			return modelAggr;
		}
	}


	/**
	 * Accepts only identifiers inside a query whose metadata resolves to a calculation other than
	 * a named set.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
        
		// If we're not in a query, don't replace the calculation.
		if ( null == node.getAncestorOfType(V5NodeTypeEnum.QUERY) ) {
			traceNodeCondition(false, "Expression not in the context of a V5Query.", xqeTrace); //$NON-NLS-1$
			return false;
		}
		
		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		if ( null != getModelCalculation(v5BoundID)) {
			traceNodeCondition(true, "The standalone calculation will be replaced by its expression.", xqeTrace); //$NON-NLS-1$
			return true;
		}

		traceNodeCondition(false, "The V5BoundMultiPartIdentifier is not a calculation.", xqeTrace); //$NON-NLS-1$
		return false;
	}

	/**
	 * Follows the shortcut chain to its end, then returns the target only when it is a calculation
	 * whose calc type is not "namedSet"; otherwise it returns null.
	 */
	private IMetadata getModelCalculation(V5BoundModelIdentifier id) {
		IMetadata metaData = id.getMetadata();

		if(metaData == null){
			return null;
		}

		// Follow shortcuts to their target.
		while (MetadataType.SHORTCUT == metaData.getObjectType()) {
			metaData = ((IShortcut)metaData).getTarget();
		}

		if (metaData instanceof ICalculation
				&& !((ICalculation) metaData).getCalcType().equals("namedSet")) {
			return metaData;
		}

		return null;
	}
}

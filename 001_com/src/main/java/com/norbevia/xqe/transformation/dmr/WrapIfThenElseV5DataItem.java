package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * A V5Query contains a V5DataItem that contains an ifThenElse* function
 * with a measure as one of its else or then child.  Wrap it up in an 
 * calculated MeasureWrapper.
 * 
 * This transformation is done only if the ifThenElse is neither inside
 * an aggregate nor contains one.
 */
public class WrapIfThenElseV5DataItem 
	extends Transformation
{

	/**
	 * Constructor. Sets pass numbers and node types.
	 */
	public WrapIfThenElseV5DataItem()
	{
		super();

		mName = "Wrap ifThenElse V5DataItem.";
		mPassNumbers = new int[] {4};
		// Only the ifThenElse node types listed here are visited, in pass 4, top down.
		mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_IF_EXP};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// find the V5DataItem node
		V5DataItem v5dataItem = (V5DataItem) node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
		
		// get the measures from the then and else clauses if they are the only measure on the node
		IXQEQueryNode thenNode = node.getChild(1).getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		// Child 1 is the then branch and child 2 the else branch, the same lookup
		// passesNodeCondition uses, so the same measure is found.
		IXQEQueryNode elseNode = node.getChild(2).getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		
		IMetadata metadata = null;
		
		if(thenNode instanceof V5BoundModelIdentifier && elseNode == null)
		{
			metadata = ((V5BoundModelIdentifier)thenNode).getMetadata();
		}
		if(thenNode == null && elseNode instanceof V5BoundModelIdentifier)
		{
			metadata = ((V5BoundModelIdentifier)elseNode).getMetadata();
		}
		
		
		// This relies on passesNodeCondition having already checked that exactly one branch holds
		// a MeasureWrapper; if not, metadata is null here and the next call throws.
		MeasureWrapper wrapper = (MeasureWrapper)metadata;		
		String aggregate = wrapper.getRegularAggregateV5Type();
		
		// find the cube wrapper in order to create a new calculated measure on it
		CubeWrapper cube = DMRUtilities.findCubeWrapper(node, environment, false);

		// The new measure is created from the matched one and is marked not reusable, so it
		// belongs to this data item only and does not take the place of the plain measure
		// elsewhere.
		wrapper = cube.createMeasureWrapper(wrapper);
		wrapper.setV5AggregateAttribute(aggregate);
		wrapper.setReUseable(false);
		
		// clone the entire detail ifThenElse sub-tree into the new calculated measure
		IXQEQueryNode expression = v5dataItem.getDetailExpression();
		
		// Null out the metadata of all V5Parameter nodes so that it is not carried
		// into the deep copy of the expression.
		IXQEQueryNode[] v5Parameters = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, true);
		if (v5Parameters.length > 0) {
			for (int i = 0; i < v5Parameters.length; i++) {
				V5Parameter v5Parameter = (V5Parameter) v5Parameters[i];
				v5Parameter.setMetadata(null);
			}
		}	
		// The copy is made after the parameter metadata is cleared, so the new measure's
		// expression carries no parameter metadata; the cleared nodes are the live ones in the
		// data item.
		IXQEQueryNode copy = environment.getNodeFactory().deepCopyNode(expression);
		wrapper.setBinaryExpression(copy);
		
		// set the V5BoundModelIdentifier metadata to the calculated measure
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		newNode.setIdentifier(v5dataItem.getNameProperty());
		newNode.setMetadata(wrapper);
		
		//Replace the detailExpression with the V5BoundModelIdentifier
		v5dataItem.getChild(0).exchange(newNode);
		// The label takes the data item's name because the detail expression that used to supply
		// it has just been replaced.
		v5dataItem.setPropertyValue("label", v5dataItem.getNameProperty());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		
		XQETrace trace = environment.getTrace();
		
		
		// Verify the parent of the ifThenElse is a V5DataItem.
		// TODO: make less fragile.
		IXQEQueryNode v5DataItem = node.getParent().getParent();
		// The ifThenElse must sit exactly two levels under its V5DataItem; any other nesting is
		// rejected and not searched for.
		if(!(v5DataItem instanceof V5DataItem))
		{
			return false;
		}
		
		
		// the query must be DMR
		V5Query query = (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
        V5QuerySet querySet = (V5QuerySet) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        List<V5QueryResultDefinition> qrds =  querySet.getReferencedQRDs(query);
        
        // The query must be referenced by exactly one result definition, because only that one is
        // checked below for projected items.
        if(qrds.size() != 1)
        {
        	return false;
        }
        V5QueryResultDefinition qrd = qrds.get(0);
	    if (!query.isDMR())
	    {
	        return false;
	    }
	    
	    // Limit to case: measures outside an aggregate and no aggregates inside
	    if(node.getAncestorsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN).length > 0)
	    {
	    	return false;
	    }
	    if(node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true).length > 0)
	    {
	    	return false;
	    }
	    
		// get the measures from the then and else clauses if they are the only measure on the node
		IXQEQueryNode thenNode = node.getChild(1).getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		IXQEQueryNode elseNode = node.getChild(2).getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
				


		// use the measure only if exactly one of the then and else clauses holds an identifier.
		
		IMetadata metadata = null;
		
		// Only one branch may hold an identifier. If both or neither do, metadata stays null and
		// the node is rejected.
		if(thenNode instanceof V5BoundModelIdentifier && elseNode == null)
		{
			metadata = ((V5BoundModelIdentifier)thenNode).getMetadata();
		}
		if(thenNode == null && elseNode instanceof V5BoundModelIdentifier)
		{
			metadata = ((V5BoundModelIdentifier)elseNode).getMetadata();
		}
		if(!(metadata != null && metadata instanceof MeasureWrapper))
		{
			traceNodeCondition(false, "Not a measure wrapper.", trace);
			return false;
		}
		
		
		
		
		// Check if the if condition is based on a projected level...
		// if the if condition is based on a projected level, then don't do this.
		
		
		// need to make this more robust, by traversing down to the first leaf node and checking if it's an identifier.
		// at this point we'll assume that the expression is based on a level/attribute.
		IXQEQueryNode ifClause = node.getChild(0).getChild(0);
		// Only an if clause whose first operand is a bound identifier is checked; anything more
		// complex is rejected and not examined further.
		if(!(ifClause instanceof V5BoundModelIdentifier))
		{
			return false;
		}

		// make sure that we are not using a calculation instead
        if (!V5ExpressionCheck.isExplicitProperty(ifClause))
        {
        	traceNodeCondition(false, "If clause condition does not reference a property.", trace);
            return false;
        }
		
		String ifClauseIdentifier = ((V5BoundModelIdentifier)ifClause).getIdentifier();		
		
		// traverse down to the bottom of the queryDefinition to find V5DataItemRefs
		
		List<IXQEQueryNode> refDataItems = qrd.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF, true);
				
		// If the condition's identifier is also a projected item of the result definition, the
		// rewrite is skipped, since the measure would then depend on an item already on an edge.
		// Only data items with exactly one identifier are compared.
		for(IXQEQueryNode refDataItem : refDataItems)
		{
			String dataItemName = ((V5DataItemRef)refDataItem).getDataItemRefProperty();
			
			// From the qrd, get the name of the data item it references and then find that data item
			String refQuery = qrd.getRefQueryProperty();
			V5Query v5Query = querySet.getV5Query(refQuery);
			V5Selection v5Selection = v5Query.getV5Selection();
			V5DataItem di = v5Selection.getDataItemByRefName(dataItemName);
			if(di.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true).length == 1)
			{
				String projectedItem = ((V5BoundModelIdentifier)di.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true)).getIdentifier();
				
				if(ifClauseIdentifier.equals(projectedItem))
				{
					return false;
				}
			}
		}
		
		return true;
	}

}

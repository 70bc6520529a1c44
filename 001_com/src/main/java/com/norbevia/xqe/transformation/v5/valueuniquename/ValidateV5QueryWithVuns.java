/*
 * Validates a V5 query that uses value unique names and decides whether it must be marked tabular.
 * passesNodeCondition rejects a query with no value unique names, or one whose value unique names
 * are bound to anything other than a query item of a query subject. It then checks each slicer,
 * detail filter and data item holding one, and throws for combinations it cannot plan. It returns
 * true only when the query is not yet tabular and none of the percent-function or multi-edge
 * exclusions apply. In that case apply sets the isTabular property.
 */
package com.norbevia.xqe.transformation.v5.valueuniquename;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Slicer;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5BoundValueUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ValidateV5QueryWithVuns extends Transformation {
    public ValidateV5QueryWithVuns() {
        super ();
        mName = "Validate V5Query with value unique names.";
        // Registers the transformation to run in planning pass 3 on V5 query nodes only.
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5NodeTypeEnum.QUERY };
    }

    /**
     * Runs only after passesNodeCondition returned true, which needs the query not to be tabular
     * yet. After this call the check in step 3 returns false, so the transformation does not fire
     * again on the same query.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) throws XQEOlapUnsupportedQueryException {
    	V5Query v5 = (V5Query)node;
    	// mark the query as tabular
        v5.setPropertyValue("isTabular", Boolean.TRUE);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		// 1. check for V5BoundValueUniqueName
        IXQEQueryNode[] vunRefs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_VALUE_UNIQUE_NAME, true);
        if (vunRefs.length == 0) {
			traceNodeCondition(false, "The V5Query has no V5BoundValueUniqueName.", environment.getTrace());
			return false;
        }

        for (IXQEQueryNode n: vunRefs) {
        	V5BoundValueUniqueName vunRef = (V5BoundValueUniqueName)n;
        	// A single value unique name bound to other metadata, such as a dimension member,
        	// rejects the whole query.
        	IMetadata met = vunRef.getMetadata();
        	// if not a member from a query item, such as member from a dimension, the condition fails.
        	if (!(met instanceof IQueryItemOfQuerySubject)) {
				traceNodeCondition(false, "Not a member from a query item.", environment.getTrace());
				return false;
        	}
        }

        // 2. collect the slicers, clauses and data items that contain a value unique name.
    	Set<IXQEQueryNode> expressions = null;
        if (vunRefs.length != 0) {
	    	// The LinkedHashSet keeps each enclosing slicer, filter or data item once, in
	    	// discovery order. A filter holding two value unique names is therefore validated
	    	// once, not twice.
	    	expressions = new LinkedHashSet<IXQEQueryNode>();
	        for (IXQEQueryNode vunRef: vunRefs) {
	        	IXQEQueryNode[] aes = vunRef.getAncestorsOfTypes(new int[] { V5NodeTypeEnum.V5_SLICER, V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.DATAITEM });
	        	expressions.addAll(Arrays.asList(aes));        	
	        }	        
        }
        
        // validate the query items bound within each collected expression.
        List<IMetadata> multiSpecs = null;
        if (expressions != null && !expressions.isEmpty()) {
        	List<IXQEQueryNode> v5BoundToMetadatas = null;
	        for (IXQEQueryNode node1: expressions) {
		        // check the V5MultipleQueryItemExpression.
	    		v5BoundToMetadatas = node1.getDescendantsOfCategoryOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
		        if (v5BoundToMetadatas != null && v5BoundToMetadatas.size() > 0) {
			        // The list is rebuilt for each expression, so distinct query items are counted
			        // per expression. The contains check relies on the metadata's equals.
			        multiSpecs = new ArrayList<IMetadata>();
			        for (IXQEQueryNode n: v5BoundToMetadatas) {
			        	IMetadata met = ((V5BoundToMetadata)n).getMetadata();
						if (!multiSpecs.contains(met))
							multiSpecs.add(met);
						// report a warning
						if (multiSpecs.size() > 1) {
							int newType = node1.getType(); 
							String newNameProperty = null;
							// Data items are identified in the warning by their name property;
							// slicers and filters by their original expression text.
							if (newType == V5NodeTypeEnum.DATAITEM) {
								newNameProperty = ((V5DataItem)node1).getNameProperty();
							} else {
								newNameProperty = ((V5QueryNode)node1).getOriginalExpression();
							}
							XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_MultiQueryItemExpression, multiSpecs.toString(),
									((V5QueryNode)node1).getNodeTypeName(), newNameProperty, node1);
							environment.getExecutionEnvironment().addNag(msg.getTitle(XQEMessages.getCurrProductLocale()));							
						}
					}
		        }
    			if (multiSpecs != null && !multiSpecs.isEmpty()) {
    	            // if the query item is approximate numeric or a fact, throw an exception
    		        IQueryItemOfQuerySubject munQueryItem = (IQueryItemOfQuerySubject) multiSpecs.iterator().next();
    		        // Throwing instead of returning false stops planning with a user-facing error
    		        // rather than skipping this transformation.
    		        if (munQueryItem.getDataType().isApproximateNumeric()) {
    					XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedApproximateNumericValueUniqueName, 
    							((V5BoundToMetadata)v5BoundToMetadatas.get(0)).getNativeName(), node1);
    					throw new XQERuntimeException(msg);
    		        } else if (munQueryItem.isFact()) {
    					XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFactValueUniqueName, 
    							((V5BoundToMetadata)v5BoundToMetadatas.get(0)).getNativeName(), node1);
    					throw new XQERuntimeException(msg);    		        	
    		        }
    			}

	        	// slicer expressions are not supported together with suppression "none"
		    	if (node1 != null && node1.getNodeType() == V5NodeTypeEnum.V5_SLICER) {
					V5Query query = (V5Query)node;
					// The suppression hint is read from the query node and compared
					// case-insensitively, so "None" and "NONE" are rejected too.
					String suppressValue = (String)query.getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName());
	            	if (suppressValue != null && suppressValue.equalsIgnoreCase("none")) {
						XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedSlicerAndSuppressionDefinition, 
								((V5Slicer)node1).getOriginalExpression(), node);
						throw new XQERuntimeException(msg);
	            	}
	            	// descend through the wrapping nodes to the actual expression node
		        	IXQEQueryNode expNode = node1;
		    		// Each hop takes child 0, so every wrapper is expected to have at least one
		    		// child. For example, slicer, then slicer member set, then expression, reaches
		    		// the underlying expression node after three hops.
		    		while (expNode.getType() == V5NodeTypeEnum.DATAITEM
		    				|| expNode.getType() == V5NodeTypeEnum.V5_SLICER
		    				|| expNode.getType() == V5NodeTypeEnum.SLICERMEMBERSET
		    				|| expNode.getType() == V5NodeTypeEnum.DETAILFILTER
		    				|| expNode.getType() == V5NodeTypeEnum.EXPRESSION) {
		    			expNode = expNode.getChild(0);
		    		}
	        		V5ExpressionTypeEnum expType = V5ExpressionCheck.getExpressionTypeLookingForProjectedValueExpression(expNode);
	        		// A slicer must resolve to a member or a set. A value expression, such as an
	        		// arithmetic result, is rejected here.
	        		if (expType != V5ExpressionTypeEnum.MEMBER && expType != V5ExpressionTypeEnum.SET) {
	    				XQEMessage msg = new XQEMessage(XQEMessageKeys.PLN_UnsupportedValueExpressionInSlicer, node1);
	    				throw new XQERuntimeException(msg);
	        		}
		        }
			}        
        }
	        
	    // 3. decide whether the PROP_BOOLEAN_IS_TABULAR property needs to be set.
        V5Query v5Query = (V5Query)node;
        // An already tabular query needs no change, and returning false also ends the repetition
        // described at apply.
        if (v5Query.isTabular()) {
			traceNodeCondition(false, "The V5Query with value unique name is valid and supported. And no need to reset PROP_BOOLEAN_IS_TABULAR property.", trace);
			return false;
        }
		// Searches the whole subtree, so a percent function nested inside any expression keeps the
		// query non-tabular.
		if (node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN, true).length != 0 || node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN, true).length != 0) {
			traceNodeCondition(false, "The V5Query has V5TopPercentFunction or V5BottomPercentFunction and the PROP_BOOLEAN_IS_TABULAR should be false", trace);
			return false;
		}

	    // A query inside a query set whose search for EDGE nodes finds more than one is left
	    // non-tabular.
	    if (node.getParent().getType() == V5NodeTypeEnum.QUERYSET
		     && node.getParent().getDescendantsOfType(V5NodeTypeEnum.EDGE, false).length > 1) {
			traceNodeCondition(false, "The query contains multiple edges", trace);
			return false;
		}
		    
	    traceNodeCondition(true, "Need to set PROP_BOOLEAN_IS_TABULAR property.", trace);
        return true;
    }

}

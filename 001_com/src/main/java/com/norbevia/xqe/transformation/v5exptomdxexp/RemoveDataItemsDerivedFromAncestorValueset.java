package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5BuildRowFromAncestor;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * When we have a value set with two childern: one is the reference set, the
 * other is part of value set metadata (the data items are descendents of
 * value set metadata).
 *
 * If a data item is defined on the value with a grouping set expression being
 * the same as the reference set expression of value set, this data item will
 * need to be projected to result and added to OLAP rowset associated with ancestor
 * value set. First of all, we need to create a XV5BuildRowFromAncestor node to hold
 * the information of rowset and the ordinal of the orginal data item in reference set.
 * Secondly, move the data item reference expression into the reference set of the
 * value set
 *</p>
 *
*/
public class RemoveDataItemsDerivedFromAncestorValueset extends AbstractV5ToCogMDXTransformation
{
	/**
	 * Constructor - registers the node types this transformation works on.
	 */
    public RemoveDataItemsDerivedFromAncestorValueset()
    {
        mName = "Remove data items that are derived from their ancestor value set.";
        mPassNumbers = new int[]{2};
        mTypes = new int[]{V5NodeTypeEnum.GROUPBODY, V5NodeTypeEnum.GROUPHEADER, V5NodeTypeEnum.GROUPFOOTER};
    }

	/**
     * Associate data items to ancestor value set
     *
     * @param node - node being processed.
     * @param environment - the planning environment.
     */
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // get <rowset,ordinal> of data items which are derived from ancestor
        // value set reference set
        V5ValueSet v5ValueSet = (V5ValueSet)node.getParent();
        RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
        // A rowset already stored on the node takes precedence; otherwise the parent value set's
        // decoration supplies it, and failing that the first matching data item does, below.
        if (rowset == null && (v5ValueSet.getOLAPHierarchyDecorationProperty())!= null) {
        	rowset = v5ValueSet.getOLAPHierarchyDecorationProperty().getRSAPIRowsetProperty();
        }
        // Assumes the condition check found an enclosing value set; a null here would fail at the
        // next line.
        V5ValueSet ancestorValueSet = (V5ValueSet)v5ValueSet.getAncestorOfType(V5NodeTypeEnum.VALUESET);
        AbstractMDXNode ancestorSet = (AbstractMDXNode)ancestorValueSet.getChild(0);
        // strip the projected-property wrapper from the ancestor's reference set
        if(ancestorSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
		{
        	ancestorSet = (AbstractMDXNode)ancestorSet.getChild(0);
		}
        OLAPHierarchyDecoration ancestorDeco = ancestorValueSet.getOLAPHierarchyDecorationProperty();
        RSAPIEdgeRowset ancestorRowset = ancestorDeco.getRSAPIRowsetProperty();

        // traverse the data item refer to ancestor's reference set expression
        // - move the projected property into the reference set of the ancestor valueset
        List<Integer> dataItemIndices = new ArrayList<Integer>();
        // The index only advances on a non-match, because detaching a matched child shifts the
        // later children down into slot i.
        for (int i=0; i<node.getNumberChildren();) {
        	V5DataItemRef v5DataItemRef = (V5DataItemRef)node.getChild(i);
        	IXQEQueryNode expr = v5DataItemRef.getChild(0);
        	// A projected-property wrapper is looked through so the comparison is made on the
        	// wrapped set expression.
        	if(expr.getType()==OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
    		{
        		expr = expr.getChild(0);
    		}
        	if (!ancestorSet.isSameExpression(expr)) {
        		i++;
        		continue;
        	}
        	if (rowset == null) {
        		rowset = v5DataItemRef.getOLAPHierarchyDecorationProperty().getRSAPIRowsetProperty();
        		// Cached on the node so later passes and later matches reuse the same rowset.
        		node.setPropertyValue("RSAPIEdgeRowset", rowset);
        	}
        	// Ordinals are looked up by data item name in this node's rowset, not the ancestor's.
        	int ordinal = rowset.getDataItemOrdinalByName(v5DataItemRef.getDataItemRefProperty());
        	dataItemIndices.add(Integer.valueOf(ordinal));

            // When the item projected a property, the property child is moved under the ancestor's
            // reference set, wrapping that set in a new projected-property node if it is not
            // wrapped yet.
            if(expr.getParent().getType()==OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
    		{
            	if(ancestorSet.getParent().getType()!=OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)
            	{
            		ancestorSet.insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY));
            	}
            	ancestorSet.getParent().addChild(expr.getParent().detachChild(1));
    		}
            // The data item is now carried by the ancestor row, so it leaves this node.
            v5DataItemRef.detach();
        }

        // record the rowset and ordinals on the XV5BuildRowFromAncestor node
        RSAPIDataset dataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        IXQEQueryNode xNode = node.getAncestorOfType(XNodeTypeEnum.XPERIODVALUECONSTRUCTOR);
        // One build-row node is shared by every spec in the dataset; it is created only on first
        // use.
        if (xNode == null) {
        	// insert it above the dataset's first child
        	xNode = nodeFactory.createXNode(XNodeTypeEnum.XPERIODVALUECONSTRUCTOR);
            dataset.getChild(0).insertParent(xNode);
        }
        ((XV5BuildRowFromAncestor)xNode).addXV5Spec(edge.getEdgeID(), ancestorRowset.getRowsetId(), rowset.getRowsetId(), dataItemIndices);
        // Only a group body left empty under a non-detail value set is removed; other emptied node
        // types stay in place.
        if(node.getNumberChildren()==0 && node.getType()==V5NodeTypeEnum.GROUPBODY && v5ValueSet.getRefDataItemProperty()!=null)
    	{
    		node.detach();
    	}
    }

	/**
     * Query denotes this transformation applied inside V5Edge.
     *
     */
    public boolean passesQueryCondition(IXQEQueryNode node,
                                        PlanningEnvironment environment)
    {
        if (!super.passesQueryCondition(node, environment)) {return false;}

        XQETrace trace = environment.getTrace();
        boolean status = false;
        if (node.getAncestorOfType(V5NodeTypeEnum.EDGE) != null) {
        	status = true;
            traceQueryCondition(status, "The node is within a V5Edge.", trace);
        } else {
            traceQueryCondition(status, "The node is not within a V5Edge.", trace);
        }
        return status;
    }


    /**
     * Checks whether a data item of the node refers to the reference set of an
     * enclosing value set; reasons are appended to traceMsg when it is not null.
     */
    public static boolean nodeCondition(IXQEQueryNode node, StringBuffer traceMsg) {
    	if (node.getNumberChildren()==0) {
    		if (traceMsg != null) {
    			traceMsg.append("This node has no child.");
    		}
    		return false;
    	}

    	IXQEQueryNode parent = node.getParent();
    	if (parent == null || parent.getType() != V5NodeTypeEnum.VALUESET) {
    		if (traceMsg != null) {
    			traceMsg.append("This node is not within a V5ValueSet.");
    		}
            return false;
    	}
    	IXQEQueryNode refDataItemNode = null;
    	// For a non-detail value set, its first child is the referenced data item, used below to
    	// skip properties projected from it.
    	if (((V5ValueSet)parent).getRefDataItemProperty()!=null) {
    		refDataItemNode = parent.getChild(0);
    	}

    	// must have a ancestor Value set
    	IXQEQueryNode ancestor = parent.getAncestorOfType(V5NodeTypeEnum.VALUESET);
    	if (ancestor==null) {
    		if (traceMsg != null) {
    			traceMsg.append("This node is not nested under another V5ValueSet.");
    		}
    		return false;
    	}
    	// From here on the checks run against the ancestor value set, not the direct parent.
    	parent = ancestor;

    	// must refer to an expression in the reference set of the ancestor valueSet
    	IXQEQueryNode genericRefSet = parent.getChild(0);
    	if(!genericRefSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)){
    		if (traceMsg != null) {
                traceMsg.append("The grouping set is not a MDX node.");
            }
            return false;
    	}
    	IXQEQueryNode refSet = null;
    	if(genericRefSet.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY)){
    		refSet =  genericRefSet.getChild(0);
    	}
    	else
    	{
    		refSet = genericRefSet;
    	}
        int i = 0;
    	while (i<node.getNumberChildren()) {
    		IXQEQueryNode v5DataItemRef = node.getChild(i);
    		// IXQEQueryNode type should be MDXET_MDXCAT
            if (v5DataItemRef == null || v5DataItemRef.getNumberChildren() == 0 ||
                    !v5DataItemRef.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
            	if (traceMsg != null) {
    	            traceMsg.append(" The V5GroupBody node has a V5DataItemRef child node that has no MDX child node.");
    	        }
    			return false;
            }

            IXQEQueryNode expr = v5DataItemRef.getChild(0);

            if(expr.isOfCategory(OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY))
			{
	            // A property projected from this value set's own referenced item does not count as
	            // derived from the ancestor.
	            if(refDataItemNode!=null && refDataItemNode.isSameExpression(expr.getChild(0)))
				{
					i++;
					continue;
				}
				expr = expr.getChild(0);
			}

    		if (refSet.isSameExpression(expr)) {
    			if (traceMsg != null) {
        			traceMsg.append(" This node projects a property of its parent group.");
        		}
    			// One matching data item is enough; apply() then handles all matches.
    			return true;
    		}

    		i++;
    	}

		if (traceMsg != null) {
			traceMsg.append(" This node has no parent group's property.");
		}
    	return false;
    }
    /**
     * Node denotes this transformation apply on a node which projects a property of its parent group.
     *
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        StringBuffer traceMsg = new StringBuffer();
        boolean status;

        // The shared static check lets TransformNonDetailGroupBodyItems exclude the same nodes
        // without a trace.
        status= nodeCondition(node, traceMsg);

        this.traceNodeCondition(status, traceMsg.toString(), trace);
        return status;
    }
}

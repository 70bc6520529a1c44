/*
 * Replaces a V5 set-function node with an MDX set node during pass 3, once passesNodeCondition has
 * checked its arguments. The check scans the children twice. The first scan rejects any child that
 * is not yet an MDX member and counts members from shell hierarchies. The second scan requires all
 * members to share one hierarchy and rejects some measure sets placed directly under a data item
 * reference. Empty sets, multi-hierarchy sets and those measure sets throw instead of returning
 * false. Each error message is chosen by context: the data item name if known, otherwise the
 * detail filter, otherwise a generic message.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.util.ASTUtil;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5SetToMDXSet extends AbstractV5ToCogMDXTransformation {
    
    public ConvertV5SetToMDXSet()
    {
        mName = "Convert the V5 Set function by the MDX Set function: { ... }.";
        // Registers the transformation for pass 3 only, matching only V5 set-function nodes.
        mPassNumbers  = new int[]{ 3 };
        mTypes = new int[]{ V5ExpNodeTypeEnum.V5_EXP_SET_FCN };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
                
        // The MDX set node is created with no children of its own and takes the V5 node's place
        // under the same parent.
        IXQEQueryNode mdxSiblingsNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);

        node.getParent().exchangeChildNode(node, mdxSiblingsNode, true);
    }
    
    /**
     * Validations on the MDX semantics
     * 
     * @return true if the transformation can be applied
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Status starts true; each branch that sets it to false returns at once.
        boolean status = true;
        V5SetFunction v5SetFunction = (V5SetFunction)node;
        

        // Nearest enclosing data item reference, or null; it is used only by the measures check in
        // the second scan.
        V5DataItemRef v5DataItemRef = (V5DataItemRef)v5SetFunction.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);
        boolean isDetailFilter = false;
        // Inside a detail filter the lineage lookup below is skipped, so dataItemName stays null
        // and errors use the detail-filter messages.
        isDetailFilter = v5SetFunction.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER)!=null;
        
        String dataItemName = null;   	
    	if (!isDetailFilter ) {         	
	        // A data item found through the ancestor query lineage supplies the name used in the
	        // error messages; if none is found the name stays null.
	        V5DataItem dataItem = (V5DataItem)ASTUtil.getFirstNodeOfTypeFromAncestorQueryLineage(v5SetFunction, V5NodeTypeEnum.DATAITEM);
	        if (dataItem != null) {
	            dataItemName = dataItem.getNameProperty();
	        }
    	}

        // An empty set is never accepted: it throws rather than returning false. Message priority
        // is data item name, then detail filter, then generic.
        if( v5SetFunction.getNumberChildren()==0 )
        {
            if( dataItemName != null )
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidEmptySetExpressionInItem,
                        dataItemName );
            else if (isDetailFilter )
        		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidEmptySetExpressionInDetailFilter);
            else
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidEmptySetExpression);
        }
        else
        {	
        	IXQEQueryNode[] children = v5SetFunction.getChildren(); 
        	// check all children are members, counting those from a shell hierarchy
            int mdxTupleCount = 0; // potentially "mapped" shell member
        	// First scan: the first non-member child ends the check with false. A member counts as
        	// a shell tuple only if its hierarchy is non-null and reports isShell.
        	for (IXQEQueryNode currChild : children)
            {
            	if (!currChild.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
        		{ // if anything other than a member then stop the analysis
        			status = false;
        			traceNodeCondition(status, "At least one of the arguments of the V5SetFunction is not defining a member expression.", trace);
            		return status;
        		}	
            	AbstractMDXMember currMember = (AbstractMDXMember)currChild;
            	IHierarchy currHierarchy = currMember.getHierarchy();
            	if (currHierarchy!=null && currHierarchy.isShell())
                	mdxTupleCount++;                            	
            }
            
            // if many children and at least one is from a hierarchy shell 
            if (mdxTupleCount>0 && mdxTupleCount!=children.length) {
            	// The set is rejected when shell and non-shell members are mixed. Example: three
            	// children with two shell members gives a count of 2, which differs from 3. Counts
            	// of 0 or 3 both pass on.
            	status = false;  // both "real" members and mdxTuples from Shell
            	traceNodeCondition(status, "The V5SetFunction has many children but only some belong to a shell hierarchy.", trace);
            	return status;
            }
            // check hierarchy of all children
        	IHierarchy firstHierarchy = null;

            // Second scan: the first scan has already ensured that every child is an
            // AbstractMDXMember, so this cast holds. The first non-null hierarchy becomes the
            // reference, and later children are compared to it with equals.
            for (IXQEQueryNode currChild : children)
        	{	
                AbstractMDXMember currMember = (AbstractMDXMember)currChild;
                IHierarchy currHierarchy = currMember.getHierarchy();
                // While children report a null hierarchy, firstHierarchy stays null, so the next
                // child is taken as the reference and the measures check can run again.
                if(firstHierarchy == null)
                {
                    firstHierarchy = currHierarchy;
                    // The measures check applies only under a data item reference, only when the
                    // set is not a coercion, and only when the reference hierarchy belongs to the
                    // measures dimension.
                    if (v5DataItemRef != null && !v5SetFunction.isCoercion() && firstHierarchy != null && firstHierarchy.getDimension().isMeasuresDimension()) { 
                    	// we are in the "rolled up items" part of MDX statement and dealing with measures
                    	// check if the set is just misplaced in an arithmetic of summaries:
                    	// we traverse the ancestors until something other than an arithmetic operator
                    	V5ValueSet ancestorV5ValueSet = (V5ValueSet)v5SetFunction.getAncestorOfType(V5NodeTypeEnum.VALUESET);
                    	// The value-set ancestor is dereferenced directly, so this path expects
                    	// one to exist. The search goes on only when that value set has no
                    	// referenced data item property.
                    	if (ancestorV5ValueSet.getRefDataItemProperty()==null ) { 
                    		// limit the search to simple value expr - not getting into a sub-query
                    		IXQEQueryNode ancestor = v5SetFunction.getParent();
                    		// Walks up from the parent while each ancestor is an abstract V5 set
                    		// node; any other node, such as an arithmetic operator, stops the walk
                    		// early. If the parent is the data item reference itself, the loop
                    		// does not run and the error below is thrown.
                    		while (ancestor != v5DataItemRef) {
                    			if (!ancestor.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET)) break;
                    			ancestor = ancestor.getParent();
                    		}
                    		if (ancestor == v5DataItemRef) {  // we explored the complete hierarchy with no cut by arithmetic operator
                    			// If no name came from the lineage, or the set is in a detail
                    			// filter, the data item name from the reference is used instead.
                    			if (dataItemName==null)
                    				dataItemName = v5DataItemRef.getDataItemRefProperty();
     		                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMeasureSetExpressionInDetailColumn, dataItemName);
     		                }                  		
                    	}
                    }
                }
                else if(!firstHierarchy.equals(currHierarchy))
                {
            		// A member whose hierarchy differs from the first one throws, with the same
            		// message priority as the empty-set case.
            		if( dataItemName != null )
                        throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidMutiHierSetExpressionInItem,
                          dataItemName );
                    else if (isDetailFilter ) 
                		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidMutiHierSetExpressionInDetailFilter);
                    else
                    	throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidMutiHierSetExpression);
                }
            }	
        }

        if(status)
        {
            traceNodeCondition(status, "All children of the V5SetFunction are AbstractMDXMember nodes from the same hierarchy.", trace);
        }
        else
        {
            traceNodeCondition(status, "Not all children of the V5SetFunction are AbstractMDXMember nodes from the same hierarchy.", trace);
        }
        return status;
    }
}

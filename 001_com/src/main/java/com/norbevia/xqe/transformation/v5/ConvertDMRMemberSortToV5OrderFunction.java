package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5OrderFunction;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.util.Governors;

/**
 * Rewrites a DMR level reference whose dimension sorts members into nested V5 order functions, one
 * per sort item on the level.
 */
public class ConvertDMRMemberSortToV5OrderFunction extends Transformation
{    
    public ConvertDMRMemberSortToV5OrderFunction()
    {
        mName = "Convert DMR memberSort into a V5Order function."; 
        mPassNumbers = new int[] {9};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
    }

/*
   During pass 9, a new V5Order function is created for a V5BoundModelIdentifier node. 
   If there are more than one sort item, V5Order functions for these sort items are nested.
   For example :
       V5Order{E,V5Order{E,V5NodeModelIdentifier}}
*/

    public void apply(IXQEQueryNode node,  PlanningEnvironment env) 
    {       

        IXQENodeFactory nodeFactory = env.getNodeFactory();
        // The cast holds because passesNodeCondition returns true only when the metadata is a
        // LevelWrapper with at least one sort item.
        LevelWrapper level = (LevelWrapper) ((V5BoundModelIdentifier) node).getMetadata();
        ((V5BoundModelIdentifier) node).setPropertyValue ("isDMRMemberSortApplied", "true");
        
        // Sort items are applied in array order, so each later item wraps the tree built by the
        // earlier ones.
        ISortItem[] memberSorts = level.getSortItems();
        
        //each sortItem is inserted directly above the same parent node, so later items end up nested inside earlier ones
        IXQEQueryNode parentNode = node;

        // If node is a child of the sort expression, under the V5 function createMemberSort
        // an OLAP SORT function gets created
        // grabbing the parent node allows the sort direction to be written at the OLAP
        // SORT level
        if (parentNode.getParent().getType()== V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN) {
            // An existing 201086 parent is reused so no second wrapper of that type is stacked
            // above the identifier.
            parentNode = parentNode.getParent();
        }
        else {
            // Without an existing 201086 parent one is created, so the order functions always sit
            // above a node of that type rather than the bare identifier.
            parentNode = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN); 
            node.insertParent(parentNode);
        }
        
        for (int i=0; i<memberSorts.length; i++)
        {            
            ISortItem memberSort = memberSorts[i];
            // Each order function is inserted as the new parent of the same node, which pushes the
            // previously inserted order functions below it.
            V5OrderFunction orderExpr = (V5OrderFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN);
            
            //add new node to the V5 tree            
            parentNode.insertParent(orderExpr);  
                        
            String refObjExpr = memberSort.getRefObject();
            V5BoundModelIdentifier sortingExpr = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);  
             
            // The sort item's reference is bound afresh through the metadata connection, so the
            // sorting expression carries its own metadata and unique name.
            IMetadata newMetadata = env.getMetadataConnection().bindMetadataReference(refObjExpr);
            sortingExpr.setMetadata(newMetadata);
            sortingExpr.setIdentifier(newMetadata.getV5UniqueName());            
            orderExpr.addChild(sortingExpr);
            
            //determine the sort order of this expression: ascending (3) or descending (4)
            int sortOption = V5OrderFunction.ORDER_BASC;
            // Any sort type other than DESCENDING, including a null one, keeps the ascending
            // option 3.
            if (memberSort.getSort() == ISortItem.SortType.DESCENDING)            
                sortOption = V5OrderFunction.ORDER_BDESC;   
            
            orderExpr.setOption(sortOption);
        }  
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        // The property set in apply stops the rule from firing again on the same identifier in a
        // later iteration.
        if(node.getPropertyValue("isDMRMemberSortApplied") != null) 
        {
            traceNodeCondition(false, "This identifier has already applied the DMR memberSort.", trace);
            return false;
        }

        V5Query query = DMRUtilities.findQuery(node);
        // A null query is treated as non-DMR, which also keeps the governor lookup below from
        // running on null.
        if (query == null || !query.isDMR()) 
        {
            traceNodeCondition(false, "Query is not DMR.", env.getTrace());
            return false;
        }

        // check if node is under a V5 slicer or detail filter
        IXQEQueryNode v5node = node.getAncestorOfTypes
                               (new int[] { V5NodeTypeEnum.V5_SLICER, V5NodeTypeEnum.DETAILFILTER});
        // Identifiers under a slicer or detail filter are left alone, since ordering has no
        // meaning inside a filter.
        if (v5node != null) 
        {
            traceNodeCondition(false, "Identifier is part of a filter",  env.getTrace()); 
            return false;
        }
        
        // A single 201086 wrapper is looked through, so LEVEL and members(LEVEL) both reach the
        // 101003 check.
        IXQEQueryNode parentNode = node.getParent();
        // when syntax is 'bicrossjoin(foundation 5.[great outdoor sales].[time].years.members...'
        if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
        	parentNode = parentNode.getParent();
        
        // we want the basic case where the node is the only element on the level.
        if (parentNode.getType() != V5NodeTypeEnum.DATAITEM) 
        {
            traceNodeCondition(false, "Identifier is not just a LEVEL or members(LEVEL)",  env.getTrace()); 
            return false;
         }
        
        IMetadata metadata = ((V5BoundToMetadata)node).getMetadata();
        if (metadata == null|| (!metadata.isDMR())) 
        {
            traceNodeCondition(false, "Identifier is not a DMR expression.", trace);
            return false;
        }

        if (metadata instanceof LevelWrapper) 
        {
            LevelWrapper level = (LevelWrapper) metadata;
            IDimension dimension = level.getDimension();
            if (dimension instanceof AbstractDimensionWrapper) 
            {
                IDimension wrappedDim = ((AbstractDimensionWrapper) dimension).getWrappedDimension();
                if ((wrappedDim instanceof IDimension) && wrappedDim.getSortMembersData() && !wrappedDim.getSortMembersAndEnableMrf())
                {
                    // only apply a transformation if auto-sorting will allow partial sorts
                    Governors govs = query.getGovernors();
                    // An AutoSort of NONE disables the conversion, and a level with no sort items
                    // would produce no order function.
                    if(!govs.getAutoSort().equals(Governors.AutoSort.NONE) && level.getSortItems().length > 0)
                    {
                        traceNodeCondition(true, "DMR memberSort will be converted into a V5Order function.", trace);
                        return true;
                    }
                }
            }
        }
        
        traceNodeCondition(false, "DMR memberSort will not be converted into a V5Order function.", trace);
        return false;
    }
}

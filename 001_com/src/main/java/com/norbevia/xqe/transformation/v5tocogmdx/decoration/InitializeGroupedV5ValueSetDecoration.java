package com.norbevia.xqe.transformation.v5tocogmdx.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SetFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 *  This transformation inserts an OLAPHierarchyDecoration node into the tree above the enclosing query of the given V5ValueSet.
 *  It includes a reference to an RSAPIEdgeRowset object and one to an RSAPIDataItem object.
 *  This node can be used to retrieve additional hierarchy related information, which will be used later in the rewrite.
 */

public final class InitializeGroupedV5ValueSetDecoration extends AbstractV5ToCogMDXTransformation
{

    /**
     * Runs in pass 12 on V5ValueSet nodes (type 101057), the same pass and type as the ungrouped
     * variant; the refDataItem check in each passesNodeCondition keeps them apart.
     */
    public InitializeGroupedV5ValueSetDecoration()
    {
        super();
        mName =  "Create grouped V5ValueSet decoration.";


        mPassNumbers =  new int[] {12} ;
        mTypes =  new int[] {V5NodeTypeEnum.VALUESET} ;
    }

    /*********************************************************************************
     *    Method apply
     *    The purpose of this method is to perform the actual rewrite.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQEQueryNode query =  node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // Either property may be null when a normalizationHierarchy is present, because
        // passesNodeCondition only requires them when it is absent.
        RSAPIDataItem rsapiRefDataItem =  (RSAPIDataItem)node.getPropertyValue("RSAPIRefDataItem");
        RSAPIEdgeRowset rsapiRowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
        OLAPHierarchyDecoration hierDeco = null;

        // The decoration is inserted above the enclosing query, not above the value set; each call
        // adds one more parent layer there.
        hierDeco = V5DecorationUtils.insertHierarchyDecorationNode(node, environment, rsapiRowset, rsapiRefDataItem);

        ((V5ValueSet)node).setOLAPHierarchyDecorationProperty(hierDeco);

        boolean includeSelf = false;
        // Searches the whole enclosing query, excluding the query node itself, because clones can
        // sit anywhere in it.
        IXQEQueryNode[] allV5ValueSets = query.getDescendantsOfType(V5NodeTypeEnum.VALUESET, includeSelf);

        // This node may have been cloned previously - need to search the query tree to find clones.
        for (int i = 0; i < allV5ValueSets.length; i++)
        {
            V5ValueSet currV5ValueSet = (V5ValueSet)allV5ValueSets[i];
            // Assumes isCloneOf never returns null for any value set in the query; a null would
            // fail on equals.
            if(!currV5ValueSet.isCloneOf().equals(node.getId()))
                continue;
            // Transfer the inserted node for the clone.
            V5DecorationUtils.transferV5ValueSetDecoration(nodeFactory, (V5ValueSet)node, currV5ValueSet);
        }
    }


  //This method will return true if the first child of the given node is a set function
  //whose own first child is a with function.
    public boolean isDefaultMemberSet(V5ValueSet valueset)
    {
        boolean isDefaultMemberSet = false;


        if (valueset.getNumberChildren() > 0 && valueset.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_SET_FCN)
        {
            V5SetFunction setFunction =  (V5SetFunction)valueset.getChild(0);
            isDefaultMemberSet =  setFunction.getNumberChildren() > 0  && setFunction.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN;

        }

        return isDefaultMemberSet;
    }



  /*********************************************************************************
   *    Method passesNodeCondition
   *    The purpose of this method is to further filter the condition under which a transformation should be applied
   */
    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace  = environment.getTrace();
        if(node.getPropertyValue("refDataItem") == null)
        {
            traceNodeCondition(false, "The V5ValueSet node has no refDataItem property.", trace);
            return false;
        }

        // Cloned edge groups are skipped here; they receive copies through
        // transferV5ValueSetDecoration when their original is processed.
        if(((V5ValueSet)node).isClonedEdgeGroup())
        {
            traceNodeCondition(false, "The V5ValueSet node is part of a cloned EdgeGroup.", trace);
            return false;
        }
        // Each V5ValueSet node is decorated only once.
        if(((V5ValueSet)node).getOLAPHierarchyDecorationProperty() != null)
        {
            traceNodeCondition(false, "The V5ValueSet node has already been processed.", trace);
            return false;
        }

        IHierarchy hierarchy = (IHierarchy)node.getPropertyValue("normalizationHierarchy");
        if (hierarchy == null)
        {
            RSAPIDataItem rsapiRefDataItem =  (RSAPIDataItem)node.getPropertyValue("RSAPIRefDataItem");
            RSAPIEdgeRowset rsapiRowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset");
            if (rsapiRefDataItem == null || rsapiRowset == null)
            {
                traceNodeCondition(false, "The V5ValueSet node has missing info or do not need to be processed.", trace);
                return false;
            }
        }
        else
        {
            // With a normalization hierarchy, a nested value set must wait until its nearest
            // enclosing value set has an olapDecorationRef; a top-level one has no such wait.
            IXQEQueryNode parentValueSet = node.getAncestorOfType(V5NodeTypeEnum.VALUESET);
            if((parentValueSet != null) &&
                    parentValueSet.getPropertyValue("olapDecorationRef") == null)
            {
                traceNodeCondition(false, "ValueSet needs parent ValueSet decoration information which has not been set.", trace);
                return false;
            }
        }

        traceNodeCondition(true, "Need to create the default decoration for this value set.", trace);
        return true;
    }

}

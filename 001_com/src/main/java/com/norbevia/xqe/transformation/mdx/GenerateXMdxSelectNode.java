package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.MDXNodeTypeEnum;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.XMdxSelect;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;

/**
 *
 * GenerateXMdxSelectNode will convert an ast node
 * into a XMdxSelect node.  This node is used to execute
 * the outer mdx select statement.
 *
 */

public class GenerateXMdxSelectNode extends Transformation
{
    /**
     * GenerateXMdxSelectNode constructor
     */
    public GenerateXMdxSelectNode()
    {
        mName = "Generate The XMdxSelect node, the runtree node that represents " +
                        "an MDX select statement.";
        mPassNumbers = new int[]{1};

        // Look for an MDX select ast node
        mTypes = new int[]{MDXNodeTypeEnum.SELECTSTATEMENT};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // Create the xmdx select node
        XMdxSelect xNode = (XMdxSelect)nodeFactory.createNode(XNodeTypeEnum.XMDXSELECT);

        xNode.setParserNode( (MDXQueryNode)node);

        // Exchange the select node.
        node.getParent().exchangeChildNode(node, xNode, true);

        // If we are a subquery set the isSubquery flag on the XMdxSelect node
        V5QuerySet v5QuerySet = (V5QuerySet)xNode.getAncestorOfType( V5NodeTypeEnum.QUERYSET );
        if (v5QuerySet != null && v5QuerySet.isMultidimensionalSubquery())
        {
            xNode.setIsSubquery(true);
        }

        // Add the XMdxCalculationEngine node. This node will act as the environment
        // for executing a calculation.
        XMdxCalculationEngine xCalculationEngine = (XMdxCalculationEngine)nodeFactory.createNode(XNodeTypeEnum.XMDXCALCULATIONENGINE);
        // The calculation engine is added right after creation, so it is the first child this
        // transform gives the select.
        xNode.addChild(xCalculationEngine);
        
        //If data source is ROLAP attach an XQueryStrategy Operation
        if(ROLAPUtilities.isQueryROLAP(environment))
        {
            // The strategy node is added only for ROLAP data sources; other sources get no
            // retrieval strategy.
            XQueryStrategy xQueryStrategy = (XQueryStrategy)nodeFactory.createNode(XNodeTypeEnum.XQUERYSTRATEGY);
            xNode.addChild(xQueryStrategy);
            
            //Always try the four operations in the following order
            xQueryStrategy.addOperation(XQueryStrategy.Operation.DATA_CACHE_RETRIEVAL, nodeFactory);
            xQueryStrategy.addOperation(XQueryStrategy.Operation.AGGREGATE_CACHE_RETRIEVAL, nodeFactory);
            xQueryStrategy.addOperation(XQueryStrategy.Operation.AGGREGATE_CUBE_RETRIEVAL, nodeFactory);
            xQueryStrategy.addOperation(XQueryStrategy.Operation.CUBE_RETRIEVAL, nodeFactory);
        }
        
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        traceQueryCondition(true, "GenerateXMdxSelectNode applied.", environment.getTrace());
        return true;
    }

}

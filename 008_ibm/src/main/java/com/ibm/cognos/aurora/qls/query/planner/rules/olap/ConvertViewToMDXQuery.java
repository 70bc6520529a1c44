/*
 * Replaces a view specification on an OLAP source with an MDX query on the model's first cube. In
 * pass 0, passesNodeCondition accepts only VIEWSPEC nodes that have an OLAP data source. apply
 * then builds an MDXQuery and an MDXFromCube holding the model, catalog name and cube name. It
 * copies the per-axis tuple limits onto the query when every axis has one, swaps the query in for
 * the view, and attaches the from-cube node.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapCube;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXFromCube;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXQuery;

public class ConvertViewToMDXQuery extends OLAPQueryRule {

    public ConvertViewToMDXQuery() {
        mName = "Convert a QuerySpec View to a MDX Query.";
        mPassNumbers = new int[] {0};
        mTypes = new int[] { QueryNodeTypeEnum.VIEWSPEC };
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (node.getType() == QueryNodeTypeEnum.VIEWSPEC) { 
            if (!hasOLAPDataSource(node)) {
                traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
                return false;
            }
            traceNodeCondition(true, "ViewSpecification needs to be converted to a MDXQuery.", trace);
            return true;
        }
        traceNodeCondition(false, "Node is not of type ViewSpecification", trace);
        return false;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IOlapModel olapModel = (IOlapModel) getPhysicalModel(node); 
        // Only the first cube in the model's list is used; any other cubes are ignored.
        IOlapCube cube = olapModel.getCubes().get(0);
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        
        MDXQuery mdxQueryNode = (MDXQuery) nodeFactory.createNode(QueryNodeTypeEnum.MDX_QUERY, node);
        MDXFromCube mdxFromNode = (MDXFromCube) nodeFactory.createNode(QueryNodeTypeEnum.MDX_FROM_CUBE);
        mdxFromNode.setOlapModel(olapModel);
        mdxFromNode.setCatalogName(cube.getCatalogName());
        mdxFromNode.setCubeName(cube.getName());
        
        // The property is set only when getAxisLimits returns an array, which requires every axis
        // to carry a tuple limit.
        int[] axisLimits = getAxisLimits(node);
        if (axisLimits != null) {
            mdxQueryNode.setPropertyValue("axisTupleLimits", axisLimits);
        }
        // The view node is exchanged for the query node first; the from-cube node is added to the
        // query afterwards.
        node.exchange(mdxQueryNode, true);
        
        mdxQueryNode.addChild(mdxFromNode);
    }

    /**
     * Reads the LIMIT_TUPLES option of each AXISSPEC child in their ordered sequence. For axes
     * limited to 50 and 10 it returns [50, 10]. If any axis has no limit, the whole result is
     * null, so partial limits are never applied. With no axis children it returns an empty array,
     * not null.
     */
    private int[] getAxisLimits(IXQEQueryNode node) {
        IXQEQueryNode[] axisNodes = node.getChildrenOfTypeOrdered(QueryNodeTypeEnum.AXISSPEC);
        int[] limits = new int[axisNodes.length];
        for (int i = 0; i < limits.length; i++) {
            IAxisSpecification axisSpec = (IAxisSpecification) axisNodes[i];
            Integer tupleLimit = (Integer) axisSpec.getOption(IAxisSpecification.AxisOption.LIMIT_TUPLES);
            if (tupleLimit == null) {
                return null;
            }
            limits[i] = tupleLimit;
        }
        return limits;
    }
}

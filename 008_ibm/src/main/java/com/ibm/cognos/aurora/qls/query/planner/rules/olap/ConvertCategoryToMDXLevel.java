/*
 * Rewrites a category selection over an OLAP source into an MDX level reference during planning
 * pass 2, visiting nodes top down. passesNodeCondition admits only category selection nodes whose
 * source is OLAP, and traces the reason for each outcome. apply then reads the level metadata
 * behind the category's identifier attribute and puts a new level node in the category node's
 * place. Parent-child hierarchies get a levels-by-depth node; all others get a base level named by
 * its unique name.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.model.NavigationHelper;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLevels;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionCategory;

/**
 * Replace the DQM Olap category ast node with a {@link BaseLevel} ast node, or with an
 * {@link MDXLevels} ast node for parent-child hierarchies.
 * 
 */
public class ConvertCategoryToMDXLevel extends OLAPQueryRule {
    public ConvertCategoryToMDXLevel() {
        mName = "Convert a Category selection to a MDX Level.";

        // initialize fired rule to execute during Pass 2
        mPassNumbers = new int[] { 2 };

        // Define node affected by this rule.
        mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY };

        // rule planned in a top-down fashion
        mMode = AbstractRule.Mode.TOP_DOWN;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        // Additional firing condition - make sure node is OLAP source
        XQETrace trace = environment.getTrace();

        // The type is checked here as well as through mTypes, so the condition still rejects other
        // node types if the rule is evaluated against them.
        if (node.getType() == QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY) {
            if (!hasOLAPDataSource(node)) {
                traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
                return false;
            }
            traceNodeCondition(true, "Category selection needs to be converted to a BaseLevel.", trace);
            return true;
        } else {
            traceNodeCondition(false, "Node is not of type Category selection", trace);
            return false;
        }
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory nodeFactory = environment.getNodeFactory();

        // obtain the data item of the identifier attribute from the category
        SelectionActionCategory selectCategory = (SelectionActionCategory) node;
        INode category = selectCategory.getCategory();
        // The level is reached through the category's identifier attribute. Its data item's
        // physical metadata must be an IOlapLevel, or the cast below throws a ClassCastException.
        IDataItem dataItem = NavigationHelper.getIdentifierAttributeFromCategory(category).getDataItem();

        IOlapLevel levelMetadata = (IOlapLevel) dataItem.getPhysicalMetadata();
        IOlapHierarchy hierarchyMetadata = levelMetadata.getHierarchy();

        // In a parent-child hierarchy the level is addressed by its depth, not by its unique name.
        // For example, level number 2 becomes a levels node over the hierarchy's unique name with
        // the numeric constant 2.
        if (hierarchyMetadata.isParentChild() == true) {
            MDXLevels mdxLevelsNode = (MDXLevels) nodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVELS, node);
            BaseHierarchy baseHierNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY,
                    mdxLevelsNode);

            baseHierNode.setHierarchyUniqueName(hierarchyMetadata.getUniqueName());

            MDXNumericConstant depthConstNode = (MDXNumericConstant) nodeFactory.createNode(
                    QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT, mdxLevelsNode);

            depthConstNode.setConstantValue(levelMetadata.getLevelNumber());
            // The hierarchy is added before the depth constant, so the levels node holds its two
            // operands in that order.
            mdxLevelsNode.addChild(baseHierNode);
            mdxLevelsNode.addChild(depthConstNode);
            // Replaces the category selection node in the tree with the levels node built above.
            node.exchange(mdxLevelsNode, true);

        } else {
            // For a hierarchy that is not parent-child, the level is identified directly by its
            // unique name.
            BaseLevel baseLevelNode = (BaseLevel) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_LEVEL, node);

            String lun = levelMetadata.getUniqueName();
            baseLevelNode.setLevelUniqueName(lun);

            node.exchange(baseLevelNode, true);
        }
    }
}

/*
 * Rewrites a values selection on an OLAP source into MDX base members. In pass 2, visiting
 * top-down, each attribute value becomes a BaseMember attached under the selection's parent, and
 * the selection node itself is then removed. passesNodeCondition only checks for an OLAP data
 * source, so every values selection under such a source is converted.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IValuesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;

public class ConvertValuesToMDXMembers extends OLAPQueryRule {

    public ConvertValuesToMDXMembers() {
        mName = "Convert a values selection to a MDX Members.";
        mPassNumbers = new int[] {2};
        mTypes = new int[] { QueryNodeTypeEnum.SELECTION_ACTION_VALUES };
        mMode = AbstractRule.Mode.TOP_DOWN;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        if (!hasOLAPDataSource(node)) {
            traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
            return false;
        }
        traceNodeCondition(true, "Values selection needs to be converted to a BaseMembers.", trace);
        return true;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IValuesSelection valuesSelection = (IValuesSelection) node;
        IQuerySpecAttributeValue[] attributeValues = valuesSelection.getAttributeValues();
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        
        for (IQuerySpecAttributeValue value : attributeValues) {
            // Create for each value a MDX Member
            INode metadata = value.getAttribute();
            // The value's identifier is used directly as the member unique name, and the measure
            // flag follows whether the value's attribute is a metric.
            String mun = value.getIdentifier();
            BaseMember baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
            baseMember.setMemberUniqueName(mun);
            baseMember.setMeasure(metadata.isMetric());
            // Each member is added to the selection's parent, so with values A and B the parent
            // gains A and then B. Detaching comes after the loop, so the parent is read while the
            // selection is still attached.
            node.getParent().addChild(baseMember);
        }
        node.detach();
    }
}

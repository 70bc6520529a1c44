package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MAConstraint;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Builds the restriction for SAP or Essbase member search on a constraint or block-constraint
 * node, including the MASearchCriteria.
 */
public class SetRestrictionsForMemberSearch extends SetRestrictionsForMAQuery
{

    public static final String SINGLE_QUOTE = "'";

    // Set the metadata restriction path, path operator, caption or other search attribute
    public SetRestrictionsForMemberSearch()
    {
        mName = "Set constrains for sap or essbase search.";
        mPassNumbers = new int[] {2};
        // Covers both block constraints and single constraints; a constraint under a block is
        // handled through its block.
        mTypes = new int[] {MANodeTypeEnum.MA_BLOCK_CONSTRAINT, MANodeTypeEnum.MA_CONSTRAINT};
    }

    /**
     * This transformation only works on query nodes which that have
     * 1)their MAMetadataQuery
     * object is a search query, constraint node.
     * 2)Binding completed.
     * 3)Not a child of a block constraint node.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (!(super.passesNodeCondition(node, environment)))
        {
            return false;
        }

        XQETrace trace = environment.getTrace();

        // A constraint whose parent is a block constraint is skipped, so the search criteria are
        // built only once, from the root block.
        if (node.getParent().getType() == MANodeTypeEnum.MA_BLOCK_CONSTRAINT)
        {
            this.traceNodeCondition(false,
                "The MAConstraint is a child of a MABlockConstraint. In such case, this tranformation"
                    + " should apply to root MABlockConstraint.", trace);
            return false;
        }
        // Get the metadata query object.
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();

        // Only member search queries pass; the trace message text speaks of SAP variables, but the
        // test is isMemberSearchMAQuery.
        if (maMetadataQuery.isMemberSearchMAQuery())
        {
            this.traceNodeCondition(true,
                "The MAConstraint is SAP variable constraint. Other transfromation should apply.",
                trace);
            return true;
        }
        else
        {
            this.traceNodeCondition(false, "The Constraint is NOT SAP variable query.", trace);
            return false;
        }
    }

    @Override
    public void buildRestriction(IXQEQueryNode node, PlanningEnvironment environment,
        MetadataRestriction restriction)
    {
        // set the generic restriction
        super.buildRestriction(node, environment, restriction);

        // For data sources other than TM, the requested size is set to Integer.MAX_VALUE
        // so that the search returns all members.
        String queryDataSourceType = this.getMADatasourceType(environment);
        // This replaces the SIZE set in the base class, so any ResultCount is ignored for non-TM
        // sources.
        if (!DataSourceTypeEnum.isTM(queryDataSourceType))
        {
            restriction.replace(RestrictionType.SIZE, Integer.MAX_VALUE);
        }

        // set the memberuniqueName, path type
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();
        MACollection memberCollection = getMAMemberCollection(node, maMetadataQuery);
        MetadataHelper.setRestrictionValues(memberCollection, restriction);

        // Choose the TreeOp depending on whether the search includes descendants
        String memberUniqueName = (String) memberCollection.getPropertyValue("memberUniqueName");
        // TreeOp is set only when a member unique name gives the search a starting member.
        if (null != memberUniqueName)
        {
            MAMetadataItem metatItem = maMetadataQuery.getReferencedMetaItem();
            if (metatItem.searchWithDescendants(maMetadataQuery))
            {
                restriction.add(RestrictionType.TREEOP,
                    EnumSet.of(TreeOperatorEnum.SELF, TreeOperatorEnum.DESCENDANTS));
            }
            else
            {
                restriction.add(RestrictionType.TREEOP,
                    EnumSet.of(TreeOperatorEnum.SELF, TreeOperatorEnum.CHILDREN));
            }
        }

        // build the MASearchCriteria
        buildSearchCriteria((MASimpleNode) node, restriction);
    }

    /** Set the search attribute and search value in the restriction. */
    private boolean buildSearchCriteria(MASimpleNode constraint, MetadataRestriction restriction)
    {
        // The search attribute is always the caption.
        MARequestedPropertiesEnum property = MARequestedPropertiesEnum.CAPTION;
        // The operation stays null for a single constraint; only a block constraint has one.
        MABlockConstraint.Operation operation = null;
        MAConstraint.Function condition = null;
        List<String> values = null;
        IXQEQueryNode[] maConstraints = null;
        boolean isCaseInsensitive = false;

        // A block constraint holds one MAConstraint per search value
        if (constraint.getType() == MANodeTypeEnum.MA_BLOCK_CONSTRAINT)
        {
            operation = ((MABlockConstraint) constraint).getOperation();
            maConstraints = constraint.getChildrenOfType(MANodeTypeEnum.MA_CONSTRAINT);
            // All children of one MABlockConstraint have the same condition and
            // same case propertires.
            condition = ((MAConstraint) maConstraints[0]).getFunction();
            isCaseInsensitive = !((MAConstraint) maConstraints[0]).getCaseSensitive();
            
            values = new ArrayList(maConstraints.length);
            for (IXQEQueryNode child : maConstraints)
            {
                MAConstraint childConstraint = (MAConstraint) child;
                // Values keep the order of the children, one right operand per child.
                values.add(childConstraint.getOperand(MAConstraint.Operand.RIGHT_OPERAND));
            }
        }
        else
        {
            condition = ((MAConstraint) constraint).getFunction();
            isCaseInsensitive = !((MAConstraint) constraint).getCaseSensitive();
            values = new ArrayList(1);
            values.add(((MAConstraint) constraint).getOperand(MAConstraint.Operand.RIGHT_OPERAND));
        }

        MASearchCriteria searchCriteria =
            new MASearchCriteria(property, condition, values, operation, isCaseInsensitive);
        restriction.add(RestrictionType.MEMBERSEARCH, searchCriteria);
        return true;
    }
}

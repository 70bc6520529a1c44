package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;

import java.util.List;

/**
 * A move member filter criteria.
 *
 */
public class MemberFilterCriteria extends MASearchCriteria {

    /** the attribute to search on */
    private String propertyMUN = null;
    /** the dynamic property (attribute to search on) */
    private String dynamicPropertyMUN = null;

    /**
     * Constructs a MemberFilterCriteria.
     * @param pUniqueName the attribute to search on
     * @param pDynamicUniqueName the dynamic unique name of the property {@code uniqueName}
     * @param comparisonTyp the comparison type
     * @param values the values to search
     * @param theOperator the operator to apply between the {@code values}, either AND or OR
     */
    public MemberFilterCriteria(final String pUniqueName, final String pDynamicUniqueName,
                                           final int comparisonTyp, final List<String> values, final int theOperator) {
        // pDynamicUniqueName may be null; a non-null value makes this a dynamic property.
        this.propertyMUN = pUniqueName;
        this.dynamicPropertyMUN = pDynamicUniqueName;
        this.searchCondition = convertComparisonToCondition(comparisonTyp);
        this.searchValues = values;

        // Any operator code other than 1110 becomes OR.
        if (theOperator == OLAPNodeTypeEnum.MDX_AND) {
            operator = MABlockConstraint.Operation.AND;
        } else {
            operator = MABlockConstraint.Operation.OR;
        }
        // Matching is always case-sensitive for this criteria.
        this.caseInsensitive = false;
    }

    /**
     * Returns an MASearchCriteria SearchCondition for the comparison type.
     * @param comparsionTyp the V5 SearchCriteria CONSTANTS defined for matching.
     * @return the corresponding comparsion type valid for Meta data Services.
     */
    private SearchCondition convertComparisonToCondition(final int comparsionTyp) {
        SearchCondition toCondition = SearchCondition.NOT_DEFINED;

        // Codes 1, 2, 7, 8 and 9 map to conditions; any other code yields NOT_DEFINED rather than
        // an exception.
        switch (comparsionTyp) {
        case MDXComparisonOperator.COMP_OP_EQ:
            toCondition = SearchCondition.EQUALS;
            break;
        case MDXComparisonOperator.COMP_OP_NEQ:
            toCondition = SearchCondition.NOTEQUAL;
            break;
        case MDXComparisonOperator.COMP_OP_STARTSWITH:
            toCondition = SearchCondition.STARTS_WITH;
            break;
        case MDXComparisonOperator.COMP_OP_ENDSWITH:
            toCondition = SearchCondition.ENDS_WITH;
            break;
        case MDXComparisonOperator.COMP_OP_CONTAINS:
            toCondition = SearchCondition.CONTAINS;
            break;
        default:
            // The other options are not currently supported
            break;
        }

        return toCondition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertyName() {
        return propertyMUN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertyUniqueName() {
        // When dynamic, the dynamic name is returned in place of propertyMUN, while
        // getPropertyName still returns propertyMUN.
        if (isDynamicProperty()) {
            return dynamicPropertyMUN;
        }

        return propertyMUN;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDynamicProperty() {
        return dynamicPropertyMUN != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(super.toString());
        str.append(", MemberFilterCriteria = [propertyMUN = ");
        str.append(propertyMUN).append(", dynamicPropertyMUN = ")
            .append(dynamicPropertyMUN).append("]");
        return str.toString();
    }
}

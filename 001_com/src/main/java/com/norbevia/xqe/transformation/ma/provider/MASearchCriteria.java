/*
 * Holds one MA member search: the property to match, the values, how values combine, case
 * sensitivity and the match condition. The constructors chain toward the five-argument form,
 * filling in CAPTION, NOT_DEFINED and case-insensitive defaults, and map the MA constraint
 * function to a SearchCondition. Getters and setters expose each field, and toString renders the
 * criteria for tracing.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.ast.maExp.MAConstraint;

import java.util.List;

/**
 * 
 * MASearchCriteria is a class that contains the MA property, values to search for and
 * various flags that modify the search.
 *
 */
public class MASearchCriteria {
    
    /**
     * Property being searched; getPropertyName and getPropertyUniqueName dereference it, so it
     * must be set before they are called.
     */
    protected MARequestedPropertiesEnum property;
    protected List<String> searchValues;
    /**
     * How several criteria or values combine; the shorter constructors default it to NOT_DEFINED.
     */
    protected MABlockConstraint.Operation operator;
    /**
     * No constructor sets depth, so it stays 0 unless setDepth is called.
     */
    protected int depth;
    protected boolean caseInsensitive;
    /**
     * Derived from the MA function in the constructors; NOTEQUAL can only come from
     * setSearchCondition.
     */
    protected SearchCondition searchCondition;

    // Define the supported dynamic properties for the search.
    public static final String DIMENSION_UNIQUE_NAME = "DIMENSION_UNIQUE_NAME";
    public static final String HIERARCHY_UNIQUE_NAME = "HIERARCHY_UNIQUE_NAME";
    public static final String PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";
    public static final String PARENT_LEVEL = "PARENT_LEVEL";
    public static final String PARENT_COUNT = "PARENT_COUNT";
    public static final String LEVEL_UNIQUE_NAME = "LEVEL_UNIQUE_NAME";
    public static final String LEVEL_NUMBER = "LEVEL_NUMBER";
    public static final String MEMBER_CAPTION = "MEMBER_CAPTION";
    public static final String MEMBER_UNIQUE_NAME = "MEMBER_UNIQUE_NAME";
    public static final String MEMBER_NAME = "MEMBER_NAME";

    // These are the operations supported by the search condition
    public enum SearchCondition {
        NOT_DEFINED, STARTS_WITH, ENDS_WITH, CONTAINS, EQUALS, NOTEQUAL
    }

    /**
     * Leaves every field at its Java default, so callers must use the setters before toString.
     */
    public MASearchCriteria() {
    }

    public MASearchCriteria(MARequestedPropertiesEnum theProperty, MAConstraint.Function function, List<String> values,
            MABlockConstraint.Operation theOperator, boolean isCaseInsensitive) {
        super();
        this.property = theProperty;
        this.searchCondition = convertFunctionToCondition(function);
        this.searchValues = values;
        this.operator = theOperator;
        this.caseInsensitive = isCaseInsensitive;
    }

    public MASearchCriteria(MARequestedPropertiesEnum theProperty, MAConstraint.Function function, List<String> values,
            MABlockConstraint.Operation theOperator) {
        // Defaults to case-insensitive matching.
        this(theProperty, function, values, theOperator, true);
    }

    public MASearchCriteria(MARequestedPropertiesEnum theProperty, MAConstraint.Function function, List<String> values) {
        // Without an operator, NOT_DEFINED is used and matching stays case-insensitive.
        this(theProperty, function, values, MABlockConstraint.Operation.NOT_DEFINED, true);
    }
    
    public MASearchCriteria(MAConstraint.Function function,List<String> values)
    {
        // Searches the CAPTION property when none is given.
        this(MARequestedPropertiesEnum.CAPTION,function,values);
    }

    /**
     * Convert a Norbevia function to a search condition
     * 
     * @param function
     * @return
     */
    private SearchCondition convertFunctionToCondition(MAConstraint.Function function) {
        // Mapping: null becomes EQUALS, STARTS_WITH, ENDS_WITH and CONTAINS map by name, and any
        // other function stays NOT_DEFINED.
        SearchCondition toCondition = SearchCondition.NOT_DEFINED;

        // If the function is null assume EQUALS
        if (null == function) {
            toCondition = SearchCondition.EQUALS;
        } else if (function == MAConstraint.Function.STARTS_WITH) {
            toCondition = SearchCondition.STARTS_WITH;
        } else if (function == MAConstraint.Function.ENDS_WITH) {
            toCondition = SearchCondition.ENDS_WITH;
        } else if (function == MAConstraint.Function.CONTAINS) {
            toCondition = SearchCondition.CONTAINS;
        }
        return toCondition;
    }

    /**
     * @return the property
     */
    public MARequestedPropertiesEnum getProperty() {
        return property;
    }

    /**
     * @param theProperty
     *            the property to set
     */
    public void setProperty(MARequestedPropertiesEnum theProperty) {
        this.property = theProperty;
    }

    /**
     * @return the values
     */
    public List<String> getSearchValues() {
        return searchValues;
    }

    /**
     * @param theValues
     *            the values to set
     */
    public void setSearchValues(List<String> theValues) {
        this.searchValues = theValues;
    }

    public void setDepth(int dep) {
        this.depth = dep;
    }

    public int getDepth() {
        return this.depth;
    }

    /**
     * @return the operator
     */
    public MABlockConstraint.Operation getOperator() {
        return operator;
    }

    /**
     * @param theOperator
     *            the operator to set
     */
    public void setOperator(MABlockConstraint.Operation theOperator) {
        this.operator = theOperator;
    }

    /**
     * @return the caseInsensitive
     */
    public boolean getCaseInsensitive() {
        return caseInsensitive;
    }

    /**
     * @param theCaseInsensitive
     *            the caseInsensitive to set
     */
    public void setCaseInsensitive(boolean theCaseInsensitive) {
        this.caseInsensitive = theCaseInsensitive;
    }

    /**
     * @return the searchCondition
     */
    public SearchCondition getSearchCondition() {
        return searchCondition;
    }

    /**
     * @param theSearchCondition
     *            the searchCondition to set
     */
    public void setSearchCondition(SearchCondition theSearchCondition) {
        this.searchCondition = theSearchCondition;
    }

    /**
     * Get the name of the property.
     * 
     * @return
     */
    public String getPropertyName() {
        return property.getPropertyName();
    }

    /**
     * Get the property's unique name.
     * 
     * @return
     */
    public String getPropertyUniqueName() {
        return property.getPropertyUniqueName();
    }

    /**
     * Whether the property is a dynamic property; always false.
     */
    public boolean isDynamicProperty() {

        return false;
    }

    /**
     * Expects operator and searchCondition to be non-null, since both are dereferenced; property
     * and searchValues may be null and are then omitted.
     */
    @Override
    public String toString() {

        String eqStr = " = ";
        String colon = ", ";
        String openBracket = "[";
        String closeBracket = "]";
        // For no property, caseInsensitive true, operator NOT_DEFINED, values a and b, and
        // STARTS_WITH, the result is "SearchCriteria = [caseInsensitive = true, operator =
        // NOT_DEFINED, searchValues = a, b, ], SearchCondition = STARTS_WITH]".
        StringBuilder searchCriteriaStr = new StringBuilder("SearchCriteria").append(eqStr).append(openBracket);
        if (this.property != null) {
            searchCriteriaStr.append("propertyName").append(eqStr).append(property.getPropertyName()).append(colon);
            searchCriteriaStr.append("propertyUniqueName").append(eqStr).append(property.getPropertyUniqueName()).append(colon);
        }
        searchCriteriaStr.append("caseInsensitive").append(eqStr).append(caseInsensitive).append(colon);
        searchCriteriaStr.append("operator").append(eqStr).append(operator.name()).append(colon);
        if (this.searchValues != null) {
            searchCriteriaStr.append("searchValues").append(eqStr);
            for (String searchValue : this.searchValues) {
                // Each value is followed by ", ", including the last, and the list gets a closing
                // bracket but no opening one.
                searchCriteriaStr.append(searchValue).append(colon);
            }
            searchCriteriaStr.append(closeBracket).append(colon);
        }
        searchCriteriaStr.append("SearchCondition").append(eqStr);
        // NOT_DEFINED falls to the default branch; the other constants print their own names.
        switch (searchCondition) {
        case STARTS_WITH:
            searchCriteriaStr.append("STARTS_WITH");
            break;
        case ENDS_WITH:
            searchCriteriaStr.append("ENDS_WITH");
            break;
        case CONTAINS:
            searchCriteriaStr.append("CONTAINS");
            break;
        case EQUALS:
            searchCriteriaStr.append("EQUALS");
            break;
        case NOTEQUAL:
            searchCriteriaStr.append("NOTEQUAL");
            break;
        default:
            searchCriteriaStr.append("NOT_DEFINED");
            break;
        }
        searchCriteriaStr.append(closeBracket);
        return searchCriteriaStr.toString();
    }
}

package com.norbevia.xqe.data.providers.olap.tm1rest.utils;

import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Hierarchy;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;

import java.util.List;
import java.util.Set;

/**
 * Utility class that is used with the SearchCriteria to build the MDX filter for a specific Hierarchy
 *
 */
public class MemberSearchMdxBuilder {

  /**
   * MDX Template string
   */
  private static final String MDX_TEMPLATE = "Filter( %s,\n\t\t%s";

  private static final String DESCENDANTS_TEMPLATE = "Descendants(%s, %s.Level, AFTER)";

  private static final String INSTR_FUNC_TEMPLATE = "Instr(1, %s.CurrentMember.properties('%s'), '%s', %d)";

  private static final String INSTR_FROM_FUNC_TEMPLATE = "Instr(%s, %s.CurrentMember.properties('%s'), '%s', %d)";

  private static final String LEN_POSITION_TEMPLATE = "(LEN(%s.CurrentMember.properties('%s')) - LEN('%s') + 1)";

  private static final String LEN_CHECK_TEMPLATE = "(LEN(%s.CurrentMember.properties('%s')) >= LEN('%s'))";

  private static final String EQUAL_OPERATOR = " = ";

  private static final String GREATER_OR_EQUAL_OPERATOR = " >= ";

  private static final String AND_LOGICAL_OPERATOR = " and \n";

  private static final String OR_LOGICAL_OPERATOR = " or \n";

  public static String buildMdxAtMember(String memberUniqueName, TM1Hierarchy hierarchy, MASearchCriteria searchCriteria, Set<TreeOperator> treeOps) {
    // Create a string building object to compose the MDX
    StringBuilder expressionBuilder = new StringBuilder();

    // Descendants takes precedence over Children; with neither, only the member itself is
    // filtered.
    if (treeOps.contains(TreeOperator.Descendants)) {
      // AFTER returns every member below the member's level, excluding the member itself.
      expressionBuilder.append(String.format(DESCENDANTS_TEMPLATE, memberUniqueName, memberUniqueName));
    } else if (treeOps.contains(TreeOperator.Children)) {
      expressionBuilder.append("{ ").append(memberUniqueName).append(".Children }");
    } else {
      expressionBuilder.append("{  ").append(memberUniqueName).append("  }");
    }

    final String mdx = String.format(MDX_TEMPLATE, expressionBuilder.toString() , buildFilterCondition(hierarchy.getUniqueName(), searchCriteria));

    return mdx;
  }

  /**
   * Helper method that, given a MASearchCriteria object and hierarchyName, will build the
   * filter condition.
   * @param hierarchyUniqueName The name of the Hierarchy we are analyzing
   * @param searchCriteria The SearchCriteria object received from XQE
   * @return Returns an MDX expression built out of the different MASearchCriteria attributes.
   */
  private static String buildFilterCondition(String hierarchyUniqueName, MASearchCriteria searchCriteria) {
    // Flag passed to Instr: 1 when the search is case insensitive
    int iCaseSensitiveFlag = 0;
    // The flag is the fourth argument to Instr: 1 when case is ignored, 0 otherwise.
    if (searchCriteria.getCaseInsensitive()) {
      iCaseSensitiveFlag = 1;
    }

    List<String> searchValues = searchCriteria.getSearchValues();
    MABlockConstraint.Operation operation = searchCriteria.getOperator();
    String propertyUniqueName = searchCriteria.getPropertyUniqueName();

    StringBuilder sb = new StringBuilder("");
    // Depending on the number of search values, build condition(s) in MDX filter expression
    for (int i=0; i<searchValues.size(); i++) {
      // The connector goes before every term but the first; with no operator, terms are simply
      // placed side by side.
      if (i > 0) {
        if (MABlockConstraint.Operation.OR == operation) {
          sb.append(OR_LOGICAL_OPERATOR);
        } else if (MABlockConstraint.Operation.AND == operation) {
          sb.append(AND_LOGICAL_OPERATOR);
        }
      }

      String searchValue = escapeMdxString(searchValues.get(i));
      sb.append(" ( ");
      switch (searchCriteria.getSearchCondition()) {
        case CONTAINS:
          // The length guard comes first so Instr is only relied on when the value can fit in the
          // property.
          sb.append(String.format(LEN_CHECK_TEMPLATE, hierarchyUniqueName, propertyUniqueName, searchValue));
          sb.append(AND_LOGICAL_OPERATOR);
          sb.append(String.format(INSTR_FUNC_TEMPLATE, hierarchyUniqueName, propertyUniqueName, searchValue, iCaseSensitiveFlag));
          sb.append(GREATER_OR_EQUAL_OPERATOR).append(1);
          break;
        case STARTS_WITH:
          sb.append(String.format(LEN_CHECK_TEMPLATE, hierarchyUniqueName, propertyUniqueName, searchValue));
          sb.append(AND_LOGICAL_OPERATOR);
          sb.append(String.format(INSTR_FUNC_TEMPLATE, hierarchyUniqueName, propertyUniqueName, searchValue, iCaseSensitiveFlag));
          sb.append(EQUAL_OPERATOR).append(1);
          break;
        case ENDS_WITH:
          sb.append(String.format(LEN_CHECK_TEMPLATE, hierarchyUniqueName, propertyUniqueName, searchValue));
          sb.append(AND_LOGICAL_OPERATOR);
          String endPosition = String.format(LEN_POSITION_TEMPLATE, hierarchyUniqueName, propertyUniqueName, searchValue);
          sb.append(String.format(INSTR_FROM_FUNC_TEMPLATE, endPosition, hierarchyUniqueName, propertyUniqueName, searchValue, iCaseSensitiveFlag));
          // Ends-with means the match starts at len(property) - len(value) + 1; for "Product" and
          // "uct" that is 7 - 3 + 1 = 5.
          sb.append(EQUAL_OPERATOR).append(endPosition);
          break;
        default:
          // Other conditions add no filter expression
          break;
      }
      // Each term is wrapped in its own parentheses, so an unsupported condition still leaves an
      // empty "(  )".
      sb.append(" ) ");
    }
    // This parenthesis closes the Filter( opened in MDX_TEMPLATE.
    sb.append(" )");

    return sb.toString();
  }

  /**
   * Doubles single quotes so that the value can be used inside an MDX string literal.
   */
  private static String escapeMdxString(String value) {
    // Inside an MDX literal, O'Brien becomes O''Brien; a null value stays null.
    return null == value ? null : value.replace("'", "''");
  }
}

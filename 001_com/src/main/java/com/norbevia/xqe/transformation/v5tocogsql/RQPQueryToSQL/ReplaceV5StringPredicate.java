package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLLike;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.query.parameters.V5ParameterValueItemPattern;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replace the V5 starts with, ends with, contains and like nodes with an
 * SQLLike node.
 */

public final class ReplaceV5StringPredicate extends RQPTransformation {

	private static final String PERCENT = "%"; //$NON-NLS-1$
	private static final String ESC_CHAR = "\\"; //$NON-NLS-1$
	private static final String UNDERSCORE = "_"; //$NON-NLS-1$

	public ReplaceV5StringPredicate() {
		mName = "Replace V5Expression(starts with," + " ends with, contains, like) node with SQLLike node."; //$NON-NLS-1$ //$NON-NLS-2$
		mPassNumbers = new int[] { 45 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP, V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP };

	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		SQLLike sqlNode = (SQLLike) nodeFactory
				.createNode(SQLNodeTypeEnum.SQLLIKE);
		sqlNode.setSubType(SQLLike.SubType.LIKE);

		node.exchange(sqlNode, true);

		// Prefix and suffix start empty, so the like node (201004) and any other type leave the
		// pattern untouched.
		String valuePrefix = new String();
		String valueSuffix = new String();

		// node.getType() is read after the exchange, so the replaced node must still report its V5
		// type here.
		switch (node.getType()) {
		// Contains wraps the pattern in percent signs on both sides, starts with (201006) appends
		// one and ends with (201007) prepends one, e.g. "abc" becomes "%abc%", "abc%" and "%abc".
		case V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP:
			valuePrefix = PERCENT;
			valueSuffix = PERCENT;
			break;
		case V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP:
			valueSuffix = PERCENT;
			break;
		case V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP:
			valuePrefix = PERCENT;
			break;
		
		default:
			break;
		}

		IXQEQueryNode childNode = sqlNode.getChild(1);

		if (childNode.getType() == SQLNodeTypeEnum.SQLLITERAL) {
			String value = ((SQLLiteral) childNode).getValue().toString();
			// Escaping runs before the percent signs are added, so only the wildcards already in
			// the user's value get a backslash and the added ones stay live.
			value = searchWildCardAndAddEscClause(nodeFactory, node, sqlNode, value);
			StringBuilder sb = new StringBuilder(valuePrefix);
            sb.append(value);
            sb.append(valueSuffix);
            ((SQLLiteral) childNode).setValue(sb.toString());
			
		} else if (childNode.getType() == SQLNodeTypeEnum.SQLPARAMETER) {

			((SQLParameter) childNode).setValuePrefix(valuePrefix);
			((SQLParameter) childNode).setValueSuffix(valueSuffix);

			searchWildcardInParamValue(environment, nodeFactory, childNode,
					node, sqlNode);
		} else {

			if (childNode instanceof SQLFunction) {
				if (((SQLFunction) childNode).getSubType() == SQLFunction.SubType.UPPER || ((SQLFunction) childNode).getSubType() == SQLFunction.SubType.LOWER ) {

					// A literal match under UPPER or LOWER can only be escaped when the argument
					// is a literal or a parameter; any other argument makes the pattern unusable,
					// so planning stops with the expression text.
					if (((AbstractV5BooleanExpression) node).isLiteralMatch() && 
							childNode.getChild(0).getType() != SQLNodeTypeEnum.SQLLITERAL && childNode.getChild(0).getType() != SQLNodeTypeEnum.SQLPARAMETER) {
						StringBuilder buffer = new StringBuilder();

						childNode.writeFormattedText(buffer);
						// The message text falls back from formatted text to a dump to toString,
						// so it is never left empty while any of them yields text.
						if (buffer.length() <= 0) {
							buffer.append(childNode.dumpToString(false));
						}
						if (buffer.length() <= 0) {
							buffer.append(childNode.toString());
						}
						
						throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedLiteralPattern,
								buffer.toString());
					}

					if (childNode.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL) {
						SQLLiteral sqlLiteral = (SQLLiteral) childNode
								.getChild(0);
						String value = sqlLiteral.getValue().toString();
						value = searchWildCardAndAddEscClause(nodeFactory, node, sqlNode, value);
						sqlLiteral.setValue(value);

					}
					if (childNode.getChild(0).getType() == SQLNodeTypeEnum.SQLPARAMETER) {
						SQLParameter sqlParameter = (SQLParameter) childNode
								.getChild(0);
						searchWildcardInParamValue(environment, nodeFactory,
								sqlParameter, node, sqlNode);
					}
				}
			}

			// For a non-literal pattern the percent signs are added as SQL concatenation; child 1
			// is read again because insertParent puts the concat node in that slot, so the suffix
			// wraps the prefix concat.
			if(valuePrefix.length() > 0){
				addConcat(nodeFactory, childNode, 0);
				childNode = sqlNode.getChild(1);
			}
			if(valueSuffix.length() > 0){
				addConcat(nodeFactory, childNode, 1);
			}
		}
	}

	/**
	 * Add a concat with a percent sign around this node
	 * 
	 * @param nodeFactory
	 *            node factory
	 * @param operand
	 *            the node being operated on
	 * @param suffix
	 *            1 to append the percent sign, 0 to prepend it
	 */
	private void addConcat(IXQENodeFactory nodeFactory, IXQEQueryNode operand,
			int suffix) {
		SQLValueExpression concat = (SQLValueExpression) nodeFactory
				.createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
		concat.setSubType(SQLValueExpression.SubType.CONCATENATE);
		operand.insertParent(concat);

		SQLLiteral percent = (SQLLiteral) nodeFactory
				.createNode(SQLNodeTypeEnum.SQLLITERAL);
		percent.setDataType(DataTypeFactory.getCharType());
		percent.setValue(PERCENT);
		concat.addChild(percent, suffix);

	}

	/**
	 * <p>
	 * Search the wildcard characters in the parameter value to
	 * make sure characters % and/_ in any input value are treated as literals
	 * instead of wildcards (e.g. all objects with 20.15% in a column).
	 * If there are wildcards the <code>escape '\'</code> clause
	 * will be added by {@link #searchWildCardAndAddEscClause}
	 * </p>
	 * 
	 * <p>
	 * Only literal matches are processed.
	 * </p>
	 * 
	 * @param env
	 *            planning environment
	 * @param nodeFactory
	 *            node factory
	 * @param sqlParam
	 *            the current SQL parameter node
	 * @param node
	 *            the v5 boolean expression node
	 * @param sqlNode
	 *            the SQLLike node
	 */
	private void searchWildcardInParamValue(PlanningEnvironment env,
			IXQENodeFactory nodeFactory, IXQEQueryNode sqlParam,
			IXQEQueryNode node, IXQEQueryNode sqlNode) {

		// Only literal matches escape values; a compare-to expression keeps the wildcards that are
		// typed into the parameter.
		if (!((AbstractV5BooleanExpression) node).isLiteralMatch()) {
			// Compare to expression does not need to add the pattern parameter
			// escaping literal like % and _
			return;
		}

		SQLParameter sqlParm = (SQLParameter) sqlParam;

		Parameters parameters = env.getRequestEnvironment()
				.getRequestParameters();

		Parameter parameter = parameters.getParameter(sqlParm.getName());

		ParameterValues values = parameter.getParameterValueItems();
		
		// Only the first value item is inspected, and only when it is a V5ParameterValueItem;
		// empty value lists are left as they are.
		if (values.size() > 0 && values.get(0) instanceof V5ParameterValueItem) {
			V5ParameterValueItem valItem = (V5ParameterValueItem) values.get(0);
			String value = valItem.getExternalValue();
			// search any wild card that need to be escape in the value
			String modifiedValue = searchWildCardAndAddEscClause(nodeFactory, node, sqlNode,
					value);
			if (!modifiedValue.equals(value)) {
				// the pattern value may already have been added
				for(int i = 0; i < values.size(); i++) {
					if (values.get(i) instanceof V5ParameterValueItemPattern) {
						return;
					}
				}
				// add the escaped value as a pattern value item
				V5ParameterValueItemPattern viPattern = new V5ParameterValueItemPattern(valItem);
				viPattern.setExternalValue(modifiedValue);
				values.add(viPattern);
			}
		}
	}
	/**
	 * search and apply the necessary wildcard escaping:
	 * e.g. 1969 Pontiac and Cadillac% -->  
	 * 1969 Pontiac and Cadillac\%  
	 * , an escape clause will be added as well after the pattern parameter.
	 * 
	 * @param nodeFactory
	 * 			node factory
	 * @param node
	 * 			the v5 boolean expression node
	 * @param sqlNode
	 * 			SQLLike node 
	 * @param pattern
	 * 			pattern input value
	 * @return the pattern after escaping all the wildcards
	 */
	private String searchWildCardAndAddEscClause(IXQENodeFactory nodeFactory, IXQEQueryNode node, IXQEQueryNode sqlNode, String pattern) {

		// Like (201004) is excluded, so its pattern keeps % and _ as wildcards and gets no escape
		// clause.
		if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP
				|| node.getType() == V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP
				|| node.getType() == V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP) {
			
			// Only starts with, ends with and contains are escaped;
			// like keeps its wildcards
		
			boolean isEscClauseNeeded = false;

			if (((AbstractV5BooleanExpression) node).isLiteralMatch()
					&& (pattern.indexOf(PERCENT) != -1 || pattern
							.indexOf(UNDERSCORE) != -1)) {
				isEscClauseNeeded = true;
				pattern = searchWildCardAndEscape(pattern);
			}

			if (isEscClauseNeeded) {
				SQLLiteral escClause = (SQLLiteral) nodeFactory
						.createNode(SQLNodeTypeEnum.SQLLITERAL);
				escClause
						.setDataType(DataTypeFactory.getCharType());
				escClause.setValue(ESC_CHAR);
				// The escape literal becomes an extra child of the SQLLike, following the pattern,
				// and is added once per call that found a wildcard.
				sqlNode.addChild(escClause);
			}
		}
		return pattern;
	}
	
	/**
	 * search and escape wildcard in the like pattern. e.g. 1969 Pontiac and Cadillac% --> 1969 Pontiac and 
	 * Cadillac\%.
	 * Escapes the escape character, % and _ so they are treated as literal characters.
	 * @param pattern
	 * 			pattern input value
	 * @return  escaped string
	 */
	private String searchWildCardAndEscape ( String pattern ) {
		
		// escape the escape character if it exists first,
		// otherwise, the newly inserted escape char will
		// be escaped also
        // e.g.  1969\Cadillac%% --> 1969\\Cadillac\%\%
        pattern = searchWildCardAndEscape(pattern, ESC_CHAR);

        if (pattern.indexOf(PERCENT) != -1)
        {
            pattern = searchWildCardAndEscape(pattern, PERCENT);
        }

        if (pattern.indexOf(UNDERSCORE) != -1)
        {
        	pattern = searchWildCardAndEscape(pattern, UNDERSCORE);
        }

        return pattern;
    }
	
	/**
	 * search and escape every occurrence of the given character in the like pattern.
	 * e.g. 1969 Pontiac and Cadillac% --> 1969 Pontiac and Cadillac\%.
	 * @param pattern
	 * 			pattern input value
	 * @param charToEscape
	 * 			character " % " or " _ " or escape character like " \ " that need to be escaped
	 * @return  escaped string
	 */
    private String searchWildCardAndEscape(String pattern, String charToEscape)
    {
		if(pattern.isEmpty())
			return pattern;  
		
		int foundIdx = pattern.indexOf(charToEscape);
		// Each match is replaced by backslash plus the character, and the rest after it is handled
		// recursively, so every occurrence is escaped, e.g. "a%b%" becomes "a\%b\%". Recursion
		// depth grows with the number of matches.
		if ( foundIdx != -1 ) {
			StringBuilder sb = new StringBuilder();
			if (foundIdx == 0) {
				sb.append(ESC_CHAR);
			} else {
				sb.append(pattern.substring(0, foundIdx));
				sb.append(ESC_CHAR);
			}
			sb.append(charToEscape);
			sb.append(searchWildCardAndEscape(
					pattern.substring(foundIdx+1), charToEscape));
			
			pattern = sb.toString();
		}

        return pattern;
    }
}

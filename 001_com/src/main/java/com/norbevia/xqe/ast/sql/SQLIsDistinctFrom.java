/*
 * Models an IS DISTINCT FROM predicate, or IS NOT DISTINCT FROM when the negated property is true.
 * That flag picks the function name, and the capability key and pattern lookup are built from that
 * name. So the two forms are checked against data source capabilities separately. For vectorized
 * execution, children must be non-literal and vectorizable. The runtime class is found by name
 * from the children's type names.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

public class SQLIsDistinctFrom extends SQLAbstractBooleanFunction {
	/** the negated property name */
	public static final String PROP_BOOLEAN_NEGATED = "negated";

	static public Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLISDISTINCTFROM);
	}

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLISDISTINCTFROM;
	}

	@Override
	public String getFunctionName() {
		// The name feeds getKey, so a negated node looks up "predicates.IsNotDistinctFrom" and a
		// plain one "predicates.IsDistinctFrom".
		return isNegated() ? "IsNotDistinctFrom" : "IsDistinctFrom";
	}

	@Override
	protected String getKey() {
		return "predicates." + getFunctionName();
	}

	@Override
	protected String getCapabilityPrefix() {
		return getKey();
	}

	@Override
	public String getPattern(IDataSourceCapabilities capabilities) {
		return super.getOverloadedPattern(capabilities);
	}

	@Override
	protected void analyzeJoinCondition(BitMask bitMask) {
		bitMask.set(12);
	}

	/**
	 * Set the negation property to the specified boolean value.
	 *
	 * @param isNegated
	 *            should the function result be negated.
	 */
	public void setNegated(boolean isNegated) {
		setPropertyValue(PROP_BOOLEAN_NEGATED, isNegated);
	}

	/**
	 * Get the negated property for this query node.
	 *
	 * @return the negated property value
	 */
	public boolean isNegated() {
		// An unset property yields false, so a freshly created node behaves as the non-negated
		// form.
		Boolean negate = (Boolean) getPropertyValue(PROP_BOOLEAN_NEGATED);
		if (null != negate) {
			return negate.booleanValue();
		}
		return false;
	}

	@Override
	public boolean isVectorizable(List<String> ul) {
		boolean vectorizable = true;

		// Stops at the first failing child; a literal child is rejected here with its own reason,
		// while other children may add their own reasons to ul.
		for (int i = 0; i < getNumberChildren() && vectorizable; i++) {
			ISQLQueryNode child = (ISQLQueryNode) getChild(i);
			if (child.getType() == SQLNodeTypeEnum.SQLLITERAL) {
				addUnsupportedReasonForVQE(ul, "Unsupported ISDISTINCTFROM predicate with literal argument");
				vectorizable = false;
			} else {
				vectorizable = child.isVectorizable(ul);
			}
		}

		return vectorizable;
	}

	private static final String COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_GENERATED = "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.";

	@Override
	public Class<?> getVectorClass() {
		IValueExpression leftChild = (IValueExpression) getChild(0);
		IValueExpression rightChild = (IValueExpression) getChild(1);

		String lTypeName = getTypeName(leftChild);
		String rTypeName = getTypeName(rightChild);

		String template = "XVector";

		// The Filter variant is chosen when a filter or nested-loops join ancestor is found with
		// the value list as anchor.
		if (getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLVALUELIST) != null
				|| getAncestorOfTypeWithAnchor(QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN, SQLNodeTypeEnum.SQLVALUELIST) != null) {
			template += "Filter";
		}

		if (isNegated()) {
			template += "IsNotDistinctFrom%sColumn%sColumn";
		} else {
			template += "IsDistinctFrom%sColumn%sColumn";
		}

		// For example, a negated node outside a filter with type names A and B resolves to the
		// generated class XVectorIsNotDistinctFromAColumnBColumn.
		String className = COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_GENERATED + String.format(template, lTypeName, rTypeName);
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing generated class is raised as an XQERuntimeException rather than returning
			// null.
			throw new XQERuntimeException(e);
		}
	}
}

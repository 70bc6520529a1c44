package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterIsNotNull;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorFilterIsNull;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorIsNotNull;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorIsNull;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;

public class SQLIsNull extends SQLAbstractBooleanFunction {
	public static final String CAPABILITY_KEY = "predicates.IsNull";

	static public Node jjtCreate(SQLParser p, int id) {
		// The type code must match the value returned by getType.
		return create(p, id, SQLNodeTypeEnum.SQLISNULL);
	}

	public SQLIsNull() {
		setFunctionName("IsNull");
	}

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLISNULL;
	}

	@Override
	public boolean isSupported(IDataSource dataSource, SQLJoin.SubType jType, int sourceNo) {
		// Everyone supports IsNull, but for optimization purposes, if we can't
		// push up the entire expression up safely without changing the join
		// semantics, then we don't want to push up the expression. Therefore,
		// we indicate that the IsNull expression is not supported in these cases
		// in order for it to be optimized as before. This will disallow the
		// optimizer from doing a transformation such as LEFT OUTER JOIN ->
		// INNER JOIN. Otherwise, run the regular checks for all other
		// conditions.
		boolean result = super.isSupported(dataSource, jType, sourceNo);

		// Reported as unsupported on the null-supplying side of an outer join, and for any full
		// outer join, so the optimizer cannot turn an outer join into an inner join through this
		// predicate.
		if (!result || jType == SQLJoin.SubType.FULL_OUTER || jType == SQLJoin.SubType.LEFT_OUTER && sourceNo == 1 || jType == SQLJoin.SubType.RIGHT_OUTER && sourceNo == 0) {
			return false;
		}

		return true;
	}

	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities) {
		// Given a capabilities object, determine if IS NULL is available.
		return capabilities.getStringValue(CAPABILITY_KEY, null) != null;
	}

	@Override
	protected String getKey() {
		return CAPABILITY_KEY;
	}

	/**
	 * Set the join predicate type flags for this value function.
	 *
	 * @param bitMask The bitmask containing all the join conditions
	 * @see BitMask
	 */
	@Override
	protected void analyzeJoinCondition(BitMask bitMask) {
		bitMask.set(14);
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public boolean isVectorizable(List<String> ul) {
		return ((ISQLQueryNode) getChild(0)).isVectorizable(ul);
	}

	@Override
	public Class<?> getVectorClass() {
		boolean negated = false;
		IXQEQueryNode parent = getParent();
		// Only the direct parent is checked for NOT; a NOT further up does not flip the chosen
		// class.
		if (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) {
			negated = ((SQLLogical) parent).getSubType() == SQLLogical.SubType.NOT;
			parent = parent.getParent();
		}

		// Further nodes of this same type are skipped to find the node that decides between the
		// filter and non-filter classes.
		while (parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) {
			parent = parent.getParent();
		}

		boolean isFilter = parent.getType() == SQLNodeTypeEnum.SQLFILTER;
		if (isFilter) {
			if (negated) {
				return XVectorFilterIsNotNull.class;
			} else {
				return XVectorFilterIsNull.class;
			}
		} else {
			if (negated) {
				return XVectorIsNotNull.class;
			} else {
				return XVectorIsNull.class;
			}
		}
	}
}

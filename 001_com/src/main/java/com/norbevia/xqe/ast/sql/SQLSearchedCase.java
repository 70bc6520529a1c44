/*
 * Represents a searched CASE expression as a parse-tree node. Child 0 is a value list of SQLWhen
 * nodes, each holding a test (child 0) and a result (child 1); an optional child 1 is the ELSE
 * expression. The parameter methods flatten this into test/result pairs followed by the ELSE, and
 * execute hands the node to a builtin function that reads those parameters back through
 * getParameterCount and getParameter. isSupportedImpl checks the result types against a data
 * source and caches the outcome in a node property. The vector path accepts only one WHEN with an
 * ELSE, and picks a generated class by the THEN and ELSE types and by whether each is a literal.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.HashMap;
import java.util.List;

public class SQLSearchedCase extends SQLAbstractFunction implements ISQLTypeComparable {

	/**
	 * Name used by execute to look up the builtin function that evaluates this node.
	 */
	private static final String FUNCTION_NAME = "SearchedCase";
	/**
	 * Capability key read directly by isFeatureSupported and, through getKey, by the superclass
	 * support checks.
	 */
	private static final String CAPABILITY_KEY = "expressions.SearchedCase";
	
	/**
	 * Factory hook the parser calls to build this node with the SQLSEARCHEDCASE type id.
	 */
	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLSEARCHEDCASE);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities state) {
		visitor.visit(this, state);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSEARCHEDCASE;
	}

	@Override
	public String getFunctionName() {
		return "SearchedCase";
	}

	@Override
	public IDataType[] getParameterTypes() {
		// take into account the else clause
		SQLValueList vList = (SQLValueList)getChild(0);
		IDataType[] pTypes = null;
		int i = 0;
		if (getNumberChildren() > 1) {
			pTypes = new IDataType[(vList.getNumberChildren()*2) + 1];
			// The ELSE slot is filled first; the pair loop below fills from index 0 and stops one
			// short of it.
			pTypes[pTypes.length - 1] = ((IValueExpression) getChild(1)).getDataType();
		}
		else
			pTypes = new IDataType[(vList.getNumberChildren()*2)];
		// Every child of the value list must be an SQLWhen with at least two children, or the cast
		// or getChild fails.
		for (IXQEQueryNode child : vList.getChildren()) {
			for (int j=0;j<2;j++)
				pTypes[i++] = ((IValueExpression) ((SQLWhen) child).getChild(j)).getDataType();
		}
		return pTypes;
	}

	@Override
	protected String getKey() {
		return CAPABILITY_KEY;
	}

	/**
	 * Any non-empty string stored under the capability key counts as support; a missing or empty
	 * value does not.
	 */
	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities) {
		String pattern = capabilities.getStringValue(CAPABILITY_KEY, null);
		return pattern != null && pattern.length() > 0;
	}

	@Override
	public boolean isProjectable(){
		return true;
	}

	@Override
	protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
		boolean result = super.isSupportedImpl(dataSource, ul);
		if (result) {
			Boolean hasIncompatibleTypes = this.getBooleanPropertyValue("has_incompatible_types");
			if (hasIncompatibleTypes != null) {
				result = !hasIncompatibleTypes;
			} else {
				result = SQLQueryNode.getIncompatibleDataTypes(getExpressions(), dataSource) == null; 
				this.setIncompatibleType(!result);
			}
			if (!result) {
				addUnsupportedReason(ul, "Searched Case expression with different result types that cannot be implicitly coerced by the database.", this);
			}
		}
		return result;
	}	
	
	@Override
	public IXQEQueryNode[] getExpressions() {
		SQLValueList vList = (SQLValueList)getChild(0);
		IXQEQueryNode[] childExpressions = null;
		int i=0;
		if (getNumberChildren() > 1) {
			childExpressions = new IXQEQueryNode[vList.getNumberChildren() + 1];
			childExpressions[childExpressions.length - 1] = getChild(1);
		} else
			childExpressions = new IXQEQueryNode[vList.getNumberChildren()];
		for (IXQEQueryNode child : vList.getChildren()) {
				childExpressions[i++] = ((SQLWhen) child).getChild(1);
		}
		return childExpressions;
	}	

	@Override
	public void setIncompatibleType(boolean hasIncompatibleType) {
		// Writes the same property that isSupportedImpl reads as its cache.
		setPropertyValue("has_incompatible_types", hasIncompatibleType);
	}
	
	@Override
	public com.norbevia.xqe.data.values.IValue execute(XDataContext context) {
		com.norbevia.xqe.data.types.IDataType[] argTypes = getParameterTypes();
		IScalarFunction function = (IScalarFunction) FunctionManager.getBuiltinFunction(FUNCTION_NAME);
		IValue value = function.getResultDataType(argTypes).createValue();
        function.execute(context, this, value);	
		return value;
	}

	@Override
	public boolean isExecutable(boolean localProcessing) {
		// Loop through list of expressions
		SQLValueList whenList = (SQLValueList)getChild(0);
		for (IXQEQueryNode child : whenList.getChildren()) {
			if (!((SQLExpression)child).isExecutable(localProcessing))
				return false;
		}
		if (this.getNumberChildren() == 2)
			return ((SQLExpression)getChild(1)).isExecutable(localProcessing);
		return true;
	}

	@Override
	public int getParameterCount() {
		// Same count as getParameterTypes: two per WHEN plus one for an ELSE. For example, three
		// WHENs and no ELSE give 6.
		int nParameters = ((SQLValueList)getChild(0)).getNumberChildren() * 2;
		if (this.getNumberChildren() == 2)
			nParameters++ ;
		return nParameters;
	}

	@Override
	public com.norbevia.xqe.data.values.IValue getParameter(XDataContext context, int index) {
		SQLValueList vList = (SQLValueList)getChild(0);
		SQLExpression child;
		int nValues = vList.getNumberChildren() * 2;
		if (index < nValues)
			child = (SQLExpression) vList.getChild(index / 2).getChild(index % 2);
		else
			child = (SQLExpression) getChild(1);
		return child.execute(context);
	}

	@Override
	public boolean isNullable() {
		IXQEQueryNode valueList = getChild(0);
		for (int i = 0; i < valueList.getNumberChildren(); i++){
			if (((SQLExpression)valueList.getChild(i)).isNullable())
				return true;
		}
		if (this.getNumberChildren() > 1)
			return ((SQLExpression) getChild(1)).isNullable();
		else
			// if there is no else clause, returning null is allowed
			return true;
	}
	
	@Override
	public boolean isVectorizable(List<String> ul) {  // TODO:  check each predicate for vectorization

		IXQEQueryNode valueList = getChild(0);
		boolean vectorizable =
			this.getNumberChildren() == 2 &&      // must have else
			valueList.getNumberChildren() == 1 && // only handle one predicate
			((ISQLQueryNode)valueList).isVectorizable(ul);
		if (vectorizable) {
			vectorizable = ((ISQLQueryNode)getChild(1)).isVectorizable(ul);
		} else
			addUnsupportedReasonForVQE(ul, "Only searched CASE statements with a single WHEN clause are currently supported");
		return vectorizable;
	}
	
	/**
	 * Keys are the THEN type name plus Column or Scalar, followed by the ELSE type name plus
	 * Column or Scalar. Mixed pairs involving Decimal reuse a wider class: Long with Decimal maps
	 * to a Decimal class, and Double with Decimal maps to a Double class. Pairs not listed, such
	 * as Timestamp with Long, have no entry.
	 */
	private static final HashMap<String, Class<?>> CLASS_MAP = new HashMap<String, Class<?>>();
	static {
		CLASS_MAP.put("TimestampColumnTimestampColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionTimestampColumnTimestampColumn.class);
		CLASS_MAP.put("TimestampColumnTimestampScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionTimestampColumnTimestampScalar.class);
		CLASS_MAP.put("TimestampScalarTimestampColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionTimestampScalarTimestampColumn.class);
		CLASS_MAP.put("TimestampScalarTimestampScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionTimestampScalarTimestampScalar.class);
		
		CLASS_MAP.put("IntervalColumnIntervalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionIntervalColumnIntervalColumn.class);
		CLASS_MAP.put("IntervalColumnIntervalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionIntervalColumnIntervalScalar.class);
		CLASS_MAP.put("IntervalScalarIntervalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionIntervalScalarIntervalColumn.class);
		CLASS_MAP.put("IntervalScalarIntervalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionIntervalScalarIntervalScalar.class);
		
		CLASS_MAP.put("StringColumnStringColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionStringColumnStringColumn.class);
		CLASS_MAP.put("StringColumnStringScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionStringColumnStringScalar.class);
		CLASS_MAP.put("StringScalarStringColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionStringScalarStringColumn.class);
		CLASS_MAP.put("StringScalarStringScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionStringScalarStringScalar.class);

		CLASS_MAP.put("LongColumnLongColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongColumnLongColumn.class);
		CLASS_MAP.put("LongColumnDoubleColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongColumnDoubleColumn.class);
		CLASS_MAP.put("LongColumnLongScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongColumnLongScalar.class);
		CLASS_MAP.put("LongColumnDoubleScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongColumnDoubleScalar.class);
		CLASS_MAP.put("LongScalarLongColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongScalarLongColumn.class);
		CLASS_MAP.put("LongScalarDoubleColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongScalarDoubleColumn.class);
		CLASS_MAP.put("LongScalarLongScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongScalarLongScalar.class);
		CLASS_MAP.put("LongScalarDoubleScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionLongScalarDoubleScalar.class);
		
		CLASS_MAP.put("DoubleColumnLongColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnLongColumn.class);
		CLASS_MAP.put("DoubleColumnDoubleColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnDoubleColumn.class);
		CLASS_MAP.put("DoubleColumnLongScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnLongScalar.class);
		CLASS_MAP.put("DoubleColumnDoubleScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnDoubleScalar.class);
		CLASS_MAP.put("DoubleScalarLongColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarLongColumn.class);
		CLASS_MAP.put("DoubleScalarDoubleColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarDoubleColumn.class);
		CLASS_MAP.put("DoubleScalarLongScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarLongScalar.class);
		CLASS_MAP.put("DoubleScalarDoubleScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarDoubleScalar.class);
		
		CLASS_MAP.put("DecimalColumnDecimalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalColumnDecimalColumn.class);
		CLASS_MAP.put("DecimalColumnDecimalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalColumnDecimalScalar.class);
		CLASS_MAP.put("DecimalScalarDecimalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalScalarDecimalColumn.class);
		CLASS_MAP.put("DecimalScalarDecimalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalScalarDecimalScalar.class);
		
		CLASS_MAP.put("LongColumnDecimalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalColumnDecimalColumn.class);
		CLASS_MAP.put("LongColumnDecimalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalColumnDecimalScalar.class);
		CLASS_MAP.put("LongScalarDecimalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalScalarDecimalColumn.class);
		CLASS_MAP.put("LongScalarDecimalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalScalarDecimalScalar.class);
		
		CLASS_MAP.put("DoubleColumnDecimalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnDoubleColumn.class);
		CLASS_MAP.put("DoubleColumnDecimalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnDoubleScalar.class);
		CLASS_MAP.put("DoubleScalarDecimalColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarDoubleColumn.class);
		CLASS_MAP.put("DoubleScalarDecimalScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarDoubleScalar.class);
		
		CLASS_MAP.put("DecimalColumnLongColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalColumnDecimalColumn.class);
		CLASS_MAP.put("DecimalColumnDoubleColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnDoubleColumn.class);
		CLASS_MAP.put("DecimalColumnLongScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalColumnDecimalScalar.class);
		CLASS_MAP.put("DecimalColumnDoubleScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleColumnDoubleScalar.class);
		CLASS_MAP.put("DecimalScalarLongColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalScalarDecimalColumn.class);
		CLASS_MAP.put("DecimalScalarDoubleColumn", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarDoubleColumn.class);
		CLASS_MAP.put("DecimalScalarLongScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDecimalScalarDecimalScalar.class);
		CLASS_MAP.put("DecimalScalarDoubleScalar", com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIfExpressionDoubleScalarDoubleScalar.class);
	}
	@Override
	public Class<?> getVectorClass() {
		// use the first, if there is more than one we won't be using this ...
		IXQEQueryNode valueList = getChild(0);
		IXQEQueryNode whenClause = valueList.getChild(0);
		IValueExpression thenValueExpr = (IValueExpression) whenClause.getChild(1);
		IValueExpression elseValueExpr = (IValueExpression) getChild(1);
		// if one side has the null type, use the data type of the other side
		IDataType thenValueDataType = thenValueExpr.getDataType();
		IDataType elseValueDataType = elseValueExpr.getDataType();
		if (thenValueDataType.isNullType()) {
			thenValueDataType = elseValueDataType;
		} else
			if (elseValueDataType.isNullType()) {
				elseValueDataType = thenValueDataType;
			}
		String template;
		// A literal node counts as Scalar and any other node as Column. For example, a double
		// column THEN with a literal long ELSE gives the key DoubleColumnLongScalar, provided
		// getTypeName returns Double and Long.
		if (thenValueExpr.getType() != SQLNodeTypeEnum.SQLLITERAL)
			if (elseValueExpr.getType() != SQLNodeTypeEnum.SQLLITERAL)
				template = "%sColumn%sColumn";
			else
				template = "%sColumn%sScalar";
		else
			if (elseValueExpr.getType() != SQLNodeTypeEnum.SQLLITERAL)
				template = "%sScalar%sColumn";
			else
				template = "%sScalar%sScalar";
		String lTypeName = getTypeName(thenValueDataType);
		String rTypeName = getTypeName(elseValueDataType);
		String className = String.format(template,lTypeName,rTypeName);
		// Yields null when the type combination has no entry in CLASS_MAP.
		return CLASS_MAP.get(className);
	}
}

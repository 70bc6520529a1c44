/*
 * Evaluates a simple CASE expression built from three children: the operand at 0, a value list of
 * WHEN nodes at 1 (each holding a comparison value at 0 and a result at 1), and an optional ELSE
 * expression at 2. getParameterTypes, getParameterCount and getParameter all flatten this into one
 * parameter sequence: the operand, then a value/result pair per WHEN, then ELSE. execute hands
 * that sequence to the builtin "SimpleCase" scalar function. Whether the expression can be sent to
 * a data source depends on the capability key and on a cached check that the result expressions
 * returned by getExpressions have types the database can coerce.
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
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional.XVectorSimpleCase;

import java.util.List;

public class SQLSimpleCase extends SQLAbstractFunction implements ISQLTypeComparable {
	private static final String FUNCTION_NAME = "SimpleCase";	
	private static final String CAPABILITY_KEY = "expressions.SimpleCase";	

	public static Node jjtCreate(SQLParser p, int jjtid) {
		return create(p, jjtid, SQLNodeTypeEnum.SQLSIMPLECASE);
	}

	/**
	 * Accept method as required by visitor pattern.
	 */
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	/**
	 * Return type of node as used by factory.
	 */
	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLSIMPLECASE;
	}

	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 * @return the SQL syntax string for generating this expression.
	 */
	@Override
	protected String getKey() {
		return CAPABILITY_KEY;
	}

	/**
	 * With two WHENs and an ELSE the array holds 2*2+2 = 6 types: the operand, the value and
	 * result of WHEN 0, the same for WHEN 1, and ELSE last; without ELSE it holds 5.
	 */
	@Override
	public IDataType[] getParameterTypes() {
		SQLValueList vList = (SQLValueList) getChild(1);
		IDataType[] pTypes = null;
		
		if (getNumberChildren() > 2) { // ELSE
			pTypes = new IDataType[(vList.getNumberChildren() * 2) + 2];
			pTypes[pTypes.length - 1] = ((IValueExpression)getChild(2)).getDataType();
		} else {
			pTypes = new IDataType[(vList.getNumberChildren() * 2) + 1];
		}
		
		pTypes[0] = ((IValueExpression)getChild(0)).getDataType();
		
		int i = 1; 
		for (IXQEQueryNode child : vList.getChildren()) {
			for (int j = 0; j < 2; j++) {
				pTypes[i++] = ((IValueExpression)((SQLWhen)child).getChild(j)).getDataType();
			}
		}
		
		return pTypes;
	}

	/**
	 * Supported only when the capabilities give a non-empty pattern for "expressions.SimpleCase".
	 */
	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities) {
		String pattern = capabilities.getStringValue(CAPABILITY_KEY, null);
		return (pattern != null && pattern.length() > 0);
	}

	@Override
	public boolean isProjectable() {
		return true;
	}
	
	@Override
	public boolean isConvertible( IDataSourceCapabilities capabilities )
	{
		// Convertibility depends on searched CASE support, not on the simple CASE key.
		return SQLSearchedCase.isFeatureSupported( capabilities );
	}

	@Override
	protected boolean isSupportedImpl(IDataSource dataSource, List<String> reasons) {
		boolean result = super.isSupportedImpl(dataSource, reasons);
		
		if(result) {
			// The check result is cached in the "has_incompatible_types" property, so the first
			// call computes and stores it and later calls reuse it whatever data source they pass.
			Boolean hasIncompatibleTypes = getBooleanPropertyValue("has_incompatible_types");
			if (hasIncompatibleTypes != null) {
				result = !hasIncompatibleTypes;
			} else {
				result = 
					(SQLQueryNode.getIncompatibleDataTypes(getExpressions(), dataSource) == null);
				setIncompatibleType(!result);
			}
			if(!result) {
				String reason = "Simple Case expression with different result types that " +
								"cannot be implicitly coerced by the database.";
				addUnsupportedReason( reasons, reason, this );
			}
		}
			
		return result;
	}
	
	@Override
	public IXQEQueryNode[] getExpressions() {
		// Collects each WHEN's result child (index 1) and then ELSE if present; for example, three
		// WHENs plus an ELSE give four nodes.
		SQLValueList vList = (SQLValueList) getChild(1);
		IXQEQueryNode[] pTypes = null;
		if (getNumberChildren() > 2) { // ELSE
			pTypes = new IXQEQueryNode[(vList.getNumberChildren() + 1)];
			pTypes[pTypes.length - 1] = getChild(2);
		} else {
			pTypes = new IXQEQueryNode[vList.getNumberChildren()];
		}
		
		int i = 0; 
		for (IXQEQueryNode child : vList.getChildren()) {
			pTypes[i++] = ((SQLWhen)child).getChild(1);
		}
		
		return pTypes;
	}

	@Override
	public void setIncompatibleType(boolean hasIncompatibleType) {
		setPropertyValue("has_incompatible_types", hasIncompatibleType);		
	}

	@Override
	public IValue execute(XDataContext context) {
		IDataType[] argTypes = getParameterTypes();
		IScalarFunction function = (IScalarFunction) FunctionManager.getBuiltinFunction(FUNCTION_NAME);
		// The result value is created from the function's result type for these argument types and
		// then filled in place by execute, which pulls its arguments back through getParameter.
		IValue value = function.getResultDataType(argTypes).createValue();
		function.execute(context, this, value);
		return value;
	}

	@Override
	public boolean isExecutable(boolean checkForNameResolution) {
		if(!((SQLExpression)getChild(0)).isExecutable(checkForNameResolution)) {
			return false;
		}
		
		// Besides the operand, each WHEN node is checked as a whole.
		SQLValueList whenList = (SQLValueList) getChild(1);
		for (IXQEQueryNode child : whenList.getChildren()) {
	        if (!((SQLExpression)child).isExecutable(checkForNameResolution)) {
	        	return false;
	        }
		}
		
		return true;
	}

	@Override
	public int getParameterCount() {
		// The child count includes the value list itself, so subtracting one swaps it for its two
		// entries per WHEN; an operand, two WHENs and an ELSE give 3 + 4 - 1 = 6.
		return getNumberChildren() + ((SQLValueList)getChild(1)).getNumberChildren()*2 - 1;
	}

	@Override
	public IValue getParameter(XDataContext context, int paramIndex) {
		SQLExpression child;
		if( paramIndex == 0 )
		{
			child = (SQLExpression) getChild(0);
		}
		else
		{
			SQLValueList whenList = (SQLValueList) getChild(1);
			int numValues = whenList.getNumberChildren()*2;
			
			
			// The index is decremented to skip the operand; paramIndex 4 becomes 3, which selects
			// WHEN 3/2 = 1 and its child 3%2 = 1, the result.
			if( --paramIndex < numValues )
			{
				int childID = paramIndex/2;
				int whenArg = paramIndex%2;
				
				child = (SQLExpression) whenList.getChild(childID).getChild(whenArg);
			}
			else if( paramIndex < numValues+1 )
			{
				
				// The slot right after the last pair is the ELSE child, and any index beyond that
				// yields the null value.
				child = (SQLExpression) getChild(2);
			}
			else 
			{
				return NullValue.NULLVALUE;
			}
		}

		return child.execute(context);

	}
	
	@Override
	public boolean isNullable() {
		// The result is nullable if any WHEN node reports nullable; otherwise ELSE decides, and
		// without an ELSE an unmatched operand gives SQL NULL.
		IXQEQueryNode valueList = getChild(1);
		for( int index = 0; index < valueList.getNumberChildren(); index++)
		{
			if( ((SQLExpression)valueList.getChild(index)).isNullable() )
			{
				return true;
			}
		}
		if( getNumberChildren() > 2 )
		{
			return ((SQLExpression) getChild(2)).isNullable();
		}
		return true;
		
	}
	

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.norbevia.xqe.ast.sql.SQLQueryNode#isVectorizable(java.util.List)
	 */
	@Override
	public boolean isVectorizable(List<String> reasons) {
		// This stays true only while every child checked so far is vectorizable.
		boolean vectorizable = true;
		for ( int i = 0; i < getNumberChildren() && vectorizable; ++i ) {
			ISQLQueryNode child = ( ISQLQueryNode )getChild( i );
			// Interval-typed children also block vectorization; the failing child adds a reason
			// and the loop then stops.
			vectorizable = child.isVectorizable( reasons )
			&& !child.getDataType().isInterval();
			if ( !vectorizable ) {
				addUnsupportedReasonForVQE( reasons,
				"Unsupported Children of Simple Case Expression" );
			}
		}
		return vectorizable;
	}

	@Override
	public Class<?> getVectorClass() {
		return XVectorSimpleCase.class;
	}
	
}

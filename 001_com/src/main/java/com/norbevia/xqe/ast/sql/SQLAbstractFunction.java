package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents functions. The function name is kept as a node property and the
 * arguments are the children of the node. For instance, Name(a,b) has a node
 * whose name property is Name and whose two children are a and b.
 */
public abstract class SQLAbstractFunction extends SQLIdentifier implements IParameterEvaluator {
	public static final String PROP_STRING_FUNCTIONNAME = "fName";
	public static final String PROB_BOOL_ISDBONLY = "isDBOnly";
	protected static final String PROP_STRING_RETURNTYPE = "returnType";
	public static final String PROP_OBJECT_FUNCTION = "function";
	private static final Pattern[] REGEX_PATTERN_CACHE = { Pattern.compile("@1\\[([^\\]])*\\]"),
			Pattern.compile("@2\\[([^\\]])*\\]"), Pattern.compile("@3\\[([^\\]])*\\]"),
			Pattern.compile("@4\\[([^\\]])*\\]"), Pattern.compile("@5\\[([^\\]])*\\]"),
			Pattern.compile("@6\\[([^\\]])*\\]") };

	public static final String COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_CHARACTER = "com.norbevia.xqe.runtree.relational.vectorization.expressions.character.";
	public static final String COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_GENERATED = "com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.";
	public static final String COM_NORBEVIA_XQE_RUNTREE_RELATIONAL_VECTORIZATION_EXPRESSIONS_SET = "com.norbevia.xqe.runtree.relational.vectorization.expressions.set.";

	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	/**
	 * @return String function name
	 */
	public String getFunctionName() {
		return (String) getPropertyValue(PROP_STRING_FUNCTIONNAME);
	}

	public final void setFunctionName(String functionName) {
		setPropertyValue(PROP_STRING_FUNCTIONNAME, functionName);
	}

	public String getSQLFunctionName() {
		return getFunctionName();
	}

	/**
	 * Return scalar, logical, datetime or varchar depending on function name.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public IDataType getDataType() {
		IDataType[] pTypes = this.getParameterTypes();
		// The lookup takes the argument types, so overloads resolve on the actual children.
		IFunction function = FunctionManager.getFunction(getFunctionName(), pTypes, isUdf());

		if ((null != function) && !this.isDBOnly()) {
			// Business-date and random functions keep their built-in type even with no matching
			// signature.
			if (!function.hasSignature(pTypes) && !isBusinessDateFunction() && !isRandomFunction()) {
				// The built-in function has no matching signature, so the
				// function is left to the data source.
				this.setDBOnly(true);
				return DataTypeFactory.getVariantType();
			}
			return function.getResultDataType(pTypes);
		} else {
			// Unknown function so return variant.
			return DataTypeFactory.getVariantType();
		}
	}

	public boolean isRandomFunction() {
		return false;
	}

	public boolean isBusinessDateFunction() {
		return false;
	}

	public int getNumberParameters() {
		return getNumberChildren();
	}

	public IDataType[] getParameterTypes() {
		// One entry per child; getNumberParameters may be overridden to cover fewer children.
		int nParameters = getNumberParameters();

		IDataType[] parameterTypes = new IDataType[nParameters];
		IXQEQueryNode[] children = getChildren();
		for (int i = 0; i < nParameters; ++i) {
			IXQEQueryNode c = children[i];
			if (c instanceof V5SimpleNode) {
				parameterTypes[i] = ((V5SimpleNode) c).getDataType();
			} else if (c instanceof SQLValueList) {
				// This will filter all but one way to evaluate data type for
				// optimized queries
				IDataType[] pTypes = ((SQLValueList) c).getParameterTypes();
				// The list's first element type stands for the whole list; an empty list or null
				// first type falls back to the list's own type.
				if ((pTypes.length > 0) && (pTypes[0] != null)) {
					parameterTypes[i] = pTypes[0];
				} else {
					// For functions that legitimately have list as argument.
					parameterTypes[i] = ((IValueExpression) c).getDataType();
				}

			} else {
				// Every other child must be an IValueExpression, or this cast throws.
				parameterTypes[i] = ((IValueExpression) c).getDataType();
			}
		}
		return parameterTypes;
	}

	public int getMaxArgs() {
		return getNumberChildren();
	}

	public boolean isUdf() {
		return false;
	}

	/**
	 * Map function name to evaluator.
	 * 
	 * @return the evaluator that expresses the function semantics
	 */
	public IFunction getFunction() {
		return (IFunction) getPropertyValue(PROP_OBJECT_FUNCTION);
	}

	/**
	 * Change the evaluator for the function
	 * 
	 */
	public void setFunction(IFunction function) {
		setPropertyValue(PROP_OBJECT_FUNCTION, function);
	}

	/**
	 * A function is nullable if any of its children is nullable.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNullable() {
		// A function with no children is not nullable.
		for (IXQEQueryNode child : getChildren()) {
			if (((SQLQueryNode) child).isNullable()) {
				return true;
			}
		}
		return false;
	}

	public boolean isXMLFunction() {
		return false;
	}

	public boolean isJSONFunction() {
		return false;
	}

	@Override
	protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
		boolean result = super.isSupportedImpl(dataSource, ul);

		// DB-only functions are delegated as they stand, so a failed base check is ignored.
		if (isDBOnly()) {
			return true;
		}

		if (result) {
			IDataSourceCapabilities capabilities = dataSource.getCapabilities();

			// Supported when the source has a pattern for this function or can convert it.
			result = (getPattern(capabilities) != null) || (isConvertible(capabilities));
		}
		if (!result) {
			addUnsupportedReason(ul,"Unsupported function.",this);
		}
		return result;
	}

	/**
	 * Generates a function pattern with arguments and does NOT consider custom
	 * case (just generating a pattern).
	 */
	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities, String featureName, IDataType[] fArguments) {
		boolean status = true;
		String pattern = capabilities.getFunctionPattern(featureName, fArguments);

		// An empty pattern counts as unsupported, the same as a missing one.
		if (pattern == null || pattern.length() == 0) {
			status = false;
		}

		return status;
	}

	public boolean isDBOnly() {
		Boolean dbOnly = (Boolean) this.getPropertyValue(PROB_BOOL_ISDBONLY);
		// An unset property reads as false.
		if (dbOnly == null) {
			return false;
		} else {
			return dbOnly.booleanValue();
		}
	}

	public void setDBOnly(boolean dbOnly) {
		this.setPropertyValue(PROB_BOOL_ISDBONLY, dbOnly);
	}

	/**
	 * If the number of arguments matches the number of '@n' notation in the
	 * pattern, the method is the same as the String.format API. Each '@n[...]'
	 * element is replaced by its bracketed content when argument n is not null,
	 * and removed otherwise; elements beyond the number of arguments are removed.
	 * Argument has to start with %.
	 *
	 * @param pattern
	 *            with %1$s and @1[" as] tokens
	 * @param argValues
	 *            arguments
	 * @return generated function fragment with substituted values
	 */
	public static String format(String pattern, Object[] argValues) {
		// Resolves the optional @n[...] sections first, so that String.format only sees %n$s
		// tokens.
		pattern = refinePattern(pattern, argValues);
		return String.format(pattern, argValues);
	}

	public static String refinePattern(String pattern, Object[] argValues) {
		int i = 0;
		for (; i < argValues.length; i++) {
			Matcher matcher;
			// Cached patterns cover indexes 0..5; for seven or more arguments the pattern is
			// compiled each time.
			if (REGEX_PATTERN_CACHE.length >= i + 1) {
				matcher = REGEX_PATTERN_CACHE[i].matcher(pattern);
			} else {
				String regex = String.format("@%1$s\\[([^\\]])*\\]", i + 1);
				Pattern regexPattern = Pattern.compile(regex);
				matcher = regexPattern.matcher(pattern);
			}
			// Only the first occurrence of each @n[...] is handled per call.
			if (matcher.find()) {
				String replaceStr = "";
				if (argValues[i] != null) {
					replaceStr = matcher.group();
					// For example, "@2[ as %2$s]" with a non-null arg 2 becomes " as \$s"-escaped
					// text, which replaceFirst turns back into " as %2$s".
					replaceStr = replaceStr.substring(replaceStr.indexOf('[') + 1, replaceStr.length() - 1);
					// Escape '$s' so that replaceFirst keeps it literally for the later String.format.
					replaceStr = replaceStr.replace("$s", "\\$s");
				}
				// A null argument removes the whole optional section.
				pattern = matcher.replaceFirst(replaceStr);
			}
		}

		// Continues from the argument count, removing @n sections that have no argument up to @6;
		// higher ones stay in the pattern.
		for (; i < REGEX_PATTERN_CACHE.length; i++) {
			Matcher matcher = REGEX_PATTERN_CACHE[i].matcher(pattern);
			if (matcher.find()) {
				pattern = matcher.replaceFirst("");
			}
		}
		return pattern;
	}

	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		if (this == node) {
			return true;
		}
		boolean result = (node instanceof SQLAbstractFunction)
				&& (getFunctionName().equals(((SQLAbstractFunction) node).getFunctionName())
						&& (getNumberChildren() == node.getNumberChildren()));
		int i = 0;
		while (result && i < getNumberChildren()) {
			result &= getChild(i).isSameExpression(node.getChild(i), compareCalcDefiniton);
			++i;
		}
		return result;
	}

	protected String getOverloadedPattern(IDataSourceCapabilities capabilities) {
		String pattern = generatePattern(capabilities, this.getParameterTypes());
		// An empty pattern is turned into null, so callers test only for null.
		if (pattern != null && pattern.length() != 0) {
			return pattern;
		}
		return null;
	}

	/**
	 * @return the capability pattern of the function name (with overload) for the given data types,
	 * to be used for generation or loose pattern matching.
	 */
	protected String generatePattern(IDataSourceCapabilities capabilities, IDataType[] dataTypes) {
		// The key is prefix plus suffix; subclasses change the prefix, as SQLBetween does with
		// "predicates.Between".
		String functionName = getCapabilityPrefix() + getCapabilitySuffix();
		return capabilities.getFunctionPattern(functionName, dataTypes);
	}

	protected String getCapabilityPrefix() {
		return getSQLFunctionName();
	}

	/**
	 * return suffix of the function name which will be part of the function signature key to be used
	 * for generation or loose pattern matching
	 *
	 * @return the suffix, empty by default
	 */
	protected String getCapabilitySuffix() {
		return "";
	}

	@Override
	public boolean isExecutable(boolean localProcessing) {
		if (isDBOnly()) {
			return false;
		}

		for (IXQEQueryNode child : getChildren()) {
			// Every child must be a locally executable SQLExpression; any other child blocks
			// execution.
			if (child instanceof SQLExpression && ((SQLExpression) child).isExecutable(localProcessing)) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Execute the function passing the query context.
	 *
	 * @param context
	 *            The runtime context used by all nodes.
	 * @return the return value of the function execution
	 */
	@Override
	public IValue execute(XDataContext context) {
		IDataType[] argTypes = getParameterTypes();
		IScalarFunction function = (IScalarFunction) FunctionManager.getFunction(getFunctionName(), argTypes,
				isUdf());
		if (null == function) {
			// Unlike getDataType, a missing function here raises an error instead of giving
			// variant.
			throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedFunction, getFunctionName());
		}
		// The result value is created from the resolved return type and then filled in place by
		// execute.
		IValue value = function.getResultDataType(argTypes).createValue();
		function.execute(context, this, value);
		// Records that the function was evaluated locally, that is, constant-folded.
		setPropertyValue("foldingApplied", Boolean.TRUE);
		return value;
	}

	@Override
	public IValue getParameter(XDataContext context, int index) {
		return ((SQLExpression) getChild(index)).execute(context);
	}

	/**
	 * @return the number of parameters
	 */
	@Override
	public int getParameterCount() {
		return getNumberChildren();
	}

	@Override
	public String getParameterName(int index) {
		return null;
	}

	@Override
	public boolean isParameterLiteral(int index) {
		return getChild(index).getType() == SQLNodeTypeEnum.SQLLITERAL;
	}

	/**
	 * @return the parameter type
	 */
	@Override
	public IDataType getParameterType(int index) {
		return ((SQLQueryNode) getChild(index)).getDataType();
	}

	/**
	 * @return an array of value
	 */
	@Override
	public IValue[] getParameters(XDataContext context) {
		int nChildren = getNumberChildren();
		IValue[] values = new IValue[nChildren];
		for (int i = 0; i < nChildren; ++i) {
			// Each child is executed eagerly, in order, even when the function uses only some of
			// them.
			values[i] = ((SQLExpression) getChild(i)).execute(context);
		}
		return values;
	}

	protected String getTypeName(IValueExpression exprNode) {
		return getTypeName(exprNode.getDataType());
	}

	protected static String getTypeName(IDataType dataType) {
		return XVectorRowBatchUtil.getVectorTypeFromDataType(dataType).toString();
	}

	protected void analyzeJoinCondition(BitMask bitMask) {
		// Bit 23 is the default join-condition mark for functions; subclasses override it.
		bitMask.set(23);
	}

	public Class<?> getVectorClass() {
		// Only vectorizable subclasses supply a vector class; the base class never vectorizes.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isVectorizable(List<String> ul) {
		addUnsupportedReasonForVQE(ul, "Unsupported function: " + getFunctionName());
		return false;
	}

	@Override
	public OnErrorPolicy getOnErrorPolicy() {
		throw new UnsupportedOperationException();
	}

	public void setOnErrorPolicy(OnErrorPolicy oep) {
		throw new UnsupportedOperationException();
	}

	public boolean hasOnErrorPolicyBeenSet() {
		throw new UnsupportedOperationException();
	}

	public enum OnErrorPolicy {
		/**
		 * The value field is mutable, and since enum constants are shared, setOnErrorPolicyValue
		 * changes it for every user.
		 */
		ERROR("error"), NULL("null");

		String value;

		private OnErrorPolicy(String oep) {
			this.value = oep;
		}

		public String getOnErrorPolicyValue() {
			return value;
		}

		public void setOnErrorPolicyValue(String v) {
			this.value = v;
		}
	}
}

/*
 * A constant node in the SQL tree that keeps its value and data type as node properties and uses
 * them for formatting, support checks, comparison and evaluation. The data type has to be present
 * before anything else is asked of the node: setDataType or setValue(Value) provides it, and
 * setValue(String) builds its value from it. writeFormattedText renders the value with a per-type
 * format pattern from the data source capabilities when one exists, otherwise as a JDBC literal.
 * isSupportedImpl combines the literal's position, its type, time fractions and empty strings into
 * one verdict, using capability keys kept in a static cache shared by all instances.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NullType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SQLLiteral extends SQLExpression {

	public static final String PROP_OBJECT_VALUE = "value";
	public static final String PROP_OBJECT_DATATYPE = "dataType";
	public static final String PROP_BOOLEAN_PADDED = "padded";

	/**
	 * Prefix of every capability key built here; a type whose capability key is X is checked under
	 * "literals.X" and formatted with the pattern stored under "literals.format.X".
	 */
	private static final String LITERALS = "literals.";
	public static final String LITERALSFORMAT = LITERALS + "format.";

	/**
	 * Create a node using the JavaCC parser.
	 * This method is never used explicitly anywhere.
	 * It's used by a generated file by JavaCC. 
	 * It is listed here to remind developers to never remove the method from the
	 * AST nodes.
	 */
	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLLITERAL);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}
	
	public IDataType getDataType() {
		IDataType dataType = (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
		return dataType;
	}
	
	public void setDataType(IDataType dType) {
		setPropertyValue(PROP_OBJECT_DATATYPE, dType);
	}

	/**
	 * Sets the value for this literal by parsing the given string with a value
	 * created from the current data type.
	 * 
	 * @param sValue
	 */
	public void setValue(String sValue) {
		// The data type must already be set, because the new value is created from it and only
		// then parsed from the string.
		IDataType dataType = getDataType();
		Value value = (Value) dataType.createValue();
		value.set(sValue);
		setPropertyValue(PROP_OBJECT_VALUE, value);
	}
	
	public void setValue(Value sValue) {
		// A null value is ignored and leaves both properties as they were; otherwise the type is
		// taken from the value itself so the two properties cannot disagree.
		if(sValue != null){
			setPropertyValue(PROP_OBJECT_VALUE, sValue);
			setPropertyValue(PROP_OBJECT_DATATYPE, sValue.getDataType());
		}
	}
	
	public Value getValue() {
		return (Value) getPropertyValue(PROP_OBJECT_VALUE);
	}

	public boolean isPadded() {
		// Reads false when the property was never set.
		return super.getBooleanPropertyValue(PROP_BOOLEAN_PADDED, Boolean.FALSE);
	}
	
	public void setPadded(boolean padded) {
		super.setPropertyValue(PROP_BOOLEAN_PADDED, padded);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLLITERAL;
	}
	
	@Override
	public void writeFormattedText(IDataSourceCapabilities capabilities, QueryFormatter formatter) {
		// A literal with no value writes no text at all.
		Value value = getValue();
		if (value != null) {
			
			// A null result means the data source gives no format pattern for this type, so the
			// JDBC form is used instead.
			String formatSpec = capabilities.getStringValue(LITERALSFORMAT + getDataType().getCapabilitiesKey(), null);
			if (formatSpec != null) {
				formatter.addText(value.getFormattedLiteral(formatSpec));
			} else {
				formatter.addText(value.getJDBCLiteral());
			}
		}
	}
	
	@Override
	public int isValidPlannedQuery() {
		return -1;
	}
	
	/**
	 * Maps a data type name to its "literals." capability key and is shared by all literals on all
	 * threads, so each key string is built once per type name.
	 */
	private static ConcurrentMap<String, String> capabilitiesKeysCache = new ConcurrentHashMap<String, String>();

	@Override
	protected boolean isSupportedImpl(IDataSource dataSource, List<String> reasons) {

		
		IDataSourceCapabilities capabilities = dataSource.getCapabilities();
		boolean result = true;

		//Constant support in the SELECT list
		IXQEQueryNode parent = getParent();
		// A literal in a value list whose own parent is a projection is a constant in the SELECT
		// list and needs supports.literalsInSelectList; in any other position result stays true
		// here.
		if (parent != null && parent.getType() == SQLNodeTypeEnum.SQLVALUELIST) {
			if (parent.getParent() instanceof SQLProject) {
				result = capabilities.getBooleanValue("supports.literalsInSelectList");
			} 
		}
		
		String key = getCapabilitiesKey();
		if (result) {
			// The type's own support is checked only when the select-list check passed.
			result = capabilities.isSupported(getCapabilitiesKey());
		}

		// Time literals with non-zero fractional seconds need explicit support
		if (result && getDataType().getCCLTypeCode() == DataTypeCode.CCLDTYPETIME2) {
			TimeValue value = (TimeValue) getValue();
			result = value.getNanoseconds() == 0 || capabilities.isSupported(key + ".fractional_seconds");
		}
		
		// Empty string literals are not supported where the data source treats them as NULL
		if (result && ((getDataType() instanceof CharType) || (getDataType() instanceof VarcharType)) 
				&& ((TextValue)getValue()).getCurrentLength() == 0 ) {
			// An empty CHAR or VARCHAR literal is rejected, with a recorded reason, when the
			// source reports that empty strings are NULL; non-empty text never reaches this check.
			result = ! capabilities.isSupported("supports.emptyStringIsNull");
			if(!result) {
				addUnsupportedReason(reasons, "Empty string is treated as NULL", this);
			}
		}

		return result;
	}
	
	/**
	 * The cache is keyed by type name while the stored key comes from the type's capability key.
	 * On a miss the key is built and offered with putIfAbsent; if another thread stored one first,
	 * that stored string is returned instead, so every caller ends up with the same instance.
	 */
	private String getCapabilitiesKey() {
		String key = getDataType().getTypeName();
		String capabilitiesKey = capabilitiesKeysCache.get(key);
		if (capabilitiesKey == null) {
			capabilitiesKey = LITERALS + getDataType().getCapabilitiesKey();
			String valueFromMap = capabilitiesKeysCache.putIfAbsent(key, capabilitiesKey);
			if (valueFromMap != null ) {
				capabilitiesKey = valueFromMap;
			}
		}
		return capabilitiesKey;
	}

	public static boolean isFeatureSupported(IDataSource dataSource, IDataType dType) {
		// Static form of the type support check for callers holding only a type; it skips the
		// cache and the position, time and empty-string checks.
		return dataSource.getCapabilities().isSupported(LITERALS + dType.getCapabilitiesKey());
	}

	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		boolean same = false;
		if (this == node) {
			// equal object reference
			same = true;
		} else if (node.getType() == SQLNodeTypeEnum.SQLLITERAL) {
			// A node of any other type leaves same false.
			Value key = ((SQLLiteral)node).getValue();
			//both objects should of the same type
			if (key.getDataType().getCCLTypeCode() != getValue().getDataType().getCCLTypeCode()) {
				return false;
			} else {
				same = 0 == (key.compareTo(this.getValue()));
			}
		}
		return same;
	}

	@Override
	public boolean isConstantExpression() {
		return true;
	}
	
	@Override
	public boolean isExecutable(boolean localProcessing) {
		return true;
	}
	
	@Override
	public boolean isIntegerLiteralValueZero() {
		// The integer type test comes first so getLong is read only from integer values.
		return (isIntegerLiteral() && getValue().getLong() == 0);
	}
	
	@Override
	public boolean isIntegerLiteralValueOne() {
		return (isIntegerLiteral() && getValue().getLong() == 1);
	}
	
	@Override
	public boolean isIntegerLiteralValueZeroOrOne() {
		if (isIntegerLiteral()) {
			long value = getValue().getLong();
			return (value == 0 || value == 1);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isNullable()  {
	    // Only the NULL type, compared by reference to its shared instance, counts as nullable; a
	    // literal of any other type reports false.
	    if (getDataType() == NullType.NULLTYPE) {
            return true;
        }
        return false;
	}

	@Override
	public IValue execute(XDataContext ctx) {
		// Evaluation returns the stored value itself and ignores the context.
		return getValue();
	}
	
	public boolean isBooleanLiteral () {
		return getDataType().getSubType() == DataSubType.BOOLEANTYPE;
	}

	public boolean isCharacterLiteral () {
		return getDataType().getSubType() == DataSubType.TEXTTYPE;
	}
	
	public boolean isIntegerLiteral () {
	    return getDataType().isInteger();
	}
	
	@Override
	public boolean isVectorizable(List<String> reasons) {
		IDataType dType = getDataType();
		// BLOB and CLOB literals cannot be vectorized and add a reason; every other type passes.
		boolean vectorizable = ! dType.isBlob() && ! dType.isClob();
		if( ! vectorizable) {
			addUnsupportedReasonForVQE(reasons, "Unsupported literal of type: " + dType.getTypeName());
		}
		return vectorizable;
	}
}

/*
 * Wraps one MDX result value in a cell that carries an ordinal position, an optional display
 * format and a lazily created map of named properties. The constructors check the wrapped object's
 * type: metadata objects, null placeholders and typed values are accepted. Plain Java numbers,
 * booleans and strings get through only when that check is turned off. The typed getters read
 * through the value interface when the content implements it and otherwise cast the raw object.
 * getValue converts raw content into typed values and sets a number format on them. compareTo
 * orders cells by ordinal and switches to BigInteger comparison whenever either ordinal is -123.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.platform.Environment;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class Cell implements ICell, Comparable<Object>, Cloneable, Serializable {

	private static final long serialVersionUID = 5718212739933602214L;

	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(Cell.class);

	private static final String CANNOT_INITIALISE_A_CELL_WITH_NULL = "Cannot initialise a Cell with Null.";

	/**
	 * Both the raw and the XML-escaped spelling of the format-group marker are checked, because
	 * the cell format string may arrive in either form.
	 */
	private static final String FORMAT_GROUP = "<formatGroup>";
	private static final String LT_FORMAT_GROUP_GT = "&lt;formatGroup&gt;";

	private static final String INVALID_CELL_CONSTRUCTION_WITH_VALUE = "Invalid cell construction with value ";

	// -1.#IND in hex
	private static final long IEEE_INDETERMINATE = 0xFFF8000000000000L;

	private static final int DEFAULT_MAX_INT_DIGITS = 300;
	private static final int DEFAULT_MAX_FRACTION_DIGITS = 300;

	/**
	 * Shared by every cell for numbers that have no usable pattern. The pattern requires at least
	 * one integer digit and two fraction digits. The static block then raises the fraction limit
	 * to 300, so 2.0 formats as "2.00" and 1234.5 as "1234.50".
	 */
	private static DecimalFormat defaultFormat = new DecimalFormat("#0.00#");

	static {
		defaultFormat.setDecimalSeparatorAlwaysShown(true);
		defaultFormat.setMaximumIntegerDigits(DEFAULT_MAX_INT_DIGITS);
		defaultFormat.setMaximumFractionDigits(DEFAULT_MAX_FRACTION_DIGITS);
	}

	public static final String DEFAULT_NUMBER_FORMAT
		= LT_FORMAT_GROUP_GT + "&lt;numberFormat xml:lang=&quot;en-us&quot;/&gt;&lt;/formatGroup&gt;";

	/**
	 * Both flags are static, so convertNanToZero is read from the environment by the first
	 * getStringValue call and then applies to every cell.
	 */
	private static boolean stringFormatInitialised = false;
	private static boolean convertNaNToZero = false;

	/**
	 * Sort key used by compareTo. -1 is the default when no ordinal is given, and -123 makes
	 * compareTo and toString use getBigOrdinal instead.
	 */
	protected long ordinal;
	protected Object value;
	protected String cellFormat; //TODO if left around, will need to do a toJSON for here
	/**
	 * Assigned lazily by getValue for numeric content, so a later call reuses the same id instead
	 * of registering the cell format again.
	 */
	protected FormatId formatId;
	private boolean isCalculation = false;
	/**
	 * Stays null until a property is set or read, or properties are copied in.
	 * hasDynamicProperties reports only whether the map exists, not whether it has entries.
	 */
	private HashMap<String, Object> dynamicProperties = null;

	public String getCellFormat() {
		return cellFormat;
	}

	public void setCellFormat(String newCellFormat) {
		cellFormat = newCellFormat;
	}

	/**
	 * Also pushes the id onto the wrapped typed value, so the cell and its value report the same
	 * format afterwards.
	 */
	private void setCellFormatId(FormatId newFormatId) {
		this.formatId = newFormatId;
		if (formatId != null && value != null && value instanceof Value) {
			((Value) value).setFormatId(formatId);
		}
	}

	private String formatNumber(double val) {
		if (cellFormat == null) {
			return defaultFormat.format(val);
		} else {
			// A cell format that is a Norbevia format group (raw or XML-escaped) is not a
			// DecimalFormat pattern, so it falls back to the default format rather than being
			// passed to the DecimalFormat constructor.
			if (cellFormat.startsWith(LT_FORMAT_GROUP_GT) || cellFormat.startsWith(FORMAT_GROUP)) {
				return defaultFormat.format(val);
			} else {
				// A new DecimalFormat is built from the pattern on every call. A cell format that
				// is not a valid pattern throws here, not when it is set.
				DecimalFormat myFormat = new DecimalFormat(cellFormat);
				return myFormat.format(val);
			}
		}
	}

	/**
	 * Constructor with the default ordinal.
	 *
	 * @param obj
	 */
	public Cell(Object obj) {
		this(-1, obj, true, false);
	}

	/**
	 * Constructor of specific ordinal.
	 *
	 * @param ord
	 * @param val
	 */
	public Cell(long ord, Object val, boolean allowNullObject) {
		this(ord, val, true, allowNullObject);
	}

	public Cell(long ord, Object val) {
		this(ord, val, true);
	}

	public Cell(Object val, long ord, boolean checkValue) {
		this(ord, val, checkValue, true);
	}

	/**
	 * A null value always throws, whatever the flags say. With checkValue false, any non-null
	 * object is accepted, which is how copy() wraps plain strings.
	 */
	public Cell(long ord, Object val, boolean checkValue, boolean allowNullObject) {
		if (val == null)
			throw new NullPointerException(CANNOT_INITIALISE_A_CELL_WITH_NULL);
		value = val;
		if (checkValue) {
			// allowNullObject is only consulted inside the check, so a NullObject passes whenever
			// checkValue is false.
			if (!allowNullObject && value instanceof NullObject)
				throw new NullPointerException(INVALID_CELL_CONSTRUCTION_WITH_VALUE + value);
			if (!(value instanceof IMember) && !(value instanceof Level) && !(value instanceof Dimension)
					&& !(value instanceof Hierarchy) && !(value instanceof NullObject) && !(value instanceof IValue)) {
				throw new NullPointerException(INVALID_CELL_CONSTRUCTION_WITH_VALUE + value);
			}
		}
		ordinal = ord;
	}

	/**
	 * Shares the value object with the source. Properties are copied into a new map of this cell,
	 * so later puts on either cell do not affect the other.
	 */
	public Cell(Cell clone) {
		this.ordinal = clone.ordinal;
		this.value = clone.value;
		this.cellFormat = clone.cellFormat;
		this.formatId = clone.formatId;
		this.isCalculation = clone.isCalculation();
		if (clone.hasDynamicProperties()) {
			this.setDynamicProperties(clone.getCellProperties());
		}

	}

	/**
	 * When fId differs from the format id of the source's typed value, the value is copied first
	 * and then setCellFormatId stamps fId onto that copy. For example, if the source value has
	 * format A and fId is B, the source keeps A and the new cell's value gets B.
	 */
	public Cell(Cell clone, FormatId fId) {
		this.ordinal = clone.ordinal;
		if (fId != null && clone.hasDifferentFormatId(fId) && clone.value instanceof Value) {
			Value cloneValue = (Value) clone.value;
			this.value = cloneValue.copy();
			((Value) this.value).setFormatId(cloneValue.getFormatId());
		} else {
			this.value = clone.value;
		}
		this.cellFormat = clone.cellFormat;
		this.formatId = clone.formatId;
		this.isCalculation = clone.isCalculation();
		// Overwrites the formatId copied just above whenever fId is non-null.
		setCellFormatId(fId);

		if (clone.hasDynamicProperties()) {
			this.setDynamicProperties(clone.getCellProperties());
		}
	}

	/**
	 * Treats two null ids as equal and a null paired with a non-null id as different. Content that
	 * is not a typed value always reports no difference.
	 */
	private boolean hasDifferentFormatId(FormatId fId) {
		Object cellValue = getObjectValue();

		if (cellValue instanceof Value) {
			FormatId valueFormatId = ((Value) cellValue).getFormatId();
			if (valueFormatId != null && fId != null)
				return !valueFormatId.equals(fId);
			else
				return (valueFormatId != null || fId != null);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Concatenates ordinal, value text, cell format and format id, then hashes the string.
		// Ordinal 5 with value "x" hashes as "5x", and ordinal 1 with value "23" gives the same
		// string as ordinal 12 with value "3".
		StringBuilder strCode = new StringBuilder();
		strCode.append(String.valueOf(ordinal));
		if (this.value != null) {
			strCode.append(this.value.toString());
		}
		if (cellFormat != null) {
			strCode.append(this.cellFormat);
		}
		if (formatId != null) {
			strCode.append(this.formatId.toString());
		}
		return strCode.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Identity comparison, so two separate cells with identical content are not equal even
		// though their hash codes match.
		return super.equals(obj);
	}

	public boolean isError() {
		if (value instanceof Value)
			return ((Value) value).isError();
		else
			return false;
	}

	public boolean isNumeric() {

		if ((value instanceof Double) || (value instanceof Integer) || (value instanceof Long)
				|| (value instanceof NumericValue)) {
			return true;
		}

		return false;
	}

	public boolean isDouble() {

		if (value instanceof Double || value instanceof DoubleValue) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isInteger() {
		if (value instanceof Integer || value instanceof IntegerValue) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBoolean() {
		if (value instanceof Boolean || value instanceof BooleanValue) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isString() {
		if (value instanceof String || value instanceof TextValue) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMember() {
		if (value instanceof IMember) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLevel() {
		if (value instanceof Level) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isHierarchy() {
		if (value instanceof Hierarchy) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isDimension() {
		if (value instanceof Dimension) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *
	 * @return cells ordinal.
	 */
	public long getOrdinal() {
		return ordinal;
	}

	/**
	 *
	 * Set the cells ordinal
	 *
	 */
	public void setOrdinal(long ord) {
		ordinal = ord;
	}

	/**
	 * Tries the typed value first, then raw Double, Integer and Boolean, with true mapping to 1
	 * and false to 0. Any other content throws NullPointerException.
	 */
	public double getNumericValue() {
		if (value instanceof Value)
			return ((Value) value).getDouble();
		else if (isDouble())
			return (Double) value;
		else if (isInteger())
			return (double) ((Integer) value);
		else if (isBoolean()) {
			Boolean boolValue = (Boolean) value;
			if (boolValue.booleanValue() == true)
				return 1;
			else
				return 0;
		} else
			throw new NullPointerException("Cannot coerce cell value " + value + " to a double");
	}

	/**
	 *
	 * @return cells double value.
	 */
	public double getDoubleValue() {
		// Content that is neither a typed value nor a raw Double fails the cast with
		// ClassCastException. getIntegerValue and getBooleanValue behave the same way.
		if (value instanceof Value)
			return ((Value) value).getDouble();
		else
			return (Double) value;
	}

	/**
	 *
	 * @return cells int value.
	 */
	public int getIntegerValue() {
		if (value instanceof Value)
			return ((Value) value).getInteger();
		else
			return (Integer) value;
	}

	/**
	 *
	 * @return cells string value.
	 */
	public String getStringValue() {
		if (!stringFormatInitialised) {
			convertNaNToZero = Environment.getBooleanEnvironmentVariable("convertNanToZero");
			stringFormatInitialised = true;
		}
		// Only double content is formatted. Integers, strings and all other content use toString,
		// so an Integer 5 yields "5", not "5.00".
		if (isDouble()) {
			double d;
			if (value instanceof Value)
				d = ((Value) value).getDouble();
			else
				d = ((Double) value).doubleValue();

			// Infinities and NaNs get fixed text markers instead of going through formatNumber,
			// which would produce DecimalFormat's own symbols.
			if (Double.isInfinite(d)) {
				if (d > 0.0)
					return "1.#INF";
				else
					return "-1.#INF";
			} else if (Double.isNaN(d)) {
				// With the flag on, NaN is formatted as zero through the cell's pattern, for
				// example "0.00" under the default format.
				if (convertNaNToZero)
					return formatNumber(0.0);
				else {
					// what kind of NaN is this? (is a long because I can do direct comparision with a hex number)
					long doublebits = Double.doubleToRawLongBits(d);
					if (doublebits == IEEE_INDETERMINATE)
						return "-1.#IND";
					else
						return "1.#QNAN";
				}
			} else {
				return formatNumber(d);
			}
		} else
			return value.toString();
	}

	/**
	 *
	 * @return cells boolean value.
	 */
	public boolean getBooleanValue() {
		if (value instanceof Value)
			return ((Value) value).getBoolean();
		else
			return (Boolean) value;
	}

	public Object getObjectValue() {
		return this.value;
	}

	/**
	 * Construct an IValue and return it
	 *
	 * @return
	 */
	public IValue getValue() {
		// A NullMember passes the IValue check but is returned as null. Callers such as
		// getDataType receive that null.
		if (value instanceof IValue) {
			if (value instanceof NullMember)
				return null;
			else
				return (IValue) value;
		} else {
			// Raw Java content is wrapped in a new factory value on each call. When none of the
			// four branches matches and the content is not numeric, null is returned.
			Value value = null;
			if (isInteger()) {
				IntegerValue intValue = DataValueFactory.createIntegerValue();
				intValue.set(getIntegerValue());
				value = intValue;
			} else if (isDouble()) {
				DoubleValue d = DataValueFactory.createDoubleValue();
				d.set(getDoubleValue());
				value = d;
			} else if (isBoolean()) {
				BooleanValue b = DataValueFactory.createBooleanValue();
				b.set(getBooleanValue());
				value = b;
			} else if (isString()) {
				StringValue vc = DataValueFactory.createStringValue();
				vc.set(getStringValue());
				value = vc;
			}

			// A numeric value gets the default number format id unless a non-empty cell format
			// exists. In that case the cell format is registered and its id is cached in formatId.
			if (isNumeric()) {
				if (formatId == null) {
					this.formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
					String currCellFormat = getCellFormat();
					if (currCellFormat != null && currCellFormat.length() > 0)
						this.formatId = FormatService.getInstance().registerV5Format(currCellFormat, null);
				}
				value.setFormatId(formatId);
			}

			return value;
		}
	}

	/**
	 *
	 * Set the value of the cell
	 *
	 * @param val
	 */
	public void setValue(Object val) {
		this.value = val;
	}

	@Override
	public void setValue(IValue val) {
		this.value = val;
	}

	/*
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object o) {
		// Plain long comparison when neither ordinal is -123. If either side is -123, both sides
		// go through BigInteger so the big ordinal can be compared with the normal one. The
		// argument must be a Cell or the cast throws.
		if ((ordinal != -123L) && (((Cell) o).getOrdinal() != -123L)) {
			if (ordinal == ((Cell) o).getOrdinal()) {
				return 0;
			}

			if (ordinal < ((Cell) o).getOrdinal()) {
				return -1;
			}

			return 1;
		} else { // ordinal == -123
			if ((ordinal == -123L) && (((Cell) o).getOrdinal() != -123L)) {
				BigInteger c1Ordinal = this.getBigOrdinal();
				BigInteger c2Ordinal = BigInteger.valueOf(((Cell) o).getOrdinal());

				return c1Ordinal.compareTo(c2Ordinal);
			} else if ((ordinal != -123L) && (((Cell) o).getOrdinal() == -123L)) {
				BigInteger c1Ordinal = BigInteger.valueOf(this.getOrdinal());
				BigInteger c2Ordinal = ((Cell) o).getBigOrdinal();

				return c1Ordinal.compareTo(c2Ordinal);
			} else {
				int result = this.getBigOrdinal().compareTo(((Cell) o).getBigOrdinal());

				if (result == 0) {
					return 0;
				} else if (result < 0) {
					return -1;
				} else
					return 1;
			}
		}
	}

	@Override
	public String toString() {
		String ordinalAsString;
		// An ordinal of -123 prints via getBigOrdinal. Other ordinals print as is, for example
		// "Ord:5, Val:x".
		if (ordinal == -123L) {
			ordinalAsString = getBigOrdinal().toString();
		} else {
			ordinalAsString = String.valueOf(ordinal);
		}
		String result = "Ord:" + ordinalAsString + ", Val:" + value;
		if (cellFormat != null && (cellFormat.startsWith(LT_FORMAT_GROUP_GT) || cellFormat.startsWith(FORMAT_GROUP)))
			result += " cog format";

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.xqe.resultset.interfaces.ICell#toXML(com.norbevia.xqe.util.xml.
	 * XMLWriter)
	 */
	@Override
	public void toXML(XMLWriter xmlWriter) {
		// Typed values write their own child element. Raw Double and Integer content gets a Value
		// element with a dataType attribute. Any other raw content, such as a String or Boolean,
		// yields a Cell element with only its ordinal.
		xmlWriter.beginElement("Cell", -1);
		xmlWriter.attribute("CellOrdinal", this.ordinal);

		// IValue instances write their own value and dataType attribute.
		if (value instanceof IValue) {
			((IValue) value).toXML(xmlWriter);
		} else {
			String dataType = null;
			if (value instanceof Double) {
				dataType = "double";
			} else if (value instanceof Integer) {
				dataType = "int";
			}

			if (dataType != null) {
				xmlWriter.beginElement("Value", -1);
				xmlWriter.attribute("dataType", dataType);
				xmlWriter.data(value.toString());
				xmlWriter.endElement();
			}
		}
		xmlWriter.endElement();
	}

	@Override
	public Object toJSON() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object copy() {
		// Only plain strings and typed values can be copied, and the typed value is copied as
		// well. The copy carries the ordinal and value but not the format, calculation flag or
		// properties. A plain string skips the type check, because String is not among the
		// accepted kinds.
		if (value instanceof String)
			return new Cell((String) value, ordinal, false);
		else if (value instanceof Value)
			return new Cell(ordinal, ((Value) value).copy());
		throw new UnsupportedOperationException();
	}

	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}

	@Override
	public boolean isNull() {
		if (null == value)
			return true;

		if (value instanceof Value)
			return ((Value) value).isNull();

		return false;
	}

	@Override
	public void release() {
		// nothing to do
	}

	@Override
	public int fastHash() {
		return this.hashCode();
	}

	@Override
	public Object hashKey() {
		return this;
	}

	@Override
	public Object hashKey(Collator collator) {
		return hashKey();
	}

	@Override
	public int sizeOf() { // NO_UCD
		// TODO Should look at implementing the sizeOf SO that it is the size in bytes
		// of this Cell.
		return 0;
	}

	/**
	 * copy the exportable information from another copy of the same subtype
	 *
	 * @param inValue the value to copy from
	 */
	@Override
	public void copyFrom(IValue inValue) {
		// The argument must also be an ICell. Its value is taken through getValue, so raw content
		// arrives already wrapped.
		ICell anotherCell = (ICell) inValue;
		this.setOrdinal(anotherCell.getOrdinal());
		this.setValue(anotherCell.getValue());
	}

	@Override
	public IDataType getDataType() {
		return getValue().getDataType();
	}

	@Override
	public boolean isMetadata() {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isResultSet() {
		return false;
	}

	@Override
	public void setNull() throws ValueMethodNotImplementedException {
		throw new ValueMethodNotImplementedException(getClass().getName() + ".setNull()");
	}

	/**
	 * @return whether or not the dynamic property map is set.
	 */
	protected boolean hasDynamicProperties() {
		return dynamicProperties != null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.norbevia.xqe.resultset.interfaces.ICell#setCellProperty(java.lang.String,
	 * java.lang.Object)
	 */
	@Override
	public synchronized void setCellProperty(String propertyName, Object inValue) {
		// Passing null removes the property instead of storing it. The map is created even when
		// the call only removes.
		if (dynamicProperties == null) {
			dynamicProperties = new HashMap<String, Object>();
		}

		if (null == inValue) {
			dynamicProperties.remove(propertyName);
		} else {
			dynamicProperties.put(propertyName, inValue);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.norbevia.xqe.resultset.interfaces.ICell#getCellProperty(java.lang.String)
	 */
	@Override
	public synchronized Object getCellProperty(String propertyName) {
		// Creates the map even on a read, so hasDynamicProperties returns true after any lookup.
		if (dynamicProperties == null) {
			dynamicProperties = new HashMap<String, Object>();
		}

		return dynamicProperties.get(propertyName);
	}

	protected synchronized void setDynamicProperties(Map<String, Object> properties) {
		if (dynamicProperties == null) {
			dynamicProperties = new HashMap<String, Object>();
		}

		// Adds to any existing entries. A name present in both keeps the incoming value.
		dynamicProperties.putAll(properties);
	}

	@Override
	public HashMap<String, Object> getCellProperties() {
		// Returns the live map, or null before first use. It is not synchronized, unlike the
		// methods that set and get properties.
		return dynamicProperties;
	}

	public void setIsCalculation(boolean isCalc) {
		this.isCalculation = isCalc;
	}

	public boolean isCalculation() {
		return isCalculation;
	}

	public void setBigOrdinal(BigInteger bOrdinal) {
		throw new UnsupportedOperationException();
	}

	public BigInteger getBigOrdinal() {
		throw new UnsupportedOperationException();
	}
}

/*
 * Holds one typed value for the query engine as a data type, a one-byte state (OK, CALC, NULL,
 * not-applicable, error and others) and a short format id, and leaves the payload and most typed
 * getters and setters to subclasses, whose base versions throw UnsupportedOperationException. The
 * state decides how the value behaves: toString, toXML, compareTo and the isX checks read it
 * before touching any data. encode and decode move the state and format id as a 3-byte header, and
 * persist and restore round-trip the same fields, plus the data type, as element attributes.
 * Formatting goes through the FormatService singleton using the stored format id.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.JavaObjectMemorySize;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Base class for Value types in Norbevia BI.
 */

public abstract class Value implements IValue, IEncodable, Serializable, IXQEPersist {

	static final long serialVersionUID = 2184613899538836387L;

	/**
	 * These attribute names are written by persistAttributes and read back by restoreAttribute,
	 * and toXML also writes STATE and DATATYPE, so changing one stops earlier persisted output
	 * from restoring.
	 */
	static protected final String STATE = "state";
	static protected final String DATATYPE = "dataType";
	static protected final String FORMAT_ID = "formatId";

	/**
	 * convertByteArrayToString returns this text for a null or empty array.
	 */
	public static final String NULL_STRING = "[NULL]";
	public static final int NULL_STRING_HASH = NULL_STRING.hashCode();

	/**
	 * Masks a signed byte to 0..255 before hex conversion; for example byte -1 becomes 255, which
	 * prints as "FF" and not as a negative number.
	 */
	private static final int C_0XFF = 0xFF;
	public static final int BASE16 = 16;

	protected DataType dataType;
	/**
	 * Raw byte of a ValueState; getState maps it back to the enum, and the isX checks compare
	 * against it directly.
	 */
	private byte state;
	/**
	 * Internal short of a FormatId; getFormatId rebuilds the FormatId from it through
	 * FormatId.getInstance.
	 */
	private short formatId;

	/**
	 * One byte of state plus two bytes of format id, matching what encode writes.
	 */
	private static final int ENCODED_SIZE = 3;

	/**
	 * A new value starts in the NULL state with the invalid format id, so it reads as null until
	 * something changes its state.
	 */
	Value(DataType type) {
		this.dataType = type;
		this.formatId = FormatId.INVALID_FORMAT_FID.getInternalValue();
		this.state = ValueState.NULL.getState();
	}

	public Date getDate() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * The value as a Number at its type's scale (a BigDecimal when the scale is not zero);
	 * the exact numeric values override this.
	 */
	Number getScaledNumber() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IDataType getDataType() {
		return this.dataType;
	}

	/**
	 * Calls Object.toString, giving the class name and identity hash and bypassing the state-aware
	 * toString below.
	 */
	public String nativeHashCode() {
		return super.toString();
	}

	public final ValueState getState() {
		return ValueState.getValueState(this.state);
	}

	public final void setState(ValueState newState) {
		this.state = newState.getState();
	}

	@Override
	public final boolean isNull() {
		// Only the NULL state counts; not-applicable, error and the other non-OK states return
		// false here.
		return (ValueState.NULL.getState() == this.state);
	}

	public final boolean isNA() {

		return (ValueState.NOT_APPLICABLE.getState() == this.state);
	}

	public final boolean isSecurityViolation() {

		return (ValueState.SECURITY_VIOLATION.getState() == this.state);
	}

	public final boolean isDivByZero() {

		return (ValueState.DIV_BY_ZERO.getState() == this.state);
	}

	public final boolean isOverflow() {

		return (ValueState.OVERFLOW.getState() == this.state);
	}

	public final boolean isError() {

		return (ValueState.ERROR.getState() == this.state);
	}

	public final boolean isOK() {

		// CALC is just OK for runtime behavior
		return (ValueState.OK.getState() == this.state || isCALC());
	}

	public final boolean isCALC() {

		// CALC is just OK for runtime behavior
		return (ValueState.CALC.getState() == this.state);
	}

	public void setNull() {
		setState(ValueState.NULL);
	}

	protected void setNotNull() {
		setState(ValueState.OK);
	}

	public void setFormatId(FormatId id) {
		this.formatId = id.getInternalValue();
	}

	public FormatId getFormatId() {
		return FormatId.getInstance(this.formatId);
	}

	public short getInternalFormatId() {
		return this.formatId;
	}

	/**
	 * Stores the raw short as given, the same way decode and restoreAttribute set the field.
	 */
	public void setInternalFormatId(short theFormatId) {
		this.formatId = theFormatId;
	}

	/**
	 * Using the format operator
	 * 
	 * @return Formatted string based on the format applied to the value
	 */
	public String getV5formattedString() {
		// Uses the format id stored on this value; the overload below formats with a caller-chosen
		// id.
		return FormatService.getInstance().formatValue(this, this.getFormatId());
	}

	/**
	 * Using the format operator
	 * 
	 * @return Formatted string based on the format applied to the value
	 */
	public String getV5formattedString(FormatId fId) {
		return FormatService.getInstance().formatValue(this, fId);
	}

	/**
	 * Create a string value based on the format applied to this value.
	 * 
	 * @return
	 */
	public StringValue getV5formattedStringValue() {
		// Wraps the formatted text in a new StringValue built by DataValueFactory and set through
		// its set(String).
		String formattedValue = this.getV5formattedString();
		StringValue stringValue = DataValueFactory.createStringValue();
		stringValue.set(formattedValue);
		return stringValue;
	}

	/**
	 * Returns the string representation of the value.
	 * 
	 * @return A string representation of the value
	 */
	public String toString() {

		// Any state other than OK or CALC prints the state itself, so getString, which throws in
		// this base class, is reached only for OK and CALC values.
		ValueState currentState = getState();
		if (currentState != ValueState.OK && currentState != ValueState.CALC) {
			return currentState.toString();
		}
		return getString();
	}

    /**
     * append xml of this value onto XMLWriter
     * 
     * @param xmlWriter
     */
    public void toXML(XMLWriter xmlWriter) {

        // Error, null and not-applicable values get only a state attribute and no data; every
        // other state, including divide-by-zero and overflow, takes the last branch and writes the
        // data type with the text from toString(XMLWriter).
        xmlWriter.beginElement("Value", -1);
        if (isError()) {
            xmlWriter.attribute(STATE, "error");
        }
        else if (isNull()) {
            xmlWriter.attribute(STATE, "null");
        }
        else if (isNA()) {
            xmlWriter.attribute(STATE, "na");
        }
        else {
            xmlWriter.attribute(DATATYPE, getDataType());
            xmlWriter.data(toString(xmlWriter));
        }
        xmlWriter.endElement();
    }

    /**
     * returns string representation, supports rounding of double and float values
     * 
     * @param xmlWriter for rounding
     * @return
     */
    public String toString(XMLWriter xmlWriter) {

        String vString = null;
        int precision = xmlWriter.getRoundDoubleDecimalPlaces();
        IDataType dt = getDataType();

        // CCL type code 11 is double, 10 is float; a precision of -1 means no rounding
        if ((dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEDOUBLE || dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEFLOAT)
            && precision != -1) {
            
            // The casts rely on a value whose CCL type code is double being a DoubleValue, and
            // float being a FloatValue; another subclass with that code would throw
            // ClassCastException.
            if (dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEDOUBLE) {
                vString = ((DoubleValue) this).toString(precision);
            }
            else if (dt.getCCLTypeCode() == DataTypeCode.CCLDTYPEFLOAT) {
                vString = ((FloatValue) this).toString(precision);
            }
        }
        else {
            // This path also covers non-OK states, so for example an overflow value of a
            // non-double type yields the state's name.
            vString = toString();
        }
        return vString;
    }
	

	/**
	 * Implement IValue
	 * 
	 */
	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isMetadata() {
		return false;
	}

	@Override
	public boolean isResultSet() {
		return false;
	}

	public boolean isNumeric() {
		return false;
	}

	public Object copy() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getUnitOfMeasure() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getCurrencyCode() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public abstract int hashCode();

	/**
	 * Default implementation.
	 */
	@Override
	public int fastHash() {
		// Falls back to the subclass's hashCode, so fastHash agrees with equals-based hashing
		// unless a subclass overrides it.
		return hashCode();
	}

	/**
	 * Default implementation.
	 */
	@Override
	public Object hashKey() {
		// The value itself is the key, so hashing and equality come from the subclass's hashCode
		// and equals; the collator overload below ignores its collator by default.
		return (Object) this;
	}

	/**
	 * Default implementation.
	 */
	@Override
	public Object hashKey(Collator collator) {
		return hashKey();
	}

	public int sizeOf() {
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
	}

	// Convenience methods

	public void set(IValue v) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(Object obj) throws UnsupportedOperationException {
		// Unlike the other setters, this one puts the runtime class name in the exception message.
		throw new UnsupportedOperationException(this.getClass().getName());
	}

	public void set(String pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyFrom(IValue value) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void copyFrom(XDataContext context, IValue value) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	protected final void copyStateFrom(IValue value) {
		// Casts to Value, so an IValue that is not a Value throws ClassCastException; only the
		// state is copied, not the format id or the payload.
		Value v = (Value) value;
		this.state = v.state;
	}

	protected final void copyFormatIdFrom(IValue value) {
		Value v = (Value) value;
		// Copies the format id even when the source's id is invalid; copyValidFormatIdFrom below
		// skips that case.
		this.formatId = v.formatId;
	}

	protected final void copyValidFormatIdFrom(IValue value) {
		// A null source or one whose format id is invalid leaves this value's format id unchanged;
		// for example an invalid source id does not overwrite a valid id already set here.
		if (value != null) {
			Value v = (Value) value;
			if (!v.getFormatId().isInvalid()) {
				this.formatId = v.formatId;
			}
		}
	}

	public void set(byte[] pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(ByteBuffer pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(boolean pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(char[] pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(short pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(int pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(long pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(BigDecimal pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(float pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(double pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This should never be called publically (maybe some where internal) cause we don't know our precision and scale
	 * settings.
	 * 
	 * @param pValue
	 */
	public void set(Timestamp pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(LocalDate pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(LocalTime pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(OffsetTime pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(LocalDateTime pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(OffsetDateTime pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public void set(byte pValue) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public char[] getCharArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public Object getObject() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This allows Value to be used as a wrapper for Object types that we can store in our containers.
	 * 
	 * @param componentType - If we can make this component type do so, otherwise the best we can do here is possibly
	 *        get a String.
	 * @return Object
	 */
	public Object getObject(Class<?> componentType) {

		// Matches by class identity, with primitive and boxed forms both accepted; for example
		// Integer.class goes to getInteger, which calls getInteger(10, 0).
		if (componentType == String.class) {
			return getString();
		}
		if (componentType == short.class || componentType == Short.class) {
			return getShort();
		}
		if (componentType == int.class || componentType == Integer.class) {
			return getInteger();
		}
		if (componentType == long.class || componentType == Long.class) {
			return getLong();
		}
		if (componentType == BigDecimal.class) {
			return getBigDecimal();
		}
		if (componentType == float.class || componentType == Float.class) {
			return getFloat();
		}
		if (componentType == double.class || componentType == Double.class) {
			return getDouble();
		}

		// Any other class, such as Byte, Boolean or a date type, falls through to getObject(),
		// which throws unless a subclass overrides it.
		return getObject();
	}

	public String getString() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public boolean getBoolean() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public byte[] getByteArray() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public byte getByte(int precision, int scale) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public short getShort(int precision, int scale) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public int getInteger(int precision, int scale) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public long getLong(int precision, int scale) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public byte getByte() {
		// The default precisions are the largest decimal digit counts of each Java type: 127 has 3
		// digits, 32767 has 5, 2147483647 has 10 and 9223372036854775807 has 19, all with scale 0.
		return getByte(3, 0);
	}

	public short getShort() {
		return getShort(5, 0);
	}

	public int getInteger() {
		return getInteger(10, 0);
	}

	public long getLong() {
		return getLong(19, 0);
	}

	public BigDecimal getBigDecimal() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public BigDecimal getBigDecimal(int precision, int scale) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public float getFloat() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public double getDouble() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public java.sql.Date getJdbcDate() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public Time getTime() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public Timestamp getTimestamp() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public LocalDate getLocalDate() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public LocalTime getLocalTime() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public OffsetTime getOffsetTime() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public LocalDateTime getLocalDateTime() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public OffsetDateTime getOffsetDateTime() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getSQLLiteral() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	public String getSQLLiteral(String literalQuoteEscape) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("static-method")
    public String getXSDLiteral() {
		// Defaults to the plain string form, so it throws wherever getString does.
		return getString();
	}

	public String getV5Literal() throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("static-method")
    public String getJDBCLiteral() {
		// JDBC, SPARQL and JSON literals all default to the SQL literal, which throws in this base
		// class unless a subclass overrides getSQLLiteral.
		return this.getSQLLiteral();
	}

	public String getJDBCLiteral(String literalQuoteEscape) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("static-method")
    public String getSPARQLLiteral() {
		return this.getSQLLiteral();
	}

	@SuppressWarnings("static-method")
    public String getJSONLiteral() {
		return this.getSQLLiteral();
	}

	/**
	 * Implement IEncodable
	 */
	@Override
	public void encode(XDataContext context, DataOutput oStream) throws IOException {
		// Writes the state byte, then the format id short, 3 bytes in total; decode reads them
		// back in the same order, and any subclass payload has to be read in the order it was
		// written. The data type is not encoded, so the reading side must already hold the right
		// subclass.
		oStream.writeByte(this.state);
		oStream.writeShort(this.formatId);
	}

	@Override
	public void decode(XDataContext context, DataInput iStream) throws IOException {
		this.state = iStream.readByte();
		this.formatId = iStream.readShort();
	}

	/**
	 * Implement IEncodable
	 */
	public void encode(DataOutput oStream) throws IOException {
		// Passes a null context; the base encode and decode do not read it.
		encode(null, oStream);
	}

	public void decode(DataInput iStream) throws IOException {
		decode(null, iStream);
	}

	/**
	 * Implement IValue
	 */
	public void validate(IDataType iDataType, XQELogger aLogger) {
		// Do nothing
	}

	/**
	 * Allow separate releasing of resources used by the Value
	 */
	@Override
	public void release() {
		// Default is do nothing :)
	}

	/**
	 * Returns the formatted literal of the value. By default this is the JDBC literal.
	 * 
	 * @param formatSpec the format specification
	 * @return A formatted literal of the value
	 */
	public String getFormattedLiteral(String formatSpec) {
		// Just pass through, unless overridden
		return this.getJDBCLiteral();
	}

	public String getFormattedLiteral(String formatSpec, String literalQuoteEscape) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	protected String convertByteArrayToString(byte[] data, int maxSize) {

		// Null and empty arrays give the same NULL_STRING result.
		if (data == null || data.length == 0) {
			return NULL_STRING;
		}

		StringBuilder buffer = new StringBuilder();

		// Writes two uppercase hex digits per byte for at most maxSize bytes; a longer array gets
		// "..." and its full length appended. For example {0x0A, 0xFF, 0x01} with maxSize 2 gives
		// "0AFF...3", and any non-empty array with maxSize 0 gives just "..." plus its length.
		for (int i = 0; i < data.length && i < maxSize; i++) {

			String processStr = Integer.toString(data[i] & C_0XFF, BASE16).toUpperCase();

			// Pads bytes below 16 with a leading zero so every byte takes exactly two characters,
			// for example 0x0A gives "0A" and not "A".
			if (processStr.length() == 1) {
				buffer.append("0").append(processStr);
			}
			else {
				buffer.append(processStr);
			}
		}

		if (data.length > maxSize) {
			buffer.append("...").append(data.length);
		}

		return buffer.toString();
	}

	public static int getEncodedSize() {
		return Value.ENCODED_SIZE;
	}

	/**
	 * Adds the 2-byte format id and 1-byte state to the subclass's native bytes, and one pointer
	 * for the data type; for example 8 subclass bytes and no subclass pointers ask for
	 * getJavaObjectSize(11, 1).
	 */
	public static long getMemorySize(int numNativeBytesFromSubclass, int numPtrsInSubclass) {

		/*
		 * State byte, format Id, type (which is a pointer, not counted multiple times may be undercounting a little --
		 * who cares, can only optimize so much - profile and find bigger wins, then if this Value size is still too big
		 * then try and shrink it).
		 */

		return JavaObjectMemorySize.getJavaObjectSize(numNativeBytesFromSubclass + 2 + 1, numPtrsInSubclass + 1);

	}

	/**
	 * Compares this value to the specified one, returning less than, equal to, or greater than zero if this value is
	 * less than, equal to, or greater than the specified one.
	 * 
	 * @param o Object to compare.
	 * @param nullHandling where nulls are ordered; null compares without special null handling.
	 * @return integer representing comparison result.
	 */
	public int compareTo(Object o, NullBehavior nullHandling) {

		// Casts to Value, so a non-Value argument throws ClassCastException.
		Value pValue = (Value) o;

		boolean thisIsNull = this.isNull();
		boolean thatIsNull = pValue.isNull();

		// With no null behavior given, or when neither side is null, the plain one-argument
		// compareTo decides, including when exactly one side is null and nullHandling is null.
		if (nullHandling == null || (thisIsNull == false && thatIsNull == false)) {
			return this.compareTo(o);
		}

		// Two nulls are equal under either null ordering.
		if (thisIsNull == true && thatIsNull == true) {
			return 0;
		}
		// either this or that is null (but not both)
		if (nullHandling == NullBehavior.NULL_FIRST) {
			if (thisIsNull == true) {
				return -1;
			}
			else {
				// that is null
				return 1;
			}
		}
		else { // nulls last
			if (thisIsNull == true) {
				return 1;
			}
			else {
				return -1;
			}
		}
	}

	public boolean exactlyEquivalent(Value otherValue) {
		// Compares metadata only, never the payload: same state, the same DataType instance by
		// reference and the same format id.
		return state == otherValue.state && dataType == otherValue.dataType && formatId == otherValue.formatId;

	}

	@Override
	public Object toJSON() {
		// Returns the native object, so it throws for any subclass that does not override
		// getObject.
		return getObject();
	}

	protected String getPropName(Object value) {
		// Prefixes "p:" to the simple class name of the argument; for example an Integer argument
		// gives "p:Integer".
		StringBuilder builder = new StringBuilder("p:");
		String name = value.getClass().getSimpleName();
		builder.append(name);
		return builder.toString();
	}

	public void persistAttributes(XQEPersistContext ctx) {
		// The data type is written only when set, and restoreAttribute rebuilds it from this
		// string through DataTypeFactory.getType.
		if (dataType != null) {
			ctx.attribute(DATATYPE, dataType.toString());
		}
		// restoreAttribute reads these back with Byte.parseByte and Short.parseShort, so they must
		// be stored as decimal text.
		ctx.attribute(STATE, this.state);
		ctx.attribute(FORMAT_ID, this.formatId);
	}

	public void persistData(XQEPersistContext ctx) {
	}

	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {
		// When beginElement returns false nothing is written and endElement is skipped, which
		// keeps the element nesting balanced.
		if (ctx.beginElement(this, optionalName, -1)) {
			persistAttributes(ctx);
			persistData(ctx);
			ctx.endElement();
		}
	}

	public void restoreAttribute(XQERestoreContext ctx, Attribute att, Element node) {
		// Attribute names other than the three constants are ignored here.
		if (att.getName().equals(DATATYPE)) {
			this.dataType = (DataType) DataTypeFactory.getType(att.getValue());
		}
		else if (att.getName().equals(STATE)) {
			this.state = Byte.parseByte(att.getValue());
		}
		else if (att.getName().equals(FORMAT_ID)) {
			this.formatId = Short.parseShort(att.getValue());
		}
	}

	public void restoreData(XQERestoreContext ctx, Element node) {
	}

	@Override
	public void restore(XQERestoreContext ctx, Element node) {
		// Every attribute is restored before restoreData runs, so data restoring in a subclass
		// sees the data type, state and format id already set.
		int size = node.attributeCount();
        for (int i = 0; i < size; i++) {
			Attribute att = node.attribute(i);
			att.getName();
			restoreAttribute(ctx, att, node);
		}
		restoreData(ctx, node);
	}
}

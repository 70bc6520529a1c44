package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.TextType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.MathUtil;
import com.ibm.icu.text.Collator;
import com.ibm.json.java.internal.Serializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import org.dom4j.Element;

public abstract class TextValue extends Value implements ITextValue, IAppendable, IPosition {

    static final long serialVersionUID = -4231132006736867360L;

    private static final String POUND_ERR = "#ERR";

    protected String value;    // Internal string for StringValue

    private Collator collator;

    protected static final String QUOTE = "'";

    protected static final String DOUBLE_QUOTE = "\"";

    private static final String ESCAPED_QUOTE = "''";

    protected static final String SPACE = " ";

    private static final int NULLVALUE_HASHCODE = Integer.MIN_VALUE;

    /**
     * Transient, so a deserialized value starts from 0 rather than the sentinel; decode resets it
     * explicitly.
     */
    private transient int hashCode = NULLVALUE_HASHCODE;

    /**
     * A shared value that reports ERROR and reads as "#ERR".
     */
    public static final TextValue ERROR_VALUE = DataValueFactory.createStringValue();

    /**
     * Called whenever the text, collator or null state changes so the next hashCode() call
     * recomputes.
     */
    private void resetHashCode()
    {
        this.hashCode = NULLVALUE_HASHCODE;
    }

    // Initialize the error value with its marker text and the ERROR state.
    static {
        ERROR_VALUE.set(POUND_ERR);
        ERROR_VALUE.setState(ValueState.ERROR);
    }

    /**
     * Constructor
     */

    TextValue(TextType dType, Collator theCollator)
    {
        super(dType);
        this.collator = theCollator;
    }

    /**
     * setNull and setNotNull reset the cached hash code.
     */
    public void setNull()
    {
        super.setNull();
        resetHashCode();
    }

    public void setNotNull()
    {
        super.setNotNull();
        resetHashCode();
    }

    /**
     * Setter for object values
     */
    public void set(IValue v) throws XQERuntimeException
    {
        if (v != null && !v.isNull()) {
            setValue(((Value)v).getString());
            copyFormatIdFrom(v);
            if (v instanceof TextValue) {
                // The collator is assigned directly, but the hash was already reset by setValue
                // above, so no stale hash survives.
                this.collator = ((TextValue)v).getCollator();
            }
            if (((Value)v).getState() == ValueState.ERROR) {
                setState(ValueState.ERROR);
            }
            else {
                setNotNull();
            }
        }
        else {
            setNull();
        }
    }

    public void set(Object object)
    {
        if (object == null) {
            this.setNull();
        }
        else if(object instanceof String) {
            this.set((String)object);
        }
        else {
            this.set(object.toString());
        }
    }

    /**
     * Setter for a string
     */
    public void set(String sValue) throws ValueConversionException
    {
        if (sValue == null) {
            setNull();
        }
        // if the new value is greater than the allowed length then throw a conversion error
        else if (getMaximumLength() > 0 && sValue.length() > getMaximumLength()) {

            int i = sValue.length();

            while (i > getMaximumLength() && sValue.charAt(i - 1) == ' ') {
                i = i - 1;
            }

            if (i > getMaximumLength()) {
                throw new ValueConversionException(XQEMessageKeys.DAT_StringOverflowError,
                                                   Integer.toString(sValue.length()),
                                                   dataType.getTypeName(),
                                                   Integer.toString(getMaximumLength()));
            }

            setValue(sValue.substring(0, getMaximumLength()));
            setNotNull();
        }
        else {
            setValue(sValue);
            setNotNull();
        }
    }

    public void set(char[] cValue)
    {
        if (cValue == null) {
            setNull();
        }
        else {
            set(String.valueOf(cValue));
        }
    }

    /**
     * The numeric setters write the field directly and skip the length check and the hash reset.
     */
    public void set(byte bValue)
    {
        value = Byte.toString(bValue);
        setNotNull();
    }

    public void set(short sValue)
    {
        value = Short.toString(sValue);
        setNotNull();
    }

    public void set(int iValue)
    {
        value = Integer.toString(iValue);
        setNotNull();
    }

    public void set(long lValue) throws ValueConversionException
    {
        value = Long.toString(lValue);
        setNotNull();
    }

    public void set(float fValue) throws ValueConversionException
    {
        value = Float.toString(fValue);
        setNotNull();
    }

    public void set(double dValue) throws ValueConversionException
    {
        value = Double.toString(dValue);
        setNotNull();
    }

    /**
     * A null BigDecimal is not accepted here; it fails before any state changes.
     */
    public void set(java.math.BigDecimal dValue) throws ValueConversionException
    {
        value = dValue.toString();
        setNotNull();
    }

    /***********************************************************************
     *
     *   Value Getters
     *
     ***********************************************************************/

    /**
     * Getter for a string
     */

    public String getString()
    {
        if (isNull()) {
            return null;
        }
        else if(isError() && value == null) {
            return POUND_ERR;
        }
        
        return value;
    }

    /**
     * Getter for underlying strings
     */

    public String getValue()
    {
        return value;
    }

    public void setValue(String val)
    {
        value = val;
        resetHashCode();
    }

    public Collator getCollator()
    {
        return this.collator;
    }

    public void setCollator(Collator coll)
    {
        this.collator = coll;
        resetHashCode();
    }

    /**
     * A value decoded as OK goes through set(String), so the length limit and hash reset apply.
     * Other states only reset the hash and keep the old text field.
     */
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        super.decode(context, iStream);
        if (isOK()) {
            set(iStream.readUTF());
        }
        else {
           resetHashCode();
        }
    }

    /**
     * Text is written only for OK values; decode reads it back only under the same condition, so
     * both sides must agree on the state first.
     */
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        if (isOK()) {
            oStream.writeUTF(value);
        }
    }

    public int compareTo(Object pObject)
    {
        return compareTo(pObject, this.collator);
    }

    /**
     * Orders this value against pObject and returns only -1, 0 or 1. Nulls sort first, then error
     * values, then text by pCollator, or by plain String ordering when pCollator is null. Objects
     * that are neither IValue nor String always sort before this value.
     */
    public int compareTo(Object pObject, Collator pCollator)
    {
        // The same instance is equal even when null or in error, so no state checks are needed
        // here.
        if (pObject == this) {
            return 0;
        }

        String       sValue = null;
        IValue       a = null;
        boolean      sourceIsNull = false;

        if (pObject == null) {
            sourceIsNull = true;
        }
        else if (pObject instanceof IValue) {

            a = (IValue) pObject;
            sourceIsNull = a.isNull();

            // Members compare by their name, not by any value they hold.
            if (pObject instanceof IMember) {
                sValue = ((IMember)pObject).getName();
            }
            else if (pObject instanceof TextValue) {
                sValue = ((TextValue)pObject).getString();
            }
            else if (pObject instanceof DateTimeValue) {
                // DateValue, TimeValue, and TimestampValue are
                // subclasses of DateTimeValue and should not be sent through
                // comparison with TextValue. They should be delegated to the
                // DateTimeValue compareTo, which then does a proper cast
                // to the appropriate subclass of DateTimeValue.  Also note
                // that the sort order of the result is reversed because
                // of the delegation.
                return -1*((DateTimeValue)pObject).compareTo(this);
            }
            else if (pObject instanceof BooleanValue) {
                // Delegate to the BooleanValue comparison with the order reversed.
                // If it can't be converted, continue as normal.
                try {
                    return -1*((BooleanValue)pObject).compareTo(this);
                }
                catch(ValueConversionException vce)
                {
                    // A boolean that cannot be compared with this text falls back to comparing
                    // this text with its numeric form.
                    sValue = String.valueOf(((BooleanValue)pObject).getDouble());
                }
            }
            else {
                sValue = a instanceof Value ? ((Value) a).getString() : a.toString();
            }
        }
        else if (pObject instanceof String) {
            sValue = (String) pObject;
        }
        else {
            return -1;
        }

        // a null object comes before anything else except another null.
        if (isNull()) {
            return sourceIsNull ? 0 : -1;
        }
        else if (sourceIsNull) {
            return 1;
        }

        // error values come before anything else except another error.
        if (isError()) {
            return pObject instanceof Value && ((Value)pObject).isError() ? 0 : -1;
        }
        else if (pObject instanceof Value && ((Value)pObject).isError() ) {
            return 1;
        }

        // now for the defaults (SqlCompareTo is overridden)
        String thisValue = this.value;

        // if both are char types then the shorter one is padded
        // before comparing
        if (isTypeOfChar(pObject) && isTypeOfChar(this)) {
            int pLength    = ((TextValue) pObject).getString().length();
            int thisLength = this.getString().length();
            if (pLength < thisLength) {
                sValue = ((TextValue)pObject).rPad(thisLength, null);
            }
            else if (pLength > thisLength) {
                thisValue = this.rPad(pLength, null);
            }
        }

        int result;
        if (pCollator == null) {
            result = thisValue.compareTo(sValue);
        }
        else {
            result = pCollator.compare(thisValue,sValue);
        }

        // Collators and String.compareTo may return any magnitude, so the result is reduced to its
        // sign.
        return result == 0 ? 0 : (result >  0 ? 1 : -1);
    }

    private boolean isTypeOfChar(Object valueObject)
    {
        return valueObject instanceof CharValue || valueObject instanceof VarcharValue
            || valueObject instanceof NCharValue || valueObject instanceof NVarcharValue;
    }

    /**
     * Unequal hash codes end the test early. Otherwise equality is decided by compareTo, so it
     * follows this value's collator.
     */
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        }
        else if (o != null && o instanceof IValue && hashCode() != ((IValue)o).hashCode()) {
            return false;
        }

        return this.compareTo(o) == 0;
    }

    /**
     * The hash is computed lazily and cached until setValue, setCollator, setNull or setNotNull
     * resets it. NULLVALUE_HASHCODE marks "not computed", so a value whose real hash equals
     * Integer.MIN_VALUE is recomputed on every call. A null value always hashes to
     * Integer.MIN_VALUE.
     */
    public int hashCode()
    {
        // the hash code is cached; collated values ignore trailing whitespace
        if (hashCode == NULLVALUE_HASHCODE && !isNull()) {
            if (collator != null) {
                // Trailing whitespace is stripped before the collation key is built, so "abc" and
                // "abc  " get the same hash under a collator. This keeps the hash consistent with
                // the space-padded char comparison in compareTo.
                hashCode = collator.getCollationKey(this.value.replaceAll("\\s+$", "")).hashCode();
            }
            else {
                hashCode = this.value.hashCode();
            }
        }

        return this.hashCode;
    }

    /**
     * Returns a copy that hashes and compares under pCollator, for use as a map key. The cached
     * hash is carried over only when the collator is the same, because a different collator can
     * produce a different hash. pCollator must not be null.
     */
    public Object hashKey(Collator pCollator)
    {
        TextValue tv = (TextValue) this.copy();
        tv.setCollator(pCollator);

        if (pCollator.equals(this.collator)) {
            tv.setHashCode(this.hashCode);
        }

        return tv;
    }

    /**
     * Returns UNKNOWN if either value is null, otherwise TRUE or FALSE
     * depending on whether the values compare equal.
     */
    public BooleanValue sqlCompareTo(Object object)
    {
        TextValue a = (TextValue) object;

        if (isNull() || a.isNull()) {
            return BooleanValue.UNKNOWN;
        }

        return compareTo(a) == 0 ? BooleanValue.TRUE : BooleanValue.FALSE;
    }

    /**
     * Unlike set(IValue), the cached hash is copied along with the collator. This is consistent
     * only because both are taken from the same source. setNotNull runs first so that a later
     * ERROR state is not overwritten.
     */
    public void copyFrom(IValue iValue) throws XQERuntimeException
    {
        if (iValue.isNull()) {
            setNull();
        }
        else {
            setNotNull();
            if(iValue instanceof Value) {
                Value val = (Value)iValue;
                setValue(val.getString());
                if (val.isError()) {
                    setState(ValueState.ERROR);
                }

                if (val instanceof TextValue) {

                    this.collator = ((TextValue) iValue).collator;
                    this.hashCode = ((TextValue) iValue).hashCode;
                }
                copyFormatIdFrom(val);
            }
            else {
                setValue(iValue.toString());
            }
        }
    }

    /**
     * Text longer than the type's precision is cut to that precision with a warning when the
     * target is a text or member type or has CCL code 46. Any other target throws an overflow
     * error. Text within the precision is left unchanged.
     */
    public void validate(IDataType iDataType, XQELogger aLogger)
    {
        // only worry if this datatype has a precision and the value is longer than the specified length
        if (dataType.hasPrecision() && value.length() > dataType.getPrecision()) {

            // first assume that string overflow is not going to happen
            boolean stringTruncationAllowed = false;

            // accepting all text datatypes will at least throw a warning
            stringTruncationAllowed = stringTruncationAllowed || iDataType.isTextType();

            // any TextType target can be truncated
            stringTruncationAllowed = stringTruncationAllowed || iDataType instanceof TextType;

            // the membertype can be used as a textvalue.
            stringTruncationAllowed = stringTruncationAllowed || iDataType == MemberType.MEMBERTYPE;

            // CCL type code 46 can always be truncated
            stringTruncationAllowed = stringTruncationAllowed || iDataType.getCCLTypeCode() == DataTypeCode.CCLDTYPETEXTBLOB;

            // if it to be truncated
            if (stringTruncationAllowed) {
                this.setValue(value.substring(0, dataType.getPrecision()));
                aLogger.log(LogLevel.WARN,
                            OperationEnum.DEFAULT,
                            XQEMessageKeys.DAT_RightTruncation);
            }
            else
                throw new ValueConversionException(XQEMessageKeys.DAT_StringOverflowError,
                                                   Integer.toString(value.length()),
                                                   dataType.getTypeName(),
                                                   Integer.toString(dataType.getPrecision()));
        }
    }

    /**
     * Appends the string being passed to the existing string value of the Value
     * class that is invoking the method.
     *
     * @param  sValue String to be appended.
     */
    public void append(String sValue) throws ValueConversionException
    {
        // Check to make sure that the string does not over flow the
        // maximum limit.
        if (getMaximumLength() != -1
            && getCurrentLength() + sValue.length() > getMaximumLength()) {
            throw new ValueConversionException(XQEMessageKeys.DAT_StringOverflowError,
                                               Integer.toString(getCurrentLength() + sValue.length()),
                                               dataType.getTypeName(),
                                               Integer.toString(getMaximumLength()));
        }

        // A null value is made not-null here; its old text is dropped and only the appended
        // string is kept.
        setValue((isNull() ? "" : value) + sValue);
        setNotNull();
    }


    /**
     * Appends the string being passed to the existing string value of the Value
     * class that is invoking the method.
     *
     * @param  sValue Value to be appended.
     */
    public void append(IValue sValue) throws ValueConversionException
    {
    	append(((Value)sValue).getString());
    }


    /**
     * Appends the values in the character array being passed to the existing string value of the Value
     * class that is invoking the method.
     *
     * @param  pValue character array.
     */
    public void append(char[] pValue) throws XQERuntimeException
    {
        append(new String(pValue));
    }

    /**
     * Appends the string being passed to the existing string value of the Value
     * class that is invoking the method.
     *
     * @param  sValue StringValue to be appended.
     * @throws XQERuntimeException on error
     */

    public void append(StringValue sValue) throws XQERuntimeException
    {
        append(sValue.getString());
    }

    /**
     * Appends the string being passed to the existing string value of the Value
     * class that is invoking the method.
     *
     * @param  sValue StringBuilder to be appended.
     * @throws XQERuntimeException on error
     */
    public void append(StringBuilder sValue) throws XQERuntimeException
    {
        append(sValue.toString());
    }

    /**
     * Append the pattern to right of the string until the string
     * has a length equal to the number passed as the first argument.
     * A longer string is cut to that length. Returns null if this
     * value is null.
     *
     * @param length Requested String length.
     */
    public String rPad(int length, String pattern) throws IllegalArgumentException
    {
        if (length < 0) {
            throw new IllegalArgumentException();
        }

        if (isNull()) {
            return null;
        }
        else if (value.length() >= length) {
            return value.substring(0,length);
        }

        if (pattern == null || pattern.length() < 1) {
            pattern = new String(SPACE);
        }

        StringBuilder b = new StringBuilder(length);
        b.append(value);

        int padChars = length - value.length();

        // add the specified number of "pattern" chars
        for (int i=0; i < padChars; ) {
            for (int k=0; k<pattern.length(); k++) {
                // Inserting at value.length()+i is the same as appending, since the builder holds
                // only the value and the pad written so far.
                b.insert(value.length()+i,pattern.charAt(k));

                if (++i == padChars) {
                    break;
                }
            }
        }

        return b.toString();
    }

    /**
     * Remove any trailing occurrences of supplied pattern for this
     * string value, matched exactly in the order given. Without a
     * pattern, trailing whitespace is removed.
     *
     * @param pattern Pattern to remove.
     * @return the modified string, or null if this value is null.
     *
     */
    public String rTrim(String pattern)
    {
        boolean patternNull = false;

        if (isNull()) {
            return null;
        }

        if (pattern == null || pattern.length() < 1) {
            pattern = SPACE;
            patternNull = true;
        }

        // A pattern longer than the text can never match, so the text is returned as is.
        if (pattern.length() > value.length()) {
            return value;
        }

        // count down the length of the string
        for (int i=value.length(); i>0; ) {

            // build a temporary pattern and compare it against the one provided
            StringBuilder b = new StringBuilder();
            // This loop moves i back by the pattern length, so on a mismatch i + pattern.length()
            // is the end of the text that is kept.
            for (int k=0; k<pattern.length(); k++,i--) {
                b.insert(0,value.charAt(i-1));
            }

            if ((patternNull && Character.isWhitespace(b.charAt(0)))) {
                // do nothing
            }
            else if (pattern.compareTo(b.toString()) != 0)
                return value.substring(0,i+pattern.length());

            // exit when all the original string characters have been examined
            if (i == value.length()) {
                break;
            }

            // exit if the remaining string is less than the
            // pattern size
            if (pattern.length() > i) {
                return value.substring(0,i);
            }
        }

        /* The entire string is trimmed */
        return "";
    }

    /**
     * Append the pattern to left of the string until the string
     * has a length equal to the number passed as the first argument.
     * A longer string is cut to that length. Returns null if this
     * value is null.
     *
     * @param length Requested String length.
     */
    public String lPad(int length, String pattern) throws IllegalArgumentException
    {
        if (length < 0) {
            throw new IllegalArgumentException();
        }
        else if (isNull()) {
            return null;
        }
        else if (value.length() >= length){
            return value.substring(0,length);
        }

        if (pattern == null || pattern.length() < 1) {
            pattern = new String(SPACE);
        }

        StringBuilder b = new StringBuilder(length);

        int padChars = length - value.length();

        // add the specified number of "pattern" chars
        for (int i=0; i < padChars; ) {
            for (int k=0; k<pattern.length(); k++) {
                b.insert(i,pattern.charAt(k));

                if (++i == padChars) {
                    break;
                }
            }
        }

        // full pad is formed, append the string.
        b.append(value);

        return b.toString();
    }

    /**
     * Remove any leading occurrences of supplied pattern for this
     * string value, matched exactly in the order given. Without a
     * pattern, leading whitespace is removed.
     *
     * @param pattern Pattern to remove.
     * @return the modified string, or null if this value is null.
     *
     */
    public String lTrim(String pattern)
    {
        boolean patternNull = false;

        if (isNull()) {
            return null;
        }

        if (pattern == null || pattern.length() < 1) {
            pattern = SPACE;
            patternNull = true;
        }

        if (pattern.length() > value.length()) {
            return value;
        }

        // count up the length of the string
        for (int i=0; i<value.length();) {

            // build a temporary pattern and compare it against the one provided
            StringBuilder b = new StringBuilder();

            // This loop moves i forward by the pattern length, so on a mismatch i -
            // pattern.length() is where the kept text starts.
            for (int k=0; k<pattern.length(); k++,i++) {
                b.insert(k,value.charAt(i));
            }

            if ((patternNull && Character.isWhitespace(b.charAt(0)))) {
                // do nothing
            }
            else if (pattern.compareTo(b.toString()) != 0)
                return value.substring(i-pattern.length(),value.length());

            // exit when all the original string characters have been examined
            if (i == value.length()) {
                break;
            }

            // exit if the remaining string is less than the
            // pattern size
            if ((pattern.length()) > value.length()-i) {
                return value.substring(i,value.length());
            }
        }

        /* The entire string is trimmed */
        return "";
    }

    /**
     * Takes the substring of the string value of Value from the parameter index to the end of the string.
     *
     * @param index index of string.
     * @throws ValueConversionException if invalid substring range specified
     */

    public String substring(int index) throws ValueConversionException
    {
        if (isNull()) {
            return null;
        }
        else if (index < 0 || index > value.length()-1) {
            throw new ValueConversionException(XQEMessageKeys.DAT_SubstringFunctionError,
                                               Integer.toString(index),
                                               Integer.toString(value.length()),
                                               Integer.toString(value.length()));
        }

        return value.substring(index);
    }

    /**
     * Takes the substring of the string value of Value from the index passed to the parameter
     * indexEnd minus 1.
     *
     * @param indexStart index of string.
     * @param indexEnd index of string, one past the end of the substring
     * @return substring of the string value of Value from the index passed to the parameter indexEnd minus 1.
     * @throws ValueConversionException if invalid substring range specified
     */

    public String substring(int indexStart, int indexEnd) throws ValueConversionException
    {
        if (isNull()) {
            return null;
        }
        else if (indexStart < 0 || indexStart > indexEnd || indexEnd > value.length()) {
            throw new ValueConversionException(XQEMessageKeys.DAT_SubstringFunctionError,
                                               Integer.toString(indexStart),
                                               Integer.toString(indexEnd),
                                               Integer.toString(value.length()));
        }

        return value.substring(indexStart, indexEnd);
    }

    /**
     * The start is cast to int, so values beyond int range wrap before the range check.
     */
    public String substring(long indexStart, int indexEnd) throws ValueConversionException
    {
        return substring((int) indexStart, indexEnd);
    }

    /**
     * Returns starting position of first occurrence of pattern
     * in this string, starting at position one, or 0 if not found.
     *
     * @param pattern Pattern to be searched.
     * @return location of the starting position of the first occurrence of pattern
     *         passed in as parameter.
     */

    public long position(IValue pattern)
    {
        return value.indexOf(pattern.toString()) + 1;
    }

    /**
     * Converts the string into a boolean value and return that value.
     *
     * @return Boolean value of the current Value.
     */
    public boolean getBoolean() throws ValueConversionException
    {
        if (isNull() || getValue() == null) {
            return false;
        }
        else if (this.value.compareToIgnoreCase("true") == 0 ||
                 this.value.compareToIgnoreCase("1") == 0) {
            return true;
        }
        else if (this.value.compareToIgnoreCase("false") == 0 ||
                 this.value.compareToIgnoreCase("0") == 0) {
            return false;
        }
        else if (this.value.compareToIgnoreCase("unknown") == 0) {
            return false;
        }
        else {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               dataType.getTypeName(),
                                               value,
                                               "boolean");
        }
    }

    /**
     * Converts the value into a short and return that value.
     *
     * @return Short value of the current Value.
     * @throws ValueConversionException
     * conversion of the string to short type failed.
     */

    public short getShort()
    {
        try {
            short result = Short.parseShort(value.trim());
            return result;
        }
        catch(NumberFormatException e) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               e,
                                               "string",
                                               value,
                                               "smallint");
        }
    }

    /**
     * Converts the value into a short and return that value.
     *
     * @return Short value of the current Value.
     * @throws ValueConversionException
     * conversion of the string to short type failed.
     */

    public short getShort(int precision, int scale)
    {
        short result = getShort();

        if (scale == 0) {
            return result;
        }

        return (short) (result * MathUtil.pow10(scale));
    }

    /**
     * Converts the value into an int and return that value.
     *
     * @return Integer value of the current Value.
     * @throws ValueConversionException
     * conversion of the string to int type failed.
     */

    public int getInteger()
    {
        try {
            int result = Integer.parseInt(value.trim());
            return result;
        }
        catch(NumberFormatException e) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               e,
                                               "string",
                                               value,
                                               "integer");
        }
    }

    /**
     * Converts the value into an int and return that value.
     *
     * @param  precision Precision of the type in the schema.
     * @param  scale Scale of the type in the schema.
     * @return Integer value of the current Value.
     * @throws ValueConversionException
     * conversion of the string to int type failed.
     */

    public int getInteger(int precision, int scale)
    {
        int result = getInteger();

        if (scale == 0) {
            return result;
        }

        return (int) (result * MathUtil.pow10(scale));
    }

    /**
     * Parses the value as a long and returns it.
     *
     * @return Long value of the current Value.
     */

    public long getTimeInNanoseconds()
    {
        try {
            long result = Long.parseLong(value.trim());
            return result;
        }
        catch(NumberFormatException e) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               e,
                                               "string",
                                               value,
                                               "long");
        }
    }

    /**
     * Converts the value into Long value and return that value.
     *
     * @return Long value of the current Value.
     * @throws ValueConversionException
     * conversion of the string to long type failed.
     */
    public long getLong(int precision, int scale)
    {

        long result = getTimeInNanoseconds();

        if (scale == 0) {
            return result;
        }

        // The same scaling as getShort. For example "5" with scale 3 gives 5000.
        return (long) (result * MathUtil.pow10(scale));
    }

    /**
     * Converts the value into an BigDecimal and return that value.
     *
     * @return BigDecimal value of the current Value.
     */
    public BigDecimal getBigDecimal()
    {
        return new BigDecimal(value);
    }

    /**
     * Converts the value into an BigDecimal and return that value.
     *
     * @param  precision Precision of the type in the schema.
     * @param  scale Scale of the type in the schema.
     * @return BigDecimal value of the current Value.
     */
    public BigDecimal getBigDecimal(int precision, int scale)
    {
        // apply the precision, then the scale
        BigDecimal bd = new BigDecimal(value, new MathContext(precision,RoundingMode.HALF_DOWN));
        return bd.setScale(scale,RoundingMode.HALF_DOWN);
    }

    /**
     * Converts the value into float and return that value.
     *
     * @return float value of the current Value.
     */
    public float getFloat()
    {
        // Parsing goes through FloatValue so that text is read the same way as in the numeric
        // types.
        FloatValue floatValue = DataValueFactory.createFloatValue();
        floatValue.set(this.value);
        return floatValue.getFloat();
    }

    /**
     * Converts the value into double and return that value.
     *
     * @return double value of the current Value.
     */
    public double getDouble() throws XQERuntimeException
    {
        DoubleValue doubleValue = DataValueFactory.createDoubleValue();
        doubleValue.set(this.value);
        return doubleValue.getDouble();
    }


    /**
     * Converts the value into Timestamp and return that value.
     *
     * @return java.sql.Timestamp value of the current Value.
     */
    public Timestamp getTimestamp() throws XQERuntimeException
    {
        if (isNull() || value == null) {
            return null;
        }
        else {
            TimestampValue tv = DataValueFactory.createTimestampValue();
            tv.set(this.value);
            return tv.getTimestamp();
        }
    }

    /**
     * Converts the value into Date and return that value.
     *
     * @return Date value of the current Value.
     *
     */
    public Date getDate() throws XQERuntimeException
    {
        if (isNull() || value == null) {
            return null;
        }
        else {
            DateValue dv = DataValueFactory.createDateValue();
            dv.set(this.value);
            return dv.getDate();
        }
    }

    /**
     * Converts the value into Time and return that value.
     *
     * @return java.sql.Time value of the current Value.
     *
     */
    public Time getTime() throws XQERuntimeException
    {
        if (isNull() || value == null) {
            return null;
        }
        else {
            TimeValue dv = DataValueFactory.createTimeValue();
            dv.set(this.value);
            return dv.getTime();
        }
    }


    /**
     * Returns a formatted string, ready for inclusion into an SQL statement.
     *
     * @return formatted string
     */
    public String getSQLLiteral()
    {

    	if (isNull()) {
            return null;
        }

        // Single quotes inside the text are doubled, so O'Hara becomes 'O''Hara'.
        return QUOTE + value.replace(QUOTE, ESCAPED_QUOTE) + QUOTE;
    }

    /**
     * Returns a formatted string, ready for inclusion into an SQL statement.
     *
     * Any quotes present in the original string are replaced by the value of literalQuoteEscape.
     *
     * @return formatted string
     */
    public String getSQLLiteral(String literalQuoteEscape)
    {
        if (isNull()) {
            return null;
        }
        // The escape prefix is doubled before the quotes are replaced. Otherwise a prefix already
        // present in the text could combine with an inserted escape.
        String intermediateValue = handleLiteralQuoteEscapeSequenceInOriginalValue(this.value, literalQuoteEscape);
        return QUOTE + intermediateValue.replace(QUOTE, literalQuoteEscape) + QUOTE;

    }
    
    /**
     * Doubles every occurrence of the escape prefix (all but the last character of
     * literalQuoteEscape) in the original value before the quotes are replaced.
     * For example, with literalQuoteEscape = \' every backslash is doubled.
     * @param originalValue
     * @param literalQuoteEscape
     * @return result, the string with the escape prefix doubled.
     */
    private static String handleLiteralQuoteEscapeSequenceInOriginalValue( String originalValue, String literalQuoteEscape)
    {
        String result = null;
    	int literalQuoteEscapeLength = literalQuoteEscape.length();
    	if ( literalQuoteEscapeLength > 1 ) {
        	final String escapeSequence = literalQuoteEscape.substring(0 , literalQuoteEscapeLength - 1 );
    		       	    	    	
        	final String replacementEscapeSequence = new StringBuilder( literalQuoteEscape.substring(0 , literalQuoteEscapeLength - 1 )).append(literalQuoteEscape.substring(0 , literalQuoteEscapeLength - 1 )).toString();
        	
        	result = originalValue.replace( escapeSequence, replacementEscapeSequence);
    	}
    	else {
    		result = originalValue;
    	}
    	
    	return result;
    }

    /**
     * Returns a formatted string, ready for inclusion into an JDBC literal.
     *
     * Any quotes present in the original string are replaced by the value of literalQuoteEscape.
     *
     * @return formatted string
     */
    public String getJDBCLiteral(String literalQuoteEscape)
    {
    	return getSQLLiteral(literalQuoteEscape);

    }

    /**
     * Return the value in JSON format
     *
     * @return JSON formated string
     */
    public String getJSONLiteral()
    {
        StringWriter writer = new StringWriter();
        Serializer srl = new Serializer(writer);
        try {
            try {
                if (isNull()) {
                    srl.writeNull().flush();
                }
                else {
                    srl.writeString(value).flush();
                }
                return writer.toString();
            }
            finally {
                srl.close();
                srl = null;
                writer.close();
                writer = null;
            }
        }
        catch (IOException e) {
           throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidJSONFormat, e);
        }
    }

    /**
     * Returns a formatted string, ready for inclusion into an SQL statement.
     *
     * @param  formatSpec  The formatting value for the return string
     * @return formatted string
     */
    public String getFormattedLiteral(String formatSpec)
    {
        if (isNull()) {
            return null;
        }

        // formatSpec must hold one %s-style slot for the escaped text.
        return String.format(formatSpec, this.value.replace(QUOTE, ESCAPED_QUOTE));
    }

    /**
     * Returns the string with quotes escaped using the defined literal quote escape property value.
     * 
     * Read the comment in handleLiteralQuoteEscapeSequenceInOriginalValue for details about 
     * handling the literalQuoteEscape value.
     * 
     * @param  formatSpec The formatting value for the return string
     * @param  literalQuoteEscape The escape value to be used
     * @return formatted string
     */
    public String getFormattedLiteral(String formatSpec, String literalQuoteEscape)
    {
        if (isNull()) {
            return null;
        }
        
        String intermediateValue = handleLiteralQuoteEscapeSequenceInOriginalValue(this.value, literalQuoteEscape);
        return String.format(formatSpec, intermediateValue.replace(QUOTE, literalQuoteEscape));
    }

    /**
     * Returns the V5 formatted string as a quoted literal.
     *
     * @return string
     */

    public String getV5Literal()
    {
        // replaceAll treats QUOTE as a regex, which matches a literal quote.
        return QUOTE + this.getV5formattedString().replaceAll(QUOTE, ESCAPED_QUOTE) + QUOTE;
    }

    public char[] getCharArray()
    {
        if (isNull()) {
            return null;
        }
        return this.value.toCharArray();
    }

    public byte[] getByteArray()
    {
        if (isNull()) {
            return null;
        }
        // Uses the platform default charset.
        return this.value.getBytes();
    }



    /**
     * returns the maximum length of the text: twice the precision plus two,
     * or the precision itself if it is not positive.
     *
     * @return the maximum length
     */
    public int getMaximumLength()
    {
        int result = dataType.getPrecision();

        return result > 0 ? (result * UGLY_MULTIPLIER) + UGLY_ADDITIVE : result;
    }


    /**
     *
     * returns the real current length
     */
    public int getCurrentLength()
    {
        if (isNull()) {
            return 0;
        }
        return this.value.length();

    }

    static final private int UGLY_MULTIPLIER = 2;
    static final private int UGLY_ADDITIVE = 2;


    /**
     * Method returns the character at the position, requested using
     * the argument.
     *
     * @param pIndex
     * @return the character at the index
     */
    public char getCharAt(int pIndex)
    {
        return this.value.charAt(pIndex);
    }

    public Object getObject()
    {
        return this.getString();
    }

    public int sizeOf()
    {
        if(isNull())
            return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.TEXT);
        return ValueSizeInfo.getSizeOfTextValue(this);
    }

    public static int getEncodedSize()
    {
        return -1;
    }

    public boolean exactlyEquivalent(Value aValue)
    {
        boolean result = super.exactlyEquivalent(aValue);
        if (result) {
            TextValue other = (TextValue) aValue;
            // The collator must be the same instance, not merely an equal one.
            result = collator == other.collator;
            if (result)
            {
                if (value == null)
                {
                    result = other.value == null;
                }
                else
                {
                    result = value.equals(other.value);
                }
            }
        }
        return result;
    }

    /**
     * Bypasses the lazy cache; the caller must pass a hash computed under this value's current
     * collator.
     */
    public void setHashCode(int theHashCode)
    {
        this.hashCode = theHashCode;
    }

    public int getHashCode()
    {
        return this.hashCode;
    }

    /**
     * A null value writes nothing.
     */
    public void persistData(XQEPersistContext ctx)
    {
        if(value != null){
        	ctx.data(value);
        }
    }

    public void restoreData(XQERestoreContext ctx,
                             Element node)
    {
    	// The text is stored directly, bypassing the length check and the hash reset.
    	String text = node.getText();
    	if (text != null) {
    		this.value=text;
    	}
    }
}

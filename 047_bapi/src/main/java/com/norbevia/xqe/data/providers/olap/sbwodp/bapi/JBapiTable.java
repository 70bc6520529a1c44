/*
 * Wraps a native table handle and gives row-by-row access to its fixed-layout byte records. Field
 * layouts are fetched from the native side, cached per table name in a static map shared by all
 * instances, and indexed by name in each instance. setRow or appendRow loads the row buffer that
 * every getter and setValue reads or writes at each field's offset and length; before that they
 * throw. getString converts by field type, and the numeric getters parse its undecoded result,
 * except for binary int fields.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp.bapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.TreeMap;

public class JBapiTable {
	private static final byte HIGH_NIBBLE_MASK = (byte) 0xF0;
	private static final byte MINUS_SIGN_MASK = (byte) 0x0D;
	private static final byte SHIFT_MASK = (byte) 4;
	private static final byte NINE = (byte) 9;
	private static final String STR_CONVERR1 = "Error converting "; //$NON-NLS-1$
	private static final String STR_CONVERR2 = "Error converting field #"; //$NON-NLS-1$
	private static final String STR_CONVERR3 = " to an int: "; //$NON-NLS-1$
	private static final String STR_CONVERR4 = " to an float: "; //$NON-NLS-1$
	private static final String STR_NO_ROW_ERR = "Error: Row not set!"; //$NON-NLS-1$
	private static final String STR_GET_FLD_ERR = "Error retrieving field for: "; //$NON-NLS-1$
	private static final String STR_FLD_VAL_LEN_ERR = "Error field value is too long"; //$NON-NLS-1$
	private static final String COL_SEP_STR = "; "; //$NON-NLS-1$
	private static final String NEW_LINE_STR = "\n"; //$NON-NLS-1$
	private static final String OF_BP_STR = " of "; //$NON-NLS-1$
	private static final String RSZ_X_VALUES_GET = "RSZ_X_VALUES_GET:E_T_VALUES"; //$NON-NLS-1$

	/**
	 * Zero after release; the nonzero check there makes a second release do nothing.
	 */
	private long mTablePtr = 0;
	/**
	 * -1 means not yet fetched; getNumRows fills it lazily, while clear and release set it to 0
	 * without asking native code.
	 */
	private int mNumOfRows = -1;
	/**
	 * Only setRow, appendRow, clear and release change it, and only traceCurRow reads it.
	 */
	private int mCurRow = -1;
	private final String mName;
	private final CharsetDecoder mDecoder;
	private JBapiField[] fldArray = null;
	private TreeMap<String, JBapiField> fldMap = null;
	/**
	 * Null until setRow or appendRow succeeds, and reset to null by clear and release.
	 */
	private ByteBuffer curRowData = null;
	static TreeMap<String, JBapiField[]> fieldSets = null;
	
	private JBapiClient client;


	/**
	 * Native methods.
	 */
	private native static int getNumRows(long tablePtr) throws JBapiException;
	private native static int getRowLength(long tablePtr) throws JBapiException;
	private native static void clear(long tablePtr) throws JBapiException;	
	private native static ByteBuffer appendRow(long tablePtr) throws JBapiException;
	private native static void releaseTable(long tablePtr);
	private native static Object[] getFields(long tablePtr) throws JBapiException;
	private native static ByteBuffer getRow(long tablePtr, int rowIndex) throws JBapiException;

	/**
	 * The layout may come from the static cache; if two fields share a name, the later one wins in
	 * fldMap. Charset.forName throws for an unknown or illegal charset name, so construction
	 * fails.
	 */
	public JBapiTable(long tablePtr, String tableName, String charSet, JBapiClient clnt) {
		mTablePtr = tablePtr;
		mName = tableName;
		client = clnt;
		fldMap = new TreeMap<String, JBapiField>();
		fldArray = getFieldSet(this, mName);
		for( int i = 0; i< fldArray.length; i++){
			fldMap.put( fldArray[i].getName(), fldArray[i]);
		}
		Charset charset = Charset.forName(charSet);
		mDecoder = charset.newDecoder(); 
	}
	
	public String getTableName(){
		return mName;
	}
	
	/**
	 * The handle is copied and zeroed before the native release, so a repeat call skips it.
	 */
	public final void release() {
		if (mTablePtr != 0) {
			long localPtr = mTablePtr;
			mTablePtr = 0;
			releaseTable(localPtr);
			curRowData = null;
			mNumOfRows = 0;
			mCurRow = -1;
			client = null;
		}
	}
	
	public final int getNumRows() {
		if (mNumOfRows < 0)
			mNumOfRows = getNumRows(mTablePtr);
		return mNumOfRows;
	}
	
	public final int getRowLength() {
		return getRowLength(mTablePtr);
	}
	
	/**
	 * An unknown name throws instead of returning null, for every name-based accessor.
	 */
	private JBapiField fieldFromName( String name ){
		JBapiField field = fldMap.get( name );
		if( null == field){
			throw new JBapiException( STR_GET_FLD_ERR + name );
		}
		return field;
	}	
	public final String getString(String fieldName) { 
		return getString( fieldFromName(fieldName), true );
	}
	
	public final String getString(int fieldIndex) {
		return getString( fldArray[fieldIndex], true );
	}
	
	public final String getString(String fieldName, boolean decode) {
		return getString( fieldFromName(fieldName), decode );
	}
	
	public final String getString(int fieldIndex, boolean decode) {
		return getString( fldArray[fieldIndex], decode );
	}
	
	/**
	 * Moves the shared row buffer's position to the field offset and leaves it there. In the else
	 * branch, blanks are trimmed at both ends and an all-blank field gives ""; with decode false,
	 * the bytes use the platform default charset instead of the table's decoder.
	 */
	private String getString(JBapiField field, boolean decode ) throws JBapiException {
		if(curRowData == null)
			throw new JBapiException(STR_NO_ROW_ERR);
		
		// packed BCD field
		if(field.getType() == JBapiField.BCD_TYPE){
			// The slice makes index 0 the field's first byte and its limit the field length, which
			// bcdToString relies on.
			curRowData.position(field.getOffset());
			ByteBuffer slice = curRowData.slice();
			slice.limit(field.getLength());			
			return bcdToString(slice, field.getDecimals());
		}
		// 4-byte little-endian integer field
		else if(field.getType() == JBapiField.INT_TYPE){
			return String.valueOf(getInt(field));
		}
		// raw digit field, returned untrimmed
		else if(field.getType() == JBapiField.NUMC_TYPE){
			byte[] dest = new byte[field.getLength()];
			curRowData.position(field.getOffset());
			curRowData.get(dest, 0, field.getLength());	
			return new String (dest);
		}
		else {
			byte[] dest = new byte[field.getLength()];
			curRowData.position(field.getOffset());
			curRowData.get(dest, 0, field.getLength());
			dest = trimByteArray(dest);
			if (dest == null || dest.length == 0) {
				return ""; //$NON-NLS-1$
			} else if (decode) {
				CharBuffer cbuf =  null;
				try {
					cbuf = mDecoder.decode(ByteBuffer.wrap(dest));
				} catch (CharacterCodingException ce) {
					throw new JBapiException("Error converting SAP field data: " + ce.getLocalizedMessage()); //$NON-NLS-1$
				}
				return cbuf.toString();
			} else {
				return new String(dest);
			}
		}
	}
	
	/**
	 * Returns null when every byte is a blank, the input itself when there is nothing to trim, and
	 * otherwise a copy. The backward scan needs no bounds check because the forward scan already
	 * found a non-blank byte.
	 */
	private byte[] trimByteArray(byte[] array) {
		int start = 0;
		while (start < array.length && array[start] == 0x20) {
			start++;
		}
		if (start >= array.length) {
			return null;
		}
		int end = array.length - 1;
		while (array[end] == 0x20) {
			end--;
		}
		if (start == 0 && end == array.length-1) {
			return array;
		}
		byte newArray[] = new byte[end - start + 1];
		System.arraycopy(array, start, newArray, 0, newArray.length);
		return newArray;
	}
	
	/**
	 * Each byte holds two digits, high nibble first, and the last low nibble is the sign, so n
	 * bytes give 2n-1 digits. The mask alternates between 0xF0 and 0x0F; ~mask & 4 gives shift 4
	 * for a high nibble and 0 for a low one. Example: 0x12 0x3C with one decimal gives 1, 2, a
	 * point, then 3, with no minus (0xC), so "12.3". The bytes 0x12 0x3D give "-12.3", and 0x00
	 * 0x5C gives "0.5".
	 */
	private String bcdToString(ByteBuffer bcd, int numDecimals) {
		
		byte mask = HIGH_NIBBLE_MASK;
		int length = bcd.limit();
		StringBuffer ret = new StringBuffer(""); //$NON-NLS-1$
		char lastChar = '0'; 
		int idx = 0;
		
		// First, check the sign embedded in the least significant 4 bits of the last byte
		byte curByte = bcd.get(length-1);
		if (((byte) (curByte & ~mask)) == MINUS_SIGN_MASK) {
			lastChar = '-';
			ret.append(lastChar);
		} 
		int digitCount = 0;
		int digitTotal = length*2 - 1;
		boolean put = false;
		
		// Next, process the nibble data
		curByte = bcd.get(0);
		byte negMask;
		byte val;
		byte shift;
		byte digit;
		do{
			negMask = (byte) ~mask;
			val = (byte) (curByte & mask);
			shift = (byte) (negMask & SHIFT_MASK);
			digit = (byte) ((val & 0xFF) >> shift);
			
			if (digit > NINE) {
				throw new JBapiException("BCD Conversion error - invalid digit value: " + digit);
			}
			digitCount++;
			if( digit != 0 || put ){
				lastChar = (char)(((char)digit) + '0');
				ret.append( lastChar );
				put = true;
			}
			mask = negMask;
			if( numDecimals != 0 )
			{
				if(digitCount == digitTotal - numDecimals)
				{
					if( !put ){
						// Leading zero before the decimal point
						ret.append('0');
					}
					// Insert the decimal point
					lastChar = '.';
					ret.append(lastChar);
					put = true;
				}
			}
			if(mask == HIGH_NIBBLE_MASK){
				idx++;
				curByte = bcd.get(idx);
			}
		} while (digitCount < digitTotal);
		
		// idx stays 0 only for a one-byte field, which holds a single digit; a '0' is appended when
		// no digit was written, so the result is never just a sign or empty.
		if (idx == 0 && !put) {
			ret.append('0');
		}
		return ret.toString();
	}
	
	/**
	 * The little-endian order stays set on the buffer; the absolute read does not move its
	 * position.
	 */
	private int getInt(JBapiField field) throws JBapiException {
		if(curRowData == null)
			throw new JBapiException(STR_NO_ROW_ERR);
		curRowData.order(ByteOrder.LITTLE_ENDIAN);
		
		return curRowData.getInt(field.getOffset());
	} 
	
	/**
	 * Binary int fields are read directly. Others go through the undecoded string, so a digit
	 * field holding "0042" gives 42, while "12.3" or an empty string fails to parse and throws.
	 */
	public final int getAsInt(int fieldIndex) throws JBapiException {
		
		JBapiField field = fldArray[fieldIndex];
		if(field.getType() == JBapiField.INT_TYPE){			
			return getInt(field);
		}
		
		String val = getString(field, false);
		int ret = 0;
		try {
			ret = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			throw new JBapiException(STR_CONVERR2 + fieldIndex + STR_CONVERR3 + nfe.getLocalizedMessage());
		}
		return ret;
	}
	
	public final int getAsInt(String fieldName) throws JBapiException {
		JBapiField field = fieldFromName(fieldName);
		if(field.getType() == JBapiField.INT_TYPE){
			return getInt(field);
		}
		
		String val = getString(field, false);
		int ret = 0;
		try {
			ret = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			throw new JBapiException(STR_CONVERR1 + fieldName + STR_CONVERR3 + nfe.getLocalizedMessage());
		}
		return ret;
	}
	
	
	/**
	 * Any field type is parsed from its undecoded text, so a BCD value such as "-12.3" works here.
	 */
	public final double getAsDouble(int fieldIndex) throws JBapiException {
		String val = getString(fldArray[fieldIndex], false);
		double ret = 0;
		try {
			ret = Double.parseDouble(val);
		} catch (NumberFormatException nfe) {
			throw new JBapiException(STR_CONVERR2 + fieldIndex + STR_CONVERR4 + nfe.getLocalizedMessage());
		}
		return ret;
	}
	
	public final double getAsDouble(String fieldName) throws JBapiException {
		String val = getString(fieldFromName(fieldName), false);
		double ret = 0;
		try {
			ret = Double.parseDouble(val);
		} catch (NumberFormatException nfe) {
			throw new JBapiException(STR_CONVERR1 + fieldName + STR_CONVERR4 + nfe.getLocalizedMessage());
		}
		return ret;
	}
	
	/**
	 * On failure only the NumberFormatException message is kept, without the field name.
	 */
	public final long getLong( String fieldName ) throws JBapiException {
		String strValue = getString(fieldFromName(fieldName), false);
		long longValue = 0L;
		
		try {
			longValue = Long.parseLong( strValue );
		} catch (NumberFormatException nfe) {
			throw new JBapiException( nfe.getMessage() );
		}		
		return longValue;		
	}
	
	public final long getLong( int fieldIndex ) throws JBapiException {
		String strValue = getString(fldArray[fieldIndex], false);
		long longValue = 0L;
		
		try {
			longValue = Long.parseLong( strValue );
		} catch (NumberFormatException nfe) {
			throw new JBapiException( nfe.getMessage() );
		}		
		return longValue;		
	}	
		
	/**
	 * If native code returns null, the old buffer is already gone and mCurRow keeps its previous
	 * value.
	 */
	public final void setRow(int rowIndex) {
		curRowData = getRow(mTablePtr, rowIndex);
		if (curRowData == null)
		{
			throw new JBapiException("Row Buffer is null for row " + rowIndex + " in bapi table " + mName);
		}
		mCurRow = rowIndex;
	}
	
	/**
	 * Resetting the cached count to 0 keeps getNumRows from querying native code again.
	 */
	public final void clear() {
		clear(mTablePtr);
		curRowData = null;
		mNumOfRows = 0;
		mCurRow = -1;
	}
	
	/**
	 * getNumRows runs first so the cached count is loaded before it is incremented; the new row
	 * becomes the buffer that setValue writes.
	 */
	public final void appendRow() {
		getNumRows();
		curRowData = appendRow(mTablePtr);
		if (curRowData == null)
		{
			throw new JBapiException("Row Buffer is null for new row " + mNumOfRows + " in table " + mName);
		}
		mNumOfRows++;
		mCurRow++;
	}
	
	public void setValue( String key, String value ) throws JBapiException {
		JBapiField field = fldMap.get(key);
		if(null == field){
			throw new JBapiException(STR_GET_FLD_ERR + key);
		}
		setValue( field, value );
	}
	
	public void setValue( int idx, String value ) throws JBapiException {
		JBapiField field = fldArray[idx];
		setValue( field, value );
	}
	
	/**
	 * The length check counts characters, before padding; the bytes are then written with absolute
	 * puts over offset to offset+length-1, leaving the buffer position unchanged.
	 */
	public void setValue( JBapiField field, String value ) throws JBapiException {
		if(curRowData == null)
			throw new JBapiException(STR_NO_ROW_ERR);
		
		StringBuffer sb = new StringBuffer(value);
		if(sb.length() > field.getLength()){
			throw new JBapiException(STR_FLD_VAL_LEN_ERR);
		}
		
		// Pad the data: trailing blanks for type 0, leading zeros for types 6 and 1
		if( sb.length() < field.getLength()){
			if(field.getType() == JBapiField.CHAR_TYPE){
				while(sb.length() < field.getLength()){
					sb.append(' ');
				}
			} else if (field.getType() == JBapiField.NUMC_TYPE || field.getType() == JBapiField.DATE_TYPE) {
				while (sb.length() < field.getLength()) {
					sb.insert(0, '0');
				}
			}
		}
		// Uses the platform default charset, not the table's decoder.
		byte[] src = sb.toString().getBytes();
		for(int i=0; i < field.getLength(); i++){
			curRowData.put(field.getOffset()+i, src[i]);
		}
		
	}	
		
	/**
	 * Calls setRow for each dumped row, so afterwards the current row is row max-1, or unchanged
	 * when max is 0 or less.
	 */
	public final String traceToString(int maxRows) {
		int max = maxRows;
		if (max > getNumRows())
			max = getNumRows();
		StringBuffer ret = new StringBuffer("BAPI Table Dump: ");
		ret.append(mName);
		ret.append(" (");
		ret.append(max);
		ret.append(OF_BP_STR);
		ret.append(getNumRows());
		ret.append(" rows)");
		ret.append(NEW_LINE_STR);
		for(int i=0; i < fldArray.length; i++){
			ret.append(fldArray[i].getName());
			ret.append(COL_SEP_STR);
		}
		ret.append(NEW_LINE_STR);
		for (int row=0; row<max; row++) {
			setRow(row);
			for(int i=0; i < fldArray.length; i++){
				ret.append(getString(i));
				ret.append(COL_SEP_STR);
			}
			ret.append(NEW_LINE_STR);
		}
		return ret.toString();
	}	

	/**
	 * Needs a current row; without one, the first getString call throws.
	 */
	public final String traceCurRow() {		
		StringBuffer ret = new StringBuffer("BAPI Table Row Dump: ");
		ret.append(mName);
		ret.append(" (row ");
		ret.append(mCurRow);
		ret.append(OF_BP_STR);
		ret.append(getNumRows());
		ret.append(")");
		ret.append(NEW_LINE_STR);
		// First loop for the header, second loop for the actual row data
		for(int i=0; i<fldArray.length; i++){
			ret.append(fldArray[i].getName());
			ret.append(COL_SEP_STR);
		}
		ret.append(NEW_LINE_STR);
		for(int i=0; i<fldArray.length; i++){
			ret.append(getString(i));
			ret.append(COL_SEP_STR);
		}
		ret.append(NEW_LINE_STR);
		return ret.toString();
	}

	/**
	 * The cast works only if the native side builds an array whose component type is JBapiField.
	 */
	public JBapiField[] getFields() throws JBapiException {
		return (JBapiField[])getFields(mTablePtr);
	}
	
	/**
	 * The RSZ_X_VALUES_GET table is fetched anew every time and overwrites its cache entry; every
	 * other name is fetched once and then served from the map. The static lock serialises
	 * constructors that touch the shared map.
	 */
	static synchronized JBapiField[] getFieldSet(JBapiTable table, String name)
	{
		JBapiField[] fields = null;
		if (fieldSets == null || name.equals(RSZ_X_VALUES_GET)) {
			// do nothing (fields will be null, which will cause the "get" to be called below
		} else {
			fields = fieldSets.get(name);
		}
		if (fields == null) {
			fields = table.getFields();

			if (fieldSets == null) {
				fieldSets = new TreeMap<String, JBapiField[]>();
			}
			fieldSets.put(name, fields);
		}
		return fields;
	}

}

/*
 * Holds one column of string rows for vectorized processing, with per-row null flags and a
 * repeating mode in which slot 0 stands for every row. Rows are filled by assign, set, append,
 * fill and the copy methods, read back through getString, getValue and getObject, and moved
 * between nodes by encode and decode, which must read strings in the order they were written.
 * Comparison and hashing share one rule: for character types, trailing blanks do not matter, so
 * both must agree whenever either is changed. Hash codes are cached per row in a parallel array
 * that copy, reset and expandImpl keep in step with the strings.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class StringColumnVector extends ColumnVector
{
    /**
     * Upper bound checked by append; the value -1 turns the check off.
     */
    private int maximumLength = -1;

    // The maximum stored length is derived from the precision as
    // precision * UGLY_MULTIPLIER + UGLY_ADDITIVE.
    private static final int UGLY_MULTIPLIER = 2;
    private static final int UGLY_ADDITIVE = 2;

    protected static final String SPACE = " ";
    
    /**
     * Marks a hashCodes slot as not yet computed, and is also what hashCode returns for a null
     * row.
     */
    protected static final int NULLVALUE_HASHCODE = Integer.MIN_VALUE;
    
    /**
     * Row strings, indexed like isNull; in repeating mode only slot 0 is meaningful.
     */
    public String[] vector;
    /**
     * When null, comparison uses String.compareTo and hashing uses String.hashCode instead of
     * collation keys.
     */
    protected Collator collator;
    /**
     * Cached per-row hashes, always the same length as vector so that a row index is valid in both
     * arrays.
     */
    protected int[] hashCodes; 

    public StringColumnVector(IDataType dType, boolean sorted, int vectorSize, Collator c) 
    {
        super(dType, sorted, vectorSize);
        vector = new String[vectorSize];
        this.noNulls = true;
        this.collator = c;
        hashCodes = new int[vectorSize];
        // Every slot starts marked uncomputed so the first hashCode call on a row computes it.
        Arrays.fill(hashCodes, NULLVALUE_HASHCODE);
    }
    
    public void reset()
    {
        super.reset();
        Arrays.fill(hashCodes, NULLVALUE_HASHCODE);
    }

	/**
	 * Whether the row ends up null is decided by the string fetched from the source, which
	 * overrides the source's null flag set just above.
	 */
	public void copyFrom(int dstIndex, ColumnVector srcVector, int inSrcIndex) 
    {
        int srcIndex = inSrcIndex;
        if (srcVector.isRepeating)
            srcIndex = 0;

        if (srcVector.isNull[srcIndex])
        {
            this.isNull[dstIndex] = true;
            this.noNulls = false;
        }
     
        vector[dstIndex] = srcVector.getString(srcIndex);

        if (vector[dstIndex] == null)
        {
            this.isNull[dstIndex] = true;
            this.noNulls = false;
        }
        else
            this.isNull[dstIndex] = false;
    }

    /**
     * Unlike copyFrom, this accepts long, double and decimal sources and stores their text form;
     * the row is null if that text is null or the source row is flagged null.
     */
    public void assign(int dstIndex, ColumnVector srcVector, int inSrcIndex)
    {
        int srcIndex = inSrcIndex;
        if (srcVector.isRepeating)
            srcIndex = 0;

        vector[dstIndex] = getString(srcVector, srcIndex);
        
        if (vector[dstIndex] == null)
        {
            isNull[dstIndex] = true;
            noNulls = false;
        }
        else
        {
            if (srcVector.isNull[srcIndex])
            {
                isNull[dstIndex] = true;
                noNulls = false;
            }
            else
                isNull[dstIndex] = false;
        }
    }
    
  
    public void assign(int index, IValue value)
    {
        if (value.isNull())
        {
        	isNull[index] = true;
        	noNulls = false;
        	vector[index] = null;
        	return;
        }

		vector[index] = ((Value)value).getString();
        if (vector[index] == null)
        {
	    	isNull[index] = true;
	    	noNulls = false;
        }
        else
        {
	    	isNull[index] = false;
        }
	 }	

    public void assign(int index, Object value)
    {
    	if (value == null)
    	{
    		vector[index] = null;
    	    isNull[index] = true;
    	    noNulls = false;
            return;
    	}

	    vector[index] = value.toString();
	    if (vector[index] == null)
	    {
		    isNull[index] = true;
	    	noNulls = false;
	    }
	    else
	    {
	    	isNull[index] = false;
	    }
    }

	/**
	 * Assumes the source is a StringColumnVector, and decides between one slot and size slots from
	 * this vector's own repeating flag.
	 */
	public void vectorCopyImpl(ColumnVector srcVector, int size)
	{
		String[] inputVector = ((StringColumnVector) srcVector).vector;
		if (isRepeating)
            vector[0] = inputVector[0];
        else
            System.arraycopy(inputVector, 0, vector, 0, size);
	}

	/**
	 * For a sorted column, equal first and last rows mean all rows between are equal, so the
	 * column can switch to repeating. For example, sorted values a, a, a make it repeating, while
	 * a, b does not. Requires nValues of at least 1.
	 */
	public void complete(int nValues)
	{   
		if (!isSorted)
            return;
         
        if (isNull[0] || isNull[nValues-1])
        {
            noNulls = false;
            // If either end is null, the column repeats only when both ends are null.
            isRepeating = isNull[0] && isNull[nValues-1];
            return;
        }
            
        isRepeating = vector[0].equals(vector[nValues-1]);
    }  

    public Object getObject(int index)
    {
        return vector[index];
    }

    public byte[] getBytes(int index)
    {
        // Encodes with the platform default charset.
        return vector[index].getBytes();
    }

    public String getString(int index)
    {
        return vector[index];
    }
    
    
    /**
     * A null row or text such as "12a" or " 12" makes Long.valueOf throw NumberFormatException,
     * which is turned into a null result.
     */
    public Long getLongImplicitCast (int index)
    {
    	try {
    		return Long.valueOf(getString(index));
    	}
    	catch (java.lang.NumberFormatException nfe) {
    		return null;
    	}
    }
	/**
	 * Concatenates the two values and places the result at the position
	 * specified by the index parameter. If a maximum length is set and the
	 * concatenated length exceeds it, a ValueConversionException is thrown.
	 * @param index
	 * @param leftValue
	 * @param rightValue
	 */
    public void append(int index, String leftValue, String rightValue)
    {
    	if (maximumLength != -1)
    	{
	        int newLength = leftValue.length() + rightValue.length();
	        if (newLength > maximumLength) {
	        	throw new ValueConversionException ( 
	                    XQEMessageKeys.DAT_StringOverflowError,                              
	                    Integer.toString(newLength),
	                    this.dataType.getTypeName(),
	                    Integer.toString(maximumLength));
	        }
    	}
    	
        vector[index] = leftValue.concat(rightValue);        
    }

    /**
     * A null value only sets the row's null flag; the slot keeps its previous string and noNulls
     * is left unchanged.
     */
    public void set(int index,  String value)
    {
    	if(value == null)
    	{
    		this.isNull[index] = true;
    		return;
    	}
    	
    	int maxLength = getMaximumLength();
    	
    	// Trailing spaces beyond the limit are dropped, but any other overflow throws. With
    	// precision 3 the limit is 8, so "abcdefgh  " is stored as "abcdefgh", while "abcdefghi"
    	// throws.
    	if (maxLength>0 && value.length() > maxLength)
    	{
    		// for character types (fixed or varchar), we won't allow implicit truncation of the non space string.
	    	// check to see if truncation is necessary
	        int i = value.length();
	        while ((i>maxLength) && (value.charAt(i-1) == ' '))
	            i--;
	
	        if (i>maxLength)
	            throw new ValueConversionException ( 
	                    XQEMessageKeys.DAT_StringOverflowError,                              
	                    Integer.toString(value.length()),
	                    this.dataType.getTypeName(),
	                    Integer.toString(maxLength));

	        // truncate the value without performing any checks on the remainder
	        // of the string.
	        vector[index] = value.substring(0, maxLength);
	        this.isNull[index] = false;
    	}
    	else{
    		
    		vector[index] = value;
    		this.isNull[index] = false;
    	}
    }

    /**
     * Switches to repeating mode so that slot 0 represents every row.
     */
    public void fill(String value)
    {
        noNulls = true;
        isRepeating = true;
        isNull[0] = false;
        vector[0] = value;
    }
    
    /**
     * With a selection, only the selected positions are written, each at its own index, so output
     * rows that were not selected keep their old contents.
     */
    public void copySelected(boolean selectedInUse, int[] selected, int size, StringColumnVector output)
    {
    	output.noNulls = noNulls;
    	output.isRepeating = false;
    	if (isRepeating) {
    		output.vector[0] = vector[0];
    		output.isNull[0] = isNull[0];
    		output.isRepeating = true;
    	}
    	else {
	    	if (selectedInUse) {
	    		    for (int j = 0; j < size; j++){
	    		      int i = selected[j];
	    		      output.vector[i] = this.vector[i];
	    		    }
	    	}
	    	else 
                System.arraycopy(vector, 0, output.vector, 0, size);
	    	
	    	//noNulls.
	    	if (!noNulls){
		    	if (selectedInUse){ 
		    		for (int j = 0; j < size; j++)
		    		{
		    			int i = selected[j];
		    			output.isNull[i] = isNull[i];
		    		}
		    	}
				else
					System.arraycopy(isNull, 0, output.isNull, 0, size);
	    	}
    	}    	
    }     
    
    /**
     * A precision of 0 or less is returned unchanged, which makes set skip its length check. For
     * example, precision 10 gives 22.
     */
    private int getMaximumLength(){
    	int result = this.dataType.getPrecision();
		if(result>0)
			result = result*UGLY_MULTIPLIER+UGLY_ADDITIVE;
		return result;
    }
   
    public boolean equals(int index1, int index2)
    {
    	return (this.compare(index1, index2)==0);
    }
	
    public boolean equals(int index1, ColumnVector otherColumn, int index2)
    {
    	return (this.compare(index1, otherColumn, index2)==0);
    }
	
	public boolean equals(int index, Object value)
    {
    	return (this.compare(this.vector[index], (String)value, this.getDataType(), this.getDataType())==0);
    }
	
	
	/**
	 * In repeating mode every row holds the same value, so any two rows compare equal. Otherwise
	 * nulls sort before every non-null value.
	 */
	public int compare(int index1, int index2)
	{
	    if( isRepeating )
	        return 0;
	        
		if (isNull[index1] && isNull[index2])
		{
			// both null 
			return 0;
		}
		if (isNull[index1])
		{
			// first null no second
			return -1;
		}
		if (isNull[index2])
		{
			// first not null and second null
			return 1;
		}
		return compare(this.vector[index1],  this.vector[index2],this.getDataType(), this.getDataType());
	}

	public int compare(int index1, ColumnVector otherColumn, int index2) 
	{
	    StringColumnVector otherVector = (StringColumnVector)otherColumn;
		int rowIndex1 = index1;
		int rowIndex2 = index2;
	
		// A repeating side is read from slot 0 whatever index is asked for.
		if( isRepeating ) 
		    rowIndex1 = 0;
		    
		if( otherColumn.isRepeating )
		    rowIndex2 = 0;
		
		if (isNull[rowIndex1] && otherVector.isNull[rowIndex2])
		{
		    // both null 
		    return 0;
		}
		if (isNull[rowIndex1])
		{
		    // first null no second
		    return -1;
		}
		if (otherVector.isNull[rowIndex2])
		{
		    // first not null and second null
		    return 1;
		}
		return compare(this.vector[rowIndex1],  otherVector.vector[rowIndex2], 
			    this.getDataType(), otherColumn.getDataType());
 	}

    /**
     * Blank-padded comparison applies only when both data types are character types. For example,
     * "ab" and "ab  " compare equal, because "ab" is padded to four characters first.
     */
    private int compare(String xqevalue1, String xqevalue2, IDataType thisDT, IDataType otherDT)
    {
    	String value1 = xqevalue1; 
    	String value2 = xqevalue2;
    	
    	
    	// They may be either char or nchar. The data types have similarities but does not
    	// have a common inherited class.
    	
		if ( thisDT instanceof CharType || thisDT instanceof VarcharType ||
	             thisDT instanceof NCharType || thisDT instanceof NVarcharType)
	    {
	      if ( otherDT instanceof CharType || otherDT instanceof  VarcharType ||
	    		  otherDT instanceof NCharType || otherDT instanceof NVarcharType)
	      {
		        // Treat this as a special case of blank padded string comparison per
		        // our CHAR vs VARCHAR rules: pad the shorter value with spaces
		    	// before comparing.
		    	int length1 = value1.length();
		    	int length2 = value2.length();
		    	
		    	if (length1 < length2)
		    	{
		    		value1 = StringColumnVector.padWhitespace(value1, length2);
		    	}
		    	else if (length1 > length2)
		    	{
		    		value2 = StringColumnVector.padWhitespace(value2, length1);
		    	}
			}
	    }
		// Without a collator the raw compareTo difference is returned, not just -1, 0 or 1.
		if ( this.collator == null )
			return value1.compareTo(value2);
		
		try
		{
		 int nCompareResult = this.collator.compare(value1, value2);
		 if (nCompareResult == 0)
		 {
		     return 0;
		 }
		 
		 // A collator result is reduced to -1, 0 or 1.
		 if (nCompareResult <= 0)
		 {
			 return -1;
		 }
		 
		 return 1;
		}
		catch (NullPointerException NPE)
		{
			throw(NPE);
		}
    }

	public int compareWithImplicitCast(int i1, ColumnVector otherColumn, int i2)
	{
		return compare(i1, otherColumn, i2);
	}
    
    
    /**
     * Returns false for a non-string target and writes nothing. Otherwise it copies one row and
     * clears the target's repeating mode, after first spreading the target's repeating value into
     * the slots that must keep it.
     */
    public boolean copyValue(int sIndex, int tIndex, ColumnVector targetVector, boolean addValue)
    {
    	if (!(targetVector instanceof StringColumnVector))
    	{
    		return false;
    	}
    	int sourceIndex = sIndex;
    	int targetIndex = tIndex;
        
    	StringColumnVector target = (StringColumnVector) targetVector;
    	if (isRepeating) 
    	{
    		sourceIndex = 0;
    	}
    	
    	if (targetVector.isRepeating) 
    	{
    		// An equal value, or null against null, leaves the repeating target correct as it is,
    		// so nothing is written.
    		if ((!this.isNull[sourceIndex]) && (!target.isNull[0])
    				&& this.vector[sourceIndex].equals(target.vector[0]))
    		{
    			return true;
    		}
    		else if ( this.isNull[sourceIndex] && target.isNull[0])
    		{
    			return true;
    		}
    		else
    		{
    			// When appending at targetIndex, slots 1 to targetIndex-1 receive the old
    			// repeating value. When not appending, the whole array does. Appending at index 0
    			// needs no spreading.
    			if ( targetIndex > 0 || !addValue )
    			{
    				if (addValue)
    					targetVector.materializeRepeatingValues(targetIndex - 1);
    				else
    					targetVector.materializeRepeatingValues(target.vector.length -1);
    			}
    		}
    	}
    	targetVector.isRepeating = false;
    	
        target.vector[targetIndex] = this.vector[sourceIndex];
        target.isNull[targetIndex] = this.isNull[sourceIndex];
      
        // noNulls is only ever lowered here, never set back to true.
        if (target.isNull[targetIndex]) 
            target.noNulls = false; 
    	return true;      
    }

    /** 
     * If the column is repeating, propagates the repeating value to the
     * positions 1 through size.
     * @param size 
     * @return true if successfully materialized.
     */
    protected boolean materializeRepeatingValues(int size) 
    {
        if (isRepeating) 
        {
            // The bound is inclusive, so size must be below vector.length.
            for(int i = 1; i <= size; ++i) 
            {
                vector[i] = vector[0];
                isNull[i] = isNull[0];
            }
            return true;
        }
        return false;
    }
    
    
    public ColumnVector copy(int size)
    {
    	StringColumnVector copy = newInstance();
    	copy.isRepeating = this.isRepeating;
    	copy.noNulls = this.noNulls;
    	if (isRepeating)
    	{
    		copy.vector[0] = this.vector[0];
    		copy.isNull[0] = this.isNull[0];
    		copy.hashCodes[0] = this.hashCodes[0];
    	}
    	else
    	{
	    	// Copies the full capacity rather than a row count, so that cached hashes stay valid
	    	// in the copy.
	    	for (int i=0;i<vector.length;i++)
	    	{
	    		copy.vector[i] = this.vector[i];
	    		copy.isNull[i] = this.isNull[i];
	    		copy.hashCodes[i] = this.hashCodes[i];
	    	}
    	}
    	return copy;
    }
    
    protected StringColumnVector newInstance()
    {
    	return new StringColumnVector(this.dataType, this.isSorted, this.vector.length, this.collator);
    }
    
    /**
     * For example, a capacity of 1024 grown by 1024 gives 2048, with hash slots 1024 to 2047
     * marked uncomputed.
     */
    public void expandImpl(int size)
    {
    	// The hashCodes array grows with the strings; its new slots start uncomputed.
    	String[] newVector = new String[vector.length+size];
    	System.arraycopy(vector, 0, newVector, 0, vector.length);
    	vector = newVector;
    	hashCodes = Arrays.copyOf(hashCodes, vector.length);
    	Arrays.fill(hashCodes, vector.length - size, vector.length, NULLVALUE_HASHCODE);
    }

    public void encode(XDataContext context, DataOutput oStream, int size, int[] selected) throws IOException 
    {
        super.encode(context, oStream, size, selected);
        // Null rows are never written, so the stream holds only the non-null strings, in row
        // order. With a selection, row selected[i] becomes position i on the stream.
        if (isRepeating) 
        {
            // writeUTF throws UTFDataFormatException when a string's modified UTF-8 form exceeds
            // 65535 bytes.
            if (!isNull[0]) 
                oStream.writeUTF(vector[0]);
        }
        else if (selected != null)
        {
            if( noNulls )
            {
                for (int i = 0; i < size; ++i)
                    oStream.writeUTF(vector[selected[i]]);
            }
            else
            {
                for (int i = 0; i < size; ++i)
                    if( !isNull[selected[i]] )
                        oStream.writeUTF(vector[selected[i]]);
            }
        }
        else 
        {
        	for (int i = 0; i < size; ++i) 
            	if( !isNull[i])
            	    oStream.writeUTF(vector[i]);
        }
            
    }

    /**
     * Reads into positions 0 to size-1, using the null and repeating state restored by
     * super.decode to decide which positions have a string on the stream.
     */
    public int decode(XDataContext context, DataInput iStream) throws IOException 
    {
        int size = super.decode(context, iStream);
        if (isRepeating) 
        {
            if (!isNull[0])
                vector[0] = iStream.readUTF();
       
        }
        else if( noNulls )
        {
            for (int i = 0; i < size; ++i) 
            {
            	vector[i] = iStream.readUTF();
            }
        } 
        else
        {
            for (int i = 0; i < size; ++i) 
            {
        	    if( !isNull[i])          
        	    	vector[i] = iStream.readUTF();
            }
        }
        return size;
    }

    /**
     * Adds the text size of each non-null string, plus one int per slot for the hashCodes array.
     */
    public int sizeOf()
    {
        int size = super.sizeOf();
        for (int i=0; i< vector.length; i++)
        {
            if (!isNull[i] && vector[i] != null)
                size += ValueSizeInfo.getSizeOfTextValue(vector[i]); 
        }
        size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT) * vector.length;
        return size;
    }
    
    /**
     * A repeating column hashes from slot 0. A computed hash that happens to equal the marker is
     * simply recomputed on the next call.
     */
    public int hashCode(int i)
    {
    	// Hash codes are computed lazily and cached; null entries keep the
    	// NULLVALUE_HASHCODE marker.
    	int index = i;
    	if( isRepeating )
            index = 0;

    	if( hashCodes[index] != NULLVALUE_HASHCODE || isNull[index] )
    		return hashCodes[index];
    	
    	// With a collator, trailing whitespace is trimmed before building the collation key, so
    	// "ab" and "ab  " hash alike, matching their padded comparison.
    	if ( this.collator != null )
    	{	
    		if ( vector[index].isEmpty() )
    			hashCodes[index] = 0;
    		else 
    		{
	    		if (!Character.isWhitespace(vector[index].charAt(vector[index].length() -1)))	
				{
					hashCodes[index] =  collator.getCollationKey(vector[index]).hashCode();
				}
	    		else
	    		{
    				hashCodes[index] =   collator.getCollationKey(StringColumnVector.trimRightWhitespace(vector[index])).hashCode();	    			    			
	    		}
    		}
    	}
    	else
    		hashCodes[index] = vector[index].hashCode();
    	
    	return hashCodes[index];
	}

	public void setCollator(Collator c) {
		this.collator = c;
	}
	

	public Collator getCollator()
	{
		return this.collator;
	}
	
	/**
	 * Returns an empty string when every character is whitespace.
	 */
	private static String trimRightWhitespace(String value)
	{
		int i = value.length() - 1;
		for(; i >=0 && Character.isWhitespace(value.charAt(i)); i--);
		if (i >=0)
			return value.substring(0, i+1);
		return "";
	}
	
	/**
	 * Only pads: if length is not greater than the value's length, the value comes back unchanged.
	 */
	protected static String padWhitespace(String value, int length)
	{	
		StringBuilder b = new StringBuilder(length);
		b.append(value);
		int padChars = length - value.length();
		for(int k=0; k<padChars; k++)
		{
			b.append(SPACE);
		}
		return b.toString();
	}			

    public void getValue(int index, Value value)
    {
        // The value takes this column's formatId even when the row is null.
        value.setFormatId(formatId);
        
        if (isNull[index])
            value.setNull();
        else
            value.set(vector[index]);
    }
    
    public void valueToXMLStringImpl(XMLWriter writer, int i)
	{
    	
	}

	public boolean isNormalized()
	{
		return false;
	 }
	
	/**
	 * Long and double rows become their Java text form, so 1.5 gives "1.5", and decimals use their
	 * own toString. Any other vector type is cast to StringColumnVector, and a cast that fails
	 * throws ClassCastException.
	 */
	private static String getString(ColumnVector srcVector, int srcIndex)
    {
		if (srcVector instanceof LongColumnVector)
		{
			Long int64obj = new Long(((LongColumnVector) srcVector).vector[srcIndex]);
			return int64obj.toString();
		}
		if (srcVector instanceof DoubleColumnVector)
		{
			Double doubleObj = new Double(((DoubleColumnVector) srcVector).vector[srcIndex]);
			return doubleObj.toString();
		}
		if (srcVector instanceof DecimalColumnVector)
		{
			return ((DecimalColumnVector)srcVector).vector[srcIndex].toString();
		}
		else
		{
			return ((StringColumnVector)srcVector).vector[srcIndex];
		}
		
    }
        
    
}

package com.ibm.cognos.aurora.core.io;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueStatus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Emits data in CSV format.
 *
 * This provides a simple utility for emitting CSV-like data with
 * the ability to control the field separator, the end of the record, the encapsulator,
 * and the representation of the SQL NULL (our idiom for missing data).
 */

public class CSVWriter
	{	
	private final BufferedWriter mWriter;
	private final Character mFieldSeparator;
	private final Character mRecordSeparator;
	private final Character mEncapsulator;
	private final String mNullString;
	
	private final StringBuilder mRecordBuffer = new StringBuilder();
	
	public CSVWriter( OutputStream os, Character fieldSeparator, Character recordSeparator, Character encapsulator,
			String nullString) throws IOException
		{
		// Output is always UTF-8, whatever the platform default charset.
		mWriter = new BufferedWriter( new OutputStreamWriter(os, "UTF-8") );
		mFieldSeparator = fieldSeparator;
		mRecordSeparator = recordSeparator;
		mEncapsulator = encapsulator;
		mNullString = nullString;
		}
	
	public CSVWriter( File csvFile, String fieldSeparator, String recordSeparator, String encapsulator,
			String nullString) throws IOException
		{
		// Only the first character of each separator string is used; an empty string throws.
		this(csvFile, fieldSeparator.charAt(0), recordSeparator.charAt(0), encapsulator.charAt(0),
				nullString);
		}
	
	public CSVWriter( File csvFile, Character fieldSeparator, Character recordSeparator, Character encapsulator,
			String nullString) throws IOException
		{
		this( new FileOutputStream(csvFile), fieldSeparator, recordSeparator, encapsulator, nullString );		
		}
	
	public void writeRecord( IValue[] fields )
		{
		boolean first = true;
		// The record buffer is reused across calls, so writeRecord is not safe for concurrent use
		// on one writer.
		mRecordBuffer.delete( 0, mRecordBuffer.length() );
		for( IValue field : fields )
			{
			if(first)
				first = false;
			else
				mRecordBuffer.append( mFieldSeparator.charValue() );
		
			// A null value or any status other than OK is written as mNullString, which is never
			// encapsulated or escaped.
			if( null != field && field.getStatus() == ValueStatus.OK )
				{
				appendWithEscapesAndEncapsulation( field.toString() );
				}
			else
				{
				mRecordBuffer.append( mNullString );
				}
			}
		
		mRecordBuffer.append( mRecordSeparator.charValue() );
		try
			{
			mWriter.append( mRecordBuffer );
			}
		catch( IOException ex )
			{
			// IO failures are rethrown unchecked so callers need not declare IOException.
			throw new RuntimeException( "An IO error occured", ex );
			}
		}
	
	/**
	 * Write a record of String values. Nulls (null references) are converted to
	 * the "mNullString".
	 *
	 * @param fields
	 */
	public void writeRecord( String[] fields )
		{
		boolean first = true;
		mRecordBuffer.delete( 0, mRecordBuffer.length() );
		for( String field : fields )
			{
			if(first)
				first = false;
			else
				mRecordBuffer.append( mFieldSeparator.charValue() );
		
			if( null==field )
				{
				mRecordBuffer.append( mNullString );
				}
			else
				{
				appendWithEscapesAndEncapsulation( field );
				}
			}
		
		mRecordBuffer.append( mRecordSeparator.charValue() );
		try
			{
			mWriter.append( mRecordBuffer );
			}
		catch( IOException ex )
			{
			throw new RuntimeException( "An IO error occured", ex );
			}
		}
	
	/**
	 * Write a record.  (Just invokes toString() on each field in
	 * the supplied array.) null values are permitted and converted to the preset
	 * mNullString value.
	 *
	 * @param fields
	 */
	public void writeRecord( Object[] fields )
		{
		boolean first = true;
		mRecordBuffer.delete( 0, mRecordBuffer.length() );
		for( Object field : fields )
			{
			if(first)
				first = false;
			else
				mRecordBuffer.append( mFieldSeparator.charValue() );
		
			if( null==field )
				{
				mRecordBuffer.append( mNullString );
				}
			else
				{
				appendWithEscapesAndEncapsulation( field.toString() );
				}
			}
		
		mRecordBuffer.append( mRecordSeparator.charValue() );
		try
			{
			mWriter.append( mRecordBuffer );
			}
		catch( IOException ex )
			{
			throw new RuntimeException( "An IO error occured", ex );
			}
		}
	
	private void appendWithEscapesAndEncapsulation( String str )
		{
		final int startPos = mRecordBuffer.length();
		boolean needsEncapsulation = false;
		
		// first append the string, escaping & logging whether
		// the encapsulation seems to be required.
		for(int i = 0; i < str.length(); i++)
			{
			char c = str.charAt( i );
			
			// encapsulation not used? just append the character
			if(null == mEncapsulator)
				{
				mRecordBuffer.append( c );
				continue;
				}
			
			// difficult to know in one pass if encapsulation will be required;
			// so track it while appending.
			if(!needsEncapsulation)
				{
				needsEncapsulation =
						  (   c == mEncapsulator.charValue()  // found our encapsulator char?
						   || c == mFieldSeparator.charValue()   // or, the field separator?
						   || c == mRecordSeparator.charValue()); // or, the record separator?
				}
			
			// append the char, doubling any encapsulator
			if(c == mEncapsulator.charValue())
				{
				mRecordBuffer.append( c ).append( c );
				continue;
				}
			else
				{
				mRecordBuffer.append( c );
				}
			}
		
		// at this point, go ahead and add the leading and trailing encapsulators
		// if our sniffer indicates we have one.
		if(needsEncapsulation)
			{
			mRecordBuffer.append( mEncapsulator.charValue() );
			// The opening encapsulator is inserted at the field's start after the scan, because
			// whether it is needed is only known once all characters have been seen.
			mRecordBuffer.insert( startPos, mEncapsulator.charValue() );
			}
		}
	
	public void flush()
		{
		try
			{
			mWriter.flush();
			}
		catch( IOException ex )
			{
			throw new RuntimeException( "An IO error occured", ex );
			}
		}
	
	public void close()
		{
		try
			{
			mWriter.close();
			}
		catch( IOException ex )
			{
			throw new RuntimeException( "An IO error occured", ex );
			}
		}
	}

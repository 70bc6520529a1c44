/*
 * Wraps one column of a JDBC result row as an IValue that reads its data lazily. The first call
 * that needs data goes through load, which fills the wrapped Value from the result set column and
 * marks it valid. Later calls reuse that Value until invalidate clears the flag, and the owning
 * row invalidates every column together. Read-only operations delegate to the loaded Value and
 * mutators throw, while getString and getDouble read the raw result set directly and skip the
 * cache.
 */
package com.norbevia.xqe.data.providers.relational.jdbc.util;

import com.norbevia.xqe.data.providers.relational.jdbc.JDBCTabularResult;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.sql.SQLException;

public class DirectAccessJDBCValue implements IValue
{

	/**
	 * Shared message for setNull and copyFrom, which reject every change.
	 */
	private final static String DIRECT_ACCESS_JDBC_VALUES_ARE_IMMUTABLE = "Direct Access JDBC Values are immutable";

	Value realValue = null;
	JDBCTabularResult jt = null;
	/**
	 * Zero-based column position; raw JDBC getters receive index+1.
	 */
	int index;
	/**
	 * False until load succeeds and cleared again by invalidate, so the next access rereads the
	 * current row.
	 */
	boolean valid = false;

	public DirectAccessJDBCValue(Value theRealValue, JDBCTabularResult theJt, int theIndex)
	{
		realValue = theRealValue;
		jt = theJt;
		index = theIndex;
	}
	
	public int compareTo(Object o)
	{
		return load().compareTo(o);
	}

	public void release()
	{
	}
	
	public IDataType getDataType()
	{
		return realValue.getDataType();
	}

	public boolean isPrimitive()
	{
		return realValue.isPrimitive();
	}

	public boolean isMetadata()
	{
		return false;
	}

	public boolean isResultSet()
	{
		return false;
	}

	public boolean isNull()
	{
		return load().isNull();
	}

	public void setNull()
	{
		throw new RuntimeException(DIRECT_ACCESS_JDBC_VALUES_ARE_IMMUTABLE);
	}

	public void toXML(XMLWriter xmlWriter)
	{
		load().toXML(xmlWriter);
	}

	public Object toJSON()
	{
		throw new UnsupportedOperationException();
	}

	public Object copy()
	{
		return load().copy();
	}

	public void copyFrom(IValue value)
	{
		throw new RuntimeException(DIRECT_ACCESS_JDBC_VALUES_ARE_IMMUTABLE);
	}

	public Object hashKey()
	{
		return load().hashKey();
	}

	public Object hashKey(Collator coll)
	{
		return load().hashKey(coll);
	}

	public int fastHash()
	{
		return load().fastHash();
	}

	public int sizeOf()
	{
		return load().sizeOf();
	}
	
	public String toString()
	{
		String s = load().toString();
		return s;
	}
		
	 public int hashCode()
	 {
		 return load().hashCode();
	 }
		
	 public boolean equals(Object iv)
	 {
		 return load().equals(iv);
	 }

	/**
	 * Fills realValue on first use after construction or invalidate. JDBC's wasNull refers to the
	 * last column read, so it is checked straight after setColumnValue. The TextValue collator is
	 * reset to null. valid is set only after every step succeeds, so a failed read is retried on
	 * the next call. SQLExceptions are mapped by analyzeSQLException and thrown as runtime
	 * exceptions.
	 */
	Value load()
  {
	  if (!valid)
	  {
	    try
	    {
	      jt.setColumnValue( realValue, index);
	      if (jt.getRawResultSet().wasNull())
          realValue.setNull();
	      if (realValue instanceof TextValue)
	      {
	        ((TextValue)realValue).setCollator(null);
	      }
	      valid = true; 
	    }
	    catch (SQLException e)
	    {
	      final RuntimeException en = jt.analyzeSQLException(e);
	      throw en;
	    }
	  }
	  return realValue;
  }
	
	public void invalidate()
	{
	  valid = false;
	}
	
	public IValue getValue()
	{
	  load();
	  return realValue;
	}

	/**
	 * Reports on whichever column the result set read last, not necessarily this one, and does not
	 * call load.
	 */
	public boolean wasNull()
	{
	  boolean b = false;
    try
    {
      b = jt.getRawResultSet().wasNull(); 
    }
    catch (SQLException e)
    {
      final RuntimeException en = jt.analyzeSQLException(e);
      throw en;
    }
    return b;
	}
	
	public String getString()
	{
	  try
    {
      // Bypasses realValue and the valid flag; index+1 turns the zero-based position into JDBC's
      // column number, so index 0 reads column 1.
      String s = jt.getRawResultSet().getString(index+1); 
      return s;
    }
    catch (SQLException e)
    {
      final RuntimeException en = jt.analyzeSQLException(e);
      throw en;
    }
	}

	public double getDouble()
  {
    try
    {
      double s = jt.getRawResultSet().getDouble(index+1); 
      return s;
    }
    catch (SQLException e)
    {
      final RuntimeException en = jt.analyzeSQLException(e);
      throw en;
    }
  }
	
}

/*
 * Implements the urlencode macro function, which form-encodes text with java.net.URLEncoder in
 * UTF-8. A string argument yields one encoded StringValue. An array argument yields a string array
 * in which every element's toString is encoded in order, non-string elements included. Other
 * argument types are reported as invalid, and an argument count other than one returns the
 * two-character text ''.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MFUrlEncode extends MFAbstractFunction { 
	
	/**
	 * Charset name passed to URLEncoder.encode; every encoding call in this class uses it.
	 */
	private final static String C_UTF_8 = "utf-8";
	

  /**
   * Execute the urlencode function
   */
  IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
    int numArgs = theFunctionNode.getNumberChildren();
    IValue rval;

    if (numArgs == 1) {
      try {
          rval = theFunctionNode.getParameter(theContext, 0);
          if (rval instanceof StringValue) {
            // URLEncoder produces form encoding: a space becomes + and reserved characters become
            // %XX escapes of their UTF-8 bytes, so "a b&c" becomes "a+b%26c".
            String encodedString= URLEncoder.encode(rval.toString(), C_UTF_8);
            StringValue outputVal = DataValueFactory.createStringValue();
            outputVal.set(encodedString);            
            return outputVal;
          }
          
          if (rval instanceof ArrayValue) {
              Value[] arrayValue = ((ArrayValue) rval).getValues();
              ArrayList<Value> resultArray = new ArrayList<Value>(); 
              for (Value value : arrayValue) {
                  String encodedString= URLEncoder.encode(value.toString(), C_UTF_8);        
                  StringValue encodedVal = DataValueFactory.createStringValue();
                  encodedVal.set(encodedString);
                  resultArray.add(encodedVal);
              }
              // The declared array length equals the input length, since no element is skipped.
              ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), resultArray.size());
              ArrayValue outputArrayVal = DataValueFactory.createArrayValue(dType);
              StringValue[] x = {};
              outputArrayVal.set(resultArray.toArray(x));              
              return outputArrayVal;
          }
          
          // if got this far; incorrect arg type
          throwErrorInvalidArgumentType(1, rval, "string or array");
               
      }
      catch (UnsupportedEncodingException e) {
          // The checked encoding exception is wrapped in the engine's runtime exception so that
          // executeImpl stays free of a checked throws clause.
          throw new XQERuntimeException(e);        
      }       
    }
    else {
	      // a quoted empty string is returned when the argument count is not one
	      StringValue outputVal = DataValueFactory.createStringValue();
	      outputVal.set("''");
	      return outputVal;
	}
    
    return null;
  }

  public String getFunctionName() {
    return "urlencode";
  }
}

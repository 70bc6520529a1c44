package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeMessage;

/**
 * Represents a boolean value
 *  
 */
public class BooleanValue
  extends    AbstractValue
  implements IStringValue, INumericValue
{
  /**
   * Boolean Value as primitive boolean type
   */
  private boolean mBooleanVal;

  /** 
   * Create a new BooleanValue
   * 
   * @param val The value as a primitive boolean type.
   */
  public BooleanValue(boolean val){
	mBooleanVal = val;
  }

  /** 
   * Create a new BooleanValue
   * 
   * @param val The value as a Boolean.
   */
  public BooleanValue(Boolean val){
	// Unboxing a null Boolean throws NullPointerException.
	mBooleanVal = val.booleanValue();
  }

  public int getCSValueType()
  {
    return AbstractValue.VALUE_BOOLEAN;
  }

  public String getString(){
    if(mBooleanVal) return "true";
    return "false";
  }

  /** 
   * Prints out the value of the boolean.
   * @return true or false
   */
  public String toString() {
    if(mBooleanVal) return "true";
    return "false";
  }

  /**
   * Returns a Boolean representation of this BooleanValue
   * @return Boolean object.
   */
  public Object getObjectValue()
  {
    // The primitive is autoboxed, so callers receive a Boolean.
    return mBooleanVal;
  }

  /**
   * returns the boolean value.
   */
   public boolean getVal(){ return mBooleanVal; }
   /**
    * Booleans compare against numbers as 1 for true and 0 for false, for example true < 2 is 1 <
    * 2.
    */
   public int getIntVal(){ if(mBooleanVal) return 1; return 0; }


   /**
    * Returns this and'd with another boolean value.
    *
    * @param  av  The boolean value to And with, may not be null
    * @return  The new boolean value or an error
    */
   public AbstractValue doExprAnd( AbstractValue av ) {
      // An error operand is returned unchanged so the error passes through the expression; av must
      // not be null.
      if ( av.isErrorValue() ) 
         return av;

      // A missing operand makes AND false whatever this value is.
      if( av.isMissingValue() ) {
         // null anded with anything is false
         return new BooleanValue(false);
		}

      // boolean value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) 
         return new BooleanValue(getVal() && ((BooleanValue) av).getVal());

      // Let a NumericValue do the and
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) 
         return av.doExprAnd( this );

      // Any operand that is neither boolean nor numeric yields an error value, not an exception.
      return new ErrorValue( 16 , CubeMessage.getFormattedString( "ERR_BOOLEAN_ARGUMENT" ) );
   }

   /**
    * Returns this or'd with another boolean value.
    *
    * @param  av  The boolean value to Or with, may not be null
    * @return  The new boolean value or an error
    */
   public AbstractValue doExprOr( AbstractValue av ) {

      if ( av.isErrorValue() ) 
         return av;

      // A missing operand is ignored, and this same instance is returned, not a copy.
      if( av.isMissingValue() ) {
         // null ored with x is x
         return this;
		}

      // boolean value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) 
         return new BooleanValue(getVal() || ((BooleanValue) av).getVal());

      // Let a NumericValue do the or
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) 
         return av.doExprOr( this );

      return new ErrorValue( 16 , CubeMessage.getFormattedString( "ERR_BOOLEAN_ARGUMENT" ) );
   }

   /**
    * Returns this xor'd with another boolean value.
    *
    * @param  av  The boolean value to Xor with, may not be null
    * @return  The new boolean value or an error
    */
   public AbstractValue doExprXor( AbstractValue av ) {
      if ( av.isErrorValue() ) 
         return av;

      // As with OR, a missing operand leaves this value as the result.
      if( av.isMissingValue() ) {
         // null xor x is x
         return this;
		}

      // boolean value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) { 
         boolean b1 = getVal();
         boolean b2 = ((BooleanValue) av).getVal();
         // True only when exactly one of the two is true, i.e. b1 != b2.
         boolean xor = ( (b1 && !b2) || (b2 && !b1)?true:false );
         return new BooleanValue(xor);
      }

      // Let a NumericValue do the xor
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) 
         return av.doExprXor( this );

      return new ErrorValue( 16 , CubeMessage.getFormattedString( "ERR_BOOLEAN_ARGUMENT" ) );
   }

   /** 
    * Returns the not of this value.
    *
    * @return The new boolean value
    */
   public AbstractValue doExprNot() {
    return new BooleanValue(!getVal());
   }


 
   /**
    * equalTo expression. Returns the result of this 
    * equalTo the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue equalTo(AbstractValue av){
      if ( av.isErrorValue() ) 
         return av;

      // A missing operand equals only false: false = missing gives true, true = missing gives
      // false.
      if( av.isMissingValue() ) {
        return new BooleanValue(!getVal());
      }

      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) {
        return new BooleanValue(getVal() == ((BooleanValue) av).getVal());
      }

      // numeric value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) {
        // Compares 1 or 0 with the integer form of the number, so true equals 1 and false equals
        // 0.
        return new BooleanValue(getIntVal() == ((INumericValue)av).getInteger());
      }

      // returns false since the comparee is not even a Boolean or Numeric.
      return new BooleanValue(false);
   }

   /**
    * notEqualTo expression. Returns the result of this 
    * notEqualTo the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue notEqualTo(AbstractValue av){
      if ( av.isErrorValue() ) 
         return av;

      // The inverse of equalTo: only true differs from a missing operand.
      if( av.isMissingValue() ) {
        return new BooleanValue(getVal());
      }

      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) {
        return new BooleanValue(getVal() != ((BooleanValue) av).getVal());
      }

      // numeric value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) {
        return new BooleanValue(getIntVal() != ((INumericValue)av).getInteger());
      }

      // returns false since the comparee is not even a Boolean or Numeric.
      return new BooleanValue(false);
   }

   /**
    * less than expression. Returns the result of this 
    * less-than the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue lessThan(AbstractValue av) {
      if ( av.isErrorValue() ) 
         return av;

      // A missing operand is compared as if it were 0: false < missing is false, and true <
      // missing is false.
      if( av.isMissingValue() ) {
        return new BooleanValue(getIntVal() < 0);
      }

      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) {
        // get as integer value 1 or 0
        BooleanValue avb  = (BooleanValue) av;
        return new BooleanValue(getIntVal() < avb.getIntVal());
      }

      // numeric value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) {
        return new BooleanValue(getIntVal() < ((INumericValue)av).getInteger());
      }

      // returns false since the comparee is not even a Boolean or Numeric.
      return new BooleanValue(false);
   }

   /**
    * greater than expression. Returns the result of this 
    * greater-than the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue greaterThan(AbstractValue av){
      if ( av.isErrorValue() ) 
         return av;

      if( av.isMissingValue() ) {
        // A missing operand counts as 0, so only true is greater than it.
        return new BooleanValue(getIntVal() > 0);
      }

      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) {
        // get as integer value 1 or 0
        BooleanValue avb  = (BooleanValue) av;
        return new BooleanValue(getIntVal() > avb.getIntVal());
      }

      // numeric value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) {
        return new BooleanValue(getIntVal() > ((INumericValue)av).getInteger());
      }

      // returns false since the comparee is not even a Boolean or Numeric.
      return new BooleanValue(false);

   }
   /**
    * lessOrEqualTo expression. Returns the result of this 
    * lessOrEqualTo the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue lessOrEqualTo(AbstractValue av){
      if ( av.isErrorValue() ) 
         return av;

      if( av.isMissingValue() ) {
        // With missing as 0, only false is less than or equal to it.
        return new BooleanValue(getIntVal() <= 0);
      }

      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) {
        // get as integer value 1 or 0
        BooleanValue avb  = (BooleanValue) av;
        return new BooleanValue(getIntVal() <= avb.getIntVal());
      }

      // numeric value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) {
        return new BooleanValue(getIntVal() <= ((INumericValue)av).getInteger());
      }

      // returns false since the comparee is not even a Boolean or Numeric.
      return new BooleanValue(false);

   }
   /**
    * greaterOrEqualTo expression. Returns the result of this 
    * greaterOrEqualTo the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue greaterOrEqualTo(AbstractValue av){
      if ( av.isErrorValue() ) 
         return av;

      if( av.isMissingValue() ) {
        // With missing as 0, both true and false are greater than or equal to it.
        return new BooleanValue(getIntVal() >= 0);
      }

      if ( ( av.getCSValueType() & AbstractValue.VALUE_BOOLEAN ) != 0 ) {
        // get as integer value 1 or 0
        BooleanValue avb  = (BooleanValue) av;
        return new BooleanValue(getIntVal() >= avb.getIntVal());
      }

      // numeric value
      if ( ( av.getCSValueType() & AbstractValue.VALUE_NUMERIC ) != 0 ) {
        return new BooleanValue(getIntVal() >= ((INumericValue)av).getInteger());
      }

      // returns false since the comparee is not even a Boolean or Numeric.
      return new BooleanValue(false);

   }


   /**
    * add expression. Returns the result of this 
    * added with the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue add(AbstractValue v) { 
    // Booleans take no part in arithmetic; every arithmetic operator returns this same error value
    // instead of throwing.
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }
   /**
    * subtract expression. Returns the result of this 
    * subtracted with the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue subtract(AbstractValue v) { 
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }
   /**
    * multiply expression. Returns the result of this 
    * multiplied with the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue multiply(AbstractValue v) { 
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }
   /**
    * divide expression. Returns the result of this 
    * divided with the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue divide(AbstractValue v){ 
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }
   /**
    * modulo expression. Returns the result of this 
    * modulo with the AbstractValue specified.
    * @param AbstractValue
    * @return Result
    */
   public AbstractValue mod(AbstractValue v) { 
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }

   /**
    * unary positive expression.
    * @return Result
    */
   public AbstractValue positive() {
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }
   /**
    * negate expression. Returns -1 * this
    * @return Result
    */
   public AbstractValue negative() {
    return new ErrorValue( 12 , CubeMessage.getFormattedString( "ERR_NUMERIC_ARGUMENT" ) );
   }

   /**
    * Returns 1.0 for true and 0.0 for false, so a BooleanValue can be read wherever a numeric
    * value is expected.
    */
   public double getDouble(){ return (double)getIntVal(); }

   public int getInteger(){ return getIntVal(); }

}

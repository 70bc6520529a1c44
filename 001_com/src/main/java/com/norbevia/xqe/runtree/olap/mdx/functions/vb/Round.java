/*
 * Implements the Round numeric function over blocks. execute evaluates the number block and the
 * optional decimal-places block, iterates them, and calls doRound per tuple. doRound passes on
 * error states, coerces both operands to double, asks FormatService for a result format, and
 * rounds through BigDecimal. A constant places block is read once and left out of iteration, and a
 * missing one defaults to 0. Cells left empty may get a 0.0 default, depending on the data
 * source's null behavior setting. Subclasses change only the rounding mode, through
 * getRoundingMode.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.vb;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * MDX Visual Basic Round(number[, decimalplaces]) function.  
 * Returns a Number rounded to the optionally specified number of decimal places.
 * <p>
 * Covers the following signatures:
 * <pre>
 * Round(number)
 * Round(number, decimalplaces)
 * </pre>
 * <p>
 * Behavior:<br/>
 * Proper error (#ERR) and empty (null) handling
 * <p>
 * Sample:<br/>
 * <pre>
 * Example:   Round(3.5)
 * Result:    (4)
 * 
 * Example:   Round(-4.6, 0)
 * Result:    (-5)
 * 
 * Example:   Round(4.8, 1)
 * Result:    (4.8)
 * </pre>
 * <p>
 * By default this function uses half_up rounding; subclasses may choose another
 * rounding mode through {@link #getRoundingMode()}.
 */
public class Round implements Function {
    
    private static final String ROUND_FUNCTION_NAME = "Round";
    private static final String ZERO = "zero";
    /**
     * Quote character looked for at either end of a string operand before it is parsed.
     */
    private static final String ESCAPED_SINGLE_QUOTE = "'";
    /**
     * Upper cap on the scale passed to BigDecimal.setScale; larger places requests are clamped to
     * it.
     */
    private static final int MAX_PLACES_DOUBLE_53 = 53;

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getSubjectType()
     */
    public Class<?> getSubjectType() {
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getArguments()
     */
    public Class<?>[][] getArguments() {
        // One or two numeric arguments: the number and, optionally, the decimal places.
        return new Class[][] {
            {Double.class},
            {Double.class, Double.class}
          };
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getMaxNumberOfArguments()
     */
    public int getMaxNumberOfArguments() {
        return Integer.MAX_VALUE;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getReturnType()
     */
    public Class<?> getReturnType() {
        return Double.class;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
     */
    public String getName() {
        return ROUND_FUNCTION_NAME;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#execute(java.lang.Object, com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher)
     */
    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
        int paramCount = parameterFetcher.getParameterCount();
        // getMaxNumberOfArguments is unbounded, so the limit of two parameters is enforced here.
        if (paramCount > 2) {
            throw new InterpreterException("X01517", new String[] {"1, 2", getName()});
        }
        
        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
        
        Block b1 = (Block) parameterFetcher.getParameter(0);
        b1.getValues(interpreterContext);
        
        Block b2 = null;
        
        // set default decimal place to zero giving integer value upon no decimal place
        Value paramValue2 = DataValueFactory.createDoubleValue();
        paramValue2.set(0.0D);   
        paramValue2.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);  
        // param2 keeps this zero default for one-argument calls. Below it is replaced by the
        // constant places value or by the per-tuple one.
        Object param2 = paramValue2;
        if (paramCount > 1) {
            b2 = (Block) parameterFetcher.getParameter(1);
            b2.getValues(interpreterContext);
        }
        
        Block[] wrkBlocks = null;
        // With one argument the || short-circuits before b2, which is still null, is touched. A
        // constant places block is not iterated, so each tuple then holds only the number.
        if ((paramCount == 1) || (b2.isConstant())) {
            wrkBlocks = new Block[] {b1};
        } else {
            wrkBlocks = new Block[] {b1, b2};
        }
        
        // The constant places value is fetched once and reused for every cell.
        if ((paramCount == 2) && (b2.isConstant())) {
            param2 = b2.first();
        }
        
        Block block = new Block(interpreterContext, wrkBlocks);
        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
        while (blockIter.hasNext()) {
            Object[] blockObj = (Object[]) blockIter.next();
            
            // For a varying places block, the second tuple element supplies the places for each
            // cell.
            if ((paramCount == 2) && (!b2.isConstant())) {
                param2 = blockObj[1];
            }        
            Value roundedValue = doRound(interpreterContext, blockObj[0], param2);
            block.add(blockIter, roundedValue);
        }
        
        // The data source's null.vb.math.function setting is consulted only when some output cell
        // is empty. It defaults to ZERO, and in that case a 0.0 value with the default number
        // format is installed as the block's default value.
        if (block.hasEmptyCells()) {
            NullBehavior roundNull = NullBehavior.getDataSourceNullBehavior(interpreterContext, 
                                                                        "null.vb.math.function", 
                                                                        NullBehavior.ZERO);
            if (roundNull == NullBehavior.ZERO) {
                Value v = DataValueFactory.createDoubleValue();
                v.set(0.0D);
                v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                block.setDefaultValue(v);
            }
        }
        
        return block;
    }
    
    private Value doRound(InterpreterContext interpreterContext, Object valueParam, Object placesParam) 
            throws InterpreterException {
        // if the value or places is an error then move the error from that to the returned value.
        if ((valueParam instanceof Value) && (!((Value)valueParam).isOK())) {
            // The result carries the operand's state but no number, so errors and empties flow
            // through without rounding.
            Value resultValue = DataValueFactory.createDoubleValue();
            resultValue.setState(((Value)valueParam).getState());
            return resultValue;
        } 
        // The value's state is checked first, so when both operands are bad the value's state is
        // the one returned.
        if ((placesParam != null) && (placesParam instanceof Value) && (!((Value)placesParam).isOK())) {
            Value resultValue = DataValueFactory.createDoubleValue();
            resultValue.setState(((Value)placesParam).getState());
            return resultValue;
        }       
        
        double value = coerceToDouble(interpreterContext, valueParam);
      
        // setup recording of format-ids involved
        List<FormatId> operandIds = new ArrayList<FormatId>();
        // Only a Value operand contributes a format id; a raw operand leaves the list empty when
        // it is passed to formatResult.
        if (valueParam instanceof Value) {
            operandIds.add(((Value)valueParam).getFormatId());
        }
        
        double places = 0.0d;
        if (placesParam != null) {
            places = coerceToDouble(interpreterContext, placesParam);
        }

        Value roundedValue = DataValueFactory.createDoubleValue();
        
        FormatService service = FormatService.getInstance();
        Properties externalParameters = new Properties();
        // The precision handed to the format service is places truncated toward zero, so 2.9
        // becomes "2", matching the scale that round uses.
        externalParameters.setProperty("roundingPrecision", String.valueOf((int)places));
        FormatId resultFormatId = service.formatResult(ROUND_FUNCTION_NAME, operandIds, externalParameters);
        roundedValue.setFormatId(resultFormatId);
        
        roundedValue.set(round(value, places));
        
        return roundedValue;
    }
    
    private double coerceToDouble(InterpreterContext interpreterContext, Object param) 
            throws InterpreterException {
        // String values are parsed into a Double first. That Double is not a Value, so it is
        // converted further down through getDoubleOperand.
        if (param instanceof StringValue) {
            String str = ((StringValue) param).getString();
            try {
                // quoted strings have their surrounding quotes stripped
                if ((str.trim().startsWith(ESCAPED_SINGLE_QUOTE)) || (str.trim().endsWith(ESCAPED_SINGLE_QUOTE))) {
                    // The first and last characters of the untrimmed text are dropped, so "'3.5'"
                    // parses as 3.5. The check itself uses the trimmed text and fires on a quote
                    // at either end.
                    param = Double.valueOf(str.substring(1, str.length() - 1));
                } else {
                    param = Double.valueOf(str);
                }
            } catch (Exception e) {
                throw new InterpreterException("X01490", new String[] {str, getName(), "CMP_TYPENUMERIC"}, 1, e);
            }
        }
        double retDouble = 0.0D;
        if (param instanceof Value) {
            Value v = (Value) param;
            // A null Value counts as 0.0.
            if (v.isNull()) {
                retDouble = 0.0D;
            } else {
                try {
                    retDouble = v.getDouble();
                } catch (Exception e) {
                    throw new InterpreterException("X01490", new String[] {v.getString(), getName(), "CMP_TYPENUMERIC"}, 1, e);
                }
            }
        } else {
            // Any other operand, including a Double parsed from a string above, is converted by
            // the interpreter context.
            Double d = interpreterContext.getDoubleOperand(param);
            retDouble = d;
        }
        return retDouble;
    }
    
    /**
     * This method provides an opportunity for subclasses to choose their own rounding mode.
     * 
     * @return the rounding mode
     */
    protected RoundingMode getRoundingMode() {
    	// HALF_UP rounds ties away from zero: 3.5 gives 4 and -2.5 gives -3.
    	return RoundingMode.HALF_UP;
    }

    private double round(double val, double places) throws InterpreterException {
        RoundingMode roundingMode = getRoundingMode();
        
        // Infinite and NaN values are returned as is, because BigDecimal cannot represent them.
        if (Double.isInfinite(val) || Double.isNaN(val)) {
            return val;
        } else if (Double.isInfinite(places) || Double.isNaN(places)) {
            return places;
        }
        // Negative places throw X01490 and never reach setScale with a negative scale.
        if (places < 0D) {
            throw new InterpreterException("X01490", new String[] {places + "", getName(), "CMP_TYPENUMERIC"}, 4);  //$NON-NLS-1$
        }
        if (places > MAX_PLACES_DOUBLE_53) {
            places = MAX_PLACES_DOUBLE_53;
        }
        // Building from String.valueOf keeps the short decimal form, so 2.675 rounded to two
        // places gives 2.68. The exact binary value of 2.675 lies just below it and would give
        // 2.67. The scale is places truncated to an int, so 1.7 places rounds to one decimal.
        BigDecimal bd = new BigDecimal(String.valueOf(val));
        bd = bd.setScale((int) places, roundingMode);
        return bd.doubleValue();

    }
}

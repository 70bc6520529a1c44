/*
 * Evaluates a simple CASE: argument 0 is the tested expression, followed by pairs of comparison
 * value and result, and an even count adds an ELSE result at the last index. execute compares the
 * expression with each comparison value in order and copies the result after the first equal one,
 * falling back to the ELSE or to null. The static type helpers fold the result types at indexes 2,
 * 4, … together with the last type, and isNullable reads the same positions.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class SimpleCase extends ScalarFunction
{
    /**
     * All four positions accept any type.
     */
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES};
    
    public boolean isMetadataTypeArgumentAllowed() 
    {
        return true; 
    }

    /**
     * Index of the first result; execute starts one lower, at the first comparison value.
     */
    private final static int VARIABLE_ARG_IDX = 2;

    public SimpleCase()
    {
        super("SimpleCase", ACCEPTED_TYPES, 2);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
    
    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        // oDataTypes[oDataTypes.length-1] is ELSE
        IDataType result = oDataTypes[oDataTypes.length-1];
        // With six arguments this starts from index 5 and folds in 2 and 4; with five, the last
        // index 4 is itself a result and is folded in twice.
        for (int i = VARIABLE_ARG_IDX; i < oDataTypes.length; i+=2) {
            result = DataTypeComparator.getCompatibleType(result, oDataTypes[i]);
        }
        return result;
    }

    @Override
    public void validateArgumentTypesImpl(IDataType[] fArgumentTypes)
    {
        // fArgumentTypes[fArgumentTypes.length-1] is ELSE
        IDataType result = fArgumentTypes[fArgumentTypes.length-1];
        // Each result type must be comparable to the last argument's type; otherwise the first
        // mismatch throws.
        for (int i = VARIABLE_ARG_IDX; i < fArgumentTypes.length; i+=2) {
            if (!DataTypeComparator.isComparableTo(result, fArgumentTypes[i])) {
                throw new XQERuntimeException(
                   XQEMessageKeys.PLN_IncompatibleArgumentTypes,
                   result.toString(),
                   fArgumentTypes[i].toString(),
                   this.getName().toLowerCase());
            }
        }
    }

       
    @Override
    public void execute( XDataContext context, IParameterEvaluator pEvaluator, IValue output ) throws XQERuntimeException 
    {
        int numArgs = pEvaluator.getParameterCount();
        IValue expression = null;
        int elseResultPos = -1;

        // An even count means a trailing ELSE: with 6 arguments elseResultPos is 5 and numArgs
        // drops to 5, so the loop compares indexes 1 and 3 and copies result 2 or 4.
        if ( numArgs % 2 == 0 ) {
        	elseResultPos = --numArgs;
        }

        // The tested expression is evaluated once, before the loop.
        expression = pEvaluator.getParameter( context, 0 );

		for ( int i = VARIABLE_ARG_IDX - 1 ; i < numArgs; i += 2 ) {
			IValue searchExpression = pEvaluator.getParameter( context, i );

			// Null never matches: a null comparison value is skipped, and a null expression skips
			// every pair, so the ELSE or null applies.
			if ( searchExpression.isNull() || expression.isNull() ) {
				continue;
			}

			// The first equal comparison value wins, and no later pair is evaluated.
			if ( searchExpression.compareTo( expression ) == 0 ) {
				output.copyFrom( pEvaluator.getParameter( context, i + 1 ) );
				return;
			}			
		}

		if ( elseResultPos != -1 ) {
			output.copyFrom( pEvaluator.getParameter( context, elseResultPos ) );
		} else {
			output.setNull();
		}
    }

    /**
     * With an even count the ELSE, at the last index, is checked first. The loop then visits the
     * results at 2, 4, … in the same way. With no ELSE the result is always nullable.
     */
    public boolean isNullable( boolean[] argNullable )  {
        boolean nullable = argNullable.length % 2 != 0;
        int nArgs = argNullable.length;
        int i = VARIABLE_ARG_IDX;
        if ( nArgs % 2 == 0 ) {
            // The last index is the ELSE.
            nullable = argNullable[nArgs - 1];
        }
        // Stops at the first nullable result position.
        for( ; i < nArgs && nullable == false; i += 2 ) {
            nullable = argNullable[i];
        }
    	return nullable;
    }
}

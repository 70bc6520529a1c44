/*
 * Evaluates a searched CASE: the arguments alternate condition and result, and an odd count adds
 * an ELSE result at the last index. execute tests the conditions in order and copies the result
 * paired with the first one equal to TRUE, falling back to the ELSE or to null. The static type
 * helpers fold the result-position types into one output type and reject incomparable ones.
 * isNullable reads the same positions.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class SearchedCase extends ScalarFunction
{
    /**
     * The first position accepts a single type code; result and ELSE positions accept any type.
     */
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{{51}, DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES};

    public SearchedCase()
    {
        super("SearchedCase", ACCEPTED_TYPES, 1);
    }
    
    @Override
    public boolean isMetadataTypeArgumentAllowed()
    {
    	return true;
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
    
    /**
     * Starts from the last argument type and folds in every odd index through getCompatibleType,
     * so five arguments fold index 4, then 1, then 3; with an even count the last index is itself
     * a result and is folded in twice.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) {
        // oDataTypes[oDataTypes.length-1] is ELSE
        IDataType result = oDataTypes[oDataTypes.length-1];
        for (int i = 1; i < oDataTypes.length; i+=2) {
            result = DataTypeComparator.getCompatibleType(result, oDataTypes[i]);
        }
        return result;    	
    }

    @Override
    public void validateArgumentTypesImpl(IDataType[] fArgumentTypes)
    {
        // fArgumentTypes[fArgumentTypes.length-1] is ELSE
        IDataType result = fArgumentTypes[fArgumentTypes.length-1];
        // Each result type must be comparable to the last argument's type; the first mismatch
        // throws with both type names and the lower-cased function name.
        for (int i = 1; i < fArgumentTypes.length; i+=2) {
            if (!DataTypeComparator.isComparableTo(result, fArgumentTypes[i])) {
                throw new XQERuntimeException(
                	 XQEMessageKeys.PLN_IncompatibleArgumentTypes, result.toString(), fArgumentTypes[i].toString(), this.getName().toLowerCase() );

            }
        }
    }
    
    public void execute( 
    		XDataContext context, 
    		IParameterEvaluator pEvaluator, 
    		IValue output ) throws XQERuntimeException {
    	final int nArgs = pEvaluator.getParameterCount(); 
    	int elseResultPos = -1;

    	int limitArgs = nArgs;
    	
    	// An odd count means a trailing ELSE: with 5 arguments elseResultPos becomes 4 and
    	// limitArgs 4, so the loop tests conditions 0 and 2 against results 1 and 3.
    	if ( nArgs % 2 != 0 ) { 
    		elseResultPos = --limitArgs;
    	}

    	for ( int i = 0 ; i < limitArgs; i += 2 ) {
    		IValue searchCond = pEvaluator.getParameter( context, i );
    		
    		// A null condition counts as not satisfied and the next pair is tried.
    		if ( searchCond.isNull() ) {
    			continue;
    		}

    		// Only the first condition comparing equal to TRUE wins, and no later pair is
    		// evaluated.
    		if ( searchCond.compareTo( BooleanValue.TRUE ) == 0 ) {
    			output.copyFrom( pEvaluator.getParameter( context, i + 1 ) );
    			return;
    		}
    	} 
    	
    	// No condition matched: use the ELSE when present, otherwise the result is null.
    	if ( elseResultPos != -1 ) {
    		output.copyFrom( pEvaluator.getParameter( context, elseResultPos ) );
    	}
    	else {
    		output.setNull();
    	}
    }
    
    /**
     * Only result positions count: the ELSE and the odd indexes; with no ELSE the result is always
     * nullable. Condition nullability never makes the result nullable.
     */
    public boolean isNullable( boolean[] argNullable )  {
    	boolean nullable = argNullable.length % 2 == 0;
    	int nArgs = argNullable.length;
    	if ( nArgs % 2 != 0 ) {
    		--nArgs;    		
    		nullable = argNullable[nArgs];
    	}
    	// The loop stops at the first nullable result, and does not run at all once the ELSE is
    	// nullable.
    	for( int i = 1; i < nArgs && nullable == false; i += 2 ) {
    		nullable = argNullable[i];
    	}
    	return nullable;
    }
}

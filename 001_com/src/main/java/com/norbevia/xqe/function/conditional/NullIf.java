/*
 * Returns null when its first argument compares equal to its second, and otherwise the first
 * argument's value. The result takes the first argument's type, and validateArgumentTypesImpl
 * rejects pairs of types that DataTypeComparator reports as not comparable.
 */
package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class NullIf extends ScalarFunction {
    
    public NullIf() {
        super("NullIf", ACCEPTED_TYPES);
    }
    
    public static final byte[][] ACCEPTED_TYPES = new byte[][] { DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES };
    
    @Override
    public boolean isMetadataTypeArgumentAllowed() {
        return true;
    }
    
    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    /**
     * Only the first argument's type sets the output type; the second argument decides only
     * whether the result becomes null.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) {
        return oDataTypes[0];
    }

    @Override
    public void validateArgumentTypesImpl(IDataType[] fArgumentTypes) {
        // Throws PLN_IncompatibleArgumentTypes with both type names and the lowercase function
        // name.
        if (!DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[1])) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_IncompatibleArgumentTypes, fArgumentTypes[0].toString(), 
                    fArgumentTypes[1].toString(),getName().toLowerCase());
        }
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue output) throws XQERuntimeException {
        Value parm = (Value)pEvaluator.getParameter(context, 0);
        // For NullIf(5, 5) the output is null; for NullIf(5, 6) it is set from the first argument,
        // 5.
        if (parm.compareTo(pEvaluator.getParameter(context, 1)) == 0) {
            output.setNull();
        } else {
            ((Value)output).set(parm);
        }
    }
    
    /**
     * Returns true whatever the argument nullability is, since equal arguments produce null.
     */
    @Override
    public boolean isNullable(boolean[] argNullable) {
        return true;
    }
}

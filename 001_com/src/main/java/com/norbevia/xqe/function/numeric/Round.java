/*
 * Rounds a numeric value to a given number of digits using one of four modes. The optional second
 * argument gives the precision and the optional third the mode, with 0 and mode 0 as defaults. The
 * input is copied into the output, and the chosen rounding method then changes that copy. A format
 * id records the precision used. The result type mirrors the input type, except that decimal and
 * numeric inputs with a known precision gain one digit.
 */
package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.SmallintValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Round extends NumericFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES,
        { 4, 6 },
        { 4 }
    };

    public Round()
    {
        // The third argument's meaning is defined by NumericFunction.
        super("Round", ACCEPTED_TYPES, 1);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Round.getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // With no known type for the first argument, no result type can be derived, and null is
        // returned.
        if (oDataTypes[0] == null)
        {
            return null;
        }
        // Decimal and number inputs with a known precision get one extra digit, capped at 256
        IDataType oDataType = oDataTypes[0];
        byte cclType = oDataType.getCCLTypeCode();
        if (cclType == DataTypeCode.CCLDTYPEDECIMAL || cclType == DataTypeCode.CCLDTYPENUMERIC)
        {
            // A precision of 0 leaves the type unchanged.
            if (oDataType.getPrecision() != 0)
            {
                // Example: a decimal with precision 10 and scale 2 becomes precision 11 and scale
                // 2. At precision 256 the cap keeps it at 256.
                int precision = Math.min(oDataType.getPrecision() + 1, 256);
                int scale = oDataType.getScale();
                oDataType = DataTypeFactory.getDataType(cclType, precision, scale);
            }
        }
        return oDataType;
    }

    public static IDataType getParameterType(int argNo)
    {
        // Maps the argument position to the first type code accepted there. argNo must be 0, 1 or
        // 2.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }
    private static final String ROUNDING_PRECISION = "roundingPrecision";

    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException
    {
        int nArgs = pEvaluator.getParameterCount();

        NumericValue output = (NumericValue)outputArg;

        IValue input = pEvaluator.getParameter(context, 0);

        // Only a null input is short-circuited; the output is set to null and no rounding happens.
        if (input.isNull()) {
            output.setNull();
            return;
        }

        NumericValue numberToRound = (NumericValue)input;

        int precision = 0;
        SmallintValue rndtype = DataValueFactory.createSmallintValue();
        rndtype.set(0);          //default
        if (nArgs >= 2)
            precision = ((NumericValue)pEvaluator.getParameter(context, 1)).getInteger();
        if (nArgs > 2)
            rndtype = (SmallintValue)pEvaluator.getParameter(context, 2);

        // Perform rounding on a copy
        output.set(numberToRound);
        // Modes 0 to 3 select round, roundUp, roundDown and trunc. Each mode works on the copy
        // already in output and tags it with the precision under the roundingPrecision key.
        switch (rndtype.getInteger())
        {

            case 0: output.round(precision);
                setFormatID("Round", numberToRound, output, ROUNDING_PRECISION,Integer.toString(precision));
            break;

            case 1: output.roundUp(precision);
                setFormatID("Round", numberToRound, output, ROUNDING_PRECISION,Integer.toString(precision));
            break;

            case 2: output.roundDown(precision);
                setFormatID("Round", numberToRound, output, ROUNDING_PRECISION,Integer.toString(precision));
            break;

            case 3: output.trunc(precision);
                setFormatID("Round", numberToRound, output, ROUNDING_PRECISION,Integer.toString(precision));
            break;

            // Any other mode leaves the output as the unrounded copy, with no format id set.
            default: ;
        }
    }
}

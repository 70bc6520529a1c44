/*
 * Raises each base entry to a power and keeps the results in a block shaped like the inputs.
 * execute allows at most two arguments and evaluates the base block. It then uses either the
 * exponent block or, when only one argument is given, a constant exponent of 1. A constant
 * exponent is read once and applied to every base; otherwise the base and exponent blocks are
 * iterated together. doExecute converts each operand to a double and carries null and non-OK
 * states through. It returns a formatted Value when both operands are Values, and a plain Double
 * otherwise.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IBlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;

import java.util.ArrayList;
import java.util.List;

public class Pow implements Function
{
    private static final String POW_FUNCTION_NAME  = "Pow";

    public Class<?> getSubjectType()
    {
        return null;
    }

    public Class<?>[][] getArguments()
    {
        // One declared signature of a single Double; the optional exponent is allowed because
        // getMaxNumberOfArguments returns 2.
        return new Class<?>[][] {
            new Class<?>[] { Double.class }
        };
    }

    public int getMaxNumberOfArguments()
    {
        return 2;
    }

    public Class<?> getReturnType()
    {
        return Double.class;
    }

    public String getName()
    {
        return POW_FUNCTION_NAME;
    }

    public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException
    {
        int paramCount = parameterFetcher.getParameterCount();

        // Example: Pow(x, y, z) has three parameters and is rejected here.
        if ( paramCount > 2 )
        {
            throw new InterpreterException(
                "X01517",
                new String[] { "2", getName() });
        }

        InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();

        // fetch the actual values of the (1) parameter
        Block baseParamB = (Block)parameterFetcher.getParameter(0);
        baseParamB.getValues(interpreterContext);

        // fetch the actual values of the second parameter (or default to the value of 1
        // if it's not there)
        Block expParamB = null;
        // With one argument the exponent defaults to 1, so Pow(x) returns x converted to a number,
        // since Math.pow(x, 1) is x.
        if (paramCount <= 1)
        {
            Value v = DataValueFactory.createDoubleValue();
            v.set( 1 );
            v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);

            expParamB = new Block(interpreterContext,  v);
        }
        else
        {
            expParamB = (Block)parameterFetcher.getParameter(1);
            expParamB.getValues(interpreterContext);
        }

        // When the exponent block is constant, its first value is fetched once and used for every
        // base entry, so only the base block drives the iteration.
        if (expParamB.isConstant())
        {
            Block[] wrkBlocks = new Block[] {
                baseParamB,
            };

            Block block = new Block(interpreterContext, wrkBlocks);

            IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
            Object expParam = expParamB.first();
            while (blockIter.hasNext())
            {
                Object[] blockObj = (Object[]) blockIter.next();

                Object resultValue = doExecute(parameterFetcher,  blockObj[0], expParam );

                block.add(blockIter, resultValue);
            }
            return block;
        }

        // Otherwise both blocks are iterated together: blockObj[0] is the base and blockObj[1] is
        // the exponent at the same position.
        Block[] wrkBlocks = new Block[] {
            baseParamB,
            expParamB
        };

        Block block = new Block(interpreterContext, wrkBlocks);

        IBlockIterator blockIter = Block.getBlockIterator(wrkBlocks);
        while (blockIter.hasNext())
        {
            Object[] blockObj = (Object[]) blockIter.next();

            Object resultValue = doExecute(parameterFetcher,  blockObj[0], blockObj[1] );

            block.add(blockIter, resultValue);
        }

        return block;

    }

    /**
     * Converts one base and one exponent to doubles and applies Math.pow. Null operands and non-OK
     * Values are passed through before any arithmetic.
     */
    private Object doExecute(ParameterFetcher parameterFetcher,  Object baseParam, Object expParam  )
    throws InterpreterException
    {
        // A null base, either the null reference or NullObject, is returned as is, so the result
        // stays null.
        if ( ( baseParam == NullObject.instance() ) || ( baseParam == null ) )
        {
            return baseParam;
        }
        // A null exponent returns the base unchanged and unconverted; for example, the base string
        // "3" comes back as the string "3", not as 3.0.
        if ( ( expParam == null ) || ( expParam == NullObject.instance() ) )
        {
            return baseParam;
        }

        double  base = 0;

        if ( baseParam instanceof String )
        {
            try
            {
                base = Double.parseDouble((String) baseParam);
            }
            catch (Exception e)
            {
                String paramString = ParameterFetcher.getParameterName(baseParam);
                throw new InterpreterException(
                    "X01490",
                    new String[] { paramString, getName(), "CMP_TYPENUMERIC" },
                    1,
                    e);
            }

        }
        else if ( baseParam instanceof Double )
        {
            base = (Double) baseParam;
        }
        else if ( baseParam instanceof Integer )
        {
            base = ((Integer)baseParam).doubleValue();
        }
        else if ( baseParam instanceof Value )
        {
            Value resultValue;
            Value v = (Value) baseParam;

            // Any non-OK base, including a null Value, gives an empty double value carrying that
            // state, and the exponent is never examined.
            if ( !v.isOK() )
            {
                resultValue = DataValueFactory.createDoubleValue();
                resultValue.setState(v.getState());
                return resultValue;
            }
            try
            {
                // If getDouble fails, the failure is wrapped as an InterpreterException with the
                // original exception as its cause.
                base = v.getDouble();
            }
            catch (Exception e)
            {
                String paramString = ParameterFetcher.getParameterName(baseParam);
                throw new InterpreterException(
                    "X01490",
                    new String[] { paramString, getName(), "CMP_TYPENUMERIC" },
                    1,
                    e);
            }
        }
        else
        {
            String paramString = ParameterFetcher.getParameterName(baseParam);
            throw new InterpreterException(
                      "X01490",
                      new String[] { paramString, getName(), "CMP_TYPENUMERIC" } );
        }

        double  exp = 0;

        // The exponent is converted by the same rules as the base.
        if ( expParam instanceof String )
        {
            try
            {
                exp = Double.valueOf( (String)expParam );
            }
            catch(Exception e)
            {
                String paramString = ParameterFetcher.getParameterName(expParam);
                throw new InterpreterException(
                    "X01490",
                    new String[] { paramString, getName(), "CMP_TYPENUMERIC" },
                    1,
                    e );
            }
        }
        else if ( expParam instanceof Double )
        {
            exp = (Double) expParam;
        }
        else if ( expParam instanceof Integer )
        {
            exp = ((Integer)expParam).doubleValue();
        }
        else if ( expParam instanceof Value )
        {
            Value resultValue;
            Value v = (Value) expParam;

            // A non-OK exponent (including null) gives a result with the same state
            // rather than being ignored.

            if ( !v.isOK() )
            {
                resultValue = DataValueFactory.createDoubleValue();
                resultValue.setState(v.getState());
                return resultValue;
            }
            try
            {
                exp = v.getDouble();
            }
            catch (Exception e)
            {
                String paramString = ParameterFetcher.getParameterName(expParam);
                throw new InterpreterException(
                    "X01490",
                    new String[] { paramString, getName(), "CMP_TYPENUMERIC" },
                    1,
                    e );
            }
        }
        else
        {
            String paramString = ParameterFetcher.getParameterName(expParam);
            throw new InterpreterException(
                    "X01490",
                    new String[] { paramString, getName(), "CMP_TYPENUMERIC" } );
        }

        // The result is a Value only when both operands are Values; its format comes from the
        // format service's "Power" rule applied to both operand formats. A Value base with an
        // Integer exponent gives a plain Double instead.
        if ( (baseParam instanceof Value) && (expParam instanceof Value))
        {
            Value v = DataValueFactory.createDoubleValue();
            FormatService service = FormatService.getInstance();
            List<FormatId> operandIds = new ArrayList<FormatId>();
            operandIds.add(((Value)baseParam).getFormatId());
            operandIds.add(((Value)expParam).getFormatId());
            FormatId resultFormatId = service.formatResult("Power", operandIds);
            v.setFormatId(resultFormatId);
            // Math.pow results are stored as they are; for example, a base of -8 with an exponent
            // of 0.5 gives NaN.
            v.set( Math.pow( base, exp ) );
            return v;
        }
        else
        {
            // For mixed or plain operands the result is a boxed Double with no format; for
            // example, 2 and 3 give 8.0.
            Double result = new Double( Math.pow( base, exp ) );
            return result;
        }
    }
}

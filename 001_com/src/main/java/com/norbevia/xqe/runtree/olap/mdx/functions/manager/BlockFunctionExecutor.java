/*
 * Applies a scalar function, looked up by name in the function manager, to each position of an MDX
 * value block and collects the outputs into a result block built over that block. The executor
 * also serves as the function's parameter evaluator. executeXQEScalarFunction copies each
 * position's values into currentFunctionParameters before calling execute, and the
 * IParameterEvaluator methods read from that shared array, so they reflect whichever position was
 * copied last.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpressionList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

// executes XQE Scalar function on blocks
// result of this execution is a block
public class BlockFunctionExecutor implements IParameterEvaluator {

    /**
     * Supplies the expression list's parameters, and its clock is started and stopped around each
     * scalar call.
     */
    private RuntreeParameterFetcher paramFetcher;
    private InterpreterContext interpreterContext;
    /**
     * Shared with the evaluator methods below. It is allocated on the first iteration with that
     * row's width and refilled for every later position.
     */
    private IValue[] currentFunctionParameters;
    private IDataType[] currentParameterDataTypes;
    
    protected BlockFunctionExecutor(XMdxExpressionList expressionListNode, InterpreterContext context, Object data) {
        interpreterContext = context;
        paramFetcher = new RuntreeParameterFetcher(null, expressionListNode, context, data);
    }
    
    protected Block executeXQEScalarFunction(String signature) throws InterpreterException {
        // Ceil is accepted as an alias and looked up as Ceiling.
        if ("Ceil".equalsIgnoreCase(signature)) {
            signature = "Ceiling";
        }
        IScalarFunction scalarFunction = (IScalarFunction)com.norbevia.xqe.function.FunctionManager.getFunction(signature);
        
        // An unknown function name yields null rather than an exception.
        if (scalarFunction == null) {
            return null;
        }
        
        // Only parameter 0 is fetched, so the function sees the entries of this one block. Its
        // values are evaluated before iterating.
        Block valueParamB = (Block)paramFetcher.getParameter(0);
        valueParamB.getValues(interpreterContext);
        
        Block[] wrkBlocks = { valueParamB };
        Block block = new Block(interpreterContext, wrkBlocks);  // Will hold the result of the function we are running.
        BlockIterator blockIter = new BlockIterator(wrkBlocks);
        while (blockIter.hasNext()) {
            Object[] blockObj = (Object[])blockIter.next();
            if (currentFunctionParameters == null) {
                currentFunctionParameters = new IValue[blockObj.length];
            }
            
            // Copies only as many entries as the array was first sized to, so every row is taken
            // to have the first row's width.
            System.arraycopy(blockObj, 0, currentFunctionParameters, 0, currentFunctionParameters.length);
            
            // The parameter data type array is allocated once and refilled for each iteration.
            if (currentParameterDataTypes == null) {
                currentParameterDataTypes = new IDataType[currentFunctionParameters.length];   
            }
            for (int i = 0; i < currentFunctionParameters.length; ++i) {
                currentParameterDataTypes[i] = currentFunctionParameters[i].getDataType();
            }
                
            // Get the result data type of the scalar function for these parameter types.
            IDataType outputType = scalarFunction.getResultDataType(currentParameterDataTypes);
            // A new output value is created per position, so each block entry holds its own result
            // object.
            Value outputArg = (Value)outputType.createValue();
            outputArg.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
                                       
            paramFetcher.startClock();
            // The executor passes itself as evaluator, so the function reads its arguments through
            // getParameter and getParameters below.
            scalarFunction.execute(null, this, outputArg);
            paramFetcher.stopClock();
            
            // Set the result of the block
            block.add(blockIter, outputArg);
        }
        
        return block;
    }

    @Override
    public IValue getParameter(XDataContext context, int index) {
        // Indexes into the current row; the index is not range-checked here.
        return currentFunctionParameters[index];
    }

    @Override
    public int getParameterCount() {
        return currentFunctionParameters.length;
    }

    @Override
    public String getParameterName(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isParameterLiteral(int index) {
        return false;
    }

    @Override
    public IValue[] getParameters(XDataContext context) {
        return currentFunctionParameters;
    }

    @Override
    public IDataType getParameterType(int index) {
        return currentFunctionParameters[index].getDataType();
    }

    @Override
    public IDataSource getDataSource() {
        // No data source is offered to functions run this way.
        return null;
    }

    @Override
    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        throw new UnsupportedOperationException();
    }
    

    
}

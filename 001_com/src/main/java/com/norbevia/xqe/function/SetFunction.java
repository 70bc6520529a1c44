/*
 * Base class for aggregate functions, whose running values for each group live in an
 * ISetFunctionState supplied by the caller. This class holds only settings shared by every group:
 * the distinct flag and a value comparator. The result type is taken unchanged from the first
 * argument type. For each group the caller pushes rows in through iterate, can take them back out
 * through remove, reads the value with getResult and ends with terminate. Each of these forwards
 * straight to the state object, which does the actual accumulation.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * A SetFunction is an aggregate function which returns a single result for a
 * grouping of values.
 * 
 * State associated with the set function is held in an ISetFunctionState
 * object; iterate, remove, getResult and terminate delegate to that state.
 */
public abstract class SetFunction extends Function implements ISetFunction
{

    /**
     * This class only stores the flag, which stays false until setDistinct is called.
     */
    private boolean distinct;

    /**
     * Null until setComparator or getOrCreateComparator assigns a comparator.
     */
    private ValueComparator comparator;

    public SetFunction(String fName,
                       byte[][] fArgumentTypes,
                       boolean fIsSharedFunction) {
        super(fName, fName, fArgumentTypes, fIsSharedFunction);
    }

    public SetFunction(String fName,
                          IDataType[] fArgumentTypes,
                          boolean fIsSharedFunction,
                          int fVariableStartIdx) {
        super(fName, fName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
    }
    
    public SetFunction(String fName,
                       String fSyntacticName,
                       byte[][] fArgumentTypes,
                       boolean fIsSharedFunction) {
        super(fName, fSyntacticName, fArgumentTypes, fIsSharedFunction);
    }

    public SetFunction(String fName,
                       byte[][] fArgumentTypes,
                       boolean fIsSharedFunction,
                       int fVariableStartIdx) {
        super(fName, fName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
    }

    public SetFunction(String fName,
                       String fSyntacticName,
                       byte[][] fArgumentTypes,
                       boolean fIsSharedFunction,
                       int fVariableStartIdx) {
        super(fName, fSyntacticName, fArgumentTypes, 
              fIsSharedFunction, fVariableStartIdx);
    }
    
    
    /**
     * Returns true, so metadata-typed arguments are allowed for every set function unless a
     * subclass overrides this.
     */
    public boolean isMetadataTypeArgumentAllowed()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.IFunction#getResultDataTypeImpl(IDataType[])
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    /**
     * The result type is the first argument's type, so an aggregate over an integer argument
     * reports an integer result. An empty array throws ArrayIndexOutOfBoundsException, so at least
     * one argument type must be passed.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return oDataTypes[0];
    }

    /**
     * Set whether distinct or not.
     * 
     * @param isDistinct
     *            The distinct to set.
     */
    public void setDistinct(boolean isDistinct) {
        distinct = isDistinct;
    }

    /**
     * @return Returns the distinct.
     */
    public boolean isDistinct() {
        return distinct;
    }
    
    public void setComparator(ValueComparator aComparator) {
        comparator = aComparator;
    }
    
    public ValueComparator getComparator() {
        return comparator;
    }
    
    /**
     * Creates and stores a default ValueComparator on the first call, so later calls and
     * getComparator return that same instance. After setComparator(null), the next call creates a
     * fresh comparator.
     */
    public ValueComparator getOrCreateComparator() {
    	if (comparator == null) 
    		comparator = new ValueComparator();
        return comparator;
	}

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.IFunction#isAggregate()
     */
    public boolean isAggregate() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.IFunction#isTwoPass()
     */
    public boolean isTwoPass() {
        // Reports single-pass evaluation; a subclass that needs a second pass over the rows must
        // override this.
        return false;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.ISetFunction#iterate(
     * com.norbevia.xqe.runtree.XDataContext, 
     * com.norbevia.xqe.function.ISetFunctionState, 
     * com.norbevia.xqe.function.IParameterEvaluator)
     */
    public void iterate(XDataContext context,
                        ISetFunctionState aggregateState,
                        IParameterEvaluator pEvaluator) {
        // This method does no work itself: because the running values sit in the state object, the
        // same function object can be used with separate state objects for separate groups.
        aggregateState.iterate(context, pEvaluator);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.ISetFunction#remove(
     * com.norbevia.xqe.runtree.XDataContext, 
     * com.norbevia.xqe.function.ISetFunctionState, 
     * com.norbevia.xqe.function.IParameterEvaluator)
     */
    public void remove(XDataContext context,
                       ISetFunctionState aggregateState,
                       IParameterEvaluator pEvaluator) {
        // Counterpart of iterate that takes a row's contribution back out of the state; the state
        // handles this entirely.
        aggregateState.remove(context, pEvaluator);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.ISetFunction#getResult(
     * com.norbevia.xqe.runtree.XDataContext, 
     * com.norbevia.xqe.function.ISetFunctionState, 
     * com.norbevia.xqe.data.values.IValue)
     */
    public void getResult(XDataContext context,
                          ISetFunctionState aggregateState,
                          IValue result) {
        // The result is written into the IValue the caller passes in rather than returned, so the
        // caller supplies and owns the output object.
        aggregateState.getResult(context, result);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.ISetFunction#terminate(
     * com.norbevia.xqe.runtree.XDataContext, 
     * com.norbevia.xqe.function.ISetFunctionState)
     */
    public void terminate(XDataContext context,
                          ISetFunctionState aggregateState) {
        // Lets the state release whatever it holds once the group's result has been read.
        aggregateState.terminate(context);
    }

}

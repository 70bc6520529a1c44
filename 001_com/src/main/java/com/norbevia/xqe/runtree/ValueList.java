/*
 * Serves a parameter-evaluator view straight from the list contents: counts, values and types are
 * read from the list elements. The evaluation context is ignored, names are fixed, and no data
 * source is reported.
 */
package com.norbevia.xqe.runtree;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.IParameterEvaluator;

import java.util.ArrayList;

/**
 * Exposes a list of values in the form of parameter evaluator, so that it can be used
 * directly as an argument to a function.
 */
public class ValueList extends ArrayList<IValue> implements IParameterEvaluator {
    static final long serialVersionUID = -1;
    public ValueList() {
        super();
    }
    public ValueList(IValue value) {
        super();
        add(value);
    }

    public int getParameterCount() {
        return this.size();
    }

    /**
     * Ignores the context and returns the stored value; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public IValue getParameter(XDataContext context, int index) {
        return this.get(index);
    }

    /**
     * Builds a new array on each call, so changing the array does not alter the list.
     */
    public IValue[] getParameters(XDataContext context) {
        IValue[] pValues = new IValue[this.size()];
        for (int i = 0; i < this.size(); i++) {
            pValues[i] = getParameter(context, i);
        }
        return pValues;
    }

    public String getParameterName(int index) {
        return "undefined";
    }

    /**
     * Reads the type from the stored value, so a null element fails here.
     */
    public IDataType getParameterType(int index) {
        return this.get(index).getDataType();
    }

    public boolean isParameterLiteral(int index) {
        return false;
    }

    public IDataSource getDataSource() {
        return null;
    }
    
    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        throw new UnsupportedOperationException();
    }
}

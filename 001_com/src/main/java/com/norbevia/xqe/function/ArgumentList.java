package com.norbevia.xqe.function;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Wraps a list of values as a parameter evaluator.
 *
 */
public class ArgumentList
        implements IParameterEvaluator {

	/**
	 * Parameter evaluator over a fixed array of already evaluated values; the context argument is
	 * ignored throughout.
	 */
	static final long serialVersionUID = -1L;
    private Value[] argList;
    private String[] nameList;

    /**
     * Defaults to ERROR until setOnErrorPolicy is called.
     */
    private SQLAbstractFunction.OnErrorPolicy onErrorPolicy = SQLAbstractFunction.OnErrorPolicy.ERROR;

    public ArgumentList() {
    }

    /**
     * The array is kept by reference, not copied, so later changes by the caller are visible here.
     */
    public ArgumentList(Value[] aList) {
        this.argList = aList;
    }

    public void set(Value[] aList) {
        this.argList = aList;
    }

    public void setNames(String[] names) {
        this.nameList = names;
    }

    /**
     * Return the paramater count
     */
    public int getParameterCount() {
        // Throws NullPointerException if neither the constructor with a list nor set was called.
        return argList.length;
    }
    
    /**
     * Return the paramater by index.
     */
    public IValue getParameter(XDataContext context, int index) {
        return argList[index];
    }

    /**
     * Return the paramaters.
     */
    public IValue[] getParameters(XDataContext context) {
        IValue []pValues = new IValue[argList.length];
        for (int i = 0; i < argList.length; i++) {
          pValues[i] = this.getParameter(context, i);
        }
        return pValues;
    }

    /**
     * return the parameter name
     */
    public String getParameterName(int index) {
        // Names are optional; calling this before setNames throws NullPointerException.
        return nameList[index];
    }
     
    /**
     * Return true if the parameter is a literal.  For arg list this is
     * always false.
     */
    public boolean isParameterLiteral(int index) {
        return false;
    }

    /**
     * Return the IDataType of an index argument.
     */
    public IDataType getParameterType(int index) {
        return argList[index].getDataType();
    }

    /**
     * Return the table data source that defines the columns of a macro's table 
     * parameter.  For arg list this is always null.
     */
    public IDataSource getDataSource() {
        return null;
    }

    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
        return this.onErrorPolicy ;
    }

    public void setOnErrorPolicy(SQLAbstractFunction.OnErrorPolicy oep) {
        this.onErrorPolicy = oep;
    }
}

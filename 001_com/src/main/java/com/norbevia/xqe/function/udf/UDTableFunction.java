package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.TableFunction;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * This class provides an XQE table function skeleton and can be overridden
 * to create a User Defined Table Function
 * 
 */
public abstract class UDTableFunction  
	extends TableFunction
	implements IUDTableFunction
{
	/**
	 * All user-defined function classes here share this serial version value.
	 */
	static final long serialVersionUID = 539883639050706431L;

	private String[] argumentNames;

	protected RowType resultType;
          
    private boolean callOnNullInput;

	/**
     * Construct an instance of this user defined table function given the fully-qualified name for the function and the
     * datatypes for each of the arguments.
     * 
     * @param fName fully-qualified name for the function
     * @param udfArgumentTypes IDataType array containing the argument types
     */
	public UDTableFunction(
	    String fName,
        IDataType[] udfArgumentTypes
	    )
	{
        super(fName, udfArgumentTypes);
	}

    /**
     * Only this constructor reads callOnNullInput from the definition; the other constructors
     * leave it false until setCallOnNullInput is called.
     */
    public UDTableFunction(SQLCreateFunction ast)
    {
        super(ast.getFunctionName(), ast.getArgumentTypes(), ast.getVariableStartIdx());
        // The declared data type must be a RowType, otherwise the cast throws ClassCastException
        // at construction.
        this.resultType = (RowType)ast.getDataType();
        this.argumentNames = ast.getArgumentNames();
        this.callOnNullInput = ast.callOnNullInput();
    }

	public UDTableFunction(
	    String fName,
	    SQLQueryNode query,
	    IDataType theResultType,
        IDataType[] udfArgumentTypes,
        String[] fArgumentNames)
    {
        // resultType is cast without a check; passing a non-row type fails here rather than at
        // execution.
        super(fName, udfArgumentTypes);
        
        this.resultType = (RowType) theResultType;
        this.argumentNames = fArgumentNames;
    }

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.function.IUDTableFunction#execute(XDataContext, IParameterEvaluator, IRowsetInfo)
	 */
	public abstract ITabularResultSet execute(
            XDataContext context,
			IParameterEvaluator pEvaluator,
			IRowsetInfo rowsetInfo);

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.function.IFunction#getResultType()
	 */
	public IDataType getResultType()
	{
        return resultType;
	}

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.AbstractFunction#getResultDataType(com.norbevia.xqe.ast.sql.SQLTableFunction)
     */
    public IDataType getResultDataType(SQLTableFunction f)
    {
        // The result type is fixed by the definition, so the call site and input types do not
        // affect it.
        return resultType;
    }
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.TableFunction#getResultDataTypeImpl(com.norbevia.xqe.data.types.IDataType[])
     */
    public IDataType getResultDataTypeImpl(IDataType[] inputs)
    {
        return resultType;
    }
    
    public String[] getArgumentNames()
    {
        return this.argumentNames;
    }
    
    public boolean callOnNullInput()
    {
        return this.callOnNullInput;
    }
    
    
    public void setCallOnNullInput(boolean indicator)
    {
        this.callOnNullInput = indicator;
    }

    /**
     * Table functions defined here have no jar, class or method to report; subclasses backed by
     * Java code must override these.
     */
    public String getJarName()
    {
        throw new UnsupportedOperationException();
    }

    public String getClassName()
    {
        throw new UnsupportedOperationException();
    }

    public String getMethodName()
    {
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.function.IUDFunction#isUDFunction()
     */
    public boolean isUDFunction()
    {
        return true;
    }
}

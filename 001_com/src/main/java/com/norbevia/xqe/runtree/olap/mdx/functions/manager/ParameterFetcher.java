package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import java.util.Arrays;

import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Interpreter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

/**
 * The parameter fetcher handles the details of asking the interpreter to compute all the
 * arguments of a function. Normally, there will be one instance per function instance. 
 */
public class ParameterFetcher
{
	private static final String COMMA_SPACE = ", ";
	private Function function;
	private SimpleNode node;	// A FunctionNode is a SimpleNode
	private Interpreter interpreter;
	private InterpreterContext interpreterContext;
	private Object data;
	
	// Parameter cache; cleared whenever a context frame is pushed or popped.
	protected Object[] parameters;
	protected boolean[] fetched;
	
	// Code for timing and obtaining cumulative time
	private long cumulativeTime;
	private long clockStartTime;
	
	/**
	 * Constructor. Defines information necessary to get a parameter (there's a one-to-one relationship between
	 * a particular function and it's parameter fetcher.
	 * @param fn The function.
	 * @param n The AST for the function.
	 * @param i The Interpreter to use.
	 * @param ic The context for the Interpreter.
	 * @param d The data object representing the function input.
	 */
	protected ParameterFetcher(Function fn, SimpleNode n, Interpreter i, InterpreterContext ic, Object d)
	{
		function = fn;
		interpreter = i;
		interpreterContext = ic;
		node = n;
		data = d;
	}
	
	/**
	 * Returns the number of parameters defined by the function.
	 */
	public int getParameterCount() 
	{ 
		if (node == null)
			return 0;		
		return node.jjtGetNumChildren(); 
	}
	
	public Object getParameterDefinition(int index) {return node.jjtGetChild(index); }
	
	protected static class NullPlaceHolder { }
	
	/**
	 * Primary "fetch" method. This evaluates a parameter expression.
	 * @param index The index of the parameter to fetch.
	 * @param d The data object (it may be the same as the one passed into the constructor, but it may not)
	 * @param useParamCache If true, use (or fill) the parameter cache.
	 * @throws InterpreterException
	 */
	public Object getParameter(int index, Object d, boolean useParamCache) throws InterpreterException 
	{
		Object result = null;
		stopClock();
		int paramCount = getParameterCount();
		// Valid indexes run from 0 to one less than the child count, so a null node (count 0)
		// rejects every index before node is used below.
		if (index >= paramCount || index < 0) {
			throw new InterpreterException("X01517",
					new String[] {"> " + paramCount, function.getName()});
		}
		else {
			// The cache arrays are sized on first use and dropped by pushContext and popContext,
			// so they are rebuilt at the child count of the current frame.
			if (parameters == null) {
				parameters = new Object[paramCount];
				fetched = new boolean[paramCount];
			}
			else if (fetched == null) {
				// Preset parameter values count as already fetched.
				fetched = new boolean[paramCount];
				Arrays.fill(fetched, true);
			}
			// With useParamCache false the expression is evaluated again even if cached, and the
			// new result replaces the cached one.
			if (fetched[index] && useParamCache)
				result = parameters[index];
			else {
				// The node reads this parameter object to learn which child to evaluate; it must
				// be set before accept is called.
				node.setParameterObject("parameterToFetch", new Integer(index));
				// A NullPlaceHolder marks an evaluation with no data, so null is passed to the
				// interpreter instead of the marker itself.
				if (d instanceof NullPlaceHolder) {
					result = node.accept(interpreter, null);
				}
				else {
					result = node.accept(interpreter, d);
				}
				parameters[index] = result;
				fetched[index] = true;
				result = parameters[index];
			}
		}
		// Timing excludes the span spent inside this method: the clock stops on entry and restarts
		// just before returning.
		startClock();
		return result;
	}
	
	/**
	 * Gets the parameter at the specified index, starting at 0.
	 * Fetching the parameter will evaluate the children of this FunctionNode
	 * at the specified index.
	 * @param index	the index of the parameter
	 * @param d The data object to pass through to the actual parameter evaluation
	 * @return	an object of the data type of the parameter
	 */
	public Object getParameter(int index, Object d) throws InterpreterException 
	{
		return getParameter(index, d, true);
	}
	
	/**
	 * Gets the parameter at the specified index, starting at 0.
	 * Fetching the parameter will evaluate the children of this FunctionNode
	 * at the specified index. This method attempts to cast the parameter to the
	 * specified class.
	 * @param index	the index of the parameter
	 * @return	an object of the data type of the parameter
	 */
	public Object getParameter(int index, Class<?> cl) throws InterpreterException 
	{
		Object param = getParameter(index, data, true);
		try {
			return Caster.cast(param, cl, interpreterContext);
		} catch (InterpreterException e) {
			// The name of the uncast value is put in the message so the error shows what the
			// argument was.
			String paramName = getParameterName(param);
			throw new InterpreterException("X01490", new String[] {paramName, getFunction().getName(), cl.getSimpleName()}, e);
		}
	}

	/**
	 * Gets a parameter that doesn't depend on the data item or tuple in the current context.
	 */
	public Object getParameterWithoutData(int index) throws InterpreterException {
		// A fresh placeholder goes through the shared path, but the cached result for this index
		// is still returned if one exists.
		return getParameter(index, new NullPlaceHolder(), true);
	}
	
	/**
	 * Gets the parameter at the specified index, starting at 0.
	 * Fetching the parameter will evaluate the children of this FunctionNode
	 * at the specified index. This method passes the data object already
	 * stored in this class to the actual parameter evaluation method.
	 * @param index	the index of the parameter
	 * @return	an object of the data type of the parameter
	 */
	public Object getParameter(int index) throws InterpreterException 
	{
		return getParameter(index, data, true);
	}
	
	/**
	 * Gets the parameter at the specified index, starting at 0.
	 * Fetching the parameter will evaluate the children of this FunctionNode
	 * at the specified index. This method passes the data object already
	 * stored in this class to the actual parameter evaluation method.
	 * @param index	the index of the parameter
	 * @return	an object of the data type of the parameter
	 */
	public Object getParameter(int index, boolean useParamCache) throws InterpreterException 
	{
		return getParameter(index, data, useParamCache);
	}
	
	/**
	 * Gets the name of an object used as a parameter.
	 * <p>Objects can be one of the following data types: <code>Double</code>, <code>Integer</code>,
	 * <code>String</code>, <code>ILevel</code>, <code>IHierarchy</code>, <code>IDimension</code>,
	 * <code>IMember</code>, <code>Tuple</code>, <code>Set</code>.
	 * @param o	The object to determine the name of.
	 */
	public static String getParameterName(Object o) throws InterpreterException
	{
		if (o == null)
			return "";
		// The check is on ILevel but the cast is to Level, so another ILevel implementation throws
		// ClassCastException here.
		if (o instanceof ILevel) 
			return ((Level) o).getUniqueName();
		// Arrays are joined with ", ", so levels A and B give "A, B"; an empty array throws
		// ArrayIndexOutOfBoundsException at index 0.
		if (o instanceof ILevel[]) {
			ILevel[] levels = (ILevel[]) o;
			String result = levels[0].getUniqueName();
			for (int i = 1; i < levels.length; i++)
				result += COMMA_SPACE + levels[i].getUniqueName();
			return result;
		}
		if (o instanceof Integer)
			return ((Integer) o).toString();
		if (o instanceof Double)
			return ((Double) o).toString();
		if (o instanceof String)
			return (String) o;
		if (o instanceof String[]) {
			String[] strings = (String[]) o;
			String result = strings[0];
			for (int i = 1; i < strings.length; i++)
				result += COMMA_SPACE + strings[i];
			return result;
		}
		if (o instanceof IHierarchy)
			return ((IHierarchy) o).getUniqueName();
		if (o instanceof IHierarchy[]) {
			IHierarchy[] hiers = (IHierarchy[]) o;
			String result = hiers[0].getUniqueName();
			for (int i = 1; i < hiers.length; i++)
				result += COMMA_SPACE + hiers[i].getUniqueName();
			return result;
		}
		// The check is on IDimension but the cast is to Dimension, as with levels above.
		if (o instanceof IDimension)
			return ((Dimension) o).getUniqueName();
		if (o instanceof IDimension[]) {
			IDimension[] dims = (IDimension[]) o;
			String result = dims[0].getUniqueName();
			for (int i = 1; i < dims.length; i++)
				result += COMMA_SPACE + dims[i].getUniqueName();
			return result;
		}

		if (o instanceof IMember)
			return ((IMember) o).getUniqueName();
		if (o instanceof IMember[]) {	// need to make sure we don't create strings that are exorbitantly long
			IMember[] mems = (IMember[]) o;
			// Only a single member is named; longer arrays give just the class simple name, which
			// keeps messages short.
			if (mems.length == 1)
				return mems[0].getUniqueName();
			else
				return o.getClass().getSimpleName();
		}
		
		if (o instanceof Tuple || o instanceof Tuple[])
			return Tuple.class.getSimpleName();
		if (o instanceof Set || o instanceof Set[])
			return Set.class.getSimpleName();
		
		if (o instanceof NullObject)
			return "Null";
		
		if (o instanceof AbstractResultSet)
			return "";	// can't find a string equivalent of a ResultSet
		
		if (o instanceof TupleValue || o instanceof TupleValue[])
			return "";	// TupleValue is not a standard return type for functions, and may
						// come up arbitrarily in certain shorthand notations
		
		if (o instanceof Value) {
			return ((Value) o).toString();
		}
		
		// Unknown types, like result sets and tuple values above, give an empty name rather than
		// an exception.
		return "";	// for all unknown objects
	}
	
	/**
	 * Returns the InterpreterContext that the ParameterFetcher is using.
	 */
	public InterpreterContext getInterpreterContext() {
		return interpreterContext;
	}
	
	/**
	 * Returns the Function that the ParameterFetcher is associated with.
	 */
	public Function getFunction() {
		return function;
	}
	
	/**
	 * Push a context frame. Tell the interpreter context.
	 * 
	 * @throws InterpreterException 
	 */
	public void pushContext(Set s) throws InterpreterException {
		// Any cached argument was computed in the old frame, so the cache is dropped before the
		// frame changes.
		parameters = null;
		fetched = null;
		interpreterContext.pushContext(s);
	}
	
	/**
	 * Pop a context frame. Tell the interpreter context.
	 */
	public void popContext() {
		parameters = null;
		fetched = null;
		interpreterContext.popContext();
	}
	
	/**
	 * Called any time the tree enters code that may be creating contexts.
	 */
	public void startClock() {
		clockStartTime = System.currentTimeMillis();
	}
	
	/**
	 * Called before parameters are accessed.
	 */
	public void stopClock() {
		// This adds the time since the last startClock; if startClock has never run, the start
		// time is 0 and the first call adds the whole current epoch time.
		cumulativeTime += (System.currentTimeMillis() - clockStartTime);
	}
	
	/**
	 * Returns the time spent not in ParameterFetcher.
	 */
	public long getCumulativeTime() {
		return cumulativeTime;
	}
	
}

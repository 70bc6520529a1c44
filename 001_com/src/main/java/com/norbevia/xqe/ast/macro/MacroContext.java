package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.util.LinkedStack;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-expansion state: parameter access, owner, nesting depth, execution trace and a stack of
 * variable scopes.
 */
public final class MacroContext {
	
	private MacroExpander expander; // Used to locate macros.
    private ParameterAccessCoordinator pac; // Used to get parameters.
    private Object macroOwner;  // The top level owner of the expansion.
    private IPlanningEnvironment env;
    private int macroNestedLevel = 0;
    /**
     * Limits trace indentation; deeper levels print their depth number instead of more indent.
     */
    public static final int MAX_NESTED_LEVELS = 10;

    // A variable symbol table holds the actual variable names and their values.
    private class VariableSymbolTable
    {
        // The symbols (variable <-> value mapping).
        private HashMap<String, IValue> symbols =
                new HashMap<String, IValue>();

        public IValue get(String varName) {
            return symbols.get(varName);
        }
        /**
         * Returns the previous value for the name, or null if there was none.
         */
        public IValue put(String varName, IValue val) {
            return symbols.put(varName, val);
        }
        public boolean containsKey(String varName) {
            return symbols.containsKey(varName);
        }
    }

    // A stack of scoped symbol tables.
    private LinkedStack<VariableSymbolTable> scopedVariables;
    
    
    // Macro expression execution trace
    private StringBuilder execTrace = null;
    private int traceExecDepth = 0;
    // Trace white space
    private static String traceWhiteSpace = "    ";
    // Start the expression execution trace
    public void traceStart()
    {
        // A new trace discards any earlier unfinished trace.
        execTrace = new StringBuilder();
        
        traceExecDepth = 0;
    }
    // Stop the expression execution trace
    public String traceEnd()
    {
        // Returns the collected text once and switches tracing off.
        if (execTrace == null) {
            return null;
        }
        String res =  execTrace.toString();
        execTrace = null;
        return res;
    }
    // Check if the trace is on
    public boolean traceIsOn()
    {
        return (execTrace != null);
    }
    
    // Add a string to the trace
    public void trace(String msg)
    {
        // Must only be called while tracing is on, since execTrace is otherwise null. With depth
        // 12 and a maximum of 10, ten indents are written followed by "12 ".
        int md = Math.min(traceExecDepth, MAX_NESTED_LEVELS);
        for (int i=0; i < md; i++) {
            execTrace.append(traceWhiteSpace);
        }
        if (md < traceExecDepth) {
            execTrace.append(String.valueOf(traceExecDepth)).append(" ");
        }
        execTrace.append(msg).append('\n');
    }
    
    // Add entering a node trace
    public void traceEnter()
    {
        traceExecDepth++;
    }
        
    // Add exiting a node to the trace
    public void traceExit()
    {
        // Must pair with traceEnter, or later indentation drifts.
        traceExecDepth--;
    }

	/**
	 * Construct.
	 * @param thePac The Parameter Access Coordinator.
	 * @param theExpander The macro expander.
	 * @param owner The macro owner.
	 * @param planEnv The planning environment.
	 */
	public MacroContext(ParameterAccessCoordinator thePac, MacroExpander theExpander, Object owner, IPlanningEnvironment planEnv)
	{
		this.expander = theExpander;
		this.pac = thePac;
		this.macroOwner = owner;
		this.env = planEnv;
		scopedVariables = new LinkedStack<VariableSymbolTable>();
	}



	/**
	 * @return Returns the Macro Expander.
	 */
	public MacroExpander getExpander()
	{
		return expander;
	}

	/**
	 * @return The nested macro level.
	 */
	public int getMacroNestedLevel()
	{
		return macroNestedLevel;
	}

	/**
	 * Increments the nested macro level.
	 */
	public void incrementMacroNestedLevel()
	{
		this.macroNestedLevel++;
	}

	
    public void decrementMacroNestedLevel()
    {
        this.macroNestedLevel--;
    }
	/**
	 * @return Returns the Parameter Access Coordinator.
	 */
	public ParameterAccessCoordinator getPAC()
	{
		return pac;
	}
	
	public Object getOwner() {
		return macroOwner;
	}
	/**
	 * Release member objects.
	 */
	public void release()
	{
		// Owner, environment and variables are kept; only the expander and coordinator are
		// dropped.
		this.expander = null;
		this.pac = null;
	}

    /**
     * Enter scope.
     */
    public void enterScope() {
        VariableSymbolTable pmaps = new VariableSymbolTable();
        scopedVariables.push(pmaps);
    }
    
    /**
     * Exit scope.
     */
    public void exitScope() {
        // Must pair with enterScope; variables set in the scope are discarded with it.
        scopedVariables.pop();
    }

    /**
     * Create or update variable in the current scope
     * @param varName Variable name
     * @param val Variable value
     */
    public void setVariable(String varName, IValue val)
    {
        // Undefined markers are stored but left out of the trace.
        if (traceIsOn() && !(val instanceof MXUndefined)) {
            String msg = varName + " = ";
            if (val == null) {
                msg += "null";
            } else {
                msg += val.toString();
            }
            trace(msg);
        }
        // Writes only to the innermost scope, so an outer variable of the same name is shadowed,
        // not changed. Needs at least one open scope.
        scopedVariables.peek().put(varName, val);
    }
    
    /**
     * Create or update variable in the current scope but
     * without tracing
     * @param varName Variable name
     * @param val Variable value
     */
    public void setVariableNoTrace(String varName, IValue val)
    {
        scopedVariables.peek().put(varName, val);
    }
    /**
     * Check if variable is defined in the current scope
     * @param varName Variable name
     */
    public boolean isDefinedInCurrentBlock(String varName) {
        // Unlike isDefined, a name mapped to null counts as defined here.
        return scopedVariables.peek().containsKey(varName);
    }

    /**
     * Check if variable is defined in this or ancestral scope
     * @param varName Variable name
     */
    public boolean isDefined(String varName)
    {
        Iterator<VariableSymbolTable> iter = scopedVariables.iterator();
        while (iter.hasNext()) {
            VariableSymbolTable symbolTable = iter.next();
            IValue val= symbolTable.get(varName);
            // A name bound to null counts as undefined, and the search goes on to outer scopes.
            if (val != null) {
                return true;
            }
        }
        return false;
    }
    
	/**
	   * Finds a variable symbol.
	   * Does a nested seach in the symbol tables starting from the top of the stack.
	   * @param varName The name
	   * @return The symbol, null if not found.
	   */
	public IValue getVariable(String varName)
	{
	    // Searches from the innermost scope outward, so the nearest binding wins.
	    Iterator<VariableSymbolTable> iter = scopedVariables.iterator();
        while (iter.hasNext()) {
            VariableSymbolTable symbolTable = iter.next();
            IValue val = symbolTable.get(varName);
            if (val != null) {
                return val;
            }
        }
        return null;
    }
	 
   /**
    * Always throws; it never returns normally.
    */
   public static void throwMacroExceptionReferenceNotFound(MXNode mxn, 
														String varName) {
		final String msg = "ReferenceError: '"+ varName +"' is not defined";
		MacroException me = new MacroException(msg);
		StackTraceElement ste = new StackTraceElement(mxn.getNodeTypeName(), mxn.getTraceName(),
											"file", mxn.getBeginLine());
		me.addMacroStackTraceElement(ste);
		throw me;
    }

	public IPlanningEnvironment getPlanningEnvironment() {
		return env; 
	}
}

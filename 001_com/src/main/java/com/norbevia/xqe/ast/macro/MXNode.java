/*
 * Base class for evaluated macro nodes: subclasses supply executeImpl, and execute wraps it with
 * optional tracing and with re-expansion of results that are themselves macros. Function,
 * parameter and parameter-map-entry results whose text MacroExpander.isMacro accepts are expanded
 * again through the macro context's expander. The context's nesting counter limits that expansion
 * to a depth of 10. As an IParameterEvaluator, a node's parameters are its children, each
 * evaluated on demand through execute. Nodes also carry a lazily created property map and the
 * begin and end positions of their source token, which the trace and MacroException stack elements
 * report.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.macro.parser.Token;
import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class MXNode extends XQEBaseQueryNode implements IParameterEvaluator
{
    // property names
    public final static String PROP_KEY = "key";
    public final static String PROP_VALUE = "value";

    private Map<String, Object> properties;

    protected final static String STRING_RESULT = "result";

    // position of the node in the macro text
    private int beginLine;
    private int beginColumn;
    private int endLine;
    private int endColumn;

    /**
     * Returns 0 here; subclasses return their MXNodeTypeEnum constant, and execute compares
     * against those constants, so a subclass that keeps 0 never has its result re-expanded.
     */
    @Override
    public int getType()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return this.getNodeTypeName();
    }

    /**
     * Order is fixed: trace line and traceEnter, then executeImpl, then traceExit, then
     * re-expansion, so trace indentation mirrors node nesting and re-expansion is not inside the
     * traced span.
     */
    IValue execute(XDataContext context)
    {
        MacroContext mc = context.getMacroContext();
        if (mc.traceIsOn())
        {
            StringBuilder msg = new StringBuilder();
            msg.append("(").append(this.getBeginLine()).append(":").append(this.getBeginColumn()).append(") ").append(this.getNodeTypeName()); 
            
            if (this instanceof MXVariableArrayEntry)
            	msg.append(":").append(((MXVariableArrayEntry) this).getName());
            else if (this instanceof MXVariable)
            	msg.append(":").append(((MXVariable) this).getName());
            else if (this instanceof MXParameter)
            	msg.append(":").append(this.getTraceName());
            else if (this instanceof MXParameterArray)
            	msg.append(":").append(((MXParameterArray) this ).getName());
            else if (this instanceof MXParameterMapRef)
            	msg.append(":").append(((MXParameterMapRef) this ).getMapName());
            else if (this instanceof MXParameterMapEntry)
            	msg.append(":").append(((MXParameterMapEntry) this ).getMapName());
            else if (this instanceof MXParameterMapEntryArray)
            	msg.append(":").append(((MXParameterMapEntryArray) this ).getMapName());
            else if (this instanceof MXFunction)
            	msg.append(":").append(((MXFunction) this).getName());
            
            mc.trace(msg.toString());
        	mc.traceEnter(); 
        }
        IValue res = executeImpl(context);
        if (mc.traceIsOn())
        {
        	mc.traceExit();
            // Only a non-null result is written to the trace, quoted after an arrow.
            if (res != null)
                mc.trace("==>\"" + res.toString() + "\"");
        }
    	if( 
			(this.getType() == MXNodeTypeEnum.MXFUNCTION ||
            this.getType() == MXNodeTypeEnum.MXPARAMETER ||
			this.getType() == MXNodeTypeEnum.MXPARAMETERMAPENTRY )
		  )
        {
        	if  (MacroExpander.isMacro( res.toString()))
        	{
    			String fileTxt = "file"; // placeholder, no file name available
    	    	// The counter is raised before the check, so with 10 expansions already open the
    	    	// next one makes it 11 and throws with this node's location.
    	    	mc.incrementMacroNestedLevel();
    	    	if (mc.getMacroNestedLevel() > 10)
    	    	{
		    		MacroException me = new MacroException( "MacroException - exceeded the maximum macro nesting depth of 10\nMacro to expand:\n" + res.toString() );  
		    		StackTraceElement ste = new StackTraceElement(this.getNodeTypeName(), this.getTraceName(), fileTxt, this.getBeginLine());
					me.addMacroStackTraceElement(ste);
		    		throw me;
		    	}
    	    	try	
    			{
    	    		MacroExpander expander = mc.getExpander();
    	    		// Expands the result text in this node's planning environment for the macro
    	    		// context's owner; the expanded text is written back into the same value
    	    		// object, so the result must be a StringValue.
    	    		String sval = expander.expand(this.getPlanningEnvironment(), mc.getOwner(), context, res.toString(), 5);
    	    		((StringValue)res).set(sval);
    			}
    	    	catch( MacroException m )
    	    	{
    	    		// Each level a MacroException passes through adds this node's type, trace name
    	    		// and begin line, building a macro stack from the innermost node outward.
    	    		String mth = this.getTraceName();
    	    		StackTraceElement ste = new StackTraceElement(this.getNodeTypeName(), mth, fileTxt, this.getBeginLine());
    				m.addMacroStackTraceElement( ste );
    				throw m;
    			}
    			finally
    			{		
    				// Runs whether the expansion succeeds or throws, so the depth counter returns
    				// to the level it had before this node's expansion.
    				mc.decrementMacroNestedLevel();
    			}
        	}
        }
        return res;
    }

    /**
     * Implement the node functionality here.
     * Returns the IValue result or throws a MacroException.
     */
    abstract IValue executeImpl(XDataContext context);

	@Override
	public IValue getParameter(XDataContext context, int index) 
	{
		// Parameter index maps straight to child index; the child is evaluated through execute on
		// every call, so tracing and re-expansion apply and nothing is cached.
		return ((MXNode)getChild(index)).execute(context);
	}

	@Override
	public IValue[] getParameters(XDataContext context) {
		return null;
	}

	@Override
	public int getParameterCount()
	{
		return getNumberChildren();
	}

	@Override
	public String getParameterName(int index) 
	{
		return null;
	}

	@Override
	public boolean isParameterLiteral(int index) 
	{
		return false;
	}

    @Override
    public IDataType getParameterType(int index) 
    {
        return null;
    }

	/**
	 * Created on first use; the method is synchronized and the map is wrapped in a synchronized
	 * map, so concurrent first calls share one map and later reads and writes are serialized.
	 */
	public synchronized Map<String, Object> getProperties()
	{
        if (properties == null)
        {
        	HashMap<String,Object> m = new HashMap<String,Object>();
        	properties = Collections.synchronizedMap(m);
        }
        return properties;
	}

	@Override
	public void setPropertyValue(String key, Object value)
	{
    	// When the planning environment's trace has the given flag enabled, each write is recorded
    	// as an element carrying the node id, the key and, if not null, the value.
    	if( this.getPlanningEnvironment() != null )
    	{
    		XQETrace traceObj = this.getPlanningEnvironment().getTrace();
            if(traceObj != null)
            {
                boolean trace = traceObj.isEnable(256);
                if(trace)
                {
                    traceObj.beginElement("setPropertyValue", this.getId());
                    traceObj.attribute(PROP_KEY, key);
                    if( value != null )
                    {
                        traceObj.attribute(PROP_VALUE, value);
                    }
                    traceObj.endElement();
                }
            }
    	}
		// A later call with the same key replaces the earlier value.
		getProperties().put(key, value);
	}

	@Override
	public Object getPropertyValue(String key)
	{
		return getProperties().get(key);
	}

	@Override
	public IDataSource getDataSource() {
		return null;
	}

	@Override
	public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy() {
		throw new UnsupportedOperationException();
	}

    /**
     * A null token leaves the current positions unchanged, which are 0 until set.
     */
    public void copyLineInfo( Token tkn )
    {
    	if( tkn == null )
    		return; // skip it
    	this.beginLine = tkn.beginLine;
    	this.beginColumn = tkn.beginColumn;
    	this.endLine = tkn.endLine;
    	this.endColumn = tkn.endColumn;    	
    }

	public int getBeginLine() {
		return beginLine;
	}

	public void setBeginLine(int beginLine) {
		this.beginLine = beginLine;
	}

	public int getBeginColumn() {
		return beginColumn;
	}

	public void setBeginColumn(int beginColumn) {
		this.beginColumn = beginColumn;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public int getEndColumn() {
		return endColumn;
	}

	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	 /**
	  * Empty here; parameter trace lines and MacroException stack elements use whatever this
	  * returns.
	  */
	 public String getTraceName() {
    	return "";
    }

	 private static final String COLON = ":";
	 
	 /**
	  * Turns a conversion failure into a MacroException carrying this node's location, so callers
	  * only have to deal with MacroException.
	  */
	 protected int getInteger(StringValue sval)
	 {
	    int ival;
	     
         try{
             ival = sval.getInteger();
               }
         catch (ValueConversionException ve) 
         {
             throw(getMacroException(ve.getLocalizedMessage()));
         }
         return ival;
	 }
	 /**
	  * Returns the exception rather than throwing it, leaving the throw to the caller, as
	  * getInteger does.
	  */
	 protected MacroException getMacroException (String msg)
	 {
		        MacroException me = new MacroException( msg );  
   		        StackTraceElement ste = new StackTraceElement(this.getNodeTypeName(), this.getTraceName(), "file", this.getBeginLine());
				me.addMacroStackTraceElement(ste);
				return me;
     }

}

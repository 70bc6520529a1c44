/*
 * Base class for MDX run-tree nodes. It holds the parser node, an ordered list of context nodes
 * and a lazily created synchronized property map, and it writes and restores all three during
 * persistence. Properties belong to the node itself, so every execution shares them. Parameters
 * are kept in the XDataContext in a map keyed by node, so each data context sees its own values.
 * executeXMdxChildNode runs a child and unwraps the CubicsValue it returns, which lets subclasses
 * work directly with the interpreter object, for example a Block.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public abstract class XMdxNode extends XNode {
    private static final long serialVersionUID = 1L;

    protected final static String STRING_VALUE = "value";

    /**
     * An XDataContext property for saving mdx interpreter context
     */
    public final static String PROPERTY_CONTEXT = "mdxContext";

    /**
     * An XDataContext property for saving node context
     */
    private final static String PROPERTY_NODECONTEXT = "nodeContext";

    /**
     * param name for cacheable
     */
    public static final String CACHEABLE_PARAMETER_NAME = "cacheable";

    public static final String ELEMENT_PARSER_NODE   = "parserNode";
    public static final String ELEMENT_CONTEXT_NODES = "contextNodes";
    public static final String ELEMENT_PROPERTIES    = "properties";

    private MDXQueryNode parserNode;
    /**
     * Context nodes are kept in the order they are added. A restore replaces this list with the
     * persisted one.
     */
    private List<MDXQueryNode> contextNodes = new LinkedList<>();

    public MDXQueryNode getParserNode() {
        return parserNode;
    }

    public void setParserNode(MDXQueryNode node) {
        parserNode = node;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Add to contextNodes in the context processing for the folded name node
    //
    ///////////////////////////////////////////////////////////////////////////
    public final void addContextNode(MDXQueryNode contextNode) {
        // The node is appended before the hook runs, so an overriding hook already sees it in the
        // list.
        contextNodes.add(contextNode);
        processAddContextNode(contextNode);
    }

    /**
     * Hook for adding context.
     *
     * @param contextNode
     */
    protected void processAddContextNode(MDXQueryNode contextNode) {}

    public MDXQueryNode[] getContextNodes() {
        // Returns a new array, so changing the array leaves the list untouched.
        return contextNodes.toArray(new MDXQueryNode[contextNodes.size()]);
    }

    protected Object executeXMdxChildNode(int i, XDataContext context) {
        // The child must return a CubicsValue. Any other value type fails on this cast.
        CubicsValue cubicsValue = (CubicsValue) ((XMdxNode) getChild(i)).execute(context);
        return cubicsValue.getCubicsObject();
    }


    /**
     * Stays null until getProperties or a restore creates it, and persistence skips it while it is
     * null.
     */
    private Map<String,Object> properties;

    @Override
    public synchronized Map<String,Object> getProperties(){
        // Because the method is synchronized, concurrent first calls still create exactly one map.
        if (properties == null){
            // synchronized map for concurrent access to the properties
            properties = Collections.synchronizedMap(new HashMap<>());
        }
        return properties;
    }


    public Object getParameterObject(String name, XDataContext context)
    {
        Object obj = null;
        // Returns null when the name was never set in this data context.
        Map<String, Object> nodeParameters = getParameterMap(context);
        obj = nodeParameters.get(name);
        return obj;
    }

    public void setParameterObject(String name, Object value, XDataContext context)
    {
        Map<String, Object> nodeParameters = getParameterMap(context);
        nodeParameters.put(name, value);
    }

    private Map<String, Object> getParameterMap(XDataContext context)
    {
        // The context property holds one parameter map per node, keyed by this node object. The
        // outer map and this node's inner map are both created on first use, so this method never
        // returns null. Neither map is synchronized.
        Map<XMdxNode, Map<String,Object>> nodeContextMap = (Map<XMdxNode, Map<String,Object>>) context.getProperty(PROPERTY_NODECONTEXT);
        if (nodeContextMap == null){
            nodeContextMap = new HashMap<>();
            context.setProperty(PROPERTY_NODECONTEXT, nodeContextMap);
        }

        Map<String,Object> nodeParameters = nodeContextMap.get(this);
        if (nodeParameters == null){
            nodeParameters = new HashMap<>();
            nodeContextMap.put(this, nodeParameters);
        }
        return nodeParameters;
    }

    @Override
    public void setPropertyValue(String key, Object value)
    {

        XQETrace   traceObj = null;
        // A trace element is written only when a planning environment exists, it has a trace, and
        // that trace reports flag 256 as enabled.
        if (getPlanningEnvironment() == null) {
            // no planning environment, so no tracing
            ;
        } else {
            traceObj = getPlanningEnvironment().getTrace();
        }

        if (traceObj != null) {
            boolean b = traceObj.isEnable(256);
            if (b) {
                traceObj.beginElement("setPropertyValue", getId());
                traceObj.attribute("key", key);
                if (value != null) {
                    // The value attribute is left out when the value is null.
                    traceObj.attribute(STRING_VALUE, value);
                }
                traceObj.endElement();
            }
        }

        // The value is stored whether or not tracing happened.
        getProperties().put(key, value);
    }


    /*
     * Get the value associated with a property.
     */
    @Override
    public Object getPropertyValue(String key)
    {
        return getProperties().get(key);
    }

    protected void dumpProperty(XQETrace  trace, String key)
    {
        trace.attribute(key, getPropertyValue(key));
    }

    @Override
    public boolean isOfCategory(int category) {
        // Every MDX node belongs to the local-node category. Any other category is decided by the
        // superclass.
        if (category == XNodeTypeEnum.XMDXLOCALNODE) {
            return true;
        }
        return super.isOfCategory(category);
    }
    /**
     * Writes the interpreter context to the trace.
     */
    protected void traceInParameters(InterpreterContext interpreterContext, XQETrace  trace)
    {
        interpreterContext.toXML(trace);
    }

    /**
     * Maps a class name to its comparison type code by its suffix.
     * @param className
     */
    protected static String getClassNameCode(String className) {
        // names ending with 'TupleValue' map to an empty code
        if ( className.endsWith("TupleValue") || className.endsWith("TupleValue[]") ) {
            return "";
        }

        if ( className.endsWith("ResultSet") || className.endsWith("ResultSet[]") ) {
            return "";
        }

        if ( className.endsWith("Set") || className.endsWith("Set[]") ) {
            return "CMP_TYPESET";
        }

        if ( className.endsWith("Tuple") || className.endsWith("Tuple[]") ) {
            return "CMP_TYPETUPLE";
        }

        if ( className.endsWith("Member") || className.endsWith("Member[]") ) {
            return "CMP_TYPEMEMBER";
        }

        if ( className.endsWith("Cube") || className.endsWith("Cube[]") ) {
            return "CMP_TYPECUBE";
        }

        if ( className.endsWith("Dimension") || className.endsWith("Dimension[]") ) {
            return "CMP_TYPEDIMENSION";
        }

        if ( className.endsWith("Hierarchy") || className.endsWith("Hierarchy[]") ) {
            return "CMP_TYPEHIERARCHY";
        }

        if ( className.endsWith("Level") || className.endsWith("Level[]") ) {
            return "CMP_TYPELEVEL";
        }

        if ( className.endsWith("String") || className.endsWith("String[]") ) {
            return "CMP_TYPESTRING";
        }

        if ( className.endsWith("Double") || className.endsWith("Double[]") || className.endsWith("Integer") || className.endsWith("Integer[]")) {
            return "CMP_TYPENUMERIC";
        }

        if ( className.endsWith("CalculatedMember") || className.endsWith("CalculatedMember[]") ) {
            return "CMP_TYPECALCMEMBER";
        }

        if ( className.endsWith("NamedSet") || className.endsWith("NamedSet[]") ) {
            return "CMP_TYPENAMEDSET";
        }

        if ( className.endsWith("MetaData") || className.endsWith("MetaData[]") ) {
            return "";
        }

        return className;
    }

    /**
     * Method to check if the node is cacheable.
     * @return true if the node is cacheable, false otherwise
     */
    public boolean isCacheableNode(XDataContext dataContext) {
        // The default is true: a missing flag or a non-Boolean value both make the node cacheable.
        Object cacheableProp = getParameterObject(CACHEABLE_PARAMETER_NAME, dataContext);
        if (cacheableProp != null && cacheableProp instanceof Boolean) {
            return ((Boolean)cacheableProp).booleanValue();
        }
        return true;
    }


    @Override
    protected void persistElementProperties(XQEPersistContext ctx){
        super.persistElementProperties(ctx);
        // A field is written only when it is non-null. The context node list is never null unless
        // a restore set it to null.
        if (parserNode != null){
            ctx.elementProperty(ELEMENT_PARSER_NODE, parserNode);
        }
        if (contextNodes != null){
            ctx.elementProperty(ELEMENT_CONTEXT_NODES, contextNodes);
        }
        if (properties != null){
            ctx.elementProperty(ELEMENT_PROPERTIES, properties);
        }
    }


    @Override
    protected void restoreElementProperty(
        XQERestoreContext ctx, Element node,
        Element inputNode){

        String pname = node.attributeValue("pname");
        // The persisted attribute pname selects the field to fill. Any name not handled here is
        // passed to the superclass.
        if (pname.equals(ELEMENT_PARSER_NODE)){
            Object val = ctx.elementValue(node);
            parserNode = (MDXQueryNode)val;
        } else if (pname.equals(ELEMENT_CONTEXT_NODES)){
            Object val = ctx.elementValue(node);
            // The restored list replaces the default empty list instead of being merged into it.
            contextNodes = (List<MDXQueryNode>)val;
        } else if (pname.equals(ELEMENT_PROPERTIES)){
            Object val = ctx.elementValue(node);
            properties = (Map<String,Object>)val;
        } else {
            super.restoreElementProperty(ctx, node, inputNode);
        }
    }
}

package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXGenericSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericSetFunction;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * ConvertV5GenericToMDXGeneric
 * This class defines the transformation that convert a V5 Generic function to the MDX GenericSet function
 */

public final class ConvertV5GenericToMDXGeneric extends AbstractV5ToCogMDXTransformation
{
	// Defined property name Strings
	public static final String PROP_STRING_ERROR = "error";
	public static final String PROP_STRING_UDF = "udf.set.";
	
	/**
     * Constructor for the class
     */
	public ConvertV5GenericToMDXGeneric()
	{
		mName = "Convert V5 Generic Set function to MDX Generic Set function.";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_GENERIC_SET_FCN };
	}
	
    /**
     * This method performs the actual conversion.
     * @param node - The target node    
     */
	@Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		MDXGenericSet mdxGeneric = (MDXGenericSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_GENERIC_SET);		
		String functionName;
				
		// Reparent the function arguments to the new generic set node
		node.getParent().exchangeChildNode(node, mdxGeneric, true);
		
		// Get the name of the function (defaulting to lowercase)
		functionName = ((V5GenericSetFunction)node).getNativeName().toLowerCase();
		mdxGeneric.setNativeName(functionName);

		// Query the capabilities to get the definition and children signature , throw UnsupportedQueryException if not existing
		StringBuilder sb = new StringBuilder(PROP_STRING_UDF);

		sb.append(functionName);
		sb.append("[");
		
		// Get the list of children (mapped to a list of their context for error messaging)
		List<IXQEQueryNode> messageContext = new ArrayList<IXQEQueryNode>();
		messageContext.add(node);		
		
	    /* Map each argument to its type between the brackets.
	     * Only member arguments are supported.
	     */
		for (int i = 0; i < mdxGeneric.getNumberChildren(); i++)  {
			IXQEQueryNode child = mdxGeneric.getChild(i);
			
			if (i > 0)
				sb.append(",");
			
			if (!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))  {
				//Found a node that does not have a proper mapping for now
                XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFunctionWithDimension,
                		mdxGeneric.getNativeName(), messageContext); 
                throw new XQEOlapUnsupportedQueryException(message);	
			}
			
			sb.append("member");
		}		

		sb.append("]");
		
		
		// Use the string to query the capabilities
		MDXQuery query = (MDXQuery)mdxGeneric.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// PROP_STRING_ERROR is the fallback value, so a missing template comes back as "error" and
		// is reported as a runtime error.
		String definition = query.getCapabilities().getStringValue(sb.toString(), PROP_STRING_ERROR);
        
		// Throw an error if we could not find a proper template in the properties
		if(definition.equals(PROP_STRING_ERROR))  {
            XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedFunctionWithDimension,
            		mdxGeneric.getNativeName(), messageContext); 
            throw new XQERuntimeException(message);	
		}
		
		mdxGeneric.setDefinition(definition);
		
		
		// Query the relativeLevelOffset property
		sb = new StringBuilder(PROP_STRING_UDF);
		sb.append(functionName);
		sb.append(".");
		sb.append("relativeLevelOffset");
		
		// The offset is read from "udf.set.<name>.relativeLevelOffset" and passed on unchecked,
		// even when the key is absent.
		Integer relativeLevelOffset = query.getCapabilities().getIntegerValue(sb.toString());	
		mdxGeneric.setRelativeLevelOffset(relativeLevelOffset);
	}
	
	/**
     * This method verifies if the target node passes the node condition for the execution of the transformation method.
     * (node: V5 generic set function with at least one argument, all arguments member expressions)
     * @param node - The target node   
     * @param environment - The planning environment 
     */	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
        
		// Verify if we have one or several child node
		if (node.getNumberChildren() == 0)
		{
			traceNodeCondition(false, "Node does not project any children.", trace);		
			return false;
		}

		//Only Member Arguments
		for(IXQEQueryNode child : node.getChildren())  {
			if(!child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))  {
				traceNodeCondition(false, "One of the arguments is not defining a member expression.", trace);		
				return false;	
			}
		}
		
		traceNodeCondition(true, "V5GenericSet function can be converted to an MDXGenericSet expression.", trace);
		return true;
	}
}

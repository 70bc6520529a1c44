/*
 * Swaps a generic function call for a generic set function during pass 28, but only when the call
 * has arguments, the function manager does not define the name, and the provider's capabilities
 * list a matching set function. passesNodeCondition makes that decision, and apply then replaces
 * the node in its parent and carries the name over as the native name.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5GenericFunction;
import com.norbevia.xqe.ast.v5Exp.V5GenericSetFunction;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ConvertGenericToGenericSet extends Transformation
{
    public ConvertGenericToGenericSet()
    {
        mName = "Convert V5GenericFunction to V5GenericSetFunction."; 
        mPassNumbers = new int[] {28};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN};
    }

/*
   During pass 28, a new V5GenericSetFunction is created for a V5GenericFunction node. 
*/

    public void apply(IXQEQueryNode node,  PlanningEnvironment env) 
    {       

        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // The new set node takes the generic node's place in its parent, and the native name is
        // then read from the generic node that was swapped out.
        V5GenericSetFunction v5Generic = (V5GenericSetFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_GENERIC_SET_FCN);
        node.getParent().exchangeChildNode(node, v5Generic, true);
        
        v5Generic.setNativeName(((V5GenericFunction)node).getName());
    }
    
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        // A call without arguments is rejected before any lookup, as it has no members from which
        // to build the signature key.
        if(node.getNumberChildren() == 0) 
        {
            traceNodeCondition(false, "Node does not project any children.", trace);
            return false;
        }
        
        // check for defined function
        IFunction function = FunctionManager.getFunction(((V5GenericFunction)node).getName());
        if (function != null)
        {
        	traceNodeCondition(false, "Function is defined in the function manager.", trace);
            return false;
        }        
        // build up OLAP function name
        StringBuilder sb = new StringBuilder("udf.set.");
        // The key gets one lowercased name plus one "member" per child, so a call named TopItems
        // with two children is looked up as "udf.set.topitems[member,member]".
        sb.append(((V5GenericFunction)node).getName().toLowerCase()); // OLAP calls these all members
        sb.append("[");
        for(int i = 0; i < node.getNumberChildren(); ++i)
        {
        	if (i > 0)
        		sb.append(",");
        	sb.append("member");
        }
        sb.append("]");
        // now see if the OLAP function is defined for the provider
        IDataSourceCapabilities capabilities = env.getCapabilities(null);
        // The capabilities lookup is given "error" as its fallback, so getting that back is taken
        // to mean the provider does not list the signature.
        if (capabilities == null)
        {
        	traceNodeCondition(false, "Unable to find the provider capabilities.", trace);
            return false;
        }            
        else if (capabilities.getStringValue(sb.toString(), "error").equals("error"))
        {
        	traceNodeCondition(false, "Function not found in the provider capabilities.", trace);
            return false;
        }            
        
        traceNodeCondition(true, "OLAP set function found in the provider capabilities.", trace);
		return true;
    }
}

/*
 * Replaces a V5 LinkMember function node with an MDX LinkMember node in pass 3.
 * passesQueryCondition adds a rule that the node must sit inside an MDX query. passesNodeCondition
 * turns a failed base-class check into an error that names the dimensions of both arguments.
 * Otherwise it accepts only two MDX-node children. apply swaps in the new node and then validates
 * its child categories, throwing if they do not fit.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.provider.ProviderTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

public final class ConvertV5LinkMemberFunctionToMDXLinkMember 
	extends ProviderTransformation 
{
	public ConvertV5LinkMemberFunctionToMDXLinkMember()
	{
		// The base class receives this list of codes. Both condition methods below start from the
		// base-class checks.
		super(new String[] { 
			"PC", //$NON-NLS-1$
			"YK", //$NON-NLS-1$
			"M8", //$NON-NLS-1$
			"M14", //$NON-NLS-1$
			"M16", //$NON-NLS-1$
			"M17", //$NON-NLS-1$
			"M19", //$NON-NLS-1$
			"MAZ", //$NON-NLS-1$
			"M12", //$NON-NLS-1$
			"X8", //$NON-NLS-1$
			"X5" //$NON-NLS-1$
		});
		
		mName = "Convert the V5LinkMemberFunction node into a CogMDXLinkMemberFunction."; //$NON-NLS-1$

        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN };
	}
	
    @Override
    public void apply(
    	IXQEQueryNode node, 
    	PlanningEnvironment env)
    {
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		
		IXQEQueryNode mdxNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_LINKMEMBER); 

		node.getParent().exchangeChildNode(node, mdxNode, true);
		// Validation runs after the exchange, once the new node is in the tree. An invalid
		// argument category raises an exception rather than being left in place.
		mdxNode.throwOnInvalidChildCategories();
    }	
    
    
    @Override
    public boolean passesQueryCondition(
    	IXQEQueryNode node, 
    	PlanningEnvironment env)
    {
        // The base checks run first, so the search for an enclosing MDX query only happens for
        // nodes the base class already accepts.
        boolean status = super.passesQueryCondition(node, env);
        
        if (!status)
        {
        	return false;
        }
        
        return V5ToCogMDXUtilities.isNodeWithinMDXQuery(this, node, env);
    }

	@Override
	public boolean passesNodeCondition(
		IXQEQueryNode node, 
		PlanningEnvironment env)
	{
		// A failed base check is reported as an error, not as a false return. The message carries
		// the node's native name and the V5 unique names of the dimensions behind each argument's
		// first projected hierarchy.
		if (!super.passesNodeCondition(node, env))
		{
			// Both children are cast to AbstractMDXNode and index 0 of their projected hierarchies
			// is read. This path therefore needs two MDX children that each project at least one
			// hierarchy.
			IHierarchy h1 = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo().getProjectedHierarchies().get(0);
			IDimension d1 = (h1).getDimension();
					
			IHierarchy h2 = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo().getProjectedHierarchies().get(0);
			IDimension d2 = (h2).getDimension();
			
			XQEMessage msg = new XQEMessage(
				XQEMessageKeys.PLN_ArgumentsNotSameDimension, 
				((V5SimpleNode)node).getNativeName(), 
				d1.getV5UniqueName(), 
				d2.getV5UniqueName(), 
				node);
			
			throw new XQERuntimeException(msg);
		}
		
		XQETrace trace = env.getTrace();

        // Exactly two children are needed, and both must be MDX nodes. Any other count or category
        // returns false with a trace message.
        boolean status = (node.getNumberChildren() == 2 &&
        	node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)&&
        	node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE));
        
        if (status)
        {
            status = true;

            traceNodeCondition(status, 
            	"The target V5LinkMemberFunction node can be transformed into a CogMDXLinkMemberFunction node.", trace); 
        }

        if (status == false)
        {
            traceNodeCondition(status,
            	"The children of the target node are not AbstarctMDXNode nodes.", trace); //$NON-NLS-1$
        }

        return status;	
	}
}

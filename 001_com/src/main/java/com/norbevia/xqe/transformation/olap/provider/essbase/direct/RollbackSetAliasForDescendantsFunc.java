package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.List;

/**
 * Replaces a reference to a set alias defined over a Descendants function with a copy of the
 * alias's set expression.
 */
public class RollbackSetAliasForDescendantsFunc extends EssbaseDirectTransformation {

	public RollbackSetAliasForDescendantsFunc() {
	        mName = "Rollback Set Alias for Descendants Function.";
	        mPassNumbers = new int [] { 45 };
	        mTypes = new int [] { OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE };		
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
		// The definition is read before the reference leaves the tree, while it is still linked to
		// it.
		IXQEQueryNode aliasDef = ((MDXSetAliasReference)node).getDefinition();
		IXQEQueryNode parent = node.getParent();
		
		IXQEQueryNode aliasDefChild = aliasDef.getChild(0);
		
		//deep copy the set expression, and get rid of the set alias.
		IXQEQueryNode newChild = nodeFactory.deepCopyNode(aliasDefChild);
		// A deep copy is used so the definition keeps its own child for any other references to
		// it.
		parent.exchangeChildNode(node, newChild);
		
		// remove the set alias reference from the set alias definition
		List<MDXSetAliasReference> saRefs = ((MDXSetAliasDefinition)aliasDef).getSetAliasRefs(); 
		// Unregisters the reference so the definition no longer counts it among its users.
		saRefs.remove(node);
	}

	// If the Set Alias reference's definition child is a Descendants function
	// then roll back to drop the Set Alias for further planning
	// because Essbase has a bug when the alias is defined over a descendants function
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment) {
        XQETrace trace = planningEnvironment.getTrace();
        boolean passed = false;

        //Bail out if the basic conditions are not met.
        if (!super.passesNodeCondition(node, planningEnvironment))
            return passed;

        //apply when the alias definition has only one child and the child is a descendants function
        IXQEQueryNode aliasDef = ((MDXSetAliasReference)node).getDefinition();
        // Only a definition with exactly one child, a Descendants function, qualifies.
        if(  aliasDef.getNumberChildren() == 1 &&
        		aliasDef.getChild(0).getType() == OLAPNodeTypeEnum.MDX_DESCENDANTS) {
			   boolean isRequired = false;
			   MDXSetAliasReference setAliasRef = (MDXSetAliasReference) node;
			   // An absent "required" property counts as false, so the alias is rolled back
			   // instead of the query failing.
			   Boolean p = (Boolean) setAliasRef.getPropertyValue("required");
			   if (p != null) {
				   isRequired = p;
			   }
			   // A required alias cannot be dropped, so the query is rejected as unsupported.
			   if (isRequired) { 
				   throw (new XQEOlapUnsupportedQueryException(
						    XQEMessageKeys.PLN_TemporarilyUnsupportedFeature,
						    "Temporarily unsupported due to an Essbase bug when set alias is defined on a descendants function."));
			   } else {
				   passed = true;
			   }
        }
        
        if(passed)
        	traceNodeCondition(passed, "The MDXSetAliasDefinition has Descendants function child.", trace);
        else
        	traceNodeCondition(passed, "The MDXSetAliasDefinition doesn't have Descendants function child.", trace);

        return passed;
	}

}

package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * The transformation will iterate through all model bound identifiers in the query
 * and do security check for them.
 */
public final class CheckSecurityForModelBoundIdentifiers extends Transformation
{

    /*-------------------------------------------------------------*
     *  C O N S T R U C T O R S                                    *
     *-------------------------------------------------------------*/

    
    /**
     * Constructor for the transformation classes that will iterate through nodes and do binding
     * @param passNumbers     - list of passes where this transformation is applied
     */
    public CheckSecurityForModelBoundIdentifiers(int[] passNumbers)
    {
        super();
        mName   = "Check security for model bound identifiers";
        mPassNumbers = passNumbers;
        mTypes  = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
        // UNLIMITED lets the check run on every iteration, so identifiers bound in later passes
        // are still checked.
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    }
    
    /*-------------------------------------------------------------*
     *  P U B L I C   M E T H O D S                                *
     *-------------------------------------------------------------*/

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	// Removing the marker makes passesQueryCondition return false on later iterations, so each
    	// identifier is checked only once.
    	node.removeProperty("v5QueryIdentifier");
        V5BoundModelIdentifier modelIdentifier = (V5BoundModelIdentifier) node;
        IMetadata modelIdentifierBinding = ((V5BoundModelIdentifier) node).getMetadata();
        V5NameBinding nb = new V5NameBinding(environment);
        nb.checkModelSecurity(modelIdentifier.getIdentifier(), modelIdentifierBinding);
        
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
		XQETrace trace = environment.getTrace();
		String transfNotRequired = "This bound identifier will not be checked for security.";
		V5Query query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
		// Security is skipped when there is no enclosing query, or when the query is a relational
		// subquery or part of an internal request and does not explicitly require a model security
		// check.
		if ( query == null || 
			 // checks if this is an internal query and security should not be applied to it
			( (query.getPropertyValue("relationalSubquery") != null || environment.getRequestEnvironment().getInternalQuery()) &&
			  !query.isModelSecurityCheckRequired() )
		   )
		{
			traceQueryCondition(false, transfNotRequired, trace);
			return false;
		}
		// if the node doesn't have the reference to V5QueryIdentifier node then don't perform this check
		if( node.getPropertyValue("v5QueryIdentifier") == null )
		{
			traceQueryCondition(false, transfNotRequired, trace);
			return false;
		}
		traceQueryCondition(true, "This bound identifier will be checked for security.", trace);
		return true;
    }
}

package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserMetadataConnection;

/**
 * This transformation class validates the "empty" bound model identifier; 
 * since such an identifier is not considered "bound" any more, we need
 * to validate those identifiers and raise suitable errors.
 *
 */
public final class ValidateBoundIdentifier extends Transformation
{
	/**
	 * Identifiers with fewer than this many name parts and no data type are rejected unless their
	 * metadata cannot be checked. For example, a two-part identifier with a null data type fails.
	 */
	private static final int MIN_NAME_PARTS = 3; // the number of name parts these identifiers should be having
	
	/**
	 * Constructor which defines the characteristics of this transformation.
	 */
	public ValidateBoundIdentifier()
	{
        mName = "Validate V5 bound model identifier.";
        // Runs in pass 7, after expression coercion in pass 6 has had a chance to give the
        // identifier a data type.
        mPassNumbers = new int[] { V5TransformationLibrary.VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NUMBER };
        // Node type code this transformation is indexed on. The node is cast to
        // V5BoundModelIdentifier, so the code must match that type.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	/**
	 * {@inheritDoc}
	 */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
    	V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
    	IDataType datatype = v5BoundID.getDataType();
    	
    	// only check if the bound model identifier is not from 
    	// moser metadata (it can be from DMR model or DB model)
    	if(environment.getMetadataConnection() instanceof MoserMetadataConnection) 
    	{
    		// cannot validate
    	}
    	else
    	{   		
    		if (datatype == null && v5BoundID.getNameParts().length < MIN_NAME_PARTS)
    		{
    			IMetadata metadata = v5BoundID.getMetadata();
    			// Shortcut or Moser metadata is not resolved yet, so the missing data type is not
    			// treated as an error.
    			if( (metadata instanceof IShortcut) || (metadata instanceof MoserBaseMetadata) )
    			{
    				// we cannot validate it if its metadata is still a shortcut.
    			}
    			else
    			{
    				throw new XQERuntimeException( XQEMessageKeys.PLN_InvalidExpressionInItem, v5BoundID.getIdentifier());	    	
    			}
    		}
    	}

    	// Marked valid in every path that does not throw, so passesNodeCondition skips the node on
    	// later iterations under UNLIMITED reapplication.
    	v5BoundID.setIsValid(); // validated
    }

   /**
    * Ensures that the transformation only runs if the identifier has not yet been validated.
    * 
    */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        // Make sure the node is not validated at this point
        V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)node;
        
        // Stops the transformation from running again on an identifier it has already handled.
        if ( v5BoundID.isValid() )
        {
        	traceQueryCondition(false, "The bound model identifier has already been validated.", trace);
        	
        	return false;
        }
        else
        {
            traceQueryCondition(true, "The bound model identifier has not been validated.", trace);
        }
        
        return true;
    }


}

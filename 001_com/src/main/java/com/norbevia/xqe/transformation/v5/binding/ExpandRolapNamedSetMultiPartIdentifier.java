/*
 * Replaces a bound identifier that refers to a named set on a ROLAP cube with the value expression
 * parsed from the named set's model expression, during pass 26. passesNodeCondition accepts
 * calculation metadata whose calc type is namedSet and whose cube is ROLAP. While checking, it
 * pushes the named set's unique name onto the execution environment's metadata loop-detection
 * chain. apply extracts the expression from the model string, parses it, tags the result with the
 * rolapNamedSetExpression property and exchanges it in. The loop check later reads that tag on a
 * parent node.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/**
 * This transformation replaces a reference to a named set defined on a ROLAP
 * cube by the value expression built from the named set's model expression.
 */
public class ExpandRolapNamedSetMultiPartIdentifier extends Transformation
{

	public ExpandRolapNamedSetMultiPartIdentifier()
	{
		mName = "Expand NamedSet to a list of members."; //$NON-NLS-1$
		mPassNumbers = new int[]
		{ 26 };
		mTypes = new int[]
		{ V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
		String namedSetExp = ((INamedSet) metaData).getExpression();
		// A null expression skips extraction and is passed to createV5ValueExpression as null.
		if (namedSetExp != null)
		{
			namedSetExp = MetadataUtil.extractExpressionFromModelString(
					namedSetExp, environment);
		}
		IXQEQueryNode enode = RQPUtilities.createV5ValueExpression(
				namedSetExp, environment, null);
		
		// mark the expression as coming from a ROLAP named set
		enode.setPropertyValue(
				"rolapNamedSetExpression", Boolean.TRUE); //$NON-NLS-1$
		
		node.exchange(enode);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
		if (metaData == null)
		{
			traceNodeCondition(false,
					"Unable to replace Rolap bound object which is null.", //$NON-NLS-1$
					trace);
			return false;
		}

		boolean status = false;
		// The trace text becomes either "The node is a Rolap cube namedSet." or "The node is not a
		// Rolap cube namedSet.", depending on status.
		StringBuilder msgStr = new StringBuilder("The node is"); //$NON-NLS-1$
		String rolapNamedSetMessage = "a Rolap cube namedSet."; //$NON-NLS-1$
		if (metaData.getObjectType() == MetadataType.CALCULATION
				&& ((ICalculation) metaData).getCalcType().equals(
						"namedSet")) //$NON-NLS-1$
		{
			ICube cube = null;
			INamedSet namedSet = (INamedSet) metaData;
			// A named set with no dimension is resolved against the first cube of its connection.
			// Otherwise the cube of its dimension is used.
			if (namedSet.getDimension() == null)
			{
				cube = namedSet.getConnection().getCubes()[0];
			}
			else
			{
				cube = namedSet.getDimension().getCube();
			}

			if (cube.getModelDataSource().isROLAP())
			{
				String namedSetExp = ((INamedSet) metaData).getExpression();
				if (namedSetExp != null)
				{
					ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.
											getExecutionEnvironment();
					LoopDetectionChain loopDetectionChain =  execEnv.getMetadataLoopDetection();
					// push returns false when the chain rejects the unique name, which is the case
					// where this named set is met again within the same loop-detection chain.
					if (!loopDetectionChain.push(metaData.getV5UniqueName()))
					{
						IXQEQueryNode parent = node.getParent();
											
						// A repeat throws only when the reference sits directly under an expanded
						// ROLAP named-set expression and the enclosing selection has exactly one
						// data item. Any other repeat is tolerated, and the node still passes.
						if(parent!=null 
						   && parent.getPropertyValue("rolapNamedSetExpression")!=null //$NON-NLS-1$
						   && (parent.getAncestorOfType(V5NodeTypeEnum.SELECTION)).getNumberChildrenOfType(V5NodeTypeEnum.DATAITEM)==1)
						throw new XQERuntimeException(
								XQEMessageKeys.PLN_LoopInExpression,
								"Model Expression", //$NON-NLS-1$
								loopDetectionChain.serialize());
						 
					}
				}
				status = true;
			}
		}
		if (!status)
		{
			msgStr.append(" "); //$NON-NLS-1$ 
			msgStr.append("not"); //$NON-NLS-1$ 
			msgStr.append(" "); //$NON-NLS-1$
			msgStr.append(rolapNamedSetMessage);
		}
		else
		{
			msgStr.append(" "); //$NON-NLS-1$
			msgStr.append(rolapNamedSetMessage);
		}
		traceNodeCondition(status, msgStr.toString(), trace);
		return status;
	}
}

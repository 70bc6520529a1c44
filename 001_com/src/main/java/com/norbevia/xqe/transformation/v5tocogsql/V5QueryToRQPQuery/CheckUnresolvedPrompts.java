/*
 * Stops planning with an UnresolvedParameterException when an RQPSql node is reached in pass 108
 * of the initial iteration and prompts are still outstanding. passesNodeCondition decides whether
 * to throw. It returns false for validateAll operations, resolve-connection requests, DMR queries
 * in a non-pre-plan query set, no-data mode, and no-fault prompt handling. It also returns false
 * from command blocks when every unresolved parameter can fall back to a default. Otherwise it
 * returns true when parameters are unresolved or the request is a get-parameters request.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.transformation.v5tocogsql.PrePlanV5QueryToCogSQLQueryTransformationLibrary;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class CheckUnresolvedPrompts extends RQPTransformation
{

	public CheckUnresolvedPrompts()
	{
		mName							= "Check for unresolved prompts.";
		mPassNumbers					= new int[] {108};
		mTypes							= new int[] {RQPNodeTypeEnum.RQPSQL};
		// Applies only in the initial iteration, so later iterations never raise the prompt
		// exception.
		mApplicableIterations 	= QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	@Override
	public void apply(IXQEQueryNode aNode, PlanningEnvironment aEnv)
	{
		RequestEnvironment reqEnv = aEnv.getRequestEnvironment();
		// Throws unconditionally, passing the request's current unresolved parameters.
		throw new UnresolvedParameterException(reqEnv, null, reqEnv.getRequestParameters().getUnresolvedParameters());
	}

	/**
	 * True when called from command blocks and every unresolved parameter is optional
	 * without requiring an explicit value, so the unresolved prompts are passed through.
	 */
	boolean isCalledFromCommandBlocksAndUnresolvedParametersHaveDefaultValue(Parameters unresolvedParameters, RequestEnvironment reqEnv)
	{
		if (!reqEnv.getMacroInCommandBlocks())
			return false;
		// Starts as false, so an empty parameter set returns false.
		boolean bHasDefaultValue=false;
		for(Parameter p: unresolvedParameters.values())
		{
			// A single required or non-optional parameter breaks out with false. For example, with
			// parameters [optional, required], the flag becomes true and then false, and the loop
			// stops.
			if(p.getCapabilities().isOptional() && !p.isExplicitValueRequired())
				bHasDefaultValue=true;	// optional and doesn't require an explicit value
			else
			{
				bHasDefaultValue=false;
				break;
			}
		}

		return bHasDefaultValue;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode aNode,	PlanningEnvironment environment)
	{
		RequestEnvironment requestEnv =	environment.getRequestEnvironment();
		String	promptAction = requestEnv.getOperationName();
		// Don't throw prompt exception on validateAll.
		if ("validateAll".equals(promptAction))
			return false;

		Parameters Parameters = requestEnv.getRequestParameters();

		// TODO: review all the cases that are ducking
		if(requestEnv.getResolveConnection())
			return false;

		// The DMR check runs only outside the pre-plan transformation library.
		boolean	isPrePlan = (getTransformationLibrary() instanceof	PrePlanV5QueryToCogSQLQueryTransformationLibrary);
		if	(!isPrePlan)
		{
			IXQEQueryNode rootNode =	environment.getRoot();

			if(rootNode.getType() == V5NodeTypeEnum.QUERYSET)
			{
				// Only queries that are direct children of a QUERYSET root are checked, and the
				// first DMR query found ducks the throw.
				IXQEQueryNode[] v5Queries	= rootNode.getChildrenOfType(V5NodeTypeEnum.QUERY);
				for (IXQEQueryNode	q : v5Queries)
				{
					V5Query v5Query =	(V5Query) q;
					if(v5Query.isDMR())	// Duck DMR
						return false;
				}
			}
		}
		if (aNode.getGovernors().getNoDataMode())
			return false;

		V5QuerySet querySet =	(V5QuerySet) aNode.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
		// When there is no QUERYSET ancestor, this check is skipped rather than failing.
		if	(querySet != null	&& querySet.getIsPromptHandlingNoFault())
			return false;


		Parameters unresolvedParameters=Parameters.getUnresolvedParameters();
		// Unresolved parameters take precedence over the get-parameters test below.
		if(!unresolvedParameters.isEmpty())
		{
			if( isCalledFromCommandBlocksAndUnresolvedParametersHaveDefaultValue(unresolvedParameters, requestEnv) )
				return false;	// default values run case from command blocks
			return true;
		}
		// When nothing is unresolved, only a get-parameters request still leads to apply's
		// exception.
		if (requestEnv.isGetParametersRequest()  )
		{
			return true;
		}
		return false;
	}
}

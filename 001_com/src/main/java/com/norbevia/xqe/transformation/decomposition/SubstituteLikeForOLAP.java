package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * The filter containing LIKE statement in OLAP mode queries can be substituted by faster filter operations 
 * such as CONTAINS, STARTS WITH and ENDS WITH.
 */
public class SubstituteLikeForOLAP extends Transformation
{	
	public SubstituteLikeForOLAP() 
	{	
		mName = "Substitute LIKE for OLAP query.";
		mPassNumbers = new int[] { 8 }; 
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP };
		// Runs once, in pass 8, on nodes of type 201004 whose first literal child holds the LIKE
		// pattern.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

    @Override
	public void apply( IXQEQueryNode node, PlanningEnvironment environment )
	{
		IXQEQueryNode newExpression = null;
		
		// passesQueryCondition has already rejected any node with no literal, so the literal here
		// is present.
		V5LiteralValue literal = (V5LiteralValue) node.getFirstChildByType( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE );		
		String literalText = literal.getValue().toString(); 

		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		switch (getWildcardPattern(node))
		{
			case CONTAINS:
				// Remove '%'
				literalText = literalText.substring(1, literalText.length() - 1);
				newExpression = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP);
				break;
			case ENDS_WITH:
				// "%abc" becomes "abc".
				literalText = literalText.substring(1);
				newExpression = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP);
				break;
			case STARTS_WITH:
				// "abc%" becomes "abc".
				literalText = literalText.substring(0, literalText.length() - 1);
				newExpression = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP);
				break;
			default:				
				// This should not happen since we already have condition check...
				throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalError_INTERNAL );
		}

		// The literal is edited in place before the exchange, so the new node takes over the
		// already-trimmed text.
		literal.setValue(literalText);
		
		// Replace LIKE expression with the newExpression (CONTAINS/ENDS_WITH/STARTS_WITH)
		node.exchange(newExpression, true);
	}

	@Override
	public boolean passesQueryCondition( IXQEQueryNode node, PlanningEnvironment environment )
	{
		XQETrace trace = environment.getTrace();
		boolean status = true;

		String msg = "LIKE statement in OLAP query is replaced by ";
				
		// Filter only OLAP query.
		V5Query query = (V5Query) node.getAncestorOfType( V5NodeTypeEnum.QUERY ); 
		// Only non-tabular queries qualify. The pattern is checked only after that, so it is never
		// read for tabular queries.
		if (query.isTabular())
		{
			status = false;
			msg = "Query is not OLAP.";
		}
		else
		{
			switch (getWildcardPattern(node))
			{
				case CONTAINS:
					msg += "CONTAINS statement";
					break;
				case ENDS_WITH:
					msg += "ENDS WITH statement";
					break;
				case STARTS_WITH:
					msg += "STARTS WITH statement";
					break;
				default:				
					msg = "Unknown pattern";
					status = false;
					break;
			}
		}
		
		traceQueryCondition( status, msg, trace );
		
		return status;
	}
	
	/**
	 * The enum of wildcard pattern for SubstituteLikeForOLAP transformation
	 */
	enum WildCardPattern {CONTAINS, ENDS_WITH, STARTS_WITH, UNKNOWN};
	
	/**
	 * Get wildcard pattern of the given LIKE expression.
	 */
	WildCardPattern getWildcardPattern(IXQEQueryNode node)
	{	
		final String pattern = "%";
		final String patternSingleChar = "_";
		
		V5LiteralValue literal = (V5LiteralValue) node.getFirstChildByType( V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE );
		if (literal != null)
		{
			String literalText = literal.getValue().toString();
			
			// A pattern that begins or ends with "_" stays UNKNOWN, because a single-character
			// wildcard has no direct substitute. A wildcard inside the text also stays UNKNOWN.
			if (!(literalText.startsWith(patternSingleChar) || literalText.endsWith(patternSingleChar)))				
			{
				String innerText = literalText.substring(literalText.startsWith(pattern) ? 1 : 0,
						(literalText.endsWith(pattern) && literalText.length() > 1) ? literalText.length() - 1 : literalText.length());
				if (innerText.contains(pattern) || innerText.contains(patternSingleChar))
				{
					return WildCardPattern.UNKNOWN;
				}
				if (literalText.startsWith(pattern))
				{
					if (literalText.endsWith(pattern))
					{
						// A lone "%" would trim to nothing; it stays UNKNOWN.
						if (pattern.equals(literalText))
						{
							return WildCardPattern.UNKNOWN;					
						}
						// Substitutable by CONTAINS statement
						return WildCardPattern.CONTAINS;
					}
					else
					{
						// Substitutable by ENDS_WITH statement
						return WildCardPattern.ENDS_WITH;
					}
				}
				else
				{
					if (literalText.endsWith(pattern))
					{
						// Substitutable by STARTS_WITH statement
						return WildCardPattern.STARTS_WITH;
					}
				}
			}
		}
		
		return WildCardPattern.UNKNOWN;
	}
}

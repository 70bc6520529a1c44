/*
 * Holds one security rule: its name, dimension, hierarchy, optional rule and security types, an
 * ordered list of grant/deny expressions added by addExpr, and at most one lookup-table grant/deny
 * spec set by setGrantDenySpec. Each entry is wrapped in the inner RuleSpecExpressionObj, which
 * either constructor fills with a text expression or a LookupTableSpec, leaving the other null.
 * validate checks rule type, security type and expression kinds together and adds localized
 * messages to the caller's list instead of throwing.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaRule;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager;

import java.util.ArrayList;

public class SecurityRuleSpec
{
	/**
	 * An inner, non-static class, so instances need an enclosing SecurityRuleSpec, as addExpr and
	 * setGrantDenySpec provide.
	 */
	public class RuleSpecExpressionObj
	{

		/**
		 * Text form: lookupTableSpec stays null, so getLookupTableSpec returns null for plain
		 * expressions.
		 */
		public RuleSpecExpressionObj(String expr, ExpressionType exprType, String exprAllAttr, String exprScopeAttr)
		{
			this.expression = expr;
			this.lookupTableSpec = null;
			this.expressionType = exprType;
			this.expressionAllAttr = exprAllAttr;
			this.expressionScopeAttr = exprScopeAttr;
		}

		/**
		 * Get the expression for a certain expression object.
		 * 
		 * @return the expression.
		 */
		public String getExpression()
		{
			return this.expression;
		}

		/**
		 * Get the scope(restriction) attribute for a certain expression object.
		 * 
		 * @return the scope(restriction) attribute.
		 */
		public String getExpressionScopeAttr()
		{
			return this.expressionScopeAttr;
		}

		/**
		 * Get the All attribute for a certain expression object.
		 * 
		 * @return the All attribute.
		 */
		public String getExpressionAllAttr()
		{
			return this.expressionAllAttr;
		}

		/**
		 * Get the type of certain expression object.
		 * 
		 * @return the type of certain expression object.
		 */
		public ExpressionType getExpressionType()
		{
			return this.expressionType;
		}

		/**
		 * True only for a grant whose All attribute parses as true; Boolean.valueOf ignores case
		 * and gives false for null or any other text, so "TRUE" counts but "yes" or null do not.
		 */
		public boolean isGantAll()
		{
			if (expressionType.equals(ExpressionType.grant) && Boolean.valueOf(expressionAllAttr))
			{
				return true;
			}
			return false;
		}

		/**
		 * Lookup form: expression stays null, so getExpression returns null for the grant/deny
		 * spec.
		 */
		public RuleSpecExpressionObj(LookupTableSpec lookupTableSpecification, ExpressionType exprType, String exprAllAttr, String exprScopeAttr)
		{
			this.expression = null;
			this.lookupTableSpec = lookupTableSpecification;
			this.expressionType = exprType;
			this.expressionAllAttr = exprAllAttr;
			this.expressionScopeAttr = exprScopeAttr;
		}

		public LookupTableSpec getLookupTableSpec()
		{
			return this.lookupTableSpec;
		}

		private final String expression;
		private final LookupTableSpec lookupTableSpec;
		private final ExpressionType expressionType;
		// expression All is for column grant rules, e.g: Attr1, Grant, All(boolean), Expr,..
		private final String expressionAllAttr;
		// expression scope is for derived user attributes rules, e.g: Attr1, Grant, Scope, Attr2,..
		private final String expressionScopeAttr;
	}

	/**
	 * Null or empty rule and security types leave those fields null, and validate then skips the
	 * checks that depend on them.
	 */
	public SecurityRuleSpec(String ruleName, String dimName, String hierName, String rType, String secType)
	{
		this.name = ruleName;
		this.dimension = dimName;
		this.hierarchy = hierName;
		if (rType != null && rType.length() > 0)
			this.ruleType = rType;
		if (secType != null && secType.length() > 0)
			this.securityType = secType;
	}

	public void addExpr(String expr, ExpressionType exprType, String exprAllAttr, String exprScopeAttr)
	{
		this.expressions.add(new RuleSpecExpressionObj(expr, exprType, exprAllAttr, exprScopeAttr));
	}

	/**
	 * Replaces any earlier lookup spec, so a rule keeps only one.
	 */
	public void setGrantDenySpec(LookupTableSpec lookupTableSpecification, ExpressionType exprType, String exprAllAttr, String exprScopeAttr)
	{
		this.grantDenySpec = new RuleSpecExpressionObj(lookupTableSpecification, exprType, exprAllAttr, exprScopeAttr);
	}

	public boolean isSecurityLookupRule()
	{
		if (this.grantDenySpec != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the live list, so changes made by callers are seen by hasGrantExpression and
	 * validate.
	 */
	public ArrayList<RuleSpecExpressionObj> getExprList()
	{
		return expressions;
	}

	public RuleSpecExpressionObj getGrantDenySpec()
	{
		return grantDenySpec;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDimension()
	{
		return this.dimension;
	}

	public String getHierarchy()
	{
		return this.hierarchy;
	}

	public String getSecurityType()
	{
		return this.securityType;
	}

	public String getRuleType()
	{
		return this.ruleType;
	}

	// expression Type
	public enum ExpressionType
	{
		grant, deny;

		/**
		 * Matching ignores case and accepts an "olap:" prefix, e.g. "OLAP:Deny" gives deny; other
		 * text throws XQERuntimeException and a null type throws NullPointerException.
		 */
		public static ExpressionType getExpressionType(String type) throws Exception
		{
            if (type.equalsIgnoreCase("grant") || type.equalsIgnoreCase("olap:grant"))
			{
				return ExpressionType.grant;
			}
            else if (type.equalsIgnoreCase("deny") || type.equalsIgnoreCase("olap:deny"))
			{
				return ExpressionType.deny;
			}
			else
			{
				throw new XQERuntimeException(XQEMessageKeys.ROL_SecToolInvalidExpressionType, type);
			}
		}
	};

	/**
     * Is one of the expressions a grant.
     *
     * @return true if there is a grant else false.
     */
    private boolean hasGrantExpression() {
        // Only the addExpr list is scanned; the lookup spec in grantDenySpec does not count as a
        // grant here.
        for(RuleSpecExpressionObj expr : expressions) {
            if(ExpressionType.grant == expr.getExpressionType()) {
                return true;
            }
        }
        return false;
    }






	public void validate(ArrayList<String> issues)
	{

		// An empty expression list counts as having no grant and takes the else branch.
		if (hasGrantExpression())
		{
			// Enum valueOf throws IllegalArgumentException for text naming no constant, here and
			// for the security type below, so an unknown value stops validation instead of
			// becoming an issue.
			if (ruleType != null && ruleType.length() > 0 && ROLAPMetaRule.RuleType.valueOf(ruleType) == ROLAPMetaRule.RuleType.deny_self_and_descendants)
			{
				issues.add(XQEMessages.getMessage(XQEMessageKeys.ROL_AllowExpressionNotAllowedInDenyDescendantsRuleType, XQEMessages.getCurrProductLocale(), this.getName(), this.hierarchy, "", ROLAPMetaRule.RuleType.deny_self_and_descendants.toString()));
			}
		}
		else
		{
			// With only deny expressions or none, a basic rule passes only with the value security
			// type or with no security type set.
			if (ruleType != null && ruleType.length() > 0 && ROLAPMetaRule.RuleType.valueOf(ruleType) == ROLAPMetaRule.RuleType.basic)
			{
				if (securityType != null && securityType.length() > 0 && SecManager.SecurityType.valueOf(securityType) != SecManager.SecurityType.value)
				{
					// error if rule is basic and security is not of value type.
					issues.add(XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidSecurityRuleTypeCombination, XQEMessages.getCurrProductLocale(), this.getName(), this.getSecurityType().toString(), this.getRuleType().toString()));
				}
			}
		}
	}

	private String name = null;
	private String dimension = null;
	private String hierarchy = null;
	private String ruleType = null;
	private String securityType = null;
	private ArrayList<RuleSpecExpressionObj> expressions = new ArrayList<RuleSpecExpressionObj>();
	private RuleSpecExpressionObj grantDenySpec;

}

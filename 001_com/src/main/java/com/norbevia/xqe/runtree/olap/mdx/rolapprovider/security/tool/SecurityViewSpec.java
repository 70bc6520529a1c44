package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

import java.util.ArrayList;

// This class is a wrapper for rule specs and policy specs,
// that is to specify the rules to apply a view on and what permissions.
public class SecurityViewSpec
{

	/**
	 * Collects the rules and policies for one named view. Null entries are silently dropped.
	 */
	public SecurityViewSpec(String viewName)
	{
		name = viewName;
	}

	public String getName()
	{
		return name;
	}

	public void addRule(SecurityRuleSpec rule)
	{
		if (rule != null)
		{
			ruleRefs.add(rule);
		}
	}

	public void addPolicy(SecurityPolicySpec policy)
	{
		if (policy != null)
		{
			policies.add(policy);
		}
	}

	/**
	 * Returns the live lists. Callers can modify the view's contents through them.
	 */
	public ArrayList<SecurityRuleSpec> getRuleSpecs()
	{
		return ruleRefs;
	}

	public ArrayList<SecurityPolicySpec> getPolicySpecs()
	{
		return policies;
	}

	private String name = null;
	private ArrayList<SecurityRuleSpec> ruleRefs = new ArrayList<SecurityRuleSpec>();
	private ArrayList<SecurityPolicySpec> policies = new ArrayList<SecurityPolicySpec>();
}

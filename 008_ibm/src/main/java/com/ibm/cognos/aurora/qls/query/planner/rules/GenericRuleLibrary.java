/*
 * Defines one planning pass, numbered 0, and registers BindPhysicalModel, whose own pass number is
 * 0, as its only rule. HIGHEST_PASS_NUMBER equals that pass, so the range handed to the superclass
 * covers this pass alone.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules;

import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRuleLibrary;

public class GenericRuleLibrary extends AbstractRuleLibrary
{

	public static final int BIND_PHYSICAL_MODELS = 0;
	public static final int HIGHEST_PASS_NUMBER = BIND_PHYSICAL_MODELS;

	public GenericRuleLibrary(int startingPassNumber)
	{
		super(startingPassNumber, HIGHEST_PASS_NUMBER);

		assignPassName(BIND_PHYSICAL_MODELS, "Binds physical models to every view in a Query Spec.");
	}

	@Override
	protected void buildTransformationLibrary()
	{
		// BIND_PHYSICAL_MODELS
		AbstractRule transformation = new BindPhysicalModel();
		transformations.add(transformation);
	}
}

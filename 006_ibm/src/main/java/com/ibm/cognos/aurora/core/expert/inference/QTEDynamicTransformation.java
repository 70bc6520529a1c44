/*
 * A rule whose apply method and four setters all have empty bodies, so applying it leaves both the
 * node and the planning environment unchanged.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;

public class QTEDynamicTransformation extends AbstractRule {

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
	}


	public void setName(String name) {
	}


	public void setPassNumbers() {
	}


	public void setQueryPreCondition() {
	}


	public void setNodePreCondition() {
	}


}

/*
 * Contract for one check: apply takes a question and a planning environment and returns a boolean.
 */
package com.ibm.cognos.aurora.api.ac;

import com.ibm.cognos.aurora.core.expert.inference.IPlanningEnvironment;

public interface IQuestionRule {

	boolean apply(IQuestion question, IPlanningEnvironment planningEnv);

}

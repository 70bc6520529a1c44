package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.utilities.MFWException;

import java.util.List;

import org.jaxen.expr.LocationPath;
import org.jaxen.expr.NameStep;
import org.jaxen.expr.Step;
import org.jaxen.saxpath.Axis;

// Simple NameStep
public class MFWXPathNameStep{
	/**
	 * The step is always a name step; other step kinds fail the assert in the constructor.
	 */
	NameStep mStep = null;
	// True when the step follows a '//' in the location path
	boolean  mIsDescendant = false;
	
	MFWXPathNameStep(Step aStep, boolean isDescendant) {
		MFWException.ASSERT(aStep instanceof NameStep, "Expecting a name step:", aStep.getText());
		mStep = (NameStep)aStep;
		mIsDescendant = isDescendant;
	}
	
	/**
	 * Return the next parsed step of the XPath query
	 * @param aLocPath search query
	 * @param currStep the current step, or null to get the first one
	 * @return next step (could be a descendant step)
	 */
	static MFWXPathNameStep getNextStep(LocationPath aLocPath, MFWXPathNameStep currStep) {
		MFWException.ASSERT(aLocPath != null, "Invalid location path when trying to get its next step:");
		List steps = aLocPath.getSteps();
		if (steps == null || steps.size() == 0) {
			return null;
		}
		int nextIdx = -1;
		if (currStep == null) {
			nextIdx = 0;
		} else {
			// The next step is found by looking up the current NameStep in the list, so currStep
			// must come from this same location path.
			int currIdx = steps.indexOf(currStep.mStep);
			if (currIdx != -1 && (currIdx+1) < steps.size()) {
				nextIdx = currIdx + 1;
			}
		}
		if (nextIdx < 0) {
			// Finished enumerating steps
			return null;
		}
		Step nextStep = (Step)steps.get(nextIdx);
		// A '//' shows up as a descendant-or-self::node() step; it is folded into the following
		// step, which is marked as a descendant step.
		if (nextStep.getAxis() == Axis.DESCENDANT_OR_SELF) {
			// We skip one step in that case!, ie: /model//Person as steps("model, descendant-or-self::node(), Person")
			nextIdx++;
			// A trailing '//' leaves no step to mark as a descendant, so it is rejected here.
			MFWException.ASSERT(nextIdx < steps.size(), "A location path cannot end with '//'. Please correct this XPath:", aLocPath.getText());
			// Descending/Crossing through multiple levels
			return new MFWXPathNameStep((Step)steps.get(nextIdx), true);
		} else {
			// Traversing direct children
			return new MFWXPathNameStep(nextStep, false);
		}
	}	
}

package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatService;

/**
 * An action transformation applied to a set of operands.
 */
public class SetTransformation extends ActionTransformation {

	public SetTransformation(FormatService service, ICondition condition, Action action, String description,
			boolean alwaysApply, Integer passNumber) {
		super(service, condition, action, description, alwaysApply, passNumber);
	}

	/**
	 * Returns null rather than a description; callers that concatenate it will get "null".
	 */
	public String toString() {
		return null;
	}
}

package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

/**
 * How the result of a selection action combines with the selection so far: SET replaces it, ADD
 * adds to it, REMOVE takes from it, KEEP keeps only what both hold.
 */
public enum ESelectionActionOperationType {
	/**
	 * Example: starting from {A,B}, KEEP {B,C} gives {B}, REMOVE {B,C} gives {A}, and ADD {B,C}
	 * gives {A,B,C}.
	 */
	SET,
	ADD,
	REMOVE,
	KEEP
}

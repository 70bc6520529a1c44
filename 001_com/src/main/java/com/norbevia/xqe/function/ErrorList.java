package com.norbevia.xqe.function;

import java.util.ArrayList;

/**
 * List of error strings that keeps only the first occurrence of each message.
 */
public class ErrorList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Adds an error to the end of the list, if the error doesn't already exist
	 * in the list. If the error does exist, adding the error to the end of the
	 * list will not occur, and this function returns false.
	 */
	@Override
	public boolean add(String error) {
		// contains is a linear scan, so each add costs time proportional to the list size.
		if (!contains(error)) {
			return super.add(error);
		}
		return false;
	}

}

package com.norbevia.xqe.util.fds;

import java.util.ArrayList;

public interface IFunctionDLL {

	/**
	 * get all FDS functions in dll. 
	 * This list shouldn't include sub groups. Only functions and location.
	 */
	public ArrayList<FunctionNode> getFunctions();

	/**
	 * @return dll name in which this FDS function is located.
	 */
	public String getDLLName();

}

package com.norbevia.xqe.util.fds;

import java.util.ArrayList;

/**
 *  Function List DLL - A Registered List of Functions from the same DLL.
 */
public class FunctionPoolDLL
{

	/**
	 * Function List DLL Constructor.
	 * @param inDLLName The DLL Name. 
	 * @param inPool The Function pool on which the DLL will be registered.
	 */
	public FunctionPoolDLL(String  inDLLName, FunctionPool inPool)
	{
		dllName = inDLLName;
	}

	/**
	 * Add a function node to the DLL.
	 * @param inNode The function node to be added to the DLL.
	 */
	void addFunction(FunctionPoolNode inNode)
	{
		functions.add(inNode);
	}

	/**
	 * Get the List of Functions registered in this DLL.
	 * @return An array list of functions.
	 */
	ArrayList<FunctionPoolNode> getFunctions()
	{
		// Returns the stored list itself, so changes made by the caller affect this DLL.
		return functions;
	}

	/**
	 * Get the Function List DLL's Name.
	 * @return The Function List DLL's Name.
	 */
	String getDLLName()
	{
		return dllName;
	}

	/**
	 * The functions defined in the function list DLL. 
	 */
	private ArrayList<FunctionPoolNode> functions = new ArrayList<FunctionPoolNode>();

	/**
	 * The name of the DLL.
	 */
	private String dllName;

}

package com.ibm.cubeservices.mdx.sapi;

/**
 * Named set of tuples together with its defining expression.
 */
public interface IServerNamedSet {
	String getName();
	String getUniqueName();
	ICSCube getCSCube();
	IServerTuple[] getCSTuples();
	String getCSWithSpec();
	String getSetExpression();
	String getCSExpression();
	int getScope();
}

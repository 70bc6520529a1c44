package com.norbevia.xqe.query.parameters;

/**
 * Pairs a parameter name with its position in an SQL statement.
 */
public class ParameterInSQL {

	private String name = new String();

	// position of the parameter in the SQL statement
	int position; 
	
	public ParameterInSQL(String paramName, int pos) {
		this.name = paramName;
		this.position = pos;
	}
	
	
	public String getName()
	{
		return this.name;
	}
	
	public int getPosition() {
		return this.position;
	}
}

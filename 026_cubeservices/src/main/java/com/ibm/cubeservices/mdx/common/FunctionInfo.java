package com.ibm.cubeservices.mdx.common;

/**
 * One MDX function the server knows, as it lists them for clients: name, description, argument
 * template (such as "(NumericExpression)"), result type, the expression type it is written
 * against (such as MemberExpression for CHILDREN; empty for the parenthesised forms) and where it
 * comes from.
 */
public class FunctionInfo {
	/** The function is built into the server. */
	public static final int ORIGIN_SERVER = 0;

	/**
	 * All fields are final, so an instance is fixed once it is built.
	 */
	private final String name;
	private final String description;
	private final String paramList;
	private final String returnType;
	private final String object;
	private final int origin;

	public FunctionInfo(String name, String paramList, String returnType, String object) {
		// The short form is for built-in functions: empty description, origin ORIGIN_SERVER.
		this(name, "", paramList, returnType, object, ORIGIN_SERVER);
	}

	public FunctionInfo(String name, String description, String paramList, String returnType, String object,
			int origin) {
		this.name = name;
		this.description = description;
		this.paramList = paramList;
		this.returnType = returnType;
		this.object = object;
		this.origin = origin;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getParamList() {
		return paramList;
	}

	public String getReturnType() {
		return returnType;
	}

	/**
	 * The expression type the function is written against, empty for parenthesised forms.
	 */
	public String getObject() {
		return object;
	}

	public int getOrigin() {
		return origin;
	}
}

package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * The client's view of the server's answer to an MDX DDL statement. The type is 1 for CREATE
 * MEMBER, 2 for DROP MEMBER, 3 for CREATE SET and 4 for DROP SET; a created member or set comes
 * with its definition.
 */
public class DDLResult implements IDDLResult {
	public static final int CREATE_MEMBER = 1;
	public static final int DROP_MEMBER = 2;
	public static final int CREATE_SET = 3;
	public static final int DROP_SET = 4;

	private final int ddlType;
	private final String cubeName;
	private final String name;
	private ICalcMember calcMember;
	private INamedSet namedSet;

	public DDLResult(int ddlType, String cubeName, String name) {
		this.ddlType = ddlType;
		this.cubeName = cubeName;
		this.name = name;
	}

	public DDLResult(int ddlType, String cubeName, String name, ICalcMember calcMember) {
		this(ddlType, cubeName, name);
		this.calcMember = calcMember;
	}

	public DDLResult(int ddlType, String cubeName, String name, INamedSet namedSet) {
		this(ddlType, cubeName, name);
		this.namedSet = namedSet;
	}

	public int getDDLType() {
		return ddlType;
	}

	public String getCubeName() {
		return cubeName;
	}

	public String getMemberName() {
		return (ddlType == CREATE_MEMBER || ddlType == DROP_MEMBER) ? name : null;
	}

	public String getSetName() {
		return (ddlType == CREATE_SET || ddlType == DROP_SET) ? name : null;
	}

	/** The member a CREATE MEMBER defined, or null. */
	public ICalcMember getCalcMember() {
		return calcMember;
	}

	/** The set a CREATE SET defined, or null. */
	public INamedSet getNamedSet() {
		return namedSet;
	}

	public void close() throws MDXException {
	}

	public boolean isMDResultSet() {
		return false;
	}

	public boolean isDDLResult() {
		return true;
	}

	public boolean isDrillThroughResultSet() {
		return false;
	}

	public boolean isV5Result() {
		return false;
	}
}

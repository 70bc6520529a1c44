package com.ibm.datatools.dwe.security.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of the security metadata in the common repository. getName() is the name a request
 * asks for; the table in the database carries the prefix SEC_ so that names such as "user" and
 * "role" need no quoting.
 */
public enum Tables {
	USER("user"),
	PASSWORD("password"),
	ROLE("role"),
	USER_IN_ROLE("user_in_role"),
	AUTH_AUTH("authentication_authority"),
	RESOURCE("resource"),
	POLICY("maintenance_policy"),
	AUTH_POLICY("authorization_policy");

	private final String name;

	private Tables(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getSqlName() {
		// E.g. USER gives SEC_USER and AUTH_POLICY gives SEC_AUTHORIZATION_POLICY.
		return "SEC_" + name.toUpperCase();
	}

	/** The columns of the table, in row order. */
	public List<Columns> getColumns() {
		// The order is the declaration order of the Columns constants.
		List<Columns> cols = new ArrayList<Columns>();
		for (Columns c : Columns.values())
			if (c.getTable() == this)
				cols.add(c);
		return cols;
	}

	public static Tables forName(String name) {
		// Case is ignored, e.g. "ROLE" finds ROLE; an unknown name gives null.
		for (Tables t : values())
			if (t.name.equalsIgnoreCase(name))
				return t;
		return null;
	}
}

package com.ibm.jndisp;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses the repository's names: components separated by "/", read left to right, as NameEx
 * renders them.
 */
public class JNDINameParser implements NameParser {
	/**
	 * Shared syntax: "a/b/c" parses into three components, with "a" first.
	 */
	private static final Properties SYNTAX = new Properties();
	static {
		SYNTAX.put("jndi.syntax.direction", "left_to_right");
		SYNTAX.put("jndi.syntax.separator", "/");
	}

	public Name parse(String name) throws NamingException {
		return new CompoundName(name, SYNTAX);
	}
}

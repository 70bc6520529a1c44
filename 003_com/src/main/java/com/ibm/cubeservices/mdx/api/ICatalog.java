/*
 * Declares a connection's catalog: looking up a cube by name, listing cube names, its name,
 * clearing it, and locale and string-option settings of the same form as connections and
 * statements.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;
import java.util.Locale;

/**
 * The catalog of a connection: the cubes it serves.
 */
public interface ICatalog {

	public void clear() throws MDXException;
	public ICube getCube(String cubeName) throws MDXException;
	public String[] getCubes() throws MDXException;
	public String getName() throws MDXException;
	public Locale[] getLocale();
	public String getOption(String oName);
	public void setLocale(Locale[] locales);
	public void setOption(String oName, String oValue);
}

/*
 * Wraps a native subset handle together with the Dimension passed at construction. Apart from
 * getDimension, which returns that stored reference, every method is native and works through the
 * handle. Element edits, saving, the alias and the expand flag all go to native code, and nothing
 * is cached on the Java side.
 */
package com.ibm.norbevia.tm1;

public class Subset extends Peer {
	private Dimension m_Dimension;

	/**
	 * Protected, so only this package and subclasses can create one; the Dimension reference is
	 * stored as given and never reassigned.
	 */
	protected Subset(long handle, Dimension dimension){
		super(handle);
		m_Dimension = dimension;
	}

	public Dimension getDimension() {
		return m_Dimension;
	}
	public native String getAlias() throws TM1Exception;
	public native void setAlias(String value) throws TM1Exception;
	public native String getName() throws TM1Exception;

	public native String getExpression() throws TM1Exception;

	public native DimensionElement[] listElements() throws TM1Exception;

	/**
	 * The three addElement overloads differ only in argument types: an alias with a name and an
	 * override flag, a single string, or an alias with a long index; each is a separate native
	 * entry.
	 */
	public native void addElement(String alias, String name, boolean allowOverride) throws TM1Exception;

	public native void addElement(String index) throws TM1Exception;

	public native void addElement(String alias, long index) throws TM1Exception;

	/**
	 * removeElement accepts either a String or a long, and both forms are native.
	 */
	public native void removeElement(String index) throws TM1Exception;

	public native void removeElement(long index) throws TM1Exception;

	public native void save() throws TM1Exception;

	public native void saveAs(String name, boolean sessionOnly) throws TM1Exception;

	public native void edit() throws TM1Exception;

	public native boolean isRegistered() throws TM1Exception;

	public native boolean getExpandAbove() throws TM1Exception;

	public native void setExpandAbove(boolean value) throws TM1Exception;

	public native long getMemoryUsage() throws TM1Exception;
	
	public native DimensionElement[] findElementsByCaption(String caption) throws TM1Exception;

	public native DimensionElement[] findElementsByCaptionPattern(String captionPattern) throws TM1Exception;
}

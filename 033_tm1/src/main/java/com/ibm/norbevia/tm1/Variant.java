/*
 * Native-backed value holder. The static create overloads build a Variant from nothing, a String,
 * a double or a boolean. getType, isNull and the to*Value methods read the value back through the
 * handle.
 */
package com.ibm.norbevia.tm1;

public class Variant extends Peer {
    private Server m_Server;
	/**
	 * Stores the Server given at construction; nothing reassigns it, and getServer returns it as
	 * it is.
	 */
	protected Variant(long handle, Server server){
		super(handle);
                m_Server = server;
	}

	@Deprecated
	public Server getServer() { return m_Server;}

	public static native Variant create() throws TM1Exception ;
	public static native Variant create(String val ) throws TM1Exception ;
	public static native Variant create(double val ) throws TM1Exception ;
	public static native Variant create(boolean val ) throws TM1Exception ;

	public native VariantType getType() throws TM1Exception ;
	public native boolean isNull() throws TM1Exception ;
	public native boolean toBooleanValue() throws TM1Exception ;
	public native double toRealValue() throws TM1Exception ;
	public native String toStringValue() throws TM1Exception ;
}

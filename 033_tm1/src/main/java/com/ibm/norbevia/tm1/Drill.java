/*
 * Wraps a native drill result; every query goes through native code on the pointer held by Peer,
 * while the owning server is only kept here.
 */
package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides access to the result of a drill.</summary>
///
//////////////////////////////////////////////////////////////////

public class Drill extends Peer
{

	private Server
		m_server;

	protected Drill( long nPointer, Server server )
	{
		super(nPointer);
		m_server = server;
	}

    public native ProcessDataSourceType getDataType(); 

    public native String getName();     

    public native SQLRowset getDataRowset(int rowCount);  

    public native Cellset getCellset();	        

}

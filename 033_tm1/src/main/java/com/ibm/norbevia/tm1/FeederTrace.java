package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Provides access to feeder trace results.</summary>
///
//////////////////////////////////////////////////////////////////

public class FeederTrace extends Peer
{

	/**
	 * This type keeps no Java state beyond the native pointer; every accessor reads the currently
	 * selected cell through the peer.
	 */
	protected FeederTrace( long nPointer )
	{
		super(nPointer);
	}

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the value of the currently selected FeederTrace cell.</summary>
	///
	/// <returns>
	/// The currently selected FeederTrace cell's Variant value.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Variant getCellValue() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the calculation type of the currently selected FeederTrace cell.</summary>
	///
	/// <returns>
	/// The currently selected FeederTrace cell's CalculationType.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native CalculationType getCellCalculationType() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Get the list of feeder statements that result in the currently selected FeederTrace cell.</summary>
	///
	/// <returns>
	/// The currently selected FeederTrace cell's statements list.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native String[] getFeederLines() throws TM1Exception;

	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Gets a tabular representation of the FeederTrace object.</summary>
	///
	/// <returns>
	/// A Rowset object representing the FeederTrace.
	/// </returns>
	///
	//////////////////////////////////////////////////////////////////

	public native Rowset getTraceRowset() throws TM1Exception;

}

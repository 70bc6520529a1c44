package com.ibm.norbevia.tm1;

//////////////////////////////////////////////////////////////////
///
/// <summary>Notifies when the API publishes a log message.</summary>
///
//////////////////////////////////////////////////////////////////

public interface ILogCallbackListener
{
	//////////////////////////////////////////////////////////////////
	///
	/// <summary>Notify the API publishes a log message.</summary>
	///
	/// <param name="strLogger">The Name of the logger where the message came from.</param>
	/// <param name="strMessage">The logged message.</param>
	/// <param name="eLevel">The Log level of the message.</param>
	///
	//////////////////////////////////////////////////////////////////

	public void onLogCallback( String strLogger, String strMessage, LogLevel eLevel );
}

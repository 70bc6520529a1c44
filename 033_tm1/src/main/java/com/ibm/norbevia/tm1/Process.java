/*
 * Gives Java access to a server-side process definition through the native handle passed to Peer.
 * Only the owning Server is kept in Java, and every other getter, setter and action goes to native
 * code. The settings cover the data source with its ASCII, ODBC, cube view or dimension subset
 * details, the variable and parameter arrays, four script bodies and UI data. A run either
 * finishes in one execute call or is split in two, where executeBegin returns an AsyncJob that is
 * later handed to executeEnd.
 */
package com.ibm.norbevia.tm1;

public class Process extends Peer
{
	// fields
	private Server m_Server;

	// constructors
	protected Process(long nHandle, Server Server)
	{
		super(nHandle);
		// Stored only so getServer can return it. None of the native methods take it, and nothing
		// here checks it for null.
		m_Server = Server;
	}

	// methods
	public Server getServer()
	{
		return m_Server;
	}
	public native String getName() throws TM1Exception;
	/**
	 * Every native accessor declares TM1Exception, so even a plain getter needs a try block or a
	 * throws clause at the call site.
	 */
	public native ProcessDataSourceType getDataSourceType() throws TM1Exception;
	public native void setDataSourceType(ProcessDataSourceType dataSourceType) throws TM1Exception;
	public native String getDataSourceName() throws TM1Exception;
	public native void setDataSourceName(String dataSourceName) throws TM1Exception;
	public native ProcessASCIIDelimiterType getASCIIDelimiterType() throws TM1Exception;
	public native void setASCIIDelimiterType(ProcessASCIIDelimiterType delimiterType) throws TM1Exception;
	public native String getDataSourceNameOnClient() throws TM1Exception;
	public native void setDataSourceNameOnClient(String dataSourceName) throws TM1Exception;
	/**
	 * The header count is a long, while the quote, decimal, thousand and delimiter settings are
	 * each a single char.
	 */
	public native long getASCIIHeaderRecords() throws TM1Exception;
	public native void setASCIIHeaderRecords(long nHeaderRecords) throws TM1Exception;
	public native char getASCIIQuoteCharacter() throws TM1Exception;
	public native void setASCIIQuoteCharacter(char cQuoteCharacter) throws TM1Exception;
	public native char getASCIIDecimalSeparator() throws TM1Exception;
	public native void setASCIIDecimalSeparator(char cDecimalSeparator) throws TM1Exception;
	public native char getASCIIThousandSeparator() throws TM1Exception;
	public native void setASCIIThousandSeparator(char cThousandSeparator) throws TM1Exception;
	public native char getASCIIDelimiterChar() throws TM1Exception;
	public native void setASCIIDelimiterChar(char cDelimiterChar) throws TM1Exception;
	public native String getODBCUserName() throws TM1Exception;
	public native void setODBCUserName(String odbcUserName) throws TM1Exception;
	public native String getODBCPassword() throws TM1Exception;
	public native void setODBCPassword(String odbcPassword) throws TM1Exception;
	public native String getODBCQuery() throws TM1Exception;
	public native void setODBCQuery(String odbcQuery) throws TM1Exception;
	public native boolean getODBCUsesUnicode() throws TM1Exception;
	public native void setODBCUsesUnicode(boolean bODBCUsesUnicode) throws TM1Exception;
	public native String getTM1CubeView() throws TM1Exception;
	public native void setTM1CubeView(String tm1CubeView) throws TM1Exception;
	public native String getTM1DimensionSubset() throws TM1Exception;
	public native void setTM1DimensionSubset(String tm1DimensionSubset) throws TM1Exception;
	public native ProcessVariable[] getVariables() throws TM1Exception;
	/**
	 * Variables are replaced as a whole array, and there is no per-entry setter, so changing one
	 * variable means passing the full array back.
	 */
	public native void setVariables(ProcessVariable[] versions) throws TM1Exception;
	public native ProcessParameter[] getParameters() throws TM1Exception;
	/**
	 * Entries come from the static create factories of ProcessParameter; the same type is also
	 * what the parameterised execute and executeBegin take.
	 */
	public native void setParameters(ProcessParameter[] parameters) throws TM1Exception;
	/**
	 * The four script sections, prolog, metadata, data and epilog, are each read and written as
	 * one String.
	 */
	public native String getPrologProc() throws TM1Exception;
	public native void setPrologProc(String prologScript) throws TM1Exception;
	public native String getMetaDataProc() throws TM1Exception;
	public native void setMetaDataProc(String metaDataScript) throws TM1Exception;
	public native String getDataProc() throws TM1Exception;
	public native void setDataProc(String dataScript) throws TM1Exception;
	public native String getEpilogProc() throws TM1Exception;
	public native void setEpilogProc(String epilogScript) throws TM1Exception;
	public native boolean getHasSecurityAccess() throws TM1Exception;
	public native void setHasSecurityAccess(boolean bSecurityAccess) throws TM1Exception;
	public native String getUIData() throws TM1Exception;
	public native void setUIData(String strUIData) throws TM1Exception;
	/**
	 * Takes values built with ProcessVariableValue createSampleValue or createFormula, and each
	 * entry of the returned array reports its kind through getType, which can be Error.
	 */
	public native ProcessVariableValue[] evaluateVariables(ProcessVariableValue[] arrValue) throws TM1Exception;
	public native void execute() throws TM1Exception;
	public native void execute(ProcessParameter[] arrParam) throws TM1Exception;
	public native AsyncJob executeBegin() throws TM1Exception;
	/**
	 * Keep the returned AsyncJob, because it is the argument executeEnd takes.
	 */
	public native AsyncJob executeBegin(ProcessParameter[] arrParam) throws TM1Exception;
	public native void executeEnd(AsyncJob pAsyncJob) throws TM1Exception;
	public native String[] getErrorLog() throws TM1Exception;
	public native void edit() throws TM1Exception;
	public native void save(boolean bForceOverwrite) throws TM1Exception;
	public native void saveAs(String strName, boolean bForceOverwrite, boolean bPushODBCInfoOption) throws TM1Exception;
	public native boolean isRegistered() throws TM1Exception;
	public native String[] getVariableUIData() throws TM1Exception;
	public native void setVariableUIData(String[] arrUIData) throws TM1Exception;
	/**
	 * Like getErrorLog, returns the log lines as a String array read from native code.
	 */
	public native String[] getLastErrorLog() throws TM1Exception;
}

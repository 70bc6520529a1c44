/*
 * Writes a diagnostic snapshot of one failed physical-metadata request to disk as a set of XML and
 * text files. The constructor fixes two paths from the static root folder: a per-connection folder
 * named after the adaptor connection's hash code, and a per-call folder beneath it that carries a
 * creation timestamp. Each createPhysicalMetadataDump overload creates the root, connection and
 * call folders in that order, then runs the single-file dump methods. Those methods catch their
 * own exceptions and return false instead of throwing, and the results are combined with &= so one
 * failure does not stop the later dumps. The model file is written once into the connection folder
 * and shared by every later call on that connection.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWContentHelper;
import com.norbevia.mfw4j.utilities.MFWXMLDump;
import com.norbevia.mfwa4j.adaptorPhysicalMD.MFWPhysMDAdaptor;
import com.norbevia.mfwa4j.adaptorPhysicalMD.MFWPhysMDAdaptorConnection;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool.IDbConnectionPool;

import java.io.InputStream;

public class MFWDump
{
    /**
     * Shared resource ids used to recognise table nodes, find physicalSource children and read
     * their names.
     */
    private static MFWModelRes mPhysMDRes = MFWModelRes.getInstance(); 

    /**
     * Relative path with backslash separators, used as the root until setRootDumpFolder is called.
     */
    public static final String DEFAULT_ROOTDUMPDIRECTORY = "..\\logs\\MFWPhysicalMetadata";

	/**
	 * Static, so one root is shared by every instance; the constructor reads it when it builds its
	 * folder paths.
	 */
	private static String     msRootDumpFolder = DEFAULT_ROOTDUMPDIRECTORY;  

	/**
	 * Per-call folder, always a child of msDumpConnection.
	 */
	private String          	 msDumpFolder;
	/**
	 * Per-connection folder; it holds fmModel.xml and one query folder per dump instance.
	 */
	private String          	 msDumpConnection;

	MFWPhysMDAdaptorConnection mAdaptorConnection;

	public MFWDump(MFWPhysMDAdaptorConnection aAdaptorConnection)
	{
		mAdaptorConnection = aAdaptorConnection;
		// mAdaptorConnection must already be set, because the folder names are built from its hash
		// code.
		setDumpFolderName();
	}

	/**
	 * Instances that already exist keep the folder paths they derived from the earlier root; only
	 * instances built afterwards use the new value.
	 */
	public static void setRootDumpFolder(String sTestcasesFolder) {
		msRootDumpFolder = sTestcasesFolder;
	}

	private void setDumpFolderName()
	{
		StringBuffer sFolderPathname = new StringBuffer();
		sFolderPathname.append(msRootDumpFolder);
		sFolderPathname.append("\\connectionID");
		// With the default root and a hash code of 12345, the result is
		// "..\logs\MFWPhysicalMetadata\connectionID12345".
		sFolderPathname.append( String.valueOf( mAdaptorConnection.hashCode()) );
		// Captured before the query part is appended, so this path is a prefix of msDumpFolder.
		msDumpConnection = sFolderPathname.toString();

		sFolderPathname.append("\\query");
		// The millisecond timestamp keeps separate dump instances on the same connection in
		// separate folders.
		sFolderPathname.append( StringUtils.getDateTime("yyyyMMdd_hhmmssSSS") );

		msDumpFolder = sFolderPathname.toString();
	}
    
	public String getDumpFolderName() 
	{
		return msDumpFolder;
	}

	public boolean dumpTable(MFWNodeObject aTable, String sDumpFile)
	{	
		boolean rc = true;
		try
		{
			// Any node that is not a table is skipped without a file and still returns true; a
			// null node throws inside the try and returns false.
			if (aTable.getNameRID() == mPhysMDRes.RID_table)
			{
				String sTestReport = StringUtils.toXml(aTable);
				FileUtils.WriteStringToFile(sTestReport, sDumpFile, "UTF-8");
			}
		}
		catch (Exception e)
		{
			rc = false;
		}
		return rc;
	}

	public boolean dumpPhysicalMetadataQuery(MFWQuerySpec expandQuerySpec, MFWQuerySpec mainQuerySpec, String sDumpFile)
	{
		boolean rc = true;

		// Each section has its own try, so a failure in one section still lets the later sections
		// and the file write run, and rc records the failure.
		StringBuffer sQuerySpecInfo = new StringBuffer("<query>"); //$NON-NLS-1$
		sQuerySpecInfo.append(FileUtils.NEWLINE);

		try
		{
			sQuerySpecInfo.append("<currentStep>"); //$NON-NLS-1$
			// The current step comes only from the expand spec, never from the main spec.
			sQuerySpecInfo.append(expandQuerySpec.getCurrentStepPattern().toString());
			sQuerySpecInfo.append("</currentStep>"); //$NON-NLS-1$
			sQuerySpecInfo.append(FileUtils.NEWLINE);
		}
		catch (Exception e)
		{
			rc = false;
		}

		try
		{
			sQuerySpecInfo.append("<expandQuerySpec>"); //$NON-NLS-1$
			sQuerySpecInfo.append(expandQuerySpec.getXPathQuery());
			sQuerySpecInfo.append("</expandQuerySpec>"); //$NON-NLS-1$
			sQuerySpecInfo.append(FileUtils.NEWLINE);
		}
		catch (Exception e)
		{
			rc = false;
		}

		try
		{
			sQuerySpecInfo.append("<mainQuerySpec>"); //$NON-NLS-1$
			sQuerySpecInfo.append(mainQuerySpec.getXPathQuery());
			sQuerySpecInfo.append("</mainQuerySpec>"); //$NON-NLS-1$
			sQuerySpecInfo.append(FileUtils.NEWLINE);
		}
		catch (Exception e)
		{
			rc = false;
		}
		sQuerySpecInfo.append("</query>"); //$NON-NLS-1$
		sQuerySpecInfo.append(FileUtils.NEWLINE);

		// The file is written even when some sections failed, so a partial query description is
		// still kept.
		try
		{
		    String sContent = sQuerySpecInfo.toString();
		    FileUtils.WriteStringToFile(sContent, sDumpFile, "UTF-8");
		}
		catch (Exception e)
		{
			rc = false;
		}
		
		return rc;
	}

	public boolean dumpPhysicalMetadataIDLookup(String sPhysID, String sDumpFile)
	{
		// The ID is inserted unescaped, and StringBuffer writes a null ID as the text "null".
		StringBuffer sQuerySpecInfo = new StringBuffer(); 
		sQuerySpecInfo.append("<lookup>"); 
		sQuerySpecInfo.append(sPhysID);
		sQuerySpecInfo.append("</lookup>");
		sQuerySpecInfo.append(FileUtils.NEWLINE);

		try
		{
		    String sContent = sQuerySpecInfo.toString();
			FileUtils.WriteStringToFile(sContent, sDumpFile, "UTF-8");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean dumpFmModel(MFWRequestContextUser aContext, String sDumpFile)
	{
		try
		{
			MFWMetadataSource aMetadataSrc = mAdaptorConnection.getReuseInfo().getMetadataSource();

			// The content-store path takes precedence. If it is missing, a local modelFilePath is
			// copied instead. If neither is present, nothing is written and the method still
			// returns true.
			if (!CheckString.exists((String) aMetadataSrc.getConnectionItem("cmSearchPath"))) {		 //$NON-NLS-1$
				if (CheckString.exists((String) aMetadataSrc.getConnectionItem("modelFilePath"))) { //$NON-NLS-1$
					// get model from file
					String sFileModelPath = (String) aMetadataSrc.getConnectionItem("modelFilePath"); //$NON-NLS-1$
					FileUtils.CopyFile(sFileModelPath, sDumpFile);
				}
			} else {
				// get model from CM
				InputStream istreamModel = null;
				MFWContentHelper hlprRCI = null;
				try {
					String sCmModelPath = (String) aMetadataSrc.getConnectionItem("cmSearchPath"); //$NON-NLS-1$

					// Initialize MFW RCI
					hlprRCI = MFWContentHelper.create(
							aContext.getUserPassport(),
							aContext.getProductLocale(),
							aContext.getContentLocale(),
							null);

					// The package is streamed straight to the dump file.
					istreamModel = hlprRCI.queryPackage(sCmModelPath);
					FileUtils.WriteInputStreamToFile(istreamModel, sDumpFile);
				} finally {
					if (istreamModel != null) {
						istreamModel.close();
					}
					if (hlprRCI != null) {
						hlprRCI.destroy();
					}
				}

			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean dumpCache(MFWCluster aCluster, String sDumpFile)
	{
		try
		{
		    String sContent = StringUtils.toXml(aCluster.getRootNode());
			FileUtils.WriteStringToFile(sContent, sDumpFile, "UTF-8");
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

    /**
     * Lists JDBC connection details: first for the data source named in the query's XPath, then
     * for each physicalSource child of aLinkNodeParent whose name differs from it. Any connection
     * that cannot be looked up still gets a placeholder entry.
     */
    public boolean dumpDBConnectionInfo(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent, MFWQuerySpec querySpec, String sDumpFile) 
	{
        boolean rc = true;

        StringBuffer sConnections = new StringBuffer();
        sConnections.append("<jdbcInfo>"); 
        sConnections.append(FileUtils.NEWLINE);

        // Stays "" if parsing throws, so the loop below still runs and compares each source name
        // against the empty string.
        String sQueryCmDataSource = "";
        try 
        {
        	// Get connection info for the query's datasource.
        	String sXPathQuery = querySpec.getXPathQuery();
            MFWPhysID physID = MFWPhysID.parseXPath( sXPathQuery );
            // This is null when the XPath has no physicalSource step at depth two; then no query
            // entry is written and the loop lists every source.
            sQueryCmDataSource = physID.getCmDatasource();
            if (sQueryCmDataSource != null)
            {
            	String sInfo = null;
            	try 
            	{
 	                // A new gateway is built for each lookup, and the connection-pool option comes
 	                // from the adaptor.
 	                QueryRelmdGateway mGw = new QueryRelmdGateway(aContext, MFWPhysMDAdaptor.capability_UseXQEConnectionPool());
	                IDbConnectionPool aConnection = mGw.lookupConnection(sQueryCmDataSource);
	                sInfo = aConnection.toXml();
            	}
            	catch (Exception lookupEx)
            	{
            		// If the values are not found, still dump out what we know
					MFWXMLDump dump = new MFWXMLDump();
					// Fallback entry: it keeps the data source name and writes the literal text
					// "null" for every detail that could not be retrieved.
					dump.addElement("jdbcConnection", 0 );
				    dump.addAttribute("jdbcConnectionName", sQueryCmDataSource);
				    dump.addAttribute("cmDataSource", sQueryCmDataSource);
				    dump.addAttribute("jdbcConnectionString", "null");
				    dump.addAttribute("userID", "null");
				    dump.addAttribute("password", "null");
				    dump.addAttribute("driverClass", "null");
				    dump.addAttribute("vendorType", "null");
				    dump.endElement( true );   
				    sInfo = dump.getXML();
            	}
                // Four spaces indent the entry one level inside jdbcInfo.
                sConnections.append("    "); 
                sConnections.append(sInfo);
                sConnections.append(FileUtils.NEWLINE);
            }
        }
        catch (Exception e)
        { 
        	rc = false;
        }

        // Iterate through the physicalSource elements in the project tree
        try 
        {
       		// The loop has its own try, so entries appended before a failure stay in the buffer
       		// and are still written.
       		for (MFWNode physSourceNode : aLinkNodeParent.getObjectNodes(mPhysMDRes.RID_physicalSource))
            {
       			MFWNodeObject physSource = (MFWNodeObject) physSourceNode;
                String sCmDataSource = physSource.getPropertyValue(mPhysMDRes.RID_name); 
                // The match ignores case. With query source "SALES" and sources "sales" and "hr",
                // the loop adds only "hr", because "sales" is already listed.
                if (sQueryCmDataSource == null || ! sQueryCmDataSource.equalsIgnoreCase(sCmDataSource))
                {
                	String sInfo = null;
                	try 
                	{
                		QueryRelmdGateway mGw = new QueryRelmdGateway(aContext, MFWPhysMDAdaptor.capability_UseXQEConnectionPool());
    	                IDbConnectionPool aConnection = mGw.lookupConnection(sCmDataSource);
    	                sInfo = aConnection.toXml();
                	}
                	catch (Exception lookupEx)
                	{
                		// If the values are not found, still dump out what we know
						MFWXMLDump dump = new MFWXMLDump();
						dump.addElement("jdbcConnection", 0 );
					    dump.addAttribute("jdbcConnectionName", sCmDataSource);
					    dump.addAttribute("cmDataSource", sCmDataSource);
					    dump.addAttribute("jdbcConnectionString", "null");
					    dump.addAttribute("userID", "null");
					    dump.addAttribute("password", "null");
					    dump.addAttribute("driverClass", "null");
					    dump.addAttribute("vendorType", "null");
					    dump.endElement( true );   
					    sInfo = dump.getXML();
                	}
                    sConnections.append("    "); 
                    sConnections.append(sInfo);
                    sConnections.append(FileUtils.NEWLINE);
                }
            }
        }
        catch (Exception e)
        {
        	rc = false;
        }
		// Closed after both phases, so the file is written even if either phase failed.
		sConnections.append("</jdbcInfo>"); 

        try 
        {
            String sContent = sConnections.toString();
    		FileUtils.WriteStringToFile(sContent, sDumpFile, "UTF-8");
        }
        catch (Exception e)
        { 
        	rc = false;
        }
        
        return rc;
    }


	/**
	 * Same output as the query-spec overload, but the query's data source is taken from a
	 * bracketed physical ID rather than an XPath. The file is skipped only when the buffer equals
	 * exactly "<jdbcInfo></jdbcInfo>".
	 */
	public boolean dumpDBConnectionInfo(MFWRequestContextUser aContext, MFWNodeObject aLinkNodeParent, String sPhysID, String sDumpFile) 
	{
		boolean rc = true;

		StringBuffer sConnections = new StringBuffer();
		sConnections.append("<jdbcInfo>");
		sConnections.append(FileUtils.NEWLINE);

		String sQueryCmDataSource = "";
        try 
        {
            // A null sPhysID throws inside parsePhysID; the exception is caught here and rc
            // becomes false.
            MFWPhysID physID = MFWPhysID.parsePhysID( sPhysID );
            sQueryCmDataSource = physID.getCmDatasource();
            if (sQueryCmDataSource != null)
            {
            	String sInfo = null;
            	try 
            	{
	                QueryRelmdGateway mGw = new QueryRelmdGateway(aContext, MFWPhysMDAdaptor.capability_UseXQEConnectionPool());
	                IDbConnectionPool aConnection = mGw.lookupConnection(sQueryCmDataSource);
	                sInfo = aConnection.toXml();
            	}
            	catch (Exception lookupEx)
            	{
            		// If the values are not found, still dump out what we know
					MFWXMLDump dump = new MFWXMLDump();
					dump.addElement("jdbcConnection", 0 );
				    dump.addAttribute("jdbcConnectionName", sQueryCmDataSource);
				    dump.addAttribute("cmDataSource", sQueryCmDataSource);
				    dump.addAttribute("jdbcConnectionString", "null");
				    dump.addAttribute("userID", "null");
				    dump.addAttribute("password", "null");
				    dump.addAttribute("driverClass", "null");
				    dump.addAttribute("vendorType", "null");
				    dump.endElement( true );   
				    sInfo = dump.getXML();
            	}
                sConnections.append("    "); 
                sConnections.append(sInfo);
                sConnections.append(FileUtils.NEWLINE);
            }
        }
        catch (Exception e)
        { 
        	rc = false;
        }

        // Iterate through the physicalSource elements in the project tree
        try 
        {
       		for (MFWNode physSourceNode : aLinkNodeParent.getObjectNodes(mPhysMDRes.RID_physicalSource))
            {
       			MFWNodeObject physSource = (MFWNodeObject) physSourceNode;
                String sCmDataSource = physSource.getPropertyValue(mPhysMDRes.RID_name); 
                if (sQueryCmDataSource == null || ! sQueryCmDataSource.equalsIgnoreCase(sCmDataSource)) {
                	String sInfo = null;
                	try 
                	{
                		QueryRelmdGateway mGw = new QueryRelmdGateway(aContext, MFWPhysMDAdaptor.capability_UseXQEConnectionPool());
    	                IDbConnectionPool aConnection = mGw.lookupConnection(sCmDataSource);
    	                sInfo = aConnection.toXml();
                	}
                	catch (Exception lookupEx)
                	{
                		// If the values are not found, still dump out what we know
						MFWXMLDump dump = new MFWXMLDump();
						dump.addElement("jdbcConnection", 0 );
					    dump.addAttribute("jdbcConnectionName", sCmDataSource);
					    dump.addAttribute("cmDataSource", sCmDataSource);
					    dump.addAttribute("jdbcConnectionString", "null");
					    dump.addAttribute("userID", "null");
					    dump.addAttribute("password", "null");
					    dump.addAttribute("driverClass", "null");
					    dump.addAttribute("vendorType", "null");
					    dump.endElement( true );   
					    sInfo = dump.getXML();
                	}
					// Here the line break is a literal "\n", not FileUtils.NEWLINE.
					sConnections.append("    ");    //indent at least 1 level for the physicalSource element
					sConnections.append(sInfo);
					sConnections.append ("\n");
                }
            }
        }
        catch (Exception e)
        { 
        	rc = false;
        }
		sConnections.append("</jdbcInfo>");

        try 
        {
        	// The comparison is an exact string match against the finished buffer, including any
        	// line breaks appended after the opening tag.
        	if (!sConnections.toString().equals("<jdbcInfo></jdbcInfo>")) {
        	    String sContent = sConnections.toString();
        		FileUtils.WriteStringToFile(sContent, sDumpFile, "UTF-8");
        	}
        }
        catch (Exception e)
        {
        	rc = false;
        }
        return rc;
    }


    public boolean dumpExceptionMessage(Throwable e, String sDumpFile) 
	{
        // With a null throwable nothing is written and the method reports success.
        if (e != null)
        {
	        try
	        {
	            // A null encoding is passed here, unlike the UTF-8 used by the XML dumps.
	            FileUtils.WriteStringToFile(e.getMessage(), sDumpFile, null);
	        }
	        catch (Exception ex)
	        { 
	        	return false;
	        }
        }
        
        return true;
    }


    public boolean dumpExceptionStack(Throwable e, String sDumpFile) 
	{
        if (e != null)
        {
	        try
	        {
	        	// The stack text passes through StringUtils.null2NA before it is written.
	        	String sStack = StringUtils.getStackTrace(e);
	            FileUtils.WriteStringToFile(StringUtils.null2NA(sStack), sDumpFile, null);
	        }
	        catch (Exception ex)
	        { 
	        	return false;
	        }
        }
        
        return true;
    }


	/**
	 * Used for a failed expand query. The folders are created parent first, and if any of them
	 * fails the method returns false before writing anything. After that, every dump runs, because
	 * &= does not short-circuit.
	 */
	public boolean createPhysicalMetadataDump(MFWNodeObject aLinkNodeParent, MFWQuerySpec expandQuerySpec, MFWQuerySpec linkQuerySpec, MFWNodeObject aExpandedObject, Throwable e, MFWRequestContextUser aContext) 
	{
		boolean rc = true;
		if (! FileUtils.CreateFolder(msRootDumpFolder))
			return false;
		if (! FileUtils.CreateFolder(msDumpConnection))
			return false;
		if (! FileUtils.CreateFolder(msDumpFolder))
			return false;
		// The dynamic cache is taken from the connection's physical sources, and the static cache
		// from the link parent's cluster.
		MFWNodeObject aPhysicalSources = mAdaptorConnection.getPhysicalSources();

		rc &= dumpPhysicalMetadataQuery(expandQuerySpec, linkQuerySpec, msDumpFolder + "/MfwPhysicalMetadataQuery.xml");			 //$NON-NLS-1$
		rc &= dumpTable(aExpandedObject, msDumpFolder + "/table.xml");																		 //$NON-NLS-1$
		// The model is written only when it is missing, so it is written once per connection
		// folder.
		if (! FileUtils.FilepathExists(msDumpConnection + "/fmModel.xml")) {
			rc &= dumpFmModel(aContext, msDumpConnection + "/fmModel.xml");
		}
		rc &= dumpCache(aLinkNodeParent.getCluster(), msDumpFolder + "/MfwStaticCacheState.xml");											 //$NON-NLS-1$
		rc &= dumpCache(aPhysicalSources.getCluster(), msDumpFolder + "/MfwDynamicCacheState.xml");											 //$NON-NLS-1$
		// The link query spec, not the expand spec, supplies the data source used for connection
		// lookup.
		rc &= dumpDBConnectionInfo(aContext, aLinkNodeParent, linkQuerySpec, msDumpFolder + "/MFWPhysMDLoaderDBInfo.xml");				 //$NON-NLS-1$
		rc &= dumpExceptionMessage(e, msDumpFolder + "/MfwExceptionMsg.txt");																 //$NON-NLS-1$
		rc &= dumpExceptionStack(e, msDumpFolder + "/exceptionStack.txt"); 																	 //$NON-NLS-1$

		return rc;
	}


	/**
	 * Used for a failed lookup by physical ID. It writes the ID instead of the query specs and
	 * otherwise produces the same set of files.
	 */
	public boolean createPhysicalMetadataDump(MFWNodeObject aLinkNodeParent, String sID, MFWNodeObject aTable, Throwable e, MFWRequestContextUser aContext) 
	{
		boolean rc = true;
		if (! FileUtils.CreateFolder(msRootDumpFolder))
			return false;
		if (! FileUtils.CreateFolder(msDumpConnection))
			return false;
		if (! FileUtils.CreateFolder(msDumpFolder))
			return false;
		MFWNodeObject aPhysicalSources = mAdaptorConnection.getPhysicalSources();

		rc &= dumpPhysicalMetadataIDLookup(sID, msDumpFolder + "/MfwPhysicalMetadataIDLookup.xml");															 //$NON-NLS-1$
		rc &= dumpTable(aTable, msDumpFolder + "/table.xml");																																 //$NON-NLS-1$
		if (! FileUtils.FilepathExists(msDumpConnection + "/fmModel.xml"))
			rc &= dumpFmModel(aContext, msDumpConnection + "/fmModel.xml");
		rc &= dumpCache(aLinkNodeParent.getCluster(), msDumpFolder + "/MfwStaticCacheState.xml");																			 //$NON-NLS-1$
		rc &= dumpCache(aPhysicalSources.getCluster(), msDumpFolder + "/MfwDynamicCacheState.xml");																			 //$NON-NLS-1$
		// aTable, not aLinkNodeParent, is passed here, so the physicalSource children are read
		// from the table node.
		rc &= dumpDBConnectionInfo(aContext, aTable, sID, msDumpFolder + "/MFWPhysMDLoaderDBInfo.xml");																		 //$NON-NLS-1$
		rc &= dumpExceptionMessage(e, msDumpFolder + "/MfwExceptionMsg.txt");																												 //$NON-NLS-1$
		rc &= dumpExceptionStack(e, msDumpFolder + "/exceptionStack.txt");       																											 //$NON-NLS-1$

		return rc;
	}

}

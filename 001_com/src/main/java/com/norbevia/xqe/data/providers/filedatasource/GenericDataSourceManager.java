/*
 * Keeps one shared, process-wide list of data source definitions, loaded from an XML file the
 * first time getInstance is called. Each child of the root's dataSources element becomes an entry
 * through GenericDataSource.load, kept in file order. Callers then add, remove, list and look up
 * entries by name, or by name plus user name, all against that same list. Load failures surface as
 * unchecked XQERuntimeException.
 */
package com.norbevia.xqe.data.providers.filedatasource;

import com.norbevia.xqe.ast.v5.utils.SimpleSaxParser;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class GenericDataSourceManager {

    protected static final String STR_DATASOURCES = "dataSources";

    protected List<IGenericDataSource> dataSources = new ArrayList<IGenericDataSource>();

    protected RequestEnvironment reqEnv = null;

    /**
     * Relative path, so java.io.File resolves it against the process working directory.
     */
    protected String dsFileName = "../configuration/xqe.datasources.xml";

    protected static GenericDataSourceManager dsmgr = null;

    //
    // Protected Constructor
    //
    protected GenericDataSourceManager() {
        super();
    }

    //
    // Public Static Factory Method
    //
    public static GenericDataSourceManager getInstance()
    {
        // The file is read only when the instance is first created; later calls return the same
        // list without rereading.
        if (null == dsmgr) {
            dsmgr = new GenericDataSourceManager();
            dsmgr.readDataSourcesFromFile();
        }
        return dsmgr;
    }

	/**
	 * Only affects a later readDataSourcesFromFile call; once a caller holds the instance from
	 * getInstance, the file has already been read.
	 */
	public void setDataSourceFileName(String dataSourceFileName) {
		this.dsFileName = dataSourceFileName;
	}

    //
    // Protected read DataSources from File method
    //
    protected void readDataSourcesFromFile() {
        File dsFile = new File(dsFileName);

		SimpleSaxParser saxParser = new SimpleSaxParser();

		try {
			// A missing file is wrapped in XQERuntimeException, so getInstance fails without a
			// checked exception.
			saxParser.parseStream(new FileInputStream(dsFile));
		} catch (FileNotFoundException e) {
			throw new XQERuntimeException(e);
		}
		Document doc = saxParser.getDocument();

		Element dataSourcesElement = doc.getRootElement().element(STR_DATASOURCES);
		List<Element> userDataSourceElements = (List<Element>)dataSourcesElement.elements();

		// Entries are added without a name check, so the file may hold duplicate names that
		// addUserDataSource would reject.
		for (int i = 0; i < userDataSourceElements.size(); i++) {
			try {
				IGenericDataSource dataSource = GenericDataSource.load(userDataSourceElements.get(i));
				dataSources.add(dataSource);
			} catch (ConnectionStringParserException e) {
				throw new XQERuntimeException(e);
			}					
		}
    }

    //
    // Public Add DataSource method
    //
    public void addUserDataSource(GenericDataSource dataSource)
    throws GenericDataSourceManagerException 
    {
    	// Re-adding an entry the list already contains (by equals) is a silent no-op, tested
    	// before the name clash check.
    	if (dataSources.contains(dataSource)) {
    		return;
    	}
    	
    	//check for existence of a dataSource with this name
    	for (int i = 0; i < dataSources.size(); i++) {
    		IGenericDataSource ds= dataSources.get(i);
    		if (ds.getName().equals(dataSource.getName())) {
                throw new GenericDataSourceManagerException();
    		}
    	}
    	
    	// add it to the list of data sources...
        dataSources.add(dataSource);
    }

    //
    // Public Remove (by reference) DataSource method
    //
    public void removeDataSource(GenericDataSource dataSource) {
        dataSources.remove(dataSource);
    }

    //
    // Get current datasources array method
    //
    public IGenericDataSource[] getDataSources() 
    {
        return dataSources.toArray(new IGenericDataSource[0]);
    }

    //
    // Find datasource by name
    //
    public IGenericDataSource findDataSource(String name) 
    {
		    
		for (int i = 0; i < dataSources.size(); i++) 
        {
            // The name match is case-sensitive; with duplicate names from the file, the first in
            // file order wins.
            if (dataSources.get(i).getName().equals(name)) 
            {
                return dataSources.get(i);
            }
		}
				
		return null;
	}
	
	//
    // Find datasource by name and user name
    //
    public IGenericDataSource findDataSource(String name, String userName) 
    {
		    
		for (int i = 0; i < dataSources.size(); i++) 
        {
			IGenericDataSource ds = dataSources.get(i);
            // Name is compared case-sensitively but user name case-insensitively, so "sales" with
            // "ADMIN" finds an entry named sales with user admin.
            if (ds.getName().equals(name) && ds.getUserName().equalsIgnoreCase(userName)) 
            {
                return dataSources.get(i);
            }
		}
				
		return null;
	}
	
	//
	// For debug only!
	//
	public void dumpDataSourceName()
	{
		for(int i=0; i<dataSources.size(); i++)
		{
			XQEDebugLog.out.println(dataSources.get(i).getName());
		}
	}

}

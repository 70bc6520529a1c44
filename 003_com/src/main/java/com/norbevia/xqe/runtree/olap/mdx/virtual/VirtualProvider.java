package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.Debug;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;

public class VirtualProvider extends Provider {

    public QueryStrategy getQueryStrategy()
    {
        return new VirtualQueryStrategy();
    }

	VirtualCatalog catalog;
	
	public void connect() throws ProviderException {
		Debug.println("Constructing CombiProvider");	
		// Each call to connect replaces the catalog, and catalog is null until connect has run.
		catalog = new VirtualCatalog("Virtual");;
	}

	
	public String[] getCatalogs() throws ProviderException
	{
		String[] result = new String[1]; 
		result[0] = catalog.getName();
		Debug.println("Getting catalog "+ result[0]);
		
		return result;
	}

	/**
	 * Gets cube names
	 * @param profileName Catalog name  
	 * @return Cube names array
	 * @throws ProviderException
	 */
	public String[] getCubeNames(String profileName) throws ProviderException
	{
		String[] result=new String[0];
		Debug.println("Getting cubes for catalog"+profileName);
		// Any catalog name other than this provider's single one gives an empty array.
		if(profileName.equalsIgnoreCase(catalog.getName())){
			result = catalog.getCubeNames();
			Debug.println("Got cubes for catalog"+profileName);
		}
		return result;
	}
	
	/**
	 * Gets cube by name
	 * @param profileName Catalog name
	 * @param cubeName Cube name 
	 * @return Cube object
	 * @throws ProviderException
	 */
	public Cube retrieveCube(String profileName, String cubeName) throws ProviderException
	{
		// Both branches look the cube up in the single catalog, so the catalog name only affects
		// logging.
		if (catalog.getName().equals(profileName)){
			Debug.println("Retriving cube "+cubeName);
			return catalog.getCube(cubeName);
		}else{
			return catalog.getCube(cubeName);
		}
	}

	/**
	 * the query context object is needed for accessing and updating
	 * runtime information that is needed by xqe_olap between uses
	 * for example, when evaluating a query, totals and lap times of
	 * actions performed are stored in the object for later display.
	 */
	private QueryContext infoData = null;
	
	/**
	 * An obtainer method to obtain the query context object for the current query request.
	 * In xqe_olap, a request may not have an info data object associated with it to operate so it must be checked for null.
	 * 
	 * @return	the current info object
	 */
	@Override
	public QueryContext getInfoData(){
		// May be null when the current request has no query context.
		return infoData;
	}
	
	/**
	 * A method to associate a QueryContext
	 * with this provider
	 * 
	 * @param i the QueryContext associated with this provider
	 */
	@Override
	public void setInfoData(QueryContext i){
		infoData = i;
	}
	
}

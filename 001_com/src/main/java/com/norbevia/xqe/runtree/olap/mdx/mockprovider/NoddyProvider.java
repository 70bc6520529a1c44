/*
 * Exposes one fixed catalog holding one cube. The cube's shape comes from a lazily created
 * metadata source: SalesBasedMetadata while the static flag is false, otherwise RandomMetadata.
 * Catalog and cube names are matched ignoring case. Each retrieveCube call builds a new NoddyCube
 * with its own freshly seeded generator, and query execution is handed to NoddyQueryStrategy.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;

public class NoddyProvider extends Provider{
    
    private static String catalogName = "Noddy Catalog";
    
    private IMockMetadata mockMetadata = null;
    
    //setting to true will cause random metadata to be created. Setting to false will
    //cause meta data to be created using sales cube metadata.
    private static boolean keepMetadataRandom = false;
    
    public NoddyProvider(){
    }
    
    @Override
    public void connect() throws ProviderException {

    }

    @Override
    public String[] getCatalogs() throws ProviderException {
        String[] catalogs = new String[1];
        catalogs[0] = catalogName;
        return catalogs;
    }

    @Override
    public String[] getCubeNames(String catName) throws ProviderException {

        String[] result = new String[0];

        // A null or unknown catalog yields an empty array rather than an error.
        if((catName != null) && (catName.equalsIgnoreCase(catalogName))){

            result = new String[1];
            result[0] = getMockMetadata().getCubeName();

        }
        return result;
    }
    
    public IMockMetadata getMockMetadata(){
        // The metadata is created once per provider and reused, so every cube this provider
        // returns shares the same metadata object.
        if(mockMetadata == null){
            if (!keepMetadataRandom) {
                mockMetadata = new SalesBasedMetadata();
            } else {
                mockMetadata = new RandomMetadata();
            }
        }
        return mockMetadata;
    }

    @Override
    public Cube retrieveCube(String catName, String cubeName) throws ProviderException {

        Cube result = null;
        
        // Unlike getCubeNames, a null catalog or cube name throws NullPointerException here; names
        // that do not match return null.
        if(catName.equalsIgnoreCase(catalogName) && cubeName.equalsIgnoreCase(getMockMetadata().getCubeName())){
            result = new NoddyCube(cubeName, catName, this.getMockMetadata());
        }
        return result;
    }

    @Override
    public QueryStrategy getQueryStrategy() {
        return new NoddyQueryStrategy();
    }
    
    

}

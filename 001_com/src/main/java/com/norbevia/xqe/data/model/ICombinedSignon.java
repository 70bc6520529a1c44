package com.norbevia.xqe.data.model;

/**
 * A signon made up of several signons.
 */
public interface ICombinedSignon extends IDataSourceConnectionSignon
{

    /**
     * The signons this combined signon is made of.
     */
    public IDataSourceConnectionSignon[] getSignons();
    
    public String getUserID();


}

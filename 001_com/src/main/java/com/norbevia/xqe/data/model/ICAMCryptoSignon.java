package com.norbevia.xqe.data.model;

/**
 *	
 *
 *
 *         Represents the CAM encrypted signon
 */
public interface ICAMCryptoSignon extends IDataSourceConnectionSignon
{
    /**
     * Handle for the CAM-encrypted credential.
     */
    public String getCryptoHandle();
}

/*
 * Exposes optional encrypted credentials XML, with a presence check to call first.
 */
package com.ibm.cognos.relmd.metadata.source._schema;

public interface CmDataSourceMissingSignonResolution
{
    public Boolean hasEncryptedCredentialsXml();
    public String encryptedCredentialsXml();
}

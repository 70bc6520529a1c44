package com.norbevia.accman.jcam.crypto.misc;

/**
 * The cryptographic settings of the installation.
 */
public interface IConfiguration
{
    /** The JSSE protocol name secure connections use, for example "TLSv1.2". */
    public String getJSSEProtocolName();

    /** URI of the dispatcher that services of this installation call. */
    public String getInternalDispatcherURI();
}

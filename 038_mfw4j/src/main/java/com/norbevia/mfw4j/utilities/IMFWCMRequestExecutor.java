package com.norbevia.mfw4j.utilities;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

/**
 * This interface defines functions used to query the Micro Framework runtime.
 *
 */
public interface IMFWCMRequestExecutor {
    /**
     * Returns the BUS header as a Dom4j element.
     */
    public Element getHeader();

    /**
     * Returns the client envelope that the BUS header is built from.
     */
    public BIBusEnvelope getEnvelope();

    public String getPassport();
    public void setPassport(String aVal);

    public void execute(Runnable aRunnable);
}

package com.ibm.norbevia.pogo.zipi.impl;

/**
 * CleanInterval represents the interval, in seconds, between cleanups
 * of IPA data 
 *
 */
public class IPADataCleanInterval extends ZipiParameter {
    private static final String DEFAULT_VALUE = "3600";

    public IPADataCleanInterval() {
        super(".IPADataCleanIntervalInSecs", DEFAULT_VALUE);
    }


    /**
     * A missing or non-numeric value falls back to 3600 seconds.
     */
    @Override
    public int getIntValue() {
        int ret = Integer.parseInt(DEFAULT_VALUE);
        try
        {
            ret = Integer.parseInt(getValue());;
        } catch (Exception e) {
            //Keep the default value
        }
        return ret;
    }
}

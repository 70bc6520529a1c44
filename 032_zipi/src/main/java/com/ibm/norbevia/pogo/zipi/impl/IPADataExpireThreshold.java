package com.ibm.norbevia.pogo.zipi.impl;

/**
 * ExpireThreshold represents the duration which IPA data expires after
 * it has been added to database 
 *
 */
public class IPADataExpireThreshold extends ZipiParameter {
    private static final String DEFAULT_VALUE = "36000";

    public IPADataExpireThreshold() {
        super(".IPADataExpireThresholdInSecs", DEFAULT_VALUE);
    }


    /**
     * A missing or non-numeric value falls back to 36000 seconds, which is ten hours.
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

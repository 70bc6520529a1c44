/*
 * Supplies the SiebelDataBean instances the session pool works with: a new bean on each call, or,
 * once setMockDataBean has been given a bean, that same instance on every call.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.siebel.data.SiebelDataBean;

class SDBFactory {
    private static final Logger logger =
        SDBLoggerModule.getLoggerFactory().getLogger(SDBFactory.class);

    private static SDBFactory mInstance = new SDBFactory();

    private SiebelDataBean mMockBean = null;

    private SDBFactory(){}

    public static SDBFactory getInstance() {
        return mInstance;
    }

    public SiebelDataBean makeSiebelDataBean(){
        if(mMockBean == null) {
            if(logger.isDebug()) logger.debug("Mocking is disabled.");
            return new SiebelDataBean();
        } else {
            return mMockBean;
        }
    }

    /**
     * Package-private; passing null goes back to creating new beans.
     */
    void setMockDataBean(SiebelDataBean mockBean) {
        mMockBean  = mockBean;
    }

}

/*
 * Pairs one SiebelDataBean with the connect string, user name, password and code page it logged in
 * with, so the pool can check it back in under the same key. Sessions built by attach carry only
 * the connect string, with null user, password and code page. Every accessor returns the stored
 * value as given.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import com.siebel.data.SiebelService;

class SDBSession {

    private SiebelDataBean  mDataBean    = null;
    private String          mConnectStr  = null;
    private String          mUserName    = null;
    private String          mPassword    = null;
    private String          mCodePage    = null;


    SDBSession(String connectStr,
               String userName,
               String password,
               String codePage,
               SiebelDataBean dataBean) {
        mConnectStr = connectStr;
        mUserName   = userName;
        mDataBean   = dataBean;
        mPassword   = password;
        mCodePage   = codePage;
    }

    /**
     * Third part of the pool key, and the value login puts into file.encoding.
     */
    String getCodePage() {
        return mCodePage;
    }


    SiebelBusObject getBusObject(String busObjName) throws SiebelException {
        return mDataBean.getBusObject(busObjName);
    }

    SiebelService getService(String serviceName) throws SiebelException {
        return mDataBean.getService(serviceName);
    }

    SiebelPropertySet newPropertySet() {
        return mDataBean.newPropertySet();
    }

    String getConnectStr() {
        return mConnectStr;
    }

    String getUserName() {
        return mUserName;
    }

    String getPassword() {
        return mPassword;
    }

    SiebelDataBean getDataBean() {
        return mDataBean;
    }
}

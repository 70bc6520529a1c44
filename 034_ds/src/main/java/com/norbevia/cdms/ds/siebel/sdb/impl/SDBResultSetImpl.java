/*
 * Reads records from a business component that a query has already positioned, offering cursor
 * moves and field reads by name. Literal and negate-function fields, as the query bean classifies
 * them, are answered from the field name itself. Other fields come from the component's current
 * record. Siebel errors are logged at debug level and turned into false or null, never thrown.
 */
package com.norbevia.cdms.ds.siebel.sdb.impl;

import com.norbevia.cdms.ds.logger.Logger;
import com.norbevia.cdms.ds.siebel.beans.SiebelQueryBean;
import com.norbevia.cdms.ds.siebel.sdb.SDBLoggerModule;
import com.norbevia.cdms.ds.siebel.sdb.SDBResultSet;
import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelException;

import java.util.List;

public class SDBResultSetImpl implements SDBResultSet {
    private static final Logger logger = SDBLoggerModule.getLoggerFactory().
                                                getLogger(SDBResultSetImpl.class);
    private SiebelBusComp mBusComp = null;

    private SiebelQueryBean mQueryBean = null;

    SDBResultSetImpl(SiebelBusComp busComp, SiebelQueryBean queryBean) {
        mBusComp  = busComp;
        mQueryBean = queryBean;
    }

    public List<String> getColumns() {
        return mQueryBean.getFields();
    }

    /**
     * The owning business object is obtained first; then the component and the object are
     * released, in that order.
     */
    public void close() {
        try {
            SiebelBusObject busObj = mBusComp.busObject();
            mBusComp.release();
            busObj.release();
        } catch(SiebelException e) {
            if(logger.isDebug()) logger.debug("Close result set failed ",e);
        }
    }

    /**
     * false covers both a result with no first record and a failed call.
     */
    public boolean first() {
        try {
            return mBusComp.firstRecord();
        } catch(SiebelException e) {
            if(logger.isDebug()) logger.debug("first() operation on result set failed",e);
            return false;
        }
    }

    public String getString(String fieldName) {
        if(fieldName == null) return null;
        // Example: the literal field "'Open'" returns Open; an unquoted literal is returned
        // unchanged.
        if (mQueryBean.isLiteralField(fieldName)) {
            if(fieldName.startsWith("'") && fieldName.endsWith("'")) {
                return fieldName.substring(1,fieldName.length() - 1);
            } else {
                return fieldName;
            }
        } else if (mQueryBean.isNegateFunction(fieldName)) {
            // Keeps digits, '.', '-' and '|'; for example "x-3.5)" gives "-3.5".
            return fieldName.replaceAll("[^0-9|\\.|-]", "");
        } else {
            try {
                return mBusComp.getFieldValue(fieldName);
            } catch(SiebelException e) {
                if(logger.isDebug()) logger.debug("Unable to fetch value for field name = " + fieldName,e);
                return null;
            }
        }
    }

    public boolean next() {
        try {
            return mBusComp.nextRecord();
        } catch(SiebelException e) {
            if(logger.isDebug()) logger.debug("next() operation on result set failed",e);
            return false;
        }
    }
}

/*
 * Pools Essbase member-selection handles for one cube. Each handle is mapped to an availability
 * flag: TRUE means free and FALSE means borrowed. getMbrSelection hands out a free handle, or
 * opens a new one when none is free, and marks it borrowed. Callers must give handles back with
 * releaseMbrSelection so they can be reused. closeMbrSelection closes every pooled handle,
 * borrowed or free, and empties the pool.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.metadata.IEssMemberSelection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EssbaseMemberSelection 
{
    final int initialCapacity = 3;
    
    /**
     * Handles are keys and availability flags are values. Entries are never removed except by
     * closeMbrSelection.
     */
    private Map<IEssMemberSelection, Boolean> mbrSelMap =
                                                new HashMap<IEssMemberSelection, Boolean>(initialCapacity);
    private IEssCube essCube = null;
    private EssbaseWrappers essbaseAPI = null;
    private XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQEODP,
                                                           "Essbase",
                                                           "Resources",
                                                           LogLevel.INFO);

    EssbaseMemberSelection(EssbaseWrappers theEssbaseAPI, IEssCube theEssCube) 
    {
        this.essbaseAPI = theEssbaseAPI;
        this.essCube = theEssCube;
    }

    //
    // returns free mbrSel;
    // if all busy, creates new and returns
    //
    public IEssMemberSelection getMbrSelection() 
    {
        // check if available items exist
        if ( ! mbrSelMap.isEmpty( )){
            for (Map.Entry<IEssMemberSelection,Boolean> entry : mbrSelMap.entrySet()) {
                boolean isEntryAvailable = entry.getValue().booleanValue();
                if (isEntryAvailable) {
                    // mark as busy before handing it out
                    entry.setValue(Boolean.FALSE);
                    return entry.getKey();
                }
            }
        }
        
        // none available; create new , mbrSel
        IEssMemberSelection essMbrSel = this.essbaseAPI.openMemberSelection(this.essCube);
        // A new handle joins the pool already marked busy, so the pool grows by one handle each
        // time every handle is borrowed.
        mbrSelMap.put(essMbrSel, Boolean.FALSE);
        
        if (logger.isOn()) {
            logger.log("Member selection object handler borrowed.");
        }
        
        return essMbrSel;
    }

    //
    // mark passed mbrSel as free
    //
    public void releaseMbrSelection(IEssMemberSelection mbrSel ) 
    {
        // put also adds a handle that was not in the pool, and it will then be handed out as free.
        mbrSelMap.put(mbrSel, Boolean.TRUE);
        if (logger.isOn()) {
            logger.log("Member selection object handler released.");
        }
    }

    public void closeMbrSelection () 
    {
        Set<IEssMemberSelection> keys = mbrSelMap.keySet();
        for(IEssMemberSelection essMbrSel : keys) {
            this.essbaseAPI.closeMbrSel(essMbrSel);
         }

        // After clearing, the next getMbrSelection call opens a fresh handle.
        mbrSelMap.clear();
    }
}

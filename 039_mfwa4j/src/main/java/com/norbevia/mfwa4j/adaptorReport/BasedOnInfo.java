package com.norbevia.mfwa4j.adaptorReport;

import com.norbevia.mfw4j.framework.MFWNodeObject;

import java.util.ArrayList;

/**
 * Holds one item node and the list of IDs it is based on; the list starts empty.
 */
public class BasedOnInfo
{
    /**
     * Used temporarily while setting up child references. 
     */
    MFWNodeObject m_itemObj;
    /**
     * List of OIDs.
     */
    ArrayList m_basedOnIDs;

    public BasedOnInfo( MFWNodeObject pObj )
    {
        m_basedOnIDs = new ArrayList();
        m_itemObj = pObj;
    }
}

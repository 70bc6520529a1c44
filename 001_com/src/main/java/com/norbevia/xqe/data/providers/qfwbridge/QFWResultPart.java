/*
 * Wraps one native result part of a query as a QFWObject, built with kind code 3 and a native
 * handle, and records the part's position in its parent query. It returns iterators over an edge
 * or over the cells. Each iterator method asks native code for a handle and wraps it in a
 * QFWResultIterator only when the handle is nonzero.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.Locale;

public class QFWResultPart extends QFWObject
{
    
    private final int indexInParent;  // negative for the master dataset folder

    public QFWResultPart(QFWQuery parent, int index, long handle, Locale errorLocale) {
        super(parent, (byte) 3, handle, errorLocale);
        
        indexInParent = index;
        
    }
    
    public QFWQuery getQuery() {
        return (QFWQuery) getParent();
    }
    
    public int getIndex() {
        return indexInParent;
    }
    
    public QFWResultIterator getEdgeIterator(int index) {
        long handle = cGetEdgeIterator(getNativeHandle(), index);
        QFWResultIterator qri = null;
        // A zero handle yields null, so callers must check before using the result.
        if(handle != 0)
            qri = new QFWResultIterator(this, true, index, handle, getErrorLocale());
        
        return qri;
    }
    
    public QFWResultIterator getCellIterator() {
        long handle = cGetCellIterator(getNativeHandle());
        QFWResultIterator qri = null;
        if(handle != 0)
            qri = new QFWResultIterator(this, false, -1, handle, getErrorLocale());
        
        return qri;
    }
    
    
    private native long cGetEdgeIterator(long resultPartHandle, int edge) throws QFWException;
    private native long cGetCellIterator(long resultPartHandle) throws QFWException;
    
}

package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.runtree.XDataContext;

/**
 * Control information for column storage.
 * 
 */
public class ColumnStorageControl {
    /**
     * The data context.
     */
    private XDataContext mContext;

    /**
     * Memory Allocator.
     */
    private MemoryAllocator mMemoryAllocator;

    /**
     * Page storage.
     */
    private IPageStorage mPageStorage = null;

    /**
     * Constructor for column storage control.
     * 
     * @param theContext the XData context.
     */
    public ColumnStorageControl(XDataContext theContext) {
        // Holds the settings shared by every column storage built from it; the allocator and page
        // storage are set afterwards by the factory.
        mContext = theContext;
    }

    /**
     * Set the page storage for the columns.
     * 
     * @param thePageStorage the page storage.
     */
    public void setPageStorage(IPageStorage thePageStorage) {
        // Set to null by the factory on release; storages created from this control must not be
        // used after that.
        mPageStorage = thePageStorage;
    }

    /**
     * Get the page storage for the columns.
     * 
     * @return the page storage.
     */
    public IPageStorage getPageStorage() {
        return mPageStorage;
    }

    /**
     * Method setMemoryAllocator.
     * 
     * @param theMemoryAllocator The memory allocator.
     */
    public void setMemoryAllocator(MemoryAllocator theMemoryAllocator) {
        mMemoryAllocator = theMemoryAllocator;
    }

    /**
     * Method getMemoryAllocator.
     * 
     * @return MemoryAllocator
     */
    public MemoryAllocator getMemoryAllocator() {
        return mMemoryAllocator;
    }

    /**
     * Get the data context.
     * 
     * @return the XData context.
     */
    public XDataContext getContext() {
        return mContext;
    }

}

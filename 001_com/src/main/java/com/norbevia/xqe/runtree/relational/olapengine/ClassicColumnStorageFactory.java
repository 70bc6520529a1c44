package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.IReleasable;

/**
 * Class Classic Column Storage Factory that returns different column storages.
 * 
 *         These column storages are used in the case of the Classic XQE.
 */
public class ClassicColumnStorageFactory implements IColumnStorageFactory {

    ColumnStorageControl control = null;

    /**
     * Constructor ColumnStorageFactory.
     * 
     * @param context The Data Context.
     * @param pageSize The page size.
     */
    public ClassicColumnStorageFactory(XDataContext context, int pageSize) {
        // Each factory has its own control, so all storages it creates share one memory allocator
        // and one page storage.
        control = new ColumnStorageControl(context);
        control.setMemoryAllocator(new MemoryAllocator(context.getMemoryManager()));
        control.setPageStorage(new DirectTemporaryFileStorage(pageSize));
    }

    /**
     * Constructor ColumnStorageFactory.
     * 
     * @param context The Data Context.
     * @param ma The Memory Allocator to use.
     */
    public ClassicColumnStorageFactory(XDataContext context, MemoryAllocator ma) {
        control = new ColumnStorageControl(context);
        control.setMemoryAllocator(ma);
        control.setPageStorage(new DirectTemporaryFileStorage());
    }

    public IPlainColumnStorage createPlainColumnStorage() {
        return new PlainColumnStorage(control);
    }

    public ICompressedColumnStorage createCompressedColumnStorage() {
        return new CompressedColumnStorage(control);
    }

    /**
     * Create the partition column storage.
     * 
     * @return the partition column storage.
     */
    public IPartitionColumnStorage createPartitionColumnStorage() {
        return new PartitionColumnStorage(control);
    }

    public void release() {
        // After release the page storage is null, so a second call does nothing. The finally block
        // clears the storage even if its release throws, but leftover memory is then not released.
        if (control != null && control.getPageStorage() != null) {
            try {
                ((IReleasable) control.getPageStorage()).release();
            } finally {
                control.setPageStorage(null);
            }
            control.getMemoryAllocator().releaseRemainingMemory();
        }
    }

    public IPeerCounter createPeerCounter() {
        // Peer counters write to the same page storage as the column storages, so they must not be
        // used after release.
        return new PeerCounter(control.getPageStorage());
    }

    /**
     * Method getPageStorage.
     * 
     * @return IPageStorage
     */
    public IPageStorage getPageStorage() {
        return control.getPageStorage();
    }

}

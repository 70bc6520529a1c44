/*
 * Keeps strings in a persistent hash table inside the store: 256 primary by 32 secondary int
 * slots, each holding either 0 or the position of a list of string elements. poolString interns a
 * string and returns its element position, findString looks one up without adding it, and
 * getString turns a position back into text. Slot positions are mirrored in memory lazily. On
 * opened pools, reads go through 2048 chained caches of soft references guarded by read-write
 * locks. A newly created pool starts with every slot known empty and reads strings straight from
 * the store.
 */
package com.norbevia.mfw4j.framework.implPersistence;

import com.norbevia.mfw4j.framework.MFWStringPool;
import com.norbevia.mfw4j.persistence.MFWPElementString;
import com.norbevia.mfw4j.persistence.MFWPList;
import com.norbevia.mfw4j.persistence.MFWPStore;
import com.norbevia.mfw4j.utilities.MFWStringHelper;

import java.io.IOException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class MFWStringPoolPrst  implements MFWStringPool
    {
    /**
     * Both index sizes fix the slot table layout in the store, 256*32 slots of four bytes each, so
     * changing them breaks existing files.
     */
    private static int    Index_Size_Primary    = 256;
    private static int    Index_Size_Secondary  = 32;
    private static short    Max_List_Bucket_Size  = 8;
    /**
     * Marks a slot in mArraysSlots that has not yet been read from the store; 0 marks a slot with
     * no list.
     */
    private static int    Slot_Unknown        = -1;
    private static int    Slot_Empty          = 0;
    /**
     * Number of head buckets in the retrieval cache; a position maps to one of them by modulo.
     */
    private static int    Max_Retrieval_PoolSize = 2048;
    private static int    MAX_Retrival_BucketCapacity = 8;
    
    /**
     * True for a pool built by create; such a pool allocates no retrieval buckets and reads
     * strings directly.
     */
    private boolean             mFirstCreate = false;
    private MFWPStore           mStore = null;
    private int             mPool = 0;
    /**
     * In-memory copy of the slot table, indexed by primary*32+secondary.
     */
    private int [] mArraysSlots = new int[Index_Size_Primary * Index_Size_Secondary];
    
    private Bucket[]        mRetrievalPool = new Bucket[Max_Retrieval_PoolSize];
    
    /**
     * Writes 8192 zero ints (32768 bytes) at the store's current position and makes that position
     * the pool's start, which the cluster's create then records in the header.
     */
    public static MFWStringPoolPrst create(MFWPStore aStore){
        int poolPosition = aStore.getPosition();
        //  initialize the pool without using string pool itself
        for (int idx = 0; idx < Index_Size_Primary *Index_Size_Secondary; idx++){
            aStore.putInt(Slot_Empty); 
        }        
        return new MFWStringPoolPrst(true, aStore, poolPosition);
    }
    
    public static MFWStringPoolPrst open(MFWPStore aStore, int poolPosition){
        return new MFWStringPoolPrst(false, aStore, poolPosition);
    }
    
    private MFWStringPoolPrst(boolean isFirstCreate, MFWPStore aStore, int aPool){
        mFirstCreate = isFirstCreate;
        mStore = aStore;
        mPool = aPool;
       
        // A fresh pool already knows every slot is empty. An opened one marks all slots unknown so
        // getListPosition reads each one from the store on first use.
        if  (mFirstCreate){
            Arrays.fill(mArraysSlots, Slot_Empty);
        }
        else{               
            Arrays.fill(mArraysSlots, Slot_Unknown);
            for(int i = 0; i < mRetrievalPool.length; i++ ){
                mRetrievalPool[i] = new Bucket();
            }
        }
    }
    
    @Override
    public void  destroy(){
        for(int  idx = 0; idx < mRetrievalPool.length; idx++){
            if (mRetrievalPool[idx] != null){
                mRetrievalPool[idx].destroy();
            }
        }
    }
    
    int getPosition(){
        return mPool;
    }
    
    /**
     * Returns 0 for null, -1 when the string is absent, and otherwise the matching element's
     * position. Example: "abc" hashes to 96354, giving primary 96354 % 256 = 98 and secondary
     * 96354 / 256 % 32 = 24, so the slot is 98*32+24 = 3160, read at pool offset 12640.
     */
    public int  findString(String inString){
        if (inString==null) return 0;
        
        int             idxSlotPrimary = Math.abs(inString.hashCode() % Index_Size_Primary);
        int             idxSlotSecondary = Math.abs(inString.hashCode()) / Index_Size_Primary % Index_Size_Secondary;
        int             slotIndex = (idxSlotPrimary * Index_Size_Secondary) + idxSlotSecondary;
        int             aList = getListPosition(slotIndex);
        
        if (aList != 0){
            MFWPElementString               inValue = new MFWPElementString(inString);
            MFWPElementString               listValue = new MFWPElementString();
            MFWPList<MFWPElementString>     myList = MFWPList.open(mStore, aList);
            MFWPList<MFWPElementString>.Iterator itr = myList.getIterator();
            while(itr.hasNext()){
                itr.next(listValue);
                // The list is searched linearly by comparing stored text, because distinct strings
                // can share a slot.
                if  (listValue.isEqual(mStore, inValue)){
                    return listValue.getPosition();
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Caches the slot's list position on first read; the slot at index i sits at the pool position
     * plus i*4.
     */
    private int  getListPosition(int slotIndex){
        int aList = mArraysSlots[slotIndex];
        if (aList == Slot_Unknown){
            aList   = mStore.getInt(mPool + (slotIndex * 4));
            mArraysSlots[slotIndex] = aList;
        }
        return aList;
    }
    
    /**
     * Uses the same slot hashing as findString and returns the existing element's position when
     * the text is already listed, so pooling a string twice yields one position.
     */
    public int poolString (String inString){
        if (inString==null) return 0;    
     
        MFWPElementString               inValue = new MFWPElementString(inString);
        
        int             idxSlotPrimary = Math.abs(inString.hashCode() % Index_Size_Primary);
        int             idxSlotSecondary = Math.abs(inString.hashCode()) / Index_Size_Primary % Index_Size_Secondary;
        int             slotIndex = (idxSlotPrimary * Index_Size_Secondary) + idxSlotSecondary;
        int             aList = getListPosition(slotIndex);
        
        if (aList == 0){
            MFWPList<MFWPElementString>     myList = MFWPList.create(mStore, Max_List_Bucket_Size, inValue);
            // Equals slotIndex*4 (98*128+24*4 = 12640 for the example in findString). Both the
            // store and the in-memory slot are updated so that later lookups see the new list.
            int aListPosition = mPool + (idxSlotPrimary * 4 *Index_Size_Secondary)  + idxSlotSecondary *4;
            mStore.updateInt(aListPosition, myList.getPosition()); 
            mArraysSlots[slotIndex] = myList.getPosition();
            myList.add(inValue);
            return inValue.getPosition();
        }
        else{
            MFWPElementString               listValue = new MFWPElementString();
            MFWPList<MFWPElementString>     myList = MFWPList.open(mStore, aList);
            MFWPList<MFWPElementString>.Iterator itr = myList.getIterator();
            while(itr.hasNext()){
                itr.next(listValue);
                if  (listValue.isEqual(mStore, inValue)){
                    return listValue.getPosition();
                }
            }
            // When nothing matches, the string is appended to the slot's existing list.
            myList.add(inValue);
            return inValue.getPosition();
        }
    }
    
    /**
     * Position 0 stands for null, matching what poolString returns for null. Opened pools pick a
     * cache bucket by position modulo 2048; for example, position 5000 uses bucket 904.
     */
    public String getString (int valuePosition){
        String  outValue;
        
        if (valuePosition == 0) return null;
        
        if (mFirstCreate)
            outValue = mStore.getString(valuePosition);
        else{
            int idx = Math.abs(valuePosition % Max_Retrieval_PoolSize);    
            outValue = mRetrievalPool[idx].getString(mStore, valuePosition);
        }
       
        return outValue;
    }
    
    /**
     * Reads slot positions straight from the store rather than from mArraysSlots and counts
     * entries per list and in total. In detailed mode it nests secondary slots inside each primary
     * slot element, listing every escaped value.
     */
    void asXML(Writer osw, boolean bDetailed) throws IOException{
        int                             aList ;
        int                             slotNum;
        int                             totalNum = 0;
        MFWPElementString               myValue = new MFWPElementString();
       
        osw.write("<stringPool primaryIndexSize=\"");
            osw.write(  Integer.toString(Index_Size_Primary));
        osw.write("\" secondaryIndexSize=\"");
            osw.write(  Integer.toString(Index_Size_Secondary));
        osw.write("\">");
        for (int idx1 = 0; idx1 < Index_Size_Primary; idx1++){
            int             primaryNum = 0;            
            if (bDetailed)  osw.write("\n<slot no=\"" + Integer.toString(idx1) + "\">");
            for (int idx2 = 0; idx2 < Index_Size_Secondary; idx2++){
                aList   =   mStore.getInt(mPool + (idx1 * 4 *Index_Size_Secondary ) + (idx2 *4) );
                if (aList != 0){
                    MFWPList<MFWPElementString>     myList = MFWPList.open(mStore, aList);
                    slotNum  = myList.size();
                    if (bDetailed){
                        osw.write("\n<slot no=\"" + Integer.toString(idx2) + "\">");
                        osw.write("\n<numEntries>" + Integer.toString(slotNum) + "</numEntries>");
                        MFWPList<MFWPElementString>.Iterator itr = myList.getIterator();
                        while(itr.hasNext()){
                            itr.next(myValue);
                            osw.write( "<v>" + MFWStringHelper.escapeXMLChars( getString(myValue.getPosition())) + "</v>");
                        }
                        osw.write("</slot>");
                    }
                    totalNum += slotNum;
                    primaryNum = primaryNum + slotNum;
                }
            }
            if (bDetailed){
                osw.write("\n<totalSlotEntries>" + Integer.toString(primaryNum) + "</totalSlotEntries>");
                osw.write("</slot>");
            }
        }
        osw.write("\n<totalEntries>" + Integer.toString(totalNum) + "</totalEntries>");
        osw.write("</stringPool>");
    }
    
    /**
     * Caches up to eight position-to-string pairs and chains through mNext when full. Only head
     * buckets are locked, so a chained bucket is touched only while its head's lock is held.
     */
    private class   Bucket{
        private ReentrantReadWriteLock  mRWLock = new ReentrantReadWriteLock();
        private byte                    mCurrentIdx = 0;
        private SoftReference<String>[] mValues = null;
        private int[]                   mAddresses = null;
        private Bucket                  mNext = null;
        
        Bucket(){
            mValues = new SoftReference[MAX_Retrival_BucketCapacity];
            mAddresses = new int[MAX_Retrival_BucketCapacity];
        }
        
        /**
         * Drops the cached values and detaches the chain so that the strings can be collected.
         */
        void destroy(){
            for(int idx = 0; idx < mCurrentIdx; idx++ ){
                mValues[idx] = null;
            }
            if (mNext != null){
                mNext.destroy();
            }
            mNext = null;
        }
        
        /**
         * A read lock cannot be upgraded, so it is released before the write lock is taken. The
         * lookup is then repeated because another thread may have added the string in between.
         */
        String  getString(MFWPStore aStore, int strAddr){
            String  outValue;
            
            mRWLock.readLock().lock();
            try{
                // Locates pos and retrieves it
                outValue = find(aStore, strAddr);
                if ( outValue != null){
                    return outValue;
                }
            }
            finally{
                mRWLock.readLock().unlock();
            }
            
            mRWLock.writeLock().lock();
            try{
                // Since another thread could have performed the same op prior to 
                //  acquiring this lock, we repeat the same preliminary steps as above
                outValue = find(aStore, strAddr);
                if ( outValue != null){
                    return outValue;
                }
                if(mCurrentIdx < MAX_Retrival_BucketCapacity){
                    return add(aStore, strAddr);
                }
                else{
                    mNext = new Bucket();
                    return mNext.add(aStore, strAddr);
                }
            }
            finally{
                mRWLock.writeLock().unlock();
            }
        }
        
        /**
         * The caller must hold the head's write lock and ensure mCurrentIdx is below capacity.
         */
        private String  add(MFWPStore aStore, int strAddr){
            String strValue = aStore.getString(strAddr);
            mValues[mCurrentIdx]= new SoftReference<String>(strValue);
            mAddresses[mCurrentIdx] = strAddr;
            mCurrentIdx += 1;
            return strValue;
        }
        
        /**
         * Walks this bucket and then the chain. A cleared soft reference means the string was
         * collected under memory pressure, so it is read again from the store and cached again.
         */
        private String  find(MFWPStore aStore, int strAddr){
            for(int idx = 0; idx < mCurrentIdx; idx++ ){
                if (strAddr == mAddresses[idx]){
                    String strValue = mValues[idx].get();
                    if ( strValue == null){
                        strValue = aStore.getString(strAddr);
                        mValues[idx]= new SoftReference<String>(strValue);
                    }
                    return strValue;
                }
            }
            if  (mNext != null){
                return mNext.find(aStore, strAddr);
            }
            return null;
        }
    }
}

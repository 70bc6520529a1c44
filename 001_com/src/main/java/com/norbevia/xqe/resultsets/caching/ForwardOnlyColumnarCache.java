package com.norbevia.xqe.resultsets.caching;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatchUtil;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.norbevia.xqe.util.primitive.ArrayListLong;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.io.IOException;
import java.util.ArrayList;

public class ForwardOnlyColumnarCache extends ForwardOnlyTabularCache{
    
    //The batches stored in memory.
    private ArrayList<XVectorRowBatch> memoryBatchCache = new ArrayList<XVectorRowBatch>();
    //Number of rows for each batch used for positioning
    private ArrayListLong batchRowCounts = new ArrayListLong();
    //the byte offsets into the tempFile of each batch
    private LongArrayList batchFileOffsets = new LongArrayList(5000);
    //number of batches in the cached resultset
    private int cachedBatchCount =  0;
    private static final int INITIAL_CAPACITY = 5000;
    private XVectorRowBatch rowBatch;

    public ForwardOnlyColumnarCache(XDataContext context,ITabularResultSet resultSet,int id, int maxMemory) {
        super(context, resultSet, id, maxMemory);
        rowBatch = XVectorRowBatchUtil.createRowBatch(this.rowsetInfo,context.getLocalCollator());
    }

    @Override
    public synchronized ITabularIterator getTabularIterator(XDataContext context) {
        return getTabularIterator(context, null);
    }

    /**
     * Returns an iterator over the cache: one reading the completed cache, or one
     * that keeps filling the cache from the underlying iterator.
     * @param context the dataContext.
     * @param vContext the vectorContext.
     * @return the iterator over the cached data.
     */
    @Override
    public synchronized ITabularIterator getTabularIterator(XDataContext context, XVectorContext vContext) {
        ITabularIterator result;
        // A null tableIterator means the underlying result set has been fully read into the cache.
        if(null == this.tableIterator){
          result = new CompleteColumnarCacheIterator(this,context,vContext);
        } else{
          result = new ColumnarCacheIterator(context,vContext);
        }
        return result;
    }
    
    @Override
    public synchronized boolean isCompleted() {
      return (this.tableIterator == null);
    }
    
    private static abstract class ColumnarCacheReadIterator extends XTabularIterator {

      protected ForwardOnlyColumnarCache forwardOnlyColumnarCache;
      protected long lastBatchIndexFromStream = -1;
      protected int currentBatchIndex = -1;
      private BufferedDataInputStream inputStream = null;
      protected XVectorRowBatch batch;
      private IRow row;
      
      protected ColumnarCacheReadIterator(ForwardOnlyColumnarCache iForwardOnlyTabularCache,
                                          XDataContext xDataContext,XVectorContext vContext) {        
        super(xDataContext,xDataContext.getNodeId());
        this.forwardOnlyColumnarCache = iForwardOnlyTabularCache;
        batch = XVectorRowBatchUtil.createRowBatch(vContext,forwardOnlyColumnarCache.rowsetInfo,this.context.getLocalCollator(),true);
      }
 
      /**
       * Get the next tuple the old way...
       */
      @Override
      public Object nextImpl() {
          if (context.isCanceled()) {
              throw new OperationCanceledException(context.getCancelSource());
          }

          if (row == null) {
              row = DataValueFactory.createRowValue(context.getLocalCollator(),forwardOnlyColumnarCache.rowsetInfo);
          }

          // positionOnRow leaves currentIndex one before the target row, so this increment lands
          // on it. Reaching batch.size moves on to the next batch at index 0.
          currentIndex++;
          if (currentIndex == batch.size) {
              batch = (XVectorRowBatch)nextBatch();
              currentIndex = 0;
          }
          // An end-of-data batch ends iteration even if currentIndex was just reset to 0.
          if(batch.eod){
            return null;
          }
          // get the row.
          int srcIndex = (int)currentIndex;
          // When a selection vector is in use, logical row positions map through selected to
          // physical positions.
          if (batch.selectedInUse) {
              srcIndex = batch.selected[srcIndex];
          }

          int nColumns = forwardOnlyColumnarCache.rowsetInfo.getNumColumns();
          for (int j = 0; j < nColumns; j++) {
              ColumnVector vector = batch.columns[j];            
              int vectorIndex = srcIndex;
              // A repeating vector holds a single value for all rows at index 0.
              if (vector.isRepeating) {
                  vectorIndex = 0;
              }
              vector.getValue(vectorIndex, (Value) row.getColumn(j));
          }
          return row;
      }
         
      protected final BufferedDataInputStream getOrCreateInputStream() throws IOException {
        if(null == inputStream){
          inputStream = new BufferedDataInputStream(forwardOnlyColumnarCache.tempFile);
        }
        return inputStream;
      }
      
      /**
       * Decodes into the cache's shared rowBatch. Callers shallow-copy the result into their own
       * batch right after decoding.
       */
      protected final XVectorRowBatch decodeBatch() throws IOException{
          try{
            forwardOnlyColumnarCache.rowBatch.decode(this.context,getOrCreateInputStream());
          } catch(RuntimeException re){
            // The log names the temp file and the row position to help trace which batch failed to
            // decode.
            String message = "Decoding failed (file=" + forwardOnlyColumnarCache.tempFile.getName() +")"
                           +" (currentIndex="+this.currentIndex +")"
                           +" (nRows="+ nRows +")";

            mErrorLogger.log(message, re);
            throw new XQERuntimeException(re);
         }
        return forwardOnlyColumnarCache.rowBatch;
     }
      
      @Override
      public void release(){
        // The stream is closed and references are cleared in finally, so even a failed close
        // releases the iterator.
        try{
          if(null != inputStream){
            inputStream.close();
            inputStream = null;
          }
        }catch(IOException e){
          throw new XQERuntimeException(e);
        } finally{
          inputStream = null;
          forwardOnlyColumnarCache = null;
          super.release();
        }
      }
      
      /**
        * Looks for the batch # from the batch row count offsets list that corresponds
        * to the row index.
        */

      protected int getBatchIndex(ArrayListLong batchOffsets,long currentRowIndex){
                
        // Linear search over the cumulative counts. With 100, 150, 350, row 120 returns 1 and row
        // 350 returns -1.
        for(int i = 0; i < batchOffsets.size(); i++){
          if(currentRowIndex < batchOffsets.get(i)){
              return i;
          }
        }
         
        //The row index + 1 is out of range
        return -1;
      }
    }
   
    private final static class CompleteColumnarCacheIterator extends ColumnarCacheReadIterator{
      private static final String USING_CACHED_DATA = "Using data from cached result set [id=%1$d, cachedRowCount=%2$d].";
      
      private CompleteColumnarCacheIterator(ForwardOnlyColumnarCache iForwardOnlyTabularCache, 
                                            XDataContext xDataContext,
                                            XVectorContext vContext){        
        super(iForwardOnlyTabularCache,xDataContext,vContext);
        if (ForwardOnlyTabularCache.infoLogger.isOn()) {
          ForwardOnlyTabularCache.infoLogger.log(String.format(USING_CACHED_DATA,iForwardOnlyTabularCache.requestId, iForwardOnlyTabularCache.cachedBatchCount));
        } 
      }
      
      @Override
      public Object nextBatch(){        
          currentBatchIndex++;
          // Reset first so an end-of-data return carries no stale rows.
          this.batch.reset(true);
          XVectorRowBatch tmpBatch;
          // The memory cache is checked first, then the total count, so file reads happen only for
          // batches past the in-memory prefix.
          if (currentBatchIndex >= this.forwardOnlyColumnarCache.memoryBatchCache.size()) {
              try {
                  if (currentBatchIndex >= this.forwardOnlyColumnarCache.cachedBatchCount) {
                      this.batch.eod = true;
                      return this.batch;
                  }
                  tmpBatch = decodeBatch();
              } catch (IOException e) {
                  throw new XQERuntimeException(e);
              }
          } else {
              tmpBatch = forwardOnlyColumnarCache.memoryBatchCache.get(currentBatchIndex);
          }
          return this.batch.shallowCopyFrom(tmpBatch);
      }
      
      @Override
      public long positionOnRow(long iDetailRowNumber, boolean top) {
        
        ArrayListLong batchOffsets = this.forwardOnlyColumnarCache.batchRowCounts;
        
        //Early termination if the cache is empty
        if(this.forwardOnlyColumnarCache.cachedBatchCount == 0){
          return -1;
        }

        long detailRowNumber;
        
        //determine the detail row number (where we want ot go from the top or bottom).
        if (top) {
            if(iDetailRowNumber < 0) {
              iDetailRowNumber = 0; 
            }        
            // From the top, the target is clamped to the last row index. With 350 rows, a request
            // for 500 gives 349.
            detailRowNumber = Math.min((batchOffsets.get(batchOffsets.size() -1) - 1), iDetailRowNumber);
        }
        else {
            // From the bottom, the row is total minus the request, floored at 0. With 350 rows and
            // a request of 10, this gives 340.
            detailRowNumber = Math.max(0, batchOffsets.get(batchOffsets.size() -1) - iDetailRowNumber);
        }
        
        //set our running total to this value less one.
        this.currentIndex = detailRowNumber - 1;
        
        //locate the batch containing this number.
        int batchIndex = getBatchIndex(batchOffsets,this.currentIndex);        
        if(batchIndex == -1){
           return -1;
        }              
        this.currentBatchIndex = batchIndex;
                        
        //We at this point we have reached the batch we want. Let's get the real underlying batch.
        if(batchIndex < this.forwardOnlyColumnarCache.memoryBatchCache.size()){
          this.batch.shallowCopyFrom(this.forwardOnlyColumnarCache.memoryBatchCache.get(batchIndex));
          //rewind so reading forward into the file part starts at its first batch
          if(this.forwardOnlyColumnarCache.tempFile != null){
            try{
              getOrCreateInputStream().seek(0);
            } catch(IOException ioe){
              throw new XQERuntimeException(ioe);
            }
          }
        } else{          
          try{
            //Get the offset 
            long byteOffset = this.forwardOnlyColumnarCache.batchFileOffsets.get(batchIndex-this.forwardOnlyColumnarCache.memoryBatchCache.size());                           
            //Get the stream seek to the byteOffset
            BufferedDataInputStream inputStream = getOrCreateInputStream();
            // Random access uses an absolute seek to the batch's recorded file offset.
            inputStream.seek(byteOffset);                     
            //call decodeBatch
            this.decodeBatch();
            //shallow copy the decodedBatch into our local one
            this.batch.shallowCopyFrom(this.forwardOnlyColumnarCache.rowBatch);
            
            // Recorded so that sequential reads after positioning can skip relative to this batch.
            lastBatchIndexFromStream = batchIndex;
         } catch(IOException ioe){
            throw new XQERuntimeException(ioe);
         }
        }     
       //Set the current index to be the index of the row inside the batch.
       if (batchIndex > 0) {
         // This turns the global row index into an index within the batch. Row 120 with counts
         // 100, 150 becomes 20.
         this.currentIndex -= batchOffsets.get(batchIndex - 1);
       }

       return detailRowNumber;
    }
   }
    
    private final class ColumnarCacheIterator extends ColumnarCacheReadIterator{
        
      private ColumnarCacheIterator(XDataContext xDataContext,
                                    XVectorContext vContext){        
        super(ForwardOnlyColumnarCache.this,xDataContext,vContext);
      }
      private void windupInputStreamAndDecodeBatch() throws IOException{
                
         BufferedDataInputStream inputStream = getOrCreateInputStream();
         //position ourselves where we just finished off writing to 
         synchronized(ForwardOnlyColumnarCache.this){
                         
           // The stream is moved only when the wanted file batch is not the one right after the
           // last batch read from the stream. When it is the next one, sequential decoding already
           // leaves the stream at its start.
           if(this.currentBatchIndex - forwardOnlyColumnarCache.memoryBatchCache.size() >0 &&
              this.lastBatchIndexFromStream + 1 < this.currentBatchIndex){
                //Seek to where we were last time.
                long size = forwardOnlyColumnarCache.batchFileOffsets.get(this.currentBatchIndex-forwardOnlyColumnarCache.memoryBatchCache.size());

                //Inputstream is still pointing to last batch we read from it
                if(this.lastBatchIndexFromStream >= 0){
                  // After a previous read the stream sits at the end of batch
                  // lastBatchIndexFromStream. The skip is relative, so it uses the difference of
                  // the two file offsets.
                  size = size - forwardOnlyColumnarCache.batchFileOffsets.get((int)lastBatchIndexFromStream + 1 - forwardOnlyColumnarCache.memoryBatchCache.size());
                }
                inputStream.skip(size);        
           }

           //flush the output stream if we are still writing.
           if(null != ForwardOnlyColumnarCache.this.outputStream){
             ForwardOnlyColumnarCache.this.outputStream.flush();
           }         
         }
         
         //decode our currentBatchIndex into the current batch.        
         this.decodeBatch();           

         //Save the bastIndex that wwe just read from the local temp file.
         this.lastBatchIndexFromStream = this.currentBatchIndex ;
      }
      
      /**
       * Returns the next batch; when it is not cached yet, it is fetched from the
       * underlying iterator and stored in memory or in the temp file.
       */
      @Override
      public Object nextBatch() {         
          XVectorRowBatch result;          
      
          result = this.batch;
          result.reset(true);
          
          this.currentBatchIndex++;
          try {
              if (this.currentBatchIndex >= forwardOnlyColumnarCache.cachedBatchCount) {
                  if (forwardOnlyColumnarCache.tableIterator == null) {
                      // A fetch failure in one iterator is stored as the cancel reason. Other
                      // iterators over the same cache rethrow it instead of reporting a normal end
                      // of data.
                      if(forwardOnlyColumnarCache.getCancelReason()!=null){
                        throw forwardOnlyColumnarCache.getCancelReason();
                      }
                      this.batch.eod = true;
                      return this.batch;
                  }

                  XVectorRowBatch input;                                
                  try {
                      input = (XVectorRowBatch) forwardOnlyColumnarCache.tableIterator.nextBatch();
                  } catch (XQERuntimeException e) {
                      // The failure is recorded and the cache released before rethrowing, so no
                      // iterator keeps reading from a failed source.
                      forwardOnlyColumnarCache.setCancelReason(e);
                      forwardOnlyColumnarCache.release();
                      throw e;
                  }

                  result = input;

                  // Return a copy so that internal columns are not shared.
                  XVectorRowBatch resultCopy = result.copy();
                  
                  //Add size of batch from underlying tabular iterator to memory cache
                  if (forwardOnlyColumnarCache.memoryRemaining > 0 && (forwardOnlyColumnarCache.memoryRemaining - result.sizeOf() > 0)) {
                      //Store batch into memory
                      forwardOnlyColumnarCache.memoryBatchCache.add(result.copy());
                      forwardOnlyColumnarCache.memoryRemaining = forwardOnlyColumnarCache.memoryRemaining - result.sizeOf();
                  } else {
                      forwardOnlyColumnarCache.memoryRemaining = 0;
                      //Open the output writable stream if it is not yet open.
                      openOutputStream();
                      //get the current writable's stream position
                      this.forwardOnlyColumnarCache.batchFileOffsets.add(this.forwardOnlyColumnarCache.outputStream.size()); 
                      //encode batch into writable stream
                      result.encode(this.context,this.forwardOnlyColumnarCache.outputStream);
                  }

                  // batchRowCounts holds cumulative row counts, not per-batch sizes. Batches of
                  // 100, 50 and 200 rows give 100, 150, 350, and the last entry is the total row
                  // count.
                  if (forwardOnlyColumnarCache.cachedBatchCount == 0) {
                    forwardOnlyColumnarCache.batchRowCounts.add(Long.valueOf(result.size));
                  } else {
                      long offset = forwardOnlyColumnarCache.batchRowCounts.get(forwardOnlyColumnarCache.cachedBatchCount
                              - 1)
                              + result.size;
                    forwardOnlyColumnarCache.batchRowCounts.add(offset);
                  }
                  forwardOnlyColumnarCache.cachedBatchCount++;
                  // Releasing the input iterator sets tableIterator to null. That marks the cache
                  // completed, so later getTabularIterator calls return a
                  // CompleteColumnarCacheIterator.
                  if (input.eod) {
                      if (ForwardOnlyTabularCache.infoLogger.isOn()) {
                        ForwardOnlyTabularCache.infoLogger.log(String.format("Completed data retrieval from underlying data source for cached result set [id=%1$d, cachedRowCount=%2$d].",forwardOnlyColumnarCache.requestId, forwardOnlyColumnarCache.cachedBatchCount));
                       }

                      this.forwardOnlyColumnarCache.releaseInputIteratorAndOutputStream();
                  }

                  if (forwardOnlyColumnarCache.logDsAccess) {
                      if (ForwardOnlyTabularCache.infoLogger.isOn()) {
                        ForwardOnlyTabularCache.infoLogger.log(String.format("Retrieving data from underlying data source for cached result set [id=%1$d].",forwardOnlyColumnarCache.requestId));
                      }
                      // Cleared after the first fetch so the data source access is logged only
                      // once per cache.
                      forwardOnlyColumnarCache.logDsAccess = false;
                  }
                  return resultCopy;
              }
                        
              if(currentBatchIndex < this.forwardOnlyColumnarCache.memoryBatchCache.size()){
                // getBatch from list                
                result = this.forwardOnlyColumnarCache.memoryBatchCache.get(currentBatchIndex);
              } else{
                // decode batch from temp file this will do all the inintilization.
                windupInputStreamAndDecodeBatch();
                result = this.forwardOnlyColumnarCache.rowBatch;
              }
            } catch (IOException e) {
                throw new XQERuntimeException(e);
            }          
          
          return this.batch.shallowCopyFrom(result);          
      }

      private void openOutputStream() {
        if (null == ForwardOnlyColumnarCache.this.outputStream) {
            try {
              // The temp file is created lazily, only when the first batch exceeds the memory
              // budget.
              forwardOnlyColumnarCache.tempFile = TempFileUtil.createTempFile(this.getClass().getSimpleName(),".cache");
              forwardOnlyColumnarCache.outputStream = new BufferedDataOutputStream(forwardOnlyColumnarCache.tempFile,
                      1,forwardOnlyColumnarCache.requestId);
            } catch (Exception e) {
              // On failure the iterator is released before rethrowing, so a partly opened stream
              // is not kept.
              release();
              throw new XQERuntimeException(e);
            }
        }
      }
      
      @Override
      public long positionOnRow(long iDetailRowNumber, boolean top) {
                
        long detailRowNumber = -1;
        //determine the detail row number (where we want ot go from the top or bottom.
        if (top) {
            if(iDetailRowNumber < 0){
              iDetailRowNumber = 0;  
            }
            
            detailRowNumber = iDetailRowNumber;
            //get the cached resultset's offset to date. Sort of simple statistics about the cached result set
            if(forwardOnlyColumnarCache.batchRowCounts.isEmpty()){
               this.batch = (XVectorRowBatch) this.nextBatch();
            }
            
            //Ask for more result when there are not enough batches
            //and there is still more from the backing resultset
            while(forwardOnlyColumnarCache.batchRowCounts.get(forwardOnlyColumnarCache.batchRowCounts.size() -1) < detailRowNumber + 1
              && forwardOnlyColumnarCache.tableIterator != null) {
              this.batch = (XVectorRowBatch) this.nextBatch();
            }

            detailRowNumber = Math.min((forwardOnlyColumnarCache.batchRowCounts.get(forwardOnlyColumnarCache.batchRowCounts.size() -1) - 1), iDetailRowNumber);
        }
        else {            
            //The cached result set is not complet. Let's get the rest of it so we can position on it.
            while(forwardOnlyColumnarCache.tableIterator != null){
              this.batch = (XVectorRowBatch) this.nextBatch();
            }

            detailRowNumber = Math.max(0, forwardOnlyColumnarCache.batchRowCounts.get(forwardOnlyColumnarCache.batchRowCounts.size() - 1) - iDetailRowNumber);
        }
        
        //Check for the edge case where the batch counts has one entry of the 
        //total number of batches processed which had a value of zero. When
        //this happens we are done and move one.
        if(forwardOnlyColumnarCache.batchRowCounts.size() == 1 && forwardOnlyColumnarCache.batchRowCounts.get(0) == 0){
           return -1;
        }
        
        //set our running total to this value less one.
        this.currentIndex = detailRowNumber - 1;
        
        //now we need to locate the batch containing this number.
        int batchIndex = getBatchIndex(forwardOnlyColumnarCache.batchRowCounts,detailRowNumber);
        if(batchIndex == -1){
          //The row index + 1 is out of range
          return -1;
        }              
        
        // If the target batch is already current, it is not reloaded and only the in-batch index
        // changes.
        if(currentBatchIndex != batchIndex){
          //We at this point we have reached the batch we want. Let's get the real underlying batch.
          this.currentBatchIndex = batchIndex;
          if(batchIndex < forwardOnlyColumnarCache.memoryBatchCache.size()){
            this.batch.shallowCopyFrom(forwardOnlyColumnarCache.memoryBatchCache.get(batchIndex));
            //rewind so reading forward into the file part starts at its first batch
            this.lastBatchIndexFromStream = -1;
            if(forwardOnlyColumnarCache.tempFile != null){
              try{
                getOrCreateInputStream().seek(0);
              } catch(IOException ioe){
                throw new XQERuntimeException(ioe);
              }
            }
          } else{
            try{
              //Get the offset 
              long byteOffset = this.forwardOnlyColumnarCache.batchFileOffsets.get(batchIndex-forwardOnlyColumnarCache.memoryBatchCache.size());                           

              //Get the stream seek to the byteOffset
              BufferedDataInputStream inputStream = getOrCreateInputStream();
              inputStream.seek(byteOffset);

              //call decodeBatch
              this.decodeBatch();

              //shallow copy the decodedBatch into our local one
              this.batch.shallowCopyFrom(this.forwardOnlyColumnarCache.rowBatch);

              //save the batch index
              this.lastBatchIndexFromStream = batchIndex;
           } catch(IOException ioe){
              throw new XQERuntimeException(ioe);
           }
          }
        }
        // the row offset here is relative to the beginning of the row index
        if (batchIndex > 0) {
          this.currentIndex -= forwardOnlyColumnarCache.batchRowCounts.get(batchIndex - 1);
        }

        return detailRowNumber;
      }      
   }
}

/*
 * Concatenates the batches of all child result sets in child order, starting with the first child
 * and moving on each time a child reports end of data. The inner result set builds on the
 * inherited set-operator state (iResultSets, rowsetInfo). Each iterator holds one child iterator
 * at a time plus one output batch that it creates once and refills on every call. Rows are copied
 * into that shared batch, so a caller must finish with a batch before asking for the next one.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XSetOperator;

public class XVectorUnion extends XSetOperator {

    private static final long serialVersionUID=1L;

    protected IValue executeImpl(XDataContext localDataContext) {
      return new TabularHybridResultSet(localDataContext, new XVectorUnionResultSet(localDataContext), getId());
    }
    
    public int getType() {
        return XNodeTypeEnum.XUNION;
    } 
    
    private final class XVectorUnionResultSet extends ResultSet implements ITabularResultSet {
        XVectorUnionResultSet(XDataContext theContext) {
            super(theContext);
        }

        public IScrollableIterator getScrollableTabularIterator() {
            throw new UnsupportedOperationException();
        }

        public ITabularIterator getTabularIterator() {
            return new XVectorUnionIterator(getDataContext());
        }

        private final class XVectorUnionIterator extends XVectorTabularIterator {

            /**
             * This is the same array as iResultSets. current indexes it and starts at 0, matching
             * the iterator opened in the constructor.
             */
            private ITabularResultSet children[];
            private XTabularIterator tabIt;
            private int current;
            
            private XVectorUnionIterator(XDataContext dataContext) { 
                super(dataContext, XVectorUnion.this.getId(), XVectorUnionResultSet.this.rowsetInfo);
                try {
                    startTimer();        
                    children = iResultSets;
                    tabIt = (XTabularIterator)iResultSets[0].getTabularIterator();  //The first iterator
                    // One output batch per iterator, shaped by the rowset info and the node's
                    // vectorization context, and reused by every nextBatch call.
                    batch = XVectorRowBatchUtil.createRowBatch(XVectorUnion.this.vContext, XVectorUnionResultSet.this.rowsetInfo, dataContext.getLocalCollator());   
                }catch(RuntimeException e) { 
                    release();
                    throw e;                
                }finally{
                    stopTimer();
                }
            }

            public Object nextBatch() {
                XVectorRowBatch inputBatch=null;
                
                // The reused batch is reset first so that nothing from the previous call is
                // returned.
                batch.reset();               
                // The loop skips past children that are at end of data. Example with two children:
                // child 0 gives two batches and then end of data, so current becomes 1, its
                // iterator is released and child 1's iterator is opened. When child 1 ends,
                // current reaches 2, which equals the child count, and the output batch is flagged
                // as end of data.
                while (tabIt != null){ 
                  inputBatch = (XVectorRowBatch)tabIt.nextBatch();   
                  if (!inputBatch.eod){                               //Has data
                      batch.copyFrom(inputBatch); 
                      break;
                  }
                  if ((++current) >= getNumberChildren()){            //Reach the End of Resultset
                      batch.eod=true;                                 // End of a stream
                      break;
                  }
                  // The finished child's iterator is released before the next one is opened; the
                  // last child's iterator stays open until release().
                  if (tabIt != null) tabIt.release();
                  tabIt = (XTabularIterator)children[current].getTabularIterator();         //Next resultset 
                }
                return batch;
            }

            public long getIndex() {
                // Counts the rows returned one by one across all children, so the index keeps
                // growing past child boundaries instead of restarting at zero.
                return nRows;
            }

            public void release() {
                // Release errors are logged so that super.release() still runs, and tabIt is
                // cleared either way.
                if (tabIt != null) {
                    try {
                        tabIt.release();
                    }catch(Exception ex){
                        mErrorLogger.log(ex);
                    }finally {
                        tabIt = null;
                    }
                }
               super.release(); 
            }
            
            public Object getVectorizationContext() {
                // This is the same context that was used to create the output batch.
                return XVectorUnion.this.vContext;
            }
        
        }
    }
}

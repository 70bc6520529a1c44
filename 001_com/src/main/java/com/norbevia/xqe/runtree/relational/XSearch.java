package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Represents a search expression that searches a set of values for a given value. The search
 * set is loaded on open and each executed value is looked up in it.
 */
public class XSearch extends XExpression {
	// Search set is always the second child and the expression to be searched for is
	// the first child

	private static final long serialVersionUID = 1L;
	/**
	 * Budget in sizeOf units for the rows of one chunk held in memory.
	 */
	private static final long MAX_AVALIABLE_MEMORY_SIZE = 10000000;
	// 10MB of memory is enough.

	private ReadWriteLock lock = new ReentrantReadWriteLock();
    private AtomicInteger refCount= new AtomicInteger(0);
	private FileBasedPersistedResultSet sharedBucket;
	private boolean hasNulls = false;
	// remember if there are any nulls and then return the appropriate value
	// if no matches are found.

	private NavigableMap<IValue, SearchSet> indexManager = new TreeMap<IValue, SearchSet>();
	private SearchSet lastSearchSet;

	public XSearch() {
		setDataType(DataTypeFactory.getBooleanType());
	}
    
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() {
		return XNodeTypeEnum.XSEARCH;
	}
	/**
	 * @see com.norbevia.xqe.runtree.relational.XExpression#open(com.norbevia.xqe.runtree.XDataContext,
	 *      com.norbevia.xqe.resultset.interfaces.IRowsetInfo)
	 */
	public void open(XDataContext context, IRowsetInfo rowsetInfo) {
	    
	    
	    //blindly load the entire search set
	    try {
            // The write lock is held while the set is loaded, and an interrupt while waiting for
            // it cancels the request.
            this.lock.writeLock().lockInterruptibly();
            
            try {
                IHybridResultSet resultSet = (IHybridResultSet) ((IExecutable) getChild(1))
                        .execute(context);
                this.loadRowsForSearch(context, resultSet);
                resultSet.release();
            } finally {
                this.lock.writeLock().unlock();
            }
            
        } catch (final InterruptedException e) {
            throw new RequestCanceledException();
        }
	    // The count goes up only once loading has finished; close frees the bucket and chunks only
	    // when it drops to zero.
	    this.refCount.incrementAndGet();
	}

	/**
	 * @see com.norbevia.xqe.runtree.relational.XExpression#executeImpl(com.norbevia.xqe.runtree.XDataContext)
	 */
	protected IValue executeImpl(XDataContext context) {

		// The result is written into a value object taken from the context for this node, so each
		// call overwrites the one returned before it.
		Value value = (Value) context.getValue(this, dataType);
		IRow keyValue = (IRow) ((IExecutable) getChild(0)).execute(context);
		// find the search set whose first value is the greatest one not greater than the given key.
		boolean found = false;
		
		// floorEntry picks the chunk whose first value is the greatest one not above the key; a
		// key below every chunk's first value gets null and counts as not found.
		Map.Entry<IValue, SearchSet> indexEntry = indexManager.floorEntry(keyValue);
		
		if (indexEntry != null) {
			SearchSet aSearchSet = indexEntry.getValue();
			
			if (aSearchSet == null) {
				found = false;

			} else {
				synchronized (this) {
					// Only one file-backed chunk is kept in memory at a time: moving to another chunk
					// drops the rows of the last one used.
					if (aSearchSet != lastSearchSet) {
						lastSearchSet.evict();
					}
					// A chunk that has been evicted is reloaded from the bucket with a linear scan;
					// once loaded, later lookups use binary search, which relies on the chunk rows
					// being held in ascending order.
					found = aSearchSet.contains(keyValue);
					lastSearchSet = aSearchSet;
				}

			}

		}

		// Three-valued result: a miss against a set with nulls gives null, a hit gives true,
		// otherwise false.
		if (!found && this.hasNulls) {
			// no match, but the search set contained nulls, so the result
			// is unknown and we return null as the value
			value.setNull();

		} else {
			value.set(found);
		}

		return value;
	}

	/**
	 * @see com.norbevia.xqe.runtree.relational.XExpression#close(com.norbevia.xqe.runtree.XDataContext)
	 */
	public void close(XDataContext context) {
	    this.refCount.decrementAndGet();
	    if (this.refCount.get() > 0) {
	        return;
	    }
		// contexts are closed as many times as they are opened, but I want to
		// keep
		// this shared bucket open because it is being shared by all of the
		// expressions
		// in the group... so the multiple level release will occur.
		if (sharedBucket != null) {
			sharedBucket.release();
			sharedBucket = null;

		}
		if (indexManager != null) {
			indexManager.clear();

		}
		if (lastSearchSet != null) {
			lastSearchSet.evict();
			lastSearchSet = null;
		}

	}

	/**
	 * A chunk of the search set: it is either held in memory or located by its first row offset
	 * and row count in the shared bucket.
	 */
	private class SearchSet {

		IRow[] values = null;
		int rowCount;
		long firstRowOffSet = -1;
		private XTabularIterator iterator;
		
		

		SearchSet(long filePosition, int numberOfRows) {
			this.firstRowOffSet = filePosition;
			this.rowCount = numberOfRows;
			
		}
		
		/**
		 * Sets firstRowOffSet from the write of the first row, so the chunk can be read back from
		 * file after an eviction.
		 */
		SearchSet(IRow[] valueList) {
			this.rowCount = valueList.length;
			if (sharedBucket != null) {
				for (IRow value : valueList) {
					if (this.firstRowOffSet < 0) {
						this.firstRowOffSet = sharedBucket.write(value);

					} else {
						sharedBucket.write(value);
					}
				}

			}

			values = new IRow[this.rowCount];
			for (int i = 0; i < this.rowCount; i++) {
				values[i] = valueList[i];
			}
			
		}

		public boolean contains(IRow value) {

			boolean found = false;
			if (this.values == null) {

				this.iterator = sharedBucket.getIterator(this.firstRowOffSet);
				this.values = new IRow[this.rowCount];
				for (int i = 0; i < this.rowCount; i++) {
					IRow currentRow = (IRow) iterator.next();
					if (currentRow.compareTo(value) == 0) {
						found = true;
					}
					if (currentRow instanceof RowValue) {
						// Each row is copied because the iterator's row objects are not kept
						// beyond this loop.
						this.values[i] = (IRow) ((RowValue) currentRow).copy(false);
					} else {
						this.values[i] = (IRow) currentRow.copy();
					}
				}
				this.iterator.release();
				
				return found;

			} else {
				return Arrays.binarySearch(this.values, value) >= 0;
				
			}
			
		}
		
		public void evict() {
			this.values = null;
			
		}
	

	};

	/**
	 * Reads the whole search set once and builds the index from each chunk's first value to the
	 * chunk.
	 */
	private void loadRowsForSearch(XDataContext context, IHybridResultSet aResultSet) {
		
		XTabularIterator tabIt = (XTabularIterator) aResultSet.getTabularIterator();
		ArrayList<IRow> valueInMemory = new ArrayList<IRow>();
		
		IRow inputRow= (IRow)tabIt.next(); 
		long searchSetMemorySize= 0 ; 
		IRow firstValue = null;
		long position = -1;
		int rowCount = 0;

		while (inputRow!= null) {
			

			// A row holding a null joins no chunk; it only marks the set so a miss becomes unknown
			// instead of false.
			if (((RowValue) inputRow).containsNull()) {
				this.hasNulls = true;
			} else {		

				// Rows are grouped into chunks whose summed sizeOf stays under
				// MAX_AVALIABLE_MEMORY_SIZE; a row that would reach the limit starts the next
				// chunk.
				if (searchSetMemorySize + inputRow.sizeOf() < MAX_AVALIABLE_MEMORY_SIZE) {
					
					// if (maybe the first time this will be executed)
					// try to put these rows directly into memory
					searchSetMemorySize += inputRow.sizeOf();
					if (sharedBucket == null) {
						if (inputRow instanceof RowValue) {
							valueInMemory.add((IRow) ((RowValue) inputRow).copy(false));
						} else {
							valueInMemory.add((IRow) inputRow.copy());
						}
					} else {
						if (rowCount == 0) {
							if (inputRow instanceof RowValue) {
								firstValue = (IRow) ((RowValue) inputRow).copy(false);
							} else {
								firstValue = (IRow) inputRow.copy();
							}
							position = sharedBucket.write(inputRow);
						} else {
							sharedBucket.write(inputRow);
						}
						rowCount++;
					}
					

				} else {
					
					SearchSet aSearchSet;
					
					if (sharedBucket == null) {
						sharedBucket = new FileBasedPersistedResultSet(aResultSet.getTabularRowsetInfo()
								.getDataType(), context, false);
						// The first chunk to overflow is the rows gathered in memory so far;
						// building it writes them to the new bucket, so its rows are on file as
						// well as in memory.
						aSearchSet = new SearchSet(valueInMemory.toArray(new IRow[valueInMemory.size()]));
						
						firstValue =  valueInMemory.get(0);
						lastSearchSet = aSearchSet;
						
					} else {
						aSearchSet = new SearchSet(position, rowCount);
						
					}
					
					// On the first overflow firstValue is set just above; on later ones it holds
					// the copy taken when the previous chunk started.
					indexManager.put(firstValue, aSearchSet);
					
					// create a new SearchSet using the last offset and reset the row count and memory count.  
					if (inputRow instanceof RowValue) {
						// The copy is kept because this row becomes the map key for the next chunk
						// and must stay valid after the iterator moves on.
						firstValue = (IRow) ((RowValue) inputRow).copy(false);
					} else {
						firstValue = (IRow) inputRow.copy();
					}
					// The bucket position of the first row of the new chunk is what lets SearchSet
					// reload the chunk from file later.
					position = sharedBucket.write(inputRow);
					rowCount = 1;
					searchSetMemorySize = inputRow.sizeOf();
					
				}
				
			}		
			
			inputRow = (IRow)tabIt.next();
			
		}
		
		// now, if the shared bucket is null, it means that we never exceeded
		// the memory
		// limit. So now, I create the searchSet and just use it.
		if (!valueInMemory.isEmpty() || rowCount > 0) {
			SearchSet aSearchSet;
			if (sharedBucket == null) {
				aSearchSet = new SearchSet(valueInMemory.toArray(new IRow[valueInMemory.size()]));
				firstValue =  valueInMemory.get(0);
				lastSearchSet = aSearchSet;
				
			} else {
				aSearchSet = new SearchSet(position, rowCount);
				
			}
			
			indexManager.put(firstValue, aSearchSet);
			
		}
		
		tabIt.release();
		valueInMemory.clear();
		
	}
	
    // PERSISTANCE/RESTORE
    
    /**
     * Subclasses may override this method to persist attributes associated with
     * this class.
     * @param ctx The instance of XQEPersistContext used to persist childern and
     * attributes.
     */
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);
    }
    
    /**
     * Subclasses must override this method to persist child elements associated
     * with this class.
     * @param ctx The instance of XQEPersistContext used to persist childern and
     * attributes.
     */
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }

    /**
     * Subclasses must override this method to restore attributes previously
     * persisted.
     * @param ctx The XQERestoreContext. 
     * @param att The attribute node.
     * @param inputNode The input node representing XML data containing persisted
     * information.
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }

    /**
     * Subclasses must override this method to restore child elements previously
     * persisted.
     * @param ctx The XQERestoreContext. 
     * @param node The child node.
     * @param inputNode The input node representing XML data containing persisted
     * information.
     */
    protected void restoreElementProperty(XQERestoreContext ctx,
            Element node, Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }
}

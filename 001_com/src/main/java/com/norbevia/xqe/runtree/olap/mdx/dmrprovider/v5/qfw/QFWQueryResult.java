package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.qfw;

import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultIterator;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultPart;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryResult;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>QFWQueryResult</code> provides access to the datasets of a
 * QFW query. Datasets are fetched lazily and cached by index and by name.
 */
public class QFWQueryResult extends V5QueryResult {

    /**
     * Dataset rows are read once and shared by both caches, so a list found through its name is
     * the same object as the one found through its index.
     */
    private final QFWQuery result;
    private final int datasetCount;
    private final Map<Integer, List<Object[]>> indexToDatset;
    private final Map<String, List<Object[]>> nameToDataset;
    private final String[] indexToName;

    /**
     * Creates a result wrapping the given query.
     * 
     * @param theResult 
     * 	The query result
     */
    public QFWQueryResult(QFWQuery theResult) {
        super();
        result = theResult;
        datasetCount = result.getDatasetCount();
        indexToDatset = new HashMap<Integer, List<Object[]>>(datasetCount);
        nameToDataset = new HashMap<String, List<Object[]>>(datasetCount);
        // Names are read up front so getResultName needs no call on the query.
        indexToName = new String[datasetCount];

        for (int j = 0; j < datasetCount; j++) {
            String resultName = result.getDatasetInfo(j).getName();
            indexToName[j] = resultName;
        }

    }

    /**
     * Fetches and caches every dataset that has not been fetched yet.
     */
    public void fetchRemainingDatasets() {
        for (int j = 0; j < datasetCount; j++) {
            // Only the index cache is checked; toList fills both caches.
            if (!indexToDatset.containsKey(j)) {
                toList(Object[].class, j);
            }

        }
    }

    /**
     * Releases the underlying query.
     */
    public void close() {
        result.release();
    }

    /**
     * Returns the name of one of the datasets.
     * 
     *  @param index
     *  	which dataset name is requested
     *  
     *  @return The name of the dataset at that index.
     */
    public String getResultName(int index) throws ArrayIndexOutOfBoundsException {
        return indexToName[index];
    }

    /**
     * Returns the rows of the dataset with the given name, fetching and
     * caching them if needed.
     * 
     * @param name
     * 	name of the dataset
     * @return
     * 	the rows of the dataset, or null if no dataset has that name
     */
    public List<Object[]> getNamedResult(String name) {
        // On a cache miss the dataset names are scanned in order, so with duplicate names the
        // first match wins.
        List<Object[]> ret = nameToDataset.get(name);
        if (ret == null) {
            for (int j = 0; j < datasetCount; j++) {
                String resultName = result.getDatasetInfo(j).getName();
                if (resultName.equals(name)) {
                    // Found the dataset, now check to see if in map
                    Integer in = j;
                    // The rows may already be cached by index from toList, in which case they are
                    // returned without adding the name entry.
                    ret = indexToDatset.get(in);
                    if (ret == null) {
                        QFWResultPart part = result.getResultPart(j);
                        QFWResultIterator iter = part.getEdgeIterator(0);
                        ret = iter.toArrayList();
                        // Iterator and part are released straight after copying rows; an exception
                        // from toArrayList skips both releases.
                        iter.release();
                        part.release();

                        indexToDatset.put(in, ret);
                        nameToDataset.put(name, ret);
                    }
                    return ret;
                }

            }
        }
        return ret;
    }

    /**
     * Returns the number of datasets in the result.
     * 
     * @return
     * 	count of datasets.
     */
    public int getResultCount() {
        return datasetCount;
    }

    /**
     * Without an index the last dataset is used; with zero datasets lastResult is -1 and
     * getResultName throws.
     */
    public <T> List<T> toList(Class<T> elementType) {
    	int lastResult = datasetCount - 1;
        Integer in = new Integer(lastResult);

        ArrayList<Object[]> ret = (ArrayList<Object[]>) indexToDatset.get(in);
        if (ret == null) {
            String name = getResultName(lastResult);
            QFWResultPart part = result.getResultPart(lastResult);
            QFWResultIterator iter = part.getEdgeIterator(0);
            ret = iter.toArrayList();
            iter.release();
            part.release();

			indexToDatset.put(in, ret);
			nameToDataset.put(name, ret);
        }
        return CollectionCast.downcast(ret, Object[].class, elementType);
    }
    
    public <T> List<T> toList(Class<T> elementType, int index) {
        Integer in = new Integer(index);

        ArrayList<Object[]> ret = (ArrayList<Object[]>) indexToDatset.get(in);
        if (ret == null) {
            String name = getResultName(index);
            QFWResultPart part = result.getResultPart(index);
            QFWResultIterator iter = part.getEdgeIterator(0);
            ret = iter.toArrayList();
            iter.release();
            part.release();

			indexToDatset.put(in, ret);
			nameToDataset.put(name, ret);
        }
        return CollectionCast.downcast(ret, Object[].class, elementType);
    }
    
    /**
     * Release the result set. Following this call, the result set object may not be used further.
     */
    public void release() {
    	// compareAndSet makes release run once even under repeated or concurrent calls; close()
    	// has no such guard.
    	if (!released.compareAndSet(false, true)) {
    		return;
    	}
    	result.release();
    }
}

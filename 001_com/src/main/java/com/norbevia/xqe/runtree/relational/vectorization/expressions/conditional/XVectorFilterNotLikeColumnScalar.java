/*
 * Filters a row batch in place so that only rows whose string in column columnNo does not match
 * the LIKE pattern remain, and rows holding null are removed too. evaluate calls the superclass
 * evaluate and returns at once on an empty batch. On first use it builds the pattern matcher from
 * the context and keeps it for later batches. It then takes one of six paths, chosen by whether
 * the column may hold nulls, whether it repeats one value, and whether the batch already uses a
 * selection vector. Surviving row indices are packed into rowBatch.selected and the size shrinks,
 * with selectedInUse set only when at least one row was removed.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;

import java.nio.charset.StandardCharsets;

public class XVectorFilterNotLikeColumnScalar extends LikeColumnScalar {
	private static final long serialVersionUID = 1L;

	public XVectorFilterNotLikeColumnScalar(int inColumnNo, String inPattern, String escChar) {
		super(inColumnNo, inPattern, escChar);
	}

	public XVectorFilterNotLikeColumnScalar() {
		super();
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch rowBatch)
			throws XQERuntimeException {
		super.evaluate(context, rowBatch);
	    int n = rowBatch.size;
	    if (n == 0) {
	      return;
	    }
	    // The matcher is created from the context, so its creation waits for the first non-empty
	    // batch; after that the same matcher is reused for every batch.
	    if (matcher == null){
	    	matcher = createPatternMatcher(context);
	    }	
	    
	    int[] selected = rowBatch.selected;
	    // The cast requires the column to be a StringColumnVector; any other vector type throws
	    // ClassCastException here.
	    StringColumnVector inputColumnVector = (StringColumnVector) rowBatch.columns[columnNo];

	    boolean[] isNull = inputColumnVector.isNull;
	    String[] vector = inputColumnVector.vector;
	    
	    if (inputColumnVector.noNulls){
	    	// Each value is encoded to UTF-8 and passed to the matcher with its byte length; a
	    	// repeated column needs only element 0.
	    	if (inputColumnVector.isRepeating) {
	    		//a matching repeated value filters out every row, otherwise all rows stay.
	    		if (matcher.check((vector[0].getBytes(StandardCharsets.UTF_8)), vector[0].getBytes(StandardCharsets.UTF_8).length)){
	    			rowBatch.size = 0;
	    		}
	    	}
	    	else if (rowBatch.selectedInUse) {
	    		// Compaction happens in place: newSize never exceeds j, so a write never
	    		// overwrites an index still to be read. Example: selected [2,5,7] with row 5
	    		// matching keeps 2 in slot 0, skips 5, then writes 7 to slot 1, giving size 2.
	    		int newSize = 0;
	    		for (int j = 0; j < n; j++) {
	    			int i = selected[j];
	    			if (!matcher.check((vector[i].getBytes(StandardCharsets.UTF_8)), vector[i].getBytes(StandardCharsets.UTF_8).length)) {
	    				selected[newSize++] = i;
	    			}
	    		}
	    			// If every row survived, size and selectedInUse are left untouched.
	    			if (newSize < n) {
	    				rowBatch.size = newSize;
	    				rowBatch.selectedInUse = true;
	    			}
	    	}
	    	else {
	    		// Plain row numbers are written into selected, so it must hold at least n entries;
	    		// if no row is dropped, selectedInUse stays false and the rewritten array is not
	    		// consulted.
	    		int newSize = 0;
	    		for (int i = 0; i < n; i++) {
	    			if (!matcher.check((vector[i].getBytes(StandardCharsets.UTF_8)), vector[i].getBytes(StandardCharsets.UTF_8).length)) {
	    				selected[newSize++] = i;
	    			}
	    		}
	    		if (newSize < n) {
	    			rowBatch.size = newSize;
	    			rowBatch.selectedInUse = true;
	    		}
	    	}
	    }
	    else {
	    	if (inputColumnVector.isRepeating) {
	    		if (!isNull[0]){
	    			if (matcher.check((vector[0].getBytes(StandardCharsets.UTF_8)), vector[0].getBytes(StandardCharsets.UTF_8).length)){
	    				rowBatch.size = 0;
	    			}
	    		}
	    		else {
	    			// A repeated null means every row is null, and null rows never pass, so the
	    			// whole batch is emptied.
	    			rowBatch.size = 0;
	    		}
	    	}
	    	else if (rowBatch.selectedInUse) {
	    		int newSize = 0;
	    		for (int j = 0; j < n; j++) {
	    			int i = selected[j];
	    			// Null rows are not copied into selected, so they leave the batch just as
	    			// matching rows do.
	    			if (!isNull[i]) {
		    			if (!matcher.check((vector[i].getBytes(StandardCharsets.UTF_8)), vector[i].getBytes(StandardCharsets.UTF_8).length)) {
		    				selected[newSize++] = i;
		    			}
	    			}
	    		}
	    		if (newSize < n) {
	    			rowBatch.size = newSize;
	    			rowBatch.selectedInUse = true;
	    		}
	    	}
	    	else {
	    		int newSize = 0;
	    		for (int i = 0; i < n; i++) {
	    			if (!isNull[i]) {
		    			if (!matcher.check((vector[i].getBytes(StandardCharsets.UTF_8)), vector[i].getBytes(StandardCharsets.UTF_8).length)) {
		    				selected[newSize++] = i;
		    			}
	    			}
	    		}
	    		if (newSize < n) {
	    			rowBatch.size = newSize;
	    			rowBatch.selectedInUse = true;
	    		}
	    	}
	    }
	}
}

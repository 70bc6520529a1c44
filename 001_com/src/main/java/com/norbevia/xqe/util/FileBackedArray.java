package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.io.BufferedDataInputStream;
import com.norbevia.xqe.util.io.BufferedDataOutputStream;
import com.norbevia.xqe.util.io.TempFileUtil;

import java.io.File;
import java.io.IOException;

/**
 * This class is an array-like structure for storing data on disk.  Add new entries, and access by 0..N.  
 * 
 *
 */
public class FileBackedArray implements IReleasable{

	/**
	 * Up to this many offsets are kept in memory, 8 MB of longs allocated up front. Beyond that
	 * the offset index moves to a temp file.
	 */
	private static final int MAX_ELEMENTS = 1000000;
	private static final int PAGE_SIZE = 4;
	private static final int LONG_SIZE = 8;
	
	private File dTempFile;
	private BufferedDataInputStream dInputStream;
	private BufferedDataOutputStream dOutputStream;
	private long dOffset;
	private int nElements;
	
	private XDataContext context;
	private int eValueSize;
	
	private ValueMap map;

	private static XQELogger mErrorLogger =
		XQELog.getLogger(
	            ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
	
	/**
	 * Constructs a FileBackedArray.
	 * @param theContext the context used for decoding results.
	 * @param dType the data type.
	 */
	public FileBackedArray(XDataContext theContext, IDataType dType){
		
		context = theContext;
		// The size is used only to tell whether a read directly follows the previous one, so the
		// seek can be skipped.
		eValueSize = dType.getEncodedValueSize();
		dOffset = -eValueSize;
		map = new ValueMap();

		// If creating the temp file or streams fails, the IOException is wrapped unchecked, so the
		// constructor declares no checked exception.
		try {
			dTempFile = TempFileUtil.createTempFile(this.getClass().getSimpleName(), ".data");
			dOutputStream = new BufferedDataOutputStream(dTempFile, PAGE_SIZE);
			dInputStream = new BufferedDataInputStream(dTempFile);
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}
	
	/**
	 * Update the contents of the given value with the value at a given index.
	 * @param index of the value.
	 * @param value to update.
	 * @throws IOException
	 */
	public IEncodable get(long index, IEncodable value) throws IOException {
		
		//read the map
		long offset = map.get(index);
		
		//If beyond the boundaries of the last written amount, flush the output and seek...
		dOutputStream.flush();
		// Skips the seek when reading the element right after the last one read.
		if(dOffset + eValueSize != offset){
			dInputStream.seek(offset);
		}
		dOffset = offset;
		
		value.decode(context, dInputStream);
		return value;
	}
	
	/**
	 * Add an element to the end of the file.
	 * @param element
	 * @throws IOException
	 */
	public void add(IEncodable element) throws IOException {
		// The element's byte offset in the data file is recorded before it is written. The index
		// therefore follows insertion order.
		long offset = dOutputStream.size();
		map.add(offset);
		element.encode(context, dOutputStream);
	}
	
	/**
	 * Release all resources used by this FileBackedArray.
	 */
	public void release(){
		// Resources are closed in order. An IOException part way stops the remaining steps and is
		// only logged.
		try{
			dInputStream.close();
			dOutputStream.close();
			TempFileUtil.deleteTempFile(dTempFile);
			map.release();
		}catch(IOException e){
			mErrorLogger.log(e);
		}
	}
	
	private class ValueMap {
		
		private long[] map;
		private Mode mode;

		ValueMap(){
			map = new long[MAX_ELEMENTS];
			mode = new MemoryMode();
		}
		
		public void add(long element) throws IOException {
			mode.add(element);
		}
		
		public long get(long index) throws IOException {
			// Indexes at or beyond the current element count are rejected. Negative indexes are
			// not checked here.
			if (index >= nElements) {
				throw new IllegalArgumentException();
			}
			return mode.get(index);
		}
		
		private class MemoryMode implements Mode {
			
			MemoryMode(){
				
			}
			public void add(long element) throws IOException {
				// When the in-memory array is full, the index switches to disk mode permanently.
				// The element that overflows is written there.
				if (nElements < MAX_ELEMENTS) {
					map[nElements++] = element;
				} else {
					mode = new DiskMode();
					mode.add(element);
				}
			}
			
			public long get(long index) throws IOException {
				return map[(int) index];
			}

			public void release() {
				//nothing to be done
			}
		}
		
		private class DiskMode implements Mode {
			
			private File mTempFile;
			private BufferedDataInputStream mInputStream;
			private BufferedDataOutputStream mOutputStream;
			private long mOffset = -LONG_SIZE;
			
			DiskMode() throws IOException{
				//Write current memory map to disk to continue by saving file offset
				mTempFile = TempFileUtil.createTempFile(this.getClass().getSimpleName(), ".map");
				mOutputStream = new BufferedDataOutputStream(mTempFile);
				mInputStream = new BufferedDataInputStream(mTempFile);

				// Copies all in-memory offsets to the map file, so index i sits at byte i * 8.
				// This keeps get() a plain seek.
				for(int i = 0; i < MAX_ELEMENTS; i++){
					mOutputStream.writeLong(map[i]);
				}
				// Releases the in-memory array. Memory mode must not be used again after this
				// point.
				map = null;
			}
			
			public void add(long element) throws IOException{
				mOutputStream.writeLong(element);
				nElements++;
			}
			
			public long get(long index) throws IOException{
				mOutputStream.flush();
				// Each entry is one long. For example, index 3 is at byte 24.
				long offset = index*LONG_SIZE;
				if (mOffset + LONG_SIZE != offset) {
					mInputStream.seek(offset);
				}
				mOffset = offset;

				return mInputStream.readLong();
			}

			public void release() {
				try{
					mInputStream.close();
					mOutputStream.close();
					TempFileUtil.deleteTempFile(mTempFile);
				}catch(IOException e){
					mErrorLogger.log(e);
				}
			}
		}
		
		public void release(){
			mode.release();
		}
		
	}

	private interface Mode {
		public void add(long element) throws IOException;
		public long get(long index) throws IOException;
		public void release();
	}

}

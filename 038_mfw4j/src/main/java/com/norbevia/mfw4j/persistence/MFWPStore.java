package com.norbevia.mfw4j.persistence;

import com.norbevia.mfw4j.utilities.MFWException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This class represents a simple persistent store for data records. It currently
 * provides an API for storing and retrieving basic datatypes
 * such as short, int, long and String.
 * 
 * The class does no protection from synchronous access and as such
 * should be used carefully in a multi-threaded environment
 * 
 */
public class MFWPStore
{
	/**
	 * Enumeration for the open mode for a persistence store
	 * 
	 */
	public enum EMode
	{
		kModeUnknown,  // Error - not opened yet
		kModeReadOnly, // Read only access
		kModeReadWrite // Read/write access
	};

	/**
	 * Growth step as a fraction of the current capacity; extend() adds this fraction repeatedly
	 * until the pending write fits.
	 */
	private static final double BUFFER_GROWTH_RATE = 0.3;
	
	private EMode           mMode = EMode.kModeUnknown;
	private String          mRepositoryFilePath = null;
	private RandomAccessFile mRepositoryFile= null;
	private FileChannel      mFileChannel = null;

	/**
	 * Whole file image held in memory; all reads and writes go to this buffer and reach disk only
	 * on close().
	 */
	private ByteBuffer      mBuffer = null;
	/**
	 * Next append offset. Values are written with absolute puts, so the buffer's own position is
	 * not used for appends.
	 */
	private int				mPosition = 0;

	/**
	 * Public constructor for object
	 * 
	 * @param filePath name of file for persistent store
	 */
	public MFWPStore(String filePath)
	{
		mRepositoryFilePath = filePath;
	}
	
	/**
	 * Returns name of store file 
	 * 
	 * @return name of file for persistent store
	 */
	public final String getFilePath()
	{
		return mRepositoryFilePath;
	}
	
	/**
	 * Returns canonical name of store file 
	 * 
	 * @return name of file for persistent store
	 */
	public final String getCanonicalFilePath()
	{
		try {
			File fileRep = new File(mRepositoryFilePath);
			return fileRep.getCanonicalPath();
		} catch (IOException ioe) {
			throw new RuntimeException("Failed to get canonical filePath", ioe);
		}
	}
	
	/**
	 * Returns the current offset in the store file
	 * 
	 * @return current offset in store file
	 */
	public final int getPosition()
	{
		return mPosition; 
	}

	/**
	 * Opens the persistent store in the given mode and reads its contents
	 * 
	 * @return Current offset, or -1 if an empty file was opened read only
	 */
	public final int open(MFWPStore.EMode eMode)
	{
		// The mode picks the file access string below, so an unknown mode has no meaning here.
		MFWException.ASSERT(eMode != EMode.kModeUnknown, "Open model cannot be unknown!");
		mMode = eMode;
        
		try {
			mRepositoryFile = new RandomAccessFile(mRepositoryFilePath, (mMode == EMode.kModeReadWrite ? "rw" : "r"));
			mFileChannel = mRepositoryFile.getChannel();
			
			// create a big buffer and read contents from file
			int sz = (int)mRepositoryFile.getChannel().size();
			// An empty file opened read/write leaves mBuffer null, so a put before create() fails.
			if (sz > 0) {
				mBuffer = ByteBuffer.allocate(sz);
				mBuffer.rewind();
				mFileChannel.read(mBuffer);
				mBuffer.rewind();
			} else if (mMode == EMode.kModeReadOnly) {
				closeChannelAndFile();
				return -1;
			}
			
			mPosition = (mMode == EMode.kModeReadWrite) ? sz : 0;
		} catch (IOException ioe) {
			throw new RuntimeException("Exception when opening persistent store:" + mRepositoryFilePath, ioe);
		}
		
		return mPosition;
	}

	/**
	 * Allows access to the mode that the persistent store was opened with
	 * 
	 * @return MFWPStore.EMode Mode of opening for reading
	 */
	public final MFWPStore.EMode getMode()
	{
		return mMode;
	}

	/**
	 * Allows creation and write mode for the persistent store. 
	 * Any pre-existing store file is deleted.
	 * 
	 * @param anInitialSizeInKB initial size for store file
	 */
	public final void create(int anInitialSizeInKB)
	{
		mMode = EMode.kModeReadWrite;
		
		File fileRep = new File(mRepositoryFilePath);
		// An existing file is removed so that a smaller image cannot leave stale bytes at its
		// tail.
		if (fileRep.exists()) {
			fileRep.delete();
		}
		else {
			// mkdirs() runs only when the file is absent; getParentFile() is null for a bare file
			// name.
			File parentDir = fileRep.getParentFile();
			if (parentDir != null) {
				parentDir.mkdirs();
			}
		}
	
		try {
			mRepositoryFile = new RandomAccessFile(fileRep, "rw");
			mFileChannel = mRepositoryFile.getChannel();
			// Initial capacity in bytes, for example 4 KB gives 4096. A value of zero gives a
			// buffer that the first put must extend.
			mBuffer = ByteBuffer.allocate(anInitialSizeInKB*1024);
			mBuffer.rewind();
			mPosition = 0;
		} catch (FileNotFoundException fe) {
			throw new RuntimeException("Exception when creating persistent store:" + mRepositoryFilePath, fe);
		}
	}
	
	/**
 	* Writes the buffer to the file when opened for writing, then releases
 	* the buffer and closes the file
 	*/
	 final public void close()
	 {
		// Saving comes first because the buffer is released just below.
		save();
		
		// buffer can be big so setting it to null to allow it to be garbage disposed 
		if (mBuffer != null) {
		    mBuffer.clear();
            mBuffer = null;
		}
		
		try {
            closeChannelAndFile();
		} catch (IOException ioe) {
			throw new RuntimeException("Exception when closing persistent store:" + mRepositoryFilePath, ioe);
		}

		mPosition = 0;
		// The mode is reset so that a second close() does not write again.
		mMode = EMode.kModeUnknown;
	}
	
	/**
     * This methods closes channel file 
     * @throws IOException
     */
    public void closeChannelAndFile() throws IOException
    {
        
        if (mFileChannel != null) {
            mFileChannel.close();
        }
		
		if (mRepositoryFile != null)  {
		    mRepositoryFile.close();
		}
    }
	
	// =====================================
	// PRIVATE OPERATIONS
	// =====================================

	private void save()
	{
		if (mMode == EMode.kModeReadWrite && mBuffer != null) {
			try {
				// The whole capacity is written, not just up to mPosition, so the file size equals
				// the buffer capacity, including unused tail bytes.
				mBuffer.rewind();
				mFileChannel.position(0);
				mFileChannel.write(mBuffer ); 
				mFileChannel.force(true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}	
	}
	
	/**
	 * @param aValue Short to push
	 * @return position in data store where the short is stored
	 */
	public int putShort(short aValue)
	{
		// The offset is captured before reserve() so the caller can later pass it to the matching
		// update or get call.
		int valuePosition = mPosition;
		reserve(2);
		
		mBuffer.putShort( mPosition, aValue );
		mPosition += 2;
		
		return valuePosition;
	}
	
	/**
	 * @param aPosition places where to update with value
	 * @param aValue Short to update
	 */
	public void updateShort(int aPosition, short aValue)
	{
		// Overwrites in place without moving mPosition. aPosition must come from an earlier put.
		mBuffer.putShort( aPosition, aValue );
	}


	/**
	 * @param aValue Int to push
	 */
	public int putInt(int aValue)
	{
		int valuePosition = mPosition;
		reserve(4);
		
		mBuffer.putInt( mPosition , aValue );
		mPosition += 4;
		return valuePosition;
	}
	
	/**
	 * updates value at place pointed by aPosition 
     * @param aPosition position in store pointing to int
     * @param aValue to update store with
     */
    public void updateInt(int aPosition, int aValue)
    {
        mBuffer.putInt( aPosition, aValue );
    }

    /**
	 * @param aValue Long to push
	 */
	public int putLong(long aValue)
	{
		int valuePosition = mPosition;
		reserve(8);
		
		mBuffer.putLong( mPosition, aValue );
		mPosition += 8;
		return valuePosition;
	}

    /**
     * Sets pointed position in store to aValue 
     * @param aPosition pointed position
     * @param aValue new value
     */
    public void updateLong(int aPosition, long aValue)
    {
        mBuffer.putLong( aPosition , aValue );
    }

    
	/**
	 * @param aValue String to push
	 * @return position in data store pointed by where string is stored
	 */
	public int putString(String aValue)
	{
		byte[] bytes = null;
		try {
			bytes = aValue.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return putBytes(bytes);
	}
	
	/**
	 * Stored as a 4-byte length followed by the raw bytes. An empty array takes 4 bytes.
	 */
	public int putBytes(byte[] aValue)
	{
		int valuePosition = mPosition;
		reserve(4 + aValue.length);
		
		mBuffer.putInt(mPosition, aValue.length);
		mPosition += 4;
		for (int idx = 0; idx < aValue.length; idx++) {
			mBuffer.put(mPosition++, aValue[idx]);
		}
		
		return valuePosition;
	}

	/**
	 * @param aPosition position in store pointing to short
	 */
	public short getShort(int aPosition)
	{
		return mBuffer.getShort(aPosition);
	}

	public int getInt(int aPosition)
	{
		return mBuffer.getInt(aPosition);
	}

	/**
	 * Returns long which is located in place in data store pointed by aPosition 
	 * @param aPosition position in data store pointing to long
	 */
	public long getLong(int aPosition)
	{
		return mBuffer.getLong(aPosition);
	}
	
	/**
	 * Returns string which located in place in data store pointed by aPosition
	 * @param aPosition position in data store pointing to string
	 * @return string which located in place in data store pointent by aPosition
	 */
	public String getString(int aPosition)
	{
		byte[] bytes = getBytes(aPosition);
		try {
			return new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} 
	}

	public byte[] getBytes(int aPosition)
	{
		// The length prefix written by putBytes() is read first; the data starts 4 bytes later.
		int len = getInt(aPosition);
		aPosition += 4;
		byte[] bytes = new byte[len];
		for (int idx = 0; idx < len; idx++) {
			bytes[idx] = mBuffer.get(aPosition++);
		}
		return bytes;
	}

	// ===================================
	// PRIVATE UTILITY OPERATIONS
	// ===================================

	private void reserve(int size)
	{
		// Uses >= so the buffer grows even when the data would exactly fill it.
		if (mPosition + size >= mBuffer.capacity()) {
			extend(size);
		}
	}
	
	private void extend(int aReserveSize)
	{
		int currCapacity = mBuffer.capacity();
		// For example, with capacity 1000 and rate 0.3, extra is 300, so the new capacity is 1300.
		// It grows by 300 more each pass until position + size fits.
		int step = Math.max(1, (int)(currCapacity*BUFFER_GROWTH_RATE));
		int extra = step;
		while (mPosition + aReserveSize >= currCapacity + extra) {
			extra += step;
		}
		try {
			try {
				growBuffer(currCapacity + extra);
			}
			catch (OutOfMemoryError ex) {
				growBuffer(currCapacity + aReserveSize);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private void growBuffer(int newSize) throws IOException 
	{
	    // The full old capacity is copied, so zero bytes beyond mPosition carry over to the new
	    // buffer.
	    byte[] tempBuf = copyBuffer(mBuffer);
	    ByteBuffer buf2 = ByteBuffer.allocate(newSize);
	    buf2.rewind();
	    buf2.put(tempBuf, 0, tempBuf.length);
	    mBuffer = buf2;
	}	

	private byte[] copyBuffer(ByteBuffer aSrc)
	{
		byte[] tempBuf = new byte[aSrc.capacity()];
		aSrc.rewind();
		aSrc.get(tempBuf);
		return tempBuf;
	}
}

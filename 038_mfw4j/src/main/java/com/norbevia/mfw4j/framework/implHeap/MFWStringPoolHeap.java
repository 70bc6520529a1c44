/*
 * Interns strings in a fixed table of 1024 bucket chains so that equal strings share one instance.
 * poolString hashes the input to a slot and creates the bucket there on demand. The chain then
 * returns a stored equal string, or stores the input and returns it. Each bucket holds up to 8
 * strings and links a new bucket once it is full.
 */
package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWStringPool;

public final class MFWStringPoolHeap implements  MFWStringPool{

	private static int Max_PoolSize = 1024;
	private static int MAX_BucketCapacity = 8;

	private class Bucket {

		private byte	  	mCurrentIdx = 0;
		private String[]  	mValues = new String[MAX_BucketCapacity];
		private Bucket		mNext = null;

		Bucket(){}

		void		destroy(){
			if  ( mNext != null )
				mNext.destroy();
			mNext = null;
		}

		String		getString(String inString){
			for ( int idx = 0; idx < mCurrentIdx; idx++ ){
				if (inString.hashCode() == mValues[idx].hashCode() && mValues[idx].equals(inString))
					return mValues[idx];
			}
			if ( mNext != null )
				return mNext.getString(inString);

			if ( mCurrentIdx < MAX_BucketCapacity) 
				return add(inString);

			mNext = new Bucket();
			return mNext.add( inString);
		}

		String		add(String inString){
			mValues[mCurrentIdx] = inString;
			mCurrentIdx++;
			return inString;
		}
	}

	private Bucket[] mPool = new Bucket[Max_PoolSize];

	@Override
	public
	void destroy(){
		for ( int idx = 0; idx < mPool.length; idx++){
			if ( mPool[idx] != null )
				mPool[idx].destroy();
		}
	}

	String poolString(String inString){
		// The remainder is taken before abs, so it lies in -1023..1023 and the index in 0..1023.
		int idx = Math.abs(inString.hashCode() % Max_PoolSize );
		if ( mPool[idx] == null )
			mPool[idx] = new Bucket();

		return mPool[idx].getString(inString);
	}
}

/*
 * Steps through a list of configuration sub-trees and reads or writes keys on the current one
 * under the lock of the owning configuration. The constructor looks up the owner from the manager
 * by service type. next() or index(int) then picks the current sub-tree. Each getter holds the
 * owner's read lock and each setter its write lock, releasing it in finally. getChildren wraps the
 * current sub-tree's matching children in a new instance with the same service type.
 */
package com.norbevia.xqe.config;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

public class XQESubConfiguration {
	protected List<?> mSubTrees;
	protected Iterator<?> mIterator;
	/**
	 * Current sub-tree. It is null until next() or index(int) is called, so every getter, setter
	 * and getChildren needs one of those calls first.
	 */
	HierarchicalConfiguration mConfiguration;
	
	// Owning configuration, used for read/write locking.
	XQEConfiguration mParentConfiguration;

	private final ServiceEnumeration mServiceType;
	
	public XQESubConfiguration(final ServiceEnumeration type, final List<?> subTrees) {
		
		mServiceType = type;
	
		mSubTrees = subTrees;
		// The iterator and index(int) move independently. index does not advance this iterator, so
		// hasNext() reflects only calls to next().
		mIterator = mSubTrees.iterator();
		
		mParentConfiguration = XQEConfigurationManager.getInstance().getConfiguration(type);
	}

	public boolean hasNext() {
		return mIterator.hasNext();
	}
	
	public void next() {
	    
		// Past the end the iterator throws NoSuchElementException. An element that is not a
		// HierarchicalConfiguration throws ClassCastException here.
		mConfiguration = (HierarchicalConfiguration)mIterator.next();
	}
	
	public String getString(final String key, final String defaultValue) {
		
		mParentConfiguration.lockRead();
		
		try {
			return mConfiguration.getString(key, defaultValue);
		} finally {
			mParentConfiguration.releaseRead();
		}
		
	}
	
	public String[] getStringArray(final String key) {
		
		mParentConfiguration.lockRead();
		
		try {
			return mConfiguration.getStringArray(key);
		} finally {
			mParentConfiguration.releaseRead();
		}
		
	}
	
	public Boolean getBoolean(final String key, final Boolean defaultValue) {
		
		mParentConfiguration.lockRead();
		
		try {
			return mConfiguration.getBoolean(key, defaultValue);
		} finally {
			mParentConfiguration.releaseRead();
		}
		
	}

	public Integer getInteger(final String key, final Integer defaultValue) {
		
		mParentConfiguration.lockRead();
		
		try {
			return mConfiguration.getInteger(key, defaultValue);
		} finally {
			mParentConfiguration.releaseRead();
		}
	}
	
	public Long getLong(final String key, final Long defaultValue) {
		
		mParentConfiguration.lockRead();
		
		try {
			return mConfiguration.getLong(key, defaultValue);
		} finally {
			mParentConfiguration.releaseRead();
		}
	}
	
	public Double getDouble(final String key, final Double defaultValue) {
		
		mParentConfiguration.lockRead();
		
		try {
			return mConfiguration.getDouble(key, defaultValue);
		} finally {
			mParentConfiguration.releaseRead();
		}		
	}

	public XQESubConfiguration getChildren(final String key) {
		
		mParentConfiguration.lockRead();
		
		XQESubConfiguration subConfiguration = null;
		
		try {
		
			// Runs under the owner's read lock. The child instance's constructor looks the owner
			// up again through the manager for the same service type.
			final List<?> children = mConfiguration.configurationsAt(key);

			if (children != null) {
				subConfiguration = new XQESubConfiguration(mServiceType, children);
			}

		} finally {
			mParentConfiguration.releaseRead();
		}
		
		return subConfiguration;
	}

	public void index(final int index) {
		// There is no bounds check, so an index outside 0 to getSize()-1 throws
		// IndexOutOfBoundsException from the list.
		mConfiguration = (HierarchicalConfiguration)mSubTrees.get(index);
	}

	public int getSize() {
		return mSubTrees.size();
	}
	
	public void setString(final String key, final String value) {

		mParentConfiguration.lockWrite();
		try {
			// Each typed setter stores through setProperty, so they differ only in parameter type.
			mConfiguration.setProperty(key, value);
		} finally {
			mParentConfiguration.releaseWrite();
		}
	}

	public void setInteger(final String key, final Integer value) {

		mParentConfiguration.lockWrite();
		try {
			mConfiguration.setProperty(key, value);
		} finally {
			mParentConfiguration.releaseWrite();
		}
	}

	public void setDouble(final String key, final Double value) {
		mParentConfiguration.lockWrite();
		try {
			mConfiguration.setProperty(key, value);
		} finally {
			mParentConfiguration.releaseWrite();
		}
	}

	public void setBoolean(final String key, final Boolean value) {
		mParentConfiguration.lockWrite();
		try {
			mConfiguration.setProperty(key, value);
		} finally {
			mParentConfiguration.releaseWrite();
		}
	}
	
}

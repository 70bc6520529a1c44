/*
 * Reference counter for RefCounted, backed by an AtomicInteger so that concurrent increments and
 * decrements are atomic. The count starts at zero or at a given non-negative value and is never
 * lowered below zero.
 */
package com.ibm.ba.flint.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class RefCountSupport implements RefCounted {

	private final AtomicInteger refCount;
	
	public RefCountSupport() {
		this(0);
	}
	
	public RefCountSupport(int initialRefCount) {
		if (initialRefCount < 0) {
			throw new IllegalArgumentException("initialRefCount must be non-negative");
		}
		this.refCount = new AtomicInteger(initialRefCount);
	}
	
	@Override
	public int getRefCount() {
		return refCount.get();
	}

	@Override
	public int decrementRefCount() {
		int count;
		// Compare-and-set loop: if another thread changes the count between get and compareAndSet,
		// the loop rereads it and tries again. For example, two racing decrements from 1 cannot
		// both succeed; the second sees 0 and throws.
		do {
			count = refCount.get();
			if (count == 0) {
				throw new IllegalStateException("refCount must be non-negative");
			}
		} while (!refCount.compareAndSet(count, count-1));
		// Returns the count after this decrement.
		return count-1;
	}

	@Override
	public int incrementRefCount() {
		return refCount.incrementAndGet();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("refCount", getRefCount())
				.toString();
	}
	
	
}

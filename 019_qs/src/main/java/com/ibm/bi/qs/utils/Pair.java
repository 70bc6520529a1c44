package com.ibm.bi.qs.utils;

public class Pair {
	public Pair() {
		
	}

	private Object first;
	private Object second;
	
	public Pair(Object firstElement, Object secondElement) {
		this.first = firstElement;
		this.second = secondElement;
	}
	
	public void setFirst(Object firstElement) {
		this.first = firstElement;
	}
	
	public Object getFirst() {
		return this.first;
	}
	
	public void setSecond(Object secondElement) {
		this.second = secondElement;
	}
	
	public Object getSecond() {
		return this.second;
	}

	/**
	 * Equal pairs always get equal hashes since the same element hashes are summed.
	 */
	public int hashCode() {
		// define the hash code for a Pair to be the sum of the hash codes of the Pair's elements.  
		// this would mean that a pair such as [x,y] would have the same hash code as [y,x].
		// however, it seems an ok solution and better than returning the default hash code 
		// which will be different for two Pair objects even when they point to the same object.
		
		if (this.first == null && this.second == null) {
			return 0;
		}
		int code = 0;
		if (this.first != null)
			code = this.first.hashCode();
		if (this.second != null)
			code += this.second.hashCode();

		return code;
	}

	/**
	 * Elements compare by equals, null-safe and in order, so [x,y] differs from [y,x].
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair otherPair = (Pair)obj;
		if (this.first == null) {
			if (otherPair.first != null) {
				return false;
			}
		} else if (!this.first.equals(otherPair.first)) {
			return false;
		}
		if (this.second == null) {
			if (otherPair.second != null) {
				return false;
			}
		} else if (!this.second.equals(otherPair.second)) {
			return false;
		}
		return true;
	}
	
	public String toString() {
		// Shows only the first element and throws if it is null.
		return this.getFirst().toString();
	}
	
}

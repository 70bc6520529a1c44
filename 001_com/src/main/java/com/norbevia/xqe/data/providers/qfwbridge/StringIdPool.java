/*
 * Stores strings by integer index in pages of 5000 slots, so index 12345 maps to page 2, slot
 * 2345; pages grow one at a time as writes reach them.
 */
package com.norbevia.xqe.data.providers.qfwbridge;

import java.util.ArrayList;

public class StringIdPool {

	ArrayList<String[]> pages;
	static final int PAGE_SIZE = 5000;

	public StringIdPool() {
		pages = new ArrayList<String[]>();
		String[] page = new String[PAGE_SIZE];
		pages.add(page);
	}

	public String getString(int index) {
		String result = null;
		int indexInPage = index % PAGE_SIZE;
		int pageIndex = index / PAGE_SIZE;
		// An index past the allocated pages makes the list lookup throw, while an unwritten slot
		// returns null.
		String[] page = pages.get(pageIndex);
		result = page[indexInPage];
		return result;
	}

	public void setString(int index, String value) {
		int indexInPage = index % PAGE_SIZE;
		int pageIndex = index / PAGE_SIZE;
		String[] page = null;
		// A new page is added only when pageIndex equals the current page count; any later page
		// throws.
		if (pages.size() > pageIndex)
			page = pages.get(pageIndex);
		else if (pages.size() + 1 <= pageIndex)
			throw new RuntimeException("Non contiguous page index requested. Pages " + pages.size() + " index =" + index
					+ " pageIndex = " + pageIndex);
		else {
			page = new String[PAGE_SIZE];
			pages.add(page);
		}
		page[indexInPage] = value;
	}
}

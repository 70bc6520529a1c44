package com.ibm.norbevia.pogo.zipi.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the form parameters to save, given as a comma-separated list.
 * 
 */
public class ZipiFormParametersToSave extends ZipiParameter {

	public ZipiFormParametersToSave() {
		super(".formParametersToSave", "m,ui.primaryAction,ui.action,ui.object");
	}

	public List<String> getNames() {
		// Entries are not trimmed, so "m, ui.action" gives " ui.action". An empty value gives one
		// empty name.
		return toList(getValue().split(","));
	}

	private List<String> toList(final String[] names) {
		ArrayList<String> list = new ArrayList<String>();
		if (names != null) {
			for (final String name : names) {
				list.add(name);
			}
		}
		return list;
	}

}

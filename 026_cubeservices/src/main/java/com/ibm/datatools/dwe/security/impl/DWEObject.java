package com.ibm.datatools.dwe.security.impl;

import com.ibm.datatools.dwe.security.api.SecMdRequest;

/**
 * A row of one of the security metadata tables, read through the security services. Changes are
 * made on a copy after prepareUpdate() and written to the table by update(); the repository is
 * written by SecurityServices.saveSecurityMetadata().
 */
abstract class DWEObject {

	protected final SecurityServices services;
	protected final Tables table;
	protected String[] row;
	private boolean prepared;

	DWEObject(SecurityServices services, Tables table, String[] row) {
		this.services = services;
		this.table = table;
		this.row = row;
	}

	protected SecMdRequest request() {
		return services.table(table);
	}

	protected String col(Columns c) {
		// Cells are found by label, so the row must be in the column order of its table.
		return row[request().getLabelIdx(c.getName())];
	}

	protected void set(Columns c, String value) {
		row[request().getLabelIdx(c.getName())] = value;
	}

	public String getSurr() {
		int idx = request().getSurrogateColumnIdx();
		return idx < 0 ? null : row[idx];
	}

	public void prepareUpdate() {
		// Edits after this work on a private copy, so other holders of the old array do not see
		// them.
		row = row.clone();
		prepared = true;
	}

	public SecStatus update() {
		// Without prepareUpdate() the table is not touched.
		if (!prepared)
			return SecStatus.NOT_PREPARED;
		// Cleared so that each update() needs a new prepareUpdate().
		prepared = false;
		return services.status(request(), request().update(row));
	}

	public SecStatus delete() {
		String surr = getSurr();
		// Without a surr column every cell of the row must match, so the row has to be unchanged
		// since it was read.
		boolean ok = surr != null ? request().delete(surr) : request().delete(row);
		return services.status(request(), ok);
	}

	@Override
	public String toString() {
		return table.getName() + java.util.Arrays.toString(row);
	}
}

/*
 * Opens one connection at construction, with the driver chosen as in MDXCommandLine, then lets
 * callers run admin commands on it and disconnect. Admin commands require the admin connection
 * kind and an open session.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

import java.io.PrintStream;

public class MDXCommandUtil {
	PrintStream err = System.err;
	PrintStream out = System.out;
	/**
	 * Same codes as MDXCommandLine; any other type selects the plain MDX driver.
	 */
	public static int ADMIN = 1;
	public static int XMLA = 2;
	private IConnection con;
	private int connectType;

	public void runAdminCommand(String cmd) throws MDXException {
		// Throws IllegalStateException unless this is an admin connection with a live session id.
		if (connectType != ADMIN || con == null || con.getSessionId() == null)
			throw new IllegalStateException();
		IStatement stmt = con.getStatement();
		// Admin commands must begin with "+", so "status" is sent as "+status".
		if (!cmd.startsWith("+"))
			cmd = "+" + cmd;
		stmt.execute(cmd);
	}

	public void disconnect() throws MDXException {
		// Does nothing when there is no connection or its session id is null.
		if (con != null && con.getSessionId() != null) {
			if (con.getSessionId() != null)
				con.close();
		}
	}

	public MDXCommandUtil(String dsn, int type) throws Exception {
		init(dsn, type);
	}

	private void init(String dsn, int type) throws Exception {
		connectType = type;
		if (type == XMLA) {
			XMLADriver drv = new XMLADriver();
			con = drv.getConnection(dsn);
		} else {
			MDXDriver drv = null;
			if (type == ADMIN)
				drv = new MDXDriver("Admin");
			else
				drv = new MDXDriver();
			con = drv.getConnection(dsn);
		}
		IStatement stmt = con.getStatement();
		assert stmt != null;
	}
}

/*
 * Id table of server names whose name column is SERVER.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

public class ServersTable extends IdTable {
	public static String TABLE_NAME = AllTableNames.SERVERS;
	public static final String COL_SERVER = "SERVER";

	public ServersTable() {
		super(TABLE_NAME, COL_SERVER);
	}
}

/*
 * Id table of user names; RecordDetailsTable references it through USERID.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

public class UsersTable extends IdTable {
	public static String TABLE_NAME = AllTableNames.USERS;
	public static final String COL_USERNAME = "USERNAME";

	public UsersTable() {
		super(TABLE_NAME, COL_USERNAME);
	}
}

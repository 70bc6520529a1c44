/*
 * Sign-on that supplies a user class ID string to a data source connection.
 */
package com.norbevia.xqe.data.model;

public interface IUserClassIDSignon extends IDataSourceConnectionSignon {

	public String getUserClassIDS();
}

/*
 * Action metadata: a typed command string plus a typed coordinate value string.
 */
package com.norbevia.xqe.metadata;

public interface IAction extends IMetadata  {
	public ActionTypeEnum getCommandType();
	public String getCommand();
	public String getCoordinateValue();
	public ActionCoordinateTypeEnum getCoordinateType();
}

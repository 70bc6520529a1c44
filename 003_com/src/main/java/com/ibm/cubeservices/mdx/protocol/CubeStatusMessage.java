package com.ibm.cubeservices.mdx.protocol;

import java.util.Date;

/**
 * Type 1 is the request with the name and the client's known start and schema dates; type 2 is the
 * reply with the status and all five dates.
 */
public class CubeStatusMessage extends Message {

	private int status;

	private Date createDate;

	private Date startDate;

	private Date stopDate;

	private Date lastDataUpdate;

	private Date lastSchemaUpdate;

	private String cubeName;

	public CubeStatusMessage(String cubeName, Date startDate, Date lastSchemaUpdate) {
		super((byte) 0x1C, (byte) 1);
		this.cubeName = cubeName;
		this.startDate = startDate;
		this.lastSchemaUpdate = lastSchemaUpdate;
    }

	public CubeStatusMessage() {
		super((byte) 0x1C, (byte) 2);
    }

	/**
	 * Each branch must read exactly what the matching pack branch writes, in the same order.
	 */
	void unpack() throws Exception {
		if (getMsgType() == Message.MSG_TYPE_REQUEST) {
            cubeName = readString();
            startDate = readDate();
            lastSchemaUpdate = readDate();
		} else {
            status = readInt();
            createDate = readDate();
            startDate = readDate();
            stopDate = readDate();
            lastDataUpdate = readDate();
            lastSchemaUpdate = readDate();
        }
    }

	void pack() throws Exception {
		// The request sends only the start and schema update dates, so the server can compare them
		// with its own.
		if (getMsgType() == Message.MSG_TYPE_REQUEST) {
            writeString(cubeName);
            writeDate(startDate);
            writeDate(lastSchemaUpdate);
		} else {
			// The reply order is status, create, start, stop, data update, then schema update;
			// this differs from the constructor's argument order.
			writeInt(status);
            writeDate(createDate);
            writeDate(startDate);
            writeDate(stopDate);
            writeDate(lastDataUpdate);
            writeDate(lastSchemaUpdate);
        }
    }

	/**
	 * @return Returns the lastDataUpdate.
	 */
	public Date getLastDataUpdate() {
        return lastDataUpdate;
    }

	/**
	 * @param lastDataUpdate
	 *            The lastDataUpdate to set.
	 */
	public void setLastDataUpdate(Date lastDataUpdate) {
		this.lastDataUpdate = lastDataUpdate;
    }

	/**
	 * @return Returns the lastSchemaUpdate.
	 */
	public Date getLastSchemaUpdate() {
        return lastSchemaUpdate;
    }

	/**
	 * @param lastSchemaUpdate
	 *            The lastSchemaUpdate to set.
	 */
	public void setLastSchemaUpdate(Date lastSchemaUpdate) {
		this.lastSchemaUpdate = lastSchemaUpdate;
    }

	/**
	 * @return Returns the status.
	 */
	public int getStatus() {
        return status;
    }

	/**
	 * @param status
	 *            The status to set.
	 */
	public void setStatus(int status) {
        this.status = status;
    }

	/**
	 * @return Returns the cubeName.
	 */
	public String getCubeName() {
        return cubeName;
    }

	/**
	 * @param cubeName
	 *            The cubeName to set.
	 */
	public void setCubeName(String cubeName) {
        this.cubeName = cubeName;
    }

	/**
	 * @return Returns the createDate.
	 */
	public Date getCreateDate() {
        return createDate;
    }

	/**
	 * @param createDate
	 *            The createDate to set.
	 */
	public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

	/**
	 * @return Returns the startDate.
	 */
	public Date getStartDate() {
        return startDate;
    }

	/**
	 * @param startDate
	 *            The startDate to set.
	 */
	public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

	/**
	 * @return Returns the stopDate.
	 */
	public Date getStopDate() {
        return stopDate;
    }

	/**
	 * @param stopDate
	 *            The stopDate to set.
	 */
	public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }
}

/*
 * Carries one status string as the whole message body, written by pack and read back by unpack;
 * isSuccess is true only when that string equals SUCCESS exactly, so null, FAILURE or any other
 * text counts as failure.
 */
package com.ibm.cubeservices.mdx.protocol;

public class SuccessMessage extends Message {
	
    public final static String SUCCESS = "Ok!";
    public final static String FAILURE = "Nok";
	
	String msg;

	public SuccessMessage () {
		super((byte) 0);
		msg = SUCCESS;
	}

	public SuccessMessage(String msg) {
		super((byte) 0);
		this.msg = msg;
	}

	public void unpack() throws Exception {
		
		msg = readString();
	}

	public void pack() throws Exception {

		writeString(msg);
	}

	public boolean isSuccess() {
        if( (msg == null) || (!msg.equals(SUCCESS)) ) return false;
        return true;
	}

    public String toString() {
        return msg;
    }

}

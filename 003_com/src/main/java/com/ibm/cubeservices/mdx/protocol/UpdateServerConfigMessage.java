/*
 * Carries a configuration parameter together with an administrator user and password. pack writes
 * the parameter unchanged, then the user and the password each passed through EncodeBase64.encode.
 * unpack reads the three strings back in the same order and decodes the last two with
 * DecodeBase64.
 */
package com.ibm.cubeservices.mdx.protocol;

public class UpdateServerConfigMessage 
extends Message {
	private String	adminUID,
					adminPWD,
					parameter;

	/**
	 * Empty strings instead of null, so the getters return non-null text before unpack fills the
	 * fields.
	 */
	public UpdateServerConfigMessage() {
	  	super((byte) 54);

	  	this.parameter = "";
	  	this.adminUID  = "";
	  	this.adminPWD  = "";
	}
	
	public UpdateServerConfigMessage(String param, String adminUser, String adminPassword)
	{
		super((byte) 54);
		
		this.parameter = param;
		this.adminUID = adminUser;
		this.adminPWD = adminPassword;
	}

  	/**
  	 * The read order must mirror pack: a different order would put the encoded password into the
  	 * user field.
  	 */
  	void unpack() throws Exception
  	{
		this.parameter	= readString();

		String codedUID = readString();
		this.adminUID	= DecodeBase64.decode(codedUID) ;
		
		String codedPWD = readString();
		this.adminPWD	= DecodeBase64.decode(codedPWD);			
  	}

  	void pack() throws Exception
  	{
  		writeString(this.parameter);
  		
  		String codedUID = EncodeBase64.encode(this.adminUID);
 		writeString(codedUID);
 		  		
 		String codedPWD = EncodeBase64.encode(this.adminPWD);
 		writeString(codedPWD);

  	}  	  	  	
  	
  	public String getCommand() {
  		return this.parameter;
  		}
  	
  	public String getAdminUser() {
  		return this.adminUID;
  		}
	
	public String getAdminPassword() {
		return this.adminPWD;
		}
}

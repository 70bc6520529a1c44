package com.norbevia.xqe.authentication;

/**
 * an enumerated type for all the possible types we have.
 */
public enum AuthenticationType {
	/**
	 * no authentication.
	 */
	NONE,
	/**
	 * basic authentication, where the user id and password is passed
	 * into the authentication header.
	 */
	BASIC,
	/**
	 * using an api key.
	 */
	APIKEY,
	/**
	 * using oauth1.0
	 */
	OAUTH1,
	/**
	 * using oauth2.0
	 */
	OAUTH2;
	
	/**
	 * @param authTypeAsStr as accepted by the connection/pattern specifier xml file.
	 * @return a valid authentication type. if a non digestable string is passed in
	 * then a runtime exception is thrown.
	 */
	public static AuthenticationType getType(String authTypeAsStr){
		// matching ignores case; a null string throws NullPointerException instead of
		// IllegalArgumentException.
		if(authTypeAsStr.equalsIgnoreCase("None")){
			return NONE;
		} else if(authTypeAsStr.equalsIgnoreCase("Basic")){
			return BASIC;
		} else if(authTypeAsStr.equalsIgnoreCase("APIKey")){
			return APIKEY;
		} else if(authTypeAsStr.equalsIgnoreCase("OAuth1.0")){
			return OAUTH1;
		} else if(authTypeAsStr.equalsIgnoreCase("OAuth2.0")){
			return OAUTH2;
		}
		// any string other than the five names, such as "OAuth2", ends here.
		throw new IllegalArgumentException();
	}
}

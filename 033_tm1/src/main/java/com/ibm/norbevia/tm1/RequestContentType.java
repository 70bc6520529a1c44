/*
 * Content type constants; eJSON is the only one.
 */
package com.ibm.norbevia.tm1;

public enum RequestContentType
{
	eJSON;
};

/*
 * Lets an object write itself as XML to a stream, given a schema location.
 */
package com.ibm.cognos.relmd.xmlapi;

import java.io.IOException;
import java.io.OutputStream;

public interface IWriteableAsXml {

	public void write(String schemaLocation, OutputStream os) throws IOException;
	
}

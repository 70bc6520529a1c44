package com.norbevia.xqe.metadata.record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Binary form of an object. deexternalize must read the fields in exactly the order externalize
 * wrote them.
 */
public interface IExternalizable {

	/**
	 * Serializes this object to a stream.
	 *
	 * @param output The DataOutput stream where the object is externalized.
	 * @throws IOException If an IO error occurs during externalization.
	 */
	void externalize(DataOutput output) throws IOException;


	/**
	 * Converts a stream back to an object.
	 *
	 * @param input The DataInput stream containing the serialized version of
	 *              the object.
	 * @throws IOException If an IO error occurs during de-externalization.
	 */
	void deexternalize(DataInput input) throws IOException;

}

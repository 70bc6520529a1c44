/*
 * Serializable factory that opens a RowReader on an InputStream for a given schema. decorateStream
 * returns a new factory that passes each stream through the decorator before calling this
 * factory's create.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.io.InputStreamDecorator;
import com.ibm.ba.flint.thrift.types.Schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

@FunctionalInterface
public interface StreamRowReaderFactory extends Serializable {

	RowReader create(Schema schema, InputStream in) throws IOException;
	
	default StreamRowReaderFactory decorateStream(InputStreamDecorator decorator) {
		return (schema, in) -> create(schema, decorator.decorate(in));
	}
	
}

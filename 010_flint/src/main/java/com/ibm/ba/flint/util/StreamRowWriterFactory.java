/*
 * Serializable factory that opens a RowWriter on an OutputStream for a given schema.
 * decorateStream returns a new factory that passes each stream through the decorator before
 * calling this factory's create.
 */
package com.ibm.ba.flint.util;

import com.ibm.ba.flint.io.OutputStreamDecorator;
import com.ibm.ba.flint.thrift.types.Schema;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

@FunctionalInterface
public interface StreamRowWriterFactory extends Serializable {

	RowWriter create(Schema schema, OutputStream out) throws IOException;
	
	default StreamRowWriterFactory decorateStream(OutputStreamDecorator decorator) {
		return (schema, out) -> create(schema, decorator.decorate(out));
	}
	
}

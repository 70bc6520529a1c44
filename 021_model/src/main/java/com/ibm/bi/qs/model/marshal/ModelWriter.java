package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.io.output.CloseShieldOutputStream;

/**
 * Provider class for returning model objects in JSON form
 */

@ApplicationScoped
public class ModelWriter {

    private final ObjectMapper objectMapper;

    /**
     * Create a default ModelWriter with an embedded ObjectMapper
     * 
     */
    public ModelWriter() {
        // A plain mapper with no custom deserializers; this class only writes.
        this(new ObjectMapper());
    }

    /** 
     * Create an instance of this class with a specific ObjectMapper
     */
    ModelWriter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public boolean isWriteable(Class<?> clazz) {
        return objectMapper.canSerialize(clazz);
    }

    public void writeTo(Object object, OutputStream entityStream) throws IOException {
        // The shield keeps the mapper from closing the caller's stream, so the caller can keep
        // writing or close it itself.
        objectMapper.writeValue(new CloseShieldOutputStream(entityStream), object);
    }

}

/*
 * Accepts a FieldOrdering either as a bare JSON string, taken as its sort order, or as a full JSON
 * object bound field by field.
 */
package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.qs.model.api.FieldOrdering;
import com.ibm.bi.qs.model.api.SortOrder;

import java.io.IOException;

class FieldOrderingDeserializer extends JsonDeserializer<FieldOrdering> {
    private final ObjectMapper objectMapper;

    FieldOrderingDeserializer(ObjectMapper objectMapper) {
        super();
        this.objectMapper = objectMapper;
    }
    
    /**
     * Binding to this subclass makes the mapper look up a deserializer for a different type, so it
     * uses its default bean binding; callers still receive the result as a FieldOrdering.
     */
    static class FieldOrderingSubclass extends FieldOrdering {
        // empty class to avoid recursion during deserialization
    }
    
    @Override
    public FieldOrdering deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        JsonNode rootNode = objectMapper.readTree(jp);
        // A text node goes through SortOrder's own binding, so a name it does not know fails
        // there, and every other field keeps what new FieldOrdering() gives it.
        if (rootNode.isTextual()) {
            final FieldOrdering ordering = new FieldOrdering();
            ordering.setOrder(objectMapper.treeToValue(rootNode, SortOrder.class));
            return ordering;
        } 
        return objectMapper.treeToValue(rootNode, FieldOrderingSubclass.class);
    }
}

/*
 * Chooses the concrete CalcParameter type for a JSON object by looking for a marker key, then
 * binds the whole tree to that type with the same ObjectMapper. The tree is read once from the
 * parser and tested for a non-null op, then val, then col, and the first match wins.
 */
package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.qs.model.api.calculation.CalcDataParameter;
import com.ibm.bi.qs.model.api.calculation.CalcExpression;
import com.ibm.bi.qs.model.api.calculation.CalcParameter;
import com.ibm.bi.qs.model.api.calculation.CalcValueParameter;

import java.io.IOException;

class CalcParameterDeserializer extends JsonDeserializer<CalcParameter> {
    private final ObjectMapper objectMapper;

    CalcParameterDeserializer(ObjectMapper objectMapper) {
        super();
        this.objectMapper = objectMapper;
    }

    @SuppressWarnings("hiding")
    @Override
    public CalcParameter deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        JsonNode rootNode = objectMapper.readTree(jp);
        // Order decides mixed input: {"op":"add","val":3} becomes a CalcExpression because op is
        // tested first, while {"op":null,"val":3} becomes a CalcValueParameter, since hasNonNull
        // treats a null op as absent.
        if (rootNode.hasNonNull("op")) {
            return objectMapper.treeToValue(rootNode, CalcExpression.class);
        }
        if (rootNode.hasNonNull("val")) {
            return objectMapper.treeToValue(rootNode, CalcValueParameter.class);
        }
        if (rootNode.hasNonNull("col")) {
            return objectMapper.treeToValue(rootNode, CalcDataParameter.class);
        }

        // With no marker key, no concrete type can be chosen, so the value is rejected rather than
        // bound as the base type, which would come back through this same deserializer.
        throw JsonMappingException.from(ctxt, "Cannot determine CalcParameter type: none of op, val or col is present");
    }
}

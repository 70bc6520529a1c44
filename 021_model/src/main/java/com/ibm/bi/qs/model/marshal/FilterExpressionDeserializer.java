/*
 * Picks the FilterExpression subtype for a JSON object from its keys and binds the tree to it: a
 * non-null or gives OrFilter, else not gives NotFilter, else and gives AndFilter, and anything
 * else falls back to DataFilter.
 */
package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.qs.model.api.data.common.generated.AndFilter;
import com.ibm.bi.qs.model.api.data.common.generated.DataFilter;
import com.ibm.bi.qs.model.api.data.common.generated.FilterExpression;
import com.ibm.bi.qs.model.api.data.common.generated.NotFilter;
import com.ibm.bi.qs.model.api.data.common.generated.OrFilter;

import java.io.IOException;

class FilterExpressionDeserializer extends JsonDeserializer<FilterExpression> {
    private final ObjectMapper objectMapper;

    FilterExpressionDeserializer(ObjectMapper objectMapper) {
        super();
        this.objectMapper = objectMapper;
    }

    @SuppressWarnings("hiding")
    @Override
    public FilterExpression deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        // The whole value is read into a tree first so its keys can be inspected before a type is
        // chosen; this consumes the value from the parser.
        JsonNode rootNode = objectMapper.readTree(jp);
        final FilterExpression filter;
        // Checks run in a fixed order, so an object with both and and or becomes an OrFilter; one
        // whose logical keys are all null or absent, including an empty object, is bound as a
        // DataFilter.
        if (rootNode.hasNonNull("or")) {
            filter = objectMapper.treeToValue(rootNode, OrFilter.class);
        } else if (rootNode.hasNonNull("not")) {
            filter = objectMapper.treeToValue(rootNode, NotFilter.class);
        } else if (rootNode.hasNonNull("and")) {
            filter = objectMapper.treeToValue(rootNode, AndFilter.class);
        } else {
            filter = objectMapper.treeToValue(rootNode, DataFilter.class);
        }
        return filter;
    }
}

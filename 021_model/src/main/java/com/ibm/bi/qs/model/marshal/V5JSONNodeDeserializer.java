package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonTokenId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.JsonNodeDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * If the JSONNode is deserialized from json without knowing the class of the object, customized JsonNodeDeserializer is used
 * to prevent the moving of the direct move of the json object to jsonNode tree.
 * 
 * In V5 JSON representation, some fields are not corresponding to one property on the object model, they might be mapped 
 * to multiple properties to indicate its behaviour such as attr:behavior > 
 * 		modelPath: property on JSONNode currently 
 * 		serialization behaviour: >function control
 * 		xml schema: > attribute
 * V5JSONNodeDeserializer is also to condense the object :
 * 		1: move the json content to content: json field of the json node
 * 		2: change repeated element keys to array nodes
 * 
 */
public class V5JSONNodeDeserializer extends JsonNodeDeserializer {
	/**
	 * Only objects get the custom handling. Arrays and scalars use the stock node deserializer,
	 * but objects nested in arrays still come back through here.
	 */
	@Override
	public JsonNode deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException {
        switch (p.currentTokenId())
        {
        case JsonTokenId.ID_START_OBJECT:
        	// Customize this
            return customizedObjectDeserializer(p, ctxt, ctxt.getNodeFactory());
        case JsonTokenId.ID_START_ARRAY:
            return super.deserialize(p, ctxt);
        default:
        	return super.deserialize(p, ctxt);
        }
	}
	
    protected final ObjectNode customizedObjectDeserializer(JsonParser p,
            DeserializationContext ctxt, JsonNodeFactory nodeFactory)
            throws IOException {
        // Ok: must point to START_OBJECT, FIELD_NAME or END_OBJECT
        ObjectNode node = nodeFactory.objectNode();

        String key = p.nextFieldName();
        JsonNode old = null;
        
        // Each field's value is refined into the node. A non-null previous value is reported as a
        // duplicate through the base class.
        for (; key != null; key = p.nextFieldName()) {
            // Only scalar strings, ints and booleans become "attr:" keys. Objects, arrays, nulls
            // and other tokens stay elements.
            boolean isXMLAttribute = true;
            JsonToken t = p.nextToken();
            if (t == null) {
                t = JsonToken.NOT_AVAILABLE;
            }
            JsonNode value;
            switch (t.id()) {
            case JsonTokenId.ID_START_OBJECT:
                isXMLAttribute = false;
                value = customizedObjectDeserializer(p, ctxt, nodeFactory);
                break;
            case JsonTokenId.ID_START_ARRAY:
                isXMLAttribute = false;
                value = deserialize(p, ctxt);
                break;
            case JsonTokenId.ID_STRING:
                value = nodeFactory.textNode(p.getText());
                break;
            case JsonTokenId.ID_NUMBER_INT:
                value = _fromInt(p, ctxt, nodeFactory);
                break;
            case JsonTokenId.ID_TRUE:
                value = nodeFactory.booleanNode(true);
                break;
            case JsonTokenId.ID_FALSE:
                value = nodeFactory.booleanNode(false);
                break;
            // Becomes an empty object rather than a null node, so later code can treat it as an
            // element.
            case JsonTokenId.ID_NULL: // null values become empty objects
                isXMLAttribute = false;
                value = nodeFactory.objectNode();
                break;
            case JsonTokenId.ID_EMBEDDED_OBJECT: // binary data
                isXMLAttribute = false;
                value = _fromEmbedded(p, ctxt);
                break;
            // Includes floating-point numbers, which are not scalars here, so they never become
            // attributes.
            default:
                isXMLAttribute = false;
                value = deserialize(p, ctxt);
            }
            
            old = refineJSONNode(node, key, value, isXMLAttribute, nodeFactory);
            if (old != null) {
               _handleDuplicateField(p, ctxt, nodeFactory,
                        key, node, old, value);
            }
        }
        return node;
    }

	/**
	 * Returns the value the key replaced, or null. A non-null return is taken as a duplicate
	 * field.
	 */
	public final static JsonNode refineJSONNode(ObjectNode node, String key, JsonNode value, boolean isXMLAttribute, JsonNodeFactory nodeFactory) {
		JsonNode old = null;
	   	// An empty key holds the element's text content and is stored under "content:".
	   	if (key.isEmpty()) {
	   		old = node.replace(V5JSONToXMLSymbols.CONTENT_KEYWORD, value);
		} else if (V5JSONToXMLSymbols.QUERY_KEY.equals(key) ||
				V5JSONToXMLSymbols.DATA_ITEM_KEY.equals(key) ||
				V5JSONToXMLSymbols.SLICER_MEMBER_SET_KEY.equals(key) ||
				V5JSONToXMLSymbols.DETAIL_FILTER_KEY.equals(key) ||
				V5JSONToXMLSymbols.MEMBER_SET_KEY.equals(key) ||
				V5JSONToXMLSymbols.QRD_KEY.equals(key) ||
				V5JSONToXMLSymbols.EDGE_KEY.equals(key) ||
				V5JSONToXMLSymbols.EDGE_GROUP_KEY.equals(key) ||
				V5JSONToXMLSymbols.VALUE_SET_KEY.equals(key) ||
				V5JSONToXMLSymbols.GROUP_BODY_KEY.equals(key) ||
				V5JSONToXMLSymbols.DATA_ITEM_REF_KEY.equals(key) ||
				V5JSONToXMLSymbols.PROPERTY_EXPRESSION_KEY.equals(key) ||
				V5JSONToXMLSymbols.GROUP_SORT_KEY.equals(key) ||
				V5JSONToXMLSymbols.SORT_ITEM_KEY.equals(key)) {
		  	   	//this is for array nodes that must be array objects in XML mode
		   		JsonNode array = node.get(key);
		   		// Listed keys are always wrapped in an array. A second occurrence is not appended;
		   		// it returns the existing array, which is then reported as a duplicate.
		   		if (null == array) {	// first time
		   			array = nodeFactory.arrayNode();
		   			((ArrayNode)array).add(value);
		   			old = node.replace(key, array);
		   		} else { //other cases 
		   			old = array; 
		   		}
		} else if ((isXMLAttribute) && !(V5JSONToXMLSymbols.EXPRESSION_KEY.equals(key) || 	// filterExpression and modelPath are both XML attributes/elements 
								V5JSONToXMLSymbols.FILTER_EXPRESSION_KEY.equals(key) ||
								V5JSONToXMLSymbols.MODEL_PATH_KEY.equals(key))) {
	   		// the forREST attribute is dropped
	   		if (!V5JSONToXMLSymbols.FOR_REST_PROPERTY_KEY.equals(V5JSONToXMLSymbols.ATTR_KEYWORD + key)) {
	   			old = node.replace(V5JSONToXMLSymbols.ATTR_KEYWORD + key, value);
	   		}
	   	} else {
	   		// "querySet" is renamed to "v5QuerySet".
	   		if (V5JSONToXMLSymbols.XML_QUERYSET_KEY.equals(key)) {
	   			old = node.replace(V5JSONToXMLSymbols.JSON_V5QUERYSET_KEY, value);
	   		} else {
	   			old = node.replace(key, value);
	   		}
	   	}
		return old;
	}
}

package com.ibm.bi.qs.rest.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.bi.platform.moser.common.utils.MoserException;

/**
 * 
 * Jackson JSON Codec.   Each instance is thread safe. 
 *
 */
public class JSONCodec {

    private static final ObjectMapper MAPPER;
    
    static {
        MAPPER = new ObjectMapper();
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The second call replaces the first; NON_EMPTY also drops nulls, so both empty and null
        // values are left out.
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Unknown JSON properties are ignored during decoding instead of failing.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The custom introspector makes JAXB property order include properties declared on
        // superclasses.
        MAPPER.setAnnotationIntrospector(new JaxbAnnotationInspector(MAPPER.getTypeFactory()));
    }
    
    /**
     * Constructor
     */
    public JSONCodec(){
    	
    }
    
    /**
     * Encodes an object as pretty-printed JSON
     * @param o model Object used for transfer
     * @return JSON representation string
     * @throws MoserException
     */
    public String encode(Object o) throws MoserException {
        try{
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        }catch(Exception e){
        	throw new MoserException(e);
        }
    }
    
    /**
     * Decodes a JSON string into an object of the given class
     * @param c transfer Model Object class.
     * @param json  JSON representation string
     * @return Image representation of JSON.
     * @throws MoserException
     */
    public Object decode(Class<?> c, String json) throws MoserException {
        try {
            //Deserialize the JSON object to the same type used for serialization
            return MAPPER.readValue(json, c);
        } catch (Exception e) {
            throw new MoserException(e);
        }
    }
    
    public static String writeValueAsString(Object o) throws MoserException {
        try {
            // Unlike encode, this writes compact output without pretty printing.
            return MAPPER.writeValueAsString(o);
        } catch (Exception e) {
            throw new MoserException(e);
        }
    }
}

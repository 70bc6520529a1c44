package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ibm.bi.qs.model.api.FieldOrdering;
import com.ibm.bi.qs.model.api.calculation.CalcParameter;
import com.ibm.bi.qs.model.api.data.common.generated.FilterExpression;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Json object mapper singleton
 */
@ApplicationScoped
public class ModelFactory implements Serializable {
    private static final long serialVersionUID = 279845518849047086L;

    private final ObjectMapper objectMapper;

    /**
     * volatile makes the published instance visible across threads; getInstance also synchronizes
     * its check.
     */
    private static volatile ModelFactory modelFactory;

    /**
     * Create a default ModelFactory with an embedded ObjectMapper
     * 
     */
    public ModelFactory() {
        this(new ObjectMapper());
        // Must run after the mapper is assigned, because each deserializer captures this same
        // mapper and calls back into it for nested values.
        init();
    }

    private void init() {
        final SimpleModule factoryModule = new SimpleModule();
        factoryModule.addDeserializer(FilterExpression.class, new FilterExpressionDeserializer(objectMapper));
        factoryModule.addDeserializer(FieldOrdering.class, new FieldOrderingDeserializer(objectMapper));
        factoryModule.addDeserializer(CalcParameter.class, new CalcParameterDeserializer(objectMapper));
        this.objectMapper.registerModule(factoryModule);
    }

    /**
     * Get the instance of the model factory (JSON object mapper)
     * 
     * @return the instance
     */
    public static synchronized ModelFactory getInstance() {
        if (null == modelFactory) {
            return (modelFactory = new ModelFactory());
        }
        return modelFactory;
    }

    /**
     * Create an instance of this class with a specific ObjectMapper
     * 
     * @param objectMapper
     *            the object mapper to use
     */
    ModelFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Can the class be supported by the ObjectMapper
     * 
     * @param clazz
     *            - the class to check
     * 
     * @return true if the class can be serialized by the object mapper
     */
    public boolean isSupported(Class<?> clazz) {
        return objectMapper.canSerialize(clazz);
    }

    /**
     * Create an object with this factory based on the Json Object
     * 
     * @param jsonObject
     *            - the json object to create an object from
     * @param clazz
     *            - the class of the object to create
     * @return an object from the json object
     * 
     * @throws IOException
     *             - json generation errors
     */
    public <T> T create(JSONObject jsonObject, Class<T> clazz) throws IOException {
        try {
            return objectMapper.readValue(jsonObject.write(), clazz);
        }
        catch (JSONException e) {
            throw new JsonGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Create an object with this factory based on the content stream
     * 
     * @param contentStream
     *            - the stream to create an object from
     * @param clazz
     *            - the class of the object to create
     * @return an object from the stream
     * 
     * @throws IOException
     *             - json parsing errors
     */
    public <T> T create(InputStream contentStream, Class<T> clazz) throws IOException {
        return objectMapper.readValue(contentStream, clazz);
    }

    /**
     * Create an Json Object with this factory based on the input object
     * 
     * @param inObject
     *            - the object to create a json object from
     * @return the json object
     * 
     * @throws IOException
     *             - json generation errors
     */
    public JSONObject create(final Object inObject) throws IOException {
        try {
            return new JSONObject(objectMapper.writeValueAsString(inObject));
        }
        catch (JSONException e) {
            throw new JsonGenerationException(e.getMessage(), e);
        }
    }
    
    /**
     * Create an ordered Json Object with this factory based on the input object
     * @param inObject
     * 			the object to create a json object from
     * @return
     * 		the ordered json object
     * @throws IOException
     */
    public JSONObject createOrdered(final Object inObject) throws IOException {
        try {
            return new OrderedJSONObject(objectMapper.writeValueAsString(inObject));
        }
        catch (JSONException e) {
            throw new JsonGenerationException(e.getMessage(), e);
        }
    }

    /**
     * Create a Json String from an object
     * 
     * @param inObject
     *            - the object to create the string from
     * @return the json string representation of the object
     * 
     * @throws IOException
     *             - json generation errors
     */
    public String toJSON(Object inObject) throws IOException {
        try {
            return objectMapper.writeValueAsString(inObject);
        }
        catch (Exception exp) {
            throw new JsonGenerationException(exp.getMessage(), exp);
        }
    }
}

/*
 * Builds the XML reply for a metadata request, from either provider records or locale names. Each
 * of the two static factories turns every input item into an Entity, a sorted map from property
 * name to value. writeXML then emits a response element holding a connectionID element and one
 * entity element per item, with the map entries as its attributes. For records, each requested
 * property is resolved through PropertiesLibrary, either as a dynamic record field or as a getter
 * called by reflection. The query's locale map, kept on the response, decides which caption
 * translations become alias child elements.
 */
package com.norbevia.xqe.metadata.mdquery;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.mdquery.parser.PropertiesLibrary;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.LocalizedString;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class MDMetadataResponse
{
    private static final String EMPTY_STRING = "";
    private static final String XML_NAMESPACE = EMPTY_STRING;

    private static final String XML_ELEMENT_ENTITY = "entity";
    private static final String XML_ELEMENT_RESPONSE = "response";
    private static final String XML_ELEMENT_CONNECTION = "connectionID";
    
    private static final String XML_ATTRIBUTE_VALUE = "value";
    
    private List<Entity> entities = new LinkedList<Entity>();
    private Map<String,String> locales = null;
    
    /**
     * Instances come only from the two static factory methods.
     */
    private MDMetadataResponse() {}
    
    public static MDMetadataResponse constructRecordResponse(MDMetadataQuery query, List<? extends MetadataRecord> records)
    {
        MDMetadataResponse response = new MDMetadataResponse();
        
        // Kept so each Entity can emit alias elements for these locales; constructLocaleResponse
        // leaves it null, so locale responses never get aliases.
        response.locales = query.getLocales(); 
        
        for (MetadataRecord r : records)
        {
            // Created as an inner-class instance so the entity can read this response's locales
            // when it is written.
            Entity entity = response.new Entity();
            
            // Every record is checked against the same property list in query order; a property
            // with no mapping or a null value is simply left off that entity.
            for (String prop : query.getProperties())
            {
                addPropertyValue(entity, prop, r);
            }
            
            response.entities.add(entity);
        }
        
        return response;
    }
    
    public static MDMetadataResponse constructLocaleResponse(MDMetadataQuery query, List<String> locales)
    {
        MDMetadataResponse response = new MDMetadataResponse();
        
        for (String locale : locales)
        {
            Entity entity = response.new Entity();
            // Each locale becomes an entity with a single language attribute; for example,
            // ["en","fr"] gives two entity elements.
            entity.put("language", locale);
            
            response.entities.add(entity);
        }
        
        return response;
    }
    
    private static void addPropertyValue(Entity entity, String property, MetadataRecord record)
    {
        // The mapping depends on the record type, so the same property name can resolve to
        // different getters or fields for different records.
        String mappedPropertyStr = PropertiesLibrary.getMappedProperty(record.getRecordType(), property);
        if (mappedPropertyStr == null)
        {
            return;
        }

        Object value = null;
        
        if (mappedPropertyStr.startsWith("@"))
        {
            //The "@" is a marker to indicate that this property is to retrieved dynamically from the MetadataRecord.
            value = record.getDynamicField(mappedPropertyStr.substring(1));
        }
        else
        {
            //Use reflection - invoke the get method that corresponds this property
            value = getPropertyValue(property, record, mappedPropertyStr);
        }
        
        // Null results are skipped, so writeXML, which calls toString on every stored value, never
        // sees a null.
        if (value != null)
        {
            entity.put(property, value);
        }
    }

    private static Object getPropertyValue(String property, MetadataRecord record, String methodName)
    {
        Object value = null;
        // The empty parameter and argument arrays select and call the no-argument method named by
        // the mapping.
        Class<?>[] params = new Class[0];
        Object[] args = new Object[0];
        
        try
        {
            Method method = record.getClass().getMethod(methodName, params);
            
            value = method.invoke(record, args);
            
            // The raw getter result is passed through PropertiesLibrary for this property before
            // it is stored.
            value = PropertiesLibrary.translatePropertyValue(property, value);
        }
        catch (Exception e)
        {
            // Any failure in lookup, access, invocation or translation surfaces as a wrapped
            // runtime exception, which ends building the whole response.
            throw XQERuntimeException.wrap(e);
        }
        
        return value;
    }
    
    public void writeXML(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartDocument();
        writer.writeStartElement(XML_NAMESPACE, XML_ELEMENT_RESPONSE);
        
        // Placeholder connection ID
        writer.writeStartElement(XML_NAMESPACE, XML_ELEMENT_CONNECTION);
        writer.writeAttribute(XML_ATTRIBUTE_VALUE, "***");
        writer.writeEndElement();

        // Entities are written in the order the records or locales were given, because the list is
        // only appended to.
        for (Entity entity : entities)
        {
            entity.writeXML(writer);
        }
        
        writer.writeEndElement();
        writer.writeEndDocument();
    }
    
    /**
     * TreeMap keeps its keys in natural String order, so each entity's attributes come out sorted
     * by property name rather than in request order.
     */
    private class Entity extends TreeMap<String,Object>
    {
        private static final long serialVersionUID = 1L;

        // Default value for precision and scale.
        private static final String DEFAULT_PRECISION_SCALE_VALUE = "0";
        
        private static final String PROPERTY_DATA_TYPE = "Data_Type";
        private static final String PROPERTY_SCALE = "Scale";
        private static final String PROPERTY_PRECISION = "Precision";
        
        private static final String XML_ATTRIBUTE_LOCALE = "locale";
        private static final String XML_ATTRIBUTE_CAPTION = "Caption";
        private static final String XML_ELEMENT_ALIAS = "alias";
        
        /**
         * Reduces data-type values to strings before storing them: a Precision or Scale key stores
         * the type's precision or scale, or "0" when the type has none, and any other key stores
         * the type name. For example, put("Precision", t) stores "0" when t has no precision,
         * while put("Foo", t) stores t.getTypeName(). Values that are not IDataType are stored
         * unchanged.
         */
        public Object put(String key, Object value)
        {
            Object obj = null;
            
            if (value instanceof IDataType)
            {
                IDataType type = (IDataType)value;

                if (key.equals(PROPERTY_PRECISION))
                {
                    if (type.hasPrecision())
                    {
                        obj = super.put(PROPERTY_PRECISION, type.getPrecision());
                    }
                    else
                    {
                        // Default precision to zero.
                        obj = super.put(PROPERTY_PRECISION, DEFAULT_PRECISION_SCALE_VALUE);
                    }
                }
                else if (key.equals(PROPERTY_SCALE))
                {
                    if (type.hasScale())
                    {
                        obj = super.put(PROPERTY_SCALE, type.getScale());
                    }
                    else
                    {
                        // Default scale to zero.
                        obj = super.put(PROPERTY_SCALE, DEFAULT_PRECISION_SCALE_VALUE);
                    }
                }
                else if (key.equals(PROPERTY_DATA_TYPE))
                {
                    obj = super.put(PROPERTY_DATA_TYPE, type.getTypeName());
                }
                else
                {
                    obj = super.put(key, type.getTypeName());
                }
            }
            else
            {
                obj = super.put(key, value);
            }
            
            return obj;
        }
        
        public void writeXML(XMLStreamWriter writer) throws XMLStreamException
        {
            writer.writeStartElement(XML_NAMESPACE, XML_ELEMENT_ENTITY);
            
            LocalizedString caption = null;
            
            // Every entry becomes an attribute through toString, including the caption, which is
            // also kept for alias output.
            for (String key : keySet())
            {
                if (key.equals(XML_ATTRIBUTE_CAPTION))
                {
                    // Any value under the Caption key is cast to LocalizedString.
                    caption = (LocalizedString)get(key);
                }
                
                writer.writeAttribute(key, get(key).toString());
            }
            
            // Aliases need both a caption and request locales; a locale response, or a query
            // without locales, produces plain entities.
            if (caption != null && locales != null)
            {
                List<String> supportedLocales = Arrays.asList(caption.getSupportedLocales());
                
                for (String locale : locales.keySet())
                {
                    // The default-locale caption is already written as the attribute, so only
                    // other supported locales get an alias; for example, default en with locales
                    // {en, fr} and fr supported yields one alias, for fr.
                    if (!locale.equals(caption.getDefaultLocale())
                            && supportedLocales.contains(locale))
                    {
                        writer.writeStartElement(XML_NAMESPACE, XML_ELEMENT_ALIAS);
                        
                        writer.writeAttribute(XML_ATTRIBUTE_CAPTION, caption.toString(locale));
                        writer.writeAttribute(XML_ATTRIBUTE_LOCALE, locale);
                        
                        writer.writeEndElement();
                    }
                }
            }
            
            writer.writeEndElement();
        }
    }
}

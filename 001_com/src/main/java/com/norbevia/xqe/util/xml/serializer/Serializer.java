/*
 * Writes an object graph as XML through a StAX writer by reflection. write opens the document and
 * a root element. writeFields then walks every declared field up the class hierarchy, and
 * writeField routes each value, by the annotations on the field and on the value's class, to an
 * attribute, a text element, a nested element, a collection or a map. Objects already on the
 * context stack are skipped so cycles end, and lookups per class and per field are cached in
 * unsynchronized instance maps. Each write ends by flushing and closing the writer and calling
 * reset.
 */
package com.norbevia.xqe.util.xml.serializer;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

class Serializer
{
    // list of attributes added to XML tags in order
    // to contain specific value information for the
    // corresponding attribute
    private static final String XML_ATTR_SCALE = "scale";
    private static final String XML_ATTR_PRECISION = "precision";

    // default name of the method used by Value
    // to represent the object as a string
    private static final String VALUE_TYPE_DEFAULT_METHOD = "getString";

    // strings to distinguish required attributes
    private static final String OBJECT_TYPE = "objType";
    /**
     * enumType carries the element class of a non-empty EnumSet, and valInfo the data type text of
     * a Value; writeObjectType adds them only when includeType is set.
     */
    private static final String ENUM_TYPE = "enumType";
    private static final String VALUE_INFO = "valInfo";

    /**
     * Objects whose fields are being written right now. writeFields skips any object already here,
     * and Stack.contains compares with equals, so an equal but distinct object is skipped as well.
     */
    private final Stack<Object> context = new Stack<Object>();
    /**
     * Declared fields of a class plus those of all its superclasses, built once per class by
     * getFields.
     */
    private final Map<Class<?>, List<Field>> classFields = new HashMap<Class<?>, List<Field>>();
    /**
     * Element or attribute name per field: the annotated name, or else the declared name.
     */
    private final Map<Field, String> fieldNameCache = new HashMap<Field, String>();
    /**
     * Keyed by runtime class, because every check in FieldAccessor.isBasicType depends only on the
     * object's class, so one answer per class is exact.
     */
    private final Map<Class<?>, Boolean> basicTypeCache = new HashMap<Class<?>, Boolean>();
    /**
     * Holds "" for fields with no callMethod as well, so a missing annotation is not looked up
     * again.
     */
    private final Map<Field, String> methodNameCache = new HashMap<Field, String>();
    /**
     * Used only in getTextFromField, to report a callMethod that cannot be found or invoked.
     */
    private final static XQELogger LOGGER
                                    = XQELog.getLogger(ServiceEnumeration.XQE,
                                                       "XQE",
                                                       Constants.LOGGER_EVENT_GROUP,
                                                       LogLevel.ERROR);

    /**
     * When true, writeObjectType adds objType and, for Values and non-empty EnumSets, valInfo or
     * enumType attributes; fixed at construction.
     */
    private final boolean includeType;
    /**
     * Declared field names (f.getName(), not annotated names) that writeFields leaves out; an
     * empty list means every field is written.
     */
    private List<String> fieldMask = new LinkedList<String>();

    Serializer() {
        this(false);
    }

    Serializer(final boolean setIncludeType) {
        includeType = setIncludeType;
    }

    /**
     * Clears the context stack and the field and method caches; write calls this in its finally
     * block, so a write that throws halfway leaves no stale stack entries behind.
     */
    void reset() {
        context.clear();
        classFields.clear();
        fieldNameCache.clear();
        fieldNameCache.clear();
        methodNameCache.clear();
    }

    void write(final Object obj, XMLStreamWriter output) throws XMLStreamException, IllegalAccessException {
        if(obj == null) {
            return;
        }
        try {
            output.writeStartDocument();
            // A collection root has no useful fields of its own to walk, so its items are written
            // directly as children, each named after its own class.
            if(obj instanceof Collection) {
                final String rootName = Collection.class.getSimpleName();
                output.writeStartElement(rootName);
                writeObjectType(obj, output);
                writeCollection(FieldAccessor.castToCollection(obj), output);
            } else {
                final String rootName = ClassAccessor.getLocalName(obj.getClass());
                output.writeStartElement(rootName);
                writeObjectType(obj, output);
                writeFields(obj, output);
            }
            output.writeEndElement();
            output.writeEndDocument();
        } finally {
            output.flush();
            // The caller's writer is closed even on failure, so each writer serves exactly one
            // document.
            output.close();
            reset();
        }
    }

    /**
     * Each item becomes an element named by its class's local name, carrying type attributes, then
     * either text for basic types or its fields, never as CDATA; an empty collection writes no
     * children.
     */
    void writeCollection(final Collection<Object> coll, XMLStreamWriter output) throws XMLStreamException, IllegalAccessException {
        if(!coll.isEmpty()) {
            for(Object obj: coll) {
                String itemName = ClassAccessor.getLocalName(obj.getClass());
                output.writeStartElement(itemName);
                writeObjectType(obj, output);
                writeWrappedObject(obj, output, false);
                output.writeEndElement();
            }
        }
    }

    private void writeFields(final Object obj, XMLStreamWriter output) throws XMLStreamException, IllegalAccessException {
        // handle recursion - avoid serializing fields in already processed objects
        if(context.contains(obj)) {
            // avoid processing objects if are already in process
            return;
        }

        // concatenate all fields through the class hierarchy
        List<Field> fields = getCachedFields(obj.getClass());

        // Pushed before the loop and popped after it, so a reference back to an ancestor is cut
        // off. If A.b holds B and B.a holds A, the field a is written as an empty <a/> because A
        // is still on the stack.
        context.push(obj);
        // write the complete set of fields
        for(Field f: fields) {
            String fieldName = f.getName();
            // if there is a mask verify if the field is to be processed
            if(!fieldMask.isEmpty() && fieldMask.contains(fieldName)) {
                // The mask is matched against declared names only, so a field renamed by its
                // annotation must be masked by its Java name.
                continue;
            }
            // Private fields are read too, by making them accessible just for the read.
            Object fieldObj = FieldAccessor.getFieldAsObject(obj, f);
            // An empty name makes writeField fall back to the annotated or declared field name.
            writeField(fieldObj, f, output, Constants.EMPTY_STRING);
        }
        context.pop();
    }

    private void writeField(final Object obj, final Field field, XMLStreamWriter output, String fieldName) throws XMLStreamException, IllegalAccessException {
        // the called methods expected a field name or an object name (if a complex object)
        if (obj == null || field == null) {
            return;
        }
        // fall back to the annotated or declared field name
        if(fieldName == null || fieldName.equals(Constants.EMPTY_STRING)) {
            fieldName = getFieldName(field);
        }

        String methodToCall = getMethodToCall(field);

        // Basic types win over the collection and map branches, so an EnumSet field annotated
        // @XMLElementCollection is written as one element whose text is the set's toString, such
        // as [A, B].
        if(isBasicType(obj)) {
            writeBasicField(obj, field, output, fieldName);
        } else if(field.isAnnotationPresent(XMLAttribute.class) && !methodToCall.equals(Constants.EMPTY_STRING)) {
            writeBasicField(obj, field, output, fieldName);
        } else if(field.isAnnotationPresent(XMLElement.class) || obj.getClass().isAnnotationPresent(XMLElement.class)) {
            if (!methodToCall.equals(Constants.EMPTY_STRING)) {
                writeBasicField(obj, field, output, fieldName);
            } else {
                writeComplexField(obj, output, fieldName);
            }
        } else if(field.isAnnotationPresent(XMLElementCollection.class)) {
            // castToCollection throws ClassCastException when the value is not a Collection.
            writeCollectionField(FieldAccessor.castToCollection(obj), field, output, fieldName);
        } else if(field.isAnnotationPresent(XMLElementMap.class)) {
            writeMapField(FieldAccessor.castToMap(obj), field, output, fieldName);
        }
    }

    /**
     * The text is computed before the branch, so getTextFromField runs even for a basic field that
     * ends up written nowhere.
     */
    private void writeBasicField(final Object obj, final Field field, XMLStreamWriter output, final String fieldName) throws XMLStreamException, IllegalAccessException {
        String textToWrite = getTextFromField(obj, field);

        if (field.isAnnotationPresent(XMLAttribute.class)) {
            // StAX accepts writeAttribute only while the owner's start tag is still open, so an
            // attribute field has to be reached before any child element of the same object is
            // written.
            output.writeAttribute(fieldName, textToWrite);
        } else if(field.isAnnotationPresent(XMLElement.class) ||
                field.isAnnotationPresent(XMLElementCollection.class) ||
                field.isAnnotationPresent(XMLElementMap.class) ||
                obj.getClass().isAnnotationPresent(XMLElement.class))
        {
            // Only annotated fields, or values whose class carries @XMLElement, get an element, so
            // an unannotated String field is dropped.
            output.writeStartElement(fieldName);
            if(obj instanceof IDataType) {
                // Precision and scale are attributes, so they have to be written before the text
                // content.
                handleIDataType(obj, output);
            }
            writeObjectType(obj, output);
            // XMLAttribute has no cdata member, so FieldAccessor.isCDATA returns false for
            // attribute fields.
            writeText(output, textToWrite, FieldAccessor.isCDATA(field));
            output.writeEndElement();
        }
    }

    /**
     * The element is always opened and closed; its body is empty when writeFields finds the object
     * already on the context stack.
     */
    private void writeComplexField(final Object obj, XMLStreamWriter output, final String fieldName) throws XMLStreamException, IllegalAccessException {
        output.writeStartElement(fieldName);
        writeObjectType(obj, output);
        writeFields(obj, output);
        output.writeEndElement();
    }

    private void writeCollectionField(final Collection<Object> collection, final Field field, XMLStreamWriter output, final String fieldName) throws XMLStreamException, IllegalAccessException {
        XMLElementCollection annotation = field.getAnnotation(XMLElementCollection.class);
        // Resolved once per field, then applied to every item.
        boolean callMethod = !getMethodToCall(field).equals(Constants.EMPTY_STRING);

        // if the collection is empty we don't write anything
        if(!collection.isEmpty()) {
            output.writeStartElement(fieldName);
            // write type
            writeObjectType(collection, output);

            String itemName = annotation.itemName();
            boolean isCDATA = annotation.cdata();
            for(Object item: collection) {
                output.writeStartElement(itemName);
                // write type
                writeObjectType(item, output);
                // write scale precision
                if(item instanceof IDataType) {
                    handleIDataType(item, output);
                }
                if(callMethod) {
                    writeText(output, getTextFromField(item, field), isCDATA);
                } else {
                    // A non-basic item's fields are written straight inside the item element, with
                    // no extra wrapper named after the item's class.
                    writeWrappedObject(item, output, isCDATA);
                }

                output.writeEndElement();
            }
            output.writeEndElement();
        }
    }

    /**
     * Each entry becomes an item element holding a key element and then a value element, in the
     * map's own key iteration order; an empty map writes nothing.
     */
    private void writeMapField(final Map<Object, Object> map, final Field field, XMLStreamWriter output, final String fieldName) throws XMLStreamException, IllegalAccessException {
        XMLElementMap annotation = field.getAnnotation(XMLElementMap.class);
        boolean callMethod = !getMethodToCall(field).equals(Constants.EMPTY_STRING);

        if(!map.isEmpty()) {
            output.writeStartElement(fieldName);
            // write type
            writeObjectType(map, output);

            String itemName  = annotation.itemName();
            String keyName   = annotation.keyName();
            String valName   = annotation.valName();
            boolean isCDATA  = annotation.cdata();
            for(Object key: map.keySet()) {
                // The value is looked up again for each key, so a key mapped to null yields an
                // empty value element with no type attribute.
                Object val = map.get(key);
                output.writeStartElement(itemName);
                // write key
                output.writeStartElement(keyName);
                // write type
                writeObjectType(key, output);
                // write scale precision
                if(key instanceof IDataType) {
                    handleIDataType(key, output);
                }
                // key are represented as non CDATA
                writeWrappedObject(key, output, false);
                output.writeEndElement();
                // write value
                output.writeStartElement(valName);
                // write type
                writeObjectType(val, output);
                // write scale precision
                if(val instanceof IDataType) {
                    handleIDataType(val, output);
                }

                // callMethod and cdata apply only to values; keys always go through
                // writeWrappedObject without CDATA.
                if(callMethod) {
                    writeText(output, getTextFromField(val, field), isCDATA);
                } else {
                    writeWrappedObject(val, output, isCDATA);
                }
                output.writeEndElement();
                // close the map item tag
                output.writeEndElement();
            }
            output.writeEndElement();
        }
    }

    /**
     * Value uses getString, Enum uses name() and not toString, and any other basic type uses
     * toString. A non-basic object has its fields written directly into the currently open
     * element.
     */
    private void writeWrappedObject(final Object obj, XMLStreamWriter output, boolean isCDATA) throws XMLStreamException, IllegalAccessException {
        if(obj == null) {
            return;
        }
        if(isBasicType(obj)) {
            String text = Constants.EMPTY_STRING;
            if(obj instanceof Value) {
                text = ((Value)obj).getString();
            } else if(obj instanceof Enum) {
                text = ((Enum)obj).name();
            } else {
                text = obj.toString();
            }
            writeText(output, text, isCDATA);
        } else {
            writeFields(obj, output);
        }
    }

    private void writeText(XMLStreamWriter output, final String item, final boolean isCDATA) throws XMLStreamException {
        if(isCDATA) {
            output.writeCData(item);
        } else {
            output.writeCharacters(item);
        }
    }

    /*
    * returns the fields of a class as a list looking also at the superclass so obtaining all the complete set of fields
    * */
    private List<Field> getCachedFields(final Class<?> clazz) {
        // A null class yields null instead of an empty list.
        if(clazz == null) {
            return null;
        }
        List<Field> cachedFields = classFields.get(clazz);
        if(cachedFields == null) {
            cachedFields = getFields(clazz);
            classFields.put(clazz, cachedFields);
        }
        return cachedFields;
    }

    /**
     * Walks from the class itself up through each superclass, so subclass fields come first; no
     * field is filtered out by modifier, so static fields are included as well.
     */
    private List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new LinkedList<Field>();
        while(clazz != null) {
            Field[] fs = clazz.getDeclaredFields();
            for(Field f: fs) {
                fields.add(f);
            }
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    private String getFieldName(final Field field) {
        // extract the field name to be used as element name
        if(!fieldNameCache.containsKey(field)) {
            String name = FieldAccessor.getLocalName(field);
            fieldNameCache.put(field, name);
            return name;
        }
        return fieldNameCache.get(field);
    }

    /*
    * returns whether the object is a basic type, caching the result per class.
    * */
    private boolean isBasicType(final Object obj) {
        // obj must be non-null here; every caller checks for null before calling.
        Class<?> clazz = obj.getClass();
        Boolean isBasicType = basicTypeCache.get(clazz);
        if(isBasicType == null) {
            isBasicType = FieldAccessor.isBasicType(obj);
            basicTypeCache.put(clazz, isBasicType);
        }
        return isBasicType;
    }

    /*
    * returns the name of the method to be called to represent the object as a string
    * */
    private String getMethodToCall(final Field field) {
        // return the name of the method to call
        String methodName = methodNameCache.get(field);
        // The first annotation found wins, in the order XMLElement, XMLAttribute,
        // XMLElementCollection, XMLElementMap, matching the order FieldAccessor uses for names.
        if(methodName == null) {
            XMLElement element = field.getAnnotation(XMLElement.class);
            if (element != null) {
                methodName = element.callMethod();
            } else {
                XMLAttribute attr = field.getAnnotation(XMLAttribute.class);
                if (attr != null) {
                    methodName = attr.callMethod();
                } else {
                    XMLElementCollection coll = field.getAnnotation(XMLElementCollection.class);
                    if (coll != null) {
                        methodName = coll.callMethod();
                    } else {
                        XMLElementMap map = field.getAnnotation(XMLElementMap.class);
                        if (map != null) {
                            methodName = map.callMethod();
                        }
                    }
                }
            }
            // This is still null only when the field carries none of the four annotations.
            if (methodName == null) {
                methodName = Constants.EMPTY_STRING;
            }
            methodNameCache.put(field, methodName);
        }
        return methodName;
    }

    /*
    * returns the string representing the value hold by a specific object, calling the annotated method
    * through reflection (getString for Value) or toString when no method is set.
    * */
    private String getTextFromField(Object obj, Field field) {
        String methodToCall = getMethodToCall(field);
        if(obj instanceof Value) {
            // A Value is always rendered through getString, overriding any callMethod on the
            // annotation.
            methodToCall = VALUE_TYPE_DEFAULT_METHOD;
        }

        String textToWrite = Constants.EMPTY_STRING;

        if (methodToCall.equals(Constants.EMPTY_STRING)) {
            textToWrite = obj.toString();
        } else {
            //retrieve method on demand
            Class<?>[] args = new Class[0];
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, and here only
                // those taking no parameters.
                method = obj.getClass().getMethod(methodToCall, args);
            } catch (Throwable e) {
                if(LOGGER.isOn()) {
                    LOGGER.log(methodToCall + "() doesn't exist in class " + obj.getClass().getName());
                }
                // no method available, the text stays an empty string ("")
                method = null;
            }
            Object[] params = new Object[0];
            if (method != null) {
                // call specified method for this object type and get result
                try {
                    Object result = method.invoke(obj, params);
                    // A method returning null also leaves the text as "".
                    if (result != null) {
                        textToWrite = result.toString();
                    }
                } catch (Throwable e) {
                    if(LOGGER.isOn()) {
                        LOGGER.log(methodToCall + "() in class " + obj.getClass().getName() + " cannot be invoked.");
                    }
                    // the method cannot be invoked, let's set text as an empty string ("")
                    textToWrite = Constants.EMPTY_STRING;
                }
            }
        }
        return textToWrite;
    }

    private void writeObjectType(final Object obj, XMLStreamWriter output) throws XMLStreamException {
        if(obj == null) {
            return;
        }
        // write type only if required
        if(includeType) {
            // The fully qualified runtime class name, such as java.util.ArrayList, not the
            // declared field type.
            output.writeAttribute(OBJECT_TYPE, obj.getClass().getName());
            // more information for Values
            if(obj instanceof Value) {
                Value val = (Value)obj;
                output.writeAttribute(VALUE_INFO, val.getDataType().toString());
            } else if(obj instanceof EnumSet) {
                EnumSet<?> set = (EnumSet<?>)obj;
                // An empty EnumSet gets no enumType, since it has no element whose class could be
                // read.
                if(!set.isEmpty()) {
                    Iterator<?> itr = set.iterator();
                    Object enumObj = itr.next();
                    output.writeAttribute(ENUM_TYPE, enumObj.getClass().getName());
                }
            }
        }
    }

    /**
     * The caller must pass an IDataType, or the cast throws ClassCastException; precision is
     * written before scale.
     */
    private void handleIDataType(final Object obj, XMLStreamWriter output) throws XMLStreamException {
        IDataType dataType = (IDataType)obj;
        if(dataType.hasPrecision()) {
            output.writeAttribute(XML_ATTR_PRECISION, String.valueOf(dataType.getPrecision()));
        }
        if(dataType.hasScale()) {
            output.writeAttribute(XML_ATTR_SCALE, String.valueOf(dataType.getScale()));
        }
    }

    void removeSerializerMask()
    {
        // After this, every field is written again.
        fieldMask.clear();
    }

    /**
     * The mask entries are copied, so later changes to the caller's list have no effect; reset
     * does not touch the mask, so it stays in force across writes.
     */
    void setSerializerMask(final List<String> mask)
    {
        fieldMask.clear();
        if (mask != null) {
            fieldMask.addAll(mask);
        }
    }
}

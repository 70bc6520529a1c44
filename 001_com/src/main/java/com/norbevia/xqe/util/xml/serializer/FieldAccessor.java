package com.norbevia.xqe.util.xml.serializer;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

/**
 * Static reflection helpers for the field annotations that drive serialization.
 */
class FieldAccessor
{
    // determines the local name of the element for a field.
    // if the name attribute is set for one of the annotations then it is used as local name for the element
    // if not, the field name is used
    static String getLocalName(final Field field) {
        String name = getAnnotatedName(field);
        if(name.equals(Constants.EMPTY_STRING)) {
            name = field.getName();
        }
        return name;
    }

    // return the name defined in the corresponding annotation of the input field
    static String getAnnotatedName(final Field field) {
        String name = Constants.EMPTY_STRING;
        if(field == null) {
            return name;
        }
        // Annotations are checked in a fixed order, so with several present the first non-null one
        // wins: XMLElement, XMLAttribute, XMLElementCollection, then XMLElementMap.
        XMLElement elem = field.getAnnotation(XMLElement.class);
        if(elem!=null) {
            name = elem.name();
        } else {
            XMLAttribute attr = field.getAnnotation(XMLAttribute.class);
            if(attr != null) {
                name = attr.name();
            } else {
                XMLElementCollection coll = field.getAnnotation(XMLElementCollection.class);
                if(coll != null) {
                    name = coll.name();
                } else {
                    XMLElementMap map = field.getAnnotation(XMLElementMap.class);
                    if(map != null) {
                        name = map.name();
                    }
                }
            }
        }
        return name;
    }

    // return true if the specified field need to be serialized in a CDATA tag
    static boolean isCDATA(final Field field) {
        // XMLAttribute has no cdata flag, so attribute fields always report false.
        boolean isCDATA = false;
        if(field == null) {
            return isCDATA;
        }
        XMLElement elem = field.getAnnotation(XMLElement.class);
        if(elem!=null) {
            isCDATA = elem.cdata();
        } else {
            XMLElementCollection coll = field.getAnnotation(XMLElementCollection.class);
            if(coll != null) {
                isCDATA = coll.cdata();
            } else {
                XMLElementMap map = field.getAnnotation(XMLElementMap.class);
                if(map != null) {
                    isCDATA = map.cdata();
                }
            }
        }
        return isCDATA;
    }

    /*
    * returns true for primitives, String, the primitive wrappers, Value, IDataType, Enum and EnumSet,
    * which are written as text rather than as nested fields.
    * */
    static boolean isBasicType(final Object obj) {
        if(obj == null) {
            return false;
        }
        if(obj.getClass().isPrimitive()) {
            return true;
        }
        // Exact class comparison: subclasses of these classes are not treated as basic.
        if(obj.getClass().equals(String.class) ||
                obj.getClass().equals(Integer.class) ||
                obj.getClass().equals(Double.class) ||
                obj.getClass().equals(Long.class) ||
                obj.getClass().equals(Float.class) ||
                obj.getClass().equals(Boolean.class) ||
                obj.getClass().equals(Byte.class) ||
                obj.getClass().equals(Short.class) ||
                obj.getClass().equals(Character.class))
        {
            return true;
        }
        // Value, IDataType, Enum and EnumSet use instanceof, so their subclasses and
        // implementations also count as basic.
        if(obj instanceof Value) {
            return true;
        }
        if(obj instanceof IDataType) {
            return true;
        }
        if(obj instanceof Enum) {
            return true;
        }
        if(obj instanceof EnumSet) {
            return true;
        }

        return false;
    }

    /*
    * extract the object hold in a specific field by handling accessible.
    * */
    static Object getFieldAsObject(final Object parent, final Field field) throws IllegalAccessException
    {
        // Fields that were not accessible get their accessibility restored after the read, so the
        // Field object is left as it was found.
        if(field.isAccessible()) {
            return field.get(parent);
        } else {
            field.setAccessible(true);
            Object val = field.get(parent);
            field.setAccessible(false);
            return val;
        }
    }

    /*
    * extract the object hold in a specific field and return as Collection<Object>. This method raises ClassCastException
    * if the object in the field is not a Collection.
    * */
    static Collection<Object> getFieldAsCollection(final Object parent, final Field field) throws IllegalAccessException, ClassCastException
    {
        return castToCollection(getFieldAsObject(parent, field));
    }

    /*
    * extract the object hold in a specific field and return as Map<Object,Object>. This method raises ClassCastException
    * if the object in the field is not a Map.
    * */
    static Map<Object, Object> getFieldAsMap(final Object parent, final Field field) throws IllegalAccessException, ClassCastException
    {
        return castToMap(getFieldAsObject(parent, field));
    }

    /*
    * try to cast the input object to a Collection<Object>. This method raises ClassCastException if the object is not a Collection.
    * */
    static Collection<Object> castToCollection(final Object obj) throws ClassCastException {
        // A null field value passes through as null rather than throwing; callers must handle
        // null.
        if(obj != null) {
            if(Collection.class.isAssignableFrom(obj.getClass())) {
                return (Collection<Object>)obj;
            }
            throw new ClassCastException();
        }
        return null;
    }

    /*
    * try to cast the input object to a Map<Object,Object>. This method raises ClassCastException if the object is not a Map.
    * */
    static Map<Object, Object> castToMap(final Object obj) throws ClassCastException {
        if(obj != null) {
            if(Map.class.isAssignableFrom(obj.getClass())) {
                return (Map<Object, Object>)obj;
            }
            throw new ClassCastException();
        }
        return null;
    }
}

/*
 * Stands in for Caucho Hessian 3.0's com.caucho.hessian.io.SerializerFactory, which picks the
 * serializer and deserializer of each class. mx4j-tools 3.0.1's JMXSerializerFactory extends it and
 * overrides the getDefaultSerializer/getDefaultDeserializer hooks (asked for the classes no
 * built-in rule covers) to send javax.management classes in their Java serialized form. Written
 * from the Hessian 1.0 wire format and mx4j's calls.
 *
 * Built-in rules, the same on both ends: a Throwable, an enum or any other class of the JDK goes
 * as a map of its type holding its Java serialized form; a collection or map with a public
 * no-argument constructor goes as a typed list or map; an array as a typed list; any other class
 * as a map of its type holding its fields by name.
 */
package com.caucho.hessian.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class SerializerFactory
{
    /**
     * Builds a new serializer object on every call and keeps none, whereas Hessian's
     * SerializerFactory caches the serializer it finds for each class and hands the same one back
     * on later calls.
     */
    public Serializer getSerializer(Class cl)
    {
        if (Throwable.class.isAssignableFrom(cl))
        {
            return new SerializedFormSerializer();
        }
        if (cl.isArray())
        {
            return new ArraySerializer();
        }
        if ((Collection.class.isAssignableFrom(cl) || Map.class.isAssignableFrom(cl))
            && hasPublicNoArgConstructor(cl))
        {
            return Map.class.isAssignableFrom(cl) ? new MapSerializer() : new CollectionSerializer();
        }
        return getDefaultSerializer(cl);
    }

    /**
     * Builds a new deserializer object on every call and keeps none, whereas Hessian's factory
     * caches the deserializer it finds for each class.
     */
    public Deserializer getDeserializer(Class cl)
    {
        if (cl.isArray())
        {
            return new ArrayDeserializer(cl);
        }
        if (Collection.class.isAssignableFrom(cl)
            && (cl.isInterface() || hasPublicNoArgConstructor(cl)))
        {
            return new CollectionDeserializer(cl);
        }
        if (Map.class.isAssignableFrom(cl) && (cl.isInterface() || hasPublicNoArgConstructor(cl)))
        {
            return new MapDeserializer(cl);
        }
        return getDefaultDeserializer(cl);
    }

    protected Serializer getDefaultSerializer(Class cl)
    {
        if (isSentSerialized(cl))
        {
            return new SerializedFormSerializer();
        }
        return new JavaSerializer();
    }

    protected Deserializer getDefaultDeserializer(Class cl)
    {
        if (isSentSerialized(cl))
        {
            return new SerializedFormDeserializer(cl);
        }
        return new JavaDeserializer(cl);
    }

    private static boolean isSentSerialized(Class cl)
    {
        return Throwable.class.isAssignableFrom(cl) || cl.isEnum()
            || (cl.getSuperclass() != null && cl.getSuperclass().isEnum())
            || cl.getModule().isNamed();
    }

    private static boolean hasPublicNoArgConstructor(Class cl)
    {
        if (Modifier.isAbstract(cl.getModifiers()) || !Modifier.isPublic(cl.getModifiers()))
        {
            return false;
        }
        try
        {
            return Modifier.isPublic(cl.getConstructor().getModifiers());
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }

    /** The type name sent for a class: Hessian's names for the basic ones, else the class name. */
    static String typeName(Class cl)
    {
        if (cl.isArray())
        {
            return "[" + typeName(cl.getComponentType());
        }
        if (cl == String.class)
        {
            return "string";
        }
        if (cl == Object.class)
        {
            return "object";
        }
        return cl.getName();
    }

    /** The class a sent type name stands for, or null if it names none here. */
    static Class classForType(String type)
    {
        if (type == null || type.isEmpty())
        {
            return null;
        }
        if (type.startsWith("["))
        {
            Class component = classForType(type.substring(1));
            return component == null ? null : Array.newInstance(component, 0).getClass();
        }
        switch (type)
        {
            case "string": return String.class;
            case "object": return Object.class;
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "char": return char.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default:
                break;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            return Class.forName(type, false,
                loader != null ? loader : SerializerFactory.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            try
            {
                return Class.forName(type, false, SerializerFactory.class.getClassLoader());
            }
            catch (ClassNotFoundException | LinkageError e2)
            {
                return null;
            }
        }
    }

    private static Object newInstance(Class cl) throws IOException
    {
        try
        {
            Constructor<?> ctor = cl.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        }
        catch (NoSuchMethodException e)
        {
            // no no-argument constructor: call the first one with default values
            Constructor<?>[] ctors = cl.getDeclaredConstructors();
            if (ctors.length == 0)
            {
                throw new IOException("Can't create " + cl.getName());
            }
            Class<?>[] types = ctors[0].getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
            }
            try
            {
                ctors[0].setAccessible(true);
                return ctors[0].newInstance(args);
            }
            catch (ReflectiveOperationException | RuntimeException e2)
            {
                throw new IOException("Can't create " + cl.getName() + ": " + e2, e2);
            }
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            throw new IOException("Can't create " + cl.getName() + ": " + e, e);
        }
    }

    /** The fields sent for a class: its own and its superclasses' up to the JDK's, less static and transient ones. */
    private static List<Field> sentFields(Class cl)
    {
        List<Field> fields = new ArrayList<>();
        // The walk up the class chain stops at the first class in a named module, which holds JDK
        // classes, so fields that a JDK superclass declares are never sent or set. Hessian's
        // JavaSerializer and JavaDeserializer keep walking up to Object and take the non-static,
        // non-transient fields of every superclass.
        for (Class c = cl; c != null && !c.getModule().isNamed(); c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod))
                {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** Sends an object as 'M' type, its Java serialized form as bytes, 'z'. */
    static class SerializedFormSerializer extends Serializer
    {
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException
        {
            out.writeMapBegin(obj.getClass().getName());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
            {
                oos.writeObject(obj);
            }
            out.writeBytes(bytes.toByteArray());
            out.writeMapEnd();
        }
    }

    static class SerializedFormDeserializer extends Deserializer
    {
        private final Class type;

        SerializedFormDeserializer(Class type)
        {
            this.type = type;
        }

        public Class getType()
        {
            return type;
        }

        public Object readMap(AbstractHessianInput in) throws IOException
        {
            byte[] bytes = in.readBytes();
            in.readEnd();
            try (ObjectInputStream ois = new LoaderObjectInputStream(new ByteArrayInputStream(bytes)))
            {
                return ois.readObject();
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException(e.toString(), e);
            }
        }
    }

    /** Resolves classes through the thread's context class loader first. */
    static class LoaderObjectInputStream extends ObjectInputStream
    {
        LoaderObjectInputStream(InputStream in) throws IOException
        {
            super(in);
        }

        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
            Class cl = classForType(desc.getName());
            return cl != null ? cl : super.resolveClass(desc);
        }
    }

    /** Sends an object as 'M' type, (field name, value)*, 'z'. */
    static class JavaSerializer extends Serializer
    {
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException
        {
            if (out.addRef(obj))
            {
                return;
            }
            out.writeMapBegin(obj.getClass().getName());
            for (Field f : sentFields(obj.getClass()))
            {
                try
                {
                    Object value = f.get(obj);
                    out.writeString(f.getName());
                    out.writeObject(value);
                }
                catch (IllegalAccessException e)
                {
                    throw new IOException("Can't read field " + f + ": " + e, e);
                }
            }
            out.writeMapEnd();
        }
    }

    static class JavaDeserializer extends Deserializer
    {
        private final Class type;

        JavaDeserializer(Class type)
        {
            this.type = type;
        }

        public Class getType()
        {
            return type;
        }

        public Object readMap(AbstractHessianInput in) throws IOException
        {
            Object obj = newInstance(type);
            in.addRef(obj);
            Map<String, Field> fields = new HashMap<>();
            for (Field f : sentFields(type))
            {
                fields.putIfAbsent(f.getName(), f);
            }
            while (!in.isEnd())
            {
                String name = in.readString();
                Field f = fields.get(name);
                Object value = in.readObject(f == null ? null : f.getType());
                if (f != null && (value != null || !f.getType().isPrimitive()))
                {
                    try
                    {
                        f.set(obj, value);
                    }
                    catch (IllegalAccessException | IllegalArgumentException e)
                    {
                        throw new IOException("Can't set field " + f + ": " + e, e);
                    }
                }
            }
            in.readEnd();
            return obj;
        }
    }

    /** Sends a collection as 'V' type length values 'z'. */
    static class CollectionSerializer extends Serializer
    {
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException
        {
            if (out.addRef(obj))
            {
                return;
            }
            Collection<?> c = (Collection<?>) obj;
            out.writeListBegin(c.size(), obj.getClass().getName());
            for (Object o : c)
            {
                out.writeObject(o);
            }
            out.writeListEnd();
        }
    }

    static class CollectionDeserializer extends Deserializer
    {
        private final Class type;

        CollectionDeserializer(Class type)
        {
            this.type = type;
        }

        public Class getType()
        {
            return type;
        }

        @SuppressWarnings("unchecked")
        public Object readList(AbstractHessianInput in, int length) throws IOException
        {
            Collection<Object> c;
            if (!type.isInterface())
            {
                c = (Collection<Object>) newInstance(type);
            }
            else if (SortedSet.class.isAssignableFrom(type))
            {
                c = new TreeSet<>();
            }
            else if (Set.class.isAssignableFrom(type))
            {
                c = new HashSet<>();
            }
            else
            {
                c = new ArrayList<>();
            }
            in.addRef(c);
            while (!in.isEnd())
            {
                c.add(in.readObject());
            }
            in.readEnd();
            return c;
        }
    }

    /** Sends an array as 'V' "[component" length values 'z'. */
    static class ArraySerializer extends Serializer
    {
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException
        {
            if (out.addRef(obj))
            {
                return;
            }
            int length = Array.getLength(obj);
            out.writeListBegin(length, typeName(obj.getClass()));
            for (int i = 0; i < length; i++)
            {
                out.writeObject(Array.get(obj, i));
            }
            out.writeListEnd();
        }
    }

    static class ArrayDeserializer extends Deserializer
    {
        private final Class type;

        ArrayDeserializer(Class type)
        {
            this.type = type;
        }

        public Class getType()
        {
            return type;
        }

        public Object readList(AbstractHessianInput in, int length) throws IOException
        {
            Class component = type.getComponentType();
            if (length >= 0)
            {
                Object array = Array.newInstance(component, length);
                in.addRef(array);
                for (int i = 0; i < length; i++)
                {
                    Array.set(array, i, in.readObject(component));
                }
                in.readEnd();
                return array;
            }
            List<Object> values = new ArrayList<>();
            while (!in.isEnd())
            {
                values.add(in.readObject(component));
            }
            in.readEnd();
            Object array = Array.newInstance(component, values.size());
            for (int i = 0; i < values.size(); i++)
            {
                Array.set(array, i, values.get(i));
            }
            return array;
        }
    }

    /** Sends a map as 'M' type (key, value)* 'z'. */
    static class MapSerializer extends Serializer
    {
        public void writeObject(Object obj, AbstractHessianOutput out) throws IOException
        {
            if (out.addRef(obj))
            {
                return;
            }
            out.writeMapBegin(obj.getClass() == HashMap.class ? null : obj.getClass().getName());
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet())
            {
                out.writeObject(e.getKey());
                out.writeObject(e.getValue());
            }
            out.writeMapEnd();
        }
    }

    static class MapDeserializer extends Deserializer
    {
        private final Class type;

        MapDeserializer(Class type)
        {
            this.type = type;
        }

        public Class getType()
        {
            return type;
        }

        @SuppressWarnings("unchecked")
        public Object readMap(AbstractHessianInput in) throws IOException
        {
            Map<Object, Object> map;
            if (!type.isInterface())
            {
                map = (Map<Object, Object>) newInstance(type);
            }
            else if (SortedMap.class.isAssignableFrom(type))
            {
                map = new TreeMap<>();
            }
            else
            {
                map = new LinkedHashMap<>();
            }
            in.addRef(map);
            while (!in.isEnd())
            {
                Object key = in.readObject();
                map.put(key, in.readObject());
            }
            in.readEnd();
            return map;
        }
    }
}

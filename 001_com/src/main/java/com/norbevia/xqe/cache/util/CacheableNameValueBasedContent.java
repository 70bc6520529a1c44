/*
 * Keeps a string-keyed map as a HashMap from integer property ids to values, translating names
 * through static two-way registries guarded by one read-write lock. These registries and the id
 * counter are separate from those of the array-backed classes, so the same name can have a
 * different id there. Content serializes as a count followed by pairs of an id and a
 * Java-serialized value, and deflateObject and inflateObject use this format for cache byte
 * buffers. Name-based views such as keySet and entrySet are built on demand by mapping ids back to
 * names.
 */
package com.norbevia.xqe.cache.util;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CacheableNameValueBasedContent
    implements ICacheableNameValueBasedContent {

    /**
     * Guards both registry maps: lookups take the read lock and registration takes the write lock.
     */
    private static ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private static Map<String, Integer> propToIdMap = new HashMap<String, Integer>();
    private static Map<Integer, String> idToPropMap =  new HashMap<Integer, String>();
    private static int maxPropId = 0;

    /**
     * Hands out ids from 0 upward, in the order names are registered.
     */
    protected static synchronized int getNextPropId() {
        return maxPropId++;
    }

    /**
     * Returns the id for a name, registering the name the first time it is seen. A name that is
     * already known needs only the read lock.
     */
    protected static Integer nameToId(String name) {
        Integer propId;
        rwLock.readLock().lock();
        try {
            propId = propToIdMap.get(name);
        } finally {
            rwLock.readLock().unlock();
        }
        // Between releasing the read lock and taking the write lock, another thread may register
        // the same name, so the name is looked up again under the write lock before allocating.
        if (propId == null) {
            rwLock.writeLock().lock();
            try {
                propId = propToIdMap.get(name);
                if (propId == null) {
                    propId = getNextPropId();
                    propToIdMap.put(name, propId);
                    idToPropMap.put(propId, name);
                }
            } finally {
                rwLock.writeLock().unlock();
            }
        }
        return propId;
    }

    protected static String idToName(Integer id) {
        rwLock.readLock().lock();
        try {
            return idToPropMap.get(id);
        } finally {
            rwLock.readLock().unlock();
        }

    }


    /**
     * Created by the default constructor, or lazily by addContent and put when the keyed
     * constructor is used.
     */
    private Map<Integer, Object> idValueBasedContent;

    private ICacheKey cacheKey;

    private static final long serialVersionUID = 1763751091792259147L;

    public CacheableNameValueBasedContent() {
        super();
        cacheKey = null;
        idValueBasedContent = new HashMap<Integer, Object>();
    }

    /**
     * Does not create the map itself; addContent creates it, even when nameValueContent is null.
     */
    public CacheableNameValueBasedContent(ICacheKey key, Map<String, Object> nameValueContent) {
        cacheKey = key;
        addContent(nameValueContent);
    }

    @Override
    public ICacheKey getCacheKey() {
        return cacheKey;
    }

    /**
     * Adds pairs into the existing map without clearing it, so reading into an instance that
     * already holds content merges the two, and stream values win for equal ids.
     */
    @Override
    public void readFromStream(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int size = in.readInt();
        for (int i =0; i < size; i++) {
            int propId = in.readInt();
            Object value = in.readObject();
            idValueBasedContent.put(propId, value);
        }
    }

    /**
     * Values go through writeObject, so each must be Serializable or NotSerializableException is
     * thrown. Only ids are written, so on reading, names resolve only against the same
     * registrations.
     */
    @Override
    public void writeToStream(ObjectOutputStream out)
            throws IOException {
        out.writeInt(idValueBasedContent.size());
        for (Map.Entry<Integer, Object> value : idValueBasedContent.entrySet()) {
            out.writeInt(value.getKey());
            out.writeObject(value.getValue());
            
        }
    }

    @Override
    public void inflateObject(ByteBuffer bbf) {
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bbf.array());
            ObjectInputStream in = new ObjectInputStream(bytesIn);
            readFromStream(in);
        } catch (IOException e) {
            throw new XQERuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new XQERuntimeException(e);
        }

    }

    @Override
    public void deflateObject(ByteBuffer bbf) {
        bbf.put(getBytes());
    }

    @Override
    public ICacheableObject cloneObj() {
        return this;
    }

	private byte[] getBytes() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(byteStream);
			writeToStream(out);
			out.flush();
			return byteStream.toByteArray();
		} catch (IOException e) {
			throw new XQERuntimeException(e);
		}
	}

    @Override
    public int getSize() {
    	// Serializes the full content to measure it, stream header included, which matches what
    	// deflateObject writes.
    	return getBytes().length;
    }

    @Override
    public Map<String, Object> getContent() {
        return this;
    }

    @Override
    public void addContent(Map<String, Object> nameValueContent) {
        if (idValueBasedContent == null) {
            idValueBasedContent = new HashMap<Integer, Object>();
        }
        // A null map adds nothing but still leaves an empty map in place.
        if (nameValueContent != null) {
            for (Map.Entry<String, Object> entry : nameValueContent.entrySet()) {
                Integer id = nameToId(entry.getKey());
                idValueBasedContent.put(id, entry.getValue());
            }
        }
    }

    @Override
    public void setKey(ICacheKey key) {
        cacheKey = key;
    }

    // Map methods - delegate to this idValueBasedContent.

    @Override
    public void clear() {
        idValueBasedContent.clear();
    }

    @Override
    public boolean containsKey(Object obj) {
        // Reads the registry directly rather than through nameToId, so asking about an unknown
        // name does not register it.
        Integer id = propToIdMap.get(obj);
        return id != null && idValueBasedContent.containsKey(id);
    }

    @Override
    public boolean containsValue(Object obj) {
        return idValueBasedContent.containsValue(obj);
    }

    @Override
    public Set<java.util.Map.Entry<String, Object>> entrySet() {
        // Builds a new map with the names restored, so changes to the returned set do not reach
        // this object.
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<Integer, Object> entry : idValueBasedContent.entrySet()) {
            result.put(idToName(entry.getKey()), entry.getValue());
        }
        return result.entrySet();
    }

    @Override
    public Object get(Object key) {
        // Looking up an unseen name registers it and returns null.
        return idValueBasedContent.get(nameToId((String) key));
    }

    @Override
    public boolean isEmpty() {
        return idValueBasedContent.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        Set<String> result = new HashSet<String>();
        for (Map.Entry<Integer, Object> entry : idValueBasedContent.entrySet()) {
            result.add(idToName(entry.getKey()));
        }
        return result;
    }

    @Override
    public Object put(String key, Object value) {
        if (idValueBasedContent == null) {
            idValueBasedContent = new HashMap<Integer, Object>();
        }
        return idValueBasedContent.put(nameToId(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
            idValueBasedContent.put(nameToId(entry.getKey()), entry.getValue());
        }
    }

    @Override
    public Object remove(Object key) {
        return idValueBasedContent.remove(nameToId((String) key));
    }

    @Override
    public int size() {
        return idValueBasedContent.size();
    }

    @Override
    public Collection<Object> values() {
        // Returns the HashMap's live values view, so removing through it changes this object's
        // content.
        return idValueBasedContent.values();
    }


}

/*
 * Holds a multiset as an ordered list of element values, with a result set or a deferred URI as
 * other possible contents. Elements arrive through set, add or decode, and every path except
 * decode and clear marks the value not null. getString, toString and toJSON read the elements
 * back, and a deferred URI takes precedence in both string forms. encode and decode write and read
 * the count followed by each element in list order, building new elements from the element type of
 * the MultisetType.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.json.java.JSONArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * The Multiset value holds a multiset instance.
 */

public class MultisetValue extends Value implements ICollection {

    static final long serialVersionUID = 1L;

    private static final String COMMA_SPACE = ", ";
    private static final String CLOSE_BRACKET = "]";
    private static final String OPEN_BRACKET = "[";

    /**
     * Element order is kept and duplicates are allowed; size, isEmpty, containsKey and iterator
     * look only at this list, never at the result set.
     */
    private List<IValue> elements = new ArrayList<IValue>();

    /**
     * Only getObject returns this; copyFrom does not copy it and encode does not write it.
     */
    private ResultSet resultSet;
    
    private String deferredUri;

    MultisetValue(MultisetType dType) {
        super(dType);
    }

    @Override
    public void set(Collection<IValue> aCollection) {
        elements.clear();
        elements.addAll(aCollection);
        this.setNotNull();
    }

    @Override
    public void set(IValue v) throws XQERuntimeException {
        // The argument must be a MultisetValue or the cast throws ClassCastException; the same
        // element objects are added, so both lists hold the same element instances.
        elements.clear();
        elements.addAll(((MultisetValue) v).elements);
        this.setNotNull();
    }

    public void setDeferredURI(String aUri) {
    	// The URI takes the place of the elements in the string form
    	deferredUri = aUri;
    	setNotNull();
    }
    
    public void add(IValue element) {
        elements.add(element);
        this.setNotNull();
    }

    public void set(ResultSet aResultSet) {
        resultSet = aResultSet;
        this.setNotNull();
    }

    @Override
    public int size() {
        return elements.size();
    }

    public MultisetValue getSet() {
        return new MultisetValue((MultisetType) this.dataType);
    }

    public IValue getElement() {
        return null;
    }

    /**
     * @see IValue#getObject()
     */
    @Override
    public Object getObject() {
        if (this.isNull()) {
            return null;
        }
        return resultSet;
    }

    @Override
    public String getString() {
    	if (deferredUri != null) {
    		return deferredUri;
    	}
    	
        // An empty list gives null rather than "[]"; for two elements whose toString are "a" and
        // "b" the result is "[a, b]".
        if (isNull() || elements.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(OPEN_BRACKET);
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                builder.append(COMMA_SPACE);
            }

            builder.append(elements.get(i).toString());
        }
        builder.append(CLOSE_BRACKET);
        return builder.toString();
    }

    @Override
    public boolean containsKey(Object iValue) {
        return elements.contains(iValue);
    }

    public void clear() {
        elements.clear();
    }

    public MultisetValue union(boolean distinct, MultisetValue set) {
        throw new UnsupportedOperationException();
    }

    public MultisetValue except(boolean distinct, MultisetValue set) {
        throw new UnsupportedOperationException();
    }

    public MultisetValue intersect(boolean distinct, MultisetValue set) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public boolean isASet() {
        return false;
    }

    public BooleanValue sqlCompareTo(Object pObject) {
        return BooleanValue.FALSE;
    }

    @Override
    public int compareTo(Object pObject) {
        Value b = (Value) pObject;

        // Only nullness orders values: null sorts below non-null, and any two non-null multisets
        // compare as 0 whatever their elements.
        if (this.isNull() && b.isNull()) {
            return 0;
        } else if (!this.isNull() && b.isNull()) {
            return 1;
        } else if (this.isNull() && !b.isNull()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object pObject) {
        return this.compareTo(pObject) == 0;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, which treats all non-null multisets as
        // equal.
        return 0;
    }

    @Override
    public Object copy() {
        MultisetValue v = new MultisetValue((MultisetType) this.dataType);
        v.copyFrom(this);
        return v;
    }

    @Override
    public void copyFrom(IValue iValue) throws XQERuntimeException {
        MultisetValue pValue = (MultisetValue) iValue;
        // A null source makes this value null but leaves its own elements and deferred URI in
        // place.
        if (pValue.isNull()) {
            this.setNull();
            return;
        }

        // The copy gets its own element list, so a later add on either one is not seen by the other.
        // The result set is not copied.
        elements = new ArrayList<IValue>(pValue.elements);
        deferredUri = pValue.deferredUri;
        this.setNotNull();
    }

    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException {
        int size = iStream.readInt();
        IDataType dType = ((MultisetType)dataType).getElementType();
        // Grow the element list so that every encoded element has a target
        if (elements.size() == 0 || elements.size() < size) {
        	for (int i = elements.size(); i < size; i++) {
                Value value= (Value)dType.createValue();
                elements.add(value);            		
        	}
        }
 
        // Surplus elements are dropped, so a list of 5 decoded with size 3 keeps only its first 3.
        if (elements.size() > size) {
            elements.subList(size, elements.size()).clear();
        }
        for (int i = 0; i < size; i++) {
            ((IEncodable)elements.get(i)).decode(context, iStream);
        }
    }

    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException {
        // The count comes first because decode reads it to size the list before reading any
        // element; each element must implement IEncodable or the cast fails.
        oStream.writeInt(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            ((IEncodable)elements.get(i)).encode(context, oStream);
        }
    }

    @Override
    public boolean exactlyEquivalent(Value otherValue) {
        return false;
    }

    @Override
    public Iterator<IValue> iterator() {
        return elements.iterator();
    }

    @Override
    public String toString() {
    	if (deferredUri != null) {
    		return deferredUri;
    	}
    	
    	return getString();
    }

    @Override
    public Object toJSON() {

        // Each element adds its own JSON form in list order; the deferred URI and result set are
        // left out, and an empty list gives an empty array.
        JSONArray jArray = new JSONArray();

        Iterator<IValue> elemIt= elements.iterator();
        while (elemIt.hasNext()) {
            IValue value = elemIt.next();
            jArray.add(value.toJSON());
        }

        return jArray;
    }

    @Override
    public void persistAttributes(XQEPersistContext ctx) {
        super.persistAttributes(ctx);
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node) {
    }
}

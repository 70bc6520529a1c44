package com.ibm.norbevia.aurora.core.util;
import com.ibm.cognos.aurora.core.util.Dictionary;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.IXMLEncodable;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * PropertyContainer contains a set of name-value pairs. When a property value
 * needs to be returned, the IProperty decoratee is expected to call the
 * get(String) method on this class. When a property is set on the IProperty
 * decoratee, it should be delegated to operate on this object by calling the
 * set(String, IValue) method.
 */
public final class PropertyContainer implements IXMLEncodable, IBinaryEncodable {
	// -- Collections ----
	private final Map<String, IValue> mNameToValue;

	// -- Application state ----
	private Set<String> mMaskedProps = null;

	// -- Lifecyle ----
	/**
	 * Constructor
	 */
	public PropertyContainer() {
		mNameToValue = new LinkedHashMap<String, IValue>();
	}

	/**
	 * Copy Constructor
	 *
	 * @param container
	 */
	public PropertyContainer(PropertyContainer container) {
		// Copies the map but not the masked-property set, so a copy prints masked values in full.
		mNameToValue = new LinkedHashMap<String, IValue>(container.mNameToValue);
	}

	/**
	 * Constructor
	 *
	 * @param map
	 */
	public PropertyContainer(Map<String, IValue> map) {
		mNameToValue = new LinkedHashMap<String, IValue>(map);
	}

	// -- Operations ----
	/**
	 * Marks a property as masked. The value of a masked property is replaced
	 * by four asterisks in the output of toString.
	 */
	public void maskProperty(String propName) {
		// The set is created lazily, so it stays null until the first property is masked.
		if (null == mMaskedProps) {
			mMaskedProps = new HashSet<String>();
		}
		mMaskedProps.add(propName);
	}

	/**
	 * Tests whether this map is empty
	 *
	 * @return boolean true if empty
	 */
	public boolean isEmpty() {
		return mNameToValue.isEmpty();
	}

	/**
	 * Gets the number of entries in this map
	 *
	 * @return int number of entries
	 */
	public int size() {
		return mNameToValue.size();
	}

	/**
	 * Tests whether the named value is present in this container
	 *
	 * @return boolean true if the named value is contained
	 */
	public boolean contains(String propName) {
		return mNameToValue.containsKey(propName);
	}

	/**
	 * Gets an array of the names of the properties contained in this object.
	 *
	 * @return String[] the names of the properties contained in this object
	 */
	public String[] getPropertyNames() {
		return mNameToValue.keySet().toArray(new String[0]);
	}

	/**
	 * Gets the property value for {@code propName}.
	 *
	 * @param propName
	 *            property name
	 * @return IValue the property value
	 */
	public IValue get(String propName) {
		return mNameToValue.get(propName);
	}

	/**
	 * Adds the property value to this container.
	 *
	 * @param propName
	 *            property name
	 * @param propValue
	 *            property value
	 */
	public void set(String propName, IValue propValue) {
		mNameToValue.put(propName, propValue);
	}

	/**
	 * Removes the named property from this container.
	 *
	 * @param propName
	 *            property name
	 * @return boolean true if the property existed and was removed
	 */
	public boolean remove(String propName) {
		return null != mNameToValue.remove(propName);
	}

	/**
	 * Encodes the PropertyContainer to a binary stream.
	 *
	 * @param out
	 *            output to stream the binary
	 * @param ctx
	 * @throws IOException
	 */
	public void encodeBinary(DataOutput out, EncoderContext ctx)
			throws IOException {
		// Peeked rather than taken from the context, so the same list applies to every container
		// encoded under that context.
		@SuppressWarnings("unchecked")
		List<String> suppressedProps = (List<String>) ctx.peekUnchecked("suppressedProps");

		@SuppressWarnings("unchecked")
		Dictionary<String> keyDict = (Dictionary<String>) ctx.getUnchecked("keyDictionary");

		// The count includes suppressed properties, because they are still written, each with a
		// null string value.
		out.writeInt(mNameToValue.size());

		for (Map.Entry<String, IValue> e : mNameToValue.entrySet()) {
			if (null != keyDict) {
				// First check to see if this key has been used already
				int strId = keyDict.insert(e.getKey());

				// The id is written as a short, so dictionary ids above 32767 would not read back
				// the same. An id of -1 means the key is new and its text follows inline.
				out.writeShort(strId);
				if (-1 == strId) {
 					EncodeUtil.writeString(out, e.getKey());
				}
			} else {
				EncodeUtil.writeString(out, e.getKey());
			}

			// A suppressed property keeps its key but its value is replaced with a null string, so
			// the decoder still reads one value per entry.
			if (null != suppressedProps &&
					suppressedProps.contains(e.getKey())) {
				ValueFactory.encodeBinary(out, ctx, ValueFactory.createString(null));
				continue;
			}

			ValueFactory.encodeBinary(out, ctx, e.getValue());
		}
	}

	/**
	 * Decodes the PropertyContainer from a binary stream.
	 *
	 * @param in
	 *            input to read from stream
	 * @param ctx
	 * @throws IOException
	 */
	public void decodeBinary(DataInput in, EncoderContext ctx)
			throws IOException {
		@SuppressWarnings("unchecked")
		Dictionary<String> keyDict = (Dictionary<String>) ctx.getUnchecked("keyDictionary");

		// Decoding replaces the current contents instead of merging into them.
		mNameToValue.clear();

		int n = in.readInt();
		for (int i = 0; i < n; ++i) {
			String key = null;
			if (null != keyDict) {
				// First check to see if this key has been used already
				int strId = in.readShort();
				if (strId == -1) {
					key = EncodeUtil.readString(in);
					// The decoder inserts keys in the same order as the encoder, so both
					// dictionaries assign the same ids to the same keys.
					keyDict.insert(key);
				} else {
					key = keyDict.lookup(strId);
				}
			} else {
				key = EncodeUtil.readString(in);
			}

			IValue value = ValueFactory.decodeBinary(in, ctx);
			mNameToValue.put(key, value);
		}
	}

	@Override
	public void encodeElement(Element elem, EncoderContext ctx) {
		@SuppressWarnings("unchecked")
		List<String> suppressedProps = (List<String>) ctx.peekUnchecked("suppressedProps");

		for (Map.Entry<String, IValue> e : mNameToValue.entrySet()) {
			if (null != suppressedProps &&
					suppressedProps.contains(e.getKey())) {
				// Unlike the binary form, XML omits suppressed properties entirely, so they are
				// missing after an XML round trip.
				continue;
			}

			Element entryElem = elem.addElement("entry");

			entryElem.addElement("key").setText(e.getKey());
			ValueFactory.encodeElement(entryElem.addElement("value"), ctx,
					e.getValue());
		}
	}

	@Override
	public void decodeElement(Element elem, EncoderContext ctx) {
		mNameToValue.clear();

		for (Element entryElem : (List<Element>) elem.elements()) {
			// A child element without a key yields a null key.
			String key = entryElem.elementText("key");

			IValue value = ValueFactory.decodeElement(
					entryElem.element("value"), ctx);
			mNameToValue.put(key, value);
		}
	}

	/**
	 * Overrides Object.toString()
	 *
	 * @return String the formatted string. Names and value pairs are separated
	 *         by an equals sign, while pairs are separated by commas and spaces
	 *         and the entire collection of pairs is enclosed in curly braces.
	 *         Values for property names contained within the masked property
	 *         set are hidden by being replaced by a series of four asterisks
	 */
	@Override
	public String toString() {
		if (isEmpty()) {
			return "{}";
		}

		// Assumes about 28 characters per entry; for example, 3 entries start with a capacity of
		// 84.
		StringBuilder sb = new StringBuilder(size() * 28);
		sb.append('{');

		for (Iterator<Map.Entry<String, IValue>> iterator = mNameToValue.entrySet()
				.iterator(); iterator.hasNext();) {
			Map.Entry<String, IValue> entry = iterator.next();

			String propName = entry.getKey();
			IValue propVal = entry.getValue();

			sb.append(propName);
			sb.append('=');
			// Only the output is hidden; the stored value and the equality check are unaffected.
			if (null != mMaskedProps && mMaskedProps.contains(propName)) {
				sb.append("****");
			} else {
				sb.append(propVal);
			}

			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}

		sb.append('}');
		return sb.toString();
	}

	// -- Standard methods ----
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PropertyContainer)) {
			return false;
		}

		PropertyContainer other = (PropertyContainer) o;
		// Equality and hash code use the name/value map only; masked names do not count.
		return mNameToValue.equals(other.mNameToValue);
	}

	@Override
	public int hashCode() {
		return mNameToValue.hashCode();
	}
}

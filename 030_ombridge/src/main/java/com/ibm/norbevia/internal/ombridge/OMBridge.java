package com.ibm.norbevia.internal.ombridge;

import com.ibm.norbevia.internal.ombridge.schema.ArrayType;
import com.ibm.norbevia.internal.ombridge.schema.EnumType;
import com.ibm.norbevia.internal.ombridge.schema.PrimitiveType;
import com.ibm.norbevia.internal.ombridge.schema.Property;
import com.ibm.norbevia.internal.ombridge.schema.Schema;
import com.ibm.norbevia.internal.ombridge.schema.StructType;
import com.ibm.norbevia.internal.ombridge.schema.Type;
import com.ibm.norbevia.internal.ombridge.schema.TypeLibrary;
import com.ibm.norbevia.internal.ombridge.schema.XSD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Bridges OM XML documents
 */
public class OMBridge {
	private static final Type UNKNOWN_TYPE = new PrimitiveType("unknown");

	private static final Namespace XSI_NS = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	private static final Namespace SOAPENC_NS = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");

	private static final QName XSI_TYPE = QName.get("type", XSI_NS);

	private static final QName ARRAY_TYPE = QName.get("arrayType", SOAPENC_NS);

	private static final QName SOAPENC_ARRAY = QName.get("Array", SOAPENC_NS);

	private TypeLibrary dstLib;

	private TypeLibrary srcLib;

	private QName biBusHeader;

	/**
	 * Pairs of {source URI, target URI}; null when all shared schemas use the same namespace.
	 */
	private ArrayList<String[]> nsRemap = null;

	/**
	 * Creates a bridge between two specified type libraries.
	 *
	 * @param src
	 *            The source type library
	 * @param dst
	 *            The target type library
	 */
	public OMBridge(TypeLibrary src, TypeLibrary dst) {
		srcLib = src;
		dstLib = dst;
		// The source library must contain a schema named "bus", otherwise this throws.
		biBusHeader = QName.get("biBusHeader", "bus", srcLib.getSchemaByName("bus").getNamespace());

		buildNsRemap();
	}

	/**
	 * @return The target type library
	 */
	public TypeLibrary getTargetLibrary() {
		return dstLib;
	}

	/**
	 * @return The source type library
	 */
	public TypeLibrary getSourceLibrary() {
		return srcLib;
	}

	/**
	 * Builds a namespace remap for schemas whose namespace differs between
	 * the source and target type libraries.
	 */
	private void buildNsRemap() {
		for (Schema srcSchema : srcLib.schemas()) {
			Schema dstSchema = dstLib.getSchemaByName(srcSchema.getName());
			if (dstSchema == null) {
				continue;
			}

			String srcNS = srcSchema.getNamespace();
			String dstNS = dstSchema.getNamespace();
			if (!srcNS.equals(dstNS)) {
				if (nsRemap == null) {
					nsRemap = new ArrayList<String[]>();
				}
				nsRemap.add(new String[] { srcNS, dstNS });
			}
		}
	}

	/**
	 * Bridges the specified document
	 *
	 * @param doc
	 *            The document to bridge
	 */
	public void bridge(Document doc) {
		Element root = doc.getRootElement();
		if (!root.getName().equals("Envelope")) {
			return;
		}

		Context ctx = new Context();

		Element header = root.element("Header");
		if (header != null) {
			for (Element el : (java.util.List<Element>) header.elements()) {
				if (el.getQName().equals(biBusHeader)) {
					// Process biBusHeader
					Schema sch = srcLib.getSchemaByName("bus");
					bridgeElement(el, sch.getType(biBusHeader.getName()), ctx);
				} else {
					bridgeElement(el, null, ctx);
				}
			}
		}

		// Every element is judged before the discards are detached, so removing nodes never
		// disturbs the walk.
		bridgeElement(root.element("Body"), null, ctx);

		ctx.cleanUp(dstLib);

		// Namespaces are rewritten last, because type lookups during bridging go by source
		// namespaces.
		fixNamespaces(doc);
	}

	private void fixNamespaces(Document doc) {
		if (nsRemap != null) {
			for (String[] entry : nsRemap) {
				NamespaceChanger.change(doc, entry[0], entry[1]);
			}
		}
	}

	/**
	 * Bridges the element. If the source type is know bridge using the
	 * knowledge of the structure. Otherwise bridge using the element's XSI type
	 * attribute
	 *
	 * @param el
	 *            The element to bridge
	 * @param srcType
	 *            Source type, special cased for biBusHeader
	 * @param ctx
	 *            Bridge context
	 */
	void bridgeElement(Element el, Type srcType, Context ctx) {
		if (el == null) {
			return;
		}

		if (srcType == null) {
			srcType = parseType(el);
			// An xsi:type naming a type not in the source library is handled as untyped, and only
			// its children are bridged.
			if (srcType == UNKNOWN_TYPE) {
				srcType = null;
			}
		}

		Type dstType = null;
		if (srcType != null) {
			dstType = mapType(srcType);
			if (dstType == null) {
				ctx.discard(el);
			} else {
				// Convert
				bridgeType(el, srcType, dstType, ctx);
			}
		} else {
			// Source and target types unknown, bridge the children
			for (Element child : (java.util.List<Element>) el.elements()) {
				bridgeElement(child, null, ctx);
			}
		}
	}

	/**
	 * Bridges an element of struct type
	 *
	 * @param el
	 *            Element to bridge
	 * @param srcType
	 *            Source type
	 * @param dstType
	 *            Target Type
	 * @param ctx
	 *            Bridge context
	 */
	void bridgeStruct(Element el, StructType srcType, StructType dstType, Context ctx) {
		for (Element child : (java.util.List<Element>) el.elements()) {
			String name = child.getName();

			Property srcProp = getProperty(srcType, name);
			if (srcProp == null) {
				// Not in source type
				ctx.discard(child);
				continue;
			}

			Property dstProp = getProperty(dstType, name);
			if (dstProp == null) {
				// Not in target type
				ctx.discard(child);
				continue;
			}

			// Compares the declared kinds so an array never maps to a struct or the reverse.
			if (srcProp.type().kind() != dstProp.type().kind()) {
				// Can't grow array to struct or vice-versa.
				ctx.discard(child);
				continue;
			}

			Type srcPropType = getActualPropertyType(child, srcProp);

			if (srcPropType == null) {
				// Can't determine type or not compatible with referenced type
				ctx.discard(child);
				continue;
			}

			Type dstPropType = dstProp.type();
			// Identity check: the element carried an xsi:type naming a subtype of the declared
			// property type.
			if (srcProp.type() != srcPropType) {
				// Different but compatible derived type
				// Map to Target schema anyway
				dstPropType = mapType(srcPropType);
				if (dstPropType == null) {
					// But type didn't exist in target schema
					ctx.discard(child);
					continue;
				}
			}

			bridgeType(child, srcPropType, dstPropType, ctx);
		}
	}

	/**
	 * Figures out the actual type of a property
	 *
	 * @param el
	 *            Element
	 * @param prop
	 *            Property
	 * @return The property type of <i>null</i> if the type can't be determined
	 *         or it isn't in the type's derivation chain
	 */
	private Type getActualPropertyType(Element el, Property prop) {
		Type propType = prop.type();

		if (!propType.hasDerived()) {
			return propType;
		}
		Type actualPropType = parseType(el);
		// An xsi:type that can't be found drops the element; no xsi:type falls back to the
		// declared type.
		if (actualPropType == UNKNOWN_TYPE) {
			return null;
		} else if (actualPropType == null) {
			return propType;
		} else {
			if (actualPropType.isSubclassOf(propType)) {
				return actualPropType;
			} else {
				return null;
			}
		}
	}

	/**
	 * Searches for a property in this type or a base type
	 *
	 * @param t
	 *            The type to check
	 * @param name
	 *            Name of the property
	 * @return The Property or <i>null</i> if not found
	 */
	Property getProperty(StructType t, String name) {
		while (t != null) {
			Property result = t.property(name);
			if (result != null) {
				return result;
			} else {
				// The cast assumes every base of a struct is a struct.
				t = (StructType) t.baseType();
			}
		}
		return null;
	}

	/**
	 * Bridges an element of type array
	 *
	 * @param el
	 *            Element to bridge
	 * @param srcType
	 *            Source type
	 * @param dstType
	 *            Target type
	 * @param ctx
	 *            Bridge context
	 */
	void bridgeArray(Element el, ArrayType srcType, ArrayType dstType, Context ctx) {
		Type srcItemType = srcType.itemType();
		Type dstItemType = mapType(srcItemType);
		if (dstItemType == null) {
			ctx.discard(el);
			return;
		}

		// Check if we have to guess the source&target item type for every child
		boolean parseType = srcItemType.hasDerived();

		for (Element child : (java.util.List<Element>) el.elements()) {
			if (parseType) {
				srcItemType = parseType(child);
				if (srcItemType == UNKNOWN_TYPE) {
					ctx.discard(child);
					continue;
				} else if (srcItemType == null) {
					srcItemType = srcType.itemType();
				}

				dstItemType = mapType(srcItemType);
			}

			if (dstItemType == null) {
				ctx.discard(child);
				continue;
			}

			bridgeType(child, srcItemType, dstItemType, ctx);
		}
	}

	/**
	 * Maps source type to target type. For instance, if X from schema A needs
	 * to be mapped to Y from schema B, this method looks for a Y in schema B
	 *
	 * @param t
	 *            Source type to map
	 * @return Target type. Can return null if the source type can't be mapped.
	 */
	Type mapType(Type t) {
		// XML Schema built-in types are the same in both libraries and pass through unmapped.
		if (t.schema() == XSD.instance) {
			return t;
		}

		String schemaName = t.schema().getName();
		Schema dstSchema = dstLib.getSchemaByName(schemaName);
		if (dstSchema == null) {
			return null;
		}

		Type result = dstSchema.getType(t.name());

		// Array types missing from the target schema are built from the
		// mapped item type
		if (result == null && t.kind() == Type.Kind.array) {
			Type itemType = mapType(((ArrayType) t).itemType());
			if (itemType != null) {
				// The built array type exists only for this call and is not added to the target
				// schema.
				result = new ArrayType(t.name());
				((ArrayType) result).setSchema(dstSchema);
				((ArrayType) result).setItemType(itemType);
			}
		}
		return result;
	}

	/**
	 * Bridges an element of type enum
	 *
	 * @param el
	 *            Element to bridge
	 * @param srcType
	 *            Source type
	 * @param dstType
	 *            Target type
	 * @param ctx
	 *            Bridge context
	 */
	void bridgeEnum(Element el, EnumType srcType, EnumType dstType, Context ctx) {
		String value = el.getTextTrim();
		if (!dstType.contains(value)) {

			// Looks from the top for the closest enclosing array; i - 1 is the array item just
			// under it. The array at offset 0 would give -1 and a bad index, but an enum element
			// always sits above it.
			for (int i = 0; i < ctx.size(); i++) {
				Context.Entry entry = ctx.top(i);

				// Inside an array, discard just the array item
				if (entry.type.kind() == Type.Kind.array) {
					ctx.discard(ctx.top(i - 1).el);
					return;
				}
			}

			// Outside any array, the outermost element on the stack is dropped, i.e. the whole
			// top-level value holding the bad enum.
			ctx.discard(ctx.top(ctx.size() - 1).el);
		}
	}

	/**
	 * Bridges an element whose the types are known
	 *
	 * @param el
	 *            The element to bridge
	 * @param srcType
	 *            The source type
	 * @param dstType
	 *            The target type
	 * @param ctx
	 *            The bridge context
	 */
	void bridgeType(Element el, Type srcType, Type dstType, Context ctx) {
		if (srcType.kind() != dstType.kind()) {
			// Source and target expect different types, remove XML node
			ctx.discard(el);
			return;
		}

		// Pushed before the element's children are bridged so that bridgeEnum can find the
		// enclosing elements.
		ctx.push(el, dstType);

		switch (dstType.kind()) {
		case array:
			bridgeArray(el, (ArrayType) srcType, (ArrayType) dstType, ctx);
			break;

		case struct:
			bridgeStruct(el, (StructType) srcType, (StructType) dstType, ctx);
			break;

		case enumeration:
			bridgeEnum(el, (EnumType) srcType, (EnumType) dstType, ctx);
			break;

		case primitive:
			// No validation needed
			break;

		default:
			// Impossible.
			throw new IllegalStateException("unrecognized type: " + srcType.kind());

		}

		ctx.pop();
	}

	/**
	 * Parses the type of the element. It may be dependent on self-description
	 * or the type library
	 *
	 * @param el
	 *            The element to parse the type of
	 * @return Type of the element. Returns UNKNOWN if the type couldn't be
	 *         found, otherwise returns the Type or null
	 */
	Type parseType(Element el) {
		String value = el.attributeValue(XSI_TYPE);
		QName typeQName = parseQName(el, value, false);
		if (typeQName == null) {
			return null;
		}

		boolean isArray = false;
		if (typeQName.equals(SOAPENC_ARRAY)) {
			value = el.attributeValue(ARRAY_TYPE);
			typeQName = parseQName(el, value, true);
			if (typeQName == null) {
				return null;
			}
			isArray = true;
		}

		Schema schema = srcLib.getSchemaByNamespace(typeQName.getNamespaceURI());
		if (schema == null) {
			return null;
		}

		String typeName = typeQName.getName();

		Type result = null;
		if (isArray) {
			// "soap-enc:arrayType" "ns:Foo[3]" looks up "FooArray" first, then builds an array of
			// "Foo".
			result = schema.getType(typeName + "Array");
			if (result != null) {
				return result;
			}

			result = schema.getType(typeName);
			if (result != null) {
				ArrayType atype = new ArrayType(typeName + "Array");
				atype.setSchema(schema);
				atype.setItemType(result);
				return atype;
			}
		} else {
			result = schema.getType(typeName);
		}
		return result == null ? UNKNOWN_TYPE : result;
	}

	/**
	 * Parses an attribute and returns the QName. This will be used to reference
	 * the type in the schemas
	 *
	 * @param context
	 *            Element context to use namespace
	 * @param s
	 *            String to parse
	 * @param isArray
	 *            Set to <code>true</code> to parse arrays
	 * @return QName or <code>null</code> on error
	 */
	static QName parseQName(Element context, String s, boolean isArray) {
		if (s == null || s.length() == 0) {
			return null;
		}

		int separator = s.indexOf(':');
		if (separator == -1) {
			return null;
		}

		String prefix = s.substring(0, separator);
		s = s.substring(separator + 1);

		Namespace ns = context.getNamespaceForPrefix(prefix);
		if (ns == null) {
			return null;
		}

		if (isArray) {
			// Strip the array dimensions
			separator = s.indexOf('[');
			if (separator == -1) {
				return null;
			}
			s = s.substring(0, separator);
		}

		return QName.get(s, ns);
	}

	/**
	 * Bridge context. Keeps track of the bridging elements
	 */
	static class Context {
		static class Entry {
			/**
			 * Element
			 */
			public Element el;

			/**
			 * Element type
			 */
			public Type type;
		}

		/**
		 * The discard list contains nodes that should be discarded at the end
		 * of the bridging process
		 */
		private Collection<Node> discard = new HashSet<Node>();

		/**
		 * A stack of processed elements
		 */
		private ArrayList<Entry> stack = new ArrayList<Entry>();

		/**
		 * Number of elements in stack
		 */
		private int size = 0;

		/**
		 * Cleans up after bridging process
		 *
		 * @param dstLib
		 *            Target type library
		 */
		public void cleanUp(TypeLibrary dstLib) {
			// Clean out the nodes that can't be bridged
			for (Node node : discard) {
				node.detach();
			}
		}

		/**
		 * Pushes an element and its type onto to the stack
		 *
		 * @param el
		 *            Element
		 * @param dstType
		 *            Type of element
		 */
		public void push(Element el, Type dstType) {
			if (size == stack.size()) {
				stack.add(new Entry());
			}
			Entry entry = stack.get(size);
			entry.el = el;
			entry.type = dstType;
			size++;
		}

		/**
		 * Pops an element and its type from the stack
		 *
		 * @return Element and type
		 */
		public Entry pop() {
			if (size == 0) {
				throw new IllegalStateException("Stcak underflow");
			}
			size--;
			return stack.get(size);
		}

		/**
		 * Returns the element and its type on the top of the stack
		 *
		 * @param offset
		 *            Offset from top
		 * @return Element/type
		 */
		public Entry top(int offset) {
			// Offset 0 is the top; offsets at or past size throw.
			return stack.get(size - (offset + 1));
		}

		/**
		 * Returns the size of the stack
		 *
		 * @return Stack size
		 */
		public int size() {
			return size;
		}

		/**
		 * Discards an element node
		 *
		 * @param n
		 *            The node to discard
		 */
		public void discard(Node n) {
			discard.add(n);
		}
	}
}

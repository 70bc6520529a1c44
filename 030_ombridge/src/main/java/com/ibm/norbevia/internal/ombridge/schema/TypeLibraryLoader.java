package com.ibm.norbevia.internal.ombridge.schema;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Builds a TypeLibrary from XML in two passes, so type references can point to any schema or type,
 * whatever its order in the document. An instance holds state between calls and is not meant for
 * concurrent loads.
 */
public class TypeLibraryLoader
{
    /**
     * Reused for every load; the features disabled in the constructor apply to each parse.
     */
    private SAXReader saxReader = new SAXReader();
    private TypeLibrary typeLib;
    private HashMap<String,Schema> schemasByPrefix = new HashMap<String,Schema>();
    
    public TypeLibraryLoader() {
        // Keep the parser from resolving external entities and DTDs.
        disableFeature("http://xml.org/sax/features/external-general-entities");
        disableFeature("http://xml.org/sax/features/external-parameter-entities");
        disableFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd");
    }
    
    private void disableFeature(String feature) {
        try {
            saxReader.setFeature(feature, false);
        } catch (SAXException e) {
            // The underlying parser does not support this feature; keep its default.
        }
    }
    
    /**
     * Construct a type library, given a parsed XML document.
     * 
     * @param doc XML document
     * 
     * @returns the type library
     */
	public TypeLibrary load(Document doc) {
		// Prefixes from an earlier load would otherwise resolve references into the old library's
		// schemas.
		schemasByPrefix.clear();
		
		Element root = doc.getRootElement();
		String version = root.attributeValue("version");
		String build = root.attributeValue("build");
		
		typeLib = new TypeLibrary(version, build);
		
		// First pass only registers schemas, their empty types and the misc data; no reference is
		// resolved yet.
		for (Element el : elements(root)) {
			String name = el.getName();
			if ("schema".equals(name))
				createSchema(el);
			else if ("misc".equals(name)) {
				createMisc(el);
			}
		}
		
		// Second pass: every schema and type now exists, so base, item and property references can
		// be resolved across schemas.
		for (Element el : elements(root)) {
			String name = el.getName();
			if ("schema".equals(name))
				loadTypes(el);
		}
		
		return typeLib;
	}
	
	/**
	 * Construct a type library, given an XML file.
	 * 
	 * @param file XML file
	 * @returns the type library
	 * @throws DocumentException on XML syntax or parse failure
	 */
	public TypeLibrary load(File file) throws DocumentException {
		return load(saxReader.read(file));
	}
	
	/**
	 * Construct a type library, given a stream of XML.
	 * 
	 * @param is stream of XML
	 * @returns the type library
	 * @throws DocumentException on XML syntax or parse failure
	 */
	public TypeLibrary load(InputStream is) throws DocumentException {
		return load(saxReader.read(is));
	}
	

	/**
	 * Construct a type library, given a string of XML.
	 * 
	 * @param xml string of XML
	 * @returns the type library
	 * @throws DocumentException on XML syntax or parse failure
	 */
	public TypeLibrary load(String xml) throws DocumentException {
		return load(saxReader.read(new StringReader(xml)));
	}
	

	private void loadTypes(Element el)
	{
		String name = el.attributeValue("name");
		Schema schema = typeLib.getSchemaByName(name);
		
		for (Element e : elements(el)) {
			name = e.attributeValue("name");
			Type t = schema.getType(name);
			
			String base = e.attributeValue("base");
			if (base != null) {
				Type baseType = resolveType(base);
				t.setBaseType(baseType);
			}
			
			if (t instanceof ArrayType)
				loadArray(e, (ArrayType)t);
			else if (t instanceof StructType)
				loadStruct(e, (StructType)t);
			else if (t instanceof EnumType)
				loadEnum(e, (EnumType)t);
			else if (t instanceof PrimitiveType) {
				// Primitive types need no further loading.
			}
		}
	}
	

	private void loadEnum(Element el, EnumType t)
	{
		for (Element e : elements(el)) {
			t.addItem(e.attributeValue("name"));
		}
	}
	

	private void loadStruct(Element el, StructType t)
	{
		String ordered = el.attributeValue("ordered");
		if (ordered != null) 
			t.setOrdered(ordered.equals("true"));
		
		for (Element pe : elements(el)) {
			String name = pe.attributeValue("name");
			String type = pe.attributeValue("type");
			t.addProperty(name, resolveType(type), 0, 1);
		}
	}
	

	private void loadArray(Element el, ArrayType t)
	{
		String arrayType = el.attributeValue("arrayType");
		Type itemType = resolveType(arrayType);
		t.setItemType(itemType);
	}
	

	private Type resolveType(String type) 
	{
		int colonIndex = type.indexOf(':');
		// A reference needs the form prefix:name. Without a colon, indexOf returns -1 and
		// substring throws StringIndexOutOfBoundsException.
		String prefix = type.substring(0, colonIndex);
		Schema schema = schemasByPrefix.get(prefix);
		if (schema == null) throw new IllegalStateException("Unresolved type reference: " + type);
		
		String name = type.substring(colonIndex + 1);
		Type result = schema.getType(name);
		if (result == null) throw new IllegalStateException("Unresolved type reference: " + type);
		
		return result;
	}
	

	private void createSchema(Element el) 
	{
		String name = el.attributeValue("name");
		String prefix = el.attributeValue("prefix");
		
		Schema schema = null;
		
		// The "xsd" schema is the shared XSD.instance, so its types are added to that one object
		// on every load.
		if (name.equals("xsd"))
			schema = XSD.instance;
		else {
			String url = el.attributeValue("url");
			schema = new Schema(name, url);
		}
		
		// A repeated prefix replaces the earlier mapping, so later references resolve to the last
		// schema declared with it.
		schemasByPrefix.put(prefix, schema);
		typeLib.addSchema(schema);
		
		for (Element e : elements(el))
			schema.addType( createType(e) );
	}


	private List<Element> elements(Element e) 
	{
		return e.elements();
	}


	private Type createType(Element el) 
	{
		String name = el.attributeValue("name");
		String kind = el.getName();
		
		if (kind.equals("array"))
			return new ArrayType(name);

		if (kind.equals("enum")) 
			return new EnumType(name);

		if (kind.equals("struct"))
			return new StructType(name);

		if (kind.equals("primitive"))
			return new PrimitiveType(name);
		
		// Any child of a schema other than array, enum, struct or primitive stops the whole load.
		throw new IllegalStateException("Unexpected element: " + el.getPath());
	}
	
	private void createMisc(Element eMisc) {
		// Reads the user capability bit indexes and the passthrough items into the type library.
		
		if (eMisc == null)
			return;
		
		List<Node> lItems = eMisc.selectNodes("./enumeration[@name='userCapabilityEnum']/item");
		if (lItems != null && lItems.size() > 0) {
			UserCapabilityBitEncoder encoder = typeLib.getUserCapabilityBitEncoder();
			for (Node nItem : lItems) {
				Element eItem = (Element) nItem;
				String value = eItem.attributeValue("value");
				String bitIndex = eItem.attributeValue("bitIndex");
				
				// A missing or non-numeric bitIndex throws NumberFormatException here.
				encoder.addCapability(value, new Integer(bitIndex));
			}
		}
		
		lItems = eMisc.selectNodes("./passthrough/item");
		if (lItems != null && lItems.size() > 0) {
			Set<String> setPassthrough = typeLib.getPassthrough();
			for (Node nItem : lItems) {
				Element eItem = (Element) nItem;
				String value = eItem.getText();
				// Items with empty text are skipped, so no blank entry enters the passthrough set.
				if (value.length() == 0)
					continue;
				setPassthrough.add(value);
			}
		}
	}	
}

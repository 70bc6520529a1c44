/*
 * Turns an XML/A execute response held as a DOM document into an in-memory multidimensional result
 * set. The constructors run the setup steps in a fixed order: the cube is resolved first, then
 * axis property metadata (only when a connection is given), then the axis tuples and finally the
 * cell values. Tuples read the cube and the shared property name map, so both must be filled
 * before setupAxes runs. Cell values are parsed from their xsi:type, stored by column-major
 * ordinal and served by getCellValue(int). Most other IMDResultSet lookups throw
 * UnsupportedOperationException.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICell;
import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.IDrillThroughResultSet;
import com.ibm.cubeservices.mdx.api.IMDResultSet;
import com.ibm.cubeservices.mdx.api.IPropertyName;
import com.ibm.cubeservices.mdx.api.ITuple;
import com.ibm.cubeservices.mdx.api.PropertyNameClient;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.StringUtils;
import com.ibm.cubeservices.mdx.common.SyntaxException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLAMDResultSet implements IMDResultSet {

	Document doc = null;
    /**
     * Indexed by axis, then by tuple position on that axis. A trailing SlicerAxis is kept out of
     * this array and held in slicer instead.
     */
    ITuple[][] axes = null;
    ITuple slicer = null;
    /**
     * Sized to the product of the axis lengths by setupCells and indexed by the ordinal that
     * convertfromRowMajorOrdinal produces. Ordinals with no Cell element in the document stay
     * null.
     */
    Object[] cellValues = new String[0];
    XMLAConnection con;
    XMLACube cube;
    /**
     * Maps a hierarchy name to its own map from property child-node name to property name.
     * setupAxisInfo fills it and every XMLATuple receives it, so hierarchies with the same name on
     * different axes share one inner map.
     */
    HashMap propertyNameMap = new HashMap();
    IPropertyName[][] propertyNames = null;


    /**
     * With no connection the cube stays null and setupAxisInfo is not run. Tuples therefore get an
     * empty property name map, and propertyNames stays null.
     */
    public XMLAMDResultSet(Document doc) throws Exception {
        this.doc = doc;
        setupCubeName();
        setupAxes();
        setupCells();
    }

    public XMLAMDResultSet(Document doc, XMLAConnection connection) throws Exception {
        this.doc = doc;
        this.con = connection;
        this.setupCubeName();
        // Must run before setupAxes, because the tuples are built from propertyNameMap as it
        // stands at that moment.
        setupAxisInfo(); // sets property name map
        setupAxes();
        setupCells();
    }

    public void setConnection(XMLAConnection connection) {
        this.con = connection;
    }

    /**
     * Resets cellValues to an empty array rather than null, so getNumCells returns 0 after
     * closing.
     */
    public void close() throws MDXException {
        axes = null;
        cellValues = new String[0];
		doc = null;
		slicer = null;
    }

	public IDrillThroughResultSet drillThrough(long cellOrdinal) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public IDrillThroughResultSet drillThrough(long cellOrdinal, long maxRows) throws MDXException {
		throw new UnsupportedOperationException();
	}

	public IDrillThroughResultSet drillThrough(long cellOrdinal, long maxRows, String returnClause) throws MDXException {
		throw new UnsupportedOperationException();
	}

    private void setupCubeName() throws MDXException {
        NodeList cubes = doc.getElementsByTagName("Cube");
        if (cubes != null && cubes.getLength() > 0) {
            // Reads the text of the first grandchild of the first Cube element. A cube object is
            // built only when a connection is already set, which is true in the two-argument
            // constructor.
            String cubeName = cubes.item(0).getFirstChild().getFirstChild().getNodeValue();
            if (con != null)
                this.cube = new XMLACube(this.con, cubeName);
        }
    }

    private void setupAxes() throws MDXException {
        NodeList axes = doc.getElementsByTagName("Axis");
        int numAxes = axes.getLength();
        // check to see if we have a slicer axis
        if (numAxes > 0) {
            // Only the last Axis element is checked for the SlicerAxis name. When it matches it is
            // dropped from the count, and only the first tuple of its axis is kept.
            int slicerIndex = numAxes - 1;
            NamedNodeMap slicerAttrs = axes.item(slicerIndex).getAttributes();
            Node slicerAxisNode = slicerAttrs.getNamedItem("name");
            if (slicerAxisNode != null && slicerAxisNode.getTextContent().equals("SlicerAxis")) {
                numAxes--;
                ITuple[] slicerAxis;
                slicerAxis = setupAxis(axes.item(slicerIndex));
                this.slicer = slicerAxis[0];
            }
        }
        // numAxes may have changed, create a new axes array
        this.axes = new XMLATuple[numAxes][];
        int i = 0;
        while (i < numAxes) {
            // Because the slicer is always last, indexes 0 to numAxes-1 still address the query
            // axes in document order.
            Node currentAxis = axes.item(i);
            this.axes[i] = setupAxis(currentAxis);
            i++;
        }
        return;
    }

    private ITuple[] setupAxis(Node currentAxis) throws MDXException {
        NodeList tuples = currentAxis.getChildNodes();
        // Only enforced when assertions are enabled. Otherwise the first child is taken as the
        // Tuples element regardless of how many children there are.
        assert(tuples.getLength() == 1);
        // handle <Tuples>
        tuples = tuples.item(0).getChildNodes();
        int numTuples = tuples.getLength();
        ITuple[] axis = new XMLATuple[numTuples];
        int j = 0;
        while (j < numTuples) {
            Node currentTuple = tuples.item(j);
            NodeList members = currentTuple.getChildNodes();
            // Each Tuple child's member nodes are passed with the cube and the shared map.
            // Whitespace text nodes under Tuples would be counted as tuples too.
            axis[j] = new XMLATuple(members, this.cube, propertyNameMap);
            j++;
        }
        return axis;
    }


    public ITuple[][] getAxes() throws MDXException {
        if (this.axes == null) {
            this.setupAxes();
        }
        return this.axes;
    }

    public ICell getCell(int ordinal) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public ICell getCell(int[] location) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public ICell getCellByRowMajorOrdinal(int rowMajorOrdinal) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public ICell[] getCellSet(int startOrdinal, int endOrdinal) throws MDXException {
        throw new UnsupportedOperationException();
    }
	
	/**
	 * Splits the ordinal into per-axis coordinates with axis 0 varying fastest, then recombines
	 * them with the last axis varying fastest. For example, with axes of length 3 and 2, ordinal 4
	 * gives location {1,1}, and then 1*2+1 = 3.
	 */
	private int convertfromRowMajorOrdinal (int rowMajorOrdinal) {
		// To convert from rowMajor to colMajor ordinal, first convert rowMajorOrdinal to a location
		// as if rowMajorOrdinal was a rowMajorOrdinal
		int[] location = new int[this.axes.length];
		if (location.length > 0) {
			int i;
			for (i = 0; i < this.axes.length - 1; i++)
				if (this.axes[i].length > 0) {
					location[i] = rowMajorOrdinal % this.axes[i].length;
					rowMajorOrdinal /= this.axes[i].length;
				}
			// Whatever quotient remains becomes the last coordinate without a modulo.
			location[this.axes.length - 1] = rowMajorOrdinal;

			// then convert the location to a columnMajor ordinal
			int ordinal = location[0];
			for (i = 1; i < location.length; i++) {
				ordinal *= this.axes[i].length;
				ordinal += location[i];
			}
			return ordinal;
		}
		// With no axes, every cell maps to ordinal 0.
		return 0;
	}

    private void setupCells() throws Exception {
        NodeList cells = doc.getElementsByTagName("Cell");
        int numCells = cells.getLength();

        // Starts at 1, so a result with no axes still gets one cell slot.
        int totalCells = 1;
        for (int i = 0; i < this.axes.length; i++) {
            totalCells *= this.axes[i].length;
        }
        cellValues = new Object[totalCells];
        int i = 0;
        while (i < numCells) {
            Node currentCell = cells.item(i);
            NamedNodeMap attributes = currentCell.getAttributes();
            Node cellOrdinal = attributes.getNamedItem("CellOrdinal");
			// CellOrdinal in the XML is row-major. It must be an integer string, or
			// Integer.valueOf throws NumberFormatException out of the constructor.
			int rowMajorOrdinal = Integer.valueOf(cellOrdinal.getNodeValue());
			int columnMajorOrdinal = convertfromRowMajorOrdinal(rowMajorOrdinal);
            NodeList cellChildren = currentCell.getChildNodes();
            int childIdx = 0;
            while (childIdx < cellChildren.getLength()) {
                Node currentProperty = cellChildren.item(childIdx);
                // Only the first Value child is used, because of the break below. Other children
                // such as FmtValue are passed over.
                if (currentProperty.getLocalName().equalsIgnoreCase("Value")) {
                    Node value = currentProperty.getFirstChild();

                    // A Value without a child node is an empty cell, not an error,
                    // so it is stored as "".
                    if (value == null) {
						cellValues[columnMajorOrdinal] = "";
                    } else if (value.getNodeType() == Node.TEXT_NODE) {
                        NamedNodeMap currentPropertyAttrs = currentProperty.getAttributes();
                        // The cell's type is read from the literal xsi:type attribute, so the
                        // parse below depends on that exact prefix.
                        Node type = currentPropertyAttrs.getNamedItem("xsi:type");
						cellValues[columnMajorOrdinal] = getCellValue(type.getTextContent(),
								currentProperty.getTextContent());
                    } else if (value.getNodeType() == Node.ELEMENT_NODE &&
                               value.getLocalName().equals("Error")) {                        
                        cellValues[columnMajorOrdinal] = "#ERR";
                    }
                    break;
                }
                // value is a child of property, so don't increment until
                // we can get to the next property
                childIdx++;
            }
            i++;
        }
    }

    /**
     * The ordinal is column-major as built in setupCells. An out-of-range ordinal throws
     * ArrayIndexOutOfBoundsException.
     */
    public Object getCellValue(int ordinal) throws MDXException {
        return cellValues[ordinal];
    }

    public Object getCellValue(int[] location) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public Object getCellValueByRowMajorOrdinal(int rowMajorOrdinal) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public ICube getCube() throws MDXException {
        throw new UnsupportedOperationException();
    }

    public int[] getLocation(long cellOrdinal) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public int[] getLocationFromRowMajorOrdinal(int rowMajorOrdinal) throws MDXException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the product of the axis lengths minus one. For example, axes of 3 and 2 tuples give
     * 5; with no axes the result is 0.
     */
    public int getMaxOrdinal() throws MDXException {
		int ord = 1;
		if (getAxes() != null) {
			for (int ix = 0; ix < getAxes().length; ix++) {
				ITuple[] axis = getAxes()[ix];
				ord *= axis.length;
			}
		}
		return ord - 1;
    }

    public int getNumCells() throws MDXException {
		return cellValues.length;
    }

    public int getOrdinal(int[] location) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public IPropertyName[] getXMLAPropertyNames(int axisId) throws MDXException {
        return this.propertyNames[axisId];
    }

    /**
     * Builds two views of each AxisInfo: a flat array of PropertyNameClient per axis, and the
     * per-hierarchy map in propertyNameMap. Axis indexes follow document order, so a slicer
     * AxisInfo gets its own slot too.
     */
    public void setupAxisInfo() throws MDXException {
        NodeList axisInfos = doc.getElementsByTagName("AxisInfo");
        this.propertyNames = new IPropertyName[axisInfos.getLength()][];
        for (int ai = 0; ai < axisInfos.getLength(); ai++) {
            ArrayList properties = new ArrayList();
            NodeList hierarchyInfos = axisInfos.item(ai).getChildNodes();

            for (int hi = 0; hi < hierarchyInfos.getLength(); hi++) {
                Node hierarchyInfo = hierarchyInfos.item(hi);
                if ("HierarchyInfo".equals(hierarchyInfo.getNodeName())) {
                    String hierarchyName = hierarchyInfo.getAttributes().getNamedItem("name").getTextContent();
                    NodeList hiProperties = hierarchyInfo.getChildNodes();
                    int propIndex = 5;

                    // Reuses an existing map for a hierarchy name that has already been seen, so
                    // later axes add to it instead of replacing it.
                    HashMap propMap = (HashMap) propertyNameMap.get(hierarchyName);
                    if (propMap == null){
                    propMap = new HashMap();
                    propertyNameMap.put(hierarchyName, propMap);
                    }

                    //Disregard the first 5 named nodes which are not properties
                    //Caption,LName,LNum,DisplayInfo,UName
                    for (propIndex = 5; propIndex < hiProperties.getLength(); propIndex++) {
                    	String propId =  hiProperties.item(propIndex).getNodeName();
                    	String propName = hiProperties.item(propIndex).getAttributes().getNamedItem("name").getTextContent();
                    	// The key is the child's node name, which is what tuples use to look up
                    	// the property's name. Properties are appended without removing
                    	// duplicates.
                    	propMap.put(propId, propName);
                        properties.add(new PropertyNameClient(propName));
                    }
                }
            }

            propertyNames[ai] = (IPropertyName[]) properties.toArray(new IPropertyName[0]);
        }

    }


    /**
     * Unlike getXMLAPropertyNames, this re-reads the document on each call, and an axisId beyond
     * the AxisInfo count gives a null item.
     */
    public IPropertyName[] getPropertyNames(int axisId) throws MDXException {
        IPropertyName[] properties = {};
        // axisId indexes AxisInfo elements in document order. Every HierarchyInfo of that axis
        // contributes its properties.
        NodeList axisInfos = doc.getElementsByTagName("AxisInfo");
        NodeList hierarchyInfo = axisInfos.item(axisId).getChildNodes();

        // handle case where two hierarchies have the same property names
        ArrayList propertyArray = new ArrayList();
        // Holds the short names already taken, so a property shared by two hierarchies is listed
        // once, in the order it was first met.
        Set propertyNames = new HashSet();
        for (int h = 0; h < hierarchyInfo.getLength(); h++) {
        if (!"HierarchyInfo".equals(hierarchyInfo.item(h).getNodeName()))
            continue;
        NodeList childNodes = hierarchyInfo.item(h).getChildNodes();
        if (childNodes == null)
            continue;

        int i=0;
        int idx = -1;
        // Properties are taken to be all children after DisplayInfo. A hierarchy without a
        // DisplayInfo contributes nothing.
        for (i=0; i<childNodes.getLength(); i++) {
            if ("DisplayInfo".equals(childNodes.item(i).getNodeName())) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            continue;
        }

        // idx is moved past DisplayInfo, and i runs from 0 over the remaining children, so idx+i
        // visits each node after DisplayInfo up to the end.
        for (i=0, idx++; i<childNodes.getLength()-idx; i++) {
            Node nameAttr = childNodes.item(idx+i).getAttributes().getNamedItem("name");
            String name = nameAttr.getTextContent();
            String propName;
            try{
                // Only the last part of the qualified name is kept. A SyntaxException from parsing
                // is rethrown as MDXException.UnknownError.
                String names[] = StringUtils.ParseQualifiedName(name);
                propName = names[names.length-1];
            }
            catch (SyntaxException e) {
                throw new MDXException.UnknownError(e);
            }


            if (!propertyNames.contains(propName)) {
            	propertyNames.add(propName);
                propertyArray.add(new PropertyNameClient(propName));
            }
        }
        }
        properties = (IPropertyName[]) (propertyArray.toArray(new IPropertyName[0]));

        return properties;
    }

    public int getRowMajorOrdinal(int[] location) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public ITuple getSlicer() throws MDXException {
        return this.slicer;
    }

    public boolean isClosed() throws MDXException {
        throw new UnsupportedOperationException();
    }

    public boolean isDDLResult() {
        return false;
    }

    public boolean isDrillThroughResultSet() {
        return false;
    }

    public boolean isMDResultSet() {
        return true;
    }

    /**
     * Each pattern matches a trailing literal Z and a millisecond field. Parsing uses the JVM
     * default time zone, because the Z is treated as text rather than as a zone.
     */
    private SimpleDateFormat xmlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
    private SimpleDateFormat xmlTimeFormat = new SimpleDateFormat("HH:mm:ss.S'Z'");
    private SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'Z'");

    /**
     * Chooses the Java type from the xsi:type string by exact, case-sensitive comparison. Any type
     * not listed throws a plain Exception, which setupCells passes on out of the constructor.
     */
    private Object getCellValue(String xmlType, String value) throws Exception {
        if (xmlType.equals("xsd:string"))
            return value;
        else if (xmlType.equals("xsd:int"))
            return new Integer(value);
        else if (xmlType.equals("xsd:double")) {
			try {
				return new Double(value);
			} catch (NumberFormatException nfe) {
				// Double's own parser rejects the XML Schema spellings INF and -INF, so they are
				// mapped here. Other unparsable text still throws the original
				// NumberFormatException.
				if (value.equals("INF"))
					return new Double(Double.POSITIVE_INFINITY);
				else if (value.equals("-INF"))
					return new Double(Double.NEGATIVE_INFINITY);
				else
					throw nfe;
			}
        }
        else if (xmlType.equals("xsd:date"))
            return xmlDateFormat.parse(value);
        else if (xmlType.equals("xsd:time"))
            return xmlTimeFormat.parse(value);
        else if (xmlType.equals("xsd:dateTime"))
            return xmlDateTimeFormat.parse(value);
        else if (xmlType.equals("xsd:boolean")) {
            // Only the exact lowercase words are accepted. The schema forms 1 and 0 reach the
            // exception.
            if (value.equals("false")) {
                return new Boolean(false);
            } else if (value.equals("true")) {
                return new Boolean(true);
            } else {
                throw new Exception("XMLAMDResultSet: Unexpected value for a boolean: " + value);
            }
        } else if (xmlType.equals("xsd:hexBinary"))
            return value.getBytes();
        throw new Exception("XMLAMDResultSet: Unexpected xml type: " + xmlType);
    }

	public boolean isV5Result() {
		return false;
	}
	
}

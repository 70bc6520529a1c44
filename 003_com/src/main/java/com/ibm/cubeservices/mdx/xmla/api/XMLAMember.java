/*
 * Builds a cube member from one XML/A schema row, copying known columns into fields and any other
 * column into a property map keyed by local name. A second constructor builds a member from just a
 * name, unique name and level. Dimension, hierarchy and cube are all reached through the level, so
 * the level must not be null for those calls. Several IMember methods, such as getParent and
 * getDisplayInfo, throw UnsupportedOperationException.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ICube;
import com.ibm.cubeservices.mdx.api.IDimension;
import com.ibm.cubeservices.mdx.api.IHierarchy;
import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLAMember implements IMember {
    /**
     * These are instance fields, compared with memberType by isMeasure and isCalculatedMember.
     */
    public final int MEASURE_TYPE = 3;
    public final int CALCULATED_MEMBER_TYPE = 4;

    private String name;
    private String uniqueName;
    private ILevel level;
    private XMLAConnection con;
    private int memberOrdinal;
    private int memberType;
    private int childCount;
    private int parentCount;
    private String parentUniqueName;
    private long displayInfo;

    /**
     * Keyed by column local name, or by whatever name addProperty is given, with text values. A
     * later put with the same key replaces the earlier value.
     */
    HashMap properties = new HashMap();


    public XMLAMember(XMLAConnection connection, ILevel lev, Node memberNode) {
        this.con = connection;
        this.level = lev;

        // look at memberNode's children and try to find out
        // the following:
        //     MEMBER_NAME, MEMBER_UNIQUE_NAME, MEMBER_ORDINAL,
        //    MEMBER_TYPE, CHILDREN_CARDINALITY, PARENT_COUNT,
        //    PARENT_UNIQUE_NAME
        // Set the members of XMLA Member to those values; any other
        // child is stored as a property
        NodeList nodes = memberNode.getChildNodes();
        // Every child is dereferenced through getLocalName. A whitespace text node or a node
        // without a namespace gives null and is skipped.
        for (int i=0; i<nodes.getLength(); i++) {
            if (nodes.item(i).getLocalName() == null) {
                continue;
            }
            if (nodes.item(i).getLocalName().equals("MEMBER_NAME")) {
                name = nodes.item(i).getTextContent();
            }
            else if (nodes.item(i).getLocalName().equals("MEMBER_UNIQUE_NAME")) {
                uniqueName = nodes.item(i).getTextContent();
            }
            else if (nodes.item(i).getLocalName().equals("MEMBER_ORDINAL")) {
                // Numeric columns go through Integer.valueOf, so non-integer text throws
                // NumberFormatException from the constructor. A column that is missing leaves the
                // field at 0.
                memberOrdinal = Integer.valueOf(nodes.item(i).getTextContent()).intValue();
            }
            else if (nodes.item(i).getLocalName().equals("MEMBER_TYPE")) {
                memberType = Integer.valueOf(nodes.item(i).getTextContent()).intValue();
            }
            else if (nodes.item(i).getLocalName().equals("CHILDREN_CARDINALITY")) {
                childCount = Integer.valueOf(nodes.item(i).getTextContent()).intValue();
            }
            else if (nodes.item(i).getLocalName().equals("PARENT_COUNT")) {
                parentCount = Integer.valueOf(nodes.item(i).getTextContent()).intValue();
            }
            else if (nodes.item(i).getLocalName().equals("PARENT_UNIQUE_NAME")) {
                parentUniqueName = nodes.item(i).getTextContent();
            }
            else {
                // Unknown columns are kept as text. If a column repeats, the last one wins, just
                // as with the named fields.
                properties.put(nodes.item(i).getLocalName(),nodes.item(i).getTextContent());
            }
        }
    }

    /**
     * memberType stays 0 here, so isCalculatedMember returns false for members built this way.
     * Ordinal and counts are 0.
     */
    public XMLAMember(String name,String mun,ILevel lev) {
        this.name = name;
        this.uniqueName = mun;
        this.level = lev;
    }
    
    /**
     * This is how callers attach properties to members built with the name-only constructor.
     */
    public void addProperty(String propName, String value){
    	properties.put(propName, value);
    }

    public int getChildrenCount() throws MDXException {
        return childCount;
    }

    public ICube getCube() throws MDXException {
        // Reached through the level's dimension, so it depends on the ILevel implementation and
        // fails if the level is null.
        return getDimension().getCube();
    }

    public IDimension getDimension() throws MDXException {
        return level.getDimension();
    }

    public long getDisplayInfo() throws MDXException {
        throw new UnsupportedOperationException();
    }

    public IHierarchy getHierarchy() throws MDXException {
        return level.getHierarchy();
    }

    public ILevel getLevel() throws MDXException {
        return level;
    }

    public String getName() throws MDXException {
        return name;
    }

    public int getOrdinal() throws MDXException {
        return memberOrdinal;
    }

    public IMember getParent() throws MDXException {
        throw new UnsupportedOperationException();
    }

    public int getParentCount() throws MDXException {
            return parentCount;
    }

    public String getParentUniqueName() throws MDXException {
        return parentUniqueName;
    }

    public Object getPropertyValue(String propertyName) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public Object[] getPropertyValues() throws MDXException {
        throw new UnsupportedOperationException();
    }

    public void getRelationsOf(int treeOp, boolean includeCalcMembers,  ArrayList relationList) throws MDXException {
        throw new UnsupportedOperationException();
    }

    public int getType() throws MDXException {
        return memberType;
    }

    public String getUniqueName() throws MDXException {
        return uniqueName;
    }

    public boolean isCalculatedMember() throws MDXException {
        // A row that carries no MEMBER_TYPE reads as 0 and does not count as calculated.
        return getType() == CALCULATED_MEMBER_TYPE;
    }

    public boolean isMeasure() throws MDXException {
        return getType() == MEASURE_TYPE;
    }

    public boolean isNonNullLeaf() throws MDXException {
        throw new UnsupportedOperationException();
    }

    public void setDisplayInfo(long df) throws MDXException {
        // Stored only; getDisplayInfo does not read it.
        displayInfo = df;
    }

	/**
	 * The lookup is a plain map get by name; the isUserDefined flag is not consulted, and an
	 * unknown name returns null.
	 */
	public Object getPropertyValue(String propName, boolean isUserDefined)
			throws MDXException {
		return properties.get(propName);
	}

}

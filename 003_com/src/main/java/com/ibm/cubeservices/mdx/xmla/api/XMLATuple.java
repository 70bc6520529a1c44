/*
 * Builds a tuple from the member elements of an XMLA reply, making one XMLAMember per element in
 * document order. The first five children of each element are scanned for unique name, caption,
 * level name and display info. When a cube is supplied, the member is linked to the level the cube
 * finds by that level name, and any children after the fifth become named properties, translated
 * through the property-name map for the member's hierarchy.
 */
package com.ibm.cubeservices.mdx.xmla.api;

import com.ibm.cubeservices.mdx.api.ILevel;
import com.ibm.cubeservices.mdx.api.IMember;
import com.ibm.cubeservices.mdx.api.ITuple;
import com.ibm.cubeservices.mdx.common.MDXException;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLATuple implements ITuple
{
  /**
   * The runtime array type is XMLAMember[], so only XMLAMember values can be stored in it.
   */
  IMember[] members;
  
  public XMLATuple(NodeList members, XMLACube cube, HashMap propertyNameMap)
    throws MDXException
  {
    int numMembers = members.getLength();
    this.members = new XMLAMember[numMembers];
    for (int k = 0; k < numMembers; k++)
    {
      Node currentMember = members.item(k);
      String hierarchyName = currentMember.getAttributes().getNamedItem("Hierarchy").getTextContent();
      
      // Maps element local names to property names for this member's hierarchy; it is only
      // consulted for the extra properties when cube is non-null.
      HashMap<String, String> hierPropNameMap = (HashMap)propertyNameMap.get(hierarchyName);
      String memberName = "";
      
      String levelUniqueName = "";
      String uniqueName = "";
      long displayInfo = 0L;
      NodeList memberChildren = currentMember.getChildNodes();
      int numChildren = memberChildren.getLength();
      int childIdx;
      // the first (up to five) children hold the standard member properties
      for (childIdx = 0; (childIdx < 5) && (childIdx < numChildren); childIdx++)
      {
        Node currentProperty = memberChildren.item(childIdx);
        
        String localName = currentProperty.getLocalName();
        if ("UName".equalsIgnoreCase(localName)) {
          uniqueName = currentProperty.getFirstChild().getNodeValue();
        } else if ("Caption".equalsIgnoreCase(localName)) {
          memberName = currentProperty.getFirstChild().getNodeValue();
        } else if ("LName".equalsIgnoreCase(localName)) {
          levelUniqueName = currentProperty.getFirstChild().getNodeValue();
        } else if ("DisplayInfo".equalsIgnoreCase(localName)) {
          // DisplayInfo text must parse as a decimal long; other text makes Long.valueOf throw
          // NumberFormatException.
          displayInfo = Long.valueOf(currentProperty.getFirstChild().getNodeValue()).longValue();
        }
      }
      if (cube != null)
      {
        // Without an LName child the lookup receives the empty string.
        ILevel level = cube.lookupLevel(levelUniqueName);
        
        XMLAMember member = new XMLAMember(memberName, uniqueName, level);
        member.setDisplayInfo(displayInfo);
        this.members[k] = member;
        // remaining children are additional member properties
        while (childIdx < numChildren)
        {
          Node currentProperty = memberChildren.item(childIdx);
          
          String localName = currentProperty.getLocalName();
          // Example: with seven children the scan above covers indices 0 to 4 and this loop adds
          // children 5 and 6; with three children childIdx is already 3 and nothing is added.
          String propertyName = hierPropNameMap.get(localName);
          Node valueNode = currentProperty.getFirstChild();
          // An element with no child node is stored as an empty-string value.
          String value = valueNode == null ? "" : valueNode.getNodeValue();
          member.addProperty(propertyName, value);
          
          childIdx++;
        }
      }
      else
      {
        // Without a cube the member has no level, and children after the fifth are ignored.
        XMLAMember member = new XMLAMember(memberName, uniqueName, null);
        member.setDisplayInfo(displayInfo);
        this.members[k] = member;
      }
    }
  }
  
  /**
   * Returns the array the constructor filled, not a copy.
   */
  public IMember[] getMembers()
    throws MDXException
  {
    return this.members;
  }
}

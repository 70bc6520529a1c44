package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows us to search the child objects of a Physical model node.
 */
public final  class QueryPhysMDCache {
	
	//get a reference to where the data is stored
	private static MFWModelRes mPhysMDRes = MFWModelRes.getInstance();
	
	public static ArrayList<MFWNodeObject> findObjectNodes(MFWNodeObject parentObj,
														   short ridObjName,		//	object type like table
														   short ridPropName,		//	kind of name to look for like SQL_Object
														   String sPropValue,		//	name to look for like ABC
														   boolean bCaseSensitive) 
	{
		ArrayList<MFWNodeObject> outList = new ArrayList<MFWNodeObject>();
	
		List<MFWNode> objList = parentObj.getObjectNodes(ridObjName) ;
		for (int idx=0;idx < objList.size(); idx++) {

			MFWNodeObject anObj = (MFWNodeObject)objList.get(idx);
			// A property id of -1 turns off all property filtering and returns every child of the
			// requested type.
			if (ridPropName==-1)									//return all matching object types
				outList.add(anObj);
			else {
				String propValue = anObj.getPropertyValue(ridPropName); //get the value of the requested property
				// Objects lacking the property are always skipped, even when sPropValue is null
				// and any value would otherwise match.
				if (propValue!=null) {
					// A null sPropValue keeps every object that has the property, whatever its
					// value.
					if (sPropValue==null) {
						//used if we are just looking for matching object types like table
						outList.add(anObj);
					} else if (bCaseSensitive?sPropValue.equals(propValue):sPropValue.equalsIgnoreCase(propValue)) {
						//we are looking to restrict what we store in our out put list
						outList.add(anObj);
					}
				}
			} 
		}
		return outList;
	}
}

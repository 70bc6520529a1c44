package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/*
    This class implements the metadata object cube models. A cube
    model contains one or more virtual cubes.

    <cubeModels>
        <cubeModel name="...">
            <virtualCube name="...">
                ...
            </virtualCube>
        </cubeModel>
    </cubeModels>
 */
public class ROLAPMetaVirtualCubeModels extends ROLAPMetaObject {
	/**
	 * Built lazily on the first getVirtualCubes call; null means not yet read from the XML, not
	 * empty.
	 */
	private List<ROLAPMetaVirtualCube> virtualCubes = null;

	/**
	 * Returns the fixed text "name", not the value of any name attribute of the cube model.
	 */
	@Override
	public String getName() {
		return "name";
	}

	/***************************************************************************
	 * get/set methods                                                         *
	 ***************************************************************************/
	public ROLAPMetaVirtualCube[] getVirtualCubes() {
		// Check if virtual cube list has been created
		if(virtualCubes==null) {
			// Initialize cube list
			virtualCubes = new ArrayList<ROLAPMetaVirtualCube>();
			// Query model for virtual cubes
			List<Element> xmlCubes = captureElements("virtualCube");
			// Traverse list returned from model
			for(int i=0; i<xmlCubes.size(); i++) {
				// Cube name is stored as an attribute
				Object 	name = xmlCubes.get(i).attribute("name").getStringValue();
				// Create virtual cube object
				ROLAPMetaVirtualCube virtualCube = new ROLAPMetaVirtualCube((String)name,xmlCubes.get(i));
				// Add the virtual cube to my list
				virtualCubes.add(virtualCube);
			}
		}
		// Return array of virtual cubes
		return (virtualCubes.toArray(new ROLAPMetaVirtualCube[0]));
	}

	/***************************************************************************
	 * Other methods                                                           *
	 ***************************************************************************/
	@Override
	public void captureContents() {
		// The DOM node is released right after capture, so virtual cubes must be read from it
		// before this runs or they cannot be built later.
		super.captureContents();
		// Done with document
		clearDOMNode();
	}
}

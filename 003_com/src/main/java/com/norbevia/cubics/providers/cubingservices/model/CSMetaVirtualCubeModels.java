/*
 * Groups virtual cube definitions: each VirtualDatasource child element becomes a
 * CSMetaVirtualCube named by the text of its Name child. Schema and name are fixed constants, so
 * the capture loop in CSMetaObject always finds both set and registers this object in the schema
 * under that pair.
 */
package com.norbevia.cubics.providers.cubingservices.model;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class CSMetaVirtualCubeModels extends CSMetaObject {

	private static final String VIRTUAL_CUBE_MODELS = "virtualCubes";
	private static final String SCHEMA_NAME = "VIRTUAL";
	private static final String NAME = "Name";
	private static final String DATASOURCE = "VirtualDatasource";
	
	ArrayList<CSMetaVirtualCube> virtualCubes = null;
	
	public String getSchema() {
		return SCHEMA_NAME;
	}
	
	public String getName() {
		return VIRTUAL_CUBE_MODELS;
	}
	
	/**
	 * Builds the list from the XML only on the first call, so that call must happen before
	 * clearDOMNode; each call returns a new array holding the cached cubes.
	 */
	public CSMetaVirtualCube[] getVirtualCubes() {
		if (virtualCubes == null){
			virtualCubes = new ArrayList<CSMetaVirtualCube>();
			
			List<Element> xmlCubes = captureElements(DATASOURCE);
			
			for (int i = 0; i < xmlCubes.size(); i++) {
				String name = xmlCubes.get(i).element(NAME).getStringValue();
				CSMetaVirtualCube virtualCube = new CSMetaVirtualCube(name, xmlCubes.get(i));
				virtualCubes.add(virtualCube);	
			}
		}
		return virtualCubes.toArray(new CSMetaVirtualCube[0]);
	}
	
	/**
	 * The virtual cubes are built from the node before it is cleared, so getVirtualCubes keeps
	 * working after capture.
	 */
	public void captureContents(boolean recurse) {
		super.captureContents(recurse);
		getVirtualCubes();
		clearDOMNode();
	}
}

package com.ibm.norbevia.internal.ombridge;

import com.ibm.norbevia.internal.ombridge.schema.BuildNumber;

/**
 * Metadata for a type library, this is used because the build number
 * needs to be read at initialization from the xml in JarLocator
 */
public class TypeLibMetadata {
	/**
	 * Class path resource name used to open the library again later.
	 */
	private String fileName;
	private BuildNumber build;
	
	public TypeLibMetadata(){
	
	}
		
	public TypeLibMetadata(String fileName, BuildNumber build){
		this.fileName = fileName;
		this.build = build;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public BuildNumber getBuild() {
		return build;
	}
}

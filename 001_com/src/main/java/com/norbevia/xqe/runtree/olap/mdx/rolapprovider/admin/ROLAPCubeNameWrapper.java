package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Special class to hold the cube names reference in JMX message data 
 * structure.
 * Cube names are passed as arrays of Strings. So something need to be done
 * to recognize those arrays that state cube names.
 * This class is generic enough so if some other data reference by cube names
 * then the class can be used.
 * So if more data/info gets attached to cube names then add it to this class.
 */
public class ROLAPCubeNameWrapper implements Serializable{
	
	private static final long serialVersionUID = 2955323587041494886L;
	
	// holder of the cube names
	private List<String> cubes = null;

	/**
	 * Create a wrapper for cube names
	 */
	public ROLAPCubeNameWrapper(){
		this.cubes = new ArrayList<String>();
	}
	
	/**
	 * Create a wrapper for cube names and init it with cube name
	 * 
	 * @param name
	 */
	public ROLAPCubeNameWrapper(String name){
		this.cubes = new ArrayList<String>();
		this.cubes.add(name);
	}
	
	/**
	 * Create a wrapper for cube names and init it with cube names
	 * @param names
	 */
	public ROLAPCubeNameWrapper(String[] names){
		// The names are copied into a new list, so later changes to the caller's array have no
		// effect.
		this.cubes = new ArrayList<String>(Arrays.asList(names));
	}
	
	/**
	 * @return cube names as array of strings
	 */
	public String[] getNames(){
		return cubes.toArray(new String[0]);
	}
	
	/**
	 * @return number of cube names in the wrapper
	 */
	public int size(){
		return this.cubes.size();
	}
	
	/**
	 * Add a cube name to the wrapper
	 * 
	 * @param name
	 * @return wrapper refernces
	 */
	public ROLAPCubeNameWrapper add(String name){
		this.cubes.add(name);
		return this;
	}	
	
	/**
	 * Add cube names from a wrapper to the current one
	 * 
	 * @param cube 
	 * @return wrapper references
	 */
	public ROLAPCubeNameWrapper add(ROLAPCubeNameWrapper cube){
		// Names are appended and duplicates kept; passing this wrapper to itself works because
		// getNames takes a copy first.
		this.cubes.addAll(Arrays.asList(cube.getNames()));
		return this;
	}
	
	/**
	 * @return list of cube names as string
	 */
	public String toString() {
		StringBuilder name = new StringBuilder();		
		for(Iterator<String> iterator = this.cubes.iterator(); iterator.hasNext();){
			if (name.length() > 0) {
				name.append(", ");
			}
			name.append(iterator.next());			
		}
		return name.toString();		
	}
	
    
}

/*
 * Stores cubes in one map keyed by the cube name joined with its context id, so cubes that share a
 * name but differ in context can coexist. The listing methods walk that map, and getCube searches
 * it by name alone.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.provider.Metadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the cubes of a catalog, keyed by cube name plus context id.
 */
public class Catalog extends Metadata implements ICatalog
{
	/**
	 * The key is the name followed by the context id; a cube named Sales with context id 2 is
	 * stored under "Sales2".
	 */
	HashMap<String,Cube> cubeIdMap = new HashMap<String,Cube>();
	
        // Constructor
	public Catalog(String n)
	{
		super(n);
	}
	
	// -----------------------------------------------------------------------------
        // I Catalog
        // -----------------------------------------------------------------------------

        public String[] getCubeNames()
        {
                // Order follows HashMap iteration, which is unspecified. A name appears once per
                // stored context id, so names can repeat.
                String[] cubeNames = new String[cubeIdMap.size()];
                Iterator<Map.Entry<String, Cube>> it = cubeIdMap.entrySet().iterator();
                int inx=0;
                
                while (it.hasNext())
                {
                        Map.Entry<String, Cube> me = it.next();
                        cubeNames[inx] = me.getValue().getName();
                        inx++;
                }
                return cubeNames;
        }
        
        public ICube[] getCubes()
        {
                // The array is new, but the cubes in it are the stored instances.
                Cube[] cubes = new Cube[cubeIdMap.size()];
                
                Iterator<Map.Entry<String, Cube>> it = cubeIdMap.entrySet().iterator();
                int inx=0;
                
                while (it.hasNext())
                {
                        Map.Entry<String, Cube> me = it.next();
                        cubes[inx] = me.getValue();
                        inx++;
                }
                return cubes;
        }

	public Cube getCube(String cubeName)
	{
	    
	    // Linear search on name only. When several context ids share the name, which cube comes
	    // back depends on map iteration order. Returns null when nothing matches.
	    Iterator<Map.Entry<String, Cube>> it = cubeIdMap.entrySet().iterator();
            int inx=0;
            
            while (it.hasNext())
            {
                    Map.Entry<String, Cube> me = it.next();
                    if (me.getValue().getName().equals(cubeName))
                    {
                        return me.getValue();
                    }
                    inx++;
            }
            return null;
	}
	
	public void addCube(Cube cube)
	{
	    // The cast requires every added cube to implement IReusableCube; otherwise a
	    // ClassCastException is thrown.
	    String cubeId = cube.getName() + ((IReusableCube)cube).getContextId();
	    // The first cube added for a key wins; a later cube with the same name and context id is
	    // silently ignored.
	    if (!cubeIdMap.containsKey(cubeId))
	    {
	        cubeIdMap.put(cubeId, cube);
	    }
	}
	
}

/*
 * Exposes a directory of cube definition files as a catalog of virtual cubes. Each lookup builds
 * the folder path from the CubeDirectory property, or the data cache root when that property is
 * unset, followed by the catalog name. It then lists the folder and treats each .xml or .cbx file
 * that is not a .conf.xml, .security.xml or license.xml file as one cube, named by the file name
 * minus its extension. getCube builds a CSVirtualCube on first request and keeps it in a
 * per-catalog map, while retrieveCubes builds a fresh cube for every matching file.
 */
package com.norbevia.xqe.runtree.olap.mdx.virtual;

import com.norbevia.cubics.providers.cubingservices.Debug;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.ibm.cubeservices.mdx.common.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * VirtualCatalog - an xqe catalog whose cubes reside in a directory of .xml and .cbx files
 * results in a virtual cubing services catalog with the same information
 */
public class VirtualCatalog extends Metadata
{
    private final static String LICENSE_XML = "license.xml";
    private final static String FILE_SECURITY_XML_EXTENSION = ".security.xml";
    private final static String FILE_CONF_XML_EXTENSION = ".conf.xml";
    private final static String FILE_CBX_EXTENSION = ".cbx";

    private final static String FILE_XML_EXTENSION = ".xml";
    private final static String CUBE_DIRECTORY = "CubeDirectory";
    /**
     * Resolved once when the class loads, so it is shared by all catalogs and later changes to the
     * data cache root are not seen.
     */
    private static String defaultCubeDirectory = Common.getInstance().getCubics().getDataCacheRootDirectory();
    /**
     * Cubes built by getCube, keyed by the name as spelled in the file name rather than as the
     * caller spelled it.
     */
    private HashMap cubeNameToCube = new HashMap();
    protected void setDefaultProperties(){}

    public VirtualCatalog(String catalog)
    {
        super(catalog);

    }

    public String[] getCubeNames()
    {
        String[] result = new String[0];

        String cubeDirectory = defaultCubeDirectory;
        if (getProperty(CUBE_DIRECTORY) != null)
        {
            cubeDirectory = (String)getProperty(CUBE_DIRECTORY);
        }
        cubeDirectory = cubeDirectory + File.separator + getName() + File.separator;   
        ArrayList cubeNames = new ArrayList();
        String[] filenames = (new File(cubeDirectory)).list();
        // File.list returns null when the folder is missing or unreadable; treating that as empty
        // makes the catalog report no cubes instead of failing.
        if (filenames == null) filenames = new String[0];
        for (int i=0; i<filenames.length; i++)
        {
            String filename = filenames[i];
            // The checks run on the lower-cased name, so Sales.XML qualifies, but the cube name
            // below keeps the file's own case.
            if ( (filename.toLowerCase().endsWith(FILE_XML_EXTENSION) || filename.toLowerCase().endsWith(FILE_CBX_EXTENSION)) && 
                  !filename.toLowerCase().endsWith(FILE_CONF_XML_EXTENSION) && 
                  !filename.toLowerCase().endsWith(FILE_SECURITY_XML_EXTENSION) 
                  && !filename.toLowerCase().endsWith(LICENSE_XML))
            {
                // Both accepted extensions are four characters, so Sales.xml and Sales.cbx both
                // give Sales; if both files exist, the name is listed twice.
                String cubeName = filename.substring(0, filename.length()-FILE_XML_EXTENSION.length());
                cubeNames.add(cubeName);
            }
        }
        result = (String[])cubeNames.toArray(new String[0]);

        return result;
    }

    //should create a VirtualCube, if this is the first time we have seen it.
    public Cube getCube(String cubename)
    {
        // The map lookup is exact-case, so a request whose case differs from the file name misses
        // here and goes on to scan the folder.
        if ( cubeNameToCube.containsKey(cubename))
        {
            return (Cube)cubeNameToCube.get(cubename);
        }
        String cubeDirectory = defaultCubeDirectory;
        if (getProperty(CUBE_DIRECTORY) != null)
        {
            cubeDirectory = (String)getProperty(CUBE_DIRECTORY);
        }

        cubeDirectory = cubeDirectory + File.separator + getName() + File.separator;

        String[] filenames = (new File(cubeDirectory)).list();
        if (filenames == null) filenames = new String[0];
        for (int i=0; i<filenames.length; i++)
        {
            String filename = filenames[i];
            if ( (filename.toLowerCase().endsWith(FILE_XML_EXTENSION) || filename.toLowerCase().endsWith(FILE_CBX_EXTENSION)) && 
                      !filename.toLowerCase().endsWith(FILE_CONF_XML_EXTENSION) && 
                      !filename.toLowerCase().endsWith(FILE_SECURITY_XML_EXTENSION) && 
                      !filename.toLowerCase().endsWith(LICENSE_XML))
            {
                String cubeName = filename.substring(0, filename.length()-FILE_XML_EXTENSION.length());
                // Matching is case-insensitive; if both Sales.xml and Sales.cbx are present,
                // whichever the listing returns first is used.
                if (cubeName.equalsIgnoreCase(cubename))
                {
                    try 
                    {
                        Debug.println("+++Constructing Cube " + cubeName);
                        CSVirtualCube cube = new CSVirtualCube(cubeName, cubeDirectory + filename,this.getName());
                        cubeNameToCube.put(cubeName, cube);
                        return cube;
                    } catch (Exception e)
                    {
                        // A failed build is only logged and the scan continues, so another file
                        // with the same name may still supply the cube; otherwise null is
                        // returned.
                        Debug.printStackTrace(e);
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * this method returns a Hashtable which has as key the name of the cube, and as value a CSVirtualCube object
     */
    protected Hashtable retrieveCubes()
    {
        // Result keys come from each cube's getName, and a later file with the same cube name
        // replaces an earlier entry; nothing is stored in cubeNameToCube.
        Hashtable result = new Hashtable();

        String cubeDirectory = defaultCubeDirectory;
        if (getProperty(CUBE_DIRECTORY) != null)
        {
            cubeDirectory = (String)getProperty(CUBE_DIRECTORY);
        }
        cubeDirectory = cubeDirectory + File.separator + getName() + File.separator;

        String[] filenames = (new File(cubeDirectory)).list();
        if (filenames == null) filenames = new String[0];
        for (int i=0; i<filenames.length; i++)
        {
            String filename = filenames[i];
            if ( (filename.toLowerCase().endsWith(FILE_XML_EXTENSION) || filename.toLowerCase().endsWith(FILE_CBX_EXTENSION)) && 
                      !filename.toLowerCase().endsWith(FILE_CONF_XML_EXTENSION) && 
                      !filename.toLowerCase().endsWith(FILE_SECURITY_XML_EXTENSION) && 
                      !filename.toLowerCase().endsWith(LICENSE_XML))
            {
                String cubeName = filename.substring(0, filename.length()-FILE_CBX_EXTENSION.length());
                try 
                {
                    CSVirtualCube cube = new CSVirtualCube(cubeName, cubeDirectory + filename,this.getName());
                    result.put(cube.getName(), cube);
                } catch (Exception e)
                {
                    Debug.printStackTrace(e);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

}

package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of an Catalog when using the Native ODP.
 *
 */
@BeanClassIntrospection(enabled=false)
public class NativeCatalog 
    extends NativeMetadata 
    implements ICatalog 
{
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = 
        new BeanPropertySupport(NativeCatalog.class);
    
    private final NativeNamespace rootNamespace;
    private final CatalogRecord record;

    /**
     * Null until the first load; volatile so other threads see the list once it is assigned.
     */
    private volatile List<NativeCube> cubes = null;
    private final Object cubesInitLock = new Object();
    /**
     * Flips to true once a full load of all cubes has completed, so later calls never query the
     * provider again.
     */
    private AtomicBoolean areAllCubesLoaded = new AtomicBoolean(false);
    
    /**
     * Constructs a new NativeCatalog based on a CatalogRecord.
     * 
     * @param theMDConnection The metadata connection being used.
     * @param theRecord The Catalog record for the Catalog.
     * @param theRootNamespace The root namespace object for the catalog.
     */
    NativeCatalog(NativeMetadataConnection theMDConnection, 
                  CatalogRecord theRecord, NativeNamespace theRootNamespace) 
    {
        super(theMDConnection);
        record = theRecord;
        rootNamespace = theRootNamespace;
    }
    
    @Override
    protected MetadataRecord getRecord() {
        return record;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }
    
    @Override
    public ICube[] getCubes() {
        initializeCubes(null);
        
        // Copies the list into a new array on every call, so callers cannot change the cached list
        // through it.
        return cubes.toArray(new ICube[0]);    
    }

    /**
     * Looks in the connection-wide cube cache first, keyed by catalog name and cube name.
     */
    @Override
    public ICube getCube(String cubeName) {
        // get the cube from our cache
        ICube result = 
            getNativeConnection().getCachedCube(getName(), cubeName);
        if (null != result) {
            return result; // desired cube found in the cache
        }
        
        // initialize cubes for this catalog since it has not been done
        initializeCubes(cubeName);

        // now try to find the cube in the cache    
        return getNativeConnection().getCachedCube(getName(), cubeName);
    }

    @BeanMethodIntrospection(enabled=true)
    public IDataType getDataType() {
        return DataTypeFactory.getStringType();
    }

    @BeanMethodIntrospection(enabled=true)
    public MetadataType getObjectType() {
        return MetadataType.CATALOG;
    }

    /**
     * The parent is the root namespace supplied at construction.
     */
    public IMetadata getParentObject() {
        return rootNamespace;
    }

    public boolean hasChildMetadataObjects() {
        initializeCubes(null);
        return (cubes.size() > 0);
    }
    
    public List<IMetadata> getChildMetadataObjects() {
        initializeCubes(null);
        // Read-only view over the live list; later additions show through it.
        List<NativeCube> result = Collections.unmodifiableList(cubes);
        return CollectionCast.upcast(result, IMetadata.class);
    }

    /**
     * A non-null cubeName asks the provider only for that cube; null asks for every cube in the
     * catalog.
     */
    private void initializeCubes(String cubeName) {
        
        // Callers return at once only after a full load has finished; others wait on the lock.
        if (!areAllCubesLoaded.get()) {        

            // A load restricted to one cube does not set the switch, so a later full load still
            // fetches every cube.
            synchronized(cubesInitLock) {
                if (areAllCubesLoaded.get()) {
                    return;
                }
                
                // A full load starts from a fresh list.
                if (cubeName == null) {
                    cubes = new LinkedList<NativeCube>();
                }
                else if (cubes == null) {
                    cubes = new LinkedList<NativeCube>();
                }
                
                NativeMetadataConnection connection = getNativeConnection();
                
                List<NativeCube> theList = new ArrayList<NativeCube>();
                
                MetadataRestriction restrictions = new MetadataRestriction();
                // The cube restriction goes in first, and only when a name was given; the catalog
                // restriction always applies.
                if (cubeName != null) {
                    restrictions.add(RestrictionType.CUBE, cubeName);
                }
                restrictions.add(RestrictionType.CATALOG, getName());

                List<CubeRecord> cubeRecords = 
                    getMetadataProvider().getCubes(restrictions);
                
                for(CubeRecord cubeRecord : cubeRecords) {
                    
                    NativeCube theCube = 
                        new NativeCube(connection, cubeRecord, this);
                    
                    theList.add(theCube);
                    // Every new cube is also registered in the connection cache, which is where
                    // getCube looks it up.
                    connection.putCachedCube(theCube);
                }
                // Added in one step after all cubes are built, so the list never holds part of a
                // load.
                cubes.addAll(theList);
                if (cubeName == null) {
                    areAllCubesLoaded.set(true);
                }
            }
        }
    }

}

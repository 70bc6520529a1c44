package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Represents a ROLAP dimension that may be shared among different cubes. Calling getCube() on the shared dimension returns the cube named in the current
 * ROLAPContext. To get a specific sharing cube, the cube name should be given explicitly.
 */
public class ShareableROLAPDimension extends ROLAPDimension {

  /**
   * Logger for tracing of execution
   */
  private final static XQELogger TRACE_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE,
      "XQE", "ROLAP.MemberCache", LogLevel.TRACE);

  // Cubes sharing the dimension
  ConcurrentHashMap<String, ROLAPCube> sharingCubesSet;
  /**
   * Identifies the same shared dimension across cubes.
   */
  String                               shareDimUUID;

  /**
   * Virtual cube name to the indexes of its source cubes; plain HashMap, so concurrent writers
   * need outside locking.
   */
  HashMap<String, int[]>               virtualCubeSharedSourceMap;
  // Member Storage.
  ROLAPCacheEngine                     metadataStorage;

  public ShareableROLAPDimension(final String name, final ROLAPCube aCube, final ROLAPMetaDimension metaDimension, final ROLAPMetaHierarchy metaDefaultHierarchy,
      final DimensionTypeEnum dimensionType, String uuid) {

    super(name, aCube, metaDimension, metaDefaultHierarchy, dimensionType);
    // shared dimension may be shared within different cubes, check place of usage is made in context.
    sharingCubesSet = new ConcurrentHashMap<String, ROLAPCube>();
    virtualCubeSharedSourceMap = new HashMap<String, int[]>();
    this.shareDimUUID = uuid;
    // Clears the single owning cube; getCube resolves the cube through ROLAPContext instead.
    setCube(null);

    TRACE_LOGGER.log("Shared dimension called " + getUniqueName() + " with uuid: " + uuid
        + " initially created for the member cache of cube: "
        + aCube.getName());
  }

  @Override
  protected INameCache createNameCache() {
    return new SharedDimNameCache(this);
  }

  /**
   * Retrieves cube from ROLAPContext.getCurrentCubeName(). Every dimension should know it's containing cube.
   * 
   * @throws XQERuntimeException
   *           - if no cube is set in the context or the cube is not in the sharing set.
   */
  @Override
  public ICube getCube() {
    // Each thread sees the cube named in its context, so one instance serves all sharing cubes.
    final String cubeName = ROLAPContext.getCurrentCubeName();
    if (cubeName != null) {
      final ICube foundCube = getCube(cubeName);
      if (foundCube != null) {
        return foundCube;
      } else {
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            "Cube '" + cubeName + "' in the current RolapContext not in the sharing set from shared dimension '" + this.getName() + "'.");
      }
    } else {
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "No Cubes used in context.");
    }
  }

  /**
   * Adds a shared source cubes mapping to this dimension.
   * 
   * @param virtualCubeName
   * @param sourceDimensionCubeIndexes
   */
  public void addVirtualCubeSourceCubeIndexes(final String virtualCubeName, final int[] sourceDimensionCubeIndexes) {
    virtualCubeSharedSourceMap.put(virtualCubeName, sourceDimensionCubeIndexes);
  }

  /**
   * Retrieves source cube indexes for a virtual cube.
   * 
   * @param virtualCubeName
   */
  public int[] getVirtualCubeSourceCubeIndexes(final String virtualCubeName) {
    return virtualCubeSharedSourceMap.get(virtualCubeName);
  }

  /**
   * Method that adds a cube, keyed by its name, to the set of cubes that may be using the shared dimension.
   * 
   * @param cube
   *          ROLAPCube where the shared dimension is being used.
   */
  public void addCube(final ROLAPCube cube) {
    sharingCubesSet.put(cube.getName(), cube);
  }

  public boolean removeCube(final ROLAPCube cube) {
    if (cube.isVirtual()) {
      virtualCubeSharedSourceMap.remove(cube.getName());
    }

    final boolean removed = sharingCubesSet.remove(cube.getName()) != null;
    for (IROLAPHierarchy hier : getROLAPHierarchies()) {
      for (IROLAPLevel level : hier.getROLAPLevels()) {
        ((ROLAPLevel) level).removeSharedCube(cube.getName());
      }
    }
    // Counts the latch down to zero so threads waiting on a cube that is gone are released.
    if (cube.getName().equals(cubeLoadingHierarchies)) {
      // the cube loading hierarchies was removed, clear the latch so it doesn't 
      // keep anyone else from processing
      while (hierarchyLoadCountDownLatch.getCount() != 0) {
        hierarchyLoadCountDownLatch.countDown();
      }
    }

    return removed;
  }

  private String         cubeLoadingHierarchies       = null;
  private CountDownLatch hierarchyLoadCountDownLatch  = null;

  /**
   * Initializes the count down latch for this dimension.
   * @param cubeName name of cube that is loading hierarchies
   * @param numHierarchies number of hierarchies to be loaded on cube
   */
  public synchronized void initCountDownLatch(final String cubeName, int numHierarchies) {
    // Only the first caller creates the latch and owns loading; later calls, even with another
    // count, change nothing.
    if (this.hierarchyLoadCountDownLatch == null) {
      this.hierarchyLoadCountDownLatch = new CountDownLatch(numHierarchies);
      this.cubeLoadingHierarchies = cubeName;
    }
  }

  /**
   * Determine whether this cube is the one loading the values for this shared dimension
   * @param cubeName name of cube to check if loading hierarchies
   * @return true if the cube is in loading state, false otherwise
   */
  public boolean isCubeLoadingHierarchies(final String cubeName) {
    // Requires initCountDownLatch to have run first.
    if (cubeLoadingHierarchies == null) {
      throw new RuntimeException("cube loading hierarchies not initialized.");
    }
    return cubeLoadingHierarchies.equals(cubeName);
  }

  /**
   * Returns the cube loading hierarchies
   * @return cube loading hierarchies
   */
  public ROLAPCube getCubeLoadingHierarchies() {
    return getCube(cubeLoadingHierarchies);
  }

  /**
   * Returns the count down latch for this dimension
   * @return count down latch
   */
  public CountDownLatch getHierarchyLoadCountDownLatch() {
    if (this.hierarchyLoadCountDownLatch == null) {
      throw new RuntimeException("countdown latch not initialized.");
    }
    return hierarchyLoadCountDownLatch;
  }

  /**
   * Overloaded method for "sharingCubesSet.get()".
   * 
   * @param aCubeName
   *          String containing cube name
   * @return ROLAPCube dimension being used in the specified cube
   */
  public ROLAPCube getCube(final String aCubeName) {
    // The constructor fills this map, so the null case only occurs during superclass construction.
    if (this.sharingCubesSet == null) {
      return (ROLAPCube) super.getCube(); // During loading, no shared cubes has been set.
    }
    return this.sharingCubesSet.get(aCubeName);
  }

  @Override
  public int getIndex(String cubeName) {
    // Throws if the cube is not in the sharing set, because getCube(cubeName) then returns null.
    return getCube(cubeName).getDimensionIndex(this);
  }

  @Override
  public int getIndex() {
    return ((ROLAPCube) getCube()).getDimensionIndex(this);
  }

  @Override
  public String getV5UniqueName(final String cubeName) {
    return v5UniqueNameCache.getV5UniqueName(cubeName, ROLAPUtilities.getExpressionLocale(this));
  }

  @Override
  public String createV5UniqueName(final String cubeName, final String locale) {
    final ICube theCube;
    if (cubeName == null) {
      // A null cube name means the cube in the current context.
      theCube = getCube();
    } else {
      theCube = getCube(cubeName);
    }
    return UniqueNameGenerator.createROLAPV5UniqueName(theCube, locale, this);
  }

  /**
   * Double-checked lazy creation; the field is not volatile, so the first check may see a stale
   * null and fall into the locked path.
   */
  private ROLAPCacheEngine getOrCreateMetadataStorage() {
    if (this.metadataStorage != null) {
      return this.metadataStorage;
    } else {
      synchronized (this) {
        if (this.metadataStorage == null) {
          this.metadataStorage = new ROLAPCacheEngine(CacheEngineFactory.createStaticCache());
        }
        return this.metadataStorage;
      }
    }
  }

  @Override
  public ROLAPCacheEngine getMetadataStorage() {
    return getOrCreateMetadataStorage();
  }

  /**
   * Returns a UUID that let know if it's the same dimension shared within different cubes.
   */
  public String getUUID() {
    return shareDimUUID;
  }

  public boolean isSharing() {
    return !sharingCubesSet.isEmpty();
  }

  /**
   * Is dimension shareable?
   *
   * @return true
   */
  @Override
  public boolean isShareable() {
    return true;
  }
  
  public void close() {
    if (this.metadataStorage != null) {
      try {
        this.metadataStorage.close();
      } catch (CacheException e) {
        // Failures while closing are ignored.
      }
      this.metadataStorage = null;
    }
  }
  
  public ROLAPMetaLevel getMetaLevel(final String cubeName, final String hierarchyName, final String levelName) {

    final ROLAPCube cube = getCube(cubeName);
    final ROLAPMetaCube modelCube = getMetaCube(cube);
    if (modelCube != null) {
      final ROLAPMetaDimension metaDimension = findMetaDimension(modelCube.getDimensions());
      if (metaDimension != null) {
        // find hierarchy
        final ROLAPMetaHierarchy metaHierarchy = findMetaHierarchy(modelCube, metaDimension, hierarchyName);
        if (metaHierarchy != null) {

          // find hierarchy level
          final ROLAPMetaLevel metaLevel = findMetaLevel(metaHierarchy, levelName);
          if (metaLevel != null) {
            return metaLevel;
          } else if (isRootLevel(hierarchyName, levelName)) {
            // A root level has no meta level of its own, so null is the valid answer; any other
            // miss throws below.
            return null; // if root level. it's ok cause it doesn't have level object.
          }
        }
      }
    }
    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
        "Cannot find meta level for level: " + levelName);
  }
  
  protected ROLAPMetaCube getMetaCube(final ROLAPCube cube) {
    ROLAPMetaCube modelCube = cube.getModelCube();
    // A virtual cube has no model of its own, so the first sharing cube with one is used; map
    // order decides which.
    if (modelCube == null && cube instanceof ROLAPVirtualCube) {
      // a virtual cube has no model cube of its own,
      // use the first sharing cube that has one.
      final Collection<ROLAPCube> sharingCubes = this.sharingCubesSet.values();
      for (ROLAPCube sharingCube : sharingCubes) {
        modelCube = sharingCube.getModelCube();
        if (modelCube != null) {
          break;
        }
      }
    }
    return modelCube;
  }
  
  /**
   * Checks whether the named level of the named hierarchy is the root level.
   * 
   * @param hierarchyName name of the hierarchy
   * @param levelName name of the level
   * @return true if the level exists and is the root level, false otherwise
   */
  private boolean isRootLevel(final String hierarchyName, final String levelName) {

    final IHierarchy hierarchy = getHierarchy(hierarchyName);
    if (hierarchy != null) {
      final ILevel level = hierarchy.getLevel(levelName);
      if (level != null) {
        return level.isRootLevel();
      }
    }
    return false;
  }

  public ROLAPMetaHierarchy getMetaHierarchy(final String cubeName, final String hierarchyName) {

    final ROLAPCube cube = getCube(cubeName);
    final ROLAPMetaCube modelCube = getMetaCube(cube);
    if (modelCube != null) {
      final ROLAPMetaDimension metaDimension = findMetaDimension(modelCube.getDimensions());
      if (metaDimension != null) {
        final ROLAPMetaHierarchy metaHierarchy = findMetaHierarchy(modelCube, metaDimension, hierarchyName);
        if (metaHierarchy != null) {
          return metaHierarchy;
        }
      }
    }
    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
        "Cannot find meta hierarchy for hierarchy: " + hierarchyName);
  }

  @Override
  public ROLAPMetaDimension getMetaDimension() {
    final String cubeName = getCube().getName();
    if (cubeName != null) {
      final ROLAPCube cube = getCube(cubeName);
      final ROLAPMetaCube modelCube = getMetaCube(cube);
      if (modelCube != null) {
        return findMetaDimension(modelCube.getDimensions());
      }
    }
    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Cannot get meta dimension for shared dimension " + getName());
  }
  
  @Override
  public ROLAPMetaHierarchy getMetaDefaultHierarchy() {
    final String cubeName = getCube().getName();
    if (cubeName != null) {
      return getMetaHierarchy(cubeName, this.defaultHierarchy.getName());
    }
    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Cannot get meta default hierarchy for shared dimension " + getName());
  }
  
  private ROLAPMetaLevel findMetaLevel(final ROLAPMetaHierarchy metaHierarchy, final String levelName) {

    final ROLAPMetaLevel[] levels = metaHierarchy.getLevels();
    // parentChild hierarchies level are named Level N.
    // in metamodel are All level and the Leaf level.
    if (metaHierarchy.isRecursive()) {
      // Parent-child levels are named "Level N": N of 1 maps to the first meta level, and any
      // other N to the second. A non-numeric suffix throws NumberFormatException.
      if (levelName.indexOf("Level ") == 0) {
        final int levelIndex = Integer.valueOf(levelName.substring("Level ".length()).trim());
        if (levelIndex == 1) {
          return levels[0];
        } else {
          return levels[1];
        }
      }
    } else {
      for (ROLAPMetaLevel metaLevel : levels) {
        if (metaLevel.getName().equals(levelName)) {
          return metaLevel;
        }
      }
    }
    return null;
  }
  
  private ROLAPMetaHierarchy findMetaHierarchy(final ROLAPMetaCube modelCube, final ROLAPMetaDimension metaDimension, final String hierarchyName) {

    final ROLAPMetaHierarchy[] hierarchies = modelCube.getHierarchies(metaDimension);
    for (ROLAPMetaHierarchy metaHierarchy : hierarchies) {
      if (metaHierarchy.getName().equals(hierarchyName)) {
        return metaHierarchy;
      }
    }
    return null;
  }
  
  private ROLAPMetaDimension findMetaDimension(final ROLAPMetaDimension[] dimensions) {
    
    for (ROLAPMetaDimension metaDimension : dimensions) {
      if (metaDimension.getName().equals(this.getName())) {
        return metaDimension;
      }
    }
    return null;
  }
}

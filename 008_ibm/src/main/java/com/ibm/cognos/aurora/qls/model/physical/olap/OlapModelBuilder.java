/*
 * Builds an OLAP physical model by reading the dimensional metadata of a data source one cube at a
 * time. Callers register catalog and cube pairs with addCube and set the QLS and data source on
 * the base builder before calling build. build resolves the dimensional provider named by the
 * connection's providerType parameter and opens one query context, which every discovery call
 * shares. Each cube is then filled from the top down: cube, dimensions, hierarchies, levels, and
 * then each level's properties and, for measure dimensions, its measures. Every child is
 * discovered with restrictions built from its parent's names.
 */
package com.ibm.cognos.aurora.qls.model.physical.olap;

import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMeasure;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapModel;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.IHierarchyRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.ILevelRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IPropertyRecord;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.physical.AbstractPhysicalModelBuilder;
import com.ibm.norbevia.aurora.qls.query.QueryContext;
import com.ibm.cognos.aurora.qls.query.provider.Restrictions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OlapModelBuilder extends AbstractPhysicalModelBuilder
{
   // Name of the caption property added to each level
   private static final String MEMBER_CAPTION = "MEMBER_CAPTION";
   
   // Small holder for cube names
   private static final class CubeInfo
   {
      /**
       * Catalog and cube names exactly as passed to addCube; build uses them unchanged as the
       * CATALOG_NAME and CUBE_NAME restrictions.
       */
      private final String mCatalogName;
      private final String mCubeName;
      
      public CubeInfo(String catalogName,String cubeName)
      {
         mCatalogName = catalogName;
         mCubeName = cubeName;
      }
      
      public String getCatalogName()
      {
         return mCatalogName;
      }
      
      public String getCubeName()
      {
         return mCubeName;
      }
   }
   
   // List of cubes
   private final List<CubeInfo> mCubesToImport = new ArrayList<CubeInfo>();

   public OlapModelBuilder()
   {
      super();
   }
   
   /**
    * Duplicates are not checked, so the same pair added twice is discovered and added to the model
    * twice. Pairs are imported in the order they were added.
    */
   public void addCube(String catalogName,String cubeName)
   {
      mCubesToImport.add(new CubeInfo(catalogName,cubeName));
   }
   
   @Override
   public IPhysicalModel build()
   {
      // Both checks run before a model is created, so a missing QLS or data source fails before
      // any discovery request is sent.
      if(null==getQLS())
      {
         throw new IllegalStateException("qls was not set");
      }
      if(null==getDataSource())
      {
         throw new IllegalStateException("dataSource was not set");
      }
      
      // Create the new model and copy basic properties
      OlapModel model = new OlapModel();
      model.setCreationTime(new Date());
      model.setDataSource(getDataSource());
      model.setQLS(getQLS());
      model.setLocale(getLocale());
      
      // Get the dimensional data provider
      IConnectionSpec connSpec = getDataSource().getConnectionSpec();
      String providerType = connSpec.getParameterStringValue("providerType");
      IProviderManager providerMan = getQLS().getProviderManager();
      // The cast requires the provider registered for this type to be dimensional; any other
      // provider fails here with a ClassCastException.
      IDimensionalDataProvider provider = (IDimensionalDataProvider)providerMan.getDataProvider(providerType);
      
      // Create a query context to execute the discovery requests
      QueryContext queryContext = new QueryContext(LocalSessionContext.get());
      // With no locale, no content locale is set on the context here.
      if(getLocale()!=null)
         queryContext.setContentLocale(getLocale().toLocale());
      
      try
      {
         // For each cube to import
         for(CubeInfo ci : mCubesToImport)
         {
            // Discover the cube structure and metadata
            IRestrictions rest = new Restrictions();
            rest.put("CATALOG_NAME",ci.getCatalogName());
            rest.put("CUBE_NAME",ci.getCubeName());
            List<ICubeRecord> records = provider.discoverCubes(getDataSource(), rest, queryContext);
            // Only the first matching record is used. An empty result aborts the whole build, so
            // cubes already imported earlier in the loop are discarded along with the partly built
            // model.
            if(records.isEmpty())
               throw new QLSRuntimeException(QLSMessageKeys.MOD_CubeNotFound,ci.getCatalogName(),ci.getCubeName());
            
            // Populate it
            populateCube(provider,queryContext,model,records.get(0));
         }
      }
      finally
      {
         // Runs on both the normal and the exception path, so the shared context is always
         // terminated. A failed build returns no model.
         queryContext.terminate();
      }

      // Return the created model
      return model;
   }
   
   private void populateCube(IDimensionalDataProvider provider,IQueryContext queryContext,OlapModel model,ICubeRecord cubeRec)
   {
      // Create and populate the cube
      OlapCube cube = new OlapCube(model);
      cube.populateFromRecord(cubeRec);
      substituteInternalName(cube);
      model.addCube(cube);
      
      // Lookup the dimensions of the current cube
      IRestrictions rest = new Restrictions();
      // These restrictions use the cube's catalog and name as populated from the record, not the
      // strings passed to addCube.
      rest.put("CATALOG_NAME",cube.getCatalogName());
      rest.put("CUBE_NAME",cube.getName());
      List<IDimensionRecord> dimRecords = provider.discoverDimensions(getDataSource(), rest, queryContext);
      
      // Populate a dimension for each record
      for(IDimensionRecord dimRec : dimRecords)
         populateDimension(provider, queryContext, cube, dimRec);      
   }
   
   private void populateDimension(IDimensionalDataProvider provider,IQueryContext queryContext,OlapCube cube,IDimensionRecord dimRec)
   {
      // Create and populate the dimension
      OlapDimension dim = new OlapDimension(cube.getOlapModel(),cube);
      dim.populateFromRecord(dimRec);
      substituteInternalName(dim);
      cube.addDimension(dim);
      
      // Lookup the hierarchies of the current dimension
      Restrictions rest = new Restrictions();
      rest.put("CATALOG_NAME",cube.getCatalogName());
      rest.put("CUBE_NAME",cube.getName());
      // The dimension unique name narrows the hierarchies to this dimension, and the catalog and
      // cube names keep the search inside the same cube.
      rest.put("DIMENSION_UNIQUE_NAME",dim.getUniqueName());
      List<IHierarchyRecord> hierRecords = provider.discoverHierarchies(getDataSource(), rest, queryContext);
      
      // Populate a hierarchy for each record
      for(IHierarchyRecord hierRec : hierRecords)
         populateHierarchy(provider, queryContext, dim, hierRec);
   }
   
   private void populateHierarchy(IDimensionalDataProvider provider,IQueryContext queryContext,OlapDimension dim,IHierarchyRecord hierRec)
   {
      // Create and populate the hierarchy
      OlapHierarchy hier; 
      // The hierarchy class follows the dimension: measure dimensions get the measure variant, and
      // populateLevel makes the same choice for levels.
      if(dim.isMeasureDimension())
         hier = new OlapMeasureHierarchy(dim.getOlapModel(),dim);
      else 
         hier = new OlapHierarchy(dim.getOlapModel(),dim);
      hier.populateFromRecord(hierRec);
      substituteInternalName(hier);
      dim.addHierarchy(hier);
      
      // Lookup the levels of the current hierarchy
      Restrictions rest = new Restrictions();
      rest.put("CATALOG_NAME",dim.getCube().getCatalogName());
      rest.put("CUBE_NAME",dim.getCube().getName());
      rest.put("HIERARCHY_UNIQUE_NAME",hier.getUniqueName());
      List<ILevelRecord> levelRecords = provider.discoverLevels(getDataSource(), rest, queryContext);
      
      // Populate a level for each record
      for(ILevelRecord levelRec : levelRecords)
         populateLevel(provider,queryContext,hier,levelRec);
   }
   
   private void populateLevel(IDimensionalDataProvider provider,IQueryContext queryContext,OlapHierarchy hier,ILevelRecord levelRec)
   {
      // Create and populate the level
      IOlapModel model = hier.getOlapModel();
      OlapLevel level;
      if(hier.getDimension().isMeasureDimension())
         level = new OlapMeasureLevel(model,hier);
      else level = new OlapLevel(model,hier);
      level.populateFromRecord(levelRec);
      substituteInternalName(level);
      hier.addLevel(level);
      
      // Restrictions for the properties and members of the current level
      Restrictions rest = new Restrictions();
      rest.put("CATALOG_NAME",hier.getCube().getCatalogName());
      rest.put("CUBE_NAME",hier.getCube().getName());
      // A parent-child hierarchy is queried by its hierarchy unique name plus the level number,
      // and any other hierarchy by the level unique name. The same restrictions serve both the
      // property and the member discovery below.
      if(hier.isParentChild())
      {
         rest.put("HIERARCHY_UNIQUE_NAME",hier.getUniqueName());
         rest.put("LEVEL_NUMBER",level.getLevelNumber());
      }
      else rest.put("LEVEL_UNIQUE_NAME",level.getUniqueName());
      
      // Add the caption property
      OlapMemberProperty captionProp = new OlapMemberProperty(model,level);
      captionProp.setInternalName(MEMBER_CAPTION);
      captionProp.setName(MEMBER_CAPTION);
      captionProp.setCaption(MEMBER_CAPTION);
      captionProp.setUniqueName(MEMBER_CAPTION);
      // Integer.MAX_VALUE is used as the length bound of the caption's string type.
      captionProp.setDataType(DataTypes.getStringType(Integer.MAX_VALUE));
      captionProp.setRole(EPropertyRole.MEMBER_CAPTION);
      level.addMemberProperty(captionProp);
      
      // Lookup the properties of the current level
      List<IPropertyRecord> propRecords = provider.discoverProperties(getDataSource(),rest,queryContext);
      
      // For each property
      for(IPropertyRecord propRec : propRecords)
      {
         // Create and populate the property
         OlapMemberProperty prop = new OlapMemberProperty(model,level);
         prop.populateFromRecord(propRec);
         // Discovered properties are added as they come from the record, without the
         // substituteInternalName step that cubes, dimensions, hierarchies and levels go through.
         level.addMemberProperty(prop);
      }
      
      // If this is a measure hierarchy
      if(hier.getDimension().isMeasureDimension())
      {
         // Populate the measures of this level
         OlapCube cube = (OlapCube)hier.getCube();
         // This cast holds because the level was created as an OlapMeasureLevel under the same
         // isMeasureDimension test above.
         OlapMeasureLevel measureLevel = (OlapMeasureLevel)level;
         // Members are discovered with the same level restrictions as the properties, so only
         // members of this level are returned.
         List<IMemberRecord> memRecords = provider.discoverMembers(getDataSource(), rest, queryContext);
         for(IMemberRecord memRec : memRecords)
         {
            // Add measure to level
            IOlapMeasure measure = (IOlapMeasure)cube.getMemberFromRecord(memRec);
            measureLevel.addMeasure(measure);
         }
      }      
   }
}

package com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;

import java.util.List;
import java.util.Map;

/**
 * Cube of an SAP provider: it builds its dimensions from the model one to one and emits MDX in the
 * SAP form.
 */
public class LOLAPSAPCube extends LOLAPCube
{
   public LOLAPSAPCube(ICatalog catalog, ICube modelCube, IDataSource dataSource, String keyDate, MemberStorage memberStore, List<IMeasure> mdxQueryReferencedMeasures) throws ProviderException 
   {
      super(catalog, modelCube, dataSource, keyDate, memberStore);
      
      // An empty list leaves the measure info the superclass set up in place.
      if (!mdxQueryReferencedMeasures.isEmpty())
      {
         setMeasureInfo(mdxQueryReferencedMeasures);
      }
   }
   
   /*
    * Creates one SAP dimension per model dimension, so that no extra Measures dimension
    * is added besides the Measures dimension already in the list of model dimensions.
    */
   public void initialiseDimensions()
   {
      if (!dimsInitialised)
      {
         List<IDimension> otherDims = modelCube.getDimensions();

         for (int i = 0; i < otherDims.size(); i++)
         {
            IDimension   dim  = otherDims.get(i);
            String       name = dim.getUniqueName();
            
            // Strips one leading and one trailing character, so "[Sales]" gives "Sales"; this
            // assumes a name that starts with '[' also ends with ']'. An empty unique name would
            // throw here.
            if (name.charAt(0) == '[')
            {
               name = name.substring(1, name.length() - 1);
            }
            // The dimension registers itself with this cube in its constructor; its hierarchies
            // need that link before they are initialised.
            LOLAPSAPDimension  newDim = new LOLAPSAPDimension(name, this, dim);

            newDim.initialiseHierarchies();
         }
         // Set only after every dimension is built, so an exception part way through leaves the
         // flag false.
         dimsInitialised = true;
      }
   }
   
   /*
    * For SAP, the MUN doesn't include any enclosing quotes, so it is used as is.
    */
   public String getMDXMemberUniqueName (IMember  member)
   {
      return member.getUniqueName();
   }
   
   /**
    * SAP member unique names need no mapping, so the provider name is returned and the map is
    * ignored.
    */
   public String getCubicsMUN(String providerMUN, Map<String, String> essMemberNameToUName)
   {
      return providerMUN;
   }
   
   public String getMDXAxisAttributes (int axisNum)
   {
      String  axisName;
      // Only axes 0 and 1 are supported; any other number is an internal error.
      switch (axisNum)
      {
         case 0:
            axisName = "COLUMNS";
            break;
         case 1:
            axisName = "ROWS";
            break;
         default:
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "LOLAPSAPCube.getMDXAxisAttribues - bad axisNum");
      }
      return " ON " + axisName;
   }

   // The cube name is enclosed within square brackets.
   public String getMDXFromClause()
   {
      return " FROM ["+getName()+"]";
   }
   
   public String getMDXQueryAttributes()
   {
      return " CELL PROPERTIES CELL_ORDINAL, VALUE, FORMAT_STRING";
   }
   
   /*
    * The default measure levels in SAP providers are not actual levels within a member of the [Measures] hierarchy
    * but separate levels that are grouped together, so nothing is updated here.
    */
   public void updateMeasuresLevelInfo(LOLAPLevel level)
   {
   }
   
   /**
    * SAP level indexes line up with the local levels one to one.
    */
   public int getCorrespondingLOLAPLevelIndex(IHierarchy hierarchy, int providerLevelIndex)
   {
      return providerLevelIndex;
   }
   
   // SAP providers don't have the concept of measure properties (information in fact tables that isn't for aggregation).
   public void loadMemberProperties(LOLAPLevel level)
   {
   }
   
   /*
    * For the measures dimension or a key figure structure, the default member is replaced by a dummy
    * measure on the level of the current default member, or on the first level if there is none.
    */
   public void resetDefaultMember(LOLAPHierarchy hierarchy)
   {
      LOLAPDimension  dim = (LOLAPDimension)(hierarchy.getDimension());
      
      if (dim.isMeasuresDimension() || dim.isKeyFigureStructure())
      {
         IMember  member = hierarchy.getDefaultMember();
         ILevel   level = null;
         
         // With no default member, the dummy measure goes on the first level; this assumes the
         // hierarchy has at least one level.
         if (member != null)
         {
            level = member.getLevel();
         }
         else
         {
            level = hierarchy.getLevel(0);
         }
         // The dummy measure replaces the real default member, so no real measure is picked as the
         // default.
         LOLAPMeasure  dummyMeasure = new LOLAPMeasure("DummyMeasure", level);
         
         hierarchy.setDefaultMember(dummyMeasure);
      }
   }
   

   // Set SAP-specific restrictions based on the cube this is associated with.
   public void addProviderSpecificRestrictions(IRestrictions restrictions)
   {
      restrictions     .add(RestrictionType.          CUBE_OBJECT, modelCube);
      Boolean         useMetadataCall = getUseMetadataCallOnly();
      // The optional restrictions below are added only when set; CUBE_OBJECT and SUPRESS_NULLS are
      // always added.
      if (useMetadataCall != null)
         restrictions  .add(RestrictionType.USE_METADATA_CALL_ONLY, useMetadataCall);
      String           sapVariables  = getSAPVariables();
      if (sapVariables != null)
            restrictions.add(RestrictionType.VARIABLES_VALUE, sapVariables);
      if (getKeyDate() != null)
         restrictions  .add(RestrictionType.KEY_DATE,       getKeyDate());
      restrictions     .add(RestrictionType.SUPRESS_NULLS,   getSupressNulls());
   }
   
   // Returns the last bracketed part of the cached member unique name.
   public String getMemberName(ICacheKey memberKey)
   {
      String  name = null;
      
      try
      {
         name = getSAL().getMemberUniqueNameFromCache(memberKey);
         // For "[D].[H].[M1]" the name becomes "M1". The last character is always cut, so this
         // assumes the name ends with ']'.
         if ((name.length() != 0) && (name.lastIndexOf('[') != -1))
         {
            name = name.substring(name.lastIndexOf('[') + 1, name.length()-1);
         }
      }
      catch (Exception  e)
      {
         // Storage timestamp details are logged only when they are available, and the exception is
         // rethrown either way.
         String  msTsInfo = LOLAPMemberProxy.gatherMemberStorageTimestampInfo(this);
         if (msTsInfo != null)
         {
            StringBuilder strBldr = new StringBuilder("SAL exception encountered during member name retrieval");
            strBldr.append(msTsInfo);
            mMSErrorLogger.log(strBldr.toString());
         }
         throw XQERuntimeException.wrap(e);
      }
      return name;
   }

   public String getCachedMUNPropName()
   {
      return "SAP_BUSINESS_KEY";
   }
   
   protected boolean hasInconsistentMeasureValues()
   {
      return true;
   }
   
   protected boolean supportsPartialLoadingOfPropertiesForCachedMembers()
   {
      return true;
   }

   /*
    * Don't add the where condition if it is a non-measures dimension and the member is the root or default
    * member of its hierarchy.  This is only checked when the unique name of the member's hierarchy matches
    * that of the dimension.
    */
   public boolean addToWhereCondition(IDimension  dim, IMember  member)
   {
      if (!dim.isMeasuresDimension())
      {
         IMember  candidate = null;
         IHierarchy hier = ((LOLAPHierarchy)(member.getHierarchy())).getModelHierarchy();
         
         // The root or default member is looked up only for a hierarchy that carries the
         // dimension's unique name; in any other case candidate stays null and the member is
         // always added.
         if (hier.getUniqueName().equals(dim.getUniqueName()))
         {
            candidate = hier.getRootMember();
            if (candidate == null)
            {
               candidate = hier.getDefaultMember();
            }
         }
         String  uniqueName = member.getUniqueName();
         if (candidate != null)
         {
            if (uniqueName.equals(candidate.getUniqueName()))
            {
               return false;
            }
            // A member that is not the root is then checked against the default member, which this
            // assumes is not null.
            candidate = hier.getDefaultMember();
            if (uniqueName.equals(candidate.getUniqueName()))
            {
               return false;
            }
         }
      }
      return true;
   }
   
   public ICacheKey getSingleMemberFromCache (LOLAPDimension  dim, LOLAPHierarchy  hier, String  mun)
   {
      IRestrictions restrictions = getCubeRestrictions();
      String  dun = null;
      String  hun = null;
      
      if (hier == null)
      {
         // Without a hierarchy, the hierarchy unique name is taken from the first node of the member unique name.
         int memberNameEndNdx = mun.indexOf("].[") + 1;
         if (memberNameEndNdx <= 2)
            return null;
         
         hun = mun.substring(0, memberNameEndNdx);
      }
      else
      {
         hun = hier.getExternalName();
      }
      if (dim == null)
      {
         IHierarchy  iHierarchy = null;
         
         int  dimCnt = getDimensionCount();
         
         // The first dimension that knows the hierarchy name wins.
         for (int i = 0; (i < dimCnt) && (iHierarchy == null); i++)
         {
            iHierarchy = getDimension(i).getHierarchy(hun);
         }
         if (iHierarchy == null)
            return null;
         
         dun = ((LOLAPDimension)(iHierarchy.getDimension())).getExternalName();
      }
      else
      {
         dun = dim.getExternalName();
      }
      
      restrictions     .add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
      restrictions     .add(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);
      restrictions     .add(RestrictionType.MEMBER_UNIQUE_NAME, mun);
      // Asks for the member together with its ancestors.
      restrictions     .add(RestrictionType.TREEOP, MetadataUtil.TREEOPENUMSELFANCESTORS);

      return getSecuredMetadataProvider().collectSingleMemberInCache(restrictions);
   }

   public boolean isCubeExistOnDataSource()
   {
      IRestrictions  restrictions = new MetadataRestriction();
      
      restrictions               .add(RestrictionType.CATALOG, getCatalogName());
      restrictions               .add(RestrictionType.CUBE,    getName());
      if (getKeyDate() != null)
         restrictions            .add(RestrictionType.KEY_DATE,        getKeyDate());
      List<CubeRecord>     cubes = getSecuredMetadataProvider().getCubes(restrictions);
      
      // Any cube matching catalog, name and key date counts as present.
      return cubes.size() != 0;
   }
   
   protected IHierarchy getDefaultHierarchy(IDimension dimension)
   {
      IDimension  modelDimension = ((LOLAPDimension)dimension).getModelDimension();
      List<IHierarchy>  hierarchies = dimension.getHierarchies();
      
      /*
       * For a non-measures dimension, the model's default hierarchy is preferred, then the hierarchy
       * named after the dimension, as long as it has a single root and at most two levels.
       * Otherwise the first hierarchy is taken.
       */
      if (!modelDimension.isMeasuresDimension())
      {
         IHierarchy modelDefaultHierarchy = modelDimension.getDefaultHierarchy();
         
         for (int  i = 0; i < hierarchies.size(); i++)
         {
            Hierarchy h = (Hierarchy)(hierarchies.get(i));
            
            // Only the model default hierarchy is tried here; if it has several roots or more than
            // two levels, the search goes on to the name match below.
            if (!h.getUniqueName().equals(modelDefaultHierarchy.getUniqueName()))
            {
               continue;
            }
            if ((h.isMultiRoot()) || (h.getLevels().size() > 2))
            {
               break;
            }
            
            return h;
         }
         for (int  i = 0; i < hierarchies.size(); i++)
         {
            Hierarchy  h = (Hierarchy)(hierarchies.get(i));
            
            // The hierarchy named after its dimension is the second choice, under the same
            // single-root and two-level limit.
            if (h.getUniqueName().equals(dimension.getUniqueName()))
            {
               if ((h.isMultiRoot()) || (h.getLevels().size() > 2))
               {
                  break;
               }
               return h;
            }
         }
      }
      
      // Measures dimensions and dimensions with no suitable hierarchy fall back to the first
      // hierarchy, or null when there are none.
      if (hierarchies.size() > 0)
      {
         return hierarchies.get(0);
      }
      
      return null;
   }

   public ICube.CubeTypeEnum getType()
   {
      return  ICube.CubeTypeEnum.SAP;
   }

   @Override
   public String getCubeCurrentPeriod()
   {
      return null;
   }
}

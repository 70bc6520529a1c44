package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * SAP flavour of the local OLAP cube: unique names are used as they are, and several LOLAPCube
 * hooks do nothing here.
 */
public class LOLAPSAPCube extends LOLAPCube {

    public LOLAPSAPCube(ICatalog catalog, ICube modelCube, IDataSource dataSource, String keyDate, MemberStorage memberStore) throws ProviderException
    {
        super(catalog, modelCube, dataSource, keyDate, memberStore);
    }

    
    @Override
    public String getMDXMemberUniqueName(IMember member)
    {
        // just return the UniqueName, i.e. don't use external name  
        return member.getUniqueName();
    }

    
    public String getCubicsMUN(String providerMUN, Map<String, String> essMemberNameToUName)
    {
        // no-op for SAP
        return providerMUN;
    }
    

    /**
     * Only axes 0 and 1 are supported; any other axis number is an internal error.
     */
    @Override
    public String getMDXAxisAttributes(int axisNum)
    {
        String axisName;
        switch( axisNum )
        {
           case 0:
              axisName = "COLUMNS";
              break;
           case 1:
              axisName = "ROWS";
              break;
           default:
               throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                     "LOLAPSAPCube.getMDXAxisAttribues - bad axisNum" );
        }
        return " ON " + axisName;
    }
    
    

    @Override
    public String getMDXFromClause()
    {
       return " FROM [" + getName() + "]";
    }
    
    
    @Override
    public String getMDXQueryAttributes()
    {
       return " CELL PROPERTIES CELL_ORDINAL, VALUE, FORMAT_STRING";
    }
    
    @Override
    public void updateMeasuresLevelInfo( LOLAPLevel level )
    {
       // no-op for SAP
    }
    
    @Override
    public int getCorrespondingLOLAPLevelIndex( IHierarchy hierarchy, int providerLevelIndex )
    {
       // LOLAP levels line up with the provider levels
       return providerLevelIndex;
    }
    
    
    @Override
    public void loadMemberProperties( LOLAPLevel level )
    {
       // no-op for SAP
    }

    
    /**
     * For a measures dimension or key figure structure, the default member is replaced by a new
     * dummy measure on the same level.
     */
    @Override
    public void resetDefaultMember(LOLAPHierarchy hierarchy)
    {
        LOLAPDimension dim = (LOLAPDimension)hierarchy.getDimension();
        if(dim.isMeasuresDimension() || dim.isKeyFigureStructure())
        {    
	        IMember member = hierarchy.getDefaultMember();
	        // The name must be exactly "DummyMeasure", or the LOLAPMeasure constructor throws.
	        LOLAPMeasure member1 = new LOLAPMeasure("DummyMeasure",member.getLevel());
	        hierarchy.setDefaultMember(member1);
        }
    }
    
   
    @Override
    public void addProviderSpecificRestrictions( IRestrictions restrictions )
    {
        restrictions.add(RestrictionType.CUBE_OBJECT, modelCube );
        
        Boolean useMetadataCall = getUseMetadataCallOnly();
        if( useMetadataCall != null )
            restrictions.add( RestrictionType.USE_METADATA_CALL_ONLY, useMetadataCall );
        
        String sapVariables = getSAPVariables();
        if( sapVariables != null )
            restrictions.add( RestrictionType.VARIABLES_VALUE, sapVariables );
            
        if( getKeyDate() != null )
            restrictions.add( RestrictionType.KEY_DATE, getKeyDate() );
        
        // Always added, unlike the optional restrictions above, which are skipped when null.
        restrictions.add(RestrictionType.SUPRESS_NULLS, getSupressNulls() );
    }    
    
    @Override
    public String getMemberName(ICacheKey memberKey)
    {
        String name = null;
        
        try
        {
            //The member name is requested, not the unique name, so
            //strip the member name portion off the cached unique name.
            name = getSAL().getMemberUniqueNameFromCache(memberKey);
            // Keeps the text between the last '[' and the final character, so "[Dim].[Hier].[A]"
            // gives "A"; a name without '[' is returned whole.
            if(name.length() != 0 && name.lastIndexOf('[') != -1)
            	name = name.substring(name.lastIndexOf('[') + 1, name.length() - 1);
        }        
        catch(Exception e) 
        {
            //Log the timestamps of member storage objects when a member
            //name retrieval attempt fails.
            String msTsInfo = LOLAPMemberProxy.gatherMemberStorageTimestampInfo(this);
            if(msTsInfo != null)
            {
                StringBuilder strBldr = new StringBuilder("SAL exception encountered during member name retrieval");
                strBldr.append(msTsInfo);
                mMSErrorLogger.log(strBldr.toString());
            }
            
            throw new XQERuntimeException(e);            
        }
        return name;      
    }
    
    
    @Override
    public String getCachedMUNPropName()
    {
        return "SAP_BUSINESS_KEY";
    }


    @Override
    protected boolean hasInconsistentMeasureValues()
    {
        return true;
    }


    @Override
    protected boolean supportsPartialLoadingOfPropertiesForCachedMembers()
    {
        // If the bulk of the member properties are already in the cache, then 
        // assume that the rarely accessed properties can be loaded as a later 
        // phase on an on-demand basis. 
        return true;
    }

    /**
     * Returns false when the member is the root or the default member of the dimension's default
     * hierarchy, so it is left out of the slicer; members of other hierarchies are always added.
     */
    @Override
    public boolean addToWhereCondition(IDimension dim, IMember member)
    {
        //If not a Measure Dimension make sure that not root of a hierarchy before adding to slicer
        if(dim.isMeasuresDimension())
            return true;
        
        IMember rootMbr = null;

        IHierarchy defHier = ((LOLAPDimension)dim).getDefaultHierarchy();
        //Get hierarchy for provider member
        IHierarchy hier = ((LOLAPHierarchy)member.getHierarchy()).getModelHierarchy();
        String memberName = null;
      //Is this a default hierarchy?
        if(hier.getUniqueName().equals(defHier.getUniqueName()))
        {               
            rootMbr = (IMember)hier.getRootMember();                       
        }
        
        memberName = member.getUniqueName();
        if(rootMbr != null)
        {       		
            String rootName = rootMbr.getUniqueName();          

            //Is this the root of a hierarchy?
            if(memberName.equals(rootName))
                return false;
            
            //Dont add the member to the where clause if it is the default member of the given hierarchy
            rootMbr = (IMember)hier.getDefaultMember();
            rootName = rootMbr.getUniqueName();                
            if (memberName.equals(rootName)) 
                return false;
        }
        return true;
    }
    
    
    @Override
    public ICacheKey getSingleMemberFromCache(LOLAPDimension dim, LOLAPHierarchy hier, String mun) {
    	ICacheKey memberCacheKey = null;
    	IRestrictions restrictions = getCubeRestrictions();
    	String dun = null;
     	String hun = null;
    	
    	//Are we dealing with a subselect scenario where...
    	if(hier == null) {
            //We are not provided with dimension and hierarchy restriction.
            //In a subselect scenario like this, extract the hierarchy unique name from the requested mun.
            int memberNameEndNdx = mun.indexOf("].[") + 1;
            if(memberNameEndNdx <= 2)
                return null;

            hun = mun.substring(0,memberNameEndNdx);    		
    	}
    	else
    		hun = hier.getExternalName();

    	if(dim == null) {
    		//Retrieve the dimension that the hierarchy is parented by.
            IHierarchy iHierarchy = null;
            int dimCnt = getDimensionCount();
            int i=0;
            // Scans the dimensions in order and stops at the first one that holds the hierarchy.
            while(i<dimCnt && iHierarchy == null) {
                iHierarchy = getDimension(i).getHierarchy(hun);
                i++;
            }
            
            if(iHierarchy == null)
            	return null;
            	
            dun = ((LOLAPDimension) iHierarchy.getDimension()).getExternalName();  
    	}	
    	else
    		dun = dim.getExternalName();    	    
    	
        restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dun);
        restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hun);
        
        restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, mun);
        // SELF and ANCESTORS are both requested, and only the first key returned is used.
        restrictions.add(RestrictionType.TREEOP, EnumSet.of(TreeOperatorEnum.SELF, TreeOperatorEnum.ANCESTORS));	        
        
        List<ICacheKey> memberCacheKeys = null;
        memberCacheKeys = getSecuredMetadataProvider().collectMembersInCache(restrictions);	 
        
        if(memberCacheKeys.size() > 0)
            memberCacheKey = memberCacheKeys.get(0);        	      
    	
        return memberCacheKey;    	
    } 
    
    /**
     * Prefers the model's default hierarchy, then the hierarchy named after the dimension, but
     * only when it is single-rooted with at most two levels; otherwise the first hierarchy is
     * used, or null if there are none.
     */
    @Override
    protected IHierarchy getDefaultHierarchy(IDimension dimension) {
        IDimension modelDimension = ((LOLAPDimension)dimension).getModelDimension();
        List<IHierarchy> hierarchies = dimension.getHierarchies();
        if(!modelDimension.isMeasuresDimension()) {
            IHierarchy hierarchy = ((IDimension)modelDimension).getDefaultHierarchy();
            for(int i=0;i<hierarchies.size(); i++) {
                Hierarchy h = (Hierarchy)hierarchies.get(i);
                //Find first matching hierachy to the defaultHier.
                if(h.getUniqueName().equals(hierarchy.getUniqueName())) {
                    //Make sure hier has only allMember and leaf level..
                    if(h.isMultiRoot() || (h.getLevels().size() > 2))
                        break;
                    else
                        return h;
                }
            }
            //Find first hierarchy matching the dimension
            for(int j=0;j<hierarchies.size(); j++) {
                Hierarchy h = (Hierarchy)hierarchies.get(j);
                if(h.getUniqueName().equals(dimension.getUniqueName())) {
                    //Make sure hier has only allMember and leaf level..
                    if(h.isMultiRoot() || (h.getLevels().size() > 2))
                        break;
                    else
                        return h;
                }
            }
        }
        if(hierarchies.size() > 0) {
            return hierarchies.get(0);
        }
        return null;
    }
    
}

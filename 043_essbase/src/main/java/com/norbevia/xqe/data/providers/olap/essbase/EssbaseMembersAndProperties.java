/*
 * Fetches the members of one Essbase dimension with their comment, alias and attribute properties,
 * and turns each one into a MemberRecord. getMemberRecordsWithProperies sets the per-call state on
 * this outer instance: dimension name, measure flag and caption flag. runDataQuery then builds an
 * MDX statement through DataMemberRecordHelper, runs it on the connection and walks the returned
 * row axis. For each member, setNames fills the shared level and unique-name fields, and
 * generateMemberRecord reads the member's properties by a running index. That index only lines up
 * because the properties are read in the same order the MDX lists them.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.essbase.api.base.IEssValueAny;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssMdMember;
import com.essbase.api.datasource.IEssCube;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* This is a class to populate memembers, performing the methods 
 * for getMembers() & getChildren()
 *   
 *
 */
public class EssbaseMembersAndProperties {

    private static final String STR_SELECT = "SELECT {} on AXIS(0), {[";
    private static final String STR_ENDSELECT = "} ";
    private static final String MDX_COMMA = " , ";
    /**
     * The fixed property list that every generated statement carries. Alias table names and
     * attribute property names are appended after it, and the per-member property index walks this
     * combined list in this order.
     */
    private static final String STR_PROPERTIES = "DIMENSION PROPERTIES ANCESTOR_NAMES, COMMENTS, MEMBER_UNIQUE_NAME";
    /**
     * Closes the row set and names the cube. The catalog and cube are joined inside one pair of
     * brackets, giving for example " ON AXIS(1) FROM [App.Db]".
     */
    private static final String STR_AXIS_FROM = " ON AXIS(1) FROM [";

    private static final String STR_CHILDREN = ".CHILDREN} ";
    private static final String STR_COMMA_OPEN_BRKT = ", [";
    private static final String STR_OPENING_BRKT = "[";
    private static final String STR_CLOSING_BRKT = "]";
    private static final String STR_FULL_STOP = ".";
    private static final String STR_BRKT_BRKT = "].[";
    
    private static final String STR_MEMBER = "MEMBER(\"";
    private static final String STR_CLOSING_PRTS = "\")";
    
    /**
     * Catalog and cube names below are read once, from the connection's cube at construction, and
     * every generated statement targets them.
     */
    private final EssbaseConnection          connection;
    private final EssbaseWrappers                essbaseAPI;
    private final EssbaseMetadataCache       metadataCache;
    private final EssbaseLocalizedString     localizedStringHelper;
    
    private final String                     catalogName;
    private final String                     cubeName;
    
    // Initialized for each dimension.
    private String                           dimensionName        = null;
    /**
     * Fields from here to isMeasure are shared with the inner helper classes. setNames overwrites
     * them for each returned member, and getMemberRecordsWithProperies overwrites dimensionName
     * and the flags on each call.
     */
    private String                           levelName               =  null;


    /**
     * -1 until setNames computes the level of the current member.
     */
    private int                              levelNumber          = -1;
    
    // Initialized for each dimension

    private String                           dimensionUN          = null;
    private String                           hierarchyUN          = null;
    private String                           levelUN              = null;

    /**
     * True only when the call supplied at least one alias table. It decides both whether alias
     * columns are added to the MDX and whether getCaption consumes property slots for them, so
     * those two stay in step.
     */
    private boolean                          isCaptionRequested   = false;
    /**
     * When set, setNames lowers each computed level number by one.
     */
    private boolean                          isMeasure            = false;
    
    private final XQELogger                  logger               = XQELog.getLogger(
                                                                      ServiceEnumeration.XQEODP, "Essbase",
                                                                      "Metadata", LogLevel.INFO);
    
    /**
     * The connection must already hold its API wrapper, metadata cache and cube, since all are
     * fetched here and kept for the instance's lifetime.
     */
    public EssbaseMembersAndProperties(EssbaseConnection theConnection, EssbaseLocalizedString theLocalizedStringHelper) {
        this.connection = theConnection;
        this.essbaseAPI = connection.getEssAPI();
        this.metadataCache = connection.getMetadataCache();
        IEssCube cube = metadataCache.getEssConnectionCube();
        this.catalogName = essbaseAPI.getCatalogName(cube);
        this.cubeName = essbaseAPI.getCubeName(cube);
        this.localizedStringHelper = theLocalizedStringHelper;
    }
    
   
        
    /**
     * Entry point. The flags must be set here before runDataQuery, because query generation and
     * record building both read them. Found members are appended to membersFound rather than
     * returned.
     */
    public void getMemberRecordsWithProperies(String inputLevelName, EssbaseMetadataProvider.QueryParameters parameters, List<MemberRecord> membersFound ) {
        
        dimensionName = parameters.dimName;
        Map<String, String> aliasTableNames = parameters.aliasTableNames;
        
        // A null or empty alias map means captions fall back to the member name.
        isCaptionRequested = aliasTableNames != null && !aliasTableNames.isEmpty();
        
        String measureDimensionName = metadataCache.getMeasureDimensionName();
        
         // Compares case-sensitively against the cache's measure dimension name.
         isMeasure = dimensionName.equals(measureDimensionName);
         runDataQuery ( inputLevelName, parameters, membersFound);
    }



    //run the date query and get values 
    public void runDataQuery( String inputLevelName, EssbaseMetadataProvider.QueryParameters parameters, List<MemberRecord> membersFound ) {
        
        // Relies on dimensionName, isMeasure and isCaptionRequested already set by
        // getMemberRecordsWithProperies. The dataset must be handed to the helper before
        // getMemberRecords, which reads its axes.
        DataMemberRecordHelper recordHelper = new DataMemberRecordHelper(inputLevelName, parameters);
        String mdx = recordHelper.generateCMD();
        IEssMdDataSet dataSet = connection.getMdDataSet(catalogName, cubeName, mdx);
        recordHelper.setDataset(dataSet);
        recordHelper.getMemberRecords(membersFound);
        
    }
    

    /**
     * Template for turning one query result member into a MemberRecord. Subclasses supply the MDX
     * and the per-member property readers, and generateMemberRecord calls those readers in a fixed
     * order.
     */
    private abstract class MemberRecordHelper
    {
         protected final String inputLevelName; 
         protected final EssbaseMetadataProvider.QueryParameters parameters;
        
         MemberRecordHelper(String theInputLevelName, EssbaseMetadataProvider.QueryParameters theParameters) {
    	    inputLevelName = theInputLevelName;
    	    parameters = theParameters;
         }
         
         /**
          * Derives the member's level from its ancestors: parent number plus one, one less in the
          * measure dimension. For example, a member whose parent number is 1 gets level 2, or
          * level 1 in the measure dimension. It then resolves the level name and the dimension,
          * hierarchy and level unique names into the shared fields.
          */
         protected void setNames(String currentLevelName, EssbaseMemberAncestorsHelper ancestorNames) {
        
            levelNumber = ancestorNames.getParentNumber() + 1;

            if(isMeasure) {
                   levelNumber--;
            }
	           
            // Determine the level name.
            // If a level name is already known for this member, use it.

             
            if( currentLevelName != null) {
                   levelName = currentLevelName;
            }
           
        	
            // O.W. search for it in the dimension level cache
            else {
                   // Without a known level name, the level is taken by position. The loop advances
                   // the iterator levelNumber + 1 times, so level 2 yields the third record of the
                   // dimension's level cache.
                   Set<LevelRecord> levelCache = metadataCache.getDimensionLevelCache(ancestorNames.getDimensionName());
                   Iterator<LevelRecord> iter = levelCache.iterator();
                   LevelRecord         levelRecord = null;

                   for(int i = 0; i <= levelNumber; i++) {
                   	  levelRecord = iter.next();
                   }
                   
                   // A negative level number skips the loop entirely, leaving levelRecord null.
                   if(levelRecord == null) {
                   	   throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,"Error during creating and caching cache members: levelRecord here is null");
                   }
                    levelName = levelRecord.getName();
                    
            }
            // Basic information.

            dimensionUN = EssbaseMetadataNames.createDimensionUniqueName(dimensionName);
            hierarchyUN    = EssbaseMetadataNames.createHierarchyUniqueName(dimensionName);
            levelUN        = EssbaseMetadataNames.createLevelUniqueName(dimensionName, levelName);
        }
   	
      protected abstract String generateCMD();
      protected abstract void getMemberRecords(List<MemberRecord> membersFound);

      /**
       * Must run after setNames for the same member, since it copies the level and unique-name
       * fields set there. The cancel check runs first, so a cancelled request stops before any
       * property is read.
       */
      public MemberRecord generateMemberRecord(EssbaseMemberAncestorsHelper ancestorNames,
                Map<String, String> aliasTableNames) {
                	
         if( metadataCache.getCancelManager()!= null && metadataCache.getCancelManager().isRequestCancelled()){
                throw new OperationCanceledException();
               }
        	
            MemberRecord memberRec = new MemberRecord();
            String memberName = getMemberName();
            memberRec.setName(memberName);
            setMemberUniqueName(memberName, ancestorNames, memberRec);
          
            String description= getDescription();
            if( !EssbaseUtil.isEmpty(description ) )
            	memberRec.setDescription(description);
            
            // Despite its name, in the data helper this only steps past one property slot, and it
            // must stay between getDescription and getCaption. Reordering these calls would shift
            // every following property read onto the wrong column.
            setMemberUniqueness();
            
            // --------------------------------------------------------
            // Caption
            // --------------------------------------------------------

            LocalizedString localizedCaption = getCaption();
            memberRec.setCaption(localizedCaption);
           
            memberRec.setLevelNumber(levelNumber);
              // Level 0 or below is treated as a root with no parent. Any deeper member counts
              // exactly one parent.
              if( levelNumber <= 0 ) {
                      memberRec.setParentCount(0);
            }

              else {
                 memberRec.setParentCount(1);
              }
              // A root at level 0 therefore records parent level -1.
              memberRec.setParentLevelNumber(levelNumber - 1);
              memberRec.setParentUniqueName(ancestorNames.getParentUniqueName());
              memberRec.setCatalogName(catalogName);
              memberRec.setCubeName(cubeName);
              memberRec.setDimensionUniqueName(dimensionUN);
              memberRec.setHierarchyUniqueName(hierarchyUN);
              memberRec.setLevelUniqueName(levelUN);
              // The unique id is the plain member name, not the unique name set above.
              memberRec.setUniqueId(memberRec.getName());

            // --------------------------------------------------------
            // Type
            // --------------------------------------------------------

            MemberTypeEnum memberType = getMemberType();
              memberRec.setType(memberType);

            // --------------------------------------------------------
            // Add the Attribute properties for the member.
            // The name has to match those in the dimension info object.
            // --------------------------------------------------------
            
            setAttributeProperies(memberRec);
            
            return memberRec;
        }
      
   	// set the unique name

	private void setMemberUniqueName(	String memberName, 
										EssbaseMemberAncestorsHelper ancestorNames, 
										MemberRecord memberRec) {

		// Three cases. With a parent, the name is appended to the parent's unique name. A member
		// named like the dimension, the dimension root, gets a unique name from its own name
		// alone. Any other parentless member is qualified by the dimension name.
		String externalMUN = null;
        if (ancestorNames.isParentExist()) {
            externalMUN = UniqueNameGenerator.appendUniqueName(ancestorNames.getParentUniqueName(),memberName);
        } 
        else if (memberName.equals(dimensionName)) {
               externalMUN = UniqueNameGenerator.createUniqueName(memberName);
         }
        
        else {
            externalMUN = UniqueNameGenerator.createUniqueName(dimensionName,memberName);
        }
		       memberRec.setUniqueName(externalMUN);
	 }
        
 	protected abstract String getMemberName();

	protected abstract String getDescription();

	protected abstract void setMemberUniqueness() ;

	protected abstract LocalizedString getCaption();

	// return member type
	
	protected abstract MemberTypeEnum getMemberType();


	protected abstract void setAttributeProperies(MemberRecord memberRec);  
    }
    
    /**
     * Builds the member query from the call parameters and reads record fields from the current
     * result member. essMember and propertyIndex are reset for every member in getMemberRecords.
     */
    private class DataMemberRecordHelper extends MemberRecordHelper {

        private IEssMdDataSet  dataSet = null;
    	private IEssMdMember    essMember = null;
    	/**
    	 * Next property slot to read for the current member. The reads consume it in the MDX
    	 * order: comments, the unique-name slot, one per alias table, then one per cached
    	 * attribute property.
    	 */
    	private int propertyIndex = 1;
    	
        
        DataMemberRecordHelper( String inputLevelName, EssbaseMetadataProvider.QueryParameters parameters) {
        	super(inputLevelName, parameters);
        }
        
        
        /*
         * The MDX form depends on what is given: a member name selects the
         * member (with an optional tree operation - SELF, CHILDREN or
         * DESCENDANTS), otherwise the members of the level are selected by
         * level name or, failing that, by level number.
         */
        
        protected String generateCMD() {
            String mdx = null;
            
          // A member name takes precedence over a level name, and a level name over a level
          // number. A negative level number with neither name set is rejected.
          if(parameters.memberName != null) {
        	   
                mdx = generateMDXmbr();
            }

            else if(inputLevelName != null) {
          
               mdx = generateMDXlvlName();
            }

            // Generate MDX by level number.
           
            else if( parameters.levelNumber >= 0 ){
            
                mdx = generateMDXlvlNumber();
            }
            
            
            // Unable to generate the MDX statements
                
            else {
             
                if(logger.isOn(LogLevel.ERROR)) {

                    logger.log( 
                        LogLevel.ERROR,
                        "For getMembers() metadata API call attribites are requested to be returned with members, but member name or level name/number is not set."
                    );
                }

                throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_UNSUPPORTED_RESTRICTION_COMBINATION);
            }

            
            if(logger.isOn()) {
            
               StringBuilder buf = new StringBuilder();
               buf.append("Generated MDX: ").append(mdx);
               logger.log(buf.toString());
            }

            return mdx;
        }


        // generate the MDX with member and tree set
        
        private String generateMDXmbr() {
        	 // Builds the row set from the member and the requested tree operators, joined by
        	 // commas. For example, SELF plus CHILDREN on [P].[M] gives "{[P].[M]} ,
        	 // [P].[M].CHILDREN". DESCENDANTS comes first and takes the optional distance and
        	 // range flag, as in "DESCENDANTS([P].[M] , 2 , <flag>)".
        	 EnumSet<TreeOperatorEnum> treeOpSet = parameters.treeOpSet;

        	 StringBuilder mdx = new StringBuilder("SELECT {} on AXIS(0), {");      
             String memberUName= getQualifiedMemberName();
  
             StringBuilder mdxBuffer = new StringBuilder();
             // With no operator requested, only the member itself is selected.
             if (treeOpSet == null || treeOpSet.isEmpty() )
            	 mdxBuffer.append(memberUName);
             else {
                 if ( treeOpSet.contains(TreeOperatorEnum.DESCENDANTS) ) {
                    mdxBuffer.append("DESCENDANTS(");
                    mdxBuffer.append(memberUName);
                    if (parameters.descendantsleveldistance != null){
                        mdxBuffer.append(MDX_COMMA);
                        mdxBuffer.append(parameters.descendantsleveldistance);
                    }
                    if (parameters.descendantsopt != null){
                        mdxBuffer.append(MDX_COMMA);
                        mdxBuffer.append(DescendantsRangeFlagEnum.getStringFlag(parameters.descendantsopt));
                    }
                    mdxBuffer.append(")");
                 }
                  
                 if ( treeOpSet.contains(TreeOperatorEnum.SELF)  ) { 
                	 // A comma is needed only when an earlier operator has already written into
                	 // the buffer.
                	 if (mdxBuffer.length() > 0)
    			  	    mdxBuffer.append(MDX_COMMA);
    			     mdxBuffer.append("{");
        	         mdxBuffer.append(memberUName);
        	         mdxBuffer.append("}");
                 }
                 
                 if ( treeOpSet.contains(TreeOperatorEnum.CHILDREN)  ) {
                	 if (mdxBuffer.length() > 0)
    				     mdxBuffer.append(MDX_COMMA);
    				 mdxBuffer.append(memberUName);
                     mdxBuffer.append(".CHILDREN");
                 }
            }
            
             mdx.append(mdxBuffer);
             // The result follows the fixed layout: empty column set, row set, property list,
             // alias columns, attribute columns, then the FROM clause.
             mdx.append(STR_ENDSELECT);
             mdx.append(STR_PROPERTIES);
             
             appendAliasTableNames(parameters.aliasTableNames, mdx);
             appendPropertyNames(mdx);
             mdx.append(STR_AXIS_FROM); 
            
             mdx.append(catalogName).append(STR_FULL_STOP).append(cubeName).append(STR_CLOSING_BRKT);
               
            return mdx.toString();
       
        }	                
        
        // get the valid quolified name
        
      private String getQualifiedMemberName() {
        
    	  	// When the outline allows duplicate member names, the caller's unique name is used as
    	  	// given. Otherwise the name is rebuilt as [parent].[member], or just [member] when the
    	  	// unique name yields no parent.
    	  	if( EssbaseMembersAndProperties.this.metadataCache .isDuplicateMembersAllowed() ) {
    	  		return parameters.memberUniqueName;
    	  	}
    	  	
    	  	else {
    	  	 StringBuilder name = new StringBuilder();
    	  	 String parentMemberName = EssbaseUtil.extractParentName(parameters.memberUniqueName);
    	  	  if(parentMemberName != null) {
    	  	  name.append(STR_OPENING_BRKT).append(parentMemberName).append("].");
    	  	  }
    	  	  
               name.append(STR_OPENING_BRKT).append(parameters.memberName).append(STR_CLOSING_BRKT);
               return name.toString();
    	  	}
         }
           
        // By Level name retrieve all member 
               
        private String generateMDXlvlName() {
          
            // For example, level Quarter in dimension Year gives "SELECT {} on AXIS(0),
            // {[Year].[Quarter].Members} DIMENSION PROPERTIES ..." followed by the alias,
            // attribute and FROM parts.
            StringBuilder mdx = new StringBuilder();

            mdx.append(STR_SELECT).append(dimensionName);
            mdx.append(STR_BRKT_BRKT).append(inputLevelName).append("].Members} ");
            mdx.append(STR_PROPERTIES);
            
            appendAliasTableNames(parameters.aliasTableNames, mdx);
            appendPropertyNames(mdx);
            mdx.append(STR_AXIS_FROM);
            
            mdx.append(catalogName).append(STR_FULL_STOP).append(cubeName).append(STR_CLOSING_BRKT);
            return mdx.toString();
        }


        // By Level # retrieve all member
        private String generateMDXlvlNumber() {
        	
            StringBuilder mdx = new StringBuilder();
            // Level numbers here are zero-based while Essbase generations start at 1. Level 0 is
            // therefore queried as Generations(1), and level 2 as Generations(3).
            mdx.append(STR_SELECT).append(dimensionName);
            // Essbase = gen+1; XQE = lvl
            mdx.append("].Generations(").append(parameters.levelNumber + 1).append(").Members} ");
            mdx.append(STR_PROPERTIES);
            
            appendAliasTableNames(parameters.aliasTableNames, mdx);
            appendPropertyNames(mdx);
            
            mdx.append(STR_AXIS_FROM);
            mdx.append(catalogName).append(STR_FULL_STOP).append(cubeName).append(STR_CLOSING_BRKT);
            return mdx.toString();
        }
        
        /**
         * Appends one bracketed column per alias table, iterating the map's values. getCaption
         * iterates the keys of the same map, and the two iterations must line up for each language
         * to get its own alias.
         */
        private void appendAliasTableNames(Map<String, String> aliasTableNames, StringBuilder mdx) {
            if (isCaptionRequested) {
                for (String name : aliasTableNames.values()) {
                    mdx.append(STR_COMMA_OPEN_BRKT).append(name).append(STR_CLOSING_BRKT);
                }
            }
        }

        // append attribute property name
        
        private void appendPropertyNames(StringBuilder mdx) {
        	// Appends attribute columns in the cache's list order. setAttributeProperies reads
        	// them back in that same order.
        	if ( metadataCache.isPropertiesExist(dimensionName))  {
                List<EssbasePropertyCacheItem> properties = metadataCache.getCacheProperties(dimensionName);
                for (EssbasePropertyCacheItem property : properties) {
                    mdx.append(STR_COMMA_OPEN_BRKT).append(property.getName()).append(STR_CLOSING_BRKT);
                   }
        	    }
        	}
        
        private void setDataset(IEssMdDataSet dataSet) {
        	this.dataSet = dataSet;
        }
        
        /**
         * Reads every member on the last axis, which is AXIS(1), the row set, since AXIS(0) is the
         * empty column set. Each member becomes one record appended to membersFound.
         */
        protected void getMemberRecords(List<MemberRecord> membersFound) {
            
            String currentLevelName = inputLevelName;
            // CHILDREN and DESCENDANTS can return members on levels other than the input level. So
            // the given level name is dropped, and setNames resolves each member's level from the
            // level cache.
            if (parameters.treeOpSet != null && (parameters.treeOpSet.contains(TreeOperatorEnum.CHILDREN) || 
            		                             parameters.treeOpSet.contains(TreeOperatorEnum.DESCENDANTS)))
                currentLevelName = null;
        	Map<String, String> aliasTableNames = parameters.aliasTableNames;
        	IEssMdAxis[] essAxes = essbaseAPI.getAllAxes(dataSet);
        	IEssMdAxis essAxis = essAxes[essAxes.length - 1];
        	int nTuples = essbaseAPI.getTupleCount(essAxis);
            int tupleInd;
        	for (tupleInd = 0; tupleInd < nTuples; tupleInd++) {
                IEssMdMember essMbrs[] = essbaseAPI.getAllTupleMembers(essAxis, tupleInd);
                for (IEssMdMember essMbr : essMbrs) {
                	essMember = essMbr;
                	// The index is reset before any property read, because property slots are
                	// counted per member.
                	resetPropertyIndex();
                	EssbaseMemberAncestorsHelper ancestorNames = new EssbaseMemberAncestorsHelper(connection, essMember );
                	// Members outside the requested dimension, compared case-insensitively, abort
                	// the whole call with an exception instead of being skipped.
                	if (dimensionName.compareToIgnoreCase(ancestorNames.getDimensionName()) != 0) {
                        logger.log(LogLevel.ERROR, EssbaseMessageKeys.ERR_INVALID_DIMENSION_NAME.toString());
                        throw new EssbaseRuntimeException(EssbaseMessageKeys.ERR_INVALID_DIMENSION_NAME, dimensionName);
                	}
                	setNames(currentLevelName, ancestorNames);
                	MemberRecord memberRec = generateMemberRecord(ancestorNames, aliasTableNames);
                	membersFound.add(memberRec);
                 }
        	}
         }
        
        private void resetPropertyIndex() {
        	propertyIndex = 1;
        }
        
        
        @Override
        protected String getMemberName() {
        	return essbaseAPI.getMdMemberName(essMember);
        }
        
        // for get Description, retrieve the first attribute property
        
        @Override
        protected String getDescription() {
        	// Reads the comment slot and advances the index even when the value is null, keeping
        	// later reads aligned.
        	IEssValueAny propertyValue = essbaseAPI.getPropertyValueAny(essMember, propertyIndex++);
            if(propertyValue != null)
        	    return propertyValue.toString();
            else 
            	return null;
        	
        }
        
        @Override
        protected void setMemberUniqueness() {
        	propertyIndex ++;
        }
        
        // for get caption, retrieve one alias property per requested language
        
        @Override
        protected LocalizedString getCaption() {
        	   
        	// Builds a caption map keyed by language. An alias that is null or empty falls back to
        	// the member name. The run locale's language becomes the default text, and every other
        	// requested language is added as an extra entry.
        	String runLocale = localizedStringHelper.getRunLocaleStr();
        	String memberName = essbaseAPI.getMdMemberName(essMember);
            Map<String, String> cachedAliasNames = new HashMap<String, String>();
        	
        	if(isCaptionRequested) {
                 Map<String, String> aliasTableNames = parameters.aliasTableNames;
                for(String language : aliasTableNames.keySet()){
                    IEssValueAny propertyValue = essbaseAPI.getPropertyValueAny(essMember, propertyIndex++);
                    // Each alias table consumes one slot whether or not it holds a value.
                    if (propertyValue == null) {
                        cachedAliasNames.put(language, memberName);
                        continue;
                    }
                    String captionName = propertyValue.toString();
                    if( EssbaseUtil.isEmpty(captionName) ) {
                                 cachedAliasNames.put(language, memberName);
                    } 
                    else {
                         cachedAliasNames.put(language, captionName);
            }
        }
               
                LocalizedString localizedCaption = null;
                String runLocaleLanguage = localizedStringHelper.getRunLocaleLanguage();
                String defaultCaption = cachedAliasNames.get(runLocaleLanguage);
                // Every requested language has an entry by now, so this is null only when the run
                // locale's language is not among the requested alias tables.
                if( defaultCaption == null) {
                       localizedCaption = new LocalizedString(runLocale, memberName);
                }
                else {
                    localizedCaption = new LocalizedString(runLocale, defaultCaption);
                }

                for(String language : aliasTableNames.keySet()) {
                    if( !language.equals(runLocaleLanguage)) {
                        String captionName = cachedAliasNames.get(language);
                        localizedCaption.put(language, captionName); 
                    }
                }
                return localizedCaption;
        }
        
            // Reached when no alias tables were requested. No property slot is consumed, matching
            // appendAliasTableNames, which added no alias columns.
            LocalizedString localizedCaption = new LocalizedString(runLocale, memberName);
            return localizedCaption;
        }

        // calculated members are reported as CALCULATED, all others as UNKNOWN
        
        @Override
        protected MemberTypeEnum getMemberType() {
        	boolean isCalced = essbaseAPI.isCalced(essMember);
        	if(isCalced)
        	   return MemberTypeEnum.CALCULATED;
        	else 
        		return MemberTypeEnum.UNKNOWN;
        }
        
        // For attribute properties retrieve the dynamic value 
        
        @Override
        protected void setAttributeProperies(MemberRecord memberRec) {
        	// Reads one value per cached attribute property, in the same list order that
        	// appendPropertyNames wrote into the MDX.
        	if(metadataCache.isPropertiesExist(dimensionName)) {
                List<EssbasePropertyCacheItem> properties = metadataCache.getCacheProperties(dimensionName);
                for(EssbasePropertyCacheItem property : properties) {
                    setAttributeProperty(property.getName(), memberRec);
            } 
        	}
        }
        
        private void setAttributeProperty( 
        	String propertyName,
        	MemberRecord memberRec
        ) {
            // The slot is taken before the checks below, so a skipped property still moves the
            // index on and the next property reads its own column.
            int currentPropertyIndex = propertyIndex++;
           IEssValueAny.EEssDataType type = essbaseAPI.getPropertyDataType(essMember, currentPropertyIndex);
           // A data type whose int value is 0 leaves the property unset on the record.
           if(essbaseAPI.intValue(type) == 0)
        	   return;
           
           // Retrieve property using current property index
           IEssValueAny propertyValue = essbaseAPI.getPropertyValueAny(essMember, currentPropertyIndex);
           if(propertyValue == null)
        	   return;
           Value v = EssbaseUtil.getPropertyValue(connection, propertyName, type, propertyValue, null);
         
            // The record field is keyed by the property name qualified with the dimension name.
            String propertyUNAme = UniqueNameGenerator.createUniqueName(dimensionName, propertyName);
            memberRec.setDynamicFieldAsValue(propertyUNAme, v);
        }
    }
}

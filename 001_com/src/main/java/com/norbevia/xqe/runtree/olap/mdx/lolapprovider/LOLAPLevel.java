/*
 * Represents one level of an OLAP hierarchy whose members are loaded lazily: from the
 * security-aware member cache (SAL) for ordinary dimensions, or built from model measures for a
 * measures dimension. The first call to getMembers or getMembersWithContext fills the level once
 * under the write lock. Later calls instead load any member properties this level has not loaded
 * yet. loadedProperties records which property names are already loaded, and getMissingProperties
 * compares it with the dimension's property set. Filling a non-root level first fetches the
 * previous level's members, so a fill cascades up toward the root.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorageKey;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class LOLAPLevel extends Level
	{
		/**
		 * May be null; the getters below then fall back: cardinality -1, V5 unique name null,
		 * isAutoGenerated false, and the unique name from the superclass.
		 */
		ILevel modelLevel;
		
		private static XQELogger mMSErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MemberStorage",
                LogLevel.ERROR);
		/**
		 * Property names already loaded for this level's cached members. It is appended to under
		 * the write lock and read under the read lock, and the contains check keeps it free of
		 * duplicates.
		 */
		private ArrayList<String> loadedProperties;
		/**
		 * Session context id recorded when the level is first filled. A later call from a
		 * different session is counted as a SAL request.
		 */
		private String msessionCntxt;

		public LOLAPLevel( String name, LOLAPHierarchy hierarchy, ILevel theModelLevel )
			{
				super( name, hierarchy );
				setConnection(hierarchy.getConnection());
				modelLevel = theModelLevel;
				
				// The INTERNAL branch skips property and measure setup here, so those dimensions
				// start with no member properties from the model.
				if(hierarchy.getDimension().getType() == DimensionTypeEnum.INTERNAL){
					// If INTERNAL dimension, dont load the members information.. 
					// it would be loaded on demand
				}else{
					loadMFWMemberProperties();
					((LOLAPCube)getDimension().getCube()).updateMeasuresLevelInfo(this);
					((LOLAPCube)getDimension().getCube()).loadMemberProperties(this);
				}
				
				loadedProperties = new ArrayList<String>();
				
			}

		private void loadMFWMemberProperties()
			{
				// Without a model level the level gets no model member properties.
				if ( modelLevel == null )
					return;

				List<IProperty> propertyList = modelLevel.getMemberProperties();

				for ( IProperty property : propertyList )
					{
						addMemberProperty( property );
					}
			}
		
		@Override
		public int getCardinality(){
			// -1 means the cardinality is unknown because no model level exists.
			if(modelLevel == null)
				return -1;
			
			return modelLevel.getCardinality();
		}
		
		public void updateLoadedProperties(Set<String> propertiesList){
			// Names are recorded only when the cube supports partial property loading, so
			// otherwise the list stays empty. A null set is ignored.
			if(propertiesList !=null && ((LOLAPCube)getDimension().getCube()).supportsPartialLoadingOfPropertiesForCachedMembers()){
				this.writeLock().lock();
				try {
					for (Iterator<String> propIt = propertiesList.iterator(); propIt.hasNext();) {
						String prop = propIt.next();
						if(!this.loadedProperties.contains(prop))
							this.loadedProperties.add(prop);
					}
				} finally {
					this.writeLock().unlock();
				}
			}
		}
		
		/**
		 * Returns the dimension's properties not yet loaded. For example, dimension properties {A,
		 * B, C} with loaded [A] give {B, C}. The result is empty when partial loading is
		 * unsupported or the dimension has no property set.
		 */
		public Set<String> getMissingProperties(){
			Set<String> missingProperties = new HashSet<String>();
			if(((LOLAPCube)getDimension().getCube()).supportsPartialLoadingOfPropertiesForCachedMembers()){
				Set<String> propertiesList = LOLAPMemberProxy.getDimenstionProperties(this.getDimension().getUniqueName());
				
				if(propertiesList != null){
					this.readLock().lock();
					try {
						for (Iterator<String> propIt = propertiesList.iterator(); propIt.hasNext();) {
							String prop = propIt.next();
							if(!this.loadedProperties.contains(prop))
								missingProperties.add(prop);
						}
					} finally {
						this.readLock().unlock();
					}
				}
			}
			return missingProperties;
		}
		
		/**
		 * Unlike getMissingProperties, this does not check the partial-loading flag. It returns
		 * true when the dimension has no property set and false at the first property not yet
		 * loaded.
		 */
		public boolean hasGotAllProperties(){
			Set<String> propertiesList = LOLAPMemberProxy.getDimenstionProperties(this.getDimension().getUniqueName());
			
			if(propertiesList != null){
				this.readLock().lock();
				try {
					for (Iterator<String> propIt = propertiesList.iterator(); propIt.hasNext();) {
						if(!this.loadedProperties.contains(propIt.next())){
							return false;
						}
					}
				} finally {
					this.readLock().unlock();
				}
			}
			return true;
		}
		
		@Override
		public
			String getUniqueName()
			{
				// The model level's unique name is cached in uniqueName on first use.
				if ( uniqueName != null )
					return uniqueName;
				if ( modelLevel != null )
					{
						uniqueName = modelLevel.getUniqueName();
						return uniqueName;
					}
			return super.getUniqueName();
			}

		@Override
		public
		List<IMember> getMembersWithContext(InterpreterContext ic){
				// The session is recorded on the fill path even if another thread filled the level
				// first. Measures dimensions never record a session.
				if ( !hasGotAllMembers() )
					{
						initLevelMembersOrMeasures();
						if (!getDimension().isMeasuresDimension()) {
							String sessionContextID = getSessionId(ic);
							this.msessionCntxt = sessionContextID;
						}
					}else{
						loadMissingProperties();
						String session = getSessionId(ic);
						ICube cube = ic.getCube();
						// Objects.equals treats two null ids as equal, so only a real change of
						// session increments the SAL request count for this cube context and
						// dimension.
						if(!Objects.equals(session, this.msessionCntxt)) {
							SecurityAwareLayer sal = ((LOLAPCube)cube).getSAL();
							sal.incrementSALRequestCount(((LOLAPCube)cube).getContextId(), this.getDimension().getUniqueName());
						}
					}
			return super.getMembers();
			}
		
		/**
		 * Any null link in the context chain raises a NullPointerException, which is caught and
		 * logged, and null is returned.
		 */
		private String getSessionId(InterpreterContext ic){
			String sessionContextID = null;
			try {
				sessionContextID = 
				ic.getXDataContext().
				getEnvironment().getMultiRequestContext().
				getSessionContextID();
				
			}catch(NullPointerException e){
				LOLAPLevel.mMSErrorLogger.log("Unable to determine session id during caching metric collection for LUN "+this.getUniqueName());
			}
			return sessionContextID;
		}
		
		@Override
		public
			List<IMember> getMembers()
			{
				if ( !hasGotAllMembers() )
					{
						initLevelMembersOrMeasures();
					}else{
						loadMissingProperties();
					}
			return super.getMembers();
			}

		/**
		 * hasGotAllMembers is tested again under the write lock, so that threads which passed the
		 * unlocked check in a getter do not fill twice. Returns false when the level was already
		 * filled.
		 */
		private boolean initLevelMembersOrMeasures()
			{
				writeLock().lock();
				try
					{
						if ( hasGotAllMembers() )
							{
								return false;
							}
						if ( getDimension().isMeasuresDimension() )
							{
								// Either only the measures the cube recorded as referenced or
								// every measure of the level is built.
								if(loadMeasuresOnDemanding()){
									fetchReferencedMeasuresOnLevel();
								}else{
									fetchAllMeasuresOnLevel();
								}
							}
						else
							{
								initLevelMembers();
							}
						return true;
					}
				finally
					{
						writeLock().unlock();
					}
			}
		
		/**
		 * The failure is logged only when member storage timestamp info exists, and is always
		 * rethrown wrapped in XQERuntimeException.
		 */
		private void initLevelMembers(){
			try{
				fetchAllMembersOnLevel();
			}
			catch ( Exception e )
				{
					/**
					 * Log an error message with member storage time stamp information if it
					 * is available
					 */
					String msTsInfo = LOLAPMemberProxy.gatherMemberStorageTimestampInfo((LOLAPCube) getDimension().getCube());
					if (msTsInfo != null)
						{
							StringBuilder strBldr = new StringBuilder("SAL exception encountered when loading level members. "); 
							strBldr.append(" LUN is: ");
							strBldr.append(getUniqueName());
							strBldr.append(msTsInfo);
							LOLAPLevel.mMSErrorLogger.log(strBldr.toString());
						}

					throw XQERuntimeException.wrap(e);
				}
		}
		
		
		
		/**
		 * Each cached key is matched to a member already on this level by name and id. If none
		 * exists, the member's parent is resolved and a new proxy shell is created. Members
		 * already in the level map but absent from the cache result are appended at the end. The
		 * finished map replaces the level's members and marks the level complete.
		 */
		private OrderedMap<IMember> fetchAllMembersOnLevel()
			{
				IDimension d = getDimension();
				Cube c = (Cube) d.getCube();
				// Counts keys that matched members already on this level. This count determines
				// how many known members still need reinsertion below.
				int numCachedMembersFoundInOrderedMap = 0;
				OrderedMap<IMember> result = new OrderedMap<IMember>();
				SecurityAwareLayer sal = ((LOLAPCube) getDimension().getCube()).getSAL();
				List<ICacheKey> memberKeys = LOLAPMemberProxy.getMembersFromCache(this, null, -1, null, -1);
				
				LOLAPMemberProxy singleRootParent = null;
				
				if(memberKeys != null){
					
					/* Map PUN to corresponding member.
					 * 
					 * We prepare a map of PUN->Member, but make it only if members are not empty, and level is not root 
					 */
					HashMap<String,IMember> punToParent = null;
					
					// getParentMembers fills the previous level if needed. punToParent stays null
					// only when there are no keys or this is the root level, and in both cases the
					// loop below never reads it.
					if(memberKeys.size()>0 && !isRootLevel()){
						List<IMember> parents = this.getParentMembers();
						punToParent = new HashMap<String,IMember>();
						for(Iterator<IMember>it=parents.iterator(); it.hasNext();){
							IMember parent = it.next();
							String pun = parent.getUniqueName();
							punToParent.put(pun, parent); // We store original object, not a copy
						}
						
						/*
						 * If number of parents is one, we should have only one root member.. that individual
						 * would have stored pointers to her children. We use her pointers to locate 
						 * members of current level, and attach accordingly
						 */
						if(parents.size() == 1 && !getHierarchy().isRagged()){
							singleRootParent = (LOLAPMemberProxy)parents.get(0);
						}
					}
					
					for ( ICacheKey memberKey : memberKeys )
						{
							IMember existingMember = null;
							MemberProxy parent = null;
							String name = ((LOLAPCube) c).getMemberName(memberKey);
							int memberId = sal.getMemberIdFromCache(memberKey);
							existingMember = getMember( name, memberId );
							if(existingMember==null){
								boolean memberHasFillerParent = false;
								String pun = sal.getParentUniqueNameFromCache(memberKey);
								if(!isRootLevel() && pun!=null){
									// OK.. so it is NOT the root level.. and it has a PUN as well.. attempt to attach it with its parent
									int parentLevelNumber = ((LOLAPCube)getDimension().getCube()).getCorrespondingLOLAPLevelIndex(getHierarchy(), sal.getParentLevelIndexFromCache(memberKey));
									int memberLevelNumber = ((LOLAPCube)getDimension().getCube()).getCorrespondingLOLAPLevelIndex(getHierarchy(), sal.getMemberLevelIndexFromCache(memberKey));
									
									// A gap of more than one level means filler members lie
									// between. For example, parent index 1 and member index 3 give
									// 2, so the parent is not on the previous level and is not in
									// punToParent.
									if(memberLevelNumber-parentLevelNumber>1){
										// Trouble.. it seems that the PUN is actually incomplete.. its missing the filler members
										// We should attempt load of the parent and try attaching it from there
										memberHasFillerParent = true;
										MemberStorageKey parentCacheKey = sal.getParentMemberRefKeyFromCache(memberKey);
										
										// Parents aren't always named as they appear in PUN.. extract the parent name from PUN, and load from cache.. 
										// if parent is not fully cached, look it up in the hierarchy
										String parentName = pun.substring(pun.lastIndexOf("[")+1, pun.length()-1);
										// A fully cached parent is looked up on its own level by
										// name and id. Otherwise, or if that finds nothing, the
										// whole hierarchy is searched by name.
										if(sal.isParentMemberRefFullyCached(memberKey))
											parent = (MemberProxy)((Level)getHierarchy().getLevel(parentLevelNumber)).getMember(parentName, sal.getMemberIdFromCache(parentCacheKey));
										
										if(parent==null)
											parent = (MemberProxy)((Hierarchy)getHierarchy()).findMember(parentName);
									}else {
										// Easy one.. our parent is OK.. go ahead and find the corresponding LOLAP parent object..
										parent = (MemberProxy) punToParent.get(pun);
									}
								}
								// Loading the parent's children at this level's index is expected
								// to register the member on this level, so the lookup is retried.
								if(parent!=null && memberHasFillerParent){
									parent.getChildrenOrderedMap(getIndex());
									existingMember = getMember( name, memberId );  // After having gotten children, hopefully pointer to the filler member is now cached
								}
							}

							// Known members keep their identity. A new shell may get a null
							// parent, for example on the root level, without a PUN, or when no
							// parent was found.
							if ( existingMember != null )
								{
									result.put(existingMember);
									numCachedMembersFoundInOrderedMap++;
								}
							else
								{
									/**
									 * Create member shells for members not yet known on this level.
									 */
									IMember memberShell = new LOLAPMemberProxy((MemberStorageKey) memberKey, name, this);
									((IMemberCubics)memberShell).setParentMember(parent);
									result.put(memberShell);
								}
						}
				}
				
				/**
				 * Ensure that the cached members ordering does not mess-up things.. if any such members have been put in the ordered map already.
				 */
				
				IMember [] membersPresentInOrderedMap = (IMember[]) getMembersOrderedMap().toArray(new IMember[0]);
				
				// For example, 5 members already in the map with 3 matched leaves at most 2 to
				// reinsert, and the loop stops once both are found.
				int numMembersToReinsert = membersPresentInOrderedMap.length - numCachedMembersFoundInOrderedMap;
				
				for(int i=0;i<membersPresentInOrderedMap.length && numMembersToReinsert>0;i++){
					IMember aMember = membersPresentInOrderedMap[i];
					// Matching is by name only.
					if(result.get(aMember.getName())==null){
						/**
						 * Reinsert members which we obtained in OM but didnt get from SAL at the end of the list
						 */
						result.put(aMember);
						numMembersToReinsert--;
					}
				}
				
				// The children include the members reinserted above.
				if(singleRootParent!=null){
					// The single root parent takes the members of the current level as its children
					singleRootParent.setChildren(result);
				}
				
				setMembers(result);
				setGotAllMembers(); // if we don't set this, we'l end up filling members again
				return result;
			}
		
		/**
		 * Fills the previous level if needed, so this must not be called on the root level.
		 */
		public List<IMember> getParentMembers(){
			return getPreviousLevel().getMembers();
		}
		
		/**
		 * Measures come from the model level or, without one, from the dimension's hierarchy-less
		 * modeled members. Each is wrapped in a LOLAPMeasure and registered with the cube. The
		 * level is marked complete even when no measures are found.
		 */
		private OrderedMap<IMember> fetchAllMeasuresOnLevel()
			{
				OrderedMap<IMember> result = new OrderedMap<IMember>();
				LOLAPDimension d = (LOLAPDimension) getDimension();
				
				IMeasure [] measures = null;
				
				if(modelLevel == null){
					measures = (IMeasure[]) d.getMembersFromHierarchyLessModeledDim();
					
				}else{
					measures = modelLevel.getMembers().toArray(new IMeasure[0]);
				}
				
				if(measures != null){
					for (int i=0;i<measures.length; i++)
					{
						LOLAPMeasure lolapMeasure = new LOLAPMeasure(measures[i], this); 
						((LOLAPCube) d.getCube()).cacheLOLAPMeasure(lolapMeasure);
						result.add(lolapMeasure);
					}
				}

				setMembers(result);
				setGotAllMembers();
				return result;
			}
		
		/**
		 * Only measures the cube recorded as referenced are wrapped and appended with addMeasures.
		 * An empty or null record returns an empty map without changing the level. The level is
		 * marked complete only when the added count equals getMemberCount afterward.
		 */
		public IOrderedMap<IMember> fetchReferencedMeasuresOnLevel(){
			IOrderedMap<IMember> result = new OrderedMap<IMember>();
			ConcurrentMap<String,IMeasure> mdxQueryReferencedMeasures = ((LOLAPCube)getDimension().getCube()).getMeasureInfo();
			
			if(mdxQueryReferencedMeasures==null || mdxQueryReferencedMeasures.isEmpty()){
				return result; // not making use of referenced measures..
			}
			
			Collection<IMeasure> measures = mdxQueryReferencedMeasures.values();
			
			LOLAPDimension d = (LOLAPDimension) getDimension();
			for (IMeasure measure : measures) {
				LOLAPMeasure lolapMeasure = new LOLAPMeasure(measure, this); 
				((LOLAPCube) d.getCube()).cacheLOLAPMeasure(lolapMeasure);
				result.add(lolapMeasure);
			}
			
			addMeasures(result);
			
			if(result.size() == this.getMemberCount()){
				this.setGotAllMembers();
			}
			return result;
		}

		/**
		 * Builds restrictions naming the dimension, hierarchy, level and requested properties, and
		 * asks the SAL to load those properties for the current user. Callers hold the write lock.
		 */
		private void updateMembersInCache(Set<String> propertiesList){
			LOLAPDimension dim = (LOLAPDimension) this.getDimension();
			LOLAPCube cube  = (LOLAPCube) dim.getCube();
			IRestrictions restrictions = cube.getCubeRestrictions();
			String dimName = dim.getExternalName();
			
			restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimName);
			
			LOLAPHierarchy hier = (LOLAPHierarchy)getHierarchy();
			String hierName = hier.getExternalName();
			// An empty hierarchy name or "[Measures]" is replaced by the dimension name.
			if(hierName.equals("") || hierName.equals("[Measures]"))
				hierName = dimName;
			restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierName);
				
			String levelName = getExternalName();
			// Without a level name, the level is identified by its index.
			if (!levelName.equals(""))
				restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, levelName);
			else
				restrictions.add(RestrictionType.LEVEL_NUMBER, getIndex());

			StringBuilder properties = new StringBuilder();
			// Joins the names with ", ". For example, {A, B} gives "A, B", whose order follows the
			// set's iteration order.
			for (Iterator<String> propIt = propertiesList.iterator(); propIt.hasNext();) {
				String prop = propIt.next();
				if(properties.length() == 0){
					properties.append(prop);
				}
				else{
					properties.append(", ");
					properties.append(prop);
				}
			}
			restrictions.add(RestrictionType.DIMENSION_PROPERTIES, properties.toString());
			try
				{
					
					cube.getSecuredMetadataProvider().getSAL().loadPropertiesForMembersOnLevel(cube.getSecuredMetadataProvider().getUserId(), restrictions);
				}
				catch ( Exception e )
				{
					/**
					 * Log an error message with member storage time stamp information if it
					 * is available
					 */
					String msTsInfo = LOLAPMemberProxy.gatherMemberStorageTimestampInfo(cube);		
					if (msTsInfo != null)
					{
						StringBuilder strBldr = new StringBuilder("SAL exception encountered. ");
						strBldr.append("LUN is " + levelName );					
						strBldr.append(msTsInfo);
						LOLAPLevel.mMSErrorLogger.log(strBldr.toString());
					}
					
					throw XQERuntimeException.wrap(e);
				}
			// Properties are recorded only after the load succeeds. After a failure they stay
			// missing, and the next getMembers call retries them.
			updateLoadedProperties(propertiesList);
		}
		

		public String getExternalName() {
			return this.getUniqueName();
		}

		@Override
		public String getV5UniqueName() {
			if(modelLevel == null)
				return null;
			
			// The model value is cached after the first lookup.
			if(v5UniqueName==null){
				v5UniqueName = modelLevel.getV5UniqueName();
			}
			return v5UniqueName;
		}

		@Override
		synchronized
		public List<IMetadata> getChildMetadataObjects() {
			List<IMetadata> children = super.getChildMetadataObjects();
			// When no children exist, members are filled and the children are read again. The
			// synchronized modifier serializes concurrent first calls.
			if(children==null){
				populateChildren();
				return super.getChildMetadataObjects();
			}else 
				return children;
		}

		@Override
		public void populateChildren() {
			List<IMember> members = getMembers();
			members.toArray();
			// Force filling of members themselves, so that their children may also be eventually filled
		}
		
		@Override
		public boolean isAutoGenerated() {
			if(modelLevel == null)
				return false;
			return this.modelLevel.isAutoGenerated();
		}

		/**
		 * Missing names are computed under the read lock and loaded under the write lock. An empty
		 * set does nothing.
		 */
		public void loadMissingProperties() {
			Set<String> missingProperties = getMissingProperties();
			if(missingProperties.size()>0){
				this.writeLock().lock();
				try {
					updateMembersInCache(missingProperties);
				} finally {
					this.writeLock().unlock();
				}
			}
		}
		
	}

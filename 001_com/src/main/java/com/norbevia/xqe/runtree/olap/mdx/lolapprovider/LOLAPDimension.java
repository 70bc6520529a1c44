package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.data.providers.olap.securecache.SecurityAwareLayer;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class LOLAPDimension extends Dimension 
{
	// Begin constants
	private static final String OPEN_BRACKET_STR = "["; 
	private static final String CLOSE_BRACKET_STR = "]";
	// End constants

	
	protected IDimension modelDimension;
	private boolean keyFigureStructure = false;
	private boolean isAttributeDimension = false;
	private final ReentrantLock dimensionLock = new ReentrantLock();
		
	/**
	 * public LOLAPDimension
	 * 
	 * Create a LOLAP Dimension object from the given model dimension
	 * @param name
	 * @param cube
	 * @param dim
	 */
	public LOLAPDimension(String name, LOLAPCube cube, IDimension dim)
	{
		super(name, cube);
		
 		setConnection(cube.getConnection());
		
		modelDimension = dim;
		setType(dim.getType());
		setCardinality(dim.getCardinality());
		
		keyFigureStructure = dim.isKeyFigureStructure();
		
		isAttributeDimension = dim.isAttributeDimension();
		// Setting the cube flag only when true means one attribute dimension marks the cube, and
		// later non-attribute dimensions never clear it.
		if (isAttributeDimension) {
			// If any of dimensions is an Attribute dimension.
			// then, this cube contains Attribute dimensions!
			cube.setCubeContainsAttributeDimensions(isAttributeDimension);
		}
	}

	/**
	 * protected void initialiseHierarchies()
	 * 
	 * For each hierarchy in the model dimension, create and initialise a LOLAP Hierarchy object.
	 */
	
	protected void initialiseHierarchies() 
	{
		LOLAPHierarchy hierarchy = null;
		// A measures dimension with no modeled hierarchies gets one hierarchy named "Measures"
		// with no model hierarchy behind it.
		if ( (modelDimension.getType() == DimensionTypeEnum.MEASURE) 
						&& (modelDimension.getHierarchyCount() == 0) ) {  // Measures dimension without modeled hierarchies
			
			hierarchy = new LOLAPHierarchy("Measures", this, null);
			hierarchy.initializeHierarchy(null);
		} else {
			int hierarchyCount = modelDimension.getHierarchyCount();
			for (int i = 0; i < hierarchyCount; ++i) {
	    		IHierarchy modelHierarchy = modelDimension.getHierarchy(i);
				hierarchy = new LOLAPHierarchy(modelHierarchy.getName(), this, modelHierarchy);
				hierarchy.initializeHierarchy(modelHierarchy);
			} 
	    	// The following code handles the case for default hierarchy
	    	// always exists in LOLAP cube for every dimension.
			if (!this.isDefaultHierarchyExistInModel()) {
	    		IHierarchy hier = modelDimension.getDefaultHierarchy();
				hierarchy = new LOLAPHierarchy(hier.getName(), this, hier);
				hierarchy.initializeHierarchy(hier);
	    	}			
		}		
	}

	/**
	 * Get the external name of this dimension
	 */
	public String getExternalName()
	{
		return modelDimension.getUniqueName();
	}

	@Override
	public String getV5UniqueName() {
		// Falls back to the base naming only when no model dimension is present.
		if (modelDimension == null)
			return super.getV5UniqueName();
		else
			return modelDimension.getV5UniqueName();
	}	

	@Override
	public boolean isKeyFigureStructure()
	{
		return keyFigureStructure;
	}

	@Override
	public boolean isDefaultHierarchyExistInModel()
	{ 
		return this.modelDimension.isDefaultHierarchyExistInModel();
	}
	
	/**
	 * Locates a hierarchy by its name or external name.
	 */
	private IHierarchy getHierarchyByName(String hierName)
	{
		IHierarchy hier;
		
		// Used as a fallback when the hierarchy could not be located otherwise.
		
		hier = super.getHierarchy(hierName);
		if (hier != null) {
			return hier;
		}
		
		// Create hierarchy name like "[hierName]"
		int hierCnt;
		// Wraps a bare name in brackets, so "Years" becomes "[Years]", to match external names; a
		// name already starting with "[" is used as is.
		String extHierName = hierName;
		if (extHierName.startsWith("[") == false) {
			extHierName = "[" + hierName + "]";
		}
		
		// Find out the matching hierarchy by the external hierarchy name.
		hierCnt = getHierarchyCount();
		for (int i = 0; i < hierCnt; i++) {
			hier = getHierarchy(i);
			String extName = ((LOLAPHierarchy) hier).getExternalName();
			
			if (extName.compareTo(extHierName) == 0) {
				return hier;
			}
			
			// Also, try to consider this may contain a dimension name!  i.e. [!Date].Years
			String[] parts = UniqueNameParser.parseNoThrow(extName);
			if ( (parts != null) && (2 == parts.length) ){
				if (hierName.compareTo(parts[1]) == 0) {
					return hier;
				}
			}
		}

		// Find out the matching hierarchy by the hierarchy name.
		for (int i = 0; i < hierCnt; i++) {
			hier = getHierarchy(i);
			String name = ((LOLAPHierarchy) hier).getName();
			if (name.compareTo(hierName) == 0) {
				return hier;
			}
		}

		return null;
	}		
    
	
	@Override
	public IMember findMember(String memberNamePart) throws MetadataException {

		// A null or empty name finds nothing and returns null without searching.
		if (memberNamePart == null || memberNamePart.isEmpty()) {
			return null;
		}

		IMember member = null;

		// Measures are matched by plain member name against the level's ordered map; other
		// dimensions go through the cube's member cache below.
		if (isMeasuresDimension()) {

			LOLAPLevel lolapLevel = (LOLAPLevel) getHierarchy(0).getLevel(0);

			if (!lolapLevel.loadMeasuresOnDemanding()) {
				member = super.findMember(memberNamePart);
			} else {
				member = findMeasure(lolapLevel.getMembersOrderedMap(), memberNamePart);
				if (member == null) {
					IOrderedMap<IMember> measuresMap = null;
					// The lock is taken only after an unlocked lookup misses, so repeat lookups of
					// loaded measures never wait on other threads.
					dimensionLock.lock();
					try {
						// Searched again under the lock because another thread may have fetched
						// the referenced measures while this one waited.
						member = findMeasure(lolapLevel.getMembersOrderedMap(), memberNamePart);
						if (member != null) {
							// Member was loaded by another thread while waiting for the lock.
							return member;
						}
						// Fetching is done while holding the dimension lock, so concurrent misses
						// on this dimension fetch one at a time and do not overlap.
						measuresMap = lolapLevel.fetchReferencedMeasuresOnLevel();
						member = findMeasure(measuresMap, memberNamePart);
					} finally {
						dimensionLock.unlock();
					}
				}
			}

			return member;
		}

		LOLAPCube c = (LOLAPCube) getCube();
		String trimmedName = memberNamePart.trim();
		String mdxName = null;

		if (trimmedName.startsWith(OPEN_BRACKET_STR)) {
			mdxName = trimmedName;

			member = c.handleDefaultMemberSyntax(mdxName);
		}

		if (member == null) {
			
			ICacheKey memberKey = null;
			// Only a bracketed name, looked up without a dimension or hierarchy, can resolve to a
			// member of another dimension, so only that path needs the dimension check.
			boolean validateDim = false;
			if (mdxName != null) {
				memberKey = c.getSingleMemberFromCache(null, null, mdxName);
				validateDim = true;
			} else {
				Hierarchy[] hiers = getHierarchies().toArray(new Hierarchy[0]);
				// Stops at the first hierarchy whose prepared name is found in the cache;
				// hierarchy order decides which one wins when several match.
				for (int j = 0; j < hiers.length && memberKey == null; j++) {
					IHierarchy hier = hiers[j];
					mdxName = c.prepareMDXMemberName((LOLAPHierarchy)hier ,memberNamePart);
		
					memberKey = c.getSingleMemberFromCache(this, (LOLAPHierarchy)hier, mdxName);
				}
			}
			if (memberKey != null) {
				SecurityAwareLayer sal = c.getSAL();			
				
				String name = c.getMemberName(memberKey);
				
				if (validateDim) {
					String dun = sal.getDimensionUniqueNameFromCache(memberKey);
								
					IDimension dim = c.getDimension(dun);
					// A bracketed name that resolves into a different dimension is an error rather
					// than a miss, so the caller learns the name belongs elsewhere.
					if (dim != this) {
						throw new XQERuntimeException(XQEMessageKeys.MD_UnexpectedDimForMemberFound, name,
									dim.getUniqueName(), getUniqueName());
					}	
				}
				
				String hun = sal.getHierarchyUniqueNameFromCache(memberKey);
				IHierarchy hier = getHierarchy(hun, c.getKeyDate(), null, null);
				
				// The cached level index is mapped to a LOLAP level index before use; the two
				// numberings may differ.
				int memberLevelNumber = c.getCorrespondingLOLAPLevelIndex(hier, sal.getMemberLevelIndexFromCache(memberKey));
				Level level = (Level)hier.getLevel(memberLevelNumber);
				
				// When the corresponding LOLAP level is found it is checked whether
				// a LOLAP member for this level has already been created.
				int memberId = sal.getMemberIdFromCache(memberKey);				
				member = level.getMember(name, memberId);

				if (member == null) {
					// Locking on the level keeps two threads from both creating a proxy for the
					// same name and id on that level.
					synchronized(level) {
						// Double checked read, we want to use synchronized block only when member not exists
						IMember memberDoubleCheck = level.getMember(name, memberId);
						if (memberDoubleCheck == null) {
							// Creates LOLAPMember proxy for the corresponding ISVMember 
							// and attaches it to the corresponding LOLAP Level            	 
							member = LOLAPMemberProxy.initMemberProxy(memberKey, level);
						} else {
							member = memberDoubleCheck;
						}
					}
				}					
			}
		}

		return member;
	}
	
	private IMember findMeasure(IOrderedMap<IMember> measuresMap, String nameNoBrackets) {
		
		// A linear scan comparing each measure's name, since the map keys are not relied on to
		// equal the bracket-free name.
		Set<String> keyset = measuresMap.keySet();
		
		for (String key : keyset) {
			IMember measure = measuresMap.get(key);
			String measureName = measure.getName();
			
			if (measureName.equals(nameNoBrackets)) {
				return measure;
			}
		}
		
		return null;		
	}

	@Override
	public boolean isShell() {
		return false;
	}

	public void resetDefaultMember(LOLAPHierarchy hier) {
		((LOLAPCube)getCube()).resetDefaultMember(hier);	
	}

	public IMember[] getMembersFromHierarchyLessModeledDim() {
		IMember[] members = null;
		
		// Returns null for every other dimension; callers must check for that.
		if (isMeasuresDimension() && (modelDimension.getHierarchyCount() == 0)) {
			// For a hierarchy-less modeled measures dimension,
			// members are taken directly from the modeled dimension.
			members = modelDimension.getMembers();
		}
		
		return members;
	}

	@Override
	public IMember getDummyMember(IHierarchy hier) {
		return ((LOLAPCube)getCube()).getDummyMember(hier);
	}

	@Override
	public boolean isAttributeDimension() {
		return isAttributeDimension;
	}

	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isShareable() {
		return false;
	}		

    @Override
    public IHierarchy getHierarchy(String hierName)	{
        LOLAPCube c = (LOLAPCube) getCube();
        String keyDate = c.getKeyDate();        
        return getHierarchy(hierName, keyDate, null, null);
    }	

    @Override
    public IHierarchy getHierarchy(String uniqueName, String keyDate, DateValue validFrom, DateValue validTo) 
    {	
        // Without a key date there are no dated hierarchy versions to choose from, so lookup is by
        // name only.
        if(keyDate == null || keyDate.length() == 0 ) {
        	return getHierarchyByName(uniqueName);
		}
        
        String hierarchyUniqueName = uniqueName;
        if(!hierarchyUniqueName.startsWith(OPEN_BRACKET_STR)) {
        	hierarchyUniqueName = OPEN_BRACKET_STR + hierarchyUniqueName + CLOSE_BRACKET_STR;
		}
                
        IHierarchy hierarchy = null;
		int hierCnt = getHierarchyCount();
		for (int i=0; i<hierCnt; i++) {			
			IHierarchy tempHier = getHierarchy(i);
			IHierarchy modelHier = ((LOLAPHierarchy) tempHier).getModelHierarchy();
			
			//Retrieve the "real" hierarchy version for the given keydate
			IHierarchy hier = modelDimension.getHierarchy(hierarchyUniqueName, keyDate, validFrom, validTo);
					
			// A hierarchy matches when its model hierarchy compares equal to the dated version.
			if ( hier != null && modelDimension.compareTDHierarchies(modelHier, hier)) {
				hierarchy = tempHier; //Hierarchy found!!!
				break;
			}
		}
			   
	    // When no dated version matches, the name lookup is still tried, so a valid name is found
	    // even outside the key date.
	    if (hierarchy == null) {
			return getHierarchyByName(uniqueName);			  
		}

		return hierarchy;
    }

    @Override
    public IHierarchy getDefaultHierarchy() {
		// Filled lazily from the cube on first call and kept afterwards.
		if (this.defaultHierarchy == null) {
			this.defaultHierarchy = ((LOLAPCube)getCube()).getDefaultHierarchy(this);
		}
		return this.defaultHierarchy;
    }

	public IDimension getModelDimension() {
		return modelDimension;
	}
}

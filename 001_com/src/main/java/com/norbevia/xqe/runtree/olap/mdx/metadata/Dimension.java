package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DimensionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a dimension in a cube.
 * 
 */
public abstract class Dimension extends Metadata implements IDimension {

	/**
     * Bean property support.
     * 
     */
    
    private final static BeanPropertySupport BEAN_PROPERTY_SUPPORT = 
    				new BeanPropertySupport(Dimension.class);	

	
	/**
	 * Opening bracket that starts each segment of a unique name.
	 */
	private static final String LEFT_BRACE = "[";
	
    /**
     * parent cube
     */
    private ICube cube;

    /**
     * Time of the last dimension flush.
     */
    private long flushTime;

    /**
     * dimension index
     */
    private int dimensionIndex;

    /**
     * dimension's hierarchies
     */
    private OrderedMap<IHierarchy> hierarchies;

    /**
     * dimension's default hierarchy
     */
    protected IHierarchy defaultHierarchy;

    /**
     * for hierarchy ordering. 
     */
    private int hierarchyOrdinalCounter = 0;

    /**
     * -1 means the cardinality has not been set.
     */
    private int cardinality = -1;
    private AtomicInteger maxMemberId = new AtomicInteger(0);
    
    /**
     * Cached hash code.
     */
    private int hashCode = -1;

    /**
     * null member
     */
    private IMember nullMember = null;
    private IMember providerDefaultMember = null;
    
    /**
     * Logger
     */
    private static XQELogger mErrorLogger = 
            XQELog.getLogger(ServiceEnumeration.XQE, 
                "XQE",
                "Exception",
                LogLevel.ERROR);
    
    /**
     * Get hash code for this dimension.
     */
    @Override
    public int hashCode() {
    	// -1 marks the hash as not yet computed; if the computed hash happens to be -1 it is
    	// recomputed on each call, giving the same value.
    	if (hashCode == -1) {
    	    hashCode = super.hashCode();
    	}   	
    	return hashCode;
    }
    
    /**
     * Check equality of Dimension objects.
     * 
     * @return equal ?
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    /**
     * The dimension type.
     */
    protected DimensionTypeEnum dimensionType = DimensionTypeEnum.REGULAR;
    
    /**
     * Get the NULL member.
     * 
     * @return null member
     */
    public synchronized IMember getNullMember() {
        // Created lazily on first call from the root level of the default hierarchy; synchronized
        // so concurrent callers share one instance.
        if (nullMember == null) {
            ILevel rootLevel = getLevel(0);
            nullMember = new NullMember(rootLevel);
        }
        return nullMember;
    }

    /**
     * Get the provider's default member for this dimension.
     * 
     * @return provider's default member
     */
    public synchronized IMember getProviderDefaultMember() {
    	// Created lazily and cached like the null member; needs a default hierarchy with at least
    	// one level.
    	if (providerDefaultMember == null) {
        	ILevel rootLevel = getLevel(0);
        	providerDefaultMember = new ProviderDefaultMember(rootLevel);    		
    	}
    	return providerDefaultMember;
    }
    
    /**
     * Constructor of the dimension.
     * 
     * @param n
     *            name
     * @param c
     *            cube
     */
    public Dimension(String n, Cube c) {
        super(n);
        // The dimension registers itself with the cube before its index is read, because the index
        // comes from the cube's own list.
        c.addDimension(this);
        cube = c;
        flushTime = System.currentTimeMillis();
        // Depends on addDimension having run above.
        dimensionIndex = cube.getDimensionIndex(this);
        hierarchies = new OrderedMap<IHierarchy>();
        defaultHierarchy = null;
        maxMemberId.set(0);
    }

    public IDataType getDataType() {
        return DimensionType.DIMENSIONTYPE;
    }

    /**
     * Returns the current value and then increments it, so each call hands out a new id starting
     * at 0.
     */
    public int getmaxMemberId() {
        return maxMemberId.getAndIncrement();
    }
    
    public int getHierarchyOrdinalCounter(){
    	return hierarchyOrdinalCounter;
    }
    
    /**
     * @return hierarchies
     */
    public List<IHierarchy> getHierarchies() {
    	return hierarchies.toArrayList();
    }

    /**
     * Gets the cardinality.
     * 
     * @return cardinality
     */
    public int getCardinality() {
        return cardinality;
    }

    /**
     * Sets the cardinality.
     * 
     * @param theCardinality
     */
    public void setCardinality(int theCardinality) {
        cardinality = theCardinality;
    }

    /**
     * See if the dimension is a DB measures dimension. The default implementation is 'false'.
     * 
     * @return is DB measures dimension ?
     */
    public boolean isDBMeasuresDimension() {
        return false;
    }

    /**
     * See if the dimension is a measures dimension. 
     * 
     * @return is measures dimension ?
     */
    public boolean isMeasuresDimension() {
        return getType() == DimensionTypeEnum.MEASURE;
    }
    
    public boolean isShell() {
        return false;
    }
    
    /**
     * Defines if the members of this dimension produces totals.
     * 
     * @return true
     */
    public boolean getMembersRollup() {
        return true;
    }

    /**
     * Falls back to the first added hierarchy when no default is set, and returns null when there
     * are none; callers that delegate to it then throw.
     */
    public IHierarchy getDefaultHierarchy() {
        if (defaultHierarchy != null) {
            return defaultHierarchy;
        } else {
            if (hierarchies.size() > 0) {
            	return (Hierarchy)hierarchies.get(0);
            } else {
                return null;
            }
        }

    }

    /**
     * Flush Dimension.
     */
    public void flushDimension() {
        XQEDebugLog.out.println("Flushing Dimension :" + getName());
        for (int i = 0; i < hierarchies.size(); i++) {
            Hierarchy h = (Hierarchy) hierarchies.get(i);
            h.flushHierarchy();
        }
        // The flush time is updated only after every hierarchy has been flushed.
        flushTime = System.currentTimeMillis();
    }

    /**
     * returns the flush time of this dimension.
     * 
     * @return the long flush time in milliseconds
     */
    public long getFlushTime() {
        return flushTime;
    }

    /**
     * Adds a hierarchy to this dimension and advances the hierarchy ordinal counter.
     * 
     * @param h
     *            hierarchy
     * @param setHierarchyWithDefaultHierarchy
     *            Set hierarchy (h) with default hierarchy (true or false) depending on whether
     *            dimension's default hierarchy is already assigned.
     */
    public void setHierarchy(IHierarchy h, boolean setHierarchyWithDefaultHierarchy) {
        // The counter grows on every call, so it counts the hierarchies added through this method.
        hierarchyOrdinalCounter++;
        hierarchies.put(h);
        // The first hierarchy added this way becomes the default.
        if (defaultHierarchy == null && setHierarchyWithDefaultHierarchy) {
            defaultHierarchy = h;
        }
    }

    protected void setDefaultHierarchy(IHierarchy h) {
        defaultHierarchy = h;
    }

    /**
     * @param hierName
     *            hierarchy name
     * @return hierarchy
     */
    public IHierarchy getHierarchy(String hierName) {
        // Escaped square brackets are undone before lookup, so the map keys are expected to hold
        // the plain names.
        hierName = UniqueNameParser.undoEscapedSquareBracket(hierName);
        return hierarchies.get(hierName);
    }
    
    public IHierarchy getHierarchy(String hierarchyUniqueName, String keyDate, DateValue validFrom, DateValue validTo){
    	return getHierarchy(hierarchyUniqueName);
    }
    /**
     * @param index
     *            hierarchy index
     * @return hierarchy
     */
    public IHierarchy getHierarchy(int index) {
        return hierarchies.get(index);
    }

    /**
     * @param h
     *            hierachy
     * @return index of hierarchy
     */
    public int getHierarchyIndex(IHierarchy h) {
        return hierarchies.indexOf(h);
    }

    public boolean isTimeDimension() {
        return getType() == DimensionTypeEnum.TIME;
    }

    protected void setDefaultProperties() {
        setProperty("description", "");
        setProperty("all level", "No");
        setProperty("all caption", "");
        setProperty("default member", "");
    }

    /**
     * @return dimensionIndex
     */
    public int getIndex() {
        return dimensionIndex;
    }

    /**
     * @return dimensionIndex
     */
    public int getIndex(String cubeName) {
        return getIndex();
    }

    protected IOrderedMap<IMember> fetchFirstLevelMembers()
            throws MetadataException, ProviderException {
        return ((Hierarchy) getDefaultHierarchy()).fetchFirstLevelMembers();
    }

    /**
     * Get the number of hierarchies.
     * 
     * @return hierarchy count
     */
    public int getHierarchyCount() {
        return hierarchies.size();
    }

    /**
     * @return level count
     */
    public int getLevelCount() {
        return getDefaultHierarchy().getLevelCount();
    }

    public ILevel[] getLevels() {
        // Assumes the default hierarchy is a Hierarchy whose levels are Level instances; otherwise
        // the casts fail.
        Level[] result = ((Hierarchy) getDefaultHierarchy())
                .getLevels().toArray(new Level[0]);
        return result;

    }

    public ILevel getLevel(String levName) {
        return getDefaultHierarchy().getLevel(levName);
    }

    /**
     * @param l
     *            level
     * @return index of level
     */
    public int getLevelIndex(ILevel l) {
        return getDefaultHierarchy().getLevelIndex(l);
    }

    /**
     * @param index
     *            level index
     * @return level
     */
    public ILevel getLevel(int index) {
        return getDefaultHierarchy().getLevel(index);
    }

    /**
     * @param memberName
     *            member name
     * @return member or null if none found
     */
    public IMember getMember(String memberName) throws MetadataException {
        // Searches the root level of the default hierarchy first, then the root level of every
        // hierarchy in order, including the default one again.
        ILevel l = getLevel(0);
        IMember result = ((Level) l).getMember(memberName);
        if (result == null) {
            int size = getHierarchyCount();
            for (int i = 0; (i < size) && (result == null); i++) {
                IHierarchy h = getHierarchy(i);
                result = ((Level) h.getLevel(0)).getMember(memberName);
            }
        }
        return result;
    }

    /**
     * @return cube
     */
    public ICube getCube() {
        return cube;
    }

    public IMember getDefaultMember() {
        return getDefaultHierarchy().getDefaultMember();
    }

    /**
     * With a security manager the default member comes from it, otherwise from the default
     * hierarchy.
     */
    public IMember getDefaultMemberWithSecurity() throws MetadataException {
        SecurityManagerInterface sec = ((Cube) getCube()).getSecurityManager();
        if (sec != null) {
            return sec.getDefaultMember(this);
        }
        return this.getDefaultMember();
    }

    /**
     * @return members of the default hierarchy
     */
    public IMember[] getMembers() {
        IMember[] result = getDefaultHierarchy().getMembers();
        return result;
    }

    
    public IMember findDescendant(IMember parent, String memberNamePart) {
        // if the starting point was the parent, we would have already found
        // it when iterating through the members of the current level.
        return findDescendant(parent, memberNamePart, false);
    }

    public IMember findDescendant(IMember parent, String memberNamePart, boolean caseSensitive) {
        // if the starting point was the parent, we would have already found
        // it when iterating through the members of the current level.
        IMember result = null;
        // Searching starts at the level below the parent and goes down one level at a time,
        // returning the first match at the shallowest level.
        ILevel l = parent.getLevel().getNextLevel();
        while ((result == null) && (l != null)) {
            result = findDescendant(parent, memberNamePart, l, caseSensitive);
            l = l.getNextLevel();
        }
        return result;
    }

    public IMember findDescendant(IMember parent, String memberNamePart, ILevel level) {
        // if the starting point was the parent, we would have already found
        // it when iterating through the members of the current level.
        return findDescendant(parent, memberNamePart, level, false);
    }

    public IMember findDescendant(IMember parent, String memberNamePart, ILevel level,
            boolean caseSensitive) {
        // if the starting point was the parent, we would have already found
        // it when iterating through the members of the current level.
        IMember result = null;
        try {
            // The level may belong to another dimension object; its hierarchy is looked up by name
            // in this dimension and the level by index, so the members searched come from this
            // dimension's hierarchy.
            String hierName = level.getHierarchy().getName();
            IHierarchy hierarchy = getHierarchy(hierName);
            ILevel rightLevel = hierarchy.getLevel(level.getIndex());
            {
            	List<IMember> members = rightLevel.getMembers();
            	// Members of the whole level are scanned, not only children of the parent, so a
            	// same-named member under another parent can be returned.
            	for (IMember member : members) {
                	String memberName = member.getName();
                	if (memberName == null || memberName.length() == 0) {
                	    // fall back to the last segment of the unique name
                	    String memberUniqueName = member.getUniqueName();
                	    // When the member has no name, the text between the last "[" and the final
                	    // character of the unique name is used; for "[Geo].[Europe]" that gives
                	    // "Europe". This assumes the unique name ends with "]".
                	    memberName = memberUniqueName.substring(memberUniqueName.lastIndexOf(LEFT_BRACE)+1, memberUniqueName.length()-1);
                	} 
                	
                	if ( caseSensitive ) {
                	    if (memberName.equals(memberNamePart)) {
                	        result = member;
                	        break;
                	    }
                	} else {
                	    if (memberName.equalsIgnoreCase(memberNamePart)) {
                    		result = member;
                    		break;
                    	}
                	}
            	}
            }
        } catch (MetadataException e) {
            mErrorLogger.log(e);
        }
        return result;
    }

    public IMember findMember(String memberNamePart) {
        // Null or empty input returns null before any parsing.
        if (memberNamePart == null || memberNamePart.isEmpty() ) {
           return null;
        }
        
        IMember result = null;
        IHierarchy hierarchy = null;
        // check for unique names first
        String trimmedName = memberNamePart.trim();
        // Only input starting with "[" is parsed as a unique name; anything else is matched as a
        // plain member name.
        if (trimmedName.startsWith(LEFT_BRACE)) {
            com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser parser = new com.norbevia.xqe.runtree.olap.mdx.util.UniqueNameParser();
            try {
                String[] parts = parser.parse(trimmedName);
                if (parts.length > 0) {
                    int idx = 0;               
                    // Elementary Parsing, Checking for Dimension part equality
                    if (parts[idx].equals(this.getName())) {
                        idx++;
                        // Parse the Hierarchy, if any.
                        if (idx == parts.length) {
                            result = getDefaultMember();
                        } else {
                            // The literal "HIERARCHY" selects the default hierarchy, compared
                            // without regard to case, unlike dimension and hierarchy names.
                            if (parts[idx].equalsIgnoreCase("HIERARCHY")) {
                                hierarchy = getDefaultHierarchy();
                                idx++;
                                if (idx == parts.length) {
                                    result = hierarchy.getDefaultMember();
                                } 
                            } else {
                                    // Searching in Hierarchy Names.
                                Iterator iterator = hierarchies.iterator();
                                boolean found = false;
                                // Stops at the first hierarchy whose name equals the part exactly;
                                // if none matches, hierarchy stays null and the part is later
                                // treated as a member name.
                                do {
                                    if (!iterator.hasNext()) {
                                        break;
                                    }
                                    IHierarchy h = (IHierarchy) iterator.next();
                                    if (parts[idx].equals(h.getName())) {
                                        hierarchy = h;
                                        found = true;
                                    } 
                                } while (!found);
                                if (found) {
                                    idx++;
                                    if (idx == parts.length) {
                                        result = hierarchy.getDefaultMember();
                                    }
                                }
                            }

                        }

                    }
                    if (idx < parts.length) {
                        // add a lookup of member key
                        if (parts[idx].equals("@MEMBER")) {
                            idx++;
                        }
                        // When the dimension part did not match, idx is still 0 and hierarchy is
                        // null, so the first part is searched as a member name across all
                        // hierarchies. A trailing "@MEMBER" with nothing after it makes parts[idx]
                        // run past the end; the resulting exception is caught and logged below and
                        // null is returned.
                        result = findMemberByName(parts[idx], hierarchy, true);
                        // Each remaining part narrows the search to a descendant of the member
                        // found so far, case-sensitively; the loop stops at the first part that
                        // matches nothing and returns null.
                        for (idx++; result != null && idx < parts.length; idx++) {
                            result = findDescendant(result, parts[idx], true);
                        }

                    }
                }
            } catch (Exception e) {
                mErrorLogger.log(e);
            }

        } else {
            result = findMemberByName(memberNamePart, null, true);
        }
        return result;
    }

    private IMember findMemberByName(String nameNoBrackets, IHierarchy hierarchy,
            boolean caseSensitive) {
        IMember result = null;
        Hierarchy[] allHiers;
        if (hierarchy != null) {
            allHiers = new Hierarchy[] { (Hierarchy) hierarchy };
        } else if (defaultHierarchy != null) {
            // put the defaulthierarchy first, but then adhere to current ordering
            java.util.List<IHierarchy> defaultFirstHierList = new ArrayList<IHierarchy>();
            defaultFirstHierList.add(defaultHierarchy);
            for (IHierarchy hier : hierarchies) {
                if (hier != defaultHierarchy) {
                    defaultFirstHierList.add(hier);
                }
            }
            allHiers =  defaultFirstHierList.toArray(new Hierarchy[0]);
        } else {
            // Use the hierarchies in their ordering
            allHiers = (Hierarchy[]) hierarchies.toArray(new Hierarchy[0]);
        }
        
        // Search stops at the first hierarchy that yields a match.
        for (int k = 0; k < allHiers.length && result == null; k++) {
            Hierarchy hier = allHiers[k];
            // first check the top level
            List<ILevel> levsList = hier.getLevels();
            ILevel[] levels = levsList.toArray(new ILevel[0]);
            // Assumes every hierarchy has at least one level; an empty level list throws here.
            ILevel base = levels[0];
            
            List<IMember> memsList = ((Level) base).getMembers(true,true);
            IMember[] members = memsList.toArray(new IMember[0]);
            
            // top-down approach on top level of individual hierarchy basis
            for (int i = 0; (result == null) && (i < members.length); i++) {
                IMember member = members[i];
                String memberName = member.getName();
    
                if (caseSensitive) {
                    if (memberName.equals(nameNoBrackets)) {
                        result = member;
                    }
                } else {
                    if (memberName.equalsIgnoreCase(nameNoBrackets)) {
                        result = member;
                    }
                }
            }
    
            // Descendant search runs level by level under each top-level member in turn, so a
            // shallower match under an earlier member wins over matches under later ones.
            for (int i = 0; (result == null) && (i < members.length); i++) {
                IMember member = members[i];
                // now search descendants
                for (int j = 1; (result == null) && (j < levels.length); j++) {
                    ILevel onLevel = levels[j];
                    result = findDescendant(member, nameNoBrackets, onLevel, caseSensitive);
                }
            }
        }
        return result;
    }


    /**
     * Does nothing; the cube is assigned in the constructor.
     * 
     * @param c
     *            cube
     */
    public void setCube(ICube c) {
    }

    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    public void initialise() {
        // If the object hasn't finished initializing, then do it.
        if (!isInitialized.get()) {
        	synchronized (this) {
	                setDefaultProperties();
	                isInitialized.set(true);
        	}
        }
    }

    /**
     * Initialize Properties.
     */
    public void initialiseProperties() {
        initialise();
    }

    /**
     * Compare this Dimension to the given object.
     * 
     * @param pObject
     * @return less than 0, 0, or greater than 0 as this object is less than,
     * equal to, or greater than the given object.
     */
    public int compareTo(Object pObject) {
        int ret = -1;
    	// Two distinct Dimension objects always compare as -1 in both directions; only other
    	// IDimension types are ordered by unique name, and any other object gives -1.
    	if (pObject instanceof Dimension) {
        	if (this == pObject) {
        		ret = 0;
        	} else {
        		ret = -1;
        	}
        } else if (pObject instanceof IDimension) {
        	ret = getUniqueName().compareTo(((IDimension)pObject).getUniqueName());
        }
    	return ret;
    }

    /**
     * Get the V5 unique name for a Dimension in a Cube.
     * 
     * @return V5 unique name for this dimension
     */
    public String getV5UniqueName() {
        // Built from the cube name and the cleaned dimension name.
        return UniqueNameGenerator.createUniqueName(getCube().getName(), UniqueNameGenerator.cleanIdentifier(getName()));
    }

    // ----- IDimension Methods -----
    /**
     * Get the Dimension type.
     * 
     * @return dimension type
     */
    public DimensionTypeEnum getType() {
        // Initialises on first access so the default properties are set before the type is read.
        initialise();
        return this.dimensionType;
    }

    /**
     * Get the metadata object type.
     * 
     * @return object type
     */
    @Override
    public MetadataType getObjectType() {
        return MetadataType.DIMENSION;
    }

    /**
     * Set the dimension type.
     * 
     * @param theDimensionType
     *            dimension type
     */
    public void setType(DimensionTypeEnum theDimensionType) {
        this.dimensionType = theDimensionType;
    }
    
    /**
     * Is this a regular dimension.
     */
    public boolean isRegularDimension() {
        initialise();
        return getType() == DimensionTypeEnum.REGULAR;
    }

    public IMember getDummyMember(IHierarchy hier) {
        return null;
    }
    
    /**
     * Is this a attribute dimension.
     */
    public boolean isAttributeDimension() {
        return false;
    }
    
    /**
     * Get bean property support object for the dimension.
     * 
     * @return bean property support
     */
    public BeanPropertySupport getBeanPropertySupport() {
    	return BEAN_PROPERTY_SUPPORT;
    }
    
    @Override
    public double getOrderOfMagnitude() {
    	return 0.0;
    }
    
    @Override
   public boolean isUnderNamespaceShortcut() {
    	return false;
    }
    
    @Override
    public boolean isShareable() {
    	return false;
    }

    @Override
    public String[] getParentNamespaces() {
    	return null;
    }
    
    @Override
    public boolean isDefaultHierarchyExistInModel() {
    	return false;
    }
    
    @Override
    public IDimension getDimUnderTargetNamespace() {
    	return null;
    }

    @Override
    public IScopeRelationship getScopeRelationship(IMetadata otherMetadata) {
    	return null;
    }
    
    @Override
    public List<IEmbeddedFilter> getFilters() {
        return null;
    }
    
    @Override
    public List<IEmbeddedFilter> getPreviewFilters() {
        return null;
    }
    
    @Override
    public List<IEmbeddedFilter> getSecurityFilters() {
        return null;
    }
    
    @Override
    public boolean compareTDHierarchies(IHierarchy hier1, IHierarchy hier2) {
        return false;
    }
    
    @Override
    public boolean isDBMeasureDimension() {
        return false;
    }

    @Override
    public boolean isKeyFigureStructure() {
        return false;
    }
    
    @Override
    public boolean getSortMembersData() {
         return false;
    }
    
    @Override
    public boolean getSortMembersAndEnableMrf() {
        return false;
    }
    
    @Override
    public IDimension getShortcutTarget(IDimension dimension) {
    	return null;
    }

    @Override
    public boolean isAccessedViaShortcut() {
    	return false;
    }
    
    @Override
    public IShortcut getShortcut() {
    	return null;
    }

	@Override
	public boolean convertedFromDBQuerySubject() {
		return false;
	}

	@Override
	public INamespace getParentNamespace() {
		return null;
	}
}

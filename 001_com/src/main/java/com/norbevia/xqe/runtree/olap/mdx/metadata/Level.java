package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualLevel;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.DMRPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdown;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.IPushdownAdapter;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents a level in a hierarchy, Level is the basic element in Cube
 * structure, a cube structure is a hierarchy of Levels aka tree. <code>Member</code> and Level are assoicated in
 * following ways: Level contains references to Members and Member object
 * contains a reference to a Level object <code>IOrdredMap</code> is used in
 * Level to store Members..since Members are added sequentially in packages
 * aspect order of Members is required also there is a need of storing duplicate
 * Members at some time. <code>ArrayList</code> of Properties contains the
 * member properties of a Level
 *
 * @see com.norbevia.xqe.metadata.ILevel
 * @see Hierarchy
 * @see Member
 */
public abstract class Level extends Metadata implements ILevel, IPushdown {
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(Level.class);
    private static final String LEFT_BRACE = "[";
    private static final String RIGHT_BRACE = "]";
    private static final String DOT = ".";
    private static final String YES = "Yes";
    // Default estimate of the member count
    private static final int THOUSAND = 1000;
    
    // Hierarchy this Level belongs to
    private IHierarchy hierarchy;
    // Members of the Level
    protected IOrderedMap<IMember> members;
 
    // Index of this Level in a Hierarchy
    private int index;
    // The maximum number of members on this Level.
    protected int cardinality = -1;
    // It's true if all members on the level are unique.
    protected boolean isUnique = true;
    // Used to check if a level has all of its members
    private volatile boolean gotAllMembers;
    // Member properties of this Level
    protected OrderedMap<IProperty> memberProperties;
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock rLock = rwLock.readLock();
    private final Lock wLock = rwLock.writeLock(); 
  
    private Integer xmdxTupleId = 0;
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	protected PushdownManager mPushdownManager = null;
    
    public IDataType getDataType() {
    	return LevelType.LEVELTYPE;
    }
    
    /**
     * Returns if all the Members attahced with this <code>Level</code> are
     * already loaded.
     *
     * @return type, <code>true</code> if all of the Members are loaded false,
     * otherwise.
     */
    public boolean hasGotAllMembers() {
    	// Fast path without the lock: the flag is volatile and only ever goes from false to true
    	// outside flushLevel, so a true read can be returned at once; only a false read needs the
    	// read lock to wait out a writer that is loading members.
    	if (gotAllMembers) return gotAllMembers; // avoid lock overhead due to contention on this lock
    	rLock.lock();
        try {
        	return gotAllMembers;
        } finally {
        	rLock.unlock();
        }
    }
    
    public boolean loadMeasuresOnDemanding() {
    	return false;
    }
    
    /**
     * Caller must already hold the read or write lock; reads the flag with no locking of its own.
     */
    protected boolean hasGotAllMembersNoLock() {
    	return gotAllMembers;
    }
    
   
    /**
     * Takes the write lock so the flag cannot flip while a reader holding the read lock is between
     * its check and its use of the member map.
     */
    public void setGotAllMembers() {
    	wLock.lock();
    	try {
    	   this.gotAllMembers = true;
    	} finally {
    		wLock.unlock();
    	}
    }
    
    /*
     * Returns the write lock
     */
    public Lock writeLock() {
    	return wLock;
    }
    
    
    /*
     * Returns the read lock
     */
    public Lock readLock() {
    	return rLock;
    }
    
    private static final int NUMBER_5 = 5;
    
    /**
     * Returns an approximate maximum number of members on this level.
     *
     * @return type, <code>int</code> type estimated count of members in this
     * level.
     */
    public int estimateMemberCount() {
        // Estimate order: 1000 by default, a smaller guess for the top five levels, and the real
        // count once every member is loaded.
        int result = THOUSAND;

        if (index < NUMBER_5) {
            // The ^ operator is bitwise XOR in Java, not a power: for index 0 this gives 5^1 = 4,
            // for index 1 it gives 5^2 = 7, for index 4 it gives 5^5 = 0.
            result = NUMBER_5 ^ (index + 1);
        }

        // A loaded level always overrides the guess with its true size, even when that size is
        // zero.
        if (this.hasGotAllMembers()) {
            result = getMemberCount();
        }

        return result;
    }
    
    public String toString() {
    	return this.getClass().getName() + " "  +
    		   this.hierarchy.getUniqueName() + DOT +
    		   LEFT_BRACE + this.getName() + RIGHT_BRACE;
    }
    /**
     * Creates a level using the <code>Dimension</code> for which it represents
     * a level and the name of the level.
     *
     * @param n <code>String</code> type name to the level passed to the
     * constructor by the user.
     * @param d <code>Dimension</code> type object to which this level
     * belongs and represents a level.
     *
     * @see com.norbevia.xqe.metadata.IDimension
     */
    public Level(String n, Dimension d) {

        super(n);

        // The member map must exist before addAllLevel runs, because creating the AllLevel can
        // register it with the same hierarchy.
        members = createOrderedMap();
        memberProperties = new OrderedMap<IProperty>();
        hierarchy = d.getDefaultHierarchy();

        if (hierarchy == null) {
            // if there's no default hierarchy, then 
            // create one to contain the level

            new Hierarchy(d.getName(), d);
            hierarchy = d.getDefaultHierarchy();
        }

        // add the All level if this is the hierarchy's first level
        
        addAllLevel();
        // set its level index
        index = hierarchy.getLevelCount();

        /* if this level was created with INTERNAL dimension
         * the measure dimension of olap is internal dimension
         * name. We need not fetch member level of internal dimension
         * members.
         */
        if (d.getType() == DimensionTypeEnum.INTERNAL) {
            // An INTERNAL dimension gets a single placeholder member and is marked fully loaded,
            // so member fetching never reaches the data source for it.
            ArrayList<IMember> mems = new ArrayList<IMember>();
            IMember member = new VirtualMember(VIRTUAL_MEMBER, this);           
            mems.add(member);
            members.putAll(mems);
            // Set directly with no lock because the object is still under construction and not yet
            // visible to other threads.
            gotAllMembers = true;
        }

        // register this level with its hierarchy
        ((Hierarchy) hierarchy).setLevel(this);
    }   

    /**
     * Creates a level using the <code>Hierarchy</code> for which it represents
     * a level and the name of the level.
     *
     * @param n <code>String</code> type name to the level passed to the
     * constructor by the user.
     * @param h <code>Hierarchy</code> type object to which this level belongs
     * and represents a level.
     *
     * @see com.norbevia.xqe.metadata.IHierarchy
     */
    public Level(String n, Hierarchy h) {

        super(n);

        members = createOrderedMap();
        memberProperties = new OrderedMap<IProperty>();
        hierarchy = h;

        // add the All level if this is the hierarchy's first level
        addAllLevel();
        // set its level index
        index = h.getLevelCount();

        /* if this level was created with INTERNAL dimension
         * the measure dimension of olap is internal dimension
         * name. We need not fetch member level of internal dimension
         * members.
         */
        if (h.getDimension().getType() == DimensionTypeEnum.INTERNAL && !(this instanceof ROLAPVirtualLevel)) {
            ArrayList<IMember> mems = new ArrayList<IMember>();
            IMember member = new VirtualMember(VIRTUAL_MEMBER, this);
            mems.add(member);
            members.putAll(mems);
            gotAllMembers = true;
		}

        // register this level with its hierarchy
        h.setLevel(this);
    }

    /**
     * Resets the level to its unloaded state, so the next member access calls fetchMembers again.
     * Property definitions are dropped along with the members.
     */
    protected void flushLevel() {
    	wLock.lock();
        try {
            gotAllMembers = false;
            members = createOrderedMap();
            memberProperties = new OrderedMap<IProperty>();
        } finally {
            wLock.unlock();
        }
    }    
   
    /**
     * Adds a member Property to the property list of the Level.
     *
     * @param prop <code>Property</code> Type represents Property added to the
     * Member.
     *
     * @see com.norbevia.xqe.metadata.IProperty
     */
    public void addMemberProperty(IProperty prop) {
        // The first property registered under a name wins; later ones with the same name are
        // ignored.
        if (!memberProperties.contains(prop.getName())) {
            memberProperties.put(prop);
        }
    }
    
    public boolean isValidPropertyName(String name) {    	    	
    	final boolean isNameValid = memberProperties.contains(name);    	
    	return isNameValid;
    }
    

    /**
     * Retrieves a Property of this member by its name.
     *
     * @param name <code>String</code> type name of the Property.
     *
     * @return type return object of type Property.
     * @see com.norbevia.xqe.metadata.IProperty
     */
    public IProperty getMemberProperty(String name) {
        return memberProperties.get(name);
    }

    /**
     * Retrieves the set of Properties of the Members.
     *
     * @return type an Array List of Property objects.
     *
     * @see java.util.ArrayList
     * @see com.norbevia.xqe.metadata.IProperty
     */
    public List<IProperty> getMemberProperties() {
        IDimension dimension = getDimension();
        SecurityManagerInterface securityManager = ((Cube)dimension.getCube()).getSecurityManager();
        //Apply security only if security enabled.
        if (securityManager != null){
            return getMemberPropertiesWithSecurity(securityManager);
        } else {
            return memberProperties.toArrayList(); // clone in which no init call is required
        }
    }
    
    public List<IProperty> getMemberPropertiesWithSecurity(SecurityManagerInterface securityManager) {
        List<IProperty> properties = memberProperties.toArrayList(); // clone in which no init call is required 
        List<IProperty> outputProperties = securityManager.applySecurity(properties);
        return outputProperties; 
    }
    
    public Set<String> getMemberPropertiesKeys() {
    	return memberProperties.keySet();
    }

    private void addAllLevel() {       
        // An All level is created only for the first level of a hierarchy, and never while the
        // AllLevel itself is being constructed, which prevents endless recursion.
        if ((hierarchy.getLevelCount() == 0) && !(this instanceof AllLevel)) {
            String value = (String) hierarchy.getProperty("all level");

            if ((value != null) && value.equals(YES)) {
                String allLevelName = "All " + hierarchy.getName();

                // Assumes the "all caption" property is set; an empty caption keeps the default
                // "All <hierarchy name>".
                if (!(hierarchy.getProperty("all caption").equals(""))) {
                    allLevelName = (String) hierarchy.getProperty("all caption");
                }

                new AllLevel(allLevelName, (Hierarchy) hierarchy);
            }
        }
    }

    /**
     * Returns true if this level is an "All" level.
     *
     * @return type <code>boolean</code> true if this level is an "All" level,
     * false otherwise.
     */
    public boolean isAllLevel() {
        return false;
    }

    /**
     * Returns the index of this level in the Hierarchy to which it
     * belongs( zero-based).
     *
     * @return type, <code>int</code> value to the index of the level, zero
     * if this is first level.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns true if this Level is the last Level in its Parent Hierarchy.
     *
     * @return type, <code>true</code> if this Level is the last level in its
     * PArent Hierarchy, <code>false</code> otherwise.
     */
    public boolean isBottomLevel() {
        return index == (hierarchy.getLevelCount() - 1);
    }

    /**
     * Returns the unique name of the level.
     *
     * @return type unique name of the level.
     */
    public String getUniqueName() {

        // Built lazily and cached. A later rename of the level or the hierarchy is not reflected
        // in the cached name.
        if (uniqueName == null) {
            uniqueName = UniqueNameGenerator.appendUniqueName(hierarchy.getUniqueName(), getName());
        }

        return uniqueName;
    }

    /**
     * Returns the Dimension to which the level belongs.
     *
     * @return type Dimension to which this level belongs.
     *
     * @see com.norbevia.xqe.metadata.IDimension
     */
    public IDimension getDimension() {
        return (hierarchy.getDimension());
    }

    /**
     * Returns the Hierarchy object to which the level belongs.
     *
     * @return type <code>Hierarchy</code> to which this level belongs to.
     * @see com.norbevia.xqe.metadata.IHierarchy
     */
    public IHierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * Retrieves a member of this level by its name.
     *
     * @param memberName <code>String</code> type name of member to search for.
     *
     * @return type <code>Member</code> type for element found by name.
     *
     */
    public IMember getMember(String memberName) throws MetadataException {

        // Loading happens before the read lock is taken, because initMembersOrderedMap needs the
        // write lock and a read lock cannot be upgraded to a write lock.
        if (!hasGotAllMembers()) {
            getMembers();
        }
        rLock.lock();
        try {
            return getMemberNolocking(memberName);
        } finally {
            rLock.unlock();
        }
    }

    /**
     * Retrieves index of a Member of this level.
     *
     * @param m <code>Member</code> to search for and return index
     *
     * @return type index of member in level's member list.
     *
     */
    public int getMemberIndex(IMember m) throws MetadataException {
        if (!hasGotAllMembers()) {
            getMembers();
        }
        rLock.lock();
        try {
            return members.indexOf(m);
        } finally {
            rLock.unlock();
        }
    }

    protected void setMembers(IOrderedMap<IMember> memb) {
    	wLock.lock();
        try {
            this.members = memb;
        } finally {
        	wLock.unlock();
        }
    }
    
    protected void addMeasures(IOrderedMap<IMember> measures) {
    	// The null check runs outside the lock, so it is only meaningful during single-threaded
    	// setup.
    	if(this.members == null) {
    		this.members = createOrderedMap(); 
    	}
    	wLock.lock();
    	try {   		
        	this.members.putAll(measures);       		
    	}
    	finally {
    		wLock.unlock();
    	}
    }

    /**
     * Returns the live map, not a copy, so the lock covers only the reference read and not later
     * use by the caller.
     */
    public IOrderedMap<IMember> getMembersOrderedMap() {
    	rLock.lock();
        try {
            return members;
        } finally {
        	rLock.unlock();
        }
    }
    
    public void clearMemberOrderedMap() {
    	wLock.lock();
        try {
            members.clear();
        } finally {
        	wLock.unlock();
        }
    }
    

    /**
     * Returns count of Members contained in this Level.
     *
     * @return type, <code>int</code> value which is count of members in this
     * level.
     */
    public int getMemberCount() {
    	rLock.lock();
        try {
            return this.members.size();
        } finally {
        	rLock.unlock();
        }
    }

    /**
     * Adds a Member to the collection of Members contained in this Level,
     * only if no member with the same name and member id is already present.
     *
     * @param m <code>Member</code> to be added to this level.
     */
    public void addMember(IMember m) {
    	wLock.lock();
        try {
            // getMember(String, long) takes the read lock while the write lock is held;
            // ReentrantReadWriteLock allows this downgrade-style reentry. A member is skipped when
            // one with the same name and member id already exists, while same-name members with
            // other ids are kept as duplicates.
            if (getMember(m.getName(), ((IMemberCubics)m).getMemberId()) == null) {
                members.put(m);
            }
        } finally {
        	wLock.unlock();
        }
    }

    /**
     * Removes a Member from the collection of Members contained in this Level.
     *
     * @param m <code>Member</code> to be remove from this level.
     */
    public void removeMember(IMember m) {
    	wLock.lock();
        try {
            members.remove(m);
        } finally {
        	wLock.unlock();
        }
    }

    /**
     * Gets a <code>Member</code> contained in this Level by its
     * <code>index</code>.
     *
     * @param indx <code>int</code> index of the Member to get passed by the
     * user.
     *
     * @return type <code>Member</code> found
     */
    public IMember getMember(int indx) throws MetadataException {
        if (!hasGotAllMembers()) {
            getMembers();
        }
        rLock.lock();
        try {
            return members.get(indx);
        } finally {
        	rLock.unlock();
        }
    }

    /**
     * Gets a <code>Member</code> contained in this Level assuming it has
     * alternate label support with memberId specified. The member, if it
     * exists, that has the given memberId will be returned.
     *
     * @param name <code>String</code> name of of the Member to get passed by
     * the user.
     * @param memberId <code>long</code> id of of the Member to get passed by
     * the user.
     *
     * @return type <code>Member</code> found, returns null if not found
     *
     */
    public IMember getMember(String name, long memberId) {
    	rLock.lock();
        try {
            boolean memFound = false;
            IMemberCubics mem = (IMemberCubics)members.get(name);

            if (null != mem) {
                // When names collide, the map returns one entry for the name and the rest sit in
                // its duplicate list; each is checked for a matching member id.
                if (mem.getMemberId() != memberId) {
                    // check for the duplicates
                	List<IMember> duplicates = members.getDuplicates(name);

                    for (final IMember duplicate : duplicates) {
                        mem = (IMemberCubics) duplicate;
                        if (mem.getMemberId() == memberId) {
                            memFound = true;
                            break;
                        }
                    }
                } else {
                    memFound = true;
                }
            }

            if (false == memFound) {
                return null;
            }

            return mem;
        } finally {
        	rLock.unlock();
        }
    }

    /**
     * Gives the object-type of this member intance.
     *
     * @return type, type of this member object
     */
    public MetadataType getObjectType() {
        return MetadataType.LEVEL;
    }

    /**
     * Lisiens the addition of new member and updates its internal list
     *
     * @param m <code>Member</code> Type is the memeber to be added.
     */
    public void memberAddedNotification(IMember m) {
        // New members are only merged into a level that is already fully loaded; a partial level
        // would pick them up on its next fetch.
        if (this.hasGotAllMembers()) {
            this.addMember(m);
        }
    }

    /**
     * Creates an <code>Member</code> when we have a Dimension
     * <code>Not_SPECIFED</code> Hierarchy.
     *
     * @return type new member created.
     */
    public IMember createNotSpecifiedChild() throws MetadataException {        

    	// A failed load is logged and ignored, so the not-specified child is still added even when
    	// the level's other members are missing.
    	try {
            if (!this.hasGotAllMembers()) {
                getMembers();
            }
        } catch (MetadataException e) {
    		mErrorLogger.log(e);        	
        }
        
        SimpleMember child = new SimpleMember(this);
        addMember(child);
        return child;
    }
    
    /**
     * Returns the previous level for this level in the hierarchy
     *
     * @return type <code>Level Object</code> for the previous level and returns
     * null if either the level does not exist in a hierarchy, or the level is a
     * root Level
     */
    public ILevel getPreviousLevel() {
    	ILevel result = null;

        if (index != 0) {
            result = hierarchy.getLevel(index - 1);
        }
        return result;
    }

    /**
     * Returns the next level for this level in the hierarchy
     *
     * @return The next Level in the Hierarchy , returns <code>null</code> if
     * <code>None</code>.
     */
    public ILevel getNextLevel() {
    	ILevel result = null;

        if (index < (hierarchy.getLevelCount() - 1)) {
            result = hierarchy.getLevel( index + 1);
        }

        return  result;
    }

    /**
     * Return true if this level does not have any children levels on it's level
     *
     * @return type, <code>boolean</code> true is it is a leaf node,
     * <code>false </code> otherwise.
     */
    public boolean isLeafLevel() {
        return isBottomLevel();
    }

    /**
     * Return true if this level does not have any parent levels
     *
     * @return type, <code>boolean</code> true if it is a root node,
     * <code>false </code> otherwise.
     */
    public boolean isRootLevel() {
        return (getIndex() == 0);
    }

    /**
     * Returns the cardinality of the level i.e. the number of members.
     *
     * @return type, <code>int</code> value of the number of members.
     */
    public int getCardinality() {
        return cardinality;
    }

    /**
     * Sets the cardinality of the object
     *
     * @param theCardinality is the cardinality set to the object.
     */
    public void setCardinality(int theCardinality) {
        this.cardinality = theCardinality;
    }

    public List<IMember> getMembers(int startIndex, int count) {
        // Throws IndexOutOfBoundsException when startIndex + count exceeds the filtered member
        // count. The returned list is a view of a fresh copy.
        return getMembers().subList(startIndex, startIndex + count);
    }

    public List<IMember> getMembers() throws MetadataException {
        return getMembers(false, false);
    }

    public IMember[] getAllMembers() {
    	if (!hasGotAllMembers()) {
    		// Levels that load measures on demand must be LOLAPLevel instances, because of the
    		// cast.
    		if (loadMeasuresOnDemanding()) {
    			((LOLAPLevel)this).fetchReferencedMeasuresOnLevel();
    		}
    		else {
    			initMembersOrderedMap();
    		}
        }
    	rLock.lock();
        try {        	
        	return (IMember[]) members.toArray(new IMember[members.size()]);
        	
        } finally {
        	rLock.unlock();
        }
    	
    }

    /**
     * Returns the collection of Members, the members with isFillerMember()
     * status equal to true are only added if the parameter is set to true.
     *
     * @param includeFillerMembers <code>boolean</code> if true, it adds filler
     * members to the list also.
     *
     * @return type <code>ArrayList</code> of Members contained in this level.
     *
     * @see java.util.ArrayList
     * @see com.norbevia.xqe.metadata.IMember
     */
    public List<IMember> getMembers(boolean includeFillerMembers) throws MetadataException {
        return getMembers(includeFillerMembers, false);
    }

    public List<IMember> getMembers(boolean includeFillerMembers, boolean includeHiddenMembers) throws MetadataException {
    	if (!hasGotAllMembers()) {
    		if (loadMeasuresOnDemanding()) {
    			((LOLAPLevel)this).fetchReferencedMeasuresOnLevel();
    		}
    		else {
    			initMembersOrderedMap();
    		}
    	}        
        return copyMemberMap(includeFillerMembers, includeHiddenMembers);
    }
    
    /**
     * The method returns a copy of the internal member list
     * of the level with the filler members excluded. 
     * It requires that member list must be loaded.
     *     
     * @return the result array of members
     */
    protected List<IMember> copyMemberMap(boolean includeFillerMembers, boolean includeHiddenMembers) {
        // Only ragged or unbalanced hierarchies can hold filler members, so for other hierarchies
        // the filler test is skipped.
        boolean mayContainFillers = getHierarchy().isRagged() || getHierarchy().isUnbalanced();
        Iterator<IMember> it;
        IMemberCubics m;
        rLock.lock();
        try {
        	ArrayList<IMember> result = new ArrayList<IMember>(members.size());
	        it = members.iterator();
	        
	        if(!mayContainFillers || includeFillerMembers) {
	        	while (it.hasNext()) {
	        		m = (IMemberCubics) it.next();
	        		if(!includeHiddenMembers && m.isHidden()) {
	        			continue;
	        		}
	        		result.add(m);
	        	}
	        	return result;
	        }
	        else {
	        	while (it.hasNext()) {
	                m = (IMemberCubics)it.next();
	                if (!(m.isFillerMember()) && (includeHiddenMembers || !m.isHidden())) {
	                    result.add(m);
	                }
	            }
	        	return result;
	        }
        } finally {
        	rLock.unlock();
        }
    }

    
     /**
     * Returns a List of Member objects to which this Level belongs.
     * This method will apply security to returned member list
     * depending upon the ROLAP optimization mode. 
     * This method may require list of members from all ancestor levels. 
     * 
     * @return ArrayList of members
     */
    protected List<IMember> getMembersWithSecurity(InterpreterContext ic, IROLAPSecurityManager secManager, 
            ROLAPUserSecurityContext secContext, ILevel requestedLevel) {        
        List<IMember> thisLevelMembers = new ArrayList<IMember>();       
        ILevel previousLevel = getPreviousLevel();        
        // For all members if top of the tree, we do not need to check for security padding members. 
        if (previousLevel == null) {
            thisLevelMembers.addAll(getMembers(false, false));
            thisLevelMembers = MemberOperations.applySecurityToMembers(thisLevelMembers, getHierarchy(), ic, secContext);
            return thisLevelMembers;
        }
        
        // Optimization
        // If the security manager does not have level permission padding members:
        // Take the members as read from the DB and skip the parent level members retrieval.
        if (secManager != null && !secManager.hasSecurityPaddingMembers(this)) {
            // permission padding does not exist, directly fetch members only on this level.
            thisLevelMembers.addAll(getMembers(false, false));
        }
        else { 
            // Fetch the security padding members from the parent level.
            List<IMember> previousLevelMembers = ((Level)previousLevel).getMembersWithSecurity(ic, secManager, secContext, requestedLevel);
            for (IMember previousLevelMember : previousLevelMembers) {
                MemberOperations.getChildrenOp((IMemberCubics) previousLevelMember, false, true, null, true, secContext, thisLevelMembers);
            }
        }
        
        // Security is always applied at the requested level. Ancestor levels filter early only
        // when they are at most half the size of the next level; for example, 10 members against
        // 40 gives 0.25, so filtering is done here.
        if (this == requestedLevel) {
            if (secManager instanceof SecManager){
                thisLevelMembers = ((SecManager)secManager).applySecurity(secContext, thisLevelMembers, this.getHierarchy(), this.getIndex());
            } else {
                thisLevelMembers = MemberOperations.applySecurityToMembers(thisLevelMembers, getHierarchy(), ic, secContext);
            }
        } else {
            // Security is applied here only when this level is small compared to the next level;
            // otherwise it is left to a later stage.
            
            List<IMember> nextLevelUnfilteredMembers = ((Level)getNextLevel()).getMembers(false, false);
            // getNextLevel is non-null here because the recursion only reaches ancestors of the
            // requested level. A next level with zero members gives a ratio of Infinity or NaN,
            // and in that case filtering is skipped.
            double levelSizeRatio = (double) thisLevelMembers.size()/nextLevelUnfilteredMembers.size();           
            
            if (levelSizeRatio <= FIFTY_PERCENT) {
                if (secManager instanceof SecManager){
                    thisLevelMembers = ((SecManager)secManager).applySecurity(secContext, thisLevelMembers, this.getHierarchy(), this.getIndex());
                } else {
                    thisLevelMembers = MemberOperations.applySecurityToMembers(thisLevelMembers, getHierarchy(), ic, secContext);
                }
            }            
            
        }
       
        return thisLevelMembers;        
    }

    /**
     * Returns a List of Member objects to which this Level belongs.
     * When concept of EI exists, this method is used to cache the part of 
     * member subset for All Level.
     * 
     * @return ArrayList of members
     */    
    public List<IMember> getMembersWithContext(InterpreterContext ic) {
    	  return getMembers();
    }
    

    private static final double FIFTY_PERCENT = 0.5;
    
    protected void initMembersOrderedMap() {    	
    	wLock.lock();
    	try {
    		// Checked again under the write lock, so only the first of several threads that passed
    		// the unlocked check does the fetch.
    		if (!gotAllMembers) {
    			try {
    				this.members = fetchMembers();
    			} catch (ProviderException e) {    				
                    throw new MetadataException("X01508",       // Couldn't load member(s)
                            new String[] {getDimension().getCube().getName(),
                                          getDimension().getName(),
                                          getName(),
                                          e.toString()}, e);
				}
                // A DMRLevel that has restriction members stays marked as not fully loaded, so
                // each access fetches again.
                if (!(this instanceof DMRLevel) ||
                        ((DMRLevel)this).getRestrictionMembers().isEmpty()) {
                    gotAllMembers = true;
                }
    		}
        } finally {
        	wLock.unlock();
        }
    }
    
    protected IOrderedMap<IMember> fetchMembers() {
    	// The result starts from the current map, so children from the parent level are appended
    	// to whatever members are already present.
    	IOrderedMap<IMember> result = this.members;

        // If the hierarchy has an "all level", the first real level
        // is at index 1 instead of 0.
        int firstLevel = 0;
        // With an All level, the first real level is at index 1. That level takes its members from
        // the hierarchy and does not expand the single All member.
        String propValue = (String) hierarchy.getProperty("all level");

        if ((propValue != null) && propValue.equals(YES)) {
            firstLevel++;
        }

        // Check if the index of the current Level is the Root Level index
        if (index == firstLevel) {
            // If it is most top Level , call the Hierarchy's fetchFirstLevelMembers()
            // method to fetch the members.

            result = ((Hierarchy) hierarchy).fetchFirstLevelMembers();
        } else {

            // Get the PrevioUS Level object from the set of Levels associated
            // with the Hierarchy object

            ILevel previousLevel = this.getPreviousLevel();

            // Once the previous Level is found , call the getMembers() method
            // on the Level object.

            List<IMember> lMems = ((Level)previousLevel).getMembers(true, false);
            
            //Re check for cancelled, while fetching members 
    		CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();			
    		ArrayList<IMember> allChildren = new ArrayList<IMember>();

            // Iterate through the above Member type List Objects and get each 
            //Member by its corresponding index and get the children Members Using the getChildMembers() method.
            for (int i = 0; i < lMems.size(); i++) {
            	// Cancellation is checked before each parent and each child, so long expansions
            	// stop promptly with OperationCanceledException and the level is left unloaded.
            	if(cancelManager != null && cancelManager.isRequestCancelled()) {
            		throw new OperationCanceledException();
            	}
            	IMember[] childrenMems = ((IMemberCubics)lMems.get(i)).getChildMembers(true);
            	for (int j=0; j<childrenMems.length; j++) {
            		if(cancelManager != null && cancelManager.isRequestCancelled()) {
            			throw new OperationCanceledException();
            		}
            		allChildren.add(childrenMems[j]);
        	                    
            	}
            }
            result.putAll(allChildren);            
        }
        return result;
    }
  
    protected void setDefaultProperties() {
        setProperty("description", "");
        setProperty("aggregate", "No");
    }

    /**
     * Sets the Default Level Properties to a Level.Calls the Level class
     * <code>setDefaultProperties</code> method.
     *
     * @see Level
     */
    public void initialise() {
    	// Runs under the write lock so readers never see the properties half set.
    	wLock.lock();
        try {
            setDefaultProperties();
        } finally {
        	wLock.unlock();
        }           	
    }
    
    /**
     * Comparator for sorting ILevel. Two levels are same only if they represent
     * same-named and same-structured object in the same cube/package.
     * (MDX uses logical names)
     *
     * @return <code>0</code> if both levels are considered same
     */
    public int compareTo(Object pObject)  {
         int ret = -1;
         // Two Level instances are equal only when they are the same object; any other Level
         // compares as -1 no matter the order, so this does not define a consistent sort order
         // among Level objects.
         if(pObject instanceof Level) {
             if (this == pObject) {
                 ret = 0;
             }
         }
         else if (pObject instanceof ILevel) {                        
             // Other ILevel implementations are compared by their unique name.
             ret = this.getUniqueName().compareTo(((ILevel)pObject).getUniqueName());                    
         }
         
         return ret;
     }
    
 
    public String getV5UniqueName() {
    	// Without a connection there is no cube context for the name, so null is returned.
    	if (null == getConnection()) return null;

        IDimension dimension = hierarchy.getDimension();
        return UniqueNameGenerator.createUniqueName(dimension.getCube().getName(), 
                                                    dimension.getName(),
                                                    hierarchy.getName(),
                                                    UniqueNameGenerator.cleanIdentifier(getName()));
       
    }
    
       public boolean isUnique() {
           return isUnique;
       }
       
       
       public double getOrderOfMagnitude() {
           return 0;
       }
       
       public void setIsUnique(boolean theUnique) {
           this.isUnique = theUnique;
       }
       
       public boolean isAutoGenerated() {
           return false;
       }
       
       public BeanPropertySupport getBeanPropertySupport() {        
           return BEAN_PROPERTY_SUPPORT;
       }
       
       /**
        * Returns the sort items associated with this level
        */
       public ISortItem[] getSortItems() {
           return new ISortItem[0];
       }
       
       /*
        * To set the XMDX Tuple NodeId for the given level
        */
       public void setXmdxTupleId(Integer xmdxTuleNodeId) {
       	this.xmdxTupleId = xmdxTuleNodeId;
       }
       
       /*
        * To get the XMDX Tuple NodeId for the given level
        */
       public Integer getXmdxTupleId() {
       	return this.xmdxTupleId;
       }


   	public PushdownManager getPushdownManager() {
   		readLock().lock();
   		try {
   			return mPushdownManager;
   		} finally {
   			readLock().unlock();
   		}
   	}

   	public void setPushdownManager(PushdownManager pushdownManager) {
   		writeLock().lock();
   		try {

   			this.mPushdownManager = pushdownManager;

   		} finally {
   			writeLock().unlock();
   		}
   	}

   	public void resetPushdownManager() {
   		writeLock().lock();
   		try {

   			this.mPushdownManager = null;

   		} finally {
   			writeLock().unlock();
   		}
   	}

   	public boolean getPushDownMode() {
   		readLock().lock();
   		try {
   			return (mPushdownManager != null && mPushdownManager.isEnabled());
   		} finally {
   			readLock().unlock();
   		}
   	}

   	public IPushdownAdapter getPushdownAdapter() {

   		return new DMRPushdownAdapter();
   	}
   	
	private static final String VIRTUAL_MEMBER= "VirtualMember";

	
	/**
	 * The method returns the member for the given unique
	 * name.
	 * 
	 * It requires that member list must be loaded and
	 * read lock must be acquired.
	 * @param memberName unique name or plain name of the member
	 * @return the member found by the last part of the name
	 * @throws MetadataException
	 */
	public IMember getMemberNolocking(String memberName) throws MetadataException {
		// Accepts either a bracketed unique name or a plain name; for a unique name, only its last
		// segment is used as the map key.
		String[] parts = UniqueNameParser.parseNoThrow(memberName);
		if(parts != null && parts.length > 0)
		{
			return members.get(parts[parts.length-1]);
		}
		return members.get(memberName);
	}
    
    protected IOrderedMap<IMember> createOrderedMap() {
        return new OrderedMap<IMember>();
    }
}

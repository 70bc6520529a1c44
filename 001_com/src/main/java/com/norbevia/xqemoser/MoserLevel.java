/*
 * Represents one level of a hierarchy in the metadata tree. It answers the ILevel and IMetadata
 * queries from its own fields and from the MoserHierarchy that owns it. Connection, dimension,
 * neighbouring levels and the dotted unique name are all resolved through that parent hierarchy,
 * so setParentMetadataObject must be called before any of them is used. Its query items serve both
 * as child metadata objects and as member properties. Its sort items are handed out as an array.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MoserLevel extends MoserBaseMetadata implements ILevel
{
	protected String uniqueId ;
	protected MoserHierarchy parentHierarchy ;
	/**
	 * Named properties, kept in a TreeMap so that getAvailableProperties returns the names in
	 * sorted key order.
	 */
	protected Map<String,Object> properties = new TreeMap<String,Object>();
	protected boolean bRoot ;
	protected boolean bLeaf ;
	/**
	 * Zero-based position in the parent hierarchy's level list; getPreviousLevel and getNextLevel
	 * index that list with it.
	 */
	protected int levelIndex ;
	/**
	 * The same list backs getChildMetadataObjects and getMemberProperties, and each of them
	 * returns a new copy, so changing a returned list does not change this one.
	 */
	protected ArrayList<MoserQueryItemOfLevel> queryItems = new ArrayList<MoserQueryItemOfLevel>() ;
	protected List<MoserSortItem> sortItems = new ArrayList<MoserSortItem>();

	public MoserLevel(long id, String n)
	{
		super(id,n,-1) ;
		objectType = MetadataType.LEVEL ;
	}

	@Override
	public Set<String> getAvailableProperties() {
		// Returns a new sorted set, so later changes to the map do not show in a set already
		// returned.
		return new TreeSet<String>(this.properties.keySet()) ;
	}

	@Override
	public Object getProperty(String propertyName) {
		return this.properties.get(propertyName) ;
	}

	@Override
	public IDataType getDataType() {
		return LevelType.LEVELTYPE;
	}

	@Override
	public MetadataConnection getConnection() {
		// Throws NullPointerException if no parent hierarchy has been set; getV5UniqueName and
		// getDimension behave the same way.
		return this.parentHierarchy.getConnection() ;
	}

	@Override
	public IMetadata getParentObject() {
		return parentHierarchy ;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return this.getChildMetadataObjects() ;
	}

	@Override
	public List<IMetadata> getChildMetadataObjects() {
		return new ArrayList<IMetadata>(this.queryItems) ;
	}

	@Override
	public String getV5UniqueName() {
		// Joins the hierarchy's name and this level's name with a dot, so hierarchy X with level Y
		// gives X.Y.
		return this.parentHierarchy.getV5UniqueName() + "." + this.getName() ;
	}

	@Override
	public String getID() {
		return this.getUniqueID() ;
	}

	@Override
	public boolean hasChildMetadataObjects() {
		return !this.queryItems.isEmpty() ;
	}

	@Override
	public String getDescription() {
		return this.getName() ;
	}

	@Override
	public String getUniqueID() {
		return this.uniqueId ;
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return new BeanPropertySupport(MoserLevel.class);
	}

	@Override
	public boolean isDMR() {
		return true ;
	}

	@Override
	public boolean isMFW() {
		return false ;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return this.getParentObject() ;
	}

	@Override
	public boolean isAccessible() {
		return true ;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		// Only a MoserHierarchy can own a level; any other parent, including null, throws
		// UnsupportedOperationException.
		if ( parent instanceof MoserHierarchy ) {
			this.parentHierarchy = (MoserHierarchy) parent ;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		throw new UnsupportedOperationException() ;
	}

	@Override
	public int compareTo(Object o) {
		// An argument that is not a MoserBaseMetadata, null included, makes this level compare as
		// smaller; otherwise the order follows objectId.
		if ( !(o instanceof MoserBaseMetadata) ) return -1 ;
		MoserBaseMetadata other = (MoserBaseMetadata) o ;
		return Long.compare(this.objectId, other.objectId) ;
	}

	@Override
	public String getUniqueName() {
		return this.getUniqueID() ;
	}

	@Override
	public List<IMember> getMembers() {
		// No member list is held here, so callers get null.
		return null;
	}

	@Override
	public List<IMember> getMembers(int startIndex, int count) {
		// The range arguments are ignored and the call delegates to getMembers.
		return getMembers() ;
	}

	@Override
	public IHierarchy getHierarchy() {
		return this.parentHierarchy ;
	}

	@Override
	public ILevel getPreviousLevel()
	{
		ILevel previousLevel = null;
        // Level 0 gives index -1, so the first level has no previous level and the method returns
        // null.
        int index = getIndex() - 1;
        if(index >= 0)
            previousLevel = getHierarchy().getLevels().get(index);
        return previousLevel;
	}

	@Override
	public ILevel getNextLevel()
	{
		ILevel nextLevel = null;
        int index = getIndex() + 1;
        // With three levels, level 2 looks for index 3, which is not below the size of 3, so the
        // method returns null.
        if(index < getHierarchy().getLevels().size())
            nextLevel = getHierarchy().getLevels().get(index);
        return nextLevel;
	}

	@Override
	public boolean isLeafLevel() {
		return this.bLeaf ;
	}

	@Override
	public boolean isRootLevel() {
		return this.bRoot ;
	}

	@Override
	public int getCardinality() {
		return 0;
	}

	@Override
	public List<IProperty> getMemberProperties()
	{
		return new ArrayList<IProperty>(this.queryItems) ;
	}

	@Override
	public int getIndex() {
		return this.levelIndex ;
	}

	@Override
	public IDimension getDimension()
	{
		// a level is always inside a dimension
		return this.parentHierarchy.getDimension() ;
	}

	@Override
	public IProperty getMemberProperty(String name) {
        List<IProperty> allProperties = getMemberProperties();
        // Scans the copied query items for an exact, case-sensitive match on unique name; the
        // first match wins, and the method returns null when nothing matches.
        for (IProperty prop : allProperties) {
            if(prop.getUniqueName().equals(name))
                return prop;
        }
        return null;
	}

	@Override
	public boolean isUnique() {
		return false;
	}

	@Override
	public double getOrderOfMagnitude() {
		return 0;
	}

	@Override
	public boolean isAutoGenerated() {
		return false;
	}

	@Override
	public IMember getMember(String uniqueName) {
		throw new UnsupportedOperationException() ;
	}

	@Override
	public ISortItem[] getSortItems() {
		// Copies the list into an array of the same size; an empty list yields an empty array, not
		// null.
		ISortItem[] rt = new ISortItem[sortItems.size()] ;
		for ( int i = 0 ; i < rt.length ; i++ ) {
			rt[i] = this.sortItems.get(i) ;
		}
		return rt ;
	}

	/**
	 * The same value is returned by getUniqueID, getID and getUniqueName.
	 */
	public void setUniqueID(String uid) {
		this.uniqueId = uid ;
	}
}

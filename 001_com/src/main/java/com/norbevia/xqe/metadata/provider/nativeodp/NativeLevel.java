package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Native metadata connection {@link ILevel} implementation.
 * <p>
 * The member properties and the members of the level are lazily initialised
 * from the metadata provider the first time they are requested.
 * </p>
 */
@BeanClassIntrospection(enabled = false)
public class NativeLevel
    extends NativeMetadata
    implements ILevel {

  /**
   * Static definition of the supported native level bean property attributes.
   */
  private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
      NativeLevel.class);

  /**
   * The parent of this level.
   */
  protected final NativeHierarchy hierarchy;

  /**
   * The native metadata record which defines this level.
   */
  protected final LevelRecord record;

  /**
   * The member properties which are part of this level. This is lazy
   * initialised on the first invocation of
   * {@link #getMemberProperties()}.
   */
  private volatile List <NativeProperty> memberProperties;

  /**
   * The lock guarding the initialisation of {@link #memberProperties}.
   */
  private final Object memberPropertiesInitLock;

  /**
   * The members which are part of this level. This is lazy initialised on the
   * first invocation of {@link #getMembers()}.
   */
  private volatile List < NativeMember > members;

  /**
   * The lock guarding the initialisation of {@link #members}.
   */
  private final Object membersInitLock;

  /**
   * Create a native metadata connection access bridge {@link ILevel}
   * implementation which is backed by the specific {@link LevelRecord}
   * instance.
   *
   * @param theMDConnection
   *          the metadata connection owning this instance
   * @param theRecord
   *          the metadata {@link LevelRecord} which defines this
   *          implementation
   * @param theHierarchy
   *          the level's parent hierarchy
   */
  NativeLevel(final NativeMetadataConnection theMDConnection, final LevelRecord theRecord,
              final NativeHierarchy theHierarchy) {
    super(theMDConnection);
    // The lazy fields start null; null is the "not yet loaded" marker tested by the initialisers.
    memberProperties = null;
    memberPropertiesInitLock = new Object();
    members = null;
    membersInitLock = new Object();
    record = theRecord;
    hierarchy = theHierarchy;
  }

  @Override
  protected MetadataRecord getRecord() {
    return record;
  }

  @Override
  public BeanPropertySupport getBeanPropertySupport() {
    return BEAN_PROPERTY_SUPPORT;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public int getCardinality() {
    return record.getCardinality();
  }

  @Override
  public IDimension getDimension() {
    return hierarchy.getDimension();
  }

  @Override
  public IHierarchy getHierarchy() {
    return hierarchy;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public int getIndex() {
    return record.getLevelNumber();
  }

  @Override
  public List < IProperty > getMemberProperties() {
    initializeMemberProperties();
    // Callers get a read-only view; the cached list itself is shared across all callers.
    final List < NativeProperty > result = Collections.unmodifiableList(memberProperties);
    return CollectionCast.upcast(result, IProperty.class);
  }

  @Override
  public IProperty getMemberProperty(final String name) {

    initializeMemberProperties();

    // Linear scan with a case-sensitive match; returns null when no property has the name. Loads
    // the properties on first use.
    for (final IProperty property : memberProperties) {
      if (property.getName().equals(name)) {
        return property;
      }
    }
    return null;
  }

  @Override
  public List < IMember > getMembers() {

    initializeMembers();
    final List < NativeMember > result = Collections.unmodifiableList(members);
    return CollectionCast.upcast(result, IMember.class);
  }

  @Override
  public List < IMember > getMembers(final int startIndex, int count) {

    // Triggers lazy loading of all members; a page is cut from the full list rather than fetched
    // separately.
    final List < IMember > allMembers = getMembers();

    // Clamps count so the range ends at the list size. For example, with 10 members, start 8 and
    // count 5, count becomes 2 and members 8 and 9 are returned. A start index beyond the size, or
    // a negative one, still makes subList throw IndexOutOfBoundsException.
    if (allMembers.size() < (startIndex + count)) {
      count = allMembers.size() - startIndex;
    }

    return allMembers.subList(startIndex, startIndex + count);
  }

  @Override
  public ILevel getNextLevel() {
    int index = getIndex();

    // A negative level number in the record means the position is unknown, so the position is
    // looked up from the hierarchy's own level list instead.
    if (index < 0) {
      index = hierarchy.getLevelIndex(this);
    }

    index++;
    // Returns null for the last level, so the index is never read past the hierarchy's level
    // count.
    if (index < hierarchy.getLevelCount()) {
      return hierarchy.getLevel(index);
    }

    return null;
  }

  @Override
  public ILevel getPreviousLevel() {
    int index = getIndex();

    // Same fallback as getNextLevel when the record carries no level number.
    if (index < 0) {
      index = hierarchy.getLevelIndex(this);
    }

    index--;
    // Returns null when this is the first level.
    if (index >= 0) {
      return hierarchy.getLevel(index);
    }

    return null;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isAutoGenerated() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isLeafLevel() {
    // Compares the record's level number with the last position. For example, with 4 levels the
    // leaf is index 3.
    return getIndex() == (hierarchy.getLevelCount() - 1);
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isRootLevel() {
    return getIndex() == 0;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isUnique() {
    return record.hasUniqueMemberNames();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public double getOrderOfMagnitude() {
    return 0.0;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public IDataType getDataType() {
    return DataTypeFactory.getLevelUniqueNameType();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public MetadataType getObjectType() {
    return MetadataType.LEVEL;
  }

  @Override
  public IMetadata getParentObject() {
    return hierarchy;
  }

  @Override
  public List < IMetadata > getChildMetadataObjects() {
    final List < IMember > result = getMembers();
    return CollectionCast.upcast(result, IMetadata.class);
  }

  @Override
  public boolean hasChildMetadataObjects() {
    // Loads every member of the level just to test for emptiness.
    return getMembers().size() > 0;
  }

  /**
   * Initialise the {@link #memberProperties} lazy initialisation.
   */
  private void initializeMemberProperties() {

    /* Check the lazy initialisation first */
    if (null != memberProperties) {
      return;
    }

    // Double-checked locking: the field is volatile, so a thread that sees a non-null list also
    // sees it fully built. The re-check inside the lock stops two threads that both passed the
    // first check from querying the provider twice.
    synchronized (memberPropertiesInitLock) {

      /* Double check the lazy initialisation */
      if (null != memberProperties) {
        return;
      }

      /* Retrieve the properties for this level */
      final NativeMetadataConnection connection = getNativeConnection();
      // The casts assume the hierarchy belongs to a native dimension inside a native cube; any
      // other implementation throws ClassCastException.
      final NativeDimension dimension = (NativeDimension) hierarchy.getDimension();
      final NativeCube cube = (NativeCube) dimension.getCube();
      final ArrayList < NativeProperty > theList = new ArrayList < NativeProperty > ();

      final MetadataRestriction restrictions = new MetadataRestriction();
      restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
      restrictions.add(RestrictionType.CUBE, cube.getName());
      restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
      restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierarchy.getUniqueName());
      restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, getUniqueName());
      // The restriction set names the catalog, cube, dimension, hierarchy, level and level number,
      // so the provider returns only this level's properties. The level number comes from the
      // record and may be negative.
      restrictions.add(RestrictionType.LEVEL_NUMBER, getIndex());

      final List < PropertyRecord > propertyRecords = connection.getMetadataProvider()
              .getProperties(restrictions);

      // Sizes the list once to the record count so that adding the properties does not cause
      // repeated growth.
      theList.ensureCapacity(propertyRecords.size());
      for (final PropertyRecord propertyRecord : propertyRecords) {
        theList.add(new NativeProperty(connection, propertyRecord, this));
      }
      // The list is published only after every property has been added, so readers never see a
      // partly filled list. It is never modified again; callers receive it through an unmodifiable
      // view.
      memberProperties = theList;
    }
  }

  /**
   * Create the members of this level.
   */
  private void initializeMembers() {

    /* Check the lazy initialisation first */
    if (null != members) {
      return;
    }

    // Same double-checked scheme as the member properties. A separate lock lets members and
    // properties be loaded at the same time without blocking each other.
    synchronized (membersInitLock) {

      /* Double check the lazy initialisation */
      if (null != members) {
        return;
      }

      final NativeMetadataConnection connection = getNativeConnection();
      final NativeDimension dimension = (NativeDimension) hierarchy.getDimension();
      final NativeCube cube = (NativeCube) dimension.getCube();

      final MetadataRestriction restrictions = new MetadataRestriction();
      restrictions.add(RestrictionType.CATALOG, cube.getCatalog().getName());
      restrictions.add(RestrictionType.CUBE, cube.getName());
      restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
      restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierarchy.getUniqueName());
      restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, getUniqueName());
      restrictions.add(RestrictionType.LEVEL_NUMBER, getIndex());

      final List < MemberRecord > memberRecords = connection.getMetadataProvider()
              .getMembers(restrictions);

      if (memberRecords.isEmpty()) {
        members = Collections.emptyList();
      }

      final ArrayList < NativeMember > theList = new ArrayList < NativeMember > (
          memberRecords.size());
      for (final MemberRecord memberRecord : memberRecords) {
        // Members are shared through the hierarchy cache, keyed by unique name. A member already
        // created through another path is reused, so each unique name maps to one NativeMember
        // instance within the hierarchy.
        NativeMember theMember = hierarchy.getCachedMember(memberRecord.getUniqueName());
        if (null == theMember) {
          theMember = new NativeMember(connection, memberRecord, this);
          // Newly built members are stored in the cache so later lookups in this hierarchy return
          // the same instance.
          hierarchy.putCachedMember(theMember);
        }
        theList.add(theMember);
      }

      // Assigned last, under the lock, so the volatile write publishes the complete list.
      members = theList;
    }
  }

  @Override
  public IMember getMember(final String uniqueName) {
    return null;
  }

  @Override
  public ISortItem[] getSortItems() {
    return new ISortItem[0];
  }

}

/*
 * Presents one measure record as a member-like metadata object that sits under a
 * NativeMeasureLevel. Numeric and aggregation attributes (precision, scale, units, aggregates,
 * data type) are read from the MeasureRecord, while dimension and hierarchy are reached through
 * the parent level. Member navigation such as parents, children, siblings and business keys throws
 * UnsupportedOperationException instead of returning empty results. As a value it reports a fixed,
 * non-null metadata object, and toXML writes it as a Member element whose hierarchy and level
 * details come from the parent level.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Collections;
import java.util.List;

/**
 * Native metadata connection {@link IMeasure} implementation.
 */
@BeanClassIntrospection(enabled = false)
public class NativeMeasure
    extends NativeMetadata
    implements IMeasure {

  /**
   * Static definition of the supported native measure bean property attributes.
   */
  private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
      NativeMeasure.class);

  /**
   * The parent of this measure.
   */
  private final NativeMeasureLevel level;

  /**
   * The native metadata record which defines this measure.
   */
  private final MeasureRecord record;

  /**
   * Create a native metadata connection access bridge {@link IMeasure}
   * implementation which is backed by the specific {@link MeasureRecord}
   * instance.
   *
   * @param theMDConnection
   *          the metadata connection owning this instance
   * @param theRecord
   *          the metadata {@link MeasureRecord} which defines this
   *          implementation
   * @param theLevel
   *          the measure's parent level
   */
  NativeMeasure(final NativeMetadataConnection theMDConnection, final MeasureRecord theRecord,
                final NativeMeasureLevel theLevel) {
    // Both fields are final and set once; getDimension, getHierarchy, getParentObject and toXML
    // all go through the stored level, so it must be non-null for those calls to work.
    super(theMDConnection);
    record = theRecord;
    level = theLevel;
  }

  /**
   * Exposes the backing measure record through the base class hook, so anything NativeMetadata
   * derives from the record comes from this MeasureRecord.
   */
  @Override
  protected MetadataRecord getRecord() {
    return record;
  }

  /**
   * One static support instance, built from this class, is shared by every measure.
   */
  @Override
  public BeanPropertySupport getBeanPropertySupport() {
    return BEAN_PROPERTY_SUPPORT;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public int getPrecision() {
    // Precision and scale are not stored here; each call reads them from the record's data type.
    return record.getDataType().getPrecision();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public int getScale() {
    return record.getDataType().getScale();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public String getUnits() {
    return record.getUnits();
  }

  @Override
  public Object getBusinessKey() {
    // Measures carry no business key, so both key accessors throw rather than return null.
    throw new UnsupportedOperationException();
  }

  @Override
  public Value getBusinessKeyValue() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Value getCaptionValue() {
    // A new string value is created on each call and filled from getCaption().
    final Value v = DataValueFactory.createStringValue();
    v.set(getCaption());
    return v;
  }

  /**
   * The child, sibling and parent accessors below throw UnsupportedOperationException, so callers
   * must check isMeasure() before walking a measure like an ordinary member.
   */
  @Override
  public int getChildIndex(final IMember child) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember getChildMember(final String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember[] getChildMembers() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List < IMember > getChildren() {
    throw new UnsupportedOperationException();
  }

  public List < IMember > getChildren(final int startIndex, final int count) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getChildrenCardinality() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember getDataMember() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IDimension getDimension() {
    // Dimension and hierarchy are resolved through the parent level rather than held as fields.
    return this.getLevel().getDimension();
  }

  @Override
  public IHierarchy getHierarchy() {
    return this.getLevel().getHierarchy();
  }

  @Override
  public ILevel getLevel() {
    return level;
  }

  @Override
  public int getNumberOfParents() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember getParent() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getParentLevelNumber() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getParentObjectUniqueName() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getParentUniqueName() {
    throw new UnsupportedOperationException();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public AggregateTypeEnum getRegularAggregate() {
    return record.getRegularAggregate();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public AggregateTypeEnum getSemiAggregate() {
    return record.getSemiAggregate();
  }

  @Override
  public IAggregateRule[] getAggregateRules() {
    // Returns a new empty array on each call instead of throwing, unlike the navigation methods.
    return new IAggregateRule[0];
  }

  @Override
  public RollupTypeEnum getRollupType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember[] getSiblings(final boolean includeSelf) {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws even though getObjectType() reports MEMBER; only isMeasure() tells the two apart.
   */
  @Override
  public MemberTypeEnum getType() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getV5MUN() {
    throw new UnsupportedOperationException();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isCalculatedMember() {
    return false;
  }

  @Override
  public boolean isExtendedCalculatedMember() {
    return false;
  }

  @Override
  public boolean isExtendedCalculatedMemberTypeChildRef() {
    return false;
  }

  @Override
  public boolean isExtendedCalculatedMemberWithFormula() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isProviderDefaultMember() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isContextMember() {
    return false;
  }

  /**
   * This true result is what separates a measure from the other members reported under the MEMBER
   * object type.
   */
  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isMeasure() {
    return true;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isSuppressed() {
    return false;
  }

  @Override
  public List < IMetadata > getChildMetadataObjects() {
    // Empty list, consistent with hasChildMetadataObjects() returning false.
    return Collections.emptyList();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public IDataType getDataType() {
    return record.getDataType();
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public MetadataType getObjectType() {
    // Measures report the MEMBER object type so generic metadata code handles them as members.
    return MetadataType.MEMBER;
  }

  @Override
  public IMetadata getParentObject() {
    return this.getLevel();
  }

  @Override
  public boolean hasChildMetadataObjects() {
    return false;
  }

  @Override
  public Object copy() {
    // Returns this same instance, so every copy shares the measure object.
    return this;
  }

  @Override
  public void copyFrom(final IValue value) {
    // The exception message names the class and method, for example ending in
    // ".NativeMeasure.copyFrom(IValue)"; setNull below follows the same pattern.
    throw new ValueMethodNotImplementedException(getClass().getName() + ".copyFrom(IValue)");
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isMetadata() {
    return true;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isPrimitive() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isResultSet() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled = true)
  public boolean isNull() {
    // Always false, and setNull() throws, so a measure value can never be made null.
    return false;
  }

  @Override
  public void setNull() {
    throw new ValueMethodNotImplementedException(getClass().getName() + ".setNull()");
  }

  @Override
  @SuppressWarnings("boxing")
  public int sizeOf() {
    // The size reported is the default entry size, whatever the record holds.
    return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
  }

  @Override
  @SuppressWarnings("boxing")
  public void toXML(final XMLWriter xmlWriter) {
    // Writes a Member element with a Hierarchy attribute, then UName, Caption, LName and LNum
    // child elements, each closed before the next one opens; the last endElement closes Member.
    xmlWriter.beginElement("Member", -1);
    xmlWriter.attribute("Hierarchy", getLevel().getHierarchy().getUniqueName());
    xmlWriter.beginElement("UName", -1);
    xmlWriter.data(getUniqueName());
    xmlWriter.endElement();
    xmlWriter.beginElement("Caption", -1);
    xmlWriter.data(getCaption());
    xmlWriter.endElement();
    xmlWriter.beginElement("LName", -1);
    xmlWriter.data(getLevel().getUniqueName());
    xmlWriter.endElement();
    xmlWriter.beginElement("LNum", -1);
    // The level number is written as its decimal string, so level index 0 becomes "0".
    xmlWriter.data(String.valueOf(getLevel().getIndex()));
    xmlWriter.endElement();
    xmlWriter.endElement();
  }

  /**
   * Nothing to release; the measure holds only its record and level references.
   */
  @Override
  public void release() {
  }

  @Override
  public boolean isRelational() {
    return false;
  }

  @Override
  public IScopeRelationship getScopeRelationship(final IMetadata metadata) {
    // Scope relationships are absent: null for a single lookup here and an empty array from
    // getScopeRelationships().
    return null;
  }

  @Override
  public boolean isDataBaseCalculation() {
    return false;
  }

  /**
   * A native measure has no query subject or expression, so both return null.
   */
  @Override
  public IQuerySubject getQuerySubject() {
    return null;
  }

  @Override
  public String getExpression() {
    return null;
  }

  @Override
  public IScopeRelationship[] getScopeRelationships() {
    return new IScopeRelationship[0];
  }

  /**
   * No allocation rule is defined for a native measure.
   */
  @Override
  public AllocationRule getAllocationRule() {
    return null;
  }

  @Override
  public boolean isMFWMeasure() {
    return false;
  }

  @Override
  public String getFormat() {
    // Format and solve order are not taken from the record; both are reported as null.
    return null;
  }

  @Override
  public Integer getSolveOrder() {
    return null;
  }

}

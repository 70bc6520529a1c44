/*
 * Wraps an IMember so it can be placed in a rowset context, and delegates nearly every IMember
 * query to the wrapped member, returning null, empty or default values when none is set. A V5
 * calculated name and caption, when set, take the place of the wrapped member's name, unique name
 * and caption. Members can be nested under one another through the context member chain reached by
 * getContextMember; nestMembers, sameAs, getMemberWithRowsetContext and
 * getOlapEdgeMappingColumnIds each walk that chain. Equality combines the member's unique name
 * with the rowset id and data item index. encode and decode store the member as a cache key plus a
 * level index. For shared dimensions a cube name, cached lazily, qualifies the V5 unique names.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingUtils;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.CachedCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents a Member or Measure returned in a RowsetContext Basically it allow the Member (or measure) of
 * say a RowsetValue to reference the same member (or measure) but in a different context, ie the context where the
 * member is a member of a another member
 * 
 */
public class ContextMember extends ContextBase implements IMember, IEncodable {
    public static final String CUBENAME_KEY = "cube";

    static final long serialVersionUID = 0L;

    /**
     * The wrapped member; when null, the delegating getters return null, empty collections or
     * arrays, -1, false or an UNKNOWN or ROLLUP default instead of calling it.
     */
    private IMember member = null;

    /**
     * When non-null this overrides getName, getUniqueName, getV5UniqueName and
     * getNorbeviaUniqueNameNormalized; an empty string makes the V5 and normalized names and the
     * caption null.
     */
    private String mV5CalculatedMemberName = null;

    /**
     * Checked before the name override in getCaption and getCaptionValue, so a set caption wins
     * even when the name override is also set.
     */
    private String mV5CalculatedMemberCaption = null;

    private boolean summary = false;

    /**
     * queryCalculation and calculatedMember are set by callers and read by isDataBaseCalculation;
     * calculatedMember also makes the V5 unique name null unless a name override is set.
     */
    private boolean queryCalculation = false;
    private boolean calculatedMember = false;

    /**
     * Only stored and copied by copyFrom; nothing in this class reads it otherwise.
     */
    private boolean isFillerMember = false;

    /**
     * The three values that isCrosstabSpacer can hold; dumpAttributes writes a spacer attribute
     * for either spacer value and nothing for NOT_A_CROSSTAB_SPACER.
     */
    public static final int NOT_A_CROSSTAB_SPACER = -1;
    public static final int NO_CELLVALUE_CROSSTAB_SPACER = 0;
    public static final int CELLVALUE_CROSSTAB_SPACER = 1;

    private int isCrosstabSpacer = NOT_A_CROSSTAB_SPACER;

    private static final String EMPTY_STRING = "";

    /**
     * copyFrom hands the source's list over by reference, so a copy and its source share one list
     * object.
     */
    private List<Integer> mAdditionalDataItemIndices;

    /**
     * Keyed by each value's data item index, so adding a second value with the same index replaces
     * the first; null until the first value is added.
     */
    private HashMap<Integer, ContextValue> mGroupBodyMeasureValues;

    /**
     * -1 means no rule id has been set.
     */
    private int ruleId = -1;

    /**
     * -1 means unset; getOlapEdgeMappingColumnIds collects this id from every member along the
     * context chain, -1 entries included.
     */
    private int olapEdgeMappingColumnId = -1;

    private String customPropertyName = null;

    /**
     * Cache filled on the first successful call to getCubeNameFromDataSourceProperties and never
     * recomputed after that.
     */
    private String cubeNameFromDataSourceProperties = null;

    /**
     * Searches the ROLAP hierarchy of the wrapped member for a calculated member or measure whose
     * unique name matches, returning the first match or null. The cast to IROLAPHierarchy means
     * the member must be non-null and on a ROLAP hierarchy. A measure hierarchy that is a
     * ROLAPHierarchy is searched among its calculated measures; any other hierarchy is searched
     * among the calculated members of the current cube, which can throw when no cube name can be
     * found.
     */
    private IMember getROLAPCalculatedMember(String uniqueName) {
        IMember originalCalcMem = null;
        IROLAPHierarchy hierarchy = (IROLAPHierarchy) getHierarchy();
        if (hierarchy.isMeasure() && hierarchy instanceof ROLAPHierarchy) {
            List<ROLAPCalculatedMeasure> calcMeasures = hierarchy.getROLAPCalculatedMeasures();

            for (ROLAPCalculatedMeasure calcMeasure : calcMeasures) {
                if (uniqueName.equals(calcMeasure.getUniqueName())) {
                    originalCalcMem = calcMeasure;
                    break;
                }
            }
        } else {
            List<ROLAPCalculatedMember> calcMembers = hierarchy.getROLAPCalculatedMembers(
                getCubeNameFromDataSourceProperties());

            for (ROLAPCalculatedMember calMember : calcMembers) {
                if (uniqueName.equals(calMember.getUniqueName())) {
                    originalCalcMem = calMember;
                    break;
                }
            }

        }
        return originalCalcMem;

    }

    /**
     * Get the the context/calculated member V5 unique name
     * 
     */
    public String getCalculatedMemberName() {
        return mV5CalculatedMemberName;
    }

    /**
     * Set the context/calculated member V5 unique name
     * 
     */
    public void setCalculatedMemberName(String name) {
        mV5CalculatedMemberName = name;
    }

    /**
     * Get the the context/calculated member caption
     * 
     */
    public String getCalculatedMemberCaption() {
        return mV5CalculatedMemberCaption;
    }

    /**
     * Set the context/calculated member caption
     * 
     */
    public void setCalculatedMemberCaption(String caption) {
        mV5CalculatedMemberCaption = caption;
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getName()
     */
    @Override
    public String getName() {
        // The V5 name override wins over the wrapped member's name, even when it is the empty
        // string.
        if (mV5CalculatedMemberName != null) {
            return mV5CalculatedMemberName;
        }

        if (member == null) {
            return null;
        }

        return member.getName();
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object pObject) {
        // With no wrapped member this sorts after any non-null argument, including a ContextMember
        // that also has no member, and equals only null.
        if (member == null) {
            if (pObject == null) {
                return 0;
            }

            return 1;
        }

        // A ContextMember argument is unwrapped so that the two underlying members are compared,
        // not the wrappers.
        if (pObject instanceof ContextMember) {
            return member.compareTo(((ContextMember) pObject).getMember());
        }

        return member.compareTo(pObject);
    }

    /**
     * @see com.norbevia.xqe.data.values.IValue#isPrimitive()
     */
    @Override
    public boolean isPrimitive() {
        if (member != null) {
            return member.isPrimitive();
        }

        return false;
    }

    @Override
    public boolean isMetadata() {
        return true;
    }

    @Override
    public boolean isResultSet() {
        if (member != null) {
            return member.isMetadata();
        }

        return false;
    }

    /**
     * @see com.norbevia.xqe.data.values.IValue#getDataType()
     */
    @Override
    public IDataType getDataType() {
        return MemberType.MEMBERTYPE;
    }

    @Override
    public MetadataType getObjectType() {
        return MetadataType.MEMBER;
    }

    /**
     * @return boolean
     */
    @Override
    public boolean isCalculatedMember() {
        return calculatedMember;
    }

    @Override
    public boolean isExtendedCalculatedMember() {
        // True only for a CalculatedMember on a ROLAP dimension that either carries the extended
        // flag itself or whose original calculated member is a relative time member.
        IDimension dim = getDimension();
        if (dim instanceof IROLAPDimension && member != null && member instanceof CalculatedMember) {
            // member.isExtendedCalculatedMember() returns true if underline memebr has the
            // MO_MEMBER_HAS_EXTENDED_MEMBER_INFO property
            // i.e. this member was built by extended calc member utility
            if (member.isExtendedCalculatedMember()) {
                return true;
            } else {
                IMember originalCalcMem = ((CalculatedMember) member).getOriginalCalculatedMember();
                if (originalCalcMem instanceof ROLAPRelativeTimeMember) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isExtendedCalculatedMemberTypeChildRef() {
        return false;
    }

    @Override
    public boolean isExtendedCalculatedMemberWithFormula() {
        // Same guard as isExtendedCalculatedMember, but a relative time original returns its own
        // formula flag rather than true.
        IDimension dim = getDimension();
        if (dim instanceof IROLAPDimension && member != null && member instanceof CalculatedMember) {
            // member.isExtendedCalculatedMemberWithFormula() returns true if underline memebr has the
            // MO_MEMBER_HAS_MEMBER_CALCULATION property
            // i.e. this member was built by extended calc member utility and this member has with formula
            if (member.isExtendedCalculatedMemberWithFormula()) {
                return true;
            } else {
                IMember originalCalcMem = ((CalculatedMember) member).getOriginalCalculatedMember();
                if (originalCalcMem instanceof ROLAPRelativeTimeMember) {
                    return ((ROLAPRelativeTimeMember) originalCalcMem).isExtendedCalculatedMemberWithFormula();
                }
            }
        }
        return false;
    }

    @Override
    public boolean isProviderDefaultMember() {
        return false;
    }

    @Override
    public IMember getDataMember() {
        // Returns the wrapper, not the wrapped member, so callers keep the context information.
        return this;
    }

    /**
     * sets the calculated member flag, this is when the property is a xml attribute
     * 
     * @param aCalculatedMember $
     * @see #isCalculatedMember()
     */
    public void setCalculatedMember(boolean aCalculatedMember) {
        calculatedMember = aCalculatedMember;
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getAvailableProperties()
     */
    @Override
    public Set<String> getAvailableProperties() {
        if (member == null) {
            return new HashSet<String>();
        }

        return member.getAvailableProperties();
    }

    /**
     * Gets member property.
     * 
     * @param propertyName
     *            $
     * 
     * @return - the Object value, or null if there is no member
     * 
     */
    @Override
    public Object getProperty(String propertyName) {
        if (member == null) {
            return null;
        }

        return member.getProperty(propertyName);
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getConnection()
     */
    @Override
    public MetadataConnection getConnection() {
        if (member == null) {
            return null;
        }

        return member.getConnection();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getParentObject()
     */
    @Override
    public IMetadata getParentObject() {
        if (member == null) {
            return null;
        }

        return member.getParentObject();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getChildMetadataObjects()
     */
    @Override
    public List<IMetadata> getChildMetadataObjects() {
        if (member == null) {
            return new ArrayList<IMetadata>();
        }

        return member.getChildMetadataObjects();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getUniqueName()
     */
    @Override
    public String getUniqueName() {
        if (mV5CalculatedMemberName != null) {
            return mV5CalculatedMemberName;
        }

        if (member == null) {
            return null;
        }

        return member.getUniqueName();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getParentUniqueName()
     */
    @Override
    public String getParentUniqueName() {
        if (member == null) {
            return null;
        }

        return member.getParentUniqueName();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getParent()
     */
    @Override
    public IMember getParent() {
        if (member == null) {
            return null;
        }

        return member.getParent();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getLevel()
     */
    @Override
    public ILevel getLevel() {
        if (member == null) {
            return null;
        }

        return member.getLevel();
    }

    /**
     * Caption lookup order: the ROLAP calculated member found by the original unique name of a
     * cached calculated member, then the wrapped member's caption, then this object's own
     * getCaption when there is no member.
     */
    public String getOriginalMemberCaption() {
        String caption = null;
        /*
         * for ROLAP CalculatedMember, we will retrieve the original MetadataMember, if we get the caption, we will use
         * it. If we failed to get the original member caption, use member caption.
         */
        if (isROLAP() && this.getOriginalUniqueName() != null) {
            IMember originalCalcMem = getROLAPCalculatedMember(this.getOriginalUniqueName());
            if (originalCalcMem != null) {
                caption = originalCalcMem.getCaption();
            }
        }
        if (caption == null) {
            if (member != null) {
                caption = member.getCaption();
            } else {
                caption = this.getCaption();
            }
        }
        return caption;
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getCaption()
     */
    @Override
    public String getCaption() {
        // Precedence is caption override, then name override, then the wrapped member's formatted
        // caption value. For example, a caption override of "" with a name override of "Sales"
        // returns null, because the caption branch is taken and the name is never checked.
        if (mV5CalculatedMemberCaption != null) {
            if (mV5CalculatedMemberCaption.equals(EMPTY_STRING)) {
                return null;
            } else {
                return mV5CalculatedMemberCaption;
            }
        } else if (mV5CalculatedMemberName != null) {
            if (mV5CalculatedMemberName.equals(EMPTY_STRING)) {
                return null;
            } else {
                return mV5CalculatedMemberName;
            }
        }

        Value v = null;

        if (member != null) {
            v = member.getCaptionValue();
        }
        if (v != null && v.isOK()) {
            // The value is formatted with its own format id; a caption value that is null or not
            // OK gives a null caption.
            return FormatService.getInstance().formatValue(v, v.getFormatId());
        }

        return null;
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getCaptionValue()
     */
    @Override
    public Value getCaptionValue() {
        // Mirrors getCaption but returns a string Value, turning an empty override into a
        // null-valued Value instead of a null reference.
        if (mV5CalculatedMemberCaption != null) {
            Value v = DataValueFactory.createStringValue();
            if (mV5CalculatedMemberCaption.equals(EMPTY_STRING)) {
                v.setNull();
            } else {
                v.set(mV5CalculatedMemberCaption);
            }

            return v;

        } else if (mV5CalculatedMemberName != null) {
            Value v = DataValueFactory.createStringValue();
            if (mV5CalculatedMemberName.equals(EMPTY_STRING)) {
                v.setNull();
            } else {
                v.set(mV5CalculatedMemberName);
            }

            return v;
        }

        if (member == null) {
            return null;
        }

        // $TODO return the proper value with the correct collation locale set.
        return member.getCaptionValue();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getChildren()
     */
    @Override
    public List<IMember> getChildren() {
        if (member == null) {
            return new ArrayList<IMember>();
        }

        return member.getChildren();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getChildrenCardinality()
     */
    @Override
    public int getChildrenCardinality() {
        if (member == null) {
            return -1;
        }

        return member.getChildrenCardinality();
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#isMeasure()
     */
    @Override
    public boolean isMeasure() {
        // With no member this is false, so a bare ContextMember is never treated as a measure.
        return (member != null) ? member.isMeasure() : false;
    }

    @Override
    public boolean isDataBaseCalculation() {
        // Without a member there is nothing to classify, so this cannot be a database calculation.
        if (member == null) {
            return false;
        }

        boolean isDataBaseCalculation = false;
        boolean needToRemoveCubeName = false;
        // For a shareable dimension the cube name is pushed into ROLAPContext so the checks below
        // can resolve cube-specific members; setCurrentCubeName reports whether it set the name,
        // and only then does the finally block remove it. If the cube name cannot be found this
        // throws before the try, so nothing needs removing.
        if (member.getDimension() != null && member.getDimension().isShareable()) {
            String cubeName = getCubeNameFromDataSourceProperties();
            needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cubeName);
        }

        try {
            // A global calculation that is neither a query calculation nor a measure counts,
            // except an extended calculated member that has no formula.
            if (!isQueryCalculation() && (member.getType() == MemberTypeEnum.GLOBAL_CALCULATION) && !member.isMeasure()) {
                isDataBaseCalculation = true;

                // Extended calculated members without a formula are not database calculations.
                if (isExtendedCalculatedMember() && !isExtendedCalculatedMemberWithFormula()) {
                    isDataBaseCalculation = false;
                }
            } else {
                // Calculated members that are XQE calculations are excluded.
                isDataBaseCalculation = (!isQueryCalculation() && (member.getType() == MemberTypeEnum.CALCULATED)
                        && !member.isMeasure() && !isCalculatedMember()) && (!CalcMemberReferencePrefixes.isXQECalculation(member));
            }
        } finally {
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
        }

        return isDataBaseCalculation;
    }

    /**
     * Set the member
     * 
     * @param aMember $
     */
    public void setMember(IMember aMember) {
        member = aMember;
    }

    public IMember getMember() {
        return member;
    }

    /**
     * @see com.norbevia.xqe.metadata.IMember#getChildIndex(com.norbevia.xqe.metadata.IMember)
     */
    @Override
    public int getChildIndex(IMember child) {
        if (member == null) {
            return -1;
        }

        return member.getChildIndex(child);
    }

    /**
     * Gets the dimension of this member
     * 
     * @return IDimension null if this context member has no member
     * 
     */
    @Override
    public IDimension getDimension() {
        return (member == null) ? null : member.getDimension();
    }

    /**
     * Gets the hierarchy of this member
     * 
     * @return IHierarchy null if this context member has no member
     * 
     */
    @Override
    public IHierarchy getHierarchy() {
        return (member == null) ? null : member.getHierarchy();
    }

    /**
     * Gets the unique member key value
     * 
     * @return Object null if this context member has no member
     * 
     */
    @Override
    @Deprecated
    public Object getBusinessKey() {
        return (member == null) ? null : member.getBusinessKey();
    }

    /**
     * Gets the unique member key value
     * 
     * @return Value null if this context member has no member
     * 
     */
    @Override
    public Value getBusinessKeyValue() {
        return (member == null) ? null : member.getBusinessKeyValue();
    }

    /**
     * Get an array of members that are siblings to this member
     * 
     * @return IMember[] empty if this context member has no member
     */
    @Override
    public IMember[] getSiblings(boolean includeSelf) {
        return (member == null) ? new IMember[0] : member.getSiblings(includeSelf);
    }

    /**
     * Get an array of child members
     * 
     * @return IMember[] empty if this context member has no member
     */
    @Override
    public IMember[] getChildMembers() {
        return (member == null) ? new IMember[0] : member.getChildMembers();
    }

    /**
     * Get the child member with the given name
     * 
     * @return IMember null if this context member has no member
     */
    @Override
    public IMember getChildMember(String memberName) {
        return (member == null) ? null : member.getChildMember(memberName);
    }

    @Override
    public boolean isContextMember() {
        return true;
    }

    /**
     * Dump the attributes of this context member to XML
     * 
     * @param xmlWriter
     *            $
     * 
     */
    @Override
    protected void dumpAttributes(XMLWriter xmlWriter) {
        // queryCalculation is always written; calculatedMember and summary only when they carry
        // information, and the V5 caption is written alongside the V5 name even when it is null.
        super.dumpAttributes(xmlWriter);
        xmlWriter.attribute("queryCalculation", isQueryCalculation());
        if (isCalculatedMember()) {
            xmlWriter.attribute("calculatedMember", isCalculatedMember());
        }
        if (isQueryCalculation() || isSummary()) {
            xmlWriter.attribute("summary", isSummary());
        }

        if (mV5CalculatedMemberName != null) {
            xmlWriter.attribute("V5CalculatedMemberName", mV5CalculatedMemberName);
            xmlWriter.attribute("V5CalculatedMemberCaption", mV5CalculatedMemberCaption);
        }

        if (mAdditionalDataItemIndices != null && !mAdditionalDataItemIndices.isEmpty()) {
            xmlWriter.attribute("AdditionalDataItemIndices", mAdditionalDataItemIndices.toString());
        }

        // Any value other than NOT_A_CROSSTAB_SPACER and NO_CELLVALUE_CROSSTAB_SPACER is written
        // as withCellValue.
        if (isCrosstabSpacer() != NOT_A_CROSSTAB_SPACER) {
            if (isCrosstabSpacer() == NO_CELLVALUE_CROSSTAB_SPACER) {
                xmlWriter.attribute("spacer", "noCellValue");
            } else {
                xmlWriter.attribute("spacer", "withCellValue");
            }
        }
    }

    @Override
    protected void dumpNestedObjects(XMLWriter xmlWriter) {
        // Nested output is the wrapped member's XML followed by each group body measure value, in
        // the map's iteration order.
        super.dumpNestedObjects(xmlWriter);
        if (member != null) {
            member.toXML(xmlWriter);
        }

        if (getGroupBodyMeasures() != null) {
            for (ContextValue value : getGroupBodyMeasures()) {
                value.toXML(xmlWriter);
            }
        }
    }

    @Override
    protected String getContextTypeName() {
        return "ContextMember";
    }

    /**
     * Copy this context member
     * 
     * @return Object the copied context member $
     * 
     */
    @Override
    public Object copy() {
        // A fresh instance is filled through copyFrom, so copy and copyFrom always carry the same
        // set of fields.
        ContextMember newMember = new ContextMember();

        newMember.copyFrom(this);
        return newMember;
    }

    /**
     * Copy the value of into this object
     * 
     * @param dValue
     *            $
     * 
     * @exception ValueConversionException
     *                $
     * 
     */
    @Override
    public void copyFrom(IValue dValue) {
        // A plain IMember is adopted directly and anything else clears the member; either way the
        // context chain, data item index and rowset are reset so no context from an earlier use
        // remains.
        if (!(dValue instanceof ContextMember)) {
            if (dValue instanceof IMember) {
                IMember aMember = (IMember) dValue;
                setMember(aMember);
            } else {
                setMember(null);
            }

            setContextMember(null);
            setDataItemIndex(-1);
            setRowset(null);

            return;
        }

        ContextMember sourceMember = null;

        try {
            sourceMember = (ContextMember) dValue;
        } catch (ClassCastException cce) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, cce,
                dValue.getDataType().getTypeName(), dValue.toString(), getDataType().getTypeName());
        }

        super.copy(sourceMember);

        // The wrapped member is shared, not copied; the V5 fields are read straight from the
        // source's fields so an empty-string override is kept rather than turned into null.
        setMember(sourceMember.getMember());
        setCalculatedMemberCaption(sourceMember.mV5CalculatedMemberCaption);
        setCalculatedMemberName(sourceMember.mV5CalculatedMemberName);
        setQueryCalculation(sourceMember.isQueryCalculation());
        setSummary(sourceMember.isSummary());
        setCalculatedMember(sourceMember.isCalculatedMember());
        setAdditionalDataItemIndices(sourceMember.getAdditionalDataItemIndices());
        // Unlike the additional indices list, each group body measure value is copied on its own;
        // a source with none clears this member's map.
        copyGroupBodyMeasures(sourceMember);
        setRuleId(sourceMember.getRuleId());
        setOlapEdgeMappingColumnId(sourceMember.getOlapEdgeMappingColumnId());
        setFillerMember(sourceMember.isFillerMember());
        setCustomPropertyName(sourceMember.customPropertyName);
        setIsCrosstabSpacer(sourceMember.isCrosstabSpacer);
    }

    public void setCustomPropertyName(String val) {
        this.customPropertyName = val;
    }

    @Override
    public boolean contextIsAMember() {
        return true;
    }

    @Override
    public boolean contextIsAValue() {
        return false;
    }

    public boolean isFillerMember() {
        return isFillerMember;
    }

    public void setFillerMember(boolean fillerMemberFlag) {
        isFillerMember = fillerMemberFlag;
    }

    @Override
    public boolean isSummary() {
        return summary;
    }

    @Override
    public boolean isQueryCalculation() {
        return queryCalculation;
    }

    public void setSummary(boolean summaryValue) {
        summary = summaryValue;
    }

    public void setQueryCalculation(boolean queryCalculationValue) {
        queryCalculation = queryCalculationValue;
    }

    /**
     * @param aContextMember $
     * @return boolean
     */
    public boolean sameAs(ContextMember aContextMember) {
        // Two members are the same when they are equal and their context chains are the same all
        // the way up. For example, if both chains end (both context members null) the identity
        // check returns true; if only one of them ends, the result is false.
        if (this == aContextMember) {
            return true;
        }

        // now for all the attributes
        if (equals(aContextMember)) {
            ContextMember thisContextMember = getContextMember();
            ContextMember otherContextMember = aContextMember.getContextMember();

            // first check, that if we are the same object
            if (thisContextMember == otherContextMember) {
                return true;
            }

            // now check for nulls
            if ((thisContextMember != null) && (otherContextMember != null)) {
                return thisContextMember.sameAs(otherContextMember);
            }

            return false;
        }

        return false;
    }

    /**
     * @param obj $
     * @return boolean
     */
    @Override
    public boolean equals(Object obj) {
        // now for all the attributes

        if (!(obj instanceof ContextMember)) {
            return false;
        }

        // Equal only when both wrapped members are non-null with equal unique names, both rowsets
        // are non-null with the same rowset id, and the data item indices match; an instance
        // without a rowset is therefore not equal even to itself.
        ContextMember contextMember = (ContextMember) obj;
        RSAPIRowset rowSet = getRowset();

        boolean membersEqual = false;

        if (member != null && contextMember.getMember() != null) {
            membersEqual = contextMember.getMember().getUniqueName().equals(member.getUniqueName());
        }

        if (!(membersEqual
                && (contextMember.getRowset() != null && rowSet != null
                        && contextMember.getRowset().getRowsetId() == rowSet.getRowsetId()
                        && (contextMember.getDataItemIndex() == getDataItemIndex())))) {
            return false;
        }

        return true;
    }

    /**
     * @return int
     */
    @Override
    public int hashCode() {
        // Sums the member hash, the rowset id and the data item index; without a rowset only the
        // member hash is used, and without a member that part is 0.
        RSAPIRowset rowSet = getRowset();

        int memberHashCode = 0;

        if (member != null) {
            memberHashCode = member.hashCode();
        }

        if (rowSet == null) {
            return memberHashCode;
        }

        return memberHashCode + rowSet.getRowsetId() + getDataItemIndex();
    }

    /**
     * Returns a string of this value
     * 
     * @return String if no member, then empty string
     * 
     */
    @Override
    public String toString() {
        // Returns "" rather than null when there is no member, so string concatenation and
        // grouping do not meet a null.
        if (member == null) {
            return EMPTY_STRING;
        }

        return member.toString();
    }

    /**
     * Get the regular aggregate on this value
     * 
     * @return AggregatTypeEnum valid regular aggregate
     * 
     */
    @Override
    public AggregateTypeEnum getRegularAggregate() {
        // UNKNOWN stands in for the aggregate when there is no member; getSemiAggregate and
        // getAggregateRules follow the same fallback.
        if (member == null) {
            return AggregateTypeEnum.UNKNOWN;
        }

        return member.getRegularAggregate();
    }

    @Override
    public AggregateTypeEnum getSemiAggregate() {
        if (member == null) {
            return AggregateTypeEnum.UNKNOWN;
        }

        return member.getSemiAggregate();
    }

    @Override
    public IAggregateRule[] getAggregateRules() {
        if (member == null) {
            return new IAggregateRule[0];
        }

        return member.getAggregateRules();
    }

    /**
     * Test for a null value.
     * 
     * @return boolean true if null
     * 
     */
    @Override
    public boolean isNull() {
        // No member is treated as not null, so an empty context member still counts as a value.
        return (member != null) ? member.isNull() : false;
    }

    /**
     * Does nothing; a context member is not turned into a null value.
     * 
     */
    @Override
    public void setNull() {
    }

    /**
     * Get the the context/calculated member V5 unique name (fully qualified name delimitered with [])
     * 
     * @return String
     */
    public String getNorbeviaUniqueNameNormalized() {
        // Name override first, with "" giving null; otherwise a member flagged calculatedMember
        // gets null, and any other member's V5 unique name is generated from its level and unique
        // name.
        String norbeviaUniqueName = null;

        if (mV5CalculatedMemberName == null) {
            if (!calculatedMember) {

                if (member != null) {
                    String uniqueName = member.getUniqueName();
                    if (uniqueName != null) {
                        norbeviaUniqueName = UniqueNameGenerator.createMemberV5UniqueName(
                            member.getLevel(), uniqueName);
                    }
                }
            }
        } else {
            if (!(mV5CalculatedMemberName.equals(EMPTY_STRING))) {
                norbeviaUniqueName = mV5CalculatedMemberName;
            }
        }

        return norbeviaUniqueName;
    }
    
    @Override
    public String getParentObjectUniqueName() {
        // Only members and calculated members have a parent unique name. Relational members use
        // their parent's V5 unique name; other members find the parent level and build the name
        // from it and the member's parent unique name.
        if (member == null || (member.getObjectType() != MetadataType.MEMBER && !member.isCalculatedMember())) {
            return null;
        }

        if (member.isRelational()) {
            IMember parent = member.getParent();
            if (parent == null) {
                return null;
            }
            return parent.getV5UniqueName();
        }
        ILevel level = member.getLevel();
        if (null == level || level.isRootLevel()) {
            return null;
        }

        IHierarchy hierarchy = member.getHierarchy();
        // A ragged hierarchy skips levels, so the parent level is looked up from the parent level
        // number stored on the member instead of taking the previous level.
        if (hierarchy.isRagged()) {
            IntegerValue parentLevelNumber = DataValueFactory.createIntegerValue();
            parentLevelNumber.set(member.getParentLevelNumber());
            // We figure what is the "current" level (with this member) from the parentLevelNumber stored in the member.
            // The map Provider will set these number according to the heterogeneousColumns specified
            level = level.getHierarchy().getLevel(parentLevelNumber.getInteger());
        } else if (isMeasure() && hierarchy.isAutoGenerated()) {
            return null;
        } else {
            level = member.getLevel().getPreviousLevel();
        }

        if (null == level) {
            return null;
        }

        // Members on shared dimensions are qualified with the cube name so the parent name stays
        // unambiguous across cubes.
        if (isOnSharedDimension()) {
            return UniqueNameGenerator.createMemberV5UniqueName(getCubeNameFromDataSourceProperties(), level,
                member.getParentUniqueName());
        }

        return UniqueNameGenerator.createMemberV5UniqueName(level, member.getParentUniqueName());
    }

    /**
     * Key used to group rows together.
     * 
     * @return - the value of the key.
     * 
     */
    @Override
    public Object hashKey() {
        // Rows are grouped by caption text, so two different members with the same caption give
        // equal keys; with no member the key is a null string value.
        StringValue key = DataValueFactory.createStringValue();
        if (member != null) {
            key.set(member.getCaptionValue().getString());
        } else {
            key.setNull();
        }
        return key;
    }

    @Override
    public Object hashKey(Collator collator) {
        // Same as hashKey, but the key string is created with the given collator so keys compare
        // under that collator's rules.
        StringValue key = DataValueFactory.createStringValue(collator);
        if (member != null) {
            key.set(member.getCaptionValue().getString());
        } else {
            key.setNull();
        }
        return key;
    }

    public boolean isQueryItem() {
        return false;
    }

    @Override
    public boolean hasChildMetadataObjects() {
        if (member == null) {
            return false;
        }

        // Reports whether the wrapped member has child metadata objects; with no member this is
        // false.
        return member.hasChildMetadataObjects();
    }

    /**
     * nest member2 under member1
     * 
     * @param member1 - the respective member1
     * @param member2 - member2, will be nested under member1 if not nested already
     */
    public static void nestMembers(ContextMember member1, ContextMember member2) {
    	
    	// Walks up member2's chain to its last entry and hangs member1 above it, unless member1 is
    	// already somewhere above member2. For example, with chain B to C, nestMembers(A, B) gives
    	// B to C to A, and a second call changes nothing.
    	ContextMember rootContextMember = member2;
    	
    	// place rootContext at the top of the contextMemberChain, making rootContextMember the final entry in the chain
    	while (rootContextMember.getContextMember() != null) {
    		rootContextMember = rootContextMember.getContextMember();
    		
    		// if member1 is already in this chain (ie nested), stop now
    		if (rootContextMember == member1) {
    			return;
    		}
    	}
    	
    	// Setting the context on the last entry keeps every link already in member2's chain in
    	// place.
    	rootContextMember.setContextMember(member1);
    }
    
    /**
     * Set the list of additional data item indices
     * 
     * @param indices List of additional data item indices
     */
    public void setAdditionalDataItemIndices(List<Integer> indices) {
        mAdditionalDataItemIndices = indices;
    }
    
    public List<Integer> getAdditionalDataItemIndices() {
        return mAdditionalDataItemIndices;
    }

    /**
     * Add the value of group body measure
     * 
     * @param value     - the value to add
     */
    public void addValueOfGroupBodyMeasure(ContextValue value) {
        // The map is created on the first add, so an untouched member keeps
        // mGroupBodyMeasureValues null.
        if(mGroupBodyMeasureValues == null){
            mGroupBodyMeasureValues = new HashMap<Integer, ContextValue>();
        }
        mGroupBodyMeasureValues.put(value.getDataItemIndex(), value);
    }    
    
    /**
     * Copy all the group body measures from the sourceMember
     * 
     * @param sourceMember      - The source contextMember
     */
    public void copyGroupBodyMeasures(ContextMember sourceMember) {
        // Copies are added into any existing map, so measures already held keep their places
        // unless an index collides.
        if (sourceMember.getGroupBodyMeasures() != null) {
            for (ContextValue value : sourceMember.getGroupBodyMeasures()) {
                addValueOfGroupBodyMeasure((ContextValue)value.copy());
            }
        } else {
            mGroupBodyMeasureValues = null;
        }
    }
    
    /**
     * Retrieve group body measure values
     * 
     * @return  A collection of group body measure values
     */
    public Collection<ContextValue> getGroupBodyMeasures(){
        // Returns null, not an empty collection, when no value was ever added; callers such as
        // dumpNestedObjects check for null. The returned collection is the map's live view.
        if(mGroupBodyMeasureValues == null){
            return null;
        }
        return mGroupBodyMeasureValues.values();
    }
    
    /**
     * Check whether have any group body measure values
     * 
     * @return Whether have any group body measure values
     */
    public boolean hasGroupBodyMeasures(){
        // Covers both the never-created map and an empty one.
        return mGroupBodyMeasureValues != null && mGroupBodyMeasureValues.size() > 0;
    }    
    
    @Override
    public String getDescription() {
        String descript = null;
        if (member != null) {
            descript = member.getDescription();
        }
        return descript;
    }

    @Override
    public String getScreenTip() {
        String tip = null;
        if (member != null) {
            tip = member.getScreenTip();
        }
        return tip;
    }

    @Override
    public String getUniqueID() {
        if (member == null) {
            return null;
        }
        return member.getUniqueID();
    }

    /**
     * Intentionally ignored; the caption comes from the overrides or the wrapped member.
     */
    public void setCaption(String sCaption) {
    	/* the caption of a context member cannot be set */
    }

    @Override
    public int getNumberOfParents() {
        // With no member there is no parent count to delegate to, so 0 is returned.
        if (member == null) {
            return 0;
        }
        return member.getNumberOfParents();
    }

    @Override
    public MemberTypeEnum getType() {
        if (member == null) {
            return MemberTypeEnum.UNKNOWN;
        }
        
        return member.getType();
    }

    @Override
    public RollupTypeEnum getRollupType() {
        // ROLLUP is used both when there is no member and when the member reports no rollup type.
        if (member == null) {
            return RollupTypeEnum.ROLLUP;
        }
        
        RollupTypeEnum rollupType = member.getRollupType();
        
        if(rollupType == null){
            rollupType = RollupTypeEnum.ROLLUP;
        }
        
        return rollupType;
    }

    @Override
    public boolean isSuppressed() {
        return (member != null) ? member.isSuppressed() : false;
    }
    
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        // Bean property support is not offered by context members; any call fails.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getV5UniqueName() {
        // Order: a non-empty name override wins, "" gives null, a calculatedMember flag gives
        // null, a shared dimension gives the cube-qualified name, otherwise the wrapped member's
        // own V5 name.
        String v5UniqueName = null;
        if (mV5CalculatedMemberName == null) {
            if (!calculatedMember) {
                if (this.isOnSharedDimension()) {
                    v5UniqueName = getSharedV5UniqueName(getCubeNameFromDataSourceProperties());
                } else if (member != null) {
                    v5UniqueName =  member.getV5UniqueName();
                }
            }
        } else {
            if (!(mV5CalculatedMemberName.equals(EMPTY_STRING))) {
                v5UniqueName = mV5CalculatedMemberName;
            }
        }

        return v5UniqueName;
    }
    /**
     * Unwraps nested ContextMembers recursively until a real member is reached. A calculated type
     * must be a CalculatedMember and any other type an IROLAPMember, or the cast fails with
     * ClassCastException.
     */
    private String getSharedV5UniqueName(String cubeName) {
        if (member == null) {
            return null;
        } else if (member.isContextMember()) {
            return ((ContextMember) member).getSharedV5UniqueName(cubeName);
        } else if ((member.getType() == MemberTypeEnum.CALCULATED
                || member.getType() == MemberTypeEnum.GLOBAL_CALCULATION 
                || member.getType() == MemberTypeEnum.QUERY_CALCULATION)) {
            return ((CalculatedMember) member).getV5UniqueName(cubeName);
        } else {
            return ((IROLAPMember) member).getV5UniqueName(cubeName);
        }
    }
    
    /**
     * @return String
     */
    public String getOriginalUniqueName() {
        // Only a cached calculated member carries an original unique name; every other member
        // gives null.
        IMember mem = getMember();
        String uniqueName = null;
        if (mem != null && mem instanceof CachedCalculatedMember) {
            uniqueName = ((CachedCalculatedMember) mem).getOriginalUniqueName();
        }

        return uniqueName;
    }    

    @Override
    public String getID() {
        // The ID is the V5 unique name, so it is null in the same cases as getV5UniqueName.
        return getV5UniqueName();
    }

    @Override
    public int getParentLevelNumber() {        
        if (member == null) {
            return -1;
        }
        
        return member.getParentLevelNumber();
    }
    
    /**
     * Compares rowsets by reference while walking up the context chain and returns the first
     * member tied to the given rowset, or null when none is.
     */
    public ContextMember getMemberWithRowsetContext( RSAPIRowset rowset ) {
    	
    	if (getRowset() == rowset) {
    		return this;
    	} else if (getContextMember() != null) {
    		// recursively check the next member of the  member
    		return getContextMember().getMemberWithRowsetContext(rowset);
    	}
    	
    	return null;
    }
    
	@Override
	public void release() {
	}

    @Override
    public boolean isRelational() {
        // Without a member this is not relational.
        return member != null ? member.isRelational() : false;
    }
   
    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int aRuleId) {
        this.ruleId = aRuleId;
    }
    
    public int getOlapEdgeMappingColumnId() {
        return olapEdgeMappingColumnId;
    }

    public void setOlapEdgeMappingColumnId(int anId) {
        this.olapEdgeMappingColumnId = anId;
    }
    
    public String getOlapEdgeMappingColumnIdsAsString() {
        List<Integer> ids = getOlapEdgeMappingColumnIds();
        return EdgeMappingUtils.integerListToString(ids);
    }

    /**
     * Ids are listed from this member up the chain. For example, this member with id 3 under a
     * member with unset id gives [3, -1].
     */
    public List<Integer> getOlapEdgeMappingColumnIds() {
        List<Integer> ids = new ArrayList<Integer>();
        ContextMember aContextMember = this;
        while (aContextMember != null) {
            ids.add(XQEIntegerPool.getInteger(aContextMember.getOlapEdgeMappingColumnId()));
            aContextMember = aContextMember.getContextMember();
        }
        return ids;
    }

    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException {
        // The flag is true for a null member; the long key and int level index follow only when it
        // is false, in the order encode writes them. The member comes back as a MemberProxy
        // resolved through the context rather than the original object.
        boolean isNull = iStream.readBoolean();
        if (!isNull) {
            long memberKey = iStream.readLong();
            int levelIndex = iStream.readInt();
            IMember memberProxy = new MemberProxy(context, memberKey, levelIndex);
            setMember(memberProxy);
        } else {
            setMember(null);
        }
    }
    
    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException {
        // The flag is true exactly when there is no member, so decode reads a key and an index
        // only when they were written.
        oStream.writeBoolean(member == null);
        if (member != null) {
            // customPropertyName is used here, make sure you know what you're
            // doing if modifying this
            MetadataCacheKey memKey = context.cacheMember(member, customPropertyName);
            // The level is cached separately and only its index is written, after the member key;
            // decode reads them back in that order.
            int index = context.cacheLevel(member.getLevel());
            oStream.writeLong(memKey.getKeyValue());
            oStream.writeInt(index);
        }
    }

    @Override
    public boolean isDMR() {
        return false;
    }

    @Override
    public boolean isMFW() {
        return false;
    }
    
    /**
     * Check if this contextMember instance is a ROLAP member 
     */
    public boolean isROLAP() {
        // ROLAP-ness comes from the dimension, so a member-less ContextMember is never ROLAP.
        if ( getDimension() instanceof IROLAPDimension ) {
            return true;
        }
        return false;
    }

    /**
     * Strips every nested ContextMember layer and returns the innermost member, or null.
     */
    public IMember getBaseMember() {
        if (member != null && member instanceof ContextMember) {
            return ((ContextMember) member).getBaseMember();
        } else {
            return member;
        }
    }
    
    /**
     * Prefers the caption of the original calculated member behind a ROLAP CalculatedMember, then
     * the wrapped member's caption, then this object's getCaption.
     */
    public String getExtendedCalculatedMemberCaption() {
        String caption = null;
        IDimension dim = getDimension();
        if (dim instanceof IROLAPDimension && member != null && member instanceof CalculatedMember) {
            IMember originalCalcMem = ((CalculatedMember) member).getOriginalCalculatedMember();
            if( originalCalcMem != null ) {
                caption = originalCalcMem.getCaption();
            }
        }
        
        if (caption == null) {
            if (member != null) {
                caption = member.getCaption();
            } else {
                caption = this.getCaption();
            }
        }
        return caption;
    }

    /**
     * Returns the crosstab spacer kind of this contextMember: NOT_A_CROSSTAB_SPACER,
     * NO_CELLVALUE_CROSSTAB_SPACER or CELLVALUE_CROSSTAB_SPACER.
     */
    public int isCrosstabSpacer() {
        // Despite the name this returns one of the three spacer constants, not a boolean.
        return isCrosstabSpacer;
    }

    public void setIsCrosstabSpacer(int value) {
        this.isCrosstabSpacer = value;
    }
    
    /**
     * Return the cube name embedded in this member's planning environment's data source properties.
     * 
     * @return - the cube name
     * 
     * @exception XQERuntimeException thrown when the cube name cannot be determined.
     * 
     */
    public String getCubeNameFromDataSourceProperties() {

        // Looks first at the cube name current in ROLAPContext, then at the data source name of
        // the rowset's dataset planning environment. A found name is cached; a failure is not
        // cached, so later calls try again.
        if (cubeNameFromDataSourceProperties == null) {
            cubeNameFromDataSourceProperties = ROLAPContext.getCurrentCubeName();

            if (cubeNameFromDataSourceProperties == null && getRowset() != null) {
                RSAPIDataset dataSet = getRowset().getEdge().getDataset();
                if (dataSet != null && dataSet.getPlanningEnvironment() != null) {
                    cubeNameFromDataSourceProperties =
                            ROLAPContext.getCMDataSourceName(dataSet.getPlanningEnvironment());
                }   
            }
        }

        if (cubeNameFromDataSourceProperties != null) {
            return cubeNameFromDataSourceProperties;
        }

        // Reached when neither source gives a name; callers such as isDataBaseCalculation and
        // getV5UniqueName propagate this exception.
        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
            "Cannot determine which cube");

    }
    
    /**
     * check if this member is on shared dimension
     */
    public boolean isOnSharedDimension() {
        // Shared-dimension handling applies only when a member with a shareable dimension is
        // present.
        return member != null && member.getDimension() != null && member.getDimension().isShareable();
    }

	@Override
	public IMetadata getParentObjectSkipFolders() {
        // These IMetadata methods give fixed null, false or empty results because a context member
        // is not itself a node in the metadata tree.
        return null;
	}

	@Override
	public String getV5MUN() {
        return null;
	}

	@Override
	public boolean isAccessible() {
        return false;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
    }

    @Override
    public IMultiRequestHandle[] getHandles() {
        return null;
    }

    @Override
    public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
        return null;
    }

    /**
     * Check if this ContextMember represents ROLAP calculated member
     */
    public boolean isROLAPCalculatedMember() {
        // True only for a non-measure ROLAP CalculatedMember with a level whose type is a global
        // or query calculation; plain CALCULATED members do not qualify.
        if(isROLAP() && member instanceof CalculatedMember && (! member.isMeasure()) &&
                member.getLevel() != null &&
                (member.getType() == MemberTypeEnum.GLOBAL_CALCULATION
                || member.getType() == MemberTypeEnum.QUERY_CALCULATION)) {
            return true;
        }
        return false;
    }

	@Override
	public boolean isHidden() {
		// A context member is never reported as hidden.
		return false;
	}

	@Override
	public boolean isVisible(boolean inShortcut) {
		// Returns false for both values of inShortcut.
		return false;
	}
}

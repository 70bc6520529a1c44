package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEProperty;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.ObjectType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemOfLevel;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * A DataItem is a column in a RowSet. It has a name and a set of attributes.
 */

public class RSAPIDataItem implements IXQEProperty, IXQEPersist {

    private static final String ATTRIBUTE_CURRENCY_CODE = "currencyCode"; // $NON-NLS-1$

    //CHECKSTYLE:OFF
    private static final String ATTRIBUTE_FORMAT = "format"; // $NON-NLS-1$
    //CHECKSTYLE:ON
    private static final String ATTRIBUTE_Q_ITEM_MODEL_REF = "qItemModelRef"; // $NON-NLS-1$

    private static final String VALUE_TRUE = "true"; // $NON-NLS-1$

    public static final String SAP_BUSINESS_KEY = "SAP_BUSINESS_KEY"; //$NON-NLS-1$

    public static final String LINK_PARAMS = "link_parameters"; //$NON-NLS-1$

    private String mName;

    private boolean mNullable = true;

    private boolean mNotApplicableGroupbody = false;

    private boolean mNotApplicable = false;

    private String mLabel;

    private IDataType mType;

    private RSAPIUsage mUsage = RSAPIUsage.NOT_SPECIFIED;

    private RSAPIUsage mOrgUsage = RSAPIUsage.NOT_SPECIFIED;

    private String mCurrencyCode;

    private String mFormat; // format expression

    // the format registered with the format service for the format expression
    private FormatId mFormatId;

    int mSolveOrder = 0;

    // indicates that the data item represents a groupbody measure
    private boolean mIsGroupbodyMeasure = false;

    ILevel[] mLevels;

    // the model reference as a string, as read from XML; it is not bound here
    String mModelReferenceStr;

    IMetadata mModelReference;

    // the ID as provided by the metadata
    String mModelId;

    // the calculation ID as provided by the metadata
    String mModelCalculationID;

    // MeasureDimension Extension
    private String mPropertyName;

    private IDataType mPropertyDataType;

    private IDataType mMasterDatasetDataType;

    private List<String> mDependency;

    private boolean mDirectModelReference = true;

    private boolean mIndirectModelReference = true;

    private boolean useModelLabelsForIndirectModelRefs = false;

    private boolean mIsConstant = false;

    /**
     * A value of -1 means no rowset holds the data for this item.
     */
    private int mSourceRowsetId = -1; // -1 is invalid value

    /**
     * This is null until the first index is added.
     */
    private List<Integer> mAdditionalDataItemIndices;

    // field used to indicate that this data item should be preserved.
    boolean mPreserveMetadata = false;

    // the resolved aggregate function
    private String mResolvedAggregate = null;

    private boolean mIsCustomProperty = false;

    // name of the SQL column for this item, or null
    private String mSqlColumnName = null;

    // the corresponding column index in sql, or -1
    private int mSqlColumnIndex = -1;

    private boolean mAdjustDataTypeFromResultSet = false;

    private boolean mValidateFromFM = false;

    private Parameter linkParam = null;

    // DataItem representations
    public static final String STRING_DATAITEM = "dataItem"; //$NON-NLS-1$

    private static final String STRING_SUBTYPE = "subtype"; //$NON-NLS-1$

    private static final String STRING_NAME = "name"; //$NON-NLS-1$

    private static final String STRING_LABEL = "label"; //$NON-NLS-1$

    private static final String STRING_USAGE = "usage"; //$NON-NLS-1$

    private static final String STRING_COLON = ":"; //$NON-NLS-1$

    private static final String STRING_COMMA_SPACE = ", "; //$NON-NLS-1$

    private static final String OPEN_PARENTHESIS = "("; //$NON-NLS-1$

    private static final String CLOSE_PARENTHESIS = ")"; //$NON-NLS-1$

    private static final String STRING_NULLABLE = "nullable"; //$NON-NLS-1$

    private static final String STRING_SOLVEORDER = "solveOrder"; //$NON-NLS-1$

    private static final String STRING_DATATYPE = "datatype"; //$NON-NLS-1$

    private static final String STRING_CCL_DATATYPE = "cclDatatype"; //$NON-NLS-1$

    private static final String ATTRIBUTE_MODEL_ID = "model_ID"; //$NON-NLS-1$

    private static final String STRING_CONSTANT = "constant"; //$NON-NLS-1$

    private static final String SQLCOLUMNNAME = "sqlColumnName"; //$NON-NLS-1$

    private static final String SQLCOLUMNINDEX = "sqlColumnIndex"; //$NON-NLS-1$

    private static final String STRING_PROPERTY_DATA_TYPE = "propertyDataType"; //$NON-NLS-1$

    private static final String STRING_PROPERTY_NAME = "propertyName"; //$NON-NLS-1$

    private static final String XQE_CUSTOM_PROPERTY_NAME = "XQE_CUSTOM_PROPERTY_NAME"; //$NON-NLS-1$

    private static final String STRING_PROPERTY_FORMAT_ID = "formatId"; //$NON-NLS-1$

    /**
     * Default constructor for RSAPIDataItem
     */
    public RSAPIDataItem() {
    }

    /**
     * Get the index in the rowset which has the data for this data item, or -1 if no rowset has the data.
     */
    public int getSourceRowsetId() {
        return mSourceRowsetId;
    }

    /**
     * Set the index in the rowset which has the data for this data item.
     * 
     * @param sourceRowsetId
     */
    public void setSourceRowsetId(int sourceRowsetId) {
        mSourceRowsetId = sourceRowsetId;
    }

    /**
     * Set the name of this DataItem.
     * 
     * @param name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Set the label for this DataItem.
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Specify that this data item must produce a model reference.
     * 
     * @param directModelRef
     *            If true then this data item must return a model reference
     */
    public void setDirectModelReference(boolean directModelRef) {
        this.mDirectModelReference = directModelRef;
    }

    private boolean isDirectModelReference() {
        return mDirectModelReference;
    }

    /**
     * Specify whether this data item requires (or optionally produces) a model reference.
     * 
     * @param indirectModelRef
     *            If true then this data item should produce a model reference (if possible)
     */
    public void setIndirectModelReference(boolean indirectModelRef) {
        this.mIndirectModelReference = indirectModelRef;
    }

    private boolean isIndirectModelReference() {
        return mIndirectModelReference;
    }

    /**
     * False if the model reference should not be used to set the label for the data item. When false the label will be
     * set to either the data item label (if set), or the data item name. When true then the model reference may be used
     * to set the label for the data item.
     * 
     * @param useModelLabelsForIndirectModelRefs
     */
    public void setUseModelLabelsForIndirectModelRefs(boolean useModelLabelsForIndirectModelRefs) {
        this.useModelLabelsForIndirectModelRefs = useModelLabelsForIndirectModelRefs;
    }

    private boolean getUseModelLabelsForIndirectModelRefs() {
        return useModelLabelsForIndirectModelRefs;
    }

    /**
     * Report Service Api validate from FM only.
     * 
     * @param validateFromFM
     *            True if validate from FM.
     */
    public void setValidateFromFM(boolean validateFromFM) {
        this.mValidateFromFM = validateFromFM;
    }

    private boolean isValidateFromFM() {
        return mValidateFromFM;
    }

    /**
     * Set the data type for this DataItem.
     * 
     * @param datatype
     *            Data type of this data item. Member, level and hierarchy types are all stored as MemberType.
     */
    public void setDataType(IDataType datatype) {
        // Member, level and hierarchy types all collapse to MemberType, so getDataType never
        // returns LevelType or HierarchyType after this call.
        if (datatype == MemberType.MEMBERTYPE || datatype == LevelType.LEVELTYPE
                || datatype == HierarchyType.HIERARCHYTYPE) {
            mType = MemberType.MEMBERTYPE;
        } else {
            // custom properties keep the type they already have
            if (isCustomProperty()) {
                // The return comes before mType is assigned, so a custom property ignores any
                // non-member type passed here. Its type comes only from setModelReference. Member,
                // level and hierarchy types above still overwrite it.
                return;
            }
            mType = datatype;
            // If return data type is xml, object or a period type, then coerce to string
            if (!this.isValidateFromFM() && (datatype == XmlType.XMLTYPE // 
                    || datatype == ObjectType.OBJECTTYPE // 
                    || (datatype == null ? false : DataTypeCode.isPeriodType(datatype.getCCLTypeCode())))) {
                mType = StringType.DEFAULTSTRINGTYPE;
            }
        }
    }

    /**
     * Set the dependency list for this DataItem.
     */
    public void setDependency(List<String> dependency) {
        mDependency = dependency;
    }

    /**
     * Set the currency code for this data item.
     * 
     * @param currencyCode
     */
    public void setCurrencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
    }

    /**
     * Set the format expression for this data item.
     * 
     * @param format
     */
    public void setFormat(String format) {
        mFormat = format;
    }

    /**
     * set the format ID on this data item
     * 
     * @param formatId
     */
    public void setFormatID(FormatId formatId) {
        mFormatId = formatId;
    }

    // Public accessor methods

    /**
     * Get the name of this data item
     * 
     * @return name of this data item
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the label of this data item
     * 
     * @return The label for this data item
     */
    public String getLabel() {
        // always, if there is a label, use it.
        if (mLabel != null) {
            return mLabel;
        }

        // special case for direct model reference
        if (isDirectModelReference()) {
            if (getModelReference() != null) {
                return getModelReference().getCaption();
            }
        }

        // indirect model references only supply the label when explicitly requested
        if (getUseModelLabelsForIndirectModelRefs()) {
            if (isIndirectModelReference()) {
                if (getModelReference() != null) {
                    return getModelReference().getCaption();
                }
            }
        }

        // finally fall back to the name.
        return getName();
    }

    /**
     * Get the datatype of this data item
     * 
     * @return the datatype of this data item
     */
    public IDataType getDataType() {
        return mType;
    }

    public List<String> getDependency() {
        return mDependency;
    }

    public IDataType getPropertyDataType() {
        return mPropertyDataType;
    }

    public void setPropertyDataType(IDataType datatype) {
        mPropertyDataType = datatype;
    }

    /**
     * @return the mPropertyDataType data type or mType if mPropertyDataType is not set
     */
    public IDataType getBaseDataType() {
        // The property type is preferred. It is the widened string type when the metadata gave the
        // default char or varchar type, while mType keeps the original.
        return mPropertyDataType != null ? mPropertyDataType : mType;
    }

    /**
     * get the currency code for this data item
     * 
     * @return the currency code
     */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * get the format expression for this data item
     * 
     * @return the format expression
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * get the format ID for this data item
     * 
     * @return the format ID
     */
    public FormatId getFormatId() {
        return mFormatId;
    }

    /**
     * get the name of the SQL column, or null if not set
     * 
     * @return the name of the SQL column, or null if not set
     */
    public String getSqlColumnName() {
        return mSqlColumnName;
    }

    /**
     * set the name of the SQL column for this data item
     * 
     * @param name
     *            representing column name.
     */
    public void setSqlColumnName(String name) {
        this.mSqlColumnName = name;
    }

    public int getSqlColumnIndex() {
        return mSqlColumnIndex;
    }

    public void setSqlColumnIndex(int index) {
        this.mSqlColumnIndex = index;
    }

    /**
     * Report to String method
     * 
     * @see com.norbevia.xqe.rsapi.RSAPIDataItem#toXMLString(com.norbevia.xqe.util.xml.XMLWriter, boolean, int, boolean)
     */
    public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal) {
        // This always writes logical types (mode 0) as a dataItem element. The internal flag is
        // not used.
        toXMLString(writer, completeDump, 0, false);
    }

    /**
     * Write a DataItem to a stream.
     * 
     * datatypesToDisplay: 0 writes the logical type, 1 the CCL type, 2 both.
     */
    public void toXMLString(XMLWriter writer, boolean completeDump, int datatypesToDisplay, // 
            boolean isRefDataItem) {

        // datatypesToDisplay: 0 writes the logical type, 1 writes the CCL type name in the
        // datatype attribute, 2 writes both. Any other value writes no type attribute.
        if (isRefDataItem == true) {
            writer.beginElement("refDataItem", -1); //$NON-NLS-1$
        } else {
            writer.beginElement(RSAPIDataItem.STRING_DATAITEM, -1);
        }

        // The name and resolved label are always written. The remaining attributes only appear in
        // a complete dump.
        writer.attribute(STRING_NAME, getName());

        if (getLabel() != null) {
            writer.attribute(STRING_LABEL, getLabel());
        }

        if (completeDump) {
            if (getDataType() != null) {

                if (isCustomProperty() && getPropertyDataType() != null) {

                    // Handle different cases for text type
                    IDataType dType = getPropertyDataType();
                    // A text-subtype custom property is written as the default string type. In
                    // mode 2 the mode drops to 1, so the item gets a single datatype attribute
                    // holding the CCL name of the string type, and no cclDatatype attribute.
                    if ((datatypesToDisplay == 0
                            || datatypesToDisplay == 2)
                            && (getPropertyDataType().getSubType() == DataSubType.TEXTTYPE)) {

                        dType = StringType.DEFAULTSTRINGTYPE;

                        if (datatypesToDisplay == 2) {
                            datatypesToDisplay = 1;
                        }

                    }

                    datatypeToXML(writer, dType, datatypesToDisplay);
                } else {

                    datatypeToXML(writer, getDataType(), datatypesToDisplay);

                }
            } else {
                // The datatype attribute is always present in a complete dump. An unset type is
                // written as an empty value rather than omitted.
                writer.attribute(STRING_DATATYPE, ""); // $NON-NLS-1$
            }

            writer.attribute(STRING_SUBTYPE, getUsage().toString());

            writer.attribute(STRING_NULLABLE, getNullable());

            writer.attribute(STRING_SOLVEORDER, getSolveOrder());

            // currency and format are similar to datatype and tightly bound to the
            // data item.
            if (getCurrencyCode() != null) {
                writer.attribute(ATTRIBUTE_CURRENCY_CODE, getCurrencyCode());
            }

            if (getFormat() != null) {
                writer.attribute(ATTRIBUTE_FORMAT, getFormat());
                // The format ID is written only together with the format expression.
                writer.attribute(STRING_PROPERTY_FORMAT_ID, FormatService.getInstance().getFormatStringId(
                        getFormatId()));
            }

            if (getPropertyName() != null) {
                writer.attribute(STRING_PROPERTY_NAME, getPropertyName());
            }

            if (getPropertyDataType() != null) {
                writer.attribute(STRING_PROPERTY_DATA_TYPE, getPropertyDataType().getTypeName());
            }

            if (isConstant()) {
                writer.attribute(STRING_CONSTANT, VALUE_TRUE);
            }

            if (getQueryItemModelId() != null) {
                writer.attribute(ATTRIBUTE_Q_ITEM_MODEL_REF, getQueryItemModelId());
            }

            // the model reference is written by its ID
            if (getModelReference() != null) {
                // This writes the ID of the bound reference. A reference that is only held as
                // mModelReferenceStr is not written.
                writer.attribute(ATTRIBUTE_MODEL_ID, getModelReference().getID());
            }

            // only output this if it is a SQL data item
            if (getSqlColumnName() != null) {
                writer.attribute(SQLCOLUMNNAME, getSqlColumnName());
            }

            // A negative index, including the default of -1, means no SQL column index and is not
            // written.
            if (getSqlColumnIndex() >= 0) {
                writer.attribute(SQLCOLUMNINDEX, getSqlColumnIndex());
            }
        }

        writer.endElement();
    }

    /**
     * Writes the complete internal state of this data item.
     * 
     * @param writer
     */
    @Override
    public void toXMLString(XMLWriter writer) {

        // This is the complete dump with logical types.
        toXMLString(writer,
                true, true);
    }

    @Override
    public String toString() {
        // The short form is name, label when it resolves to non-null, and usage, for example
        // "dataItem(name:Revenue, usage:...)".
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(STRING_DATAITEM);
        stringBuilder.append(OPEN_PARENTHESIS);
        stringBuilder.append(STRING_NAME);
        stringBuilder.append(STRING_COLON);
        stringBuilder.append(getName());

        if (getLabel() != null) {
            stringBuilder.append(STRING_COMMA_SPACE);
            stringBuilder.append(STRING_LABEL);
            stringBuilder.append(STRING_COLON);
            stringBuilder.append(getLabel());
        }

        stringBuilder.append(STRING_COMMA_SPACE);
        stringBuilder.append(STRING_USAGE);
        stringBuilder.append(STRING_COLON);
        stringBuilder.append(getUsage());

        stringBuilder.append(CLOSE_PARENTHESIS);

        return stringBuilder.toString();
    }

    /**
     * Set the solveOrder for this DataItem
     * 
     * @param solveOrder
     */
    public void setSolveOrder(int solveOrder) {
        mSolveOrder = solveOrder;
    }

    public int getSolveOrder() {
        return mSolveOrder;
    }

    /**
     * Set the nullable flag for this data item
     * 
     * @param nullable
     */
    public void setNullable(boolean nullable) {
        mNullable = nullable;
    }

    /**
     * Once set, this flag is never cleared in this class.
     */
    public void setNotApplicableGroupbody() {
        mNotApplicableGroupbody = true;
    }

    /**
     * Once set, this flag is never cleared in this class.
     */
    public void setNotApplicable() {
        mNotApplicable = true;
    }

    /**
     * Get the nullable flag for this data item
     * 
     * @return true if this data item is nullable, else false
     */
    public boolean getNullable() {
        return mNullable;
    }

    /**
     * Set the usage for this data item
     * 
     * @param usage
     *            the usage
     */
    public void setUsage(RSAPIUsage usage) {
        // special case for custom properties.
        if (usage == RSAPIUsage.IDENTIFIER && (getPropertyName() != null || this.isCanonicalProperty())) {
            // properties are forced to be attributes rather than identifiers
            mUsage = RSAPIUsage.ATTRIBUTE;
        } else {
            mUsage = usage;
        }

        // the first usage set is kept as the original usage
        if (getOrgUsage() == RSAPIUsage.NOT_SPECIFIED) {
            setOrgUsage(mUsage);
        }
    }

    /**
     * Get the usage for this data item
     * 
     * @return the usage
     */
    public RSAPIUsage getUsage() {
        return mUsage;
    }

    public void setOrgUsage(RSAPIUsage usage) {
        mOrgUsage = usage;
    }

    public RSAPIUsage getOrgUsage() {
        return mOrgUsage;
    }

    /**
     * Returns the modelReferenceStr. Note this method does not perform any binding.
     * 
     * @return modelReferenceStr
     */
    public String getModelReferenceStr() {
        return mModelReferenceStr;
    }

    /**
     * Sets the modelReferenceStr. The value is only stored, it is not bound to a model reference.
     * 
     * @param modelReferenceStr
     *            value to set the attribute to
     */
    public void setModelReferenceStr(String modelReferenceStr) {
        mModelReferenceStr = modelReferenceStr;
    }

    /**
     * Returns the model reference.
     * 
     * @return the model Reference
     */
    public IMetadata getModelReference() {
        return mModelReference;
    }

    /**
     * This method sets the reference to the backing ModelReference
     * 
     * @param modelReference
     */
    public void setModelReference(IMetadata modelReference) {
        // Assigning the reference re-derives the custom-property flag, property name, property
        // data type and possibly mType and mLabel. Calling this again after setDataType, setLabel
        // or setPropertyName can replace those values.
        mModelReference = modelReference;

        // special case, if the modelReference is a query item and
        // it contains hierarchy info then it is a custom property.
        this.setIsCustomProperty(mModelReference != null && MetadataType.isQueryItem(mModelReference)
                && ((IQueryItem) mModelReference).getHierarchy() != null);

        // Not a custom property: any property name or property type left from an earlier reference
        // is cleared, and mType is left untouched.
        if (this.isCustomProperty() == false) {
            setPropertyName(null);
            mPropertyDataType = null;
            return;
        }

        // special case: if the modelreference has a label
        // of something like "_MemberDescription",
        RoleTypeEnum roleType = RoleTypeEnum.fromRsapi(modelReference.getUniqueName());

        if (roleType == null && modelReference.getUniqueName().equals(MetadataConstants.DESCRIPTION)) {
            roleType = RoleTypeEnum.MEMBER_DESCRIPTION;
        }

        // special case. Instead of showing the "_MemberDescription" the
        // caption of the hierarchy or level is used.
        if (roleType != null && (roleType == RoleTypeEnum.MEMBER_UNIQUE_NAME || roleType == RoleTypeEnum.LEVEL_UNIQUE_NAME
                || roleType == RoleTypeEnum.DIMENSION_UNIQUE_NAME || roleType == RoleTypeEnum.MEMBER_CAPTION
                || roleType == RoleTypeEnum.MEMBER_DESCRIPTION || roleType == RoleTypeEnum.LEVEL_LABEL
                || roleType == RoleTypeEnum.LEVEL_NUMBER || roleType == RoleTypeEnum.HIERARCHY_UNIQUE_NAME
                || roleType == RoleTypeEnum.PARENT_UNIQUE_NAME)) {

            // For these roles the type comes from the role itself. The label is taken from the
            // caption only for direct model references, and only when this path runs. The
            // reference is then dropped, so getModelReference returns null afterwards and the item
            // is not written with a model ID. The custom-property flag stays true.
            mType = roleType.getDataType();
            if (this.isDirectModelReference()) {
                mLabel = modelReference.getCaption();
            }
            mModelReference = null; // do not use modelreference.
            return; // short circuit here.
        }

        // The property name comes from the custom property value if present. Otherwise DMR level
        // query items use their simple name and everything else uses the unique name.
        if (modelReference.getProperty(XQE_CUSTOM_PROPERTY_NAME) != null) {
            // if the model reference has the XQE_CUSTOM_PROPERTY_NAME property
            // then the value of this property is used as the property name.
            setPropertyName((String) modelReference.getProperty(XQE_CUSTOM_PROPERTY_NAME));
        } else {
            // QueryItemOfLevel in DMR uses the simple
            // name like "Contact Name"
            if (modelReference instanceof IQueryItemOfLevel && modelReference.isDMR()) {
                setPropertyName(modelReference.getName());
            } else {
                setPropertyName(modelReference.getUniqueName());
            }
        }

        // capture the property datatype and
        // set the main datatype to equal the CustomProperty datatype
        mPropertyDataType = modelReference.getDataType();
        // mType takes the metadata type exactly, so it may still be the default varchar or char
        // type. Only mPropertyDataType is widened to the default string type below. The two can
        // therefore differ, and getBaseDataType prefers the property type.
        mType = mPropertyDataType;
        if (mPropertyDataType == VarcharType.DEFAULTVARCHARTYPE || mPropertyDataType == CharType.DEFAULTCHARTYPE) // 
        {
            // default varchar and char types are replaced by the default string type
            mPropertyDataType = StringType.DEFAULTSTRINGTYPE;
        }
    }

    /**
     * Returns the mIsCustomProperty.
     * 
     * @return mIsCustomProperty
     */
    public boolean isCustomProperty() {
        return mIsCustomProperty;
    }

    /**
     * Sets the mIsCustomProperty.
     * 
     * @param isCustomProperty
     *            value to set the attribute to
     */
    public void setIsCustomProperty(boolean isCustomProperty) {
        this.mIsCustomProperty = isCustomProperty;
    }

    /**
     * Returns the queryItemModelId
     * 
     * @return queryItemModelId
     */
    public String getQueryItemModelId() {
        return mModelId;
    }

    /**
     * Sets the queryItemModelId. A value of null is supported and simply resets the value
     * 
     * @param modelId
     *            value to set the attribute to
     */
    public void setQueryItemModelId(String modelId) {
        mModelId = modelId;
    }

    /**
     * Returns the ModelCalculationID
     * 
     * @return the model calculation ID
     */
    public String getModelCalculationID() {
        return mModelCalculationID;
    }

    /**
     * Sets the ModelCalculationID. A value of null is supported and simply resets the value
     * 
     * @param modelId
     *            value to set the attribute to
     */
    public void setModelCalculationID(String modelId) {
        mModelCalculationID = modelId;
    }

    /**
     * Reads the attributes of this data item from an XML element.
     * 
     */
    protected void capture(Element inputNode) {

        // Attribute order matters here. Property type and name are read before datatype and usage,
        // so that setUsage sees the property name. The name, datatype, subtype, nullable and
        // solveOrder attributes must be present, or a NullPointerException is thrown.
        Attribute attribute;

        attribute = inputNode.attribute(STRING_NAME);
        this.setName(attribute.getStringValue());
        attribute = inputNode.attribute(STRING_PROPERTY_DATA_TYPE);
        if (attribute != null) {
            // This is assigned directly, so the char and varchar widening done in
            // setModelReference does not apply here.
            this.mPropertyDataType = DataTypeFactory.getType(attribute.getStringValue());
        }
        attribute = inputNode.attribute(STRING_PROPERTY_NAME);
        if (attribute != null) {
            this.setPropertyName(attribute.getStringValue());
        }
        attribute = inputNode.attribute(STRING_DATATYPE);

        // "member" matches in any letter case. Every other name goes through DataTypeFactory and
        // then the coercions in setDataType.
        if (attribute.getStringValue().compareToIgnoreCase("member") == 0) { //$NON-NLS-1$
            this.setDataType(MemberType.MEMBERTYPE);
        } else {
            this.setDataType(DataTypeFactory.getType(attribute.getStringValue()));
        }
        attribute = inputNode.attribute(STRING_SUBTYPE);
        this.setUsage(RSAPIUsage.getUsageByName(attribute.getStringValue()));

        attribute = inputNode.attribute(STRING_NULLABLE);
        // Only the exact lower-case "true" makes the item nullable. "TRUE" or any other value
        // gives false.
        if (attribute.getStringValue().compareTo(VALUE_TRUE) == 0) {
            this.setNullable(true);
        } else {
            this.setNullable(false);
        }

        attribute = inputNode.attribute(STRING_SOLVEORDER);
        // A value that is not a decimal integer throws NumberFormatException. For example, "3"
        // gives solve order 3.
        Integer solveOrder = new Integer(attribute.getStringValue());
        this.setSolveOrder(solveOrder.intValue());

        attribute = inputNode.attribute(STRING_CONSTANT);
        // A missing constant attribute resets the flag to false rather than leaving it unchanged.
        if (attribute != null && attribute.getStringValue().compareTo(VALUE_TRUE) == 0) {
            this.setIsConstant(true);
        } else {
            this.setIsConstant(false);
        }

        attribute = inputNode.attribute(ATTRIBUTE_Q_ITEM_MODEL_REF);
        if (attribute != null) {
            this.setQueryItemModelId(attribute.getStringValue());
        }

        attribute = inputNode.attribute(ATTRIBUTE_MODEL_ID);
        if (attribute != null) {
            // The model ID is only stored as a string here. It is not bound, so getModelReference
            // stays as it was and the custom-property handling in setModelReference does not run.
            this.setModelReferenceStr(attribute.getStringValue());
        }

        attribute = inputNode.attribute(ATTRIBUTE_FORMAT);
        if (attribute != null) {
            this.setFormat(attribute.getStringValue());
            // Each format expression read is registered with the format service, so the stored
            // FormatId matches the expression written back.
            setFormatID(FormatService.getInstance()
                    .registerV5Format(attribute.getStringValue(), // 
                            null));
        }

        attribute = inputNode.attribute(STRING_LABEL);
        if (attribute != null) {
            this.setLabel(attribute.getStringValue());
        }

        attribute = inputNode.attribute(ATTRIBUTE_CURRENCY_CODE);
        if (attribute != null) {
            this.setCurrencyCode(attribute.getStringValue());
        }

    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public void setPropertyName(String name) {
        this.mPropertyName = name;
    }

    public void setMasterDatasetDataType(IDataType dataType) {
        this.mMasterDatasetDataType = dataType;
    }

    public IDataType getMasterDatasetDataType() {
        return this.mMasterDatasetDataType;
    }

    public boolean isMemberProperty() {
        // True when the item came from a custom-property reference or its type is canonical.
        return this.isCustomProperty() || this.isCanonicalProperty();
    }

    /**
     * @return true if the data type of this data item is a canonical property type
     */

    public boolean isCanonicalProperty() {

        // True when mType is a canonical property type. Because of that, setUsage only applies the
        // property rule after the data type has been set.
        return RSAPIUtilities.isCanonicalProperty(mType);
    }

    /**
     * This is true in cases where the data item indicates that a given tuple
     * cannot have a value of groupbody measure.
     * 
     * @return true if marked as not applicable for groupbody
     */
    public boolean isNotApplicableGroupbody() {
        return mNotApplicableGroupbody;
    }

    /**
     * This is true in cases where the data item indicates the
     * concept of not applicable.
     * 
     * @return true if marked as not applicable
     */
    public boolean isNotApplicable() {
        return mNotApplicable;
    }

    /**
     * helper method to emit datatype info to xml
     * 
     * @param writer
     * @param dataType
     * @param datatypesToDisplay
     */
    private void datatypeToXML(XMLWriter writer, IDataType dataType, int datatypesToDisplay) {
        // Write out type information if mode is logical types or both
        if (datatypesToDisplay == 0
                || datatypesToDisplay == 2) {
            writer.attribute(STRING_DATATYPE, dataType.toString()); // $NON-NLS-1$
        }

        if (datatypesToDisplay == 1) {
            // write ccl type as datatype attr
            writer.attribute(STRING_DATATYPE, DataTypeCode.getCCLTypeName(dataType.getCCLTypeCode())); // $NON-NLS-1$
        }

        if (datatypesToDisplay == 2) {
            // write ccl type as cclDatatype attr
            writer.attribute(STRING_CCL_DATATYPE, DataTypeCode.getCCLTypeName(dataType.getCCLTypeCode())); // $NON-NLS-1$
        }

    }

    /**
     * gets the mIsGroupbodyMeasure
     * 
     * @return mIsGroupbodyMeasure
     */
    public boolean isGroupbodyMeasure() {
        return mIsGroupbodyMeasure;
    }

    /**
     * sets the mIsGroupbodyMeasure
     * 
     * @param isGroupbodyMeasure
     *            value to set the attribute to
     */
    public void setIsGroupbodyMeasure(boolean isGroupbodyMeasure) {
        mIsGroupbodyMeasure = isGroupbodyMeasure;
    }

    /**
     * Get the flag that indicates if this data item is a constant data item
     * 
     * @return the mIsConstant
     */
    public boolean isConstant() {
        return mIsConstant;
    }

    /**
     * Set the flag that indicates if this data item is a constant data item
     * 
     * @param isConstant
     *            the mIsConstant to set
     */
    public void setIsConstant(boolean isConstant) {
        mIsConstant = isConstant;
    }

    public void addAdditionalDataItemIndex(int index) {
        // The list is created on first add, so getAdditionalDataItemIndices returns null until an
        // index has been added. Duplicate indices are kept.
        if (this.mAdditionalDataItemIndices == null) {
            this.mAdditionalDataItemIndices = new ArrayList<Integer>();
        }
        this.mAdditionalDataItemIndices.add(index);
    }

    /**
     * @param additionalDataItemIndies
     */
    public void addAdditionalDataItemIndies(List<Integer> additionalDataItemIndies) {
        // A null list adds nothing. The indices are appended in order.
        if (additionalDataItemIndies != null) {
            for (Integer index : additionalDataItemIndies) {
                int i = index.intValue();
                this.addAdditionalDataItemIndex(i);
            }
        }
    }

    public List<Integer> getAdditionalDataItemIndices() {
        return this.mAdditionalDataItemIndices;
    }

    /**
     * Returns true if this data item should have it's metadata preserved.
     * 
     * @return include metadata value
     */
    public boolean getPreserveMetadata() {
        return this.mPreserveMetadata;
    }

    /**
     * @param val
     *            indicating to preserve the metadata attributes of the datasetItem
     */
    public void setPreserveMetadata(boolean val) {
        this.mPreserveMetadata = val;
    }

    /**
     * @return String resolved aggregate type
     */
    public String getResolvedAggregateType() {
        return this.mResolvedAggregate;
    }

    /**
     * @param aggr
     *            the resolved aggregate type
     */
    public void setResolvedAggregateType(String aggr) {
        this.mResolvedAggregate = aggr;
    }

    public boolean isMeasure() {
        boolean bMeasure = false;
        IMetadata mm = this.getModelReference();
        if (mm != null) {

            MetadataType objtype = mm.getObjectType();

            if (MetadataType.LEVEL == objtype) {
                // For a level reference, the item counts as a measure when the level's dimension
                // is the measure dimension. Other references are tested directly. With no
                // reference the result is false.
                bMeasure = MetadataType.isMeasureDimension(((ILevel) mm).getDimension());
            } else {
                bMeasure = MetadataType.isMeasure(mm);
            }
        }
        return bMeasure;
    }

    /**
     * @return boolean	determine whether or not to correct parameter datatype based on result set data type.
     */
    public boolean getAdjustDataTypeFromResultSet() {
        return mAdjustDataTypeFromResultSet;
    }

    /**
     * Calling this with value of true should cause the datatype of this
     * DataItem to be corrected from the actual result set's datatype.
     * @param val	indicate that this data item would need to be corrected with actual result set's 
     * datatype.
     */
    public void setAdjustDataTypeFromResultSet(boolean val) {
        mAdjustDataTypeFromResultSet = val;
    }

    /**
     * Set linkParam
     * @param p, a param value reference
     */
    public void setLinkParam(Parameter p) {
        linkParam = p;
    }

    /**
     * Adjust whole parameter's data type based on the result set data type
     * @param dType
     */
    public void adjustParamDataType(IDataType dType) {
        // Without a link parameter this does nothing.
        if (linkParam != null) {
            linkParam.setAdjustedDataType(dType);
        }
    }

    /**
     * 
     * @return true if the CCL type code is 22, 23 or 24, or adjusting from the result set was requested
     */
    public boolean needAdjustDataType() {
        // The data type must be set, or getDataType().getCCLTypeCode() throws a
        // NullPointerException. Any of these three CCL codes, or the explicit request flag, gives
        // true.
        int cclTypeCode = this.getDataType().getCCLTypeCode();
        return (cclTypeCode == DataTypeCode.CCLDTYPEVARIANT || cclTypeCode == DataTypeCode.CCLDTYPEBINARY 
                || cclTypeCode == DataTypeCode.CCLDTYPEVARBINARY || this.getAdjustDataTypeFromResultSet());
    }

    @Override
    public void persist(XQEPersistContext ctx, String optionalName) {
        // The attributes match the complete XML dump, but the typed values go to the context
        // instead of strings. The label persisted is the resolved label, so a caption taken from
        // the model reference comes back on restore as an explicit label.
        if (ctx.beginElement(this, optionalName, -1)) {
            ctx.property(STRING_NAME, this.getName());

            if (getLabel() != null) {
                ctx.property(STRING_LABEL, this.getLabel());
            }

            if (getDataType() != null) {
                ctx.property(STRING_DATATYPE, this.getDataType());
            }

            ctx.property(STRING_SUBTYPE, this.getUsage().toString());

            ctx.property(STRING_NULLABLE, Boolean.valueOf(this.getNullable()));

            ctx.property(STRING_SOLVEORDER, Integer.valueOf(this.getSolveOrder()));

            // currency and format are similar to datatype and tightly bound to the
            // data item.
            if (getCurrencyCode() != null) {
                ctx.property(ATTRIBUTE_CURRENCY_CODE, this.getCurrencyCode());
            }

            if (getFormat() != null) {
                ctx.property(ATTRIBUTE_FORMAT, this.getFormat());
                ctx.property(STRING_PROPERTY_FORMAT_ID, FormatService.getInstance().getFormatStringId(
                        this.getFormatId()));
            }

            if (getPropertyName() != null) {
                ctx.property(STRING_PROPERTY_NAME, this.getPropertyName());
            }

            if (getPropertyDataType() != null) {
                ctx.property(STRING_PROPERTY_DATA_TYPE, this.getPropertyDataType().getTypeName());
            }

            if (isConstant()) {
                ctx.property(STRING_CONSTANT, VALUE_TRUE);
            }

            if (getQueryItemModelId() != null) {
                ctx.property(ATTRIBUTE_Q_ITEM_MODEL_REF, this.getQueryItemModelId());
            }

            // the model reference is persisted by its ID
            if (getModelReference() != null) {
                ctx.property(ATTRIBUTE_MODEL_ID, this.getModelReference().getID());
            }

            // only output this if it is a SQL data item
            if (getSqlColumnName() != null) {
                ctx.property(SQLCOLUMNNAME, this.getSqlColumnName());
            }

            if (getSqlColumnIndex() >= 0) {
                ctx.property(SQLCOLUMNINDEX, Integer.valueOf(this.getSqlColumnIndex()));
            }

            ctx.endElement();
        }
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node) {
        // restore delegates to restoreAttributes
        restoreAttributes(ctx, node);
    }

    public void restoreAttributes(XQERestoreContext ctx, Element node) {

        // Attributes are applied in document order, and most fields are assigned directly. The
        // datatype, usage and property type therefore skip the coercions and override rules in
        // setDataType and setUsage, and mOrgUsage is not set. Unknown attribute names are ignored.
        int size = node.attributeCount();
        for (int i = 0; i < size; ++i) {
            Attribute att = node.attribute(i);
            String attname = att.getName();

            if (attname.equals(STRING_NAME)) {
                Object value = ctx.attributeValue(att);
                mName = (String) value;
            } else if (attname.equals(STRING_LABEL)) {
                Object value = ctx.attributeValue(att);
                mLabel = (String) value;
            } else if (attname.equals(STRING_DATATYPE)) {
                Object value = ctx.attributeValue(att);
                mType = (IDataType) value;
            } else if (attname.equals(STRING_SUBTYPE)) {
                Object value = ctx.attributeValue(att);
                mUsage = RSAPIUsage.getUsageByName((String) value);
            } else if (attname.equals(STRING_NULLABLE)) {
                Object value = ctx.attributeValue(att);
                // The unboxing casts assume the context returns Boolean and Integer values for
                // these names, matching what persist wrote. A null value would throw
                // NullPointerException.
                mNullable = (Boolean) value;
            } else if (attname.equals(STRING_SOLVEORDER)) {
                Object value = ctx.attributeValue(att);
                this.mSolveOrder = (Integer) value;
            } else if (attname.equals(ATTRIBUTE_CURRENCY_CODE)) {
                Object value = ctx.attributeValue(att);
                mCurrencyCode = (String) value;
            } else if (attname.equals(ATTRIBUTE_FORMAT)) {
                Object value = ctx.attributeValue(att);
                mFormat = (String) value;
                // The format is registered again on restore, so the FormatId is not taken from the
                // persisted formatId.
                mFormatId = FormatService.getInstance().registerV5Format((String) value, null);
            } else if (attname.equals(STRING_PROPERTY_NAME)) {
                Object value = ctx.attributeValue(att);
                mPropertyName = (String) value;
            } else if (attname.equals(STRING_PROPERTY_DATA_TYPE)) {
                Object value = ctx.attributeValue(att);
                mPropertyDataType = DataTypeFactory.getType((String) value);
            } else if (attname.equals(STRING_CONSTANT)) {
                Object value = ctx.attributeValue(att);
                mIsConstant = VALUE_TRUE.equals(String.valueOf(value));
            } else if (attname.equals(ATTRIBUTE_Q_ITEM_MODEL_REF)) {
                Object value = ctx.attributeValue(att);
                mModelId = (String) value;
            } else if (attname.equals(ATTRIBUTE_MODEL_ID)) {
                PlanningEnvironment env = ctx.getPlanningEnvironment();
                Object value = ctx.attributeValue(att);
                // Binding goes through setModelReference. It may overwrite mType, mLabel,
                // mPropertyName and mPropertyDataType, or clear them for non-custom references.
                // Whichever of these attributes comes later in the element wins.
                setModelReference(env.getMetadataConnection().bindMetadataReference((String) value));
            } else if (attname.equals(SQLCOLUMNNAME)) {
                Object value = ctx.attributeValue(att);
                mSqlColumnName = (String) value;
            } else if (attname.equals(SQLCOLUMNINDEX)) {
                Object value = ctx.attributeValue(att);
                mSqlColumnIndex = (Integer) value;
            }
        }
    }
}

/*
 * Represents one measure of the model as metadata, reading each property from the model through
 * the connection and request handle the first time it is asked for and caching it in a field. Data
 * type, aggregates, names, expression, format, allocation rule and solve order all follow this
 * check-then-query pattern. Sentinels (UnknownType, a solve order of -1, the fetched flag, the
 * parent flag) let an "absent" answer be cached as well. Level and parent come from walking the
 * handle's ancestors up to the enclosing dimension. Scope relationships are resolved on the
 * measure's dimension, then retried on shortcut targets when either side is reached through a
 * shortcut.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.UnknownType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EmbeddedMFW Measure
 */
class MFWMeasure extends MFWMember implements IMeasure {

    /**
     * Built once in the static block below and handed out by getBeanPropertySupport for every
     * instance of the class.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT;

    static {
        BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWMeasure.class);
    }

    private boolean exprFetchedFromMFW4J = false; // generated expr may be null, so cache the fetch call.
    private String expression = null;
    private String format = null;
    AggregateTypeEnum regularAggregate = null;
    AggregateTypeEnum semiAggregate = null;
    AggregateTypeEnum aggregate = null;
    /**
     * Volatile so a rules array assigned by one thread is seen by others; the check in
     * getAggregateRules is not locked, so concurrent first calls may each build an array and the
     * last assignment stays.
     */
    volatile IAggregateRule[] aggregateRules = null;
    protected String name = null;
    protected IDataType dataType = null;

    private AllocationRule allocationRule;
    private boolean parentInitialized = false;
    private Integer solveOrder;

    static final long serialVersionUID = 7647274105530911872L;

    private static final String CONSTANT = "constant";

    MFWMeasure( MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle ) {
        super(mfwConnection, mfwHandle);
    }

    /*
     * {@inheritDoc}
     */
    public boolean isMeasure() {
        return true;
    }

    /*
     * {@inheritDoc}
     */
    public IDataType getDataType() {
        // A null field means "not resolved yet"; UnknownType is stored rather than null so an
        // unresolvable type is not queried again on each call.
        if (dataType == null) {
            IDataType localDataType = this.queryDataType();
            // When the model gives no usable type, the type is worked out from the measure's
            // expression instead.
            if (localDataType == UnknownType.UNKNOWNTYPE ) {
                localDataType = MetadataUtil.calculateExpressionDataType(this);
            }
            dataType = localDataType;
        }
        // Callers never see the UnknownType sentinel; an unresolved type comes back as null.
        if (dataType == UnknownType.UNKNOWNTYPE ) {
            return null;
        }
        return dataType;
    }

    /*
     * {@inheritDoc}
     */
    public int getPrecision() {
        // Requires a resolved data type, because getDataType returns null when the type stays
        // unknown and this call would then throw NullPointerException; getScale and getSize share
        // this precondition.
        return getDataType().getPrecision();
    }

    /*
     * {@inheritDoc}
     */
    public int getScale() {
        return getDataType().getScale();
    }

    /*
     * Length of the measure's data type.
     */
    public int getSize() {
        return getDataType().getLength();
    }

    /*
     * {@inheritDoc}
     */
    public String getUnits() {
        // there is no such thing in Model
        return null;
    }

    /*
     * {@inheritDoc}
     */
    public AggregateTypeEnum getRegularAggregate() {
        if (regularAggregate == null) {
            // The model's aggregate string is mapped once and cached; the semi-aggregate and
            // aggregation-rule getters below work the same way with their own resource IDs.
            regularAggregate = AggregateTypeEnum.valueOfModelString(queryValue(MFWModelRes.getInstance().RID_regularAggregate));
        }
        return regularAggregate;
    }

    /*
     * {@inheritDoc}
     */
    public AggregateTypeEnum getSemiAggregate() {
        if (semiAggregate == null) {
            semiAggregate = AggregateTypeEnum.valueOfModelString(queryValue(MFWModelRes.getInstance().RID_semiAggregate));
        }
        return semiAggregate;
    }

    /*
     * Aggregation rule of the measure, read from the model.
     */
    public AggregateTypeEnum getAggregationRule() {
        if (aggregate == null) {
            aggregate = AggregateTypeEnum.valueOfModelString(queryValue(MFWModelRes.getInstance().RID_aggregationRule));
        }
        return aggregate;
    }

    /*
     * {@inheritDoc}
     */
    public IAggregateRule[] getAggregateRules() {
        if (aggregateRules == null) {
            aggregateRules = queryAggregateRules();
        }
        return aggregateRules;
    }

    private IAggregateRule[] queryAggregateRules() {
        IAggregateRule[] modelAggregateRules = null;
        // Each aggregate-rule child handle becomes one MFWAggregateRule wrapped in a
        // single-element handle array, in the order the handles are returned; no child handles
        // give an empty array.
        MFWMultiRequestHandle[] aggregateRuleHandles = queryHandles(MFWModelRes.getInstance().RID_aggregateRule);
        List<IAggregateRule> ruleList = new ArrayList<IAggregateRule>();
        for ( MFWMultiRequestHandle handle : aggregateRuleHandles ) {
            ruleList.add(new MFWAggregateRule(getConnection(), new MFWMultiRequestHandle[] { handle }));
        }
        modelAggregateRules = (Collections.unmodifiableList(ruleList)).toArray(new IAggregateRule[ruleList.size()]);
        return modelAggregateRules;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public BeanPropertySupport getBeanPropertySupport() {
        return BEAN_PROPERTY_SUPPORT;
    }

    /*
     * {@inheritDoc}
     */
    public String getV5MUN() {
        // getV5UniqueName fills v5MUN itself, so this check only skips the call once the name is
        // cached.
        if (v5MUN == null) {
            v5MUN = getV5UniqueName();
        }
        return v5MUN;
    }

    /*
     * Number of measure ancestors between this measure and its dimension.
     */
    int getDepth() {
        // Counts measure ancestors and stops at the first dimension ancestor; other node kinds
        // such as folders are passed without counting. Example: dimension, folder, measure A,
        // measure B, this gives B=1, folder skipped, A=2, dimension stops, so depth 2.
        int depth = 0;
        MFWMultiRequestHandle handle = getHandle().getParent();
        while ( handle != null ) {
            short rid = handle.getNameRID();
            if ( rid == MFWModelRes.getInstance().RID_measure ) {
                depth++;
            } else if ( rid == MFWModelRes.getInstance().RID_dimension ) {
                break;
            }
            handle = handle.getParent();
        }
        return depth;
    }

    /*
     * {@inheritDoc}
     */
    public ILevel getLevel() {
        if (level == null) {
            level = queryLevel();
        }
        return level;
    }

    /*
     * Level of the measure hierarchy matching this measure's depth.
     */
    private ILevel queryLevel() {
        // Assumes the enclosing dimension is a measure dimension; a top-level measure (depth 0)
        // maps to level 0 of its first hierarchy, a child of it to level 1, and so on.
        MFWMeasureDimension dimension = (MFWMeasureDimension) buildParentMetadataObject(MFWModelRes.getInstance().RID_dimension);
        MFWMeasureHierarchy hierarchy = (MFWMeasureHierarchy) dimension.getHierarchy(0);
        return hierarchy.getLevel(getDepth());
    }

    /*
     * {@inheritDoc}
     */
    public IMember getParent() {
        // A separate flag is needed because a null parent is a valid cached result for a measure
        // directly under its dimension.
        if (!parentInitialized) {
            MFWMeasure parentMeasure = null;
            MFWMultiRequestHandle handle = getHandle().getParent();
            while ( handle != null ) {
                short rid = handle.getNameRID();
                if (rid == MFWModelRes.getInstance().RID_measure) {
                    // The nearest measure ancestor is the parent; reaching the dimension first
                    // leaves the parent null.
                    parentMeasure = (MFWMeasure) getConnection().mfwObjectToMetadataObject(handle);
                    break;
                } else if (rid == MFWModelRes.getInstance().RID_dimension) {
                    break;
                }

                handle = handle.getParent();
            }
            parent = parentMeasure;
            parentInitialized = true;
        }
        return (IMember) parent;
    }

    /**
     * {@inheritDoc}
     */
    public String getV5UniqueName() {
        if (v5MUN == null) {
            String v5UniqueName = null;

            // The name is the parent's V5 unique name, skipping folders, with this measure's name
            // appended; it is cached in the same v5MUN field that getV5MUN reads.
            IMetadata parentObj = getParentObjectSkipFolders();
            String parentName = ( (MFWMetadata) parentObj).getV5UniqueName();

            v5UniqueName = UniqueNameGenerator.appendUniqueName(parentName, getName());
            v5MUN = v5UniqueName;
        }
        return v5MUN;
    }

    /*
     * {@inheritDoc}
     */
    public String toString() {
        return getID();
    }

    /*
     * Build the default unique name from the dimension name
     */
    protected String buildDefaultUniqueName() {
        // The default name is the dimension's unique name, a dot and the measure's own unique-name
        // form.
        StringBuilder sb = new StringBuilder();
        sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getDimension().getName()));
        sb.append(".");
        sb.append(UniqueNameGenerator.createUniqueName(getName()));
        return sb.toString();
    }

    /*
     * {@inheritDoc}
     */
    public String getUniqueName() {
        if (uniqueName == null) {
            // The model's external name takes priority; the dimension-plus-measure default is
            // built only when the model has none.
            String measureUniqueName = queryValue(MFWModelRes.getInstance().RID_externalName);
            if (measureUniqueName == null) {
                measureUniqueName = buildDefaultUniqueName();
            }

            uniqueName = measureUniqueName;
        }
        return uniqueName;
    }

    /*
     * {@inheritDoc}
     */
    public String getName() {
        if (name == null) {
            name = queryName();
        }
        return name;
    }

    /*
     * {@inheritDoc}
     */
    public String getDescription() {
        if (description == null) {
            description = queryDescription();
        }
        return description;
    }

    /*
     * {@inheritDoc}
     */
    public String getScreenTip() {
        if (screenTip == null) {
            screenTip = queryScreenTip();
        }
        return screenTip;
    }

    /*
     * {@inheritDoc}
     */
    public String getCaption() {
        if (caption == null) {
            caption = queryCaption();
        }
        return caption;
    }

    /*
     * {@inheritDoc}
     */
    public LocalizedString getLocalizedCaption() {
        String defaultLocale = getConnection().getDefaultLocaleString();
        // Built fresh on each call, not cached: it starts with the default-locale name, then adds
        // the value of each name child handle under that handle's locale.
        LocalizedString captions = new LocalizedString(defaultLocale, queryName(defaultLocale));
        MFWMultiRequestHandle[] handles = queryHandles(MFWModelRes.getInstance().RID_name);
        for ( MFWMultiRequestHandle handleName : handles ) {
            String locale = getConnection().queryValue(handleName, MFWModelRes.getInstance().RID_locale);
            String localizedName = getConnection().queryValue(handleName, MFWModelRes.getInstance().RID__Value);
            captions.put(locale, localizedName);
        }
        return captions;
    }

    /**
     * {@inheritDoc}
     */
    public IScopeRelationship getScopeRelationship( IMetadata otherMetadata ) {
        // Dimensions reached through a shortcut namespace are resolved to the
        // dimension under the target namespace; if no scope relationship is found,
        // the lookup is retried on the shortcut targets.

        MFWDimension dimension = (MFWDimension) getDimension();
        // When the measure's dimension sits in a shortcut namespace, the lookup uses the matching
        // dimension under the shortcut's target namespace instead.
        MFWNamespace measureDimNS = dimension.getParentNamespace();
        if (measureDimNS != null) {
            if (measureDimNS.getShortcut() != null) {
                dimension = dimension.getDimUnderTargetNamespace();
            }

        }

        // The same namespace substitution is applied to the other object when it is a dimension.
        if (otherMetadata instanceof MFWDimension) {
            MFWNamespace regularDimNS = ((MFWDimension) otherMetadata).getParentNamespace();
            if (regularDimNS != null) {
                if (regularDimNS.getShortcut() != null) {
                    otherMetadata = ((MFWDimension) otherMetadata).getDimUnderTargetNamespace();
                }

            }
        }

        IScopeRelationship scopeRelationship = null;

        // First attempt: the scope relationship between the (possibly substituted) measure
        // dimension and the other object.
        scopeRelationship = dimension.getScopeRelationship(otherMetadata);
        if (scopeRelationship != null) {
            return scopeRelationship;
        }

        IMetadata otherMetadataTarget = otherMetadata;

        // otherMetadataTarget differs from otherMetadata only when it is reached via a shortcut.
        if (otherMetadata instanceof IAccessedViaShortcut) {
            // A shortcut-reached object is replaced by the shortcut's target for the retry below;
            // without a shortcut it stays the same object.
            IShortcut sc = ((IAccessedViaShortcut) otherMetadata).getShortcut();
            if (sc != null) {
                otherMetadataTarget = sc.getTarget();
            } else {
                otherMetadataTarget = otherMetadata;
            }

        }

        MFWMeasure targetMeasure = this;

        // targetMeasure differs from this measure only when its dimension is reached via a
        // shortcut.
        if (getDimension() instanceof IAccessedViaShortcut) {
            // When this measure's dimension is reached through a shortcut, the retry uses the
            // measure of the same name among the target dimension's members.
            IShortcut sc = ((IAccessedViaShortcut) getDimension()).getShortcut();

            if (sc != null) {
                targetMeasure = null;
                IDimension targetMeasureDim = (IDimension) sc.getTarget();

                IMember[] members = targetMeasureDim.getMembers();
                int length = members.length;
                // The first member whose name equals this measure's name is taken; later members
                // are not checked.
                for (int i = 0; i < length; i++) {
                    IMetadata metadata = members[i];

                    if (metadata.getName().equals(getName())) {
                        targetMeasure = (MFWMeasure) metadata;
                    }

                    if (targetMeasure != null) {
                        break;
                    }

                }

                // A shortcut target dimension with no same-named measure ends the lookup with a
                // runtime exception.
                if (targetMeasure == null) {
                    throw new XQERuntimeException();
                }
            } else {
                targetMeasure = this;
            }

        }

        // The retry runs only when the measure or the other object was actually replaced; with
        // neither changed, the recursive call would repeat this same call with the same arguments.
        if (targetMeasure.getDimension() != getDimension() || otherMetadataTarget != otherMetadata) {
            scopeRelationship = targetMeasure.getScopeRelationship(otherMetadataTarget);
            if (scopeRelationship != null) {
                return scopeRelationship;
            }
        }

        return null;

    }

    /*
     * {@inheritDoc}
     */
    public IScopeRelationship[] getScopeRelationships() {
        return ((MFWDimension) getDimension()).getScopeRelationships();
    }

    /*
     * {@inheritDoc}
     */
    public AllocationRule getAllocationRule() {
        if (allocationRule == null) {
            // The resource ID is looked up by name; only the exact value "constant" gives
            // CONSTANT, while null or any other value gives DEFAULT.
            short rid = MFWModelRes.getInstance().getResourceID("allocationRule");
            String allocRule = getConnection().queryValue(getHandle(), rid);
            AllocationRule measureAllocationRule = AllocationRule.DEFAULT;
            if (CONSTANT.equals(allocRule)) {
                measureAllocationRule = AllocationRule.CONSTANT;
            }
            allocationRule = measureAllocationRule;
        }
        return allocationRule;

    }

    /*
     * {@inheritDoc}
     */
    public IQuerySubject getQuerySubject() {
        // The query subject is the measure's dimension when that object also implements
        // IQuerySubject; otherwise null.
        IMetadata qs = getDimension();
        if (qs instanceof IQuerySubject) {
            return (IQuerySubject) qs;
        }
        return null;
    }

    /*
     * SQL property of the measure, read through the gateway.
     */
    public String getSql() {
        MFWMultiRequestGateway gw = getConnection().getGateway();
        // Not cached: each call queries the SQL property through the gateway again.
        return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
    }

    /*
     * {@inheritDoc}
     */
    public boolean isDMR() {
        // A measure with no dimension is reported as not DMR.
        IDimension dimension = getDimension();
        if (dimension != null) {
            return dimension.isDMR();
        }
        return false;
    }

    /*
     * {@inheritDoc}
     */
    public String getExpression() {
        // Uses the flag rather than a null check, so a null expression is fetched only once.
        if (!exprFetchedFromMFW4J) {
            expression = queryExpression();
            exprFetchedFromMFW4J = true;
        }
        return expression;
    }

    /*
     * {@inheritDoc}
     */
    public String getFormat() {
        // A null format from the model is not cached, so a measure without a format queries the
        // model again on each call.
        if ( format == null ) {
            format = queryValue(MFWModelRes.getInstance().RID_format);
        }
        return format;
    }

    /*
     * {@inheritDoc}
     */
    public Integer getSolveOrder() {
        if (solveOrder == null) {
            String solveOrderStr = queryValue(MFWModelRes.getInstance().RID_calculatedMeasureSolveOrder);
            Integer measureSolveOrder;
            // A missing, empty or non-numeric value is cached as -1. Examples: "3" returns 3; ""
            // or "abc" store -1 and return null; "-5" is stored as -5 and also returns null, since
            // every negative value means no solve order.
            if (solveOrderStr == null || solveOrderStr.length() == 0) {
                measureSolveOrder = XQEIntegerPool.getInteger(-1);
            } else {
                try {
                    measureSolveOrder = Integer.valueOf(solveOrderStr);
                } catch (java.lang.NumberFormatException e) {
                    measureSolveOrder = XQEIntegerPool.getInteger(-1);
                }
            }
            solveOrder = measureSolveOrder;
        }
        if (solveOrder.intValue() < 0) {
            return null;
        } else {
            return solveOrder;
        }
    }


    /*
     * {@inheritDoc}
     */
    public boolean isMFWMeasure() {
        return true;
    }

} // class MFWMeasure

/*
 * Represents a measure in the model as a member of a measure dimension, reading its numeric,
 * aggregation and naming properties on first request and keeping them in fields. Its level and
 * parent are found by walking up the handle chain, counting enclosing measures until a dimension
 * is reached. Scope relationships are looked up through the measure's dimension first; when either
 * side is reached through a shortcut, the lookup is repeated on the shortcut targets and the
 * result is stored per other object. The aggregate rules use double-checked locking, and getLevel
 * is synchronized.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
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
import com.norbevia.xqe.metadata.wrapper.ScopeRelationshipWrapper;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.ArrayList;
import java.util.List;

public class MFWMeasure extends MFWMember implements IMeasure
{
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWMeasure.class);
    /**
     * Allocation rule value that selects AllocationRule.CONSTANT; any other value, or none,
     * selects DEFAULT.
     */
    private static final String CONSTANT = "constant";

    static final long serialVersionUID = 7647274105530911872L;

    private String id = null;
    private String expression = null;
    private String format = null;

    /**
     * Aggregation settings cached on first read; the rules array is volatile because
     * getAggregateRules fills it under double-checked locking.
     */
    AggregateTypeEnum regularAggregate = null;
    AggregateTypeEnum semiAggregate = null;
    AggregateTypeEnum aggregate = null;
    volatile IAggregateRule[] aggregateRules = null;

    protected String name = null;

    /**
     * Cached on first read, so this object keeps the first values it got for data type, precision
     * and scale.
     */
    protected IDataType dataType = null;
    protected Integer precision = null;
    protected Integer scale = null;

    private AllocationRule allocationRule;

    MFWMeasure(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }

    @Override
    public boolean isMeasure()
    {
        return true;
    }

    @Override
    public IDataType getDataType()
    {
        if (dataType == null)
        {
            dataType = getDataTypeFromModel();
        }
        return dataType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IMeasure#getPrecision()
     */
    public int getPrecision()
    {

        if (precision == null)
        {
            String value = queryValue(MFWModelRes.getInstance().RID_precision);
            // The model can hold zero as the word "zero", which becomes 0; other text is parsed as
            // a decimal integer, so "2" gives 2.
            if ("zero".equals(value))
            {
                this.precision = 0;
            } else
            {
                this.precision = Integer.parseInt(value);
            }
        }
        return this.precision.intValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IMeasure#getScale()
     */
    public int getScale()
    {
        if (scale == null)
        {
            String value = queryValue(MFWModelRes.getInstance().RID_scale);
            // Same convention as precision: "zero" maps to 0 and other text is parsed as an
            // integer.
            if ("zero".equals(value))
            {
                this.scale = 0;
            } else
            {
                this.scale = Integer.parseInt(value);
            }
        }
        return this.scale.intValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IMeasure#getUnits()
     */
    public String getUnits()
    {
        return null;
    }

    @Override
    public AggregateTypeEnum getRegularAggregate()
    {
        if (regularAggregate == null)
        {
            // The model string is mapped by AggregateTypeEnum.valueOfModelString; a null result is
            // queried again on the next call.
            regularAggregate = AggregateTypeEnum.valueOfModelString(queryValue(MFWModelRes.getInstance()
                    .RID_regularAggregate));
        }
        return regularAggregate;
    }

    @Override
    public AggregateTypeEnum getSemiAggregate()
    {
        if (semiAggregate == null)
        {
            semiAggregate = AggregateTypeEnum.valueOfModelString(queryValue(MFWModelRes.getInstance()
                    .RID_semiAggregate));
        }
        return semiAggregate;
    }

    public AggregateTypeEnum getAggregationRule()
    {
        if (aggregate == null)
        {
            aggregate = AggregateTypeEnum
                    .valueOfModelString(queryValue(MFWModelRes.getInstance().RID_aggregationRule));
        }
        return aggregate;
    }

    @Override
    public IAggregateRule[] getAggregateRules()
    {
        // Lazily initialized with a check, lock and recheck.
        if (aggregateRules == null)
        {
            synchronized (this)
            {
                // The second null check inside the lock stops two threads that both saw null from
                // building the array twice; the field is assigned only once the array is complete,
                // so readers outside the lock never see a partial result.
                if (aggregateRules == null)
                {
                    MFWMultiRequestHandle[] aggregateRuleHandles = queryHandles(MFWModelRes.getInstance().RID_aggregateRule);
                    List<IAggregateRule> ruleList = new ArrayList<IAggregateRule>();
                    for (MFWMultiRequestHandle handle : aggregateRuleHandles)
                    {
                        // Each rule handle becomes its own rule object, wrapped in a one-element
                        // handle path.
                        ruleList.add(new MFWAggregateRule(this.getConnection(),
                                new MFWMultiRequestHandle[]
                                { handle }));
                    }
                    this.aggregateRules = ruleList.toArray(new IAggregateRule[ruleList.size()]);
                }
            }
        }
        return aggregateRules;
    }

    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }

    @Override
    public String getV5MUN()
    {
        // Shares the v5MUN cache with getV5UniqueName, so both return the measure's ID once either
        // has run.
        if (this.v5MUN == null)
            this.v5MUN = this.getV5UniqueName();
        return this.v5MUN;
    }

    int getDepth()
    {
        // Counts the measure ancestors between this measure and its dimension: a measure directly
        // under the dimension has depth 0, and one nested under two measures has depth 2. Handles
        // of other kinds are passed over without counting.
        int depth = 0;
        MFWMultiRequestHandle handle = getHandle().getParent();
        while (handle != null)
        {
            short rid = handle.getNameRID();
            if (rid == MFWModelRes.getInstance().RID_measure)
                depth++;
            else if (rid == MFWModelRes.getInstance().RID_dimension)
                break;
            handle = handle.getParent();
        }
        return depth;
    }

    /**
     * Gets the Level containing this measure
     * 
     * @return the level at this measure's depth in the measure hierarchy
     */
    @Override
    public synchronized ILevel getLevel()
    {
        // The level is the one at this measure's nesting depth in hierarchy 0 of the measure
        // dimension; the method is synchronized so concurrent callers resolve it once.
        if (level == null)
        {
            // The casts assume the parent dimension is a measure dimension whose first hierarchy
            // is a measure hierarchy.
            MFWMeasureDimension dimension = (MFWMeasureDimension) this.buildParentMetadataObject("dimension");
            MFWMeasureHierarchy hierarchy = (MFWMeasureHierarchy) dimension.getHierarchy(0);
            level = hierarchy.getLevel(getDepth());
        }
        return level;
    }

    @Override
    public IMember getParent()
    {
        if (this.parent == null)
        {
            // Walks up to the nearest enclosing measure and stops at the dimension; a top-level
            // measure gets null and repeats this search on every call.
            MFWMultiRequestHandle handle = getHandle().getParent();
            while (handle != null && this.parent == null)
            {
                String objectName = handle.getName();
                if (objectName.equals("measure"))
                {
                    this.parent = (MFWMeasure) this.getConnection().mfwObjectToMetadataObject(handle);
                } else if (objectName.equals("dimension"))
                    break;
                handle = handle.getParent();
            }
        }
        return this.parent;
    }

    @Override
    public String getV5UniqueName()
    {
        if (this.v5MUN == null)
            this.v5MUN = getID();
        return this.v5MUN;
    }

    @Override
    public String getV5UniqueNameInExpressionLocale()
    {
        // Appends the measure name to the parent object's expression-locale unique name; the cast
        // assumes a parent exists and is an MFWMetadata.
        String parentName = ((MFWMetadata) queryParentObject()).getV5UniqueNameInExpressionLocale();
        return UniqueNameGenerator.appendUniqueName(parentName, getName());
    }

    @Override
    public String getID()
    {
        if (id == null)
        {
            id = buildID();
        }
        return id;
    }

    @Override
    public String toString()
    {
        // Printing a measure shows its ID, which builds the ID on first use.
        return getID();
    }

    @Override
    protected String buildDefaultUniqueName()
    {
        // With no external name, the default is the dimension's unique name followed by a dot and
        // the measure's own name.
        StringBuffer sb = new StringBuffer();
        // For dimension "Measures" and measure "Revenue" this joins the createUniqueName result of
        // each with a dot; unlike a level, no hierarchy part is included.
        sb.append(UniqueNameGenerator.createUniqueName(getHierarchy().getDimension().getName()));
        sb.append(".");
        sb.append(UniqueNameGenerator.createUniqueName(getName()));
        return sb.toString();
    }

    @Override
    public String getUniqueName()
    {
        if (uniqueName == null)
        {
            // An external name from the model wins over the built default.
            String tempUniqueName = queryValue(MFWModelRes.getInstance().RID_externalName);
            if (tempUniqueName == null)
            {
                tempUniqueName = buildDefaultUniqueName();
            }
            uniqueName = tempUniqueName;
        }
        return uniqueName;

    }

    @Override
    public String getName()
    {
        if (name == null)
        {
            name = queryName();
        }
        return name;
    }

    @Override
    public String getCaption()
    {
        if (caption == null)
        {
            caption = queryCaption();
        }
        return caption;
    }

    @Override
    public LocalizedString getLocalizedCaption()
    {
        // Starts with the name in the connection's default locale, then adds the locale and value
        // read from every name handle under the measure. Unlike getCaption, this is rebuilt on
        // every call.
        String defaultLocale = this.getConnection().getDefaultLocaleString();
        LocalizedString captions = new LocalizedString(defaultLocale, queryName(defaultLocale));
        MFWMultiRequestHandle[] localizedNameHandles = queryHandles(MFWModelRes.getInstance().RID_name);
        for (MFWMultiRequestHandle handleName : localizedNameHandles)
        {

            String locale = this.getConnection().queryValue(handleName, MFWModelRes.getInstance().RID_locale);
            String localizedName = this.getConnection().queryValue(handleName, MFWModelRes.getInstance().RID__Value);
            captions.put(locale, localizedName);
        }
        return captions;
    }

    @Override
    public IScopeRelationship getScopeRelationship(IMetadata otherMetadata)
    {

        // Ask the measure's dimension first; otherwise retry on the
        // shortcut targets of both sides.

        MFWDimension dimension = (MFWDimension) getDimension();
        // A relationship found through the measure's own dimension is returned directly and is not
        // stored in the map here.
        IScopeRelationship scopeRelationship = dimension.getScopeRelationship(otherMetadata);
        if (scopeRelationship != null)
        {
            return scopeRelationship;
        }
        IMetadata otherMetadataTarget = otherMetadata;
        if (otherMetadata instanceof IAccessedViaShortcut)
        {

            IShortcut sc = ((IAccessedViaShortcut) otherMetadata).getShortcut();
            // otherMetadataTarget stays otherMetadata when the other object has no shortcut, so
            // the comparison below treats it as unredirected.
            otherMetadataTarget = (sc != null) ? (IDimension) sc.getTarget() : otherMetadata;
        }

        // When this measure's dimension is reached through a shortcut, the measure with the same
        // name in the shortcut's target dimension stands in for it.
        MFWMeasure targetMeasure = this;
        if (getDimension() instanceof IAccessedViaShortcut)
        {
            IShortcut sc = ((IAccessedViaShortcut) getDimension()).getShortcut();
            if (sc != null)
            {
                targetMeasure = null;
                IDimension targetMeasureDim = (IDimension) sc.getTarget();
                for (IMetadata metadata : targetMeasureDim.getChildMetadataObjects())
                {
                    if (metadata instanceof MFWMeasure)
                    {
                        if (metadata.getName().equals(this.getName()))
                        {
                            targetMeasure = (MFWMeasure) metadata;
                        }
                        if (targetMeasure != null)
                        {
                            break;
                        }
                    }
                }
                if (targetMeasure == null)
                {
                    // Thrown when the shortcut's target dimension holds no measure with this
                    // measure's name.
                    throw new XQERuntimeException();
                }
            } else
            {
                targetMeasure = this;
            }
        }

        // Retries only when one side was actually redirected; with neither redirected the
        // recursive call would repeat this same lookup with the same arguments. A measure under a
        // shortcut dimension compared with a plain object retries once against the target measure.
        if (targetMeasure.getDimension() != getDimension() || otherMetadataTarget != otherMetadata)
        {
            IScopeRelationship targetScopeRelationship = targetMeasure.getScopeRelationship(otherMetadataTarget);
            if (targetScopeRelationship != null)
            {
                // A result found through redirection is stored against the original other object,
                // not its target.
                otherMetadataToScopeRelationship.put(otherMetadata, targetScopeRelationship);
                return targetScopeRelationship;
            }
        }

        // Remember that no scope relationship exists for this object.
        otherMetadataToScopeRelationship.put(otherMetadata, ScopeRelationshipWrapper.NULL_SCOPEREL);
        return null;
    }

    @Override
    public IScopeRelationship[] getScopeRelationships()
    {
        // Copies the dimension's array once and hands out a fresh clone on each call, so replacing
        // slots in a returned array touches neither the cache nor the dimension.
        if (scopeRelationships == null)
        {
            MFWMetadata dimension = (MFWMetadata) getDimension();
            scopeRelationships = (IScopeRelationship[]) dimension.getScopeRelationships().clone();
        }
        return (IScopeRelationship[]) scopeRelationships.clone();
    }

    public AllocationRule getAllocationRule()
    {
        if (allocationRule == null)
        {
            // The resource ID is looked up by name; a null value or anything but "constant" gives
            // DEFAULT, and the result is cached.
            short rid = MFWModelRes.getInstance().getResourceID("allocationRule");
            String allocRule = getConnection().queryValue(this.getHandle(), rid);
            if (allocRule != null && allocRule.equals(CONSTANT))
            {
                allocationRule = AllocationRule.CONSTANT;
            } else
            {
                allocationRule = AllocationRule.DEFAULT;
            }
        }
        return allocationRule;
    }

    public IQuerySubject getQuerySubject()
    {
        // The dimension is returned as a query subject only if it implements IQuerySubject;
        // otherwise the result is null.
        IMetadata qs = this.getDimension();
        if (qs instanceof IQuerySubject)
        {
            return (IQuerySubject) qs;
        }
        return null;
    }

    public String getSql()
    {
        MFWMultiRequestGateway gw = this.getConnection().getGateway();

        // Reads the sql property through the gateway on every call, with no caching, unlike the
        // other properties here.
        return gw.getObjectPropertyValue(getHandle(), MFWModelRes.getInstance().RID_sql);
    }

    @Override
    public boolean isDMR()
    {
        boolean isDMR = getDimension().isDMR();
        return isDMR;
    }
    
    public String getExpression()
    {
        if(expression == null)
        {
            // Cached after the first read; a null expression is queried again on the next call.
            expression = queryExpression();
        }
        return expression;
    }

    /**
     * Gets the format
     * 
     * @return the format value from the model
     */
    public String getFormat()
    {
        if (format == null)
        {
            // Read once from the model's format property and cached; a null result is queried
            // again next time.
            format = queryValue(MFWModelRes.getInstance().RID_format);
        }
        return format;
    }
}

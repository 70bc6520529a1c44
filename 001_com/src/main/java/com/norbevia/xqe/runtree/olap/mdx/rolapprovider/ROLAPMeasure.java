/*
 * Represents one measure of a relational OLAP cube as a member, wrapping a meta-measure that
 * supplies its names, captions, descriptions, format and visibility. At construction it binds the
 * meta-measure's query item through the cube's metadata connection to pick the regular aggregate
 * type, then builds per-dimension aggregation rules from the meta-measure's aggregations. Those
 * rules drive the semi-aggregate and first/last checks. Localized lookups fall back from the run
 * locale to the default locale and finally to the plain member name. Unique names come from a name
 * cache built on this object, which calls back into createV5UniqueName for each locale.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IAggregateMeasure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCalculatedMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * ROLAP implementation of IAggregateMeasure. Provides extended meta-data about
 * measures.
 */
public class ROLAPMeasure extends ROLAPMember implements
        IROLAPMeasure, IAggregateMeasure, NameCacheNameProvider {

    /**
     * Source of names, captions, descriptions, format and aggregations; most getters check it for
     * null and fall back to the member name.
     */
    ROLAPMetaMeasure rolapMeasure;
    /**
     * Filled only by setROLAPAggregationRules; an empty list means the measure is not
     * semi-aggregate.
     */
    protected ArrayList<IAggregateRule> aggregationRules;
    /**
     * Stays UNKNOWN when there is no connection or the bound metadata is neither a calculation nor
     * a query item; containsCustomMeasures treats UNKNOWN as a custom measure.
     */
    protected AggregateTypeEnum aggregationType = AggregateTypeEnum.UNKNOWN;
    /**
     * Built with this object as its provider, so it can call createV5UniqueName and
     * getName(locale) for each locale it is asked about.
     */
    private final NameCache v5UniqueNameCache = new NameCache(this);

    @Override
    public String getAggregateRule() {
        // Only calculated meta-measures carry an aggregation expression; every other kind yields
        // null.
        if (rolapMeasure instanceof ROLAPMetaCalculatedMeasure) {
            return (((ROLAPMetaCalculatedMeasure) rolapMeasure)
                    .getAggregation());
        }
        return null;
    }

    public ROLAPMeasure(String name, Level level, ROLAPMetaMeasure rolapMeasure) {
        super(name, level, null);
        // Must be assigned before rule setup, because setROLAPAggregationRules reads the
        // meta-measure and reaches the connection through the level passed to the superclass.
        this.rolapMeasure = rolapMeasure;
        this.setROLAPAggregationRules();
    }

    /**
     * Return connection on which this object exists.
     * 
     * @return Connection on which this object exists.
     */
    @Override
    @SuppressWarnings("exports")
    public MetadataConnection getConnection() {
        // Resolved on every call through the level's dimension and cube rather than stored, so it
        // reflects whatever cube the level currently belongs to.
        return getLevel().getDimension().getCube()
                .getConnection();
    }

    /**
     * Object is abstracted, fetching child members is not supported.
     */
    @SuppressWarnings("exports")
    public OrderedMap<IMember> fetchChildMembers() throws MetadataException,
            ProviderException {
        return null;
    }

    public int getROLAPType() {
        return 3;
    }

    @Override
    public boolean isMeasure() {
        return true;
    }

    public boolean isSemiAggregate() {
        // True as soon as at least one dimension-specific rule was built; the regular aggregate
        // type alone never makes a measure semi-aggregate.
        if (this.getAggregateRules().length > 0) {
            return true;
        }
        return false;
    }

    public AggregateTypeEnum getRegularAggregate() {
        return this.aggregationType;
    }

    @Override
    protected void setDefaultProperties() {
        super.setDefaultProperties();
        this.setProperty("display format", "Standard");
        this.setProperty("AggregationType", aggregationType.toMDDSType());
    }

    protected void setROLAPAggregationRules() {
        // default aggregation type from query item is possibly overridden by
        // aggregation rules
        MetadataConnection mdConnection = this.getConnection();
        // A new list on every call, so running this again rebuilds the rules instead of appending
        // duplicates.
        aggregationRules = new ArrayList<IAggregateRule>();

        // Without a connection the type keeps its current value and the rule list stays empty.
        if (mdConnection != null) {
            ROLAPMetaMeasure measure = this.getROLAPMetaMeasure();
            IMetadata metadata = mdConnection.bindMetadataReference(measure
                    .getQueryItem());

            if (metadata != null) {
                // Calculations and query items both expose a regular aggregate model string,
                // mapped through valueOfModelString; other metadata types leave the type unchanged
                // but still get rules below.
                if (metadata.getObjectType() == MetadataType.CALCULATION) {
                    ICalculation calculation = (ICalculation) metadata;
                    aggregationType = AggregateTypeEnum
                            .valueOfModelString(calculation
                                    .getRegularAggregate());
                } else if (metadata.getObjectType() == MetadataType.QUERY_ITEM) {
                    IQueryItem queryItem = (IQueryItem) metadata;
                    aggregationType = AggregateTypeEnum
                            .valueOfModelString(queryItem.getRegularAggregate());
                }
                // construct aggregation rules explicitly defined on dimension
                // level
                ROLAPMetaAggregation[] aggrRules = rolapMeasure
                        .getAggregations();
                // Rules come from the meta-measure itself, not from the bound metadata, and they
                // are built only when that metadata could be bound.
                if (aggrRules.length > 0) {
                    for (ROLAPMetaAggregation aggregation : aggrRules) {
                        AggregateTypeEnum aggType = AggregateTypeEnum
                                .valueOfModelString(aggregation
                                        .getAggrFunction());
                        // use dimensions names to identify dimensions in query
                        ROLAPMetaDimension[] rolapDims = aggregation
                                .getDimensions();
                        // Aggregations that name no dimensions are dropped. For example, an
                        // aggregation whose function maps to LAST over a single dimension named
                        // Time becomes one rule (LAST, ["Time"]).
                        if (rolapDims != null && rolapDims.length > 0) {
                            String[] dimNames = new String[rolapDims.length];
                            int dimNdx = 0;
                            for (ROLAPMetaDimension dimRef : rolapDims) {
                                dimNames[dimNdx++] = dimRef.getName();
                            }
                            aggregationRules.add(
                                    new ROLAPAggregationRule(aggType, dimNames));
                        }
                    }
                }
            }
        }

        // Refreshes the property with the type resolved above, so it no longer shows the value
        // that was set before resolution.
        this.setProperty("AggregationType", aggregationType.toMDDSType());
    }

    /**
     * Return the queryItem string of the underlying metadata object.
     *
     * @return queryItem string of the underlying metadata object.
     */
    public String getQueryItemExpression() {
        return this.getROLAPMetaMeasure().getQueryItem();
    }

    /**
     * Return the expression of the underlying relational query item, or
     * null if no such query item exists.
     *
     * @return expression of the underlying relational query item.
     */
    public String getRelationalQueryItemExpression() {
        // Null when there is no connection or the bound object is not a query item; otherwise the
        // expression, or the ID property when the expression is null.
        IQueryItem queryItem = getRelationalQueryItem();
        if (null != queryItem) {
            String expression = queryItem.getExpression();
            if (null != expression) {
                return expression;
            }

            // no expression on the query item, fall back to its ID property
            return (String) queryItem.getProperty("ID");
        }

        return null;
    }

    /**
     * Return queryItem of the underlying metadata object, or null if no such
     * metadata object exists.
     *
     * @return queryItem of the underlying metadata object.
     */
    public IQueryItem getRelationalQueryItem() {
        // Uses the same binding as the rule setup, but returns only query items; a calculation
        // binding yields null.
        MetadataConnection mdConnection = this.getConnection();

        if (mdConnection != null) {
            ROLAPMetaMeasure measure = this.getROLAPMetaMeasure();
            IMetadata metadata = mdConnection.bindMetadataReference(measure
                    .getQueryItem());

            if (metadata != null) {
                if (metadata.getObjectType() == MetadataType.QUERY_ITEM) {
                    IQueryItem queryItem = (IQueryItem) metadata;

                    queryItem.getQuerySubject();

                    return queryItem;
                }
            }
        }

        return null;
    }

    public ROLAPMetaMeasure getROLAPMetaMeasure() {
        return this.rolapMeasure;
    }

    @Override
    public String getDescription() {
        return super.getDescriptionValue().toString();
    }

    public String getModelAggregateType() {
        return this.aggregationType.getModelName();
    }

    public IAggregateRule[] getAggregateRules() {
        // Returns a fresh array on each call, so changes to it do not touch the stored rule list.
        return aggregationRules.toArray(new IAggregateRule[aggregationRules
                .size()]);
    }

    @Override
    public String getV5UniqueName() {
        // The cache is keyed by the expression locale chosen by ROLAPUtilities for this member.
        return v5UniqueNameCache.getV5UniqueName(
                ROLAPUtilities.getExpressionLocale(this));
    }

    // ************************************************************
	// NameCache provider methods - start
	// ************************************************************
    public String getName(String locale) {
        // Provider callback: uses the meta-measure's name for the locale if it has one, else the
        // member name. createV5UniqueName builds on this.
        String localizedName = null;
        if (getROLAPMetaMeasure() != null) {
            localizedName = getROLAPMetaMeasure().getName(locale);
        }
        if(localizedName == null) {
            localizedName = getName();
        }

        return localizedName;
    }

    @Override
    public String getV5UniqueCaption() {
        // Built from the default caption, not the locale name, so it can differ from
        // getV5UniqueName when captions and names differ; the hierarchy part comes first.
        String part1 = UniqueNameGenerator
                .createMemberV5ModelPart(getHierarchy());
        String part2 = UniqueNameGenerator.createUniqueName(getDefaultCaption());

        return UniqueNameGenerator.join(part1, part2);
    }

    @Override
    @SuppressWarnings("exports")
    public IScopeRelationship getScopeRelationship(IMetadata dimension) {
        // no such concept for measures
        return null;
    }

    public String getQueryItemExpression(PlanningEnvironment env) {
        return getQueryItemExpression();
    }

    @Override
    @SuppressWarnings("exports")
    public AllocationRule getAllocationRule() {
        // no such concept for measures
        return null;
    }

    @Override
    public boolean isMFWMeasure() {
        return false;
    }

    @Override
    public String getV5AggregateAttribute() {
        return aggregationType.toV5Type();
    }

    @Override
    public String getV5AggregateForModelAggregate() {
        return aggregationType.toV5Type();
    }

    @Override
    public int getPrecision() {
        return 0;
    }

    @Override
    public int getScale() {
        return 0;
    }

    @Override
    public String getUnits() {
        return null;
    }

    @Override
    @SuppressWarnings("exports")
    public ILocalizedString getLocalizedCaption() {
        // Captions and names both come from the meta-measure's names; without them, a
        // single-locale string pairs the cube's default locale with the member name.
        ILocalizedString captions = null;
        if (getROLAPMetaMeasure() != null) {
            captions = getROLAPMetaMeasure().getNames();
        }
        if (captions == null) {
            captions = AbstractSingleLocaleString.getSingleLocaleString(
                    getROLAPCube().getDefaultLocale(),
                    getName());
        }

        return captions;
    }

    @Override
    @SuppressWarnings("exports")
    public ILocalizedString getLocalizedName() {
        ILocalizedString names = null;
        if (getROLAPMetaMeasure() != null) {
            names = getROLAPMetaMeasure().getNames();
        }
        if (names == null) {
            names = AbstractSingleLocaleString.getSingleLocaleString(
                    getROLAPCube().getDefaultLocale(),
                    getName());
        }

        return names;
    }

    @Override
    @SuppressWarnings("exports")
    public ILocalizedString getLocalizedDescription() {
        // With no meta descriptions, the description falls back to the member name, not to an
        // empty string.
        ILocalizedString descriptions = null;
        if (getROLAPMetaMeasure() != null) {
            descriptions = getROLAPMetaMeasure().getDescriptions();
        }
        if (descriptions == null) {
            descriptions = AbstractSingleLocaleString.getSingleLocaleString(
                    getROLAPCube().getDefaultLocale(),
                    getName());
        }

        return descriptions;
    }

    @Override
    public String getCaption() {
        String runLocaleCaption = null;
        if (getROLAPMetaMeasure() != null) {
            // The run locale of the current request, converted to the string form the
            // meta-measure's name lookup expects.
            Locale runLocale = ExecutionEnvironmentContext
                    .getExecutionEnvironment().getRequestEnvironment()
                    .getRunLocale();
            String locale = LocaleConverter.localeToStr(runLocale);

            // get caption for run locale
            runLocaleCaption = getROLAPMetaMeasure().getName(locale);
            if (runLocaleCaption == null) {
                // get caption for default locale if not found for run locale
                runLocaleCaption = getROLAPMetaMeasure()
                        .getName(getROLAPMetaMeasure().getDefaultLocale());
            }
        }
        if(runLocaleCaption == null) {
            runLocaleCaption = getName();
        }

        return runLocaleCaption;
    }

    public String getDefaultCaption() {
        String defaultCaption = null;
        if (getROLAPMetaMeasure() != null) {
            // Unlike getCaption, this reads the meta-measure's caption, not its name, and only for
            // the default locale.
            defaultCaption = getROLAPMetaMeasure().getCaption(getROLAPMetaMeasure().getDefaultLocale());
        }
        if (defaultCaption== null) {
            defaultCaption = getName();
        }
        return defaultCaption;
    }

    @Override
    @SuppressWarnings("exports")
    public FormatId getFormatId() {
        if (getROLAPMetaMeasure() != null) {
            return getROLAPMetaMeasure().getFormatId();
        }
        return null;
    }

    @Override
    public boolean isVisible() {
        // Delegates to the meta-measure without a null check, unlike the caption and format
        // getters.
        return this.getROLAPMetaMeasure().isVisible();
    }
    
    @Override
    public boolean isHidden() {
        return !isVisible();
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public Integer getSolveOrder() {
        return null;
    }

    public boolean containsFirstLastAggregateRule() {
        for (IAggregateRule rule : this.getAggregateRules()) {
            // FIRST, LAST and CURRENTPERIOD all count as first/last-style rules.
            if (rule.getAggregate() == AggregateTypeEnum.FIRST
                    || rule.getAggregate() == AggregateTypeEnum.LAST
                    || rule.getAggregate() == AggregateTypeEnum.CURRENTPERIOD) {
                return true;
            }
        }

        return false;
    }

    public boolean containsNonFirstLastAggregateRule() {
        for (IAggregateRule rule : this.getAggregateRules()) {
            // Any type outside those three counts; with mixed rules both checks return true, and
            // with no rules both return false.
            if (rule.getAggregate() != AggregateTypeEnum.FIRST
                    && rule.getAggregate() != AggregateTypeEnum.LAST
                    && rule.getAggregate() != AggregateTypeEnum.CURRENTPERIOD) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check that set of measures contain one custom measure
     * 
     * @param measures
     *            set of IMembers
     * @return true/false
     */
    public static boolean containsCustomMeasures(Collection<IMember> measures) {
        boolean containsOneCustomMeasure = false;

        // subspace has only one measure
        if (measures.size() == 1) {
            for (IMember measure : measures) {
                // Assumes every member in the collection is a ROLAPMeasure.
                AggregateTypeEnum aggrType = ((ROLAPMeasure) measure)
                        .getRegularAggregate();
                containsOneCustomMeasure = (aggrType == AggregateTypeEnum.UNKNOWN);
            }
        }

        return containsOneCustomMeasure;
    }


    public static boolean matchesMeasure(IROLAPMeasure measure, List<String> identifersInCalcExpressionList) {
        for (String identifier : identifersInCalcExpressionList) {
            // An identifier matches if it equals either the caption-based or the name-based unique
            // form.
            if (measure.getV5UniqueCaption().equals(identifier) || measure.getV5UniqueName().equals(identifier)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String createV5UniqueName(String cubeName, String locale) {
        // The locale-specific name feeds the unique part, so each locale can get a different
        // unique name under the same hierarchy part.
        String name = this.getName(locale);
        String part1 = UniqueNameGenerator
                .createMemberV5ModelPart(getHierarchy());
        String part2 = UniqueNameGenerator.createUniqueName(name);
        
        return UniqueNameGenerator.join(part1, part2);
    }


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
        // An empty array rather than null, so callers can iterate it without a check.
        return new IScopeRelationship[0];
    }

}

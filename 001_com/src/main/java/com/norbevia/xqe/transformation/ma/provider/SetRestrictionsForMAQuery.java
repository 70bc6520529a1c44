/*
 * Abstract base transformation that turns a member metadata query into a MetadataRestriction for
 * the provider and attaches a member response node to the AST. passesNodeCondition accepts only
 * bound member collections whose referenced item is a dimension or hierarchy and whose response
 * has not been generated yet. apply then creates an empty restriction, lets the overridable
 * buildRestriction fill it and hands it to MetadataHelper.addMemberResponse. The subclasses shown
 * call super.buildRestriction first and then add their own entries, so the common entries built
 * here (cube, catalog, locales, aliases, key dates, paging and scope) are always present before
 * theirs.
 */
package com.norbevia.xqe.transformation.ma.provider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.ma.MAMetadataQuery;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.maExp.MACollection;
import com.norbevia.xqe.ast.maExp.MASimpleNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.ma.MAMetadataItem;
import com.norbevia.xqe.transformation.ma.util.MetadataHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SetRestrictionsForMAQuery extends MemberTransformation
{

    /**
     * Internal error message raised by buildRestriction when the node carries no metadata query.
     */
    public static final String METADATQUERY_NULL = "Metadata query cannot be null";

    /**
     * This transformation only works on bound member collections whose start at ref is a
     * dimension or hierarchy and whose run tree is not generated yet.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // The inherited checks run first, and the first failing check below returns false after
        // tracing its reason.
        if (!(super.passesNodeCondition(node, environment)))
        {
            return false;
        }
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();

        // The member collection is looked up in three places in turn: the member function, then
        // the node itself when it is an MA_COLLECTION, then the query's own member collection.
        MACollection memberCollection = getMAMemberCollection(node, maMetadataQuery);
        if (memberCollection == null)
        {
            if (node.getType() == MANodeTypeEnum.MA_COLLECTION)
            {
                memberCollection = (MACollection) node;
            }
            else
            {
                memberCollection = maMetadataQuery.getMemberCollection();
            }
        }

        // A null collection or one that is not a member query falls through to the else branch and
        // is rejected.
        if (null != memberCollection && memberCollection.isMemberQuery())
        {
            // Apart from SAP variable queries, the dimension unique name must already be bound.
            if (!maMetadataQuery.isSAPVariableMAQuery()
                && null == memberCollection.getPropertyValue("dimensionUniqueName"))
            {
                this.traceQueryCondition(false, "Binding is not done yet.", trace);
                return false;
            }

            // Mdx does not match XQE metamodel AST.
            if (maMetadataQuery.getMunQuery() != null
                && maMetadataQuery.getMunQuery().equals("logical"))
            {
                this.traceNodeCondition(false, "The MAMetadataQuery requires MDX.", trace);
                return false;
            }

            // if it's a member query, make sure start at ref is a dimension or hierarchy.
            MAMetadataItem metaItem = maMetadataQuery.getReferencedMetaItem();
            // The measures dimension is rejected here, so member restrictions are built only for
            // other dimensions and hierarchies.
            if (metaItem.isMeasuresDimension())
            {
                this.traceNodeCondition(false, "Not a member query.", trace);
                return false;
            }
            // A calculation or query item as the start_at reference cannot be browsed as a member
            // tree.
            if ((metaItem.getMetadata() instanceof ICalculation)
                || (metaItem.getMetadata() instanceof IQueryItem))
            {
                this.traceNodeCondition(false, "The start_at ref is not valid for a member query",
                    trace);
                return false;
            }

            // An existing XMAGENERATEMEMBERRESPONSE descendant means the run tree is already
            // generated, so the transformation does not apply to the same collection again.
            if (!memberCollection.getDescendantsOfCategory(XNodeTypeEnum.XMAGENERATEMEMBERRESPONSE, false).isEmpty())
            {
                this.traceNodeCondition(false, "The run tree is already generated.", trace);
                return false;
            }

            this.traceNodeCondition(true,
                "The MAMetadataQuery is a member query. Need to generate XMAMemberMetadata.", trace);
            return true;
        }
        else
        {
            this.traceNodeCondition(false, "The MACollection is not a member MACollection.", trace);
            return false;
        }
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // build the restriction
        MetadataRestriction maRestriction = new MetadataRestriction();
        // Dispatches to the subclass override, which extends the common restriction built below.
        this.buildRestriction(node, environment, maRestriction);

        // Add the metadata response node to the ast
        MetadataHelper.addMemberResponse(node, environment, maRestriction);
    }

    public void buildRestriction(IXQEQueryNode node, PlanningEnvironment environment,
        MetadataRestriction restriction)
    {
        // Get the metadata query object.
        MAMetadataQuery maMetadataQuery = ((MASimpleNode) node).getMAMetadataQuery();

        if (maMetadataQuery == null)
        {
            // Checked before any other work, because every later step reads from the metadata
            // query.
            node.throwInternalError(SetRestrictionsForMAQuery.METADATQUERY_NULL);
        }

        // Get the model data source
        IModelDataSource modelDataSource = environment.getMADataSource();

        // set the cubeUniqueName and catelog name.
        restriction.add(RestrictionType.CUBE, modelDataSource.getCube().getUniqueName());
        // The catalog is optional, while the cube's unique name is always added.
        if (modelDataSource.getCatalog() != null)
        {
            restriction.add(RestrictionType.CATALOG, modelDataSource.getCatalog().getUniqueName());
        }

        // set the locale restrictions
        ExecutionEnvironment execEnv = environment.getExecutionEnvironment();
        // Locales come from the metadata properties of the runtime data source matched by the
        // model data source name, not from the model itself.
        IDataSource dataSource = execEnv.getDataSourceByModelName(modelDataSource.getName());
        Map<String, Object> metadataProperties = dataSource.getMetadataProperties();
        Set<String> projectLocales = (Set<String>) metadataProperties.get("project_locales");
        if (projectLocales != null && !projectLocales.isEmpty())
        {
            // The locale set is copied into a list before it is stored, and an absent or empty set
            // adds no PROJECT_LOCALES entry.
            List<String> locales = new ArrayList(projectLocales);
            restriction.add(RestrictionType.PROJECT_LOCALES, locales);
        }

        // set the aliases
        IAlias alias = modelDataSource.getAlias();
        if (alias != null)
        {
            List<IAliasEntry> aliasentries = alias.getAliasEntries();
            if (!aliasentries.isEmpty())
            {
                // Duplicate keys are merged by joining their values with ";", and the
                // LinkedHashMap keeps first-seen key order. For example, entries (k,a), (k,b),
                // (j,c) give {k="a;b", j="c"}.
                Map<String, String> aliasTable = new LinkedHashMap();
                for (IAliasEntry aliasEntry : aliasentries)
                {
                    String key = aliasEntry.getKey();
                    String value = aliasEntry.getValue();
                    if (aliasTable.containsKey(key))
                    {
                        value = aliasTable.get(key) + ";" + value;
                    }
                    aliasTable.put(key, value);
                }
                // Only added when the alias has at least one entry.
                restriction.add(RestrictionType.ALIASES, aliasTable);
            }
        }

        // set the key date restrictions

        MAMetadataItem maItem = maMetadataQuery.getReferencedMetaItem();
        String keyDate = maItem.getKeyDate();
        // VALID_FROM and VALID_TO are added only together with a key date, and each only when it
        // is present.
        if (keyDate != null)
        {
            restriction.add(RestrictionType.KEY_DATE, keyDate);

            DateValue validFrom = maItem.getValidFromDate();
            if (validFrom != null)
            {
                restriction.add(RestrictionType.VALID_FROM, validFrom);
            }
            DateValue validTo = maItem.getValidTo();
            if (validTo != null)
            {
                restriction.add(RestrictionType.VALID_TO, validTo);
            }
        }

        // Defaults mean start at the first result with no size limit.
        int from = 0; // default from
        int size = Integer.MAX_VALUE; // default size

        // find ResultStart, amd ResultCount, they can be null
        String fromValue = (String) maMetadataQuery.getPropertyValue("ResultStart");
        if (fromValue != null)
        {
            from = (Integer.valueOf(fromValue)).intValue();
        }
        String sizeValue = (String) maMetadataQuery.getPropertyValue("ResultCount");
        // An absent ResultCount or a ResultCount of "0" both mean unlimited. For example, "0"
        // gives Integer.MAX_VALUE, while "25" gives 25.
        if ((sizeValue == null) || (Integer.valueOf(sizeValue).intValue() == 0))
        {
            size = Integer.MAX_VALUE;
        }
        else
        {
            size = (Integer.valueOf(sizeValue)).intValue();
        }

        // set the from and size in the restriction
        restriction.add(RestrictionType.FROM, from);
        // FROM and SIZE are always added, so subclasses can rely on SIZE being present when they
        // call replace on it.
        restriction.add(RestrictionType.SIZE, size);

        // Get the scope restriction applicable for SAP & ESSBASE
        int depth = 0;
        String depthValue = (String) maMetadataQuery.getPropertyValue("Depth");
        // SCOPE is added only for a non-empty, non-zero Depth. For example, "2" adds SCOPE 2,
        // while "0" or "" adds nothing.
        if ((depthValue != null) && (!depthValue.isEmpty())
            && ((Integer.valueOf(depthValue).intValue()) != 0))
        {
            depth = (Integer.valueOf(depthValue)).intValue();
            restriction.add(RestrictionType.SCOPE, depth);
        }
    }

}

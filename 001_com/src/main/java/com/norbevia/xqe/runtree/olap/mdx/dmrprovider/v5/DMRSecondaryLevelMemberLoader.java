/*
 * For members already loaded on a primary DMR level, loads the members of the secondary levels
 * that the level exposes as dynamic properties, and sets each secondary member as a property of
 * its primary member. load lists the non-root levels from the top of the hierarchy down to the
 * primary level, adds them as query columns and runs an inner query. That query's
 * loadDynamicProperty appends key and, where needed, caption columns for each dynamic property's
 * level chain, and its generateFilters limits rows to existing primary members. The row handler
 * finds the existing primary member from the leading columns, then finds or creates each secondary
 * member path from the following columns. The inner query holds parallel lists, indexed per
 * dynamic property, that must match the column order the handler reads.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.LoadDMRCubeSingleV5Query;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.IOrderedMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DMRSecondaryLevelMemberLoader
{
    /**
     * The level whose existing members receive the secondary-member properties.
     */
    private DMRLevel primaryDMRLevel;
    /**
     * Holds the levels from the first level below the root down to the primary level, top-down.
     * Entry j matches row column j in getExistingPrimaryMember.
     */
    private List<DMRLevel> primaryDMRLevels = new ArrayList<DMRLevel>();


    /**
     * Prefix for generated data item names, numbered from the query's counter, for example
     * dynamic0 and dynamic1.
     */
    private static final String DYNAMIC = "dynamic";

    public DMRSecondaryLevelMemberLoader(DMRLevel levelToLoad)
    {
        this.primaryDMRLevel = levelToLoad;
    }

    /**
     * Walks from the root member down one child per non-root level to the primary level, reusing a
     * child found by the lookup or creating one with the default business key as both name and
     * key. It returns the member at the primary level, or null when the primary level is itself
     * the root level and the loop adds no levels.
     */
    public IMember generateDummyMember()
    {
        // The root member is taken as the first member of level 0 of the primary level's
        // hierarchy.
        IMemberCubics root = (IMemberCubics)this.primaryDMRLevel.getHierarchy().getLevel(0).getMembers().get(0);
        for (DMRLevel aLevel = this.primaryDMRLevel; aLevel != null && !aLevel.isRootLevel(); aLevel = (DMRLevel)aLevel.getPreviousLevel())
        {
            this.primaryDMRLevels.add(aLevel);
        }
        Collections.reverse(this.primaryDMRLevels);
        IMemberCubics currentParent = root;
        IMemberCubics currentMember = null;
        for (DMRLevel currentLevel : this.primaryDMRLevels)
        {
            Value businessKey = DMRMember.DEFAULT_BUSINESSKEY;
            Value memberName = DMRMember.DEFAULT_BUSINESSKEY;
            currentMember = (IMemberCubics)currentParent.searchChildrenOrderedMap("");
            if (currentMember == null)
            {
                currentMember = new DMRMember(memberName, (Value)businessKey.copy(), currentLevel);
                currentParent.addMemberToChildrenOrderedMap(currentMember);
                // Only parents that are IDMRMember get the business-key map entry. The root may
                // not be one, but every created member still gets its parent link.
                if (currentParent instanceof IDMRMember)
                {
                    ((IDMRMember)currentParent).addChildToBusinessKeyMap((IDMRMember)currentMember);
                }
                currentMember.setParentMember(currentParent);
            }
            currentParent = currentMember;
        }
        return (DMRMember)currentMember;
    }

    public void load()
    {
        DMRSecondaryMemberLoadQuery query = new DMRSecondaryMemberLoadQuery();
        // Collect the levels from the primary level up to (excluding) the root level, then order them top-down
        for (DMRLevel currentLevel = this.primaryDMRLevel; currentLevel != null && !currentLevel.isRootLevel(); currentLevel = (DMRLevel)currentLevel.getPreviousLevel())
        {
            this.primaryDMRLevels.add(currentLevel);
        }
        Collections.reverse(this.primaryDMRLevels);
        for(ILevel lvl : this.primaryDMRLevels)
        {
            query.addColumn(lvl);
        }
        // Need to provide the start from property building for returned data
        query.dynamicStarting = this.primaryDMRLevels.size();
        V5ProviderQueryResult v5Result = query.execute(null);
        RSAPIQueryResult result = v5Result.getRSAPIQueryResult();
        try
        {
            MembersResultHandler resultHandler = new MembersResultHandler(query);
            result.iterateResult(resultHandler);
        }
        finally
        {
            // The RSAPI result is released in finally, so it is freed even if row handling throws.
            result.release();
            v5Result = null;
        }
    }

    /**
     * Inner query over the primary level's cube. It records, per dynamic property, the columns it
     * adds, so the handler can decode rows in the same order.
     */
    private final class DMRSecondaryMemberLoadQuery extends V5QueryOverTabularStream
    {
        /**
         * Root of the primary level's hierarchy, where the handler starts each primary-member
         * lookup.
         */
        private IMemberCubics rootMember;
        private int dynamicStarting = 0;
        /**
         * dynamicProps, dynamicLevelGroups and roots grow together, one entry per dynamic
         * property. Index i in each describes the same property.
         */
        private List<String> dynamicProps = new ArrayList<String>();
        private List<List<DMRLevel>> dynamicLevelGroups = new ArrayList<List<DMRLevel>>();
        private List<IMemberCubics> roots = new ArrayList<IMemberCubics>();

        /**
         * Counter shared across all properties so generated data item names never repeat within
         * the query.
         */
        private int columnIdx = 0;


        private DMRSecondaryMemberLoadQuery()
        {
            super((DMRCube)DMRSecondaryLevelMemberLoader.this.primaryDMRLevel.getDimension().getCube(),
                DMRUtilities.SubqueryType.LOAD_LEVELS, "LoadSecondaryLevels_" + DMRUtilities.getMetadataNameForLog(DMRSecondaryLevelMemberLoader.this.primaryDMRLevel), DMRUtilities.SubqueryType.LOAD_LEVELS.toString());
            rootMember = getRootMember(DMRSecondaryLevelMemberLoader.this.primaryDMRLevel);
        }

        private IMemberCubics getRootMember(DMRLevel lvl)
        {
            return (IMemberCubics)(lvl).getHierarchy().getLevel(0).getMembers().get(0);
        }

        @Override
        protected boolean needLoadCaption(DMRLevel level)
        {
            // Captions are not requested for the primary levels.
            return false;
        }


        /**
         * For any level other than the primary one, nothing is added and true is returned. For the
         * primary level, each member property that wraps a secondary level adds key columns, and
         * caption columns where needed, for that level's whole chain below the root, and records
         * the property name, the level group and the secondary hierarchy's root. Other properties
         * are skipped.
         */
        @Override
        protected boolean loadDynamicProperty(XQENodeFactory nodeFactory, DMRLevel level, IXQEQueryNode selection, IXQEQueryNode groupBody)
        {
            if(!level.equals(DMRSecondaryLevelMemberLoader.this.primaryDMRLevel))
                return true;

            List<IProperty> props = DMRSecondaryLevelMemberLoader.this.primaryDMRLevel.getFMLevel().getMemberProperties();
            for(IProperty p: props)
            {
                if(!(p instanceof LevelWrapper.DynamicPropertyWrapper))
                    continue;
                ILevel secondaryLevel = ((LevelWrapper.DynamicPropertyWrapper)p).getWrappedLevel();

                // As for the primary level, every level from the top of the hierarchy
                // down to the secondary level is added to the query.

                dynamicProps.add(p.getUniqueName());
                List<DMRLevel> lvlGrp = new ArrayList<DMRLevel>();
                dynamicLevelGroups.add(lvlGrp);

                ArrayList<ILevel> levels = new ArrayList<ILevel>();
                // The walk stops at the first root level, so the group holds only non-root levels,
                // ordered top-down after the reverse.
                for (ILevel currentLevel = secondaryLevel; !currentLevel.isRootLevel();currentLevel = currentLevel.getPreviousLevel())
                {
                    levels.add(currentLevel);
                }
                Collections.reverse(levels);
                IMemberCubics rt = null;
                for(ILevel lvl : levels)
                {
                    DMRLevel dmrLevel = (DMRLevel)cube.getWrapper(lvl);
                    lvlGrp.add(dmrLevel);
                    addDataItem(nodeFactory, dmrLevel, selection, groupBody, dmrLevel.getQueryItemExpressionForKey());
                    // A caption column follows its key column only for levels that need one;
                    // getSecondaryMember advances through the row in the same key-then-caption
                    // order.
                    if (dmrLevel.needCaptionWhenLoadMembers())
                    {
                        addDataItem(nodeFactory, dmrLevel, selection, groupBody, dmrLevel.getQueryItemExpressionForCaption());
                    }
                    // The root is taken from the topmost level of the group, and all later
                    // secondary lookups for this property start from it.
                    if(rt == null)
                    {
                        rt = getRootMember(dmrLevel);
                    }
                }
                roots.add(rt);
            }
            return true;
        }

        /**
         * Adds a data item named with the next counter value, aggregated as minimum and flagged
         * for lookup, and holding an expression with the given text. A matching data item
         * reference is added to the group body, so each added column also becomes a grouping key.
         */
        private void addDataItem(XQENodeFactory nodeFactory, DMRLevel level, IXQEQueryNode selection, IXQEQueryNode groupBody, String sExpr)
        {
            IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setPropertyValue("aggregate", "minimum");
            String dataItemName = DYNAMIC + columnIdx++;
            dataItem.setPropertyValue("name", dataItemName);
            selection.addChild(dataItem);
            //Construct Group Body
            IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItemName);
            groupBody.addChild(dataItemRef);

            IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            expression.setPropertyValue("expression", sExpr);

            // Apply the level's metadata context to the expression, if it has one
            MetadataContext c = level.getMetadataContext();
            if (c != null)
            {
                expression.setPropertyValue("metadataContext", c);
            }

            dataItem.addChild(expression);
            dataItem.setPropertyValue("lookup", Boolean.TRUE);
        }

        @Override
        protected void generateFilters(IXQEQueryNode query, PlanningEnvironment planningEnv, XQENodeFactory nodeFactory)
        {
            IXQEQueryNode filterExpr = null;
            // Restrict the query to the members already loaded on the primary level, unless there are too many
            IOrderedMap<IMember> existMembers = DMRSecondaryLevelMemberLoader.this.primaryDMRLevel.getMembersNoBlock();
            int maxMmembersAllowed = ((DMRCube)DMRSecondaryLevelMemberLoader.this.primaryDMRLevel.getDimension().getCube()).getMaxMembersInSubQueryDetailFilter();
            // With a limit of 500 and 800 loaded members, the query runs with no filter and only a
            // log line. The handler then drops rows whose primary path matches no loaded member.
            if(existMembers.size() > maxMmembersAllowed)
            {
                LoadDMRCubeSingleV5Query.logSingleLoading(DMRSecondaryLevelMemberLoader.this.primaryDMRLevel.getName(), " 's members are not added when loading secondary memebrs because the size exceeds ", Integer.toString(maxMmembersAllowed));
                return;
            }              
            filterExpr = DMRUtilities.createINExpressionForMembers(planningEnv, existMembers.toArrayList());
            // If no IN expression can be built from the members, the query is left without a
            // detail filter.
            if (filterExpr != null)
            {
                V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                detailFilter.setPostAutoAggregation(false);
                detailFilter.addChild(filterExpr);
                query.addChild(detailFilter);
            }
        }
    }

    /**
     * Processes result rows in one pass: both re-run callbacks return false.
     */
    private final class MembersResultHandler implements RSAPIRowCallback
    {
        private DMRSecondaryMemberLoadQuery loadQuery;

        private MembersResultHandler(DMRSecondaryMemberLoadQuery query)
        {
            this.loadQuery = query;
        }

        @Override
        public boolean reRun()
        {
            return false;
        }

        @Override
        public boolean needReIterateRows()
        {
            return false;
        }

        @Override
        public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIds)
        {
            DMRMember primaryMember = getExistingPrimaryMember(row, formatIds);
            // Rows whose primary-level keys don't lead to an already loaded member are ignored; no
            // primary members are created here.
            if(primaryMember == null)
            {
                return;
            }

            // Each dynamic prop reads its columns after the primary level columns and
            // sets the resulting secondary member as a property of the primary member,
            // keyed by the prop's unique name.
            int[] starting = new int[]{this.loadQuery.dynamicStarting};
            for(int i = 0; i < this.loadQuery.dynamicProps.size(); i++)
            {
                DMRMember secondaryMember = getSecondaryMember(starting, row, formatIds, this.loadQuery.dynamicLevelGroups.get(i), this.loadQuery.roots.get(i));
                // A secondary member is null only when the property's level group is empty, in
                // which case no property is set.
                if(secondaryMember != null)
                {
                    primaryMember.setProperty(this.loadQuery.dynamicProps.get(i), secondaryMember);
                }
            }
        }

        /**
         * Turns a raw key column into a business key and fills rtName[0] with the name used to
         * look up children. A null value becomes a copy of the default business key. The level's
         * format id, if set, overrides the value's. An invalid format falls back to the result
         * column's format. The key may be replaced by the converted key returned by the
         * conversion. For a MemberRSAPIValue, the name is instead derived from its own business
         * key value.
         */
        private Value normalizeBKValue(Value value, FormatId idModel, FormatId idResult, String[] rtName)
        {
            if(value == null)
                value = (Value)DMRMember.DEFAULT_BUSINESSKEY.copy();

            if(idModel != null)
                value.setFormatId(idModel);

            if ( value.getFormatId() == FormatId.INVALID_FORMAT_FID )
                value.setFormatId(idResult);

            Value[] rtBusinessKey = new Value[]{null};
            rtName[0] = DMRMember.convertBusinessKeyToDMRMemberName(value, rtBusinessKey);
            if(rtBusinessKey[0] != null)
            {
                value = rtBusinessKey[0];
            }
            // For member values, the name is derived from their business key
            if(value instanceof MemberRSAPIValue)
            {
                rtName[0] = DMRMember.convertBusinessKeyToDMRMemberName(((MemberRSAPIValue)value).getBusinessKeyValue(), null);
            }
            return value;
        }

        /**
         * Descends from the root member one child per primary level, using the normalized name of
         * column j. It returns null at the first missing child and never creates members.
         */
        private DMRMember getExistingPrimaryMember(RSAPIRow row, FormatId[] formatIds)
        {
            IMemberCubics currentParent = this.loadQuery.rootMember;
            IMemberCubics currentMember = null;
            
            for (int j = 0; j < DMRSecondaryLevelMemberLoader.this.primaryDMRLevels.size(); j++)
            {
                String memberNameKey[] = new String[]{null};
                normalizeBKValue((Value)row.getColumn(j),
                        DMRSecondaryLevelMemberLoader.this.primaryDMRLevels.get(j).getBusinessKeyFormatId(), formatIds[j], memberNameKey);
                currentMember = (IMemberCubics)currentParent.searchChildrenOrderedMap(memberNameKey[0]);
                if(currentMember == null)
                {
                    return null;
                }
                currentParent = currentMember;
            }
            return (DMRMember)currentMember;
        }

        /**
         * Follows or builds the member chain for one dynamic property, starting at the given root
         * and reading columns from st[0] onward. For two levels where only the second needs a
         * caption and st[0] is 3, it reads keys at 3 and 4 and the caption at 5, and leaves st[0]
         * at 6.
         */
        private DMRMember getSecondaryMember(int[] st, RSAPIRow row, FormatId[] formatIds, List<DMRLevel> lvls, IMemberCubics rt)
        {

            IMemberCubics currentParent = rt;
            IMemberCubics currentMember = null;
            for (int j = 0; j < lvls.size(); j++)
            {
                DMRLevel currentLevel = lvls.get(j);
                String memberNameKey[] = new String[]{null};
                Value businessKey = normalizeBKValue((Value)row.getColumn(st[0]),
                        currentLevel.getBusinessKeyFormatId(), formatIds[st[0]], memberNameKey);
                st[0]++;
                Value memberName = null;

                if (currentLevel.needCaptionWhenLoadMembers())
                {
                     // The caption takes the level's caption format when set, and falls back to
                     // the result column's format only if it is still invalid.
                     memberName = (Value)row.getColumn(st[0]);
                     FormatId captionId = currentLevel.getCaptionFormatId();
                     if ( captionId != null )
                        memberName.setFormatId(captionId);
                     if ( memberName.getFormatId() == FormatId.INVALID_FORMAT_FID )
                        memberName.setFormatId(formatIds[st[0]]);
                     st[0]++;
                }
                else
                {
                    // Without a caption column, the member name is a copy of the business key
                    // carrying the same format.
                    memberName = (Value)businessKey.copy();
                    memberName.setFormatId(businessKey.getFormatId());
                }
                // Lookup uses the normalized key name, not the caption, so a member created for an
                // earlier row is reused.
                currentMember = (IMemberCubics)currentParent.searchChildrenOrderedMap(memberNameKey[0]);
                if (currentMember == null)
                {
                    memberName = (Value)memberName.copy();

                    currentMember = new DMRMember(memberName, (Value)businessKey.copy(), currentLevel);
                    currentParent.addMemberToChildrenOrderedMap(currentMember);

                    if (currentParent instanceof IDMRMember)
                    {
                        ((IDMRMember)currentParent).addChildToBusinessKeyMap((IDMRMember)currentMember);
                    }
                    currentMember.setParentMember(currentParent);
                }
                currentParent = currentMember;
            }
            return (DMRMember)currentMember;
        }
    }
}

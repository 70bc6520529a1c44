package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLookupTableQueryItem;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaRule;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a query to be executed to obtain the security information (i.e. to obtain the security lookup values).
 *
 */
public class SecurityLookupQuery
{
    /**
     * Keyed by level name; items with no level reference are grouped under the empty string, which
     * is the key getKeys reads for parent-child hierarchies.
     */
    private final HashMap<String, SecurityLookupQueryItem> queryItems = new HashMap<String, SecurityLookupQueryItem>();
    private final ArrayList<ROLAPLevel> orderedLevelSequence = new ArrayList<ROLAPLevel>();
    /**
     * Maps each distinct query item reference to its column position, assigned in first-seen
     * order, so it matches the order of mDataItemDefs and of the value arrays passed to getKeys
     * and findLevel.
     */
    private final HashMapObjectInt<String> queryItemsColumns = new HashMapObjectInt<String>();
    private final String filter;
    private final ROLAPMetaRule.Scope mScope;
    /**
     * For each level, the columns that identify it and no level above it; only filled for non
     * parent-child hierarchies.
     */
    private final HashMap<ROLAPLevel, BitSet> mLevelMainKeyColumn = new HashMap<ROLAPLevel, BitSet>();
    private final ArrayList<String[]> mDataItemDefs = new ArrayList<String[]>();

    private ROLAPHierarchy mHier;

    /**
     * Creates a new {@code SecurityLookupQuery}
     * @param hier {@link ROLAPHierarchy} the hierarchy for which the query is built
     * @param lookupTableQueryItems a list of {@link ROLAPMetaLookupTableQueryItem}, each of which represent a query
     * item to be used/required in the lookup query based on the model definition
     * @param lookupFilterExp a {@link String} representation of the filter expression based on the model definition
     * @param scope {@link ROLAPMetaRule.Scope} the scope of the query
     */
    public SecurityLookupQuery(ROLAPHierarchy hier, List<ROLAPMetaLookupTableQueryItem> lookupTableQueryItems,
                               String lookupFilterExp, ROLAPMetaRule.Scope scope)
    {
        mHier = hier;
        // Must run after mHier is set, because it queries the hierarchy for parent-child status
        // and levels.
        processQueryItems(lookupTableQueryItems);
        this.filter = lookupFilterExp;
        this.mScope = scope;
    }

    /**
     * Groups query items by level, assigns one column per distinct reference, and for non
     * parent-child hierarchies works out each level's identifying columns.
     */
    private void processQueryItems(List<ROLAPMetaLookupTableQueryItem> lookupTableQueryItems)
    {
        for (ROLAPMetaLookupTableQueryItem queryItem : lookupTableQueryItems)
        {
            String levelRef = queryItem.getLevelRef();
            if (levelRef == null)
            {
                levelRef = "";
            }

            SecurityLookupQueryItem qi = queryItems.get(levelRef);
            if (qi == null)
            {
                qi = new SecurityLookupQueryItem(levelRef);
                queryItems.put(levelRef, qi);
            }

            qi.add(queryItem.getQueryItemRef());

            // A reference shared by several levels gets one column only; later levels reuse the
            // first position.
            if (!queryItemsColumns.containsKey(queryItem.getQueryItemRef()))
            {
                queryItemsColumns.put(queryItem.getQueryItemRef(), queryItemsColumns.size());
                mDataItemDefs.add(new String[] { queryItem.getQueryItemRef(), queryItem.getQueryItemRef(), "ascending" });
            }
        }

        // The following code for non parent-child hierarchies is used
        // to identify, for each level, the columns from the lookup
        // table which uniquely identify such level. This
        // distinction is important for reference range security
        // specs because there are more than 1 columns identifying a
        // particular level from the hierarchy (for example: continent
        // and sales territories columns for country members).
        if (!mHier.isParentChild())
        {
            HashMap<ROLAPLevel, BitSet> levelBitMasks = new HashMap<ROLAPLevel, BitSet>();
            for (SecurityLookupQueryItem queryItem : queryItems.values())
            {
                BitSet columnPositions = new BitSet();
                ArrayList<String> queryItemParts = queryItem.getKeyQueryItems();

                for (String queryItemPart : queryItemParts)
                {
                    int pos = queryItemsColumns.get(queryItemPart);
                    columnPositions.set(pos);
                }

                // find where to insert this new level based on its index, leaf levels to be first in the list
                ROLAPLevel level = (ROLAPLevel) mHier.getLevel(queryItem.getLevelRef());
                levelBitMasks.put(level, columnPositions);

                // Inserts before the first stored level with a smaller index, keeping the list
                // sorted by descending index so the deepest level comes first and the root comes
                // last.
                int i = 0;
                for (ROLAPLevel storedLevel : orderedLevelSequence)
                {
                    if (storedLevel.getIndex() < level.getIndex())
                    {
                        break;
                    }

                    i++;
                }
                orderedLevelSequence.add(i, level);
            }

            // initialize mLevelMainKeyColumn
            for (int i = 0; i < orderedLevelSequence.size(); i++)
            {
                ROLAPLevel level = orderedLevelSequence.get(i);
                // The copy matters because levelBitMasks is still needed unchanged for the
                // following levels.
                BitSet levelBitMask = (BitSet) levelBitMasks.get(level).clone();
                for (int j = i + 1; j < orderedLevelSequence.size(); j++)
                {
                    ROLAPLevel parentLevel = orderedLevelSequence.get(j);
                    levelBitMask.andNot(levelBitMasks.get(parentLevel));
                }

                // If a level has no column of its own, findLevel could never choose it, so the
                // model is rejected here.
                if (levelBitMask.isEmpty())
                {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_CannotFindIdentColumnForLevel, level.getName());
                }

                mLevelMainKeyColumn.put(level, levelBitMask);
            }
        }
    }

    /**
     * Get the query items
     * @return HashMap<String, SecurityLookupQueryItem>
     */
    public HashMap<String, SecurityLookupQueryItem> getQueryItems()
    {
        return queryItems;
    }

    /**
     * Get the filter expression
     * @return the filter expression
     */
    public String getFilterExpression()
    {
        return filter;
    }

    /**
     * Get the scope
     * @return ROLAPMetaRule.Scope
     */
    public ROLAPMetaRule.Scope getScope()
    {
        return mScope;
    }

    /**
     * Each entry is {item reference, item reference, "ascending"}, in column order; the list is
     * returned without copying.
     */
    public ArrayList<String[]> getDataItemDefs()
    {
        return mDataItemDefs;
    }

    /**
     * Given a level and a list of values, identifies the columns and their corresponding security
     * lookup values that should be the basis for this level. This information is to be used when
     * matching secured members.
     *
     * @param level {@link ILevel} level associated to the group of values
     * @param values {@link IValue}[] the security lookup values to be used for matching purposes
     * @return {@link IValue}[] the lookup values that should be used as keys
     */
    public IValue[] getKeys(ILevel level, IValue[] values)
    {
        // An empty values array counts as all null.
        boolean allNull = true;
        for (int i = 0; i < values.length; i++)
        {
            if (!values[i].isNull())
            {
                allNull = false;
                break;
            }
        }

        // Returns null when the hierarchy has no All level, otherwise an empty key array meaning
        // the All member.
        if (allNull)
        {
            // All members use null members as their identifiers. we will use the All level
            Level l = (Level) mHier.getLevel(0);
            if (!l.isAllLevel())
            {
                return null;
            }
            else
            {
                return new IValue[0];
            }
        }

        ArrayList<IValue> keyValues = new ArrayList<IValue>();
        if (mHier.isParentChild())
        {
            SecurityLookupQueryItem qi = queryItems.get("");

            for (String keyItem : qi.getKeyQueryItems())
            {
                // The values are copied so the returned keys do not share objects with the
                // caller's row.
                keyValues.add((IValue) values[queryItemsColumns.get(keyItem)].copy());
            }
        }
        else
        {
            // Assumes the level was named in the lookup items; a level with no entry fails here.
            SecurityLookupQueryItem qi = queryItems.get(level.getName());

            for (String keyItem : qi.getKeyQueryItems())
            {
                keyValues.add((IValue) values[queryItemsColumns.get(keyItem)].copy());
            }
        }

        return keyValues.toArray(new IValue[keyValues.size()]);
    }

    /**
     * Given a value from the lookup query, find the level that must be used for keys asscociated
     * with this value
     *
     * @param values {@link IValue}[] values for the lookup to be checked
     * @return {@link ILevel} level to be used
     */
    public ILevel findLevel(IValue[] values)
    {
        if (mHier.isParentChild())
        {
            return null;
        }

        // Bit i is set when column i is non-null, in the same positions as queryItemsColumns.
        BitSet columnValues = new BitSet();
        for (int i = 0; i < values.length; i++)
        {
            IValue val = values[i];
            if (!val.isNull())
            {
                columnValues.set(i);
            }
        }

        if (columnValues.isEmpty())
        {
            // this can be a secured null member so returns the All level
            Level l = (Level) mHier.getLevel(0);
            if (!l.isAllLevel())
            {
                return null;
            }
            else
            {
                return l;
            }
        }

        ROLAPLevel foundLevel = null;
        // Deepest levels are checked first, so a row is assigned to the lowest level whose own
        // columns hold a value. Returns null if none match.
        for (ROLAPLevel level : orderedLevelSequence)
        {
            BitSet mask = (BitSet) mLevelMainKeyColumn.get(level).clone();
            mask.and(columnValues);

            if (!mask.isEmpty())
            {
                foundLevel = level;
                break;
            }
        }

        return foundLevel;
    }
}

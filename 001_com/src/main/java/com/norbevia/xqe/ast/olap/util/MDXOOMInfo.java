package com.norbevia.xqe.ast.olap.util;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The utility class to provide a common operations for OOM within MDX.
 * 
 * The main computation based on a number.  If the order of magnitude is given, we need to
 * transform it to a number and do the computation first.  After done, we need to compute
 * the order of magnitude based on the number answer.  This is the pattern behind the scene
 * for all OOM computation.
 *
 */
public final class MDXOOMInfo
{
    protected static final int NUMBER_TEN = 10;

    protected final double numberOfMembers;
    protected final Map<ILevel, Double> numberOfMembersPerLevel;

    /**
     * The order of magnitude for this set
     * @return Double the order of magnitude for this set
     */
    public Double getOOM()
    {
        // A member count of 0, the unknown case, gives negative infinity here.
        return getOOMFromNumber(numberOfMembers);
    }

    /**
     * The map to keep the number of members for each level.
     * @return Map. key is {@link com.norbevia.xqe.metadata.ILevel ILevel}; value is Double.
     * This map will be null if there is unknow levels in this set.
     */
    public Map<ILevel, Double> getNumberOfMembersPerLevel()
    {
        return numberOfMembersPerLevel;
    }

    protected MDXOOMInfo(double n, Map<ILevel, Double> mp)
    {
        numberOfMembers = n;
        numberOfMembersPerLevel = mp;
    }

    /**
     * Unknown order of magnitude.
     * @return MDXOOMInfo unknown
     */
    public static MDXOOMInfo unkownOOM()
    {
        // A member count of 0 marks the set as unknown, and the set operations below treat it as
        // empty.
        return new MDXOOMInfo(0, null);
    }

    /**
     * One member from a level
     * @param lvl ILevel
     * @return MDXOOMInfo
     */
    public static MDXOOMInfo oneMemberFromLevel(ILevel lvl)
    {
        // A null level leaves the per-level map null, which marks the levels as unknown.
        Map<ILevel, Double> mp = null;
        if (lvl != null)
        {
            mp = new HashMap<ILevel, Double>();
            mp.put(lvl, 1.0);
        }
        return new MDXOOMInfo(1.0, mp);
    }

    /**
     * Factory method to generate the OOM info.
     * @param n double, the number of members for this set
     * @param mp Map, key is ILevel, value is Double. The number of members per level
     * @return MDXOOMInfo
     */
    public static MDXOOMInfo createOOMInfo(double n, Map<ILevel, Double> mp)
    {
        return new MDXOOMInfo(n, mp);
    }

    /**
     * This is a special OOM paradigm in order to support
     * for example [Customer].Members * [manufacturer].MEMBERS
     * where we only have level [customer] and level [manufacturer]
     * available from the context.
     * Here we need to avoid double count of the customer/manufacturer levels
     * and "Cross Product" the sets.
     *
     * @param oom1 MDXOOMInfo
     * @param oom2 MDXOOMInfo
     * @param isGenerate boolean. If this is true, we need to generate the
     * "numberOfMembersPerLevel".
     * @return MDXOOMInfo
     */
    public static MDXOOMInfo crossjoinSet(MDXOOMInfo oom1, MDXOOMInfo oom2, boolean isGenerate)
    {
        // check if the first set is empty
        if (Double.compare(oom1.numberOfMembers, 0) == 0)
            return oom2;

        // check if the second set is empty
        if (Double.compare(oom2.numberOfMembers, 0) == 0)
            return oom1;

        // get the number of members for the crossjoin set
        double n = oom1.numberOfMembers * oom2.numberOfMembers;
        // The per-level map is only built from oom2; oom1 contributes just its total as a
        // multiplier.
        Map<ILevel, Double> mp = null;

        if (isGenerate && oom2.numberOfMembersPerLevel != null)
        {
            mp = new HashMap<ILevel, Double>();
            for (Map.Entry<ILevel, Double> e : oom2.numberOfMembersPerLevel.entrySet())
            {
                // Each level count of oom2 is scaled by the size of oom1, e.g. 3 customers times 5
                // manufacturer members gives 15 for the manufacturer level.
                mp.put(e.getKey(), oom1.numberOfMembers * e.getValue());
            }
        }

        return new MDXOOMInfo(n, mp);
    }

    /**
     * This is a special OOM paradigm in order to support
     * for example YearsMember + Q1Member + Dec
     * where we only have level [Years] and level [Months] and level [Quarters]
     * available from the context.
     * Here we need to avoid add the year,quarter, month members from different levels
     * and generate a summary set for the numberOfMembers and numberOfMembersPerLevels
     * from the given two sets.
     * Essentially it is the union of two sets.
     *
     * This could be used for the UNION(set1, set2) set operation as well.
     *
     * @param oom1 MDXOOMInfo
     * @param oom2 MDXOOMInfo
     * @return MDXOOMInfo
     */
    public static MDXOOMInfo unionSet(MDXOOMInfo oom1, MDXOOMInfo oom2)
    {
        // check if the first set is empty
        if (Double.compare(oom1.numberOfMembers, 0) == 0)
            return oom2;

        // check if the second set is empty
        if (Double.compare(oom2.numberOfMembers, 0) == 0)
            return oom1;

        // get the number of members for the union set
        double n = oom1.numberOfMembers + oom2.numberOfMembers;
        // The result map stays null only when both inputs have null maps; one known side is enough
        // to build it.
        Map<ILevel, Double> mp = null;

        if (oom1.numberOfMembersPerLevel != null)
        {
            mp = new HashMap<ILevel, Double>();
            for (Map.Entry<ILevel, Double> e : oom1.numberOfMembersPerLevel.entrySet())
            {
                double nl = e.getValue();

                // Counts for a level found in both sets are added, e.g. 2 months plus 1 month
                // gives 3 for that level.
                if (mp.containsKey(e.getKey()))
                    nl += mp.get(e.getKey());

                mp.put(e.getKey(), nl);
            }
        }

        if (oom2.numberOfMembersPerLevel != null)
        {
            if (mp == null)
                mp = new HashMap<ILevel, Double>();

            for (Map.Entry<ILevel, Double> e : oom2.numberOfMembersPerLevel.entrySet())
            {
                double nl = e.getValue();

                if (mp.containsKey(e.getKey()))
                    nl += mp.get(e.getKey());

                mp.put(e.getKey(), nl);
            }
        }

        return new MDXOOMInfo(n, mp);
    }

    // Because the basic computation was designed based on number,
    // only when we talk about order of magnitude, which is basically the base of the logarithm,
    // we can choose any number for the base when it is a simple set.
    // So here we choose 10 as the logarithm base for computation.

    /**
     * Get the number value from the order of magnitude. Base in 10.
     * @param oom Double
     * @return double. Based on base 10.
     */
    public static double getNumberFromOOM(Double oom)
    {
        // This is the inverse of getOOMFromNumber, e.g. an OOM of 2 gives 100.
        return Math.pow(NUMBER_TEN, oom);
    }

    /**
     * Get the logarithm of base 10.
     * @param n double
     * @return Double
     */
    public static Double getOOMFromNumber(double n)
    {
        // Non-positive input gives negative infinity or NaN, which is standard Math.log10
        // behaviour.
        return Math.log10(n);
    }

    /**
     * Factory method to create the OOMInfo for the only one set when applies the AST_MDXDescendants
     * @param context MDXOOMContext
     * @param levelInfo MDXLevelInfo, the current LevelInfo in the MDXBindContext
     * @param oom1 MDXOOMInfo
     * @return MDXOOMInfo
     */
    public static MDXOOMInfo createOOMInfoDescendants(MDXOOMContext context, MDXLevelInfo levelInfo, MDXOOMInfo oom1)
    {
        // if there is a hierarchy unknown
        if (levelInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
            return MDXOOMInfo.unkownOOM();

        // if there is a level unknown
        Map<ILevel, Double> mpContext = oom1.getNumberOfMembersPerLevel();
        // Unknown levels in the input make the descendants size unknown as well.
        if (mpContext == null)
            return MDXOOMInfo.unkownOOM();

        Map<ILevel, Double> mp = new HashMap<ILevel, Double>();
        double n = 0;
        IHierarchy hier = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        List<ILevel> levels = levelInfo.getProjectedLevels(hier);

        for (Map.Entry<ILevel, Double> e : mpContext.entrySet())
        {
            ILevel cl = e.getKey();
            // Every context level must belong to the single projected hierarchy, otherwise the
            // result is unknown.
            if (!hier.equals(cl.getHierarchy()))
                return MDXOOMInfo.unkownOOM();

            for (ILevel level : levels)
            {
                // Only projected levels below the context level contribute; equal or higher levels
                // add nothing to n.
                if (isHigherLevel(cl, level))
                {
                    double numOfMembers = computeNumberOfMembersFromParentLevelToTheLevel(e.getValue(), cl, level);
                    n += numOfMembers;
                    if (mp.containsKey(level))
                        numOfMembers += mp.get(level);
                    mp.put(level, numOfMembers);
                }
            }
        }

        return MDXOOMInfo.createOOMInfo(n, mp);
    }

    /**
     * Check if the level cl is an ancestor (higher level) of the given level
     * @param cl ILevel
     * @param level ILevel
     * @return boolean
     */
    protected static boolean isHigherLevel(ILevel cl, ILevel level)
    {
        // This walks upward from level through its previous levels, so cl counts only as a strict
        // ancestor, never as level itself.
        ILevel pre = level.getPreviousLevel();
        while (pre != null)
        {
            if (pre.equals(cl))
                return true;

            pre = pre.getPreviousLevel();
        }

        return false;
    }

    /**
     * Compute the number of members between two levels
     * @param n double, the given set size
     * @param cl ILevel, the current level
     * @param level ILevel, the target level to be computed (must be a lower level)
     * @return double
     */
    protected static double computeNumberOfMembersFromParentLevelToTheLevel(double n, ILevel cl, ILevel level)
    {
        // the number in descendants operator is computed based on their orderOfMagnitude
        // so we need to apply the simple math here.
        double ratio = getNumberFromOOM(level.getOrderOfMagnitude()) / getNumberFromOOM(cl.getOrderOfMagnitude());
        // Example: 2 members at a level with OOM 1 (10 members), expanded to a level with OOM 3
        // (1000 members), gives 2 * 100 = 200.
        return n * ratio;
    }
}

/*
 * Rejects Yukon-provider MDX queries that reference two distinct hierarchies of one dimension
 * whose lowest referenced levels share a base attribute hierarchy. The check runs entirely in
 * passesNodeCondition. It pairs up the query's referenced hierarchies and asks
 * getRelatedBaseHierarchy, which compares the base hierarchy references collected by
 * getBaseHierarchies against the related names reported by the other hierarchy. A conflict ends
 * planning with an exception; otherwise the condition returns false, so apply is never reached.
 */
package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ValidateYukonMultipleHierarchies extends Transformation
{

    public ValidateYukonMultipleHierarchies()
    {
        mName = "Validate MDX Query.";
        mPassNumbers = new int[]{ 0 };
        mTypes = new int[]{ OLAPNodeTypeEnum.MDX_QUERY };
    }

    /** Never applied.*/
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {       
    }
    
    /**
     * Check the two hierarchies to determine if they are related by a base hierarchy relationship.
     * 
     * @param query
     * @param hier1
     * @param hier2
     * @return the base hierarchy referenced by both.
     */
    private String getRelatedBaseHierarchy(MDXQuery query, IHierarchy hier1, IHierarchy hier2)
    {
        // Two attribute hierarchies are never reported as related, whatever their levels say.
        if (isAttributeHierarchy(hier1) && isAttributeHierarchy(hier2))
            return null;

        // Only the deepest level the query references in each hierarchy is compared, and
        // getBaseHierarchies also covers every level above it.
        ILevel fst = query.getLowestReferencedLevel(hier1);
        ILevel snd = query.getLowestReferencedLevel(hier2);

        String relatedTo = getRelatedToBaseHierarchies(fst, snd);
        if (relatedTo != null)
        {
            return relatedTo;
        }
        else
        {
            // The relation is tested both ways, so a match is found whichever hierarchy carries
            // the base hierarchy reference.
            return getRelatedToBaseHierarchies(snd, fst);
        }

    }
    
    /**
     * Determine if the given hier is an attribute hierarchy.
     * 
     * @param hier
     * @return true if the marked as an attribute hierarchy.
     */
    private boolean isAttributeHierarchy(IHierarchy hier)
    {
        String value = (String) hier.getProperty("attributeHierarchy");
        if (value != null)
        {
            // Boolean.valueOf is true only for "true", ignoring case; any other text, like a
            // missing property, means not an attribute hierarchy.
            return Boolean.valueOf(value).booleanValue();
        }
        return false;
    }
    /**
     * Get the hierarchy names for the levels in the hierarchy that are related.
     * @param level
     * @return A list of the names.
     */
    private List<String> getBaseHierarchies(ILevel level)
    {
        List<String> relatedHierarchyNames = new ArrayList<String>();
        List<ILevel> levelList = level.getHierarchy().getLevels();
        // Walks from the top level down to the given level inclusive; for a level at index 2, the
        // levels at 0, 1 and 2 are checked, and levels without a baseAttributeHierarchyRef are
        // skipped.
        for (int i = 0; i <= level.getIndex(); i++)
        {
            ILevel aboveLevel = levelList.get(i);
            String baseAttrHierarchy = (String) aboveLevel.getProperty("baseAttributeHierarchyRef");
            if (baseAttrHierarchy != null)
            {
                relatedHierarchyNames.add(baseAttrHierarchy);
            }
        }

        return relatedHierarchyNames;
    }

    private String getRelatedToBaseHierarchies(ILevel relatedTo, ILevel relatedFrom)
    {
        List<String> relatedToList = getBaseHierarchies(relatedTo);
        List<String> relatedFromList = relatedFrom.getHierarchy().getRelatedHierarchyNames(relatedFrom);

        if (relatedToList != null && relatedFromList != null)
        {
            // Returns the first name, in relatedTo level order, that also appears among
            // relatedFrom's related hierarchy names, or null when none matches.
            for (int i = 0; i < relatedToList.size(); i++)
            {
                String firstName = relatedToList.get(i);
                for (int j = 0; j < relatedFromList.size(); j++)
                {
                    if (firstName.equals(relatedFromList.get(j)))
                    {
                        return firstName;
                    }
                }
            }
        }
        return null;
    }


    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        if (! ((MDXQuery)node).isYukonProvider())
        {
            traceQueryCondition(false, "The provider type is not Yukon.", trace);
            return false;
        }
        
        MDXQuery mdx = (MDXQuery)node;
        mdx.getReferencedHierarchies();

        Set<IHierarchy> hiers = ((MDXQuery)node).getReferencedHierarchies();
        
        Iterator<IHierarchy> itr1 = hiers.iterator();
        while( itr1.hasNext() )
        {
            IHierarchy hier1 = itr1.next();
            // Every ordered pair is visited, so a conflicting pair can be met in either order; the
            // first one found throws.
            Iterator<IHierarchy> itr2 = hiers.iterator();
            while( itr2.hasNext() )
            {
                IHierarchy hier2 = itr2.next();
                // Identity comparison skips pairing a hierarchy with itself; dimensions are
                // likewise compared by reference.
                if( hier1 != hier2 )
                {
                    if(hier1.getDimension() == hier2.getDimension() &&
                       getRelatedBaseHierarchy(mdx, hier1, hier2) != null)
                    {
                        // Ordering the pair by unique name keeps the message the same whichever
                        // order the set yields. The base hierarchy is then recomputed for the
                        // ordered pair, because the direction tested first can change which name
                        // is returned.
                        if (hier1.getUniqueName().compareTo(hier2.getUniqueName()) > 0)
                        {
                            IHierarchy tempHier = hier1;
                            hier1 = hier2;
                            hier2 = tempHier;
                        }                            
                        throw new XQEOlapUnsupportedQueryException(
                            XQEMessageKeys.PLN_UnsupportedYukonHierarchies, 
                            hier1.getUniqueName(),
                            hier2.getUniqueName(),
                            getRelatedBaseHierarchy(mdx, hier1, hier2));
                    }    
                }
            }
        }
        // A query that passes the check still returns false, so the exception above is this
        // transformation's only effect.
        traceQueryCondition(false, "The MDXQuery node contains valid multiple hierarchies from the same dimension.", trace);
        return false;
    }
}

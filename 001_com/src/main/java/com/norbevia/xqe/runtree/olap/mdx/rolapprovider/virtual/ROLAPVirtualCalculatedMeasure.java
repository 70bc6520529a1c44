/*
 * Calculated measure of a virtual cube whose aggregate rule, visibility and initial format come
 * from its ROLAPVirtualCalculatedMemberDef. Unique names and captions are built from the
 * hierarchy, or the parent when there is one, plus a name or caption; the V5 name and the default
 * unique caption are cached, the runtime caption is not. When the definition has no format,
 * setInheritedFormatId derives one from the regular measures named in the calculation expression.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for the calculated measure in Virtual Cubes, like RO_Units - RO_Cost
 */
public class ROLAPVirtualCalculatedMeasure extends ROLAPVirtualCalculatedMember
    implements IROLAPMeasure
   {
    public ROLAPVirtualCalculatedMeasure(String name,
                     ILevel level,
                     Object calculationNode,
                     String[] identifiers,
                     ROLAPVirtualCalculatedMemberDef def
                     ) throws MetadataException
    {
        super(name, level, calculationNode, identifiers, def);
        // May be null when the definition has no format; setInheritedFormatId only acts in that
        // case.
        formatId = def.getFormatId();
    }

    public String getAggregateRule()
    {
        return getROLAPVirtualCalculatedMemberDef().getAggregateRule();
    }

    public boolean isSemiAggregate()
    {
        return false;
    }


    public AggregateTypeEnum getRegularAggregate()
    {
        // Always reports CALCULATED, and isSemiAggregate always false, whatever the expression.
        return AggregateTypeEnum.CALCULATED;
    }

    public boolean isVisible()
    {
        return getROLAPVirtualCalculatedMemberDef().isVisible();
    }

    /**
     * Lazily builds and caches the V5 unique name from the hierarchy and the member name.
     * @return V5 unique name.
     */
    public String getV5UniqueName()
    {
        if (v5UniqueName == null)
        {
            // Built once on the first call and kept; a later change of hierarchy or name is not
            // reflected.
            String part1 = UniqueNameGenerator.createMemberV5ModelPart(getHierarchy());
            String part2 = UniqueNameGenerator.createUniqueName(getName());
            v5UniqueName = UniqueNameGenerator.join(part1, part2);
        }
        return v5UniqueName;
    }

    /**
    *  This caption is actually a V5 caption and not the language setting caption.
    * . Thus we need to force it to be the default locale.
    * @return V5 caption.
    */
    public String getV5UniqueCaption()
    {
        // Recomputed on every call, unlike getV5UniqueName, and uses the default-locale caption
        // instead of the name.
        String part1 = com.norbevia.xqe.util.UniqueNameGenerator.createMemberV5ModelPart(getHierarchy());
        String part2 = com.norbevia.xqe.util.UniqueNameGenerator.createUniqueName(getDefaultCaption());
        return com.norbevia.xqe.util.UniqueNameGenerator.join(part1, part2);
    }


    public String getDefaultCaption()
    {
        // Caption text in the caption's own default locale, regardless of the locale of the
        // current request.
        return getLocalizedCaption().toString(getLocalizedCaption().getDefaultLocale());
    }


    public String getUniqueDefaultCaption()
    {
        // Reads and fills the inherited uniqueName field, so any value already stored there is
        // returned unchanged. Example: parent unique name [Measures] and default caption Margin
        // give [Measures].[Margin]; a filler member gets just [Measures].
        String result = uniqueName;
        if (result == null)
        {
            result = "";
            com.norbevia.xqe.metadata.IMember parent = getParent();
            if (parent == null)
            {
                result = getHierarchy().getUniqueName();
            }
            else
            {
                result = parent.getUniqueName();
            }
            if(!isFillerMember())
                result += ".[" + getDefaultCaption() + "]";
            uniqueName = result;
        }
        return result;
    }

    public String getUniqueRuntimeCaption()
    {
        // Same shape as getUniqueDefaultCaption but uses the current caption and is never cached.
        String result = null;
        com.norbevia.xqe.metadata.IMember parent = getParent();
        if (parent == null)
        {
            result = getHierarchy().getUniqueName();
        }
        else
        {
            result = parent.getUniqueName();
        }
        if(!isFillerMember())
        {
            result += ".[" + getCaption() + "]";
        }
        return result;
    }

    /**
     * Calculated measures defined in the Virtual Cube Model that is like [Regular Measure]*2
     * we need to find the regular measure and inherit its format id
     *
     * **/
    public void setInheritedFormatId(List<IMember> measuresList,
        List<String> identifiersInCalcExpressionList)
    {
        IMember measure;
        if(formatId == null)
        {
            List<FormatId> inheritedFormatIdList = new ArrayList<FormatId>();
            for(Iterator<IMember> it = measuresList.iterator(); it.hasNext();) {
            measure = it.next();
            // Only IROLAPMeasure entries that match an identifier from the expression contribute,
            // and only if they carry a format.
            if ((measure instanceof IROLAPMeasure)
               && (ROLAPMeasure.matchesMeasure((IROLAPMeasure)measure, identifiersInCalcExpressionList)))
            {
               FormatId id = ((IROLAPMeasure)measure).getFormatId();
                if(id != null)
                {
                    inheritedFormatIdList.add(id);
                }
            }
            }
            // One matching format is taken as is; several, say from [Units] and [Cost], are merged
            // by the format service under Add; none leaves formatId null.
            if(inheritedFormatIdList.size() == 1)
            {
                setFormatId(inheritedFormatIdList.get(0));
            }
            else if(inheritedFormatIdList.size() > 0)
            {
                FormatId inheirtFormatId = FormatService.getInstance().formatResult("Add",
                    inheritedFormatIdList);
                setFormatId(inheirtFormatId);
            }
        }
    }

    public void setFormatId(FormatId fId)
    {
        formatId = fId;
    }

   }

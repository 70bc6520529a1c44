/*
 * Immutable cache key identifying a pre-planning run. Two keys are equal only when model path, qrd
 * name, model modification time, locale, security context, the map of DMR objects and the set of
 * detail filter signatures all match. The constructor captures the model path and filter
 * signatures from the CubeWrapper and copies the object map, so later changes to the caller's map
 * do not alter the key. hashCode mixes a subset of the fields compared by equals, and toString
 * gives a dotted readable form.
 */
package com.norbevia.xqe.transformation.v5tocogsql.prePlan;

import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.SecurityContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class PrePlanKey
{
    private final String modelPath;
    /**
     * Each entry is one filter's formatted text followed by its post-auto-aggregation value and
     * the masterDetailDFilter and dmrSlicer properties; identical signatures collapse into one
     * entry.
     */
    private final Set<String> detailFilters;
    private final String qrdName;
    private final String locale;
    private final SecurityContext securityContext;
    /**
     * Compared in equals but not mixed into hashCode.
     */
    private final long modelModificationTime;
    /**
     * Both keys and Boolean values take part in equals; only the keys feed hashCode and toString.
     */
    private final Map<String,Boolean> dmrObjects;
    public static final String COMMON_QRD_NAME = "";

    public PrePlanKey(Map<String, Boolean> objs, CubeWrapper modelCube,
                      SecurityContext secContext, String lLocale, long lastModTime, String theQrdName)
    {
        detailFilters = new HashSet<String>();
        dmrObjects = new HashMap<String, Boolean>();
        qrdName = theQrdName;
        // Copies the entries into the key's own map rather than keeping the caller's map.
        dmrObjects.putAll(objs);
        modelPath = modelCube.getConnection().getModelPath();
        final List<CogMDXDetailFilter> filters = modelCube.getDetailFilters();
        for (CogMDXDetailFilter filter : filters)
        {
            StringBuilder sb = new StringBuilder();
            filter.writeFormattedText(sb);
            // A null property value is appended as the text "null" by StringBuilder.
            sb.append( filter.getPostAutoAggregation());
            sb.append(filter.getPropertyValue("masterDetailDFilter") );
            sb.append( filter.getPropertyValue("dmrSlicer"));
            detailFilters.add(sb.toString()) ;

        }
        securityContext = secContext;
        locale = lLocale;
        modelModificationTime = lastModTime;

    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PrePlanKey))
        {
            return false;
        }
        PrePlanKey other = (PrePlanKey) o;
        // modelPath and qrdName are dereferenced without null checks on both keys, so they must be
        // non-null; locale, by contrast, may be null.
        if (!other.modelPath.equals(modelPath))
        {
            return false;
        }
        if (!other.qrdName.equals(qrdName))
        {
            return false;
        }
        if (modelModificationTime != other.modelModificationTime)
        {
            return false;
        }

        if (!Objects.equals(locale, other.locale))
        {
            return false;
        }

        // Two null security contexts match; a null on one side only does not; otherwise the
        // contexts' own equals decides.
        if (other.securityContext == null)
        {
            if (securityContext != null)
            {
                return false;
            }
        }
        else
        {
            if (securityContext == null)
            {
                return false;
            }
            else
            {
                if (!other.securityContext.equals(securityContext))
                {
                    return false;
                }
            }
        }

        // The size check is a cheap early exit before the full map comparison; the same pattern
        // applies to the filter set below.
        if (other.dmrObjects.size() != dmrObjects.size())
        {
            return false;
        }
        if (!dmrObjects.equals(other.dmrObjects))
        {
            return false;
        }

        if (other.detailFilters.size() != detailFilters.size())
        {
            return false;
        }
        return detailFilters.equals(other.detailFilters);
    }


    private static final int NUMBER_31 = 31;

    @Override
    public int hashCode()
    {
        int hash = 1;
        // Standard 31-multiplier mixing: with modelPath "a" (hash 97) and qrdName "b" (hash 98),
        // hash goes 1 → 31+97=128 → 128*31+98=4066 before locale and the rest are added.
        hash = hash * NUMBER_31 + modelPath.hashCode();
        hash = hash * NUMBER_31 + qrdName.hashCode();
        // Like equals, this allows a null locale.
        hash = hash * NUMBER_31 + Objects.hashCode(locale);

        for (String obj : dmrObjects.keySet())
        {
            hash = hash * NUMBER_31 + obj.hashCode();
        }
        for (String filter : detailFilters)
        {
            hash = hash * NUMBER_31 + filter.hashCode();
        }
        // A null security context adds nothing, keeping hashCode consistent with equals treating
        // two nulls as equal.
        if (securityContext != null)
        {
            hash = hash * NUMBER_31 + securityContext.hashCode();
        }

        return hash;

    }

    @Override
    public String toString()
    {
        // For model path "m", qrd name "q", no objects or filters, and null locale and context,
        // the result is "m.q..", since the final separator is always appended.
        String separator = ".";
        StringBuilder sb = new StringBuilder();
        sb.append(modelPath);
        sb.append(separator);
        sb.append(qrdName);
        sb.append(separator);
        for (String obj : dmrObjects.keySet())
        {
            sb.append(obj.hashCode());
            sb.append(separator);
        }
        for (String filter : detailFilters)
        {
            sb.append(filter.hashCode());
            sb.append(separator);
        }
        if (locale != null)
        {
            sb.append(locale);
            sb.append(separator);
        }
        if (securityContext != null)
        {
            sb.append(securityContext) ;
        }
        sb.append(separator);

        return sb.toString();

    }
}

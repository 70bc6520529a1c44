/*
 * Decides whether null suppression is on or off for an MDXQuery. passesNodeCondition accepts a
 * node only while its suppressNulls property is null. It also needs either a suppress hint of
 * nulls or none on the referenced V5 query, or, for list reports on BW sources, a governor
 * suppress setting of NULLS or NONE. apply then chooses in order: the query hint (unless the
 * capabilities support v5.suppress.queryhint.ignore), then the BW governor, then the provider
 * default. For DMR queries in COMPATIBLE migration mode, a migration warning naming the query
 * records any explicit choice made by hint or governor.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.Locale;

/**
 * Sets null suppression on the MDXQuery node from the V5 query hint, the BW governor
 * or the provider default.
 * 
 */
public final class SetSuppressNullsOnMDXQuery extends Transformation
{
    /**
     * Hint values are compared with equalsIgnoreCase, so Nulls or NONE match as well.
     */
    public static final String PROP_STRING_NULLS = "nulls";
    public static final String PROP_STRING_NONE = "none";

    /**
     * Create instance. Set mandatory fields.
     */
    public SetSuppressNullsOnMDXQuery()
    {
        super();
        mName = "Set Suppress Nulls to the MDX Query based on V5 query hint, governor and capacity file.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.ITransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        MDXQuery mdxQuery = (MDXQuery) node;
        String refQueryName = ((MDXQuery) node).getRefQueryProperty();
        String suppress = null;
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = v5QuerySet.getV5Query(refQueryName);

        // The hint is read from the V5 query named by the MDX query's refQuery property; a missing
        // hint gives null and falls through to the governor checks.
        suppress = (String) v5Query.getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName());

        IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
        // When the provider declares this capability the hint is discarded, so the result comes
        // only from the BW governor or the provider default.
        if (capabilities.isSupported("v5.suppress.queryhint.ignore"))
        {
            suppress = null;
        }

        // These flags record an explicit on or off choice made by hint or governor. The provider
        // default sets neither flag, so it never adds a migration warning.
        boolean supressNullsEqualNone = false;
        boolean supressNullsEqualNulls = false;
        if ( PROP_STRING_NULLS.equalsIgnoreCase(suppress) )
        {
            supressNullsEqualNulls = true;
            mdxQuery.setSuppressNulls(Boolean.TRUE);
        }
        else if ( PROP_STRING_NONE.equalsIgnoreCase(suppress) )
        {
            supressNullsEqualNone = true;
            mdxQuery.setSuppressNulls(Boolean.FALSE);
        }
        // BW governor
        else if ( "BW".equals(mdxQuery.getDataSourceType()) && mdxQuery.getGovernors().getSuppress() == Governors.Suppress.NULLS )
        {
            supressNullsEqualNulls = true;
            mdxQuery.setSuppressNulls(Boolean.TRUE);
        }
        else if ( "BW".equals(mdxQuery.getDataSourceType()) && mdxQuery.getGovernors().getSuppress() == Governors.Suppress.NONE )
        {
            supressNullsEqualNone = true;
            mdxQuery.setSuppressNulls(Boolean.FALSE);
        }
        else
        {
            mdxQuery.setSuppressNulls(mdxQuery.getSuppressNullsProviderDefault());
        }

        // V5 dimensional migration compatibility:
        // add migration warnings when query hints are applied.
        if ( environment.getRequestEnvironment().getMigrationBaseVersion() == RequestEnvironment.MigrationBaseVersionEnum.COMPATIBLE && mdxQuery.isDMR() )
        {
            Locale locale = XQEMessages.getCurrProductLocale();
            IMessageKey.Param1 messageKey = null;
            if ( supressNullsEqualNone )
            {
                messageKey = XQEMessageKeys.MIG_SuppressNullsEqualNone;
            }
            else if ( supressNullsEqualNulls )
            {
                messageKey = XQEMessageKeys.MIG_SuppressNullsEqualNulls;
            }
            if ( messageKey != null )
            {
                String message = XQEMessages.getMessage(messageKey, locale, refQueryName);
                environment.getExecutionEnvironment().addMigrateNag(message);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition(com.norbevia.xqe.ast .IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXQuery mdxQuery = (MDXQuery) node;

        // the suppress nulls has been set on the target MDXQuery node
        if ( mdxQuery.getPropertyValue("suppressNulls") != null )
        {
            traceQueryCondition(false, "The suppress nulls has been set on the target MDXQuery node.", trace);
            return false;
        }

        String refQueryName = ((MDXQuery) node).getRefQueryProperty();
        String suppress = null;
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5Query v5Query = v5QuerySet.getV5Query(refQueryName);

        // Declining here when the referenced V5 query is missing means apply, which looks the
        // query up the same way, finds one.
        if ( v5Query == null )
        {
            traceQueryCondition(false, "Can't find V5Query.", trace);
            return false;
        }

        suppress = (String) v5Query.getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName());
        // V5 Query hint
        if ( PROP_STRING_NULLS.equalsIgnoreCase(suppress) )
        {
            traceQueryCondition(true, "V5 query hint specifies null suppression.", trace);
            return true;
        }
        else if ( PROP_STRING_NONE.equalsIgnoreCase(suppress) )
        {
            traceQueryCondition(true, "V5 query hint specifies no null suppression.", trace);
            return true;
        }
        // No V5 Query hint
        // BW governor setting is only considered for list reports
        else if ( mdxQuery.isListReport() && "BW".equals(mdxQuery.getDataSourceType()) )
        {
            if ( mdxQuery.getGovernors().getSuppress() == Governors.Suppress.NONE )
            {
                traceQueryCondition(true, "SAP null suppression is turned off in governor.", trace);
                return true;
            }
            else if ( mdxQuery.getGovernors().getSuppress() == Governors.Suppress.NULLS )
            {
                traceQueryCondition(true, "SAP null suppression is turned on in governor.", trace);
                return true;
            }
        }

        traceQueryCondition(false, "Suppress nulls is not requested for the target MDXQuery.", trace);
        return false;
    }

    /**
     * Writes one specification element of type schema and category element, naming suppress as the
     * element this transformation relates to.
     */
    @Override
    public void dumpSpecificationReferences(XQETrace trace)
    {
        String element = "element";
        trace.beginElement("specification", -1);
        trace.attribute("type", "schema");
        trace.attribute("category", element);
        trace.attribute(element, "suppress");
        trace.endElement();
    }
}

/*
 * Builds a provider query whose Velocity template gets the hierarchy name, then reads one numeric
 * cell of its result as that hierarchy's depth. The class supplies only the template path, context
 * and query name. The base class adds the cube name, compiles the template and runs the query the
 * first time getDepth asks for it. getDepth reads the cell iterator of result part 0 and throws
 * MDDSException on a missing part or iterator, a non-numeric value or a negative depth. It
 * releases the iterator and part on every exit, and the query itself stays held until the base
 * release() is called.
 */
package com.norbevia.xqe.data.providers.olap.mdds.query;

import com.norbevia.xqe.data.providers.olap.mdds.MDDSConnection;
import com.norbevia.xqe.data.providers.olap.mdds.MDDSMessageKeys;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultIterator;
import com.norbevia.xqe.data.providers.qfwbridge.QFWResultPart;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;

import org.apache.velocity.VelocityContext;

public class GetHierarchyDepthQuery extends ProviderDataQuery
{
    private static final String DEPTH = "Depth";

    private static final String TEMPLATE_PATH =
        "com/norbevia/xqe/data/providers/olap/mdds/query/" +
        "GetHierarchyDepthQuery.template";

    private final String hierarchyName;

    public GetHierarchyDepthQuery(
        MDDSConnection conn, String cubeName, String hierarchyName)
    {
        super(conn, cubeName);
        this.hierarchyName = hierarchyName;
    }

    /**
     * @return the hierarchyName
     */
    public String getHierarchyName()
    {
        return hierarchyName;
    }

    @Override
    protected VelocityContext getContext()
    {
        VelocityContext context = new VelocityContext();
        // HIERARCHY_NAME is the only key set here; the base compileTemplate puts CUBE_NAME into
        // this same context before evaluating the template.
        context.put("HIERARCHY_NAME", hierarchyName);
        return context;
    }

    @Override
    protected String getTemplatePath()
    {
        return TEMPLATE_PATH;
    }

    @Override
    protected String getQueryName()
    {
        return "GetHierarchyDepth";
    }

    public int getDepth()
    {
        // The first call compiles and executes the query, and later calls return the already
        // executed query.
        QFWQuery qfwQuery = getQFWQuery();
        QFWResultPart part = null;
        QFWResultIterator itr = null;

        try
        {
            part = qfwQuery.getResultPart(0);
            if (part == null)
            {
                throw new MDDSException(
                    MDDSMessageKeys.ERR_PROVIDER_QUERY_NULL_PARAM,
                    getQueryName(), "QFWResultPart");
            }

            itr = part.getCellIterator();
            if (itr == null)
            {
                throw new MDDSException(
                    MDDSMessageKeys.ERR_PROVIDER_QUERY_NULL_PARAM,
                    getQueryName(), "QFWResultIterator");
            }

            // Only one cell is read, at the iterator's starting position, so the template must
            // yield the depth there.
            IValue value = itr.getResultCell();
            if (!value.getDataType().isNumeric())
            {
                throw new MDDSException(
                    MDDSMessageKeys.ERR_PROVIDER_QUERY_INVALID_PARAM,
                    getQueryName(), DEPTH);
            }

            NumericValue numeric = (NumericValue)value;
            int depth = numeric.getInteger();
            // A depth of 0 passes and is returned, while a value such as -1 is rejected as
            // invalid.
            if (depth < 0)
            {
                throw new MDDSException(
                    MDDSMessageKeys.ERR_PROVIDER_QUERY_INVALID_PARAM,
                    getQueryName(), DEPTH);
            }

            return depth;
        }
        finally
        {
            // The iterator is released before the part it came from, and the null checks cover
            // exceptions thrown before either was assigned.
            if (itr != null)
            {
                itr.release();
            }
            if (part != null)
            {
                part.release();
            }
        }
    }
}

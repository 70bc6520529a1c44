package com.norbevia.xqe.transformation.rolap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * <p>Used as the transformation for a single transformation library pass to mark the query as ROLAP.</p> 
 *
 */
public class InitializeROLAPQuery extends Transformation
{
    /**
     * Constructs a new InitializeROLAPQuery transformation. The transformation will occur in the passes
     * specified in the given array of pass numbers.
     * @param passNumbers
     */
    public InitializeROLAPQuery(int[] passNumbers)
    {
        // The transformation runs top down only on nodes of type 101006, and it runs only in the
        // passes given to the constructor.
        mName = "Initialize ROLAP Query.";
        mPassNumbers = passNumbers;
        mTypes = new int[] { V5NodeTypeEnum.QUERY }; // V5 query
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
    }

    /**
     * See class description for details.
     * @param node the V5 query node
     * @param environment the planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {   
        // Mark the query with a property telling that it is ROLAP.
        V5Query query = (V5Query) node;
        // This property is also the guard that passesNodeCondition checks, so setting it keeps a
        // later pass from applying the transformation again.
        query.setPropertyValue("isROLAP", Boolean.TRUE);
    }

    /**
     * Determines whether the given V5Query is a ROLAP query (i.e. any of the data sources of the
     * metadata connection is a ROLAP data source.) If it is, the transformation applies.
     * @param node the V5 query node
     * @param environment the planning environment
     * @return true if the transformation applies; false otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {       
        // The property is checked before the metadata connection is looked at, so a query that is
        // already marked never goes back to the data sources.
        XQETrace trace = environment.getTrace();
        V5Query query = (V5Query) node;

        // If isROLAP is set, we've already been here. Do not need to process the same way again.
        if (query.getPropertyValue("isROLAP") != null)
        {
            traceNodeCondition(false, "InitializeROLAPQuery transformation has already been applied", trace); //$NON-NLS-1$
            return false;
        }
        
        // The check uses only the data sources of the metadata connection, not the query node, so
        // every query planned in the same environment gets the same answer.
        if (ROLAPUtilities.isQueryROLAP(environment))
        {
            traceNodeCondition(true, "The V5 query is a ROLAP query", trace); //$NON-NLS-1$
            return true;
        }
        else
        {
            traceNodeCondition(false, "The V5 query is not a ROLAP query", trace); //$NON-NLS-1$
            return false;
        }
    }
}

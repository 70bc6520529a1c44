/*
 * Serves as the base for executors that turn a query view into a result set. Subclasses implement
 * execute using the logical storage, planner, query specification and query context fixed at
 * construction, and share one static logger.
 */
package com.ibm.norbevia.aurora.qls.query.execution;

import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.qls.query.planner.QueryPlanner;

public abstract class ViewExecutor
{
   protected final IQueryLogicalStorage mQLS;
   protected final QueryPlanner mPlanner;
   protected final IQuerySpecification mQuery;
   protected final IQueryContext mQueryContext;

   protected static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls.query");

   public ViewExecutor(IQueryLogicalStorage qls, QueryPlanner planner, IQuerySpecification query, IQueryContext queryContext)
   {
      mQLS = qls;
      mPlanner = planner;
      mQuery = query;
      mQueryContext = queryContext;
   }

   /**
    * Runs the given view and returns its results; each subclass decides how the storage and
    * planner are used.
    */
   public abstract IResultset execute(final IView view);
}

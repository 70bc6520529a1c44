/*
 * Runs query-tree planning for XQE through one shared engine. applyTransformations fills in the
 * library manager and event listener on first use, times the run, and hands the work to the
 * inherited engine. It then turns each planning failure from that engine into a
 * TransformationEngineException that carries a message key. The inherited engine calls back into
 * loadConfigurationInformation, which reads tracing, randomization and planning limits into the
 * planning environment, and into checkIfRequestCancelled, which stops a cancelled request. Trace
 * levels are bit masks tested with & against the environment's trace level, both here and in
 * Transformation.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqeqte.QTETransformationEngine;
import com.norbevia.xqeqte.QTETransformationLibraryManager;
import com.norbevia.xqeqte.exceptions.QTEEmptyQueryTreeException;
import com.norbevia.xqeqte.exceptions.QTEMaximumNodesExceededException;
import com.norbevia.xqeqte.exceptions.QTENoApplicableTransformationsForLockedNodeException;
import com.norbevia.xqeqte.exceptions.QTENoOpTransformationAppliedException;
import com.norbevia.xqeqte.exceptions.QTENoPlanningEnvironmentException;
import com.norbevia.xqeqte.exceptions.QTENodeNotAddedToTreeException;
import com.norbevia.xqeqte.exceptions.QTEPlanningTimeoutException;
import com.norbevia.xqeqte.exceptions.QTETransformationAppliedTwiceToSameNodeException;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.Map;
import java.util.Random;

/**
 * Transformation engine
 */
public final class TransformationEngine 
    extends QTETransformationEngine<IXQEQueryNode, IPlanningEnvironment>
{
    /** Constant representing "name" */
    static final String STRING_NAME = "name";
    /** Constant representing "nodeType" */
    static final String STRING_NODE_TYPE = "nodeType";
    /** Constant representing "query" */
    static final String STRING_QUERY = "query";   
    /** Constant representing "pass" */
    static final String STRING_PASS = "pass";
    /** Constant representing "passName" */
    static final String STRING_PASS_NAME = "passName";
    /** Constant representing "passNumber" */
    static final String STRING_PASS_NUMBER = "passNumber";
    /** Constant representing "nTransformsApplied" */
    static final String STRING_N_TRANSFORMS_APPLIED = "nTransformsApplied";

    /**
     * Name of an environment variable; randomization is turned on when it is set to Y in any
     * letter case, or when the configuration flag is true.
     */
    private static final String STRING_XQE_RANDOMIZE_TRANSFORMATIONS = "_XQE_RANDOMIZE_TRANSFORMATIONS";
    
    /**
     * Each constant is a single bit, so levels combine with | and are tested with &, and a level
     * of 0 traces nothing. The bits are not in declaration order: planning and the two why flags
     * take bits 0 to 2, the tree dump takes bit 3, and the rest take bits 6 to 11.
     */
    public static final int TRACE_QUERY_NODE_CHANGES = 1 << 8;
    public static final int TRACE_QUERY_EXECUTION = 1 << 9;
    public static final int TRACE_ITERATOR_PROFILING = 1 << 10;
    public static final int TRACE_COMPLEX_NODE_PROPERTIES = 1 << 6;
    public static final int TRACE_RUNTREE = 1 << 7;
    public static final int TRACE_RUNTREE_EXECUTION = 1 << 11;
    public static final int TRACE_QUERY_PLANNING = 1 << 0;
    public static final int TRACE_WHY_TRANSFORMATION_APPLIED = 1 << 1;
    public static final int TRACE_WHY_TRANSFORMATION_NOT_APPLIED = 1 << 2;
    public static final int TRACE_TREE_AFTER_TRANSFORMATION = 1 << 3;
    /**
     * -1 has every bit set, so any mask tested against it gives a nonzero result.
     */
    public static final int TRACE_ALL = -1;


    /**
     * These values are passed as the default argument to the integer lookups in
     * loadQueryPlanningConfigurationSettings.
     */
    private static final int DEFAULT_QUERY_NODE_MULTIPLIER_LIMIT = 0;
    private static final int DEFAULT_QUERY_NODE_INDEX_MULTIPLIER_LIMIT = 0;
    private static final int DEFAULT_QUERY_PLANNING_TIME_LIMIT = 0;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance,
     * so the manager and listener set in applyTransformations are shared by every later call.
     */
    private static TransformationEngine instance = new TransformationEngine();
    
    /**
     * The one and only Instance
     * @return instance
     */
    public static TransformationEngine getInstance()
    {
        return instance;
    }
    
    /**
     * construstor Transformation Engine is private and singleton
     */
    private TransformationEngine()
    {
        super();
    }

    /**
     * Load various configuration settings used for query planning transformations.
     */
    @Override
    protected void loadConfigurationInformation(IPlanningEnvironment environment)
    {        
        // Set the level of tracing for query planning
        if((environment.getTrace().getTraceLevel() & TRACE_QUERY_PLANNING) != 0)
        {
            // Planning trace implies node-change tracing: a level of 1 (planning only) becomes 1 |
            // 256 = 257.
            environment.getTrace().addTraceLevel(TRACE_QUERY_NODE_CHANGES);
        }

        // Without a configuration both loaders are skipped, so the environment keeps whatever
        // randomization and limit settings it already held.
        XQEConfiguration configuration = environment.getMultiRequestContext().getXQEConfiguration();
        if(configuration == null)
        {
            return;
        }

        // Randomization is read before the loading check inside the second loader, so it is
        // refreshed even when that check skips the limits.
        loadRandomizeConfigurationSettings(environment);
        loadQueryPlanningConfigurationSettings(environment);
    }
    
    @Override
    protected void checkIfRequestCancelled(IPlanningEnvironment environment)
    {
        // The exception is thrown without a throws clause on this override, and it is not among
        // the exceptions caught in applyTransformations, so it passes through that method
        // unchanged.
        CancelManager cancelMgr = environment.getExecutionEnvironment().getCancelManager();
        if(cancelMgr.isRequestCancelled())
        {
            throw new OperationCanceledException();
        }
    }

    /**
     * Transform a tree from one state to another
     * 
     * @param root the tree to transform
     */
    @Override
    public boolean applyTransformations(
        IXQEQueryNode root, IPlanningEnvironment environment)
            throws XQERuntimeException
    {
        // Lazy defaults: a manager that was set beforehand is kept, and the listener is built over
        // whichever manager is in place, so the manager has to be set first.
        if(getTransformationLibraryManager() == null)
        {
            setTransformationLibraryManager(TransformationLibraryManager.getInstance());
        }
        if(getEventListener() == null)
        {
            setEventListener(new TransformationEventListener(getTransformationLibraryManager()));
        }
        
        
        // The timer is labelled with the root's node type name, or with an empty path when root is
        // null.
        String objPath = "";
        if (root != null)
        {
            objPath = root.getNodeTypeName();
        }
        // Started before the try so that the finally block stops it on success and on every
        // failure path.
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DQQueryPlanning", 
                objPath, ZipiContext.getQRDName());

        try
        {
            return super.applyTransformations(root, environment);
        }
        catch (QTEEmptyQueryTreeException e)
        {
            // Each inherited planning failure becomes a TransformationEngineException whose
            // message key names the failure and whose parameters come from the caught exception;
            // any other exception leaves the method as it is.
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_EmptyQueryTree);
        }
        catch (QTENoPlanningEnvironmentException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_EmptyQueryTree);
        }
        catch (QTENoApplicableTransformationsForLockedNodeException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_NoApplicableTransformationsForLockedNode,
                e.getNodeTypeName());
        }
        catch (QTENodeNotAddedToTreeException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_NodeNotAddedToTree,
                e.getClassName());
        }
        catch (QTEMaximumNodesExceededException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_MaximumNodesExceeded,
                e.getMaxNodes());
        }
        catch (QTEPlanningTimeoutException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_PlanningTimeout,
                e.getPlanningTimeLimit());
        }
        catch (QTENoOpTransformationAppliedException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_NoOpTransformation,
                e.getTransformation().getName());
        }
        catch (QTETransformationAppliedTwiceToSameNodeException e)
        {
            throw new TransformationEngineException(
                XQEMessageKeys.QTE_TransformationAppliedTwiceToSameNode, 
                e.getTransformationName(), e.getNodeId());          
        }
        finally
        {
            // The null check keeps the finally block from throwing when no timer was handed back.
            if (zipiTimer != null)
            {
                zipiTimer.stop();
            }
        }
    }
    
    /**
     * Package private access to the library manager
     * 
     * @return the library manager for this instance
     */
    QTETransformationLibraryManager<IXQEQueryNode, IPlanningEnvironment> getLibraryManager()
    {
        // Reads the field inherited from QTETransformationEngine; it is package-private, so only
        // classes in this package can reach it.
        return libraryManager;
    }

    private void loadRandomizeConfigurationSettings(IPlanningEnvironment environment)
    {
        Map<String, String> envVars = System.getenv();
        MultiRequestContext multiRequestContext = environment.getMultiRequestContext();

        // && binds tighter than ||, so this reads as (variable present and equal to Y, ignoring
        // case) or the configuration flag. For example, the variable set to n with the flag true
        // still turns randomization on. containsKey is tested first, so get never returns null
        // here.
        if(envVars.containsKey(STRING_XQE_RANDOMIZE_TRANSFORMATIONS)
                && envVars.get(STRING_XQE_RANDOMIZE_TRANSFORMATIONS).equalsIgnoreCase("Y")
                || multiRequestContext.fetchBooleanConfiguration(
                    "queryPlanning.randomizeTransformations[@enabled]",
                    false))
        {
            environment.setRandomizeTransformations(true);

            // first get the seed from the request environment, maybe it is already set. If not,
            // generate a new seed
            
            IRequestEnvironment reqEnv = environment.getRequestEnvironment();

            // A seed already stored on the request environment is reused, so later loads for the
            // same request seed the same sequence.
            if(!reqEnv.isRandomSeedSet())
            {                                                
                int newRandomSeed = multiRequestContext.fetchgetIntConfiguration(
                    "queryPlanning.randomizeTransformations[@seed]",
                    0);  
                
                // A configured seed of 0, which is also the default, means a random seed is
                // picked. A configured seed of 42 is used as is, and because Random with a fixed
                // seed repeats its sequence, the planning order can be reproduced.
                if(newRandomSeed == 0)
                {
                    Random seedGenerator = new Random();
                    newRandomSeed = seedGenerator.nextInt();
                }

                // Stored so that later loads for this request find it set and skip generation.
                reqEnv.setRandomSeed(newRandomSeed);
            }

            // Seed the query planning specific random context
            environment.setRandom(new Random(reqEnv.getRandomSeed()));
        }
        else
        {
            // Set to false on every other path rather than left as the environment had it.
            environment.setRandomizeTransformations(false);
        }
    }

    private void loadQueryPlanningConfigurationSettings(IPlanningEnvironment environment)
    {
        // Lets the caller keep limits it has already placed on the environment; only the limits
        // and the applied-twice setting are skipped here.
        if(!environment.getLoadingOfConfigurationInformation())
        {
            return;
        }

        MultiRequestContext multiRequestContext = environment.getMultiRequestContext();
                
        // Each limit falls back to 0 when the key gives no value.
        int queryPlanningTimeLimit = 
            multiRequestContext.fetchgetIntConfiguration(
                "queryPlanning.queryPlanningTimeLimit[@value]", 
                DEFAULT_QUERY_PLANNING_TIME_LIMIT);
        
        environment.setQueryPlanningTimeLimit(queryPlanningTimeLimit);


        int queryNodeMultiplierLimit = multiRequestContext.fetchgetIntConfiguration(
                "queryPlanning.queryNodeMultiplierLimit[@value]", 
                DEFAULT_QUERY_NODE_MULTIPLIER_LIMIT);
        environment.setQueryNodeMultiplierLimit(queryNodeMultiplierLimit);
        
        int queryNodeIndexMultiplierLimit = multiRequestContext.fetchgetIntConfiguration(
                "queryPlanning.queryNodeIndexMultiplierLimit[@value]", 
                DEFAULT_QUERY_NODE_INDEX_MULTIPLIER_LIMIT);       
        environment.setQueryNodeIndexMultiplierLimit(queryNodeIndexMultiplierLimit);
        
        // A true flag stores 0, and a false or absent flag stores 1, so the default of false gives
        // 1.
        if(multiRequestContext.fetchBooleanConfiguration(
                "queryPlanning.checkTransformationAppliedTwice[@value]",
                false))
        {
            environment.setCheckTransformationAppliedTwiceToNodeInSamePass(0);
        }
        else
        {
            environment.setCheckTransformationAppliedTwiceToNodeInSamePass(1);
        }
    }    
}

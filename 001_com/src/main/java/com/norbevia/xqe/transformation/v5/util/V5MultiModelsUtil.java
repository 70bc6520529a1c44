package com.norbevia.xqe.transformation.v5.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.Pair;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class V5MultiModelsUtil
{
    
    
    /**
     * @param environment planning environment
     * @param v5QuerySet 
     * @return true if the QuerySet references multiple models or a single model other than the top level one
     */
    public static boolean needToSwitchMetadataConnection(PlanningEnvironment environment, V5QuerySet v5QuerySet)
    {
        // An empty set, meaning no result definition reaches a resolvable leaf query, keeps the
        // current connection.
        Set<Pair> models = getMetadataPathFromReferencedV5Query(v5QuerySet, environment); 
        if(models.isEmpty())
        {
            return false;
        }
        // get top level query modle
        String topModelPath = v5QuerySet.getModelPath();
        
        if(models.size() > 1)
        {
            // multiple models, has to change connection
            return true;
        }

        
        // single model
        Pair modelPathAndType = models.iterator().next();
        // A missing top-level model path counts as different from the leaf's model path.
        return !modelPathAndType.getFirst().equals(topModelPath);
    }
    /**
     * Gets MetadataPath from leaf query. Will recurse down to the leaf.  If query is scoped (refQuery specified) then the
     * refQuery is taken as the starting leaf.
     *
     * @param v5QuerySet
     * @param environment
     * @return the metadata paths and model types of the leaf queries
     */
    protected static Set<Pair> getMetadataPathFromReferencedV5Query(V5QuerySet v5QuerySet, PlanningEnvironment environment)
    {
        // Pairs are deduplicated through Pair equality, so the same path and type reached from
        // several leaves should count as one model.
        HashSet<Pair> rt = new HashSet<Pair>();
        
        // get top level query modle
        String topModelPath = v5QuerySet.getModelPath();
        
        IXQEQueryNode[] qrds = v5QuerySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        for(IXQEQueryNode c: qrds)
        {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)c;
            
            // get the scoped query
            String queryName = qrd.getRefQueryProperty();
            V5Query refQuery = v5QuerySet.getV5Query(queryName);
            
            if(refQuery != null)
            {
                // find the leaf query terminal
                Set<String> leafQueryNames = new TreeSet<String>();
                getLeafQueryNames(refQuery, leafQueryNames, v5QuerySet, environment);

                // check the model for each leaf query
                for(String leafQName: leafQueryNames)
                {
                    V5Query leafQuery = v5QuerySet.getV5Query(leafQName);
                    if(leafQuery == null)
                    {
                        continue;
                    }
                    // the metadata path in source overrides the modle path
                    String orgmetadataPath = leafQuery.getMetadataPathInSource();
                    if(orgmetadataPath == null)
                    {
                        // A leaf with no source path falls back to the query set's model path; if
                        // both are null, that leaf adds nothing.
                        orgmetadataPath = topModelPath;
                    }
                    if(orgmetadataPath != null)
                    {
                        Pair p = new Pair();
                        p.setFirst(orgmetadataPath);
                        V5Source src = leafQuery.getV5Source();
                        // When there is no source the second value stays unset, and any model type
                        // other than "module" is recorded as "package".
                        if(src != null)
                        {
                            String modelType = src.getModelType();
                            if("module".equals(modelType))
                            {
                                p.setSecond(modelType);
                            }
                            else
                            {
                                p.setSecond("package"); 
                            }
                        }
                        rt.add(p);
                    }
                }
            }
        }
        
        return rt;
    }
    
    /**
     * Recurse down sub queries until the terminal (leaf) query is reached.
     * @param query my query
     * @param leafQueryNames Set of leaf query names
     * @param v5QuerySet
     * @param environment 
     */
    protected static void getLeafQueryNames(V5Query query, Set<String> leafQueryNames, V5QuerySet v5QuerySet, PlanningEnvironment environment)
    {
        // A query with no sub-queries is itself a leaf. Sub-query names that do not resolve are
        // skipped, so a branch can add no leaves at all.
        Set<String> queryRefs = query.getSubQueryNames(environment);
        if(queryRefs.isEmpty())
        {
            // move to the leaf
            leafQueryNames.add(query.getV5QueryName());
            return;
        }
        // recurse
        for(String subQueryRef : queryRefs)
        {
            V5Query subQuery = v5QuerySet.getV5Query(subQueryRef);
            if(subQuery != null)
            {
                getLeafQueryNames(subQuery, leafQueryNames, v5QuerySet, environment);
            }
        }
    }
    
    /**
     * Switch connection to a new model based on those referenced in the query set
     * @param environment
     * @param v5QuerySet
     */
    public static void switchMetadataConnection(PlanningEnvironment environment, V5QuerySet v5QuerySet)
    {   
        // get referenced model info from the query set
        Set<Pair> models = getMetadataPathFromReferencedV5Query(v5QuerySet, environment); 
        // Several models are rejected for execute and validate; other operations switch to
        // per-query metadata paths.
        if(models.size() > 1)
        {
            String cmd = environment.getRequestEnvironment().getOperationName();
            if("execute".equals(cmd) || "validate".equals(cmd))
            {
                // DISABLE multi model support on execute or validate
                throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedMultiModels, getModelNames(models));    
            }
            
            // Other operations enable the multi-model support.
            environment.enableMultiModelForQuery();
            
            //
            // Set the metadata path for each referenced query.
            //
            setMetadataPathInReferencedV5Query(v5QuerySet, environment);

        }
        else
        {
            // single model, set to the model path property
            
            Pair modelPathAndType = models.iterator().next();
            // If models is empty, iterator().next() throws NoSuchElementException; callers are
            // expected to check needToSwitchMetadataConnection first.
            String modelPath = (String)modelPathAndType.getFirst();
            // default to package if not set
            String modelType = MetadataService.getProviderTypeFromModelPath((String)modelPathAndType.getSecond(), modelPath);
            
            MetadataService metadataService = MetadataService.getInstance();
            
            boolean forceMetadataRefresh = true;
            boolean forceCMTrusted = false;
            boolean reuseCachedConnection = true;
            boolean metadataRequest = false;
            // Forces a metadata refresh on a non-trusted, non-metadata request, while still
            // allowing a cached connection to be reused.
            boolean[] connectionOptions = MetadataService.getConnectionOptions(forceCMTrusted, forceMetadataRefresh, metadataRequest);   
            MetadataConnection metadataConnection = metadataService.getConnection(modelType, 
                    modelPath,
                    environment.getExecutionEnvironment(),
                    reuseCachedConnection, 
                    connectionOptions);
            
            environment.setMetdataConnection(metadataConnection);
            
            // need to set the model path in the request for logging and other purposes
            environment.getRequestEnvironment().setModelPath(modelPath);
            
            // cache the original modelPath, in the event that switchConnection is run twice, we always use the original as reference
            String org = v5QuerySet.getModelPath();
            // The previous path is kept as orgModelPath, but only when one existed.
            v5QuerySet.setPropertyValue("modelPath", modelPath);
            if(org != null)
            {
                v5QuerySet.setPropertyValue("orgModelPath", org);
            }
        }
    }
    private static String getModelNames(Set<Pair> models)
    {
        // Builds a list like "[a, b]" from the model paths for the error message; the order
        // follows the hash set's iteration order.
        StringBuffer listOfModels = new StringBuffer("[");
        int i = 0;
        for(Pair p : models)
        {
            if(i > 0)
            {
                listOfModels.append(", ");
            }
            listOfModels.append(p.getFirst());
            ++i;
        }
        listOfModels.append("]");
        return listOfModels.toString();
    }
    
    
    /**
     * For each query referenced from the query set, set to the model path property of that query
     * @param v5QuerySet
     * @param environment
     */
    protected static void setMetadataPathInReferencedV5Query(V5QuerySet v5QuerySet, PlanningEnvironment environment)
    {
        // get top level query model
        String topModelPath = v5QuerySet.getModelPath();
        
        IXQEQueryNode[] qrds = v5QuerySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        for(IXQEQueryNode c: qrds)
        {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)c;
            
            // get the scoped query
            String queryName = qrd.getRefQueryProperty();
            V5Query refQuery = v5QuerySet.getV5Query(queryName);
            if(refQuery != null)
            {
                // get the leaf query name
                TreeSet<String> leafQueryNames = new TreeSet<String>();
                getLeafQueryNames(refQuery, leafQueryNames, v5QuerySet, environment);
                
                // setting it to each leaf query
                for(String leafQName: leafQueryNames)
                {
                    V5Query leafQuery = v5QuerySet.getV5Query(leafQName);
                    if(leafQuery == null)
                    {
                        continue;
                    }
                    
                    // get the metadata path specified in the source (highest precidence) else default to top model path
                    String orgmetadataPath = leafQuery.getMetadataPathInSource();
                    // The source path takes priority; otherwise the leaf inherits the top path,
                    // and a leaf with neither is left untouched.
                    if(orgmetadataPath == null)
                    {
                        orgmetadataPath = topModelPath;
                    }
                    if(orgmetadataPath != null)
                    {
                        leafQuery.setMetadataPath(orgmetadataPath);
                    }
                }
            }
        }
    }
}

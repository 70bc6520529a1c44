/*
 * Works out the module store ids that a set of Moser metadata objects depends on.
 * collectRequiredModuleStoreIds resolves each name through the connection. Objects held in a
 * Framework Model store give their store id directly. Other objects are traced by
 * collectQuerySubject, which parses calculation and filter expressions with parseExprStr when
 * needed, to the query subjects they use and the module that owns them. When one owning module is
 * found, resolveModulesFromQuerySubject adds it, widens its query subjects through joins and
 * same-module references, and then recurses into the sub-modules those subjects draw from.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.macro.MXNodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.bi.platform.moser.common.generated.metadata.UseSpecType;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * ETag computation for MOSERs
 * 
 */
public final class MoserETagUtil {

    /**
     * Computes and returns the store ids of the modules required by the Moser metadata objects with unique names
     * 'objNames'. All objects that are not stored in a Framework Model store must belong to the same module.
     * 
     * In addition to that module, other under-layer modules are also identified, i.e. modules that are embedded
     * directly in it or embedded indirectly via other embedded modules.
     * 
     * @param mc
     *            metadata connection used to resolve the objects
     * @param objNames
     *            Set of unique names of Moser meta data objects
     * @param env
     *            Moser environment
     * @return the StoreIDs of the required modules, or null if they can't be determined or none are required
     * 
     */
    public static Set<String> collectRequiredModuleStoreIds (MoserMetadataConnection mc, Set<String> objNames, MoserEnv env) {
        // Collects store ids from both the Framework Model branch and the module walk below; the
        // set is returned only if it ends up non-empty.
        HashSet<String> requiredModules = new HashSet<String>();

        // Keyed by a (store id, module) pair, so each owning module gets one entry and the
        // recursive step can read the id as first and the module as second; more than one key at
        // the end means the objects span modules.
        HashMap<Pair, Set<MoserQuerySubject>> metadataByModule = new HashMap<Pair, Set<MoserQuerySubject>>();

        for (String ref : objNames) {
            // One-element array used as an out-parameter: the branch below treats a non-null slot
            // 0 after getMetadata as the id of the Framework Model store holding the object.
            String[] fmStoredId = { null };

            IMetadata md = mc.getMetadata(ref, fmStoredId, false);

            // A single unresolvable name aborts the whole computation with null instead of giving
            // a partial set.
            if (md == null) {
                // can't resolve metadata object
                return null;
            }

            if (fmStoredId[0] != null) {
                // expression or other object in Framework Model store
                requiredModules.add(fmStoredId[0]);
            } else {
                Set<MoserQuerySubject> qss = new HashSet<MoserQuerySubject>();
                // Fills qss as a side effect and returns the owning module, or null for object
                // types it does not handle or expressions it cannot resolve.
                MoserModule theModule = collectQuerySubject(md, qss);

                if (theModule == null) {
                    // non-supported object type
                    return null;
                }

                // the module must be identified by a unique name
                String moduleStoreId = theModule.getUniqueName();

                // The connection's own module is recorded under the module manager's top-module
                // store id instead of its unique name.
                if (mc.module.equals(theModule)) {
                    // this is top-module
                    moduleStoreId = mc.getModuleManager().topModuleStoreId;
                }

                Pair key = new Pair(moduleStoreId, theModule);

                Set<MoserQuerySubject> st = metadataByModule.get(key);

                if (st == null) {
                    st = new HashSet<MoserQuerySubject>();
                    metadataByModule.put(key, st);
                }

                // Merging into the shared set lets several objects from the same module be
                // resolved together in one walk.
                st.addAll(qss);
            }
        }

        // Example: names from modules A and B give two keys and a null result; zero keys means
        // every object came from a Framework Model store, so only those ids are returned.
        if (metadataByModule.size() > 1) {
            // There are more than one module
            return null;
        } else if (metadataByModule.size() == 1) {
            Pair moduleStoreId = metadataByModule.keySet().iterator().next();
            Set<MoserQuerySubject> qss = metadataByModule.get(moduleStoreId);
            if (resolveModulesFromQuerySubject(moduleStoreId, qss, requiredModules, env) == false) {
                return null;
            }
        }

        // Empty when objNames is empty, so callers get null rather than an empty set.
        if (requiredModules.isEmpty()) {
            return null;
        }

        return requiredModules;
    }

    /**
     * Walks up the parent chain past objects of any other type and returns the first query subject
     * or query item ancestor, or null when the chain ends without one.
     */
    protected static IMetadata getMoserParent(IMetadata md) {
        IMetadata p = md.getParentObject();

        while (p != null) {
            if (p instanceof MoserQuerySubject || p instanceof MoserQueryItem) {
                return p;
            }

            p = p.getParentObject();
        }

        return null;
    }

    /*
     * Only supports query items, calculations and filter objects.
     * 
     * Return the owning module if all dependants could be resolved; return null otherwise;
     * 
     * collect query subjects involved
     */
    protected static MoserModule collectQuerySubject(IMetadata md, Set<MoserQuerySubject> qss) {
        // A query item's subject is its parentQS, and the owning module is that subject's parent
        // module.
        if (md instanceof MoserQueryItem) {
            MoserQuerySubject qs = ((MoserQueryItem) md).parentQS;
            qss.add(qs);
            return qs.getParentModule();
        }

        // Only calculations and filters go on; any other type returns null, which makes the caller
        // return null.
        if (!(md instanceof MoserCalculation) && !(md instanceof MoserFilter)) {
            return null;
        }

        // A calculation or filter nested under a query subject or query item belongs to that
        // subject, so only ones without such an ancestor need their expression parsed.
        IMetadata parent = getMoserParent(md);

        if (parent instanceof MoserQuerySubject) {
            MoserQuerySubject qs = (MoserQuerySubject) parent;
            qss.add(qs);
            return qs.getParentModule();
        }

        if (parent instanceof MoserQueryItem) {
            MoserQuerySubject qs = ((MoserQueryItem) parent).parentQS;
            qss.add(qs);
            return qs.getParentModule();
        }

        String expr = null;
        // The object's own module is used both to parse the expression and to look up the names it
        // references.
        MoserModule module = null;

        if (md instanceof MoserCalculation) {
            MoserCalculation moserCalc = (MoserCalculation) md;
            expr = moserCalc.getExpression();
            module = moserCalc.getParentModule();
        } else {
            MoserFilter moserFilter = (MoserFilter) md;
            expr = moserFilter.getExpression();
            module = moserFilter.parentModule;
        }

        return collectQuerySubjectFromExpr(expr, module, qss);
    }

    protected static MoserModule collectQuerySubjectFromExpr(String expr, MoserModule moserModule, Set<MoserQuerySubject> qss) {
        IXQEQueryNode node = null;

        // A parse failure is treated like an unsupported object and yields null.
        try {
            node = parseExprStr(expr, moserModule);
        } catch (XQERuntimeException e) {
            return null;
        }

        // node type of multi-part identifiers
        IXQEQueryNode[] objs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);

        // An expression with no identifiers, such as a constant, is owned by moserModule and adds
        // no query subjects.
        if (objs.length == 0) {
            // non-objects are presented in expression,
            // thus defining moserModule is an owner of this expression
            // constant expression, etc,
            return moserModule;
        }

        // A set, so an identifier referenced several times in the expression is looked up only
        // once.
        HashSet<String> allObjNames = new HashSet<String>();
        V5MultiPartIdentifier multiPart = null;

        for (IXQEQueryNode o : objs) {
            multiPart = (V5MultiPartIdentifier) o;

            String id = multiPart.getIdentifier();

            // An identifier without text cannot be resolved, so the whole expression fails.
            if (id == null || id.isEmpty()) {
                return null;
            }

            allObjNames.add(id);
        }

        for (String ref : allObjNames) {
            // Each name is looked up by short name in moserModule and then passed back through
            // collectQuerySubject, so a calculation that refers to another calculation is followed
            // until query items or subjects are reached.
            IMetadata md = moserModule.getExpressionObjectByShortNameThis(ref);

            if (md == null) {
                return null;
            }

            // Only success matters here: the subjects found join qss, and moserModule, not the
            // module returned by the recursive call, is reported as the owner.
            if (collectQuerySubject(md, qss) == null) {
                return null;
            }
        }

        return moserModule;
    }

    /**
     * Builds a fresh planning environment for each call and runs the V5 expression processor on
     * the string.
     */
    protected static IXQEQueryNode parseExprStr(String expr, MoserModule module) {
        MoserMetadataConnection conn = module.getMetadataConnection();

        Locale exprLC = module.getExpressionLocale();

        // Locale fallback order is the module's locale, then the connection's, then "en".
        if (exprLC == null) {
            exprLC = conn.getExpressionLocale();
        }

        if (exprLC == null) {
            exprLC = new Locale("en");
        }

        // Needs an execution environment bound to the current context; its request environment
        // seeds the planning environment.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();

        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment());
        planEnv.setMetdataConnection(conn);

        XQETrace trace = new XQETrace();
        XQEIDGenerator idGenerator = new XQEIDGenerator();
        // The node factory combines the V5, V5 expression and macro node factories, and it shares
        // one trace and one id generator with the planning environment. All of this wiring is done
        // before process is called.
        XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
        nodeFactory.addNodeFactory(new V5NodeFactory());
        nodeFactory.addNodeFactory(new V5ExpNodeFactory());
        nodeFactory.addNodeFactory(new MXNodeFactory());
        nodeFactory.setNodeIDGenerator(idGenerator);
        nodeFactory.setTrace(trace);
        nodeFactory.setPlanningEnvironment(planEnv);
        planEnv.setTrace(trace);
        planEnv.setNodeFactory(nodeFactory);

        IXQEQueryNode node = V5ExpressionProcessor.process(expr, planEnv, exprLC, null, false);

        return node;
    }

    /**
     * A store id marking a session temp module counts as a data module whatever the module's type;
     * otherwise the module's type must equal the MODULE use-spec value.
     */
    protected static boolean isDataModule(String storeId, MoserModule module) {
        if (MoserModuleUtil.isSessionTempID(storeId)) {
            // this is session temp module
            return true;
        }

        return UseSpecType.MODULE.value().equals(module.getType());
    }

    /**
     * Adds this module's store id and, for data modules, the store ids of the sub-modules its
     * subjects depend on, recursing through them. Returns false only when a source lookup fails
     * here or in a sub-module; requiredModules is shared across the recursion.
     */
    protected static boolean resolveModulesFromQuerySubject(Pair moduleStoreId, Set<MoserQuerySubject> qss, Set<String> requiredModules, MoserEnv env) {

        String storeId = (String) moduleStoreId.getFirst();

        // The id is added before the data-module check, so non-data modules are still counted as
        // required.
        requiredModules.add(storeId);

        MoserModule module = (MoserModule) moduleStoreId.getSecond();

        // only data modules are examined further
        if (qss.isEmpty() || !isDataModule(storeId, module)) {
            return true;
        }

        // Join paths matter only when two or more subjects must be connected and the module
        // defines relationships.
        if (qss.size() > 1 && !module.relationships.isEmpty()) {
            addQuerySubjectsForJoins(module, qss);
        }

        // lst is a worklist for a closure over same-module references. The do-while runs at least
        // once, which the non-empty check above makes valid. Example: qss {A}, A refers to B, B
        // refers to C: i=0 adds B (size 2), i=1 adds C (size 3), i=2 adds nothing and the loop
        // ends.
        ArrayList<MoserQuerySubject> lst = new ArrayList<MoserQuerySubject>(qss);
        HashSet<MoserQuerySubject> qsUseSameModule = new HashSet<MoserQuerySubject>();

        int i = 0;
        int size = lst.size();
        int nNew;
        do {
            MoserQuerySubject qs = lst.get(i);

            Set<MoserQuerySubject> qssAdded = getRefQuerySubjectsSameModule(qs);

            nNew = 0;

            if (qssAdded != null && !qssAdded.isEmpty()) {
                for (MoserQuerySubject q : qssAdded) {
                    if (!qss.contains(q)) {
                        qss.add(q);
                        lst.add(q);
                        ++nNew;
                    }
                }

                // Subjects with same-module references are recorded here so the source-module
                // lookup below skips them.
                qsUseSameModule.add(qs);
            }

            // size grows by the count of new entries so the loop reaches subjects added during
            // this pass.
            size += nNew;
        } while (++i < size);

        // All querySubjects from submodules which are refs by this moodule's qss
        HashMap<Pair, Set<MoserQuerySubject>> qssFromSubModules = new HashMap<Pair, Set<MoserQuerySubject>>();

        for (MoserQuerySubject q : qss) {

            // test for other namespace
            if (q.originalRefs != null) {
                for (String r : q.originalRefs) {
                    String refInQS = r.trim();

                    // Only two-part references such as "ns.item" are checked. The first use spec
                    // whose identifier matches the first part ends the search, and its storeID is
                    // added only when it is present and the spec's type is MODULE.
                    String[] nameParts = refInQS.split("\\.");

                    if (nameParts.length == 2) {

                        for (JSONObject m : module.mUseSpecs) {

                            if (nameParts[0].equals(m.get("identifier"))) {
                                String sId = (String) m.get("storeID");

                                if (sId != null && UseSpecType.MODULE.value().equals(m.get("type"))) {
                                    // this is sub-model namespace
                                    requiredModules.add(sId);
                                }

                                break;
                            }

                        }
                    }

                }
            }

            QsClassifierType tp = q.getClassifier();

            // Plain query subjects with no same-module references get their refs resolved in a
            // source module, and the results are grouped by that source module.
            if (!qsUseSameModule.contains(q) && QsClassifierType.QUERY_SUBJECT.equals(tp) && q.refs != null) {
                for (String ref : q.refs) {
                    // get the referenced object in the source module
                    IMetadata srcObj = MoserModuleUtil.getSourceQuerySubjectRelationshipFromSourceModule(module, module.getMetadataConnection().theConnectionPassport,
                            module.getMetadataConnection().cookies, ref, env);

                    // Any result other than a query subject, including null, makes the whole
                    // resolution return false.
                    if (srcObj instanceof MoserQuerySubject) {
                        MoserQuerySubject srcQS = (MoserQuerySubject) srcObj;
                        MoserModule srcModule = srcQS.getParentModule();
                        // get storeID from this submodules
                        String srcStoreId = srcModule.getUniqueName();

                        // Same (store id, module) key shape as the top-level call, so the
                        // recursive call can unpack it the same way.
                        Pair srcKey = new Pair(srcStoreId, srcModule);

                        Set<MoserQuerySubject> srcQss = qssFromSubModules.get(srcKey);

                        if (srcQss == null) {
                            srcQss = new HashSet<MoserQuerySubject>();
                            qssFromSubModules.put(srcKey, srcQss);
                        }

                        srcQss.add(srcQS);
                    } else {
                        // TODO: report source walk failure
                        return false;
                    }
                }
            }
        }

        // recursively navigate into sub-modules
        for (Map.Entry<Pair, Set<MoserQuerySubject>> entry : qssFromSubModules.entrySet()) {
            // The first failing sub-module stops the walk and its false result is passed up.
            if (!resolveModulesFromQuerySubject(entry.getKey(), entry.getValue(), requiredModules, env)) {
                // propagate search status
                return false;
            }
        }

        // this moser provides all required metadata objects
        return true;
    }

    /**
     * Builds an undirected graph with the module's query subjects as nodes and its relationships
     * as default-weight edges. It asks for the shortest path trees that connect every subject in
     * qss, then adds both ends of each edge on those trees to qss. Example: qss {A, C} with
     * relationships A-B and B-C adds B.
     */
    protected static void addQuerySubjectsForJoins(MoserModule module, Set<MoserQuerySubject> qss) {
        IUndirectedGraph newGraph = new UndirectedGraph(null);

        HashMap<String, MoserQuerySubject> seen = new HashMap<String, MoserQuerySubject>();
        for (MoserQuerySubject entObj : module.querySubjects) {
            String entId = entObj.getID();

            newGraph.addNode(entId);
            seen.put(entId, entObj);
        }

        HashMap<String, IRelationship> seenJoins = new HashMap<String, IRelationship>();
        for (IRelationship joinObj : module.relationships) {

            int weight = RQPJoinPathFinder.Weight.Default.getWeight();

            String leftId = joinObj.getLeftRefObjectId();
            String rightId = joinObj.getRightRefObjectId();

            // A relationship whose ends are not both query subjects of this module is left out of
            // the graph.
            if (!seen.containsKey(leftId) || !seen.containsKey(rightId)) {
                // a referenced object could not be found in this module;
                // ignore this relationship
                continue;
            }

            String id = joinObj.getID();
            newGraph.addEdge(id, leftId, rightId, weight, false);
            // Maps edge ids back to relationships so the path trees can be turned back into
            // subjects below.
            seenJoins.put(id, joinObj);
        }

        // Create a list of the entity ids that must be joined
        ArrayList<String> entityIdsToJoin = new ArrayList<String>();
        for (MoserQuerySubject q : qss) {
            entityIdsToJoin.add(q.getID());
        }

        // receives the total path weight
        int[] pathWeight = new int[1];
        // receives the shortest path trees
        ArrayList<ArrayList<String>> shortestJoinPaths = new ArrayList<ArrayList<String>>();
        newGraph.getAllShortestPathTrees(entityIdsToJoin, shortestJoinPaths, pathWeight, false);

        // now let's convert the join ids from our subtrees into the relationships that they actually represent
        for (ArrayList<String> l : shortestJoinPaths) {
            IRelationship joinObj;
            String leftId;
            String rightId;

            // Path entries are edge ids, looked up in seenJoins to find the subjects at both ends.
            for (String s : l) {
                joinObj = seenJoins.get(s);
                leftId = joinObj.getLeftRefObjectId();
                rightId = joinObj.getRightRefObjectId();

                qss.add(seen.get(leftId));
                qss.add(seen.get(rightId));
            }
        }
    }

    /**
     * Returns the query subjects in the same module that qs builds on, or null rather than an
     * empty set when there are none.
     */
    protected static Set<MoserQuerySubject> getRefQuerySubjectsSameModule(MoserQuerySubject qs) {
        QsClassifierType tp = qs.getClassifier();
        Set<MoserQuerySubject> rt = null;

        // unclassified and SQL query subjects have no same-module references
        if (tp == null || QsClassifierType.SQL_QUERY_SUBJECT.equals(tp)) {
            // Unclassified and SQL query subjects give null.
            return rt;
        }

        if (QsClassifierType.QUERY_SUBJECT.equals(tp)) {
            if (qs.refs != null) {
                MoserModule module = qs.getParentModule();

                for (String ref : qs.refs) {
                    // Refs are looked up by id in the parent module; refs not found there are
                    // skipped here and are resolved as source-module refs by the caller instead.
                    IMetadata md = module.querySubjectsById.get(ref);

                    if (md != null) {
                        if (rt == null) {
                            rt = new HashSet<MoserQuerySubject>();
                        }

                        rt.add((MoserQuerySubject) md);
                    }
                }
            }
        } else {
            // Every other classifier takes all of its source query subjects, cast to
            // MoserQuerySubject.
            for (IQuerySubject q : qs.sourceQuerySubjects) {
                if (rt == null) {
                    rt = new HashSet<MoserQuerySubject>();
                }

                rt.add((MoserQuerySubject) q);
            }
        }

        return rt;
    }
}

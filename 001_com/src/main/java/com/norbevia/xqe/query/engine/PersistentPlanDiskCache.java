package com.norbevia.xqe.query.engine;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.decoration.rulesfactory.OLAPDecorationRulesFactory;
import com.norbevia.xqe.runtree.relational.XTableFunction;
import com.norbevia.xqe.util.ArrayWrapper;
import com.norbevia.xqe.util.LocaleConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * PersistentPlanDiskCache is used for storing query execution plans on disk.
 * This is referred to as the "PPC" (Persistent Plan Cache).
 * The main goal of the PPC is to avoid having to plan queries 
 * that are run on a regular basis.<br>
 * <ul>Main features are:
 * <li>Plan files are located by model, model modification time, report name
 * and the names of the retrieved datasets.</li>
 * <li>A stored plan is only reused when its plan key matches the requested one.</li>
 * </ul>
 *
 */
final public class PersistentPlanDiskCache {
    private static final String STRING_XML_FILENAME_EXTENSION = ".xml";
    private static final String STRING_UNDERSCORE = "_";
    private static final String STRING_ARROW_NEWLINE = "-->\n";
    private static final String STRING_PLANKEY = "planKey";
    private static final String STRING_DOC = "doc";
    private static final String EXMSG_QUERYSETSTRING_WAS_NULL = "querySetString was null";
    private static final String EXMSG_PLANTREE_WAS_NULL = "planTree was null";
    private static final String NEWLINE = "\n";
    
    private static String jarVersion = null;
    
    private final java.util.concurrent.locks.ReadWriteLock planCacheLock = 
        new java.util.concurrent.locks.ReentrantReadWriteLock(true);
    
    private PersistentPlanDiskCacheStatistics persistentPlanDiskCacheStatistics =
        new PersistentPlanDiskCacheStatistics();
    
    private static final com.norbevia.xqe.trace.XQELogger TRACE_LOGGER =
        com.norbevia.xqe.trace.XQELog.getLogger(
                com.norbevia.xqe.config.ServiceEnumeration.XQE,
                "XQE",
                "DiskPlanCache",
                com.norbevia.xqe.trace.LogLevel.INFO);    
    
    /**
     * Constructor
     *
     */
    PersistentPlanDiskCache() {
        com.norbevia.xqe.config.XQEConfiguration config =
            com.norbevia.xqe.config.XQEConfigurationManager.getInstance()
                          .getConfiguration(
                                 com.norbevia.xqe.config.ServiceEnumeration.XQE);
        
        TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.INFO,
                        "DiskPlanCache initialized");
    }
    
    /**
     * Store the physical query tree in the DiskPlanCache.
     * @param planTree Physical query tree that is to be stored for later reuse.
     * @param reqEnv  IRequestEnvironment
     * @return boolean true if plan tree was stored, false otherwise.
     */
    public boolean storePlanTree(
                   PlannedV5QuerySet planTree, 
                   com.norbevia.xqe.bibushandler.IRequestEnvironment reqEnv) {
        // sanity check. planTree should never be passed as a null.
        if (null == planTree) {
            persistentPlanDiskCacheStatistics.setReason(
                PersistentPlanDiskCacheStatistics.Reason.BAD_ARGUMENTS);

            throw new IllegalArgumentException(EXMSG_PLANTREE_WAS_NULL);        
        }
        
        // A plan loaded from disk is reported as stored without rewriting. This keeps the file,
        // and its directory timestamp, unchanged across reuse.
        if (planTree.getReadFromPersistentStore()) {
            // This query plan was read from the persistent store.  
            // No need to rewrite it
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.PLAN_WAS_READ_FROM_PPDC);
            return true;
        }
        
        // Statistics are reset only after the early return above. A plan read from disk therefore
        // keeps the previous run's counters apart from the reason.
        persistentPlanDiskCacheStatistics.halfHeartedReset();
        
        if (!planTree.isCacheable()) {
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.PLAN_MARKED_NOT_CACHEABLE);
            return false;
        }
        
        // if not on execute or getParameter, we will not write the plan to disk
        boolean filterOnOperationName = true;
        if (filterOnOperationName) {
            if (! ("execute".equals(planTree.getOperationName()) ||
                   "getParameters".equals(planTree.getOperationName())) ) {
                persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.UNSUPPORTED_COMMAND);
                return false;
            }
        }
        
        boolean disableRelationalXTab = true;
        // if TRUE, plans containing relational crosstab nodes are not stored
        if (disableRelationalXTab) {
            boolean includeSelf = false;
            java.util.List<com.norbevia.xqe.ast.IXQEQueryNode> nodes = 
                    planTree.getFirstDescendantsOfTypeOrdered(XNodeTypeEnum.XRELATIONALCROSSTAB, includeSelf);
            if (nodes.size() > 0) {
                persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.UNSUPPORTED_XRELATIONAL_CROSSTAB);
                return false;
            }
        }
        
        boolean disableDMR = true;
        if (disableDMR) {
            boolean includeSelf = false;
            // XMdxLocal nodes
            IXQEQueryNode[] nodes = 
                planTree.getDescendantsOfType(XNodeTypeEnum.XMDXLOCAL,
                        includeSelf);
            for (IXQEQueryNode n : nodes) {
                // The cast relies on getDescendantsOfType returning only XMdxLocal nodes for this
                // type code.
                XMdxLocal xMdxLocal = (XMdxLocal) n;
                if (xMdxLocal.isDMR()) {
                    persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.UNSUPPORTED_XMDXLOCAL_ISDMR);
                    return false;
                }
            }
        }

        boolean disableXFunctionCursor = true;
        if (disableXFunctionCursor) {
            boolean includeSelf = false;
            // XTableFunction nodes
            IXQEQueryNode[] nodes = 
                planTree.getDescendantsOfType(XNodeTypeEnum.XTABLEFUNCTION,
                        includeSelf);
            for (IXQEQueryNode n : nodes) {
                // The cast relies on every node of this type code being an XTableFunction. Any
                // function named "Cursor", in any case, makes the plan unstorable.
                XTableFunction tableFunction = (XTableFunction) n;
                if ("Cursor".equalsIgnoreCase(tableFunction.getFunction().getName())) {
                    persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.UNSUPPORTED_XTABLEFUNCTION_OVER_CURSOR);
                    return false;
                }
            }
        }

        boolean disableXMdx = true;
        if (disableXMdx) {
            // Here the root counts too, so a plan whose root is itself of either type is refused.
            boolean includeSelf = true;
            // XMdx or XMdxNode nodes
            if (planTree.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDX, includeSelf) != null || 
                planTree.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XMDXLOCALNODE, includeSelf) != null) {
                persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.UNSUPPORTED_XMDX_OR_XMDXNODE);
                return false;
            }
        }
        
        String querySetString = planTree.getPlanKey();
        
        // The flag is a fixed local constant. A plan without a key is always skipped quietly,
        // without setting a reason.
        if (null == querySetString) {
            boolean throwException = false;
            if (throwException) {
                persistentPlanDiskCacheStatistics.setReason(
                    PersistentPlanDiskCacheStatistics.Reason.BAD_ARGUMENTS);
                throw new IllegalArgumentException(EXMSG_QUERYSETSTRING_WAS_NULL);
            }
            return false;
        }
        
        ArrayWrapper<String> planCacheKey = 
            constructPlanCacheKey(querySetString, reqEnv);

        if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.TRACE)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Stored plan tree for plan cache key ")
                  .append(querySetString);
            TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.TRACE, 
                            buffer.toString());
        }
        
        // Statistics collector 
        boolean enableStats = false;
        if (enableStats) {
            com.norbevia.xqe.util.MemoryWalker.MemoryStatistics stats = 
                com.norbevia.xqe.util.MemoryWalker.deepStatistics(planCacheKey);
            stats.printStats("CacheManager::storePlanTree planCacheKey");
            stats =
                com.norbevia.xqe.util.MemoryWalker.deepStatistics(planTree);
            stats.printStats("CacheManager::storePlanTree planTree");        
        }

        // Get the planning environment from the plan
        PlanningEnvironment planEnv = (PlanningEnvironment) planTree.getPlanningEnvironment();
        
        // Get the filename for saving the plan.
        String planFileName = getPlanFileName(reqEnv, planEnv, 
                planCacheKey, planTree.getReportName(), planTree.getRetrieveDatasets());
        
        // Check for not being able to compute a filename.
        if (planFileName == null) {
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.FILENAME_CAN_NOT_BE_COMPUTED);
            return false;
        }
        
        // The file name is recorded before the write. It stays in the statistics even if
        // writePlanToFile throws.
        persistentPlanDiskCacheStatistics.setLastFileName(planFileName);
        try {
            // Acquiring the lock inside try means that if lock() itself failed, unlock() in
            // finally would throw. The unresolved-parameter path locks before try.
            planCacheLock.writeLock().lock();
            // Write the plan to disk.
            writePlanToFile(reqEnv, planTree, planFileName);
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.SUCCESS);
            if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.INFO)) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("Stored plan tree for report: ")
                      .append(planTree.getReportName())
                      .append(" to file: ")
                      .append(planFileName);
                TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.INFO, 
                                buffer.toString());
            }
            return true;
        } finally {
            planCacheLock.writeLock().unlock();
        }
        
    }
    
    /**
     * Remove the plan from the cache.
     * Not supported.
     * @param querySet the PlannedV5QuerySet to be removed from the cache.
     */
    void removePlanTree(PlannedV5QuerySet querySet) {
        // No support for persisting and deleting separate files for 
        // each querySet of the plan
    }
    
    /**
     * Construct the plan cache key from the CAM passport, the run locale,
     * the product locale and the query key.
     * 
     * @param queryKey
     * @param reqEnv
     * @return the plan cache key
     */
    private ArrayWrapper<String> constructPlanCacheKey(
                                    String queryKey, 
                                    com.norbevia.xqe.bibushandler.IRequestEnvironment reqEnv) {
        // The key holds the passport and both locales, but getPlanFileName does not use it to form
        // the path. Plans for different users or locales therefore map to the same file, and only
        // the plan key check in getPlanTree tells them apart.
        String[] keyArray = {reqEnv.getCAMPassport(),
                LocaleConverter.localeToStr(reqEnv.getRunLocale()),
                LocaleConverter.localeToStr(reqEnv.getProductLocale()),
                queryKey};
        return new ArrayWrapper<>(keyArray);
    }
    
    /**
     * getPlanFileName
     * 
     * "<dataDir>/PPCs_<build number>/<model>/<model modification time>/<ReportName>_<DatasetName1>_<DatasetNameN>.xml"
     * 
     * @param reqEnv - Information about the request.
     * @param planEnv - The created plan environment
     * @param planCacheKey - The plan cache key we are trying to use
     * @param reportName - The name of the report that is running.
     * @param retrieveDatasetNames - The names of the datasets that have been specified
     * as backgroundable.
     * @return The filename to save the plan to (even for unresolved parameter cases),
     * or null if the request has no model path or the names lead outside the
     * plan directory.
     */
    private String getPlanFileName(IRequestEnvironment reqEnv, PlanningEnvironment planEnv,
                              ArrayWrapper<String> planCacheKey, 
                              String reportName,
                              String [] retrieveDatasetNames) {
        
        com.norbevia.xqe.config.XQEConfiguration config =
            com.norbevia.xqe.config.XQEConfigurationManager.getInstance()
                          .getConfiguration(
                                 com.norbevia.xqe.config.ServiceEnumeration.XQE);
        
        String fn = null;
        
        String buildNumber = getXqeServiceJarVersion();
        
        // Without a model path, no file name can be formed. Callers map this null to
        // FILENAME_CAN_NOT_BE_COMPUTED, or to a silent return.
        if (reqEnv.getModelPath() == null) {
            return null;
        }
        
        // Get a MetadataConnection from reqEnv and use it to get info about the model
        // such as name and modification time.  This is needed to determine the plan file path.
        MetadataConnection metadataConnection = 
            MetadataService.getInstance().getConnection(
                MetadataService.getProviderTypeFromModelPath(reqEnv.getModelType(), reqEnv.getModelPath()), 
                                                            reqEnv.getModelPath(), reqEnv.getExecutionEnvironment(), true);
        
        String modelPart = null;
        long modelModificationTime = 0;

        // a package name decides what we'll use for the filename
        modelPart = metadataConnection.getPackageName();
        // With a package name, the time comes from the "cmModificationTime" item. If that item is
        // missing or not a Long, the time stays 0 and every such plan lands under the 0-epoch
        // directory.
        if (modelPart != null) {
            Object obj = metadataConnection.getModelConnectionItem("cmModificationTime");
            if (obj != null && obj instanceof Long) {
                modelModificationTime = (Long)obj;
            }
        } else {
            // Without a package name, use the model file path and the
            // modification time of the model file.
            modelPart = (String) metadataConnection.getModelConnectionItem("modelFilePath");
            File modelXML = new File(modelPart);
            modelModificationTime = modelXML.lastModified();
            modelPart = modelPart.replace("/model.xml", "");
        }
        
        // Get the data path that is used to determine the directory that plans should be stored in.
        String dataPath = config.getXqeDataDirectory();
        // Build the directory path that is used to construct the file path.
        StringBuilder cachePlanDirectory = new StringBuilder(dataPath);

        cachePlanDirectory.append(File.separatorChar);
        cachePlanDirectory.append("PPCs");
        
        // Include the build number
        if (null != buildNumber) {
            cachePlanDirectory.append(STRING_UNDERSCORE);
            cachePlanDirectory.append(com.norbevia.xqe.util.FileUtil.makeJavaIdentifier(buildNumber, STRING_UNDERSCORE.charAt(0)));
        }
        
        cachePlanDirectory.append(File.separatorChar);
        cachePlanDirectory.append(com.norbevia.xqe.util.FileUtil.makeJavaIdentifier(modelPart, STRING_UNDERSCORE.charAt(0)));
        cachePlanDirectory.append(File.separatorChar);

        // The modification time, to the millisecond, is a directory level. A model changed after a
        // plan was stored gives a new path, so older plans are never found again rather than
        // reused.
        String ctime = 
            org.apache.commons.lang.time.DateFormatUtils.format(
                modelModificationTime, "yyyyMMdd_HHmmss_SSS");
        cachePlanDirectory.append(ctime);
        cachePlanDirectory.append(File.separatorChar);

        // The directory is captured before the report and dataset names are appended. It is the
        // boundary that the finished path is checked against.
        String planDirectory = cachePlanDirectory.toString();

        // The report name and dataset names are appended as given, without makeJavaIdentifier. The
        // containment check below is the only guard on them.
        cachePlanDirectory.append(reportName);

        // The dataset order becomes part of the file name. For example, report "R" with datasets
        // "A" and "B" gives "R_A_B.xml", while "B", "A" gives "R_B_A.xml", a different file.
        for (String queryName : retrieveDatasetNames) {
            cachePlanDirectory.append(STRING_UNDERSCORE);
            cachePlanDirectory.append(queryName);
        }
        
        // Add the file extension
        cachePlanDirectory.append(STRING_XML_FILENAME_EXTENSION);
        
        fn = cachePlanDirectory.toString();
        
        ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
        fn = cclConfig.resolveEffectivePath(fn);
        
        // Both sides go through resolveEffectivePath and are canonicalised in isWithinDirectory,
        // so a report or dataset name holding ".." or a separator that escapes the dated model
        // directory yields null and nothing is read or written.
        if (!isWithinDirectory(cclConfig.resolveEffectivePath(planDirectory), fn)) {
            return null;
        }
        
        return fn;
    }
    
    /**
     * Checks that a path lies inside the given directory.
     * 
     * @param directory - The base directory.
     * @param path - The path to check.
     * @return true if path is located below directory, false otherwise.
     */
    private static boolean isWithinDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling whose name only starts with the base from
            // passing. For example, "/data/PPCs_1/m/x" must not accept "/data/PPCs_1/m/x2/r.xml".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * get the xqeService jar file version
     * 
     * @return String jar version
     */
    public static String getXqeServiceJarVersion() {
        // The version is read once and cached in a static field. A null result (no jar, manifest,
        // section or attribute) is not cached, so the jar is opened again on every call until a
        // version is found.
        if (null == jarVersion) {
            String version = null;
            
            ICCLConfiguration cclConfig = XQECCLConfigurationFactory.getInstance();
            XQEConfiguration config = com.norbevia.xqe.config.XQEConfigurationManager.
              getInstance().getConfiguration(ServiceEnumeration.XQE);
            StringBuilder sb = 
                new StringBuilder(config.getBinDirectory());
            sb.append("/../webapps/p2pd/WEB-INF/lib/xqeService.jar");            
            
            try {
                String jarFilename = cclConfig.resolveEffectivePath(sb.toString());
                 
                try (JarFile jarfile = new JarFile(jarFilename)) {
                    Manifest manifest = jarfile.getManifest();
                    if (manifest != null) {
                        
                        // The version is taken from the per-entry manifest section
                        // "com/norbevia/xqe", not from the main attributes.
                        Attributes attrs = manifest.getAttributes("com/norbevia/xqe");
                        if (attrs != null) {
                            version = attrs.getValue(Attributes.Name.SPECIFICATION_VERSION);
                        }
                    }
                }
            } catch (IOException ioe) {
                // if we got an ioe, no action required.  just
                // return build number set to null and the
                // caller will deal with that
            }
            jarVersion = version;
        }
        return jarVersion;
    }

    /**
     * Get the plan from the cache.
     * @param querySetString - The key to retrieve the plan.
     * @param planEnv - The planning environment of the current request.
     * @return PlannedV5QuerySet if found in the cache, null otherwise.
     */
    public PlannedV5QuerySet getPlanTree(String querySetString,
                                         PlanningEnvironment planEnv) {
        com.norbevia.xqe.bibushandler.RequestEnvironment reqEnv =
            planEnv.getRequestEnvironment();
        
        // Unlike storePlanTree, the reset here comes before the argument check, so a null key
        // still clears the previous counters.
        persistentPlanDiskCacheStatistics.halfHeartedReset();
        
        // sanity check. querySetString should never be passed as a null.
        if (null == querySetString) {
            persistentPlanDiskCacheStatistics.setReason(
                PersistentPlanDiskCacheStatistics.Reason.BAD_ARGUMENTS);
            throw new IllegalArgumentException(EXMSG_QUERYSETSTRING_WAS_NULL);
        }
        
        ArrayWrapper<String> planCacheKey = constructPlanCacheKey(querySetString, reqEnv);
        PlannedV5QuerySet planTree = null;

        // Get the file name that we would expect the plan to be in.  The name
        // is based on the report (and datasets) and on the model and its modification time.
        String planFileName = null;
        planFileName = getPlanFileName(reqEnv, planEnv, planCacheKey, reqEnv.getReportName(), reqEnv.getRetrieveDatasets());
        // Check for not being able to calculate a filename.
        if (planFileName == null) {
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.FILENAME_CAN_NOT_BE_COMPUTED);
            TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.WARN,
                             "Reuse from file, unable to determine the filename for reportName=" + reqEnv.getReportName());
            return null;
        }
             
        // Does the file exist?
        File f = new File(planFileName);
        // A missing file counts as a miss. Checking existence first avoids parsing and the
        // exception path in readPlanFromFile.
        if (!f.exists()) {
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.PLAN_NOT_FOUND);
            persistentPlanDiskCacheStatistics.incrMissCount();
            return null;
        }
        
        if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.INFO)) {
            TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.INFO,
                             "Reuse from file, did not check if macros evaluated to same value" +
                             " reportName=" + reqEnv.getReportName());
        }
        
        // read the stored plan from file
        PlannedV5QuerySet p = readPlanFromFile(reqEnv, planFileName);
        
        if (p != null) {
            persistentPlanDiskCacheStatistics.setLastFileName(planFileName);
            // check to see if this stored plan matches the plan we are looking for:
            // the plan key should match
            
            boolean planKeysAreTheSame = p.getPlanKey().equals(querySetString);
            
            if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.INFO)) {
                StringBuilder buffer = new StringBuilder();
                if (planKeysAreTheSame) {
                    buffer.append("Plan key matches plan key ");
                } else {
                    buffer.append("Plan key does NOT match plan key ");
                }
                buffer.append(" from file: ").append(planFileName);
                TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.INFO, 
                                buffer.toString());
            }

            if (! planKeysAreTheSame) {
               // The plan keys differ, throw away this plan
               // and set the plan equal to null so we will re-plan
               persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.KEYS_DO_NOT_MATCH);
               p = null;
            }
        }
        
        if (p != null) {
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.SUCCESS);

            planTree = p;
            // Setting the key again is redundant after the equality check, but it keeps the
            // requested instance.
            planTree.setPlanKey(querySetString);
            planTree.setPlanTime(System.currentTimeMillis());
            // This flag makes a later storePlanTree call return true without rewriting the file.
            planTree.setReadFromPersistentStore(true);
            planTree.incrementUseCount();
            persistentPlanDiskCacheStatistics.incrHitCount();
        } else {
            persistentPlanDiskCacheStatistics.incrMissCount();
            if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.WARN)) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("Failed to read plan from file: ").append(planFileName);
                TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.WARN, 
                                 buffer.toString());
            }
        }
        return planTree;
    }
    
    /**
     * macrosResolveToSameValues
     * This routine will iterate the Macros and make sure that they
     * would still evaluate to the same values that are stored in the plan.
     * 
     * @param macroMap map of macros and values as currently stored on disk
     * @param planEnv The planning environment for this run.
     * @param reqEnv Environment information about the current request
     * @return true if the macros currently resolve to the same value that is stored on disk, 
     * false otherwise.
     */
    private boolean macrosResolveToSameValues(
            TreeMap<String, String> macroMap, 
            IPlanningEnvironment planEnv, 
            RequestEnvironment reqEnv) {
        // If there are no macros, consider that to be OK.
        if ((macroMap == null) || macroMap.size() == 0) {
            return true;
        }
        
        // Install the planEnv as the active execution environment
        // this is needed for metadata loading and the like
        planEnv.setPlanningActive(reqEnv);
        try {
            MacroExpander macroExpander = new MacroExpander();
            
            for (Map.Entry<String, String> entry : macroMap.entrySet()) {
                String strToExpand = entry.getKey();
                String storedValue = entry.getValue();
                // Expand the macro and see if it has the same value
                // as the stored value

                String expandedString = 
                    macroExpander.expand(null, planEnv, strToExpand);

                // Stops at the first differing macro. Values are compared exactly, including case
                // and whitespace.
                if (!expandedString.equals(storedValue)) {
                    // The stored value does not match the new value
                    // report false.
                    return false;
                }                    
            }
        } finally {
            // Uninstall the execution environment from this thread.
            planEnv.setPlanningInactive();
        }
        
        // All stored values matched the calculated values.
        return true;
    }

    /**
     * Flush all saved plans from the plan cache.
     */
    void clearAll() {
        // Currently, not supported.
    }

    /** Number to append to a filename to make it unique. See #getDumpFilePath(StringBuilder). **/
    private static int fileSeqNumber = 1;

    /**
     * Gets an available, unique, dump file path for a plan.
     * The sequence number is increased until a path is found for which
     * no file exists.  The file itself may or may not exist upon leaving
     * this function.
     * @param filename The requested file name, this may or may not be used.
     * @return A unique file path.
     */
    protected static String getDumpFilePath(StringBuilder filename) {
        StringBuilder leadFilePath = new StringBuilder(getDumpFilePath());
        leadFilePath.append(File.separatorChar);
        leadFilePath.append(com.norbevia.xqe.util.FileUtil.makeJavaIdentifier(filename.toString()));
        StringBuilder tempFilePath = null;
        File f = null;
        // Each probe consumes a number, so numbers are never reused within the process. Existence
        // is checked, not reserved, so the file may appear before the caller writes it.
        while (true) {
            tempFilePath = new StringBuilder(leadFilePath);
            tempFilePath.append(STRING_UNDERSCORE);
            tempFilePath.append(fileSeqNumber);
            tempFilePath.append(STRING_XML_FILENAME_EXTENSION);
            f = new File(tempFilePath.toString());
            ++fileSeqNumber;
            
            if (!f.exists()) {
                break;
            }
        }
        return tempFilePath.toString();     
    }
    /**
     * Gets the file path for a plan dump file.
     * @return The file path.
     */
    private static String getDumpFilePath() {
        com.norbevia.xqe.config.XQEConfiguration configuration = 
            com.norbevia.xqe.config.XQEConfigurationManager.getInstance().getConfiguration(com.norbevia.xqe.config.ServiceEnumeration.XQE);
        String logsDir = configuration.getXqeLogsDirectory();
        ICCLConfiguration cclConfig = null;
        cclConfig = com.norbevia.xqe.config.XQECCLConfigurationFactory.getInstance();
        String epath = cclConfig.resolveEffectivePath(logsDir);
        return epath;
    }
    
    /**
     * Write the plan to disk.
     * 
     * @param reqEnv - The information about the current request.
     * @param p - The pre-existing plan for this query/macro combination
     * @param planFileName - The filename to store the plan in.
     */
    protected void writePlanToFile(
           com.norbevia.xqe.bibushandler.IRequestEnvironment reqEnv, 
           PlannedV5QuerySet p, 
           String planFileName) {
        
        File planFile = new File(planFileName);
        // create the directory path in the planFileName
        if (! planFile.exists()) {
            planFile.getParentFile().mkdirs();
        }
        else {
            // There is an existing file, delete it to avoid problems
            planFile.delete();
        }        
        
        com.norbevia.xqe.trace.TraceLogWriter tlw =
            new com.norbevia.xqe.trace.TraceLogWriter(planFile);
        
        // Make an XQETrace
        com.norbevia.xqe.trace.XQETrace xx = new com.norbevia.xqe.trace.XQETrace();
        xx.addStream(tlw);
        xx.setTraceLevelAll();
        
        PersistentPlan pp = new PersistentPlan();
        
        // Get the PlanningResponseMessages that were generated during 
        // planning and include them in the persisted plan
        ResponseMessageFolder rmf =
            reqEnv.getResponseMessageFolder();
        java.util.List<com.norbevia.xqe.query.engine.ResponseMessage> planningRMs =
            rmf.getPlanningResponseMessages();
        pp.setPlanningResponseMessages(planningRMs);
        
        // get the NAGs that were created during planning.
        ExecutionEnvironment execEnv = (ExecutionEnvironment) reqEnv.getExecutionEnvironment();
        NagCollector nagCollector = execEnv.getNagCollector();
        
        // add the NAGs to the persistent plan
        java.util.List<Nag> nags = nagCollector.getNagMessages();
        pp.setNags(nags);
        
        pp.setReportName(p.getReportName());
        // The duration comes from the plan's own planning environment, not from the one in reqEnv.
        pp.setPlanDurationMilli(p.getPlanningEnvironment().getPlanTime());
        pp.setPlanKey(p.getPlanKey());
        pp.setPlannedV5QuerySet(p);
        pp.setRequestParameters(p.getRequestParameters());

        // This is written as the root "version" attribute. The reader does not check it.
        String ppfVersion = "1.0";
        xx.beginElement("PersistentPlanFile");
        xx.writeAttribute("version", ppfVersion);
        pp.dumpPlan(xx);
        xx.endElement();
        
        xx.flush();
        xx.close();
        
        
    }
    
    /**
     * Read the plan from a file
     * @param reqEnv - The environment information about the current request
     * @param planFileName - The filename to read the plan from.
     * @return The plan object if read successful, null otherwise.
     */
    protected PlannedV5QuerySet readPlanFromFile(
                com.norbevia.xqe.bibushandler.RequestEnvironment reqEnv,
                String planFileName) {

        // dom4j Document
        Document doc = null;
        
        com.norbevia.xqe.util.pool.XQESAXReaderPool readerPool =
            com.norbevia.xqe.util.pool.XQESAXReaderPool.getInstance();

        SAXReader aReader = null;
        InputStream fileInputStream = null;
        
        try {
            // The reader is borrowed from a pool and must go back in finally whatever the outcome.
            // Exceptions during return are logged, not rethrown.
            aReader = readerPool.borrowReader();
            fileInputStream = new BufferedInputStream(new FileInputStream(planFileName));
            
            doc = aReader.read(fileInputStream);
        } catch (Exception ex) {
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.SAX_READ_FAILURE);
            TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.WARN,
                    ex.getLocalizedMessage() +
                    new Throwable().getStackTrace()[0]);
            return null;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
             } catch (Exception e) {
                // intentionally ignored
            }
            try {
                if (aReader != null) {
                    readerPool.returnReader(aReader);
                }
            } catch (Exception ex) {
                TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.WARN,
                               ex.getLocalizedMessage() +
                               new Throwable().getStackTrace()[0]);
            }

        }
        
        if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.INFO)) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Succesfully read plan from file: ")
                  .append(planFileName);
            TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.INFO, 
                            buffer.toString());
        }
        com.norbevia.xqe.trace.XQEDebugLog.out.println("Succesful read plan from file: " + planFileName);
        
        persistentPlanDiskCacheStatistics.setLastFileName(planFileName);
        
        // Convert the DOM into a PersistentPlan + PlannedV5QuerySet
        PersistentPlan pp = convertDocToPlan(reqEnv, doc);
        PlannedV5QuerySet p = pp.getPlannedV5QuerySet();
        
        // Copy the key, parameters and macros from the file into the query set
        p.setPlanKey(pp.getPlanKey());
        p.setReadFromPersistentStore(true);
        p.setRequestParameters(pp.getRequestParameters());
        // Resolved macros are copied from the file so the reused plan carries the values it was
        // planned with.
        p.setResolvedMacros(pp.getResolvedMacros());
        return p;
    }
    
    /**
     * Convert the DOM tree into a PersistentPlan + PlannedV5QuerySet
     * @param reqEnv - environment information about the current request.
     * @param doc - The DOM tree to be converted.
     * @return The PersistentPlan object or null if the DOM or its root is null.
     */
    private PersistentPlan convertDocToPlan(
                RequestEnvironment reqEnv, 
                Document doc) {
        
        if (doc == null) {
            return null;
        }
        
        Element startNode = doc.getRootElement();
        if (startNode == null) {
            return null;
        }
        
        PersistentPlan pp = new PersistentPlan();
        PlanningEnvironment planningEnvironment = 
                setupEnvironment(reqEnv);

        PlannedV5QuerySet pv5queryset = new PlannedV5QuerySet();
        pv5queryset.setPlanningEnvironment(planningEnvironment);
        
        // If the startNode is a doc, this is an unresolved parameter file
        // otherwise the startNode is a PersistentPlanFile root
        if (startNode.getName().equals(STRING_DOC)) {
            Parameters parameters = 
                pv5queryset.getRequestParameters();
            Element parametersElement = startNode.element("parameters");
            // The null check is on the Parameters object, not the element. A file lacking
            // <parameters> passes null to capture.
            if (parameters != null) {
                parameters.capture(planningEnvironment, parametersElement);
                // The <parameters> were read from the unresolved parameter cache file
            }
            Element planKeyElement = startNode.element(STRING_PLANKEY);
            String planKey = null;
            if (planKeyElement != null) {
                planKey = planKeyElement.getText();
            }
            pp.setPlanKey(planKey);
            pp.setRequestParameters(parameters);
            pp.setPlannedV5QuerySet(pv5queryset);
            
        }
        else {
            // Every PersistentPlan element is captured into the same object, so with several, the
            // last one's plan wins. Messages and nags from all of them are appended.
            List<Element> elems = startNode.elements("PersistentPlan");
            for (Element e : elems) {
                // Capture the plan
                pp.capture(planningEnvironment, e);
                
                ResponseMessageFolder messageFolder = reqEnv.getResponseMessageFolder();
                List<ResponseMessage> msgs = pp.getResponseMessages();
                
                // Encapsulate the response messages held in the persistent plan into the RM folder
                for (ResponseMessage m : msgs) {
                    messageFolder.appendPlanningResponseMessage(m);
                }
                
                List<Nag> nags = pp.getNags();
                
                // Encapsulate the nags held in the persistent plan into the execution environment
                if (nags != null) {
                    for (Nag n : nags) {
                        reqEnv.getExecutionEnvironment().addNag(n);
                    }
                }
            }
        }
        
        return pp;
    }
    
    /**
     * setupEnvironment for the Persistent Plan Cache file
     * @param reqEnv - The environment information for the current query.
     * @return  - The configured setupEnvironment
     */
    private PlanningEnvironment setupEnvironment(RequestEnvironment reqEnv) {
      PlanningEnvironment planEnv = 
        reqEnv.getEnvFactory().createPlanningEnvironment();
      
      // Configure the PlanningEnvironment with objects needed for Capture and execution
      com.norbevia.xqe.trace.XQETrace trace = new com.norbevia.xqe.trace.XQETrace();
      
      com.norbevia.xqe.ast.XQEIDGenerator idGenerator =
            new com.norbevia.xqe.ast.XQEIDGenerator();            
      
      com.norbevia.xqe.ast.XQENodeFactory uberNodeFactory = 
          new com.norbevia.xqe.runtree.XNodeFactory();
      
      uberNodeFactory.setNodeIDGenerator(idGenerator);
      uberNodeFactory.setTrace(trace);
      uberNodeFactory.setPlanningEnvironment(planEnv);

      planEnv.setTrace(trace);
      planEnv.setNodeFactory(uberNodeFactory);
      
      // Install the new environment in this thread so that decoration can be done
      planEnv.setPlanningActive(reqEnv);
      
      OLAPDecorationRulesFactory ruleFactory = new OLAPDecorationRulesFactory();
      planEnv.setRuleFactory(ruleFactory);
      
      return planEnv;
}

    /**
     * Store the plan for prompt queries
     * 
     * @param planKey - The plan cache key string (non unique) for our lookup
     * @param reqEnv - The request environment (contains report name, etc)
     * @param planEnv - The newly created planning environment. Includes the
     *                  resolved macros.
     */
    public void storePlanForUnresolvedParameter(
                    String planKey,
                    com.norbevia.xqe.bibushandler.IRequestEnvironment reqEnv,
                    PlanningEnvironment planEnv) {
        
        // Statistics are reset before the argument checks, so a failed call still clears the
        // previous counters.
        persistentPlanDiskCacheStatistics.halfHeartedReset();
        
        // sanity check. planKey, reqEnv and planEnv should never be passed as null.

        if (null == planKey) {
            persistentPlanDiskCacheStatistics.setReason(
                PersistentPlanDiskCacheStatistics.Reason.BAD_ARGUMENTS);
            throw new IllegalArgumentException("planKey was null");
        }

        if (null == reqEnv) {
            persistentPlanDiskCacheStatistics.setReason(
                PersistentPlanDiskCacheStatistics.Reason.BAD_ARGUMENTS);
            throw new IllegalArgumentException("reqEnv was null");
        }
        
        if (null == planEnv) {
            persistentPlanDiskCacheStatistics.setReason(
                PersistentPlanDiskCacheStatistics.Reason.BAD_ARGUMENTS);
            throw new IllegalArgumentException("planEnv was null");
        }
        
        // present key is very simple name, so just call it
        String querySetString = planKey;
        
        ArrayWrapper<String> planCacheKey = constructPlanCacheKey(querySetString, reqEnv);

        if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.TRACE)) {
            
            StringBuilder buffer = new StringBuilder();
            buffer.append("storePlanForUnresolvedParameter plan cache key= ")
                  .append(querySetString);
            TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.TRACE, 
                            buffer.toString());
        }
        
        // Figure out the filename that the plan will be stored in.
        String planFileName = getPlanFileName(reqEnv, planEnv, 
                planCacheKey, reqEnv.getReportName(), reqEnv.getRetrieveDatasets());
        // A path that cannot be computed stores nothing and leaves no reason set.
        if (planFileName == null) {
            // No filename, nothing is stored.
            return;
        }
        
        planCacheLock.writeLock().lock();
        try {
            persistentPlanDiskCacheStatistics.setLastFileName(planFileName);
            // Write the plan to disk.
            writeUnresolvedParameterFile(reqEnv, planEnv, planKey, planFileName);
            persistentPlanDiskCacheStatistics.setReason(PersistentPlanDiskCacheStatistics.Reason.SUCCESS);
            if (TRACE_LOGGER.isOn(com.norbevia.xqe.trace.LogLevel.INFO)) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("storePlanForUnresolvedParameter for report: ")
                      .append(reqEnv.getReportName())
                      .append(" written to file: ")
                      .append(planFileName);
                TRACE_LOGGER.log(com.norbevia.xqe.trace.LogLevel.INFO, 
                                 buffer.toString());
            }
        } finally {
            planCacheLock.writeLock().unlock();
        }        
    }
    
    /**
     * Write the unresolved parameter file.
     * This file contains the parameters that were used and the plan cache key.
     * @param reqEnv - The request environment used to get parameters and report name.
     * @param planEnv - The planning environment is used to get the plan time.
     * @param planKey - the plan key that was of insufficient uniqueness to find the plan.
     * @param planFileName - The file name to store.
     */
    private void writeUnresolvedParameterFile(IRequestEnvironment reqEnv,
                                              PlanningEnvironment planEnv,
                                              String planKey,
                                              String planFileName) {
        
        File planFile = new File(planFileName);
        // create the directory path in the planFileName
        if (! planFile.exists()) {
            planFile.getParentFile().mkdirs();
        }
        else {
            // There is an existing file, delete it to avoid problems
            planFile.delete();
        }        
        
        com.norbevia.xqe.trace.TraceLogWriter tlw =
            new com.norbevia.xqe.trace.TraceLogWriter(planFile);
        
        // Make an XQETrace
        com.norbevia.xqe.trace.XQETrace xx = new com.norbevia.xqe.trace.XQETrace();
        xx.addStream(tlw);
        xx.setTraceLevelAll();
        
        // The header comments are written before the root element. The reader's DOM only looks at
        // the root, so they are informational only.
        xx.writeXML("<!-- testcase: " + reqEnv.getReportName() + STRING_ARROW_NEWLINE);

        xx.writeXML("<!-- planTime(ms): " + planEnv.getPlanTime() + STRING_ARROW_NEWLINE);
        
        String command = reqEnv.getOperationName();
        if (command == null) {
            command = "*unknown*";
        }
        xx.writeXML("<!-- command: " + command + STRING_ARROW_NEWLINE);

        // Save the parameters values that were used when attempting to find the plan.
        xx.beginElement(STRING_DOC);
        
        StringBuilder pbuf = new StringBuilder();
        
        // The following code filters out the parameters that are only used for 
        // master detail links. If this is not done keys that should match 
        // will not match.
        boolean needFilter = false;
        Parameters parms = reqEnv.getRequestParameters();
        // This only detects whether filtering is needed. When no parameter is a link parameter,
        // the full set is written unchanged.
        for (Parameter pv : parms.values()) {
            if (pv.isMasterDetailLinkParameter()) {
                needFilter = true;
            } 
        }
        
        if (needFilter) {
            Parameters fparms = new Parameters();
            for (Map.Entry<String, Parameter> pe : parms.entrySet()) {
                if (!(pe.getValue()).isMasterDetailLinkParameter()) {
                    fparms.addParameter(pe.getKey(), pe.getValue());
                }
            }
            fparms.createParametersString(pbuf);
        } else {
            reqEnv.getRequestParameters().createParametersString(pbuf);
        }        

        // The parameter string is written as raw XML inside <doc>. It is read back by finding the
        // "parameters" element, so the string must produce that element.
        xx.xml(pbuf.toString());
        xx.xml(NEWLINE);

        xx.beginElement(STRING_PLANKEY);
        // The key goes into CDATA so characters in it need no escaping. The reader takes it back
        // with getText.
        xx.cdata(planKey);
        xx.endElement();
        xx.endElement();

        xx.flush();
        xx.close();
    }
    
    /**
     * Get the persistent plan disk cache statistics
     * @return the statistics of this cache
     */
    public PersistentPlanDiskCacheStatistics getPersistentPlanDiskCacheStatistics() {
        return persistentPlanDiskCacheStatistics;
    }
}

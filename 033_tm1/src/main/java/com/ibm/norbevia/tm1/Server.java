/*
 * Wraps one server session reached through a native handle, which the constructor passes to Peer
 * along with the version, admin host, name, user names and logon type. Those values are stored
 * once and returned by plain getters without any native call. Most other members are declared
 * native, so their work runs outside Java against that handle, and they declare TM1Exception
 * unless noted. A few non-native overloads only supply default arguments and forward to a native
 * overload. Results come back as other types of this package, such as Cube, Rowset, Cellset or
 * UpdateDataSet, and the caller goes on working with those.
 */
package com.ibm.norbevia.tm1;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

public class Server extends Peer {
    /**
     * Only the constructor writes the six fields and nothing here reassigns them, so each getter
     * returns exactly the constructor argument, null included, without asking the server again.
     */
    private int m_nVersion;
    private String m_strAdminHost;
    private String m_strName;
    private String m_strUserName;
    private String m_strUserDisplayName;
    private LogonType m_eLogonType;

    /**
     * Protected, so only this package and subclasses can build a Server; super(handle) must run
     * first as Java requires, and the other arguments are copied into the fields unchecked.
     */
    protected Server(long handle,
            int version,
            String adminHost,
            String name,
            String userName,
            String userDisplayName,
            LogonType logonType) {
        super(handle);
        m_nVersion = version;
        m_strAdminHost = adminHost;
        m_strName = name;
        m_strUserName = userName;
        m_strUserDisplayName = userDisplayName;
        m_eLogonType = logonType;
    }

    public int getVersion() {
        return m_nVersion;
    }

    public String getAdminHost() {
        return m_strAdminHost;
    }

    public String getName() {
        return m_strName;
    }

    public String getUserName() {
        return m_strUserName;
    }

    public String getUserDisplayName() {
        return m_strUserDisplayName;
    }

    public LogonType getLogonType() {
        return m_eLogonType;
    }

    public native void setupCultureSupport() throws TM1Exception;

    public native void setupCaptionSupport() throws TM1Exception;

    public native Locale getLocale() throws TM1Exception;

    /**
     * The boolean result comes from native code; like the other native calls, this one can also
     * report failure by throwing TM1Exception.
     */
    public native boolean validateConnection() throws TM1Exception;

    public native String[] listUserGroups() throws TM1Exception;

    public native boolean isUserMemberOfGroup(String group) throws TM1Exception;

    /**
     * assignPassword names the target user, while changePassword takes only the new password and
     * no user name.
     */
    public native boolean assignPassword(String userName, String newPassword) throws TM1Exception;

    public native boolean changePassword(String newPassword) throws TM1Exception;

    public native void refreshSecurity() throws TM1Exception;

    public native String[] listUsers() throws TM1Exception;

    public native String[] listGroups() throws TM1Exception;

    public native boolean isValidUserOrGroup(String userName) throws TM1Exception;

    public native boolean createUser(String userName) throws TM1Exception;

    public native boolean createGroup(String groupName) throws TM1Exception;

    public native boolean assignUserToGroup(String userName, String groupName) throws TM1Exception;

    public native boolean removeUserFromGroup(String userName, String groupname) throws TM1Exception;

    public native boolean isUserAssignedToGroup(String userName, String groupName) throws TM1Exception;

    public native String[] listAssignedGroups(String userName) throws TM1Exception;

    public native Cube findCube(String cubeName) throws TM1Exception;

    public native Dimension findDimension(String dimensionName) throws TM1Exception;

    public native Process findProcess(String processName) throws TM1Exception;

    /**
     * Each listing overload is its own native method, not a Java call into the boolean form, so
     * how the no-argument version treats hidden objects is set in native code rather than by a
     * default visible here.
     */
    public native Cube[] listCubes() throws TM1Exception;

    public native Cube[] listCubes(boolean includeHiddenObjects) throws TM1Exception;

    public native Dimension[] listDimensions() throws TM1Exception;

    public native Dimension[] listDimensions(boolean includeHiddenObjects) throws TM1Exception;

    public native Process[] listProcesses() throws TM1Exception;

    public native Process[] listProcesses(boolean includeHiddenObjects) throws TM1Exception;

    public native Process createProcess() throws TM1Exception;

    public native Process createProcess(String processName) throws TM1Exception;

    public native void deleteProcess(String processName) throws TM1Exception;

    public native Dimension createDimension(String dimensionName) throws TM1Exception;

    public native Dimension createDimension() throws TM1Exception;

    public native void deleteDimension(String dimensionName) throws TM1Exception;

    /**
     * The new cube's dimension names go to the native call as one String array, in the order the
     * caller gives them.
     */
    public native Cube createCube(String cubeName, String[] dimensionNames) throws TM1Exception;

    public native void deleteCube(String cubeName) throws TM1Exception;

    /**
     * The rowset getters below come in native overload families; when a shorter form leaves out
     * onlyVisible, attributeFilter or order, no Java code fills those in, and the native side
     * decides.
     */
    public native Rowset getCubesRowset(String nameFilter) throws TM1Exception;

    public native Rowset getCubesRowset(String nameFilter, boolean onlyVisible) throws TM1Exception;

    public native Rowset getCubesRowset(String nameFilter, boolean onlyVisible, String[] attributeFilter) throws TM1Exception;

    public native Rowset getDimensionsRowset(String cubeName, String dimensionName) throws TM1Exception;

    public native Rowset getDimensionsRowset(String cubeName, String dimensionName, boolean onlyVisible) throws TM1Exception;

    public native Rowset getDimensionsRowset(String cubeName, String dimensionName, DimensionOrder order) throws TM1Exception;

    public native Rowset getDimensionsRowset(String cubeName, String dimensionName, boolean onlyVisible, DimensionOrder order) throws TM1Exception;

    public native Rowset getDimensionsRowset(String cubeName, String dimensionName, boolean onlyVisible, String[] attributeFilter) throws TM1Exception;

    public native Rowset getDimensionsRowset(String cubeName, String dimensionName, boolean onlyVisible, String[] attributeFilter, DimensionOrder order) throws TM1Exception;

    public native Rowset getHierarchiesRowset(String cubeName, String dimensionName, String hierarchyName) throws TM1Exception;

    public native Rowset getHierarchiesRowset(String cubeName, String dimensionName, String hierarchyName, String[] attributeFilter) throws TM1Exception;

    public native Rowset getLevelsRowset(String cubeName, String dimensionName, String hierarchyName, String levelFilter) throws TM1Exception;

    public native Rowset getLevelsRowset(String cubeName, String dimensionName, String hierarchyName, String levelName, String[] attributeFilter) throws TM1Exception;

    public native Rowset getSubsetsRowset(String cubeName, String dimensionName, String hierarchyName) throws TM1Exception;

    public native Rowset getSubsetsRowset(String cubeName, String dimensionName, String hierarchyName, String[] attributeFilter) throws TM1Exception;

    public native Rowset getMembersRowset(String cubeName, String dimensionName, String hierarchyName, String levelName, String elementName) throws TM1Exception;

    public native Rowset getMembersRowset(String cubeName, String dimensionName, String hierarchyName, String levelName, String elementName, TreeOperator treeOperator) throws TM1Exception;

    /**
     * The EnumSet form lets several TreeOperator values, for example Children and Descendants
     * together, go in one call, while the form above takes exactly one operator.
     */
    public native Rowset getMembersRowset(String cubeName, String dimensionName, String hierarchyName, String levelName, String elementName, EnumSet<TreeOperator> treeOperators) throws TM1Exception;

    public native Rowset getMembersRowset(String cubeName, String dimensionName, String hierarchyName, String levelName, String elementName,  TreeOperator treeOperator, String[] attributeFilter) throws TM1Exception;

    public native Rowset getMembersRowset(String cubeName, String dimensionName, String hierarchyName, String levelName, String elementName, EnumSet<TreeOperator> treeOperators, String[] attributeFilter) throws TM1Exception;

    public native Rowset getAccessibleRootsRowset(String cubeName, String dimensionName, String hierarchyName) throws TM1Exception;

    public native Rowset getAccessibleRootsRowset(String cubeName, String dimensionName, String hierarchyName, String[] attributeFilter) throws TM1Exception;

    public native Rowset getAttributesRowset(String cubeName, String dimensionName, String hierarchyName, String elementName, String attributeName) throws TM1Exception;

    public native Rowset getAttributesRowset(String cubeName, String dimensionName, String hierarchyName, String elementName, String attributeName, String[] attributeFilter) throws TM1Exception;

    public native Rowset getProcessesRowset(String processName) throws TM1Exception;

    public native Rowset getProcessesRowset(String processName, boolean onlyVisible, String[] attributeFilter) throws TM1Exception;

    public native Rowset getViewsRowset(String cubeName, String viewName) throws TM1Exception;

    public native Rowset getViewsRowset(String cubeName, String viewName, String[] attributeFilter) throws TM1Exception;

    /**
     * Returns the Cellset directly; the two longer forms add element ids as a long array and then
     * a priority flag.
     */
    public native Cellset executeMDX(String mdx) throws TM1Exception;

    public native Cellset executeMDX(String mdx, long[] elementIds) throws TM1Exception;

    public native Cellset executeMDX(String mdx, long[] elementIds, boolean isHighPriority) throws TM1Exception;

    /**
     * Returns an AsyncJob instead of a Cellset, so the result has to be collected later through
     * executeMDXEnd.
     */
    public native AsyncJob executeMDXBegin(String mdx) throws TM1Exception;

    public native AsyncJob executeMDXBegin(String mdx, long[] elementIds) throws TM1Exception;

    public native AsyncJob executeMDXBegin(String mdx, long[] elementIds, boolean isHighPriority) throws TM1Exception;

    /**
     * Takes an AsyncJob, such as one from executeMDXBegin, and returns the Cellset for it.
     */
    public native Cellset executeMDXEnd(AsyncJob asyncJob) throws TM1Exception;

    public native Cellset executeView(String nameFilter, String viewName) throws TM1Exception;

    /**
     * Returns a Subset; the longer forms add an expression and then an alias in front of it, and
     * every form is a separate native entry.
     */
    public native Subset createDynamicSubset(String dimensionSpecifier) throws TM1Exception;

    public native Subset createDynamicSubset(String dimensionSpecifier, String expression) throws TM1Exception;

    public native Subset createDynamicSubset(String dimensionSpecifier, String alias, String expression) throws TM1Exception;

    /**
     * Dimension and cube attributes use parallel method sets of the same shape: list, find by
     * name, create with a type and an optional alias and mandatory flag, and delete.
     */
    public native AttributeDefinition[] listDimensionAttributeDefinitions() throws TM1Exception;

    public native AttributeDefinition findDimensionAttributeDefinition(String attributeName) throws TM1Exception;

    public native void createDimensionAttribute(String attributeName, AttributeType type) throws TM1Exception;

    public native void createDimensionAttribute(String attributeName, AttributeType type, String alias, boolean isMandatory) throws TM1Exception;

    public native void deleteDimensionAttribute(String attributeName) throws TM1Exception;

    public native AttributeDefinition[] listCubeAttributeDefinitions() throws TM1Exception;

    public native AttributeDefinition findCubeAttributeDefinition(String attributeName) throws TM1Exception;

    public native void createCubeAttribute(String attributeName, AttributeType type) throws TM1Exception;

    public native void createCubeAttribute(String attributeName, AttributeType type, String alias, boolean isMandatory) throws TM1Exception;

    public native void deleteCubeAttribute(String attributeName) throws TM1Exception;

    public native String executeCommand(String command) throws TM1Exception;

    /**
     * Convenience form with no credentials that forwards to the six-argument native overload.
     */
    public SQLRowset executeSQLQuery(String dataSourceNameForServer, String query, long queryTimeout, boolean useCachedConnection) throws TM1Exception
    {
        // Empty strings, not null, go in as userName and password, and the other four arguments
        // keep their positions; for example, a queryTimeout of 30 arrives unchanged as the fifth
        // argument.
        return executeSQLQuery(dataSourceNameForServer, "", "", query, queryTimeout, useCachedConnection);
    }

    public native SQLRowset executeSQLQuery(String dataSourceNameForServer, String userName, String password, String query, long queryTimeout, boolean useCachedConnection) throws TM1Exception;

    /**
     * Forwards with a null attributesFilter, so the native overload receives no array at all
     * rather than an empty one.
     */
    public Rowset getODBCSourcesRowset(String searchDirection) throws TM1Exception{
        return getODBCSourcesRowset(searchDirection, null);
    }

    public native Rowset getODBCSourcesRowset(String searchDirection, String[] attributesFilter) throws TM1Exception;

    public native Sandbox findSandbox(String sandboxName) throws TM1Exception;

    public native Sandbox[] listSandboxes() throws TM1Exception;

    public native Sandbox createSandbox(String sandboxName) throws TM1Exception;

    public native void deleteSandbox(String sandboxName) throws TM1Exception;

    public native Sandbox getActiveSandbox() throws TM1Exception;

    public native void clearActiveSandbox() throws TM1Exception;

    public native SandboxJob[] listActiveSandboxJobs() throws TM1Exception;

    public native SandboxJob[] listProcessedSandboxJobs() throws TM1Exception;

    public native SandboxJob getJobByJobID(int jobID) throws TM1Exception;

    public native int cancelSandboxJobs(SandboxJob[] jobs) throws TM1Exception;

    /**
     * beginChangeSet and getActiveChangeSet return a String, the same type undoChangeSet takes as
     * its change-set ID, while endChangeSet returns a long.
     */
    public native String beginChangeSet() throws TM1Exception;

    public native long endChangeSet() throws TM1Exception;

    public native String getActiveChangeSet() throws TM1Exception;

    public native String undoChangeSet(String changeSetID) throws TM1Exception;

    public native Blob findBlob(String blobName) throws TM1Exception;

    public native Blob[] listBlobs() throws TM1Exception;

    public native Blob createBlob(String name) throws TM1Exception;

    public native void deleteBlob(String name) throws TM1Exception;

    public native boolean initiateShutdown(boolean force, int timeout) throws TM1Exception;

    public native boolean cancelShutdown() throws TM1Exception;

    /**
     * The getApplication and getApplicationUpdate families differ in whether slices, exclusions
     * and one or two timestamps are given; all but one overload are native, and every overload
     * either takes an UpdateDataSetType or fixes one.
     */
    public native UpdateDataSet getApplication(String applicationPath, UpdateDataSetType type) throws TM1Exception;

    public native UpdateDataSet getApplication(String applicationPath, ApplicationSliceDefinition[] slices, UpdateDataSetType type) throws TM1Exception;

    public native UpdateDataSet getApplicationUpdate(String applicationPath, String timestamp, UpdateDataSetType type) throws TM1Exception;

    /**
     * The only form without a type: it forwards every argument as it is and fixes the type to
     * UpdateDataSetType.Contributor, so getting Reviewer needs the five-argument call.
     */
    public UpdateDataSet getApplicationUpdate(String applicationPath, ApplicationSliceDefinition[] slices, ApplicationSliceDefinition[] exclusions, String timestamp) throws TM1Exception {
        return getApplicationUpdate(applicationPath, slices, exclusions, timestamp, UpdateDataSetType.Contributor);
    }

	public native UpdateDataSet getApplicationUpdate(String applicationPath, ApplicationSliceDefinition[] slices, ApplicationSliceDefinition[] exclusions, String timestamp, UpdateDataSetType type) throws TM1Exception;

    public native UpdateDataSet getApplicationUpdate(String applicationPath, String fromtimestamp, String totimestamp, UpdateDataSetType type) throws TM1Exception;

    public native UpdateDataSet getApplicationUpdate(String applicationPath, ApplicationSliceDefinition[] slices, ApplicationSliceDefinition[] exclusions, String fromtimestamp, String totimestamp, UpdateDataSetType type) throws TM1Exception;

    /**
     * The returned UpdateDataSet is read through its native hasMoreData and getNext; getNext
     * yields byte[], the same type that processApplicationUpdate and processUpdate accept.
     */
    public native UpdateDataSet getUpdate() throws TM1Exception;

    public native UpdateDataSet getUpdate(String fromtimestamp) throws TM1Exception;

    public native UpdateDataSet getUpdate(String[] applicationPath) throws TM1Exception;

    public native UpdateDataSet getUpdate(String timestamp, String[] applicationPath) throws TM1Exception;


    /**
     * processApplicationUpdate returns nothing, while processUpdate below returns a String.
     */
    public native void processApplicationUpdate(byte[] data) throws TM1Exception;

    public native String processUpdate(byte[] data) throws TM1Exception;

    /**
     * Returns a String, the same type as the timestamp parameters of getUpdate and
     * getApplicationUpdate.
     */
    public native String getLastUpdateTimeStamp() throws TM1Exception;


    /**
     * Declares no TM1Exception, so callers need no catch for it; the truelogoff flag goes straight
     * to native code.
     */
    public native void dispose(boolean truelogoff);
    
    /**
     * All three createFacetModel overloads are native; the shorter ones leave out compute and then
     * enableAutomaticUpdate, and Java supplies no value for them.
     */
    public native FacetModel createFacetModel(String facetModelName, String cubeName, boolean enableAutomaticUpdate, boolean compute) throws TM1Exception;

    public native FacetModel createFacetModel(String facetModelName, String cubeName, boolean enableAutomaticUpdate) throws TM1Exception;
    
    public native FacetModel createFacetModel(String facetModelName, String cubeName) throws TM1Exception;
    
    public native void deleteFacetModel(String facetModelName) throws TM1Exception;

    public native FacetModel findFacetModel(String facetModelName) throws TM1Exception;
    
    public native FacetModel[] listFacetModels() throws TM1Exception;
    
    public native FacetResultSet executeFacetQuery(String facetModelName, String facetQuery) throws TM1Exception;

    /**
     * Enum-typed wrapper around the String-typed native overload; it discards the String the
     * native call returns, so callers who need that result must use the other form.
     */
    public void executeRESTRequest(RequestMethodType method, String url, String queryContentType, RequestContentType requestContentType, InputStream requestStream, RequestContentType responseContentType, OutputStream responseStream) throws TM1Exception {

        // Both content types are sent as the fixed string application/com.ibm.tm1.api-v1+json,
        // while method, url, queryContentType and both streams pass through unchanged.
        executeRESTRequest(method, url, queryContentType, "application/com.ibm.tm1.api-v1+json", requestStream, "application/com.ibm.tm1.api-v1+json", responseStream);
    }
    
    public native String executeRESTRequest(RequestMethodType method, String url, String queryContentType, String requestContentType, InputStream requestStream, String responseContentType, OutputStream responseStream) throws TM1Exception;

    public native Chore[] listChores() throws TM1Exception;

    public native Chore createChore(String choreName) throws TM1Exception;

    public native void deleteChore(String choreName) throws TM1Exception;

    public native Chore findChore(String choreName) throws TM1Exception;
    
    public native ApplicationFolder[] listApplicationFolders(boolean includeHiddenObjects) throws TM1Exception;

    public ApplicationFolder findApplicationFolder(String folderName) throws TM1Exception {
        // Passes false for includeHiddenObjects; to pass true, call the two-argument native form.
        return findApplicationFolder(folderName, false);
    }
    
    public native ApplicationFolder findApplicationFolder(String folderName, boolean includeHiddenObjects) throws TM1Exception;

    public native void deleteApplicationFolder(ApplicationFolder folder) throws TM1Exception;

    public ApplicationFolder createApplicationFolder(String folderName) throws TM1Exception {
        // Passes true for isVisible; a call that needs false must use the two-argument native
        // form.
        return createApplicationFolder(folderName, true);
    }

    public native ApplicationFolder createApplicationFolder(String folderName, boolean isVisible) throws TM1Exception;
    
    public native void setupAnnotationApplicationContext(String[] applicationContext) throws TM1Exception;

    public native void deleteAnnotationArtifacts() throws TM1Exception;
    
    public native String[] getAnnotationApplicationContext() throws TM1Exception;
    
    public native void setAnnotationApplicationContext(String[] applicationContext) throws TM1Exception;
    
    /**
     * One native form takes a single element and no message; the other takes an element array and
     * a message.
     */
    public native Annotation createAnnotation(String[] applicationContext, String element) throws TM1Exception;
    
    public native Annotation createAnnotation(String[] applicationContext, String[] elements, String message) throws TM1Exception;
    
    public native Annotation[] listAnnotations(String[] applicationContext) throws TM1Exception;
    
    public native Annotation[] listAnnotations(String[] applicationContext, String[] elements) throws TM1Exception;
    
    /**
     * The full filter form adds author, category and four Date bounds on creation and modification
     * time, and hands all of them to native code.
     */
    public native Annotation[] listAnnotations(String[] applicationContext, String[] elements,
                                              String author, String category, Date createdAfter,
                                              Date createdBefore, Date modifiedAfter, Date modifiedBefore) throws TM1Exception;

    public native void deleteAnnotation(String annotationId) throws TM1Exception;

    /**
     * Annotations can be deleted either by an array of ids or by an application context plus
     * elements; both forms are native.
     */
    public native void deleteAnnotations(String[] annotationIds) throws TM1Exception;

    public native void deleteAnnotations(String[] applicationContext, String[] elements) throws TM1Exception;

    public native Annotation findAnnotation(String annotationId) throws TM1Exception;

    /**
     * These rowset forms follow the listAnnotations filters and add a String array of attributes;
     * every overload is native.
     */
    public native Rowset getAnnnotationsRowset(String annotationId, String[] attribute) throws TM1Exception;
        
    public native Rowset getAnnnotationsRowset(String[] applicationContext, String[] elements) throws TM1Exception;
    
    public native Rowset getAnnnotationsRowset(String[] applicationContext, String[] elements, String[] attribute) throws TM1Exception;
    
    public native Rowset getAnnnotationsRowset(String[] applicationContext, String[] elements,
                                              String[] attribute,
                                              String author,
                                              String category,
                                              Date createdAfter,
                                              Date createdBefore,
                                              Date modifiedAfter,
                                              Date modifiedBefore) throws TM1Exception;
    
    public native void moveAnnotationsToApplicationContext(String[] annotationIds, String[] applicationContext) throws TM1Exception;

    public native void setTOPContext(String context) throws TM1Exception;
    
    public native Rowset getTOPCurrentState() throws TM1Exception;
    
    public native Rowset getEnhancedTOPCurrentState(boolean detailed) throws TM1Exception;
    
    public native Rowset getTOPSandboxState() throws TM1Exception;
    
    /**
     * maxSamples is an int passed to native code with no range check in Java.
     */
    public native Rowset getTOPSandboxQueueMetrics(int maxSamples, boolean isDetailedRequired) throws TM1Exception;
    
    public native void killTiProcessViaTOP(String password) throws TM1Exception;
    
    public native boolean verifyAdminViaTOP(String userName, String password) throws TM1Exception;

    public native String[] cancelSandboxRequestByIdViaTOP(String[] requestArray_in) throws TM1Exception;
    
    /**
     * The two time filters are Strings here, unlike the Date bounds of the annotation queries, so
     * callers must format times themselves before the call.
     */
    public native Rowset getTransactionLog(String user_filter, String object_name_filter, String object_type_filter,String start_time_filter,String end_time_filter) throws TM1Exception;
    
    public native Rowset getMessageLog() throws TM1Exception;
    
    /**
     * The CAM ID methods pair arrays of IDs or groups with a single group, ID or repository name;
     * all of them are native, so no array is checked in Java.
     */
    public native void associateCAMIDsToGroup(String[] camIDList, String[] groupList, String repositoryName) throws TM1Exception;
    
    public native void associateGroupsToCAMID(String[] groupsList, String camID) throws TM1Exception;
    
    public native void removeCAMIDsFromGroup(String[] camIDList, String groupName) throws TM1Exception;
    
    public native void removeAllCAMIDAssociationFromGroups(String[] cams, boolean deleteAll) throws TM1Exception;

    public native String[] listAssociatedCAMIDsWithGroup(String groupName) throws TM1Exception;
    
    public native String[] listAssociatedGroupsWithCAMID(String camID) throws TM1Exception;

	/**
	 * maxNumRows is an int passed unchecked to native code, along with the string and enum filters
	 * before it.
	 */
	public native Rowset getAuditLog(String userNameFilter, String objectNameFilter,
                    AuditLogObjectType objectTypeFilter,
                    String ownerNameFilter,
                    AuditLogOwnerType ownerTypeFilter,
                    String eventNameFilter,
                    AuditLogEventType eventTypeFilter,
                    int maxNumRows) throws TM1Exception;

    /**
     * These four audit methods declare no TM1Exception, unlike most of the class.
     */
    public native AuditLogEvent[] getAuditLogSystemEvents();
    public native AuditLogEvent[] getAuditLogObjectEvents(AuditLogObjectType objectType);

    public native Rowset getAuditLogDetails(long logId);

    public native boolean processAuditLogEvents();

    public native void setProcessHasSecurityAccess(String processName, boolean runSecure) throws TM1Exception;
    
    /**
     * Returns a boolean and, like dispose, declares no checked exception.
     */
    public native boolean saveData();
}

package com.norbevia.xqe.data.providers.olap.xmla;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UpperCaseCatalogParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ActionCoordinateTypeEnum;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.RecordType;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Metadata provider for XMLA connections. Most lookups require both CATALOG and CUBE restrictions,
 * checked by the validate methods below, which throw rather than return a result.
 */
final class XMLAMetadataProvider extends MetadataProviderEnvironmentHelper<XMLAConnection> implements
    IOLAPMetadataProvider {

  /**
   * Guards releaseImpl so that only the first release does any work, even when called from several
   * threads.
   */
  private final AtomicBoolean released = new AtomicBoolean(false);

  //Creates a property record from the given names, role, data type and caption
  private PropertyRecord createFakeProperty(String propertyName,
                                            String sDUN,
                                            String sHUN,
                                            String sLUN,
                                            RoleTypeEnum roleType,
                                            IDataType dataType,
                                            LocalizedString caption)
  {
    // Unique name, name and unique id all come from propertyName. Dimension, hierarchy and level
    // names are set only when non-null, so a null leaves the record's default in place.
    PropertyRecord property = new PropertyRecord();
    property.setUniqueName(propertyName);
    if (null != sDUN) {
      property.setDimensionUniqueName(sDUN);
    }
    if (null != sHUN) {
      property.setHierarchyUniqueName(sHUN);
    }
    if (null != sLUN) {
      property.setLevelUniqueName(sLUN);
    }
    property.setName(propertyName);
    property.setRoleType(roleType);
    property.setUniqueId(RecordType.PROPERTY, propertyName);
    property.setDataType(dataType);
    property.setCaption(caption);
    return property;
  }

  //We use the property name and the property restriction to determine if we should skip a property
  private boolean skipProperty(ExecutionEnvironment executionEnvironment,
                               XMLAConnection connection,
                               String propertyName,
                               String propertyRestriction)
  {
    boolean skipThisProperty = false;

    XMLACapabilities capabilities = connection.getCapabilities();

    // This restriction test runs before every name test, so under a MEMBER_KEY restriction it
    // decides the result for every property, not just MEMBER_KEY ones.
    if (!((!capabilities.canFakeMemberKey()) && (capabilities.canUseMEMBERKEYRestriction())) &&
        (null != propertyRestriction) &&
        (propertyRestriction.equals("MEMBER_KEY")))
    {
      //the restriction is MEMBER_KEY and the member key is either faked
      //or cannot be used as a restriction, so every property is skipped
      skipThisProperty = true;
    }
    else if (propertyName.equals("MEMBER_VALUE")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("SKIPPED_LEVELS")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("CUSTOM_ROLLUP")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("NAME")) {
      skipThisProperty = true;
    }
    else if (propertyName.equals("UNARY_OPERATOR")) {
      skipThisProperty = true;
    }
    else if ((capabilities.canFakeMemberKey()) && (propertyName.equals("MEMBER_KEY"))) {
      skipThisProperty = true;
    }
    else if ((capabilities.canSkipDotMemberKey()) && (propertyName.endsWith(".MEMBER_KEY"))) {
      skipThisProperty = true;
    }
    else if (propertyName.startsWith("KEY")) {
      // Only "KEY" followed by an integer is skipped. For example, KEY0 and KEY12 are skipped,
      // while a bare "KEY" (empty remainder) and "KEYWORD" fail to parse and are kept. parseInt
      // also accepts a sign, so "KEY-1" is skipped.
      String afterKey = propertyName.substring("KEY".length());
      skipThisProperty = true;
      try {
        Integer.parseInt(afterKey);
      } catch (NumberFormatException ignore) {
        skipThisProperty = false;
      }
    }
    else if (propertyName.startsWith("TRAN")) {
      // Same rule as for KEY: "TRAN" plus an integer is skipped, and anything else starting with
      // TRAN is kept.
      String afterKey = propertyName.substring("TRAN".length());
      skipThisProperty = true;
      try {
        Integer.parseInt(afterKey);
      } catch (NumberFormatException ignore) {
        skipThisProperty = false;
      }
    }
    return skipThisProperty;
  }

  @Override
  protected List<VariableRecord> getVariables(ExecutionEnvironment executionEnvironment,
                                              XMLAConnection connection,
                                              IRestrictions restrictions)
  {
    // Validation runs even though the result is always empty, so a call missing CUBE or CATALOG
    // still fails.
    validateVariableRestrictions(restrictions);
    // The log context is entered before the try so that the finally block always exits exactly the
    // context that was entered.
    XMLALogContext logCtx = XMLALogContext.enter();
    logCtx.setEnvironment(executionEnvironment);
    try {
      if (XMLALog.isOn("Metadata", LogLevel.WARN)) {
        XMLALog.getLogger("Metadata").log(LogLevel.WARN, "Variables are not supported in XMLA.");
      }
      return Collections.emptyList();
    } finally {
      logCtx.exit();
    }
  }

  public void releaseImpl() {
    // Only the call that flips false to true continues, so repeated releases are no-ops and log
    // nothing.
    if (!released.compareAndSet(false, true)) {
      return;
    }
    if (XMLALog.isOn("Metadata", LogLevel.INFO)) {
      XMLALog.getLogger("Metadata").log(LogLevel.INFO, "Releasing metadata connection.");
    }
  }

  protected static void throwMissingColumnException(String columnName) throws XMLAException {
    // These helpers always throw. They are declared void, so callers read them as statements and
    // fall through syntactically.
    throw new XMLAException(XMLAMessageKeys.MET_MISSING_ROWSET_COLUMN, columnName);
  }

  protected static void throwRestrictionIllegalValue(RestrictionType restrictionType, Object restrictionValue) throws XQERuntimeException {
    throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionIllegalValue,
                                  restrictionType.toString(),
                                  restrictionValue.toString());
  }

  protected static void throwRestrictionMissing(RestrictionType restrictionType) throws XQERuntimeException {
    throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                  restrictionType.toString());
  }

  @Override
  protected List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment,
                                                       XMLAConnection connection,
                                                       IRestrictions restrictions)
  {
    validateRootMemberRestrictions(restrictions);

    boolean useCache = canUseCache();

    String dunRes = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
    String hunRes = (String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

    // Works on a copy so the caller's restrictions stay unchanged; the original is still needed
    // below for the second cache lookup and for FROM and SIZE.
    IRestrictions newRestrictions = restrictions.duplicate();
    fixCatalogNameCase(newRestrictions);
    // LEVEL_NUMBER 0 limits the member query to the top level, which is what makes the results
    // root members.
    newRestrictions.add(RestrictionType.LEVEL_NUMBER, 0);

    if (useCache) {
      List<MemberRecord> rootMembers = getCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, newRestrictions);
      if (null != rootMembers) {
        return rootMembers;
      }
      if (canPrefetchModelMetadata()) {
        // When prefetching, dimension and hierarchy restrictions are dropped, so one query returns
        // the roots of every hierarchy in the cube and all of them can be cached at once.
        newRestrictions = newRestrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG,
                                                                          RestrictionType.SCHEMA,
                                                                          RestrictionType.CUBE,
                                                                          RestrictionType.LEVEL_NUMBER});
      }
    }

    List<MemberRecord> rootMembers = getMembers(executionEnvironment, connection, newRestrictions);

    if (useCache) {
      if (canPrefetchModelMetadata()) {
        IRestrictions hierRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG,
                                                                                      RestrictionType.SCHEMA,
                                                                                      RestrictionType.CUBE});
        // Each hierarchy's roots are cached under catalog, schema, cube and hierarchy name only. A
        // later request with those restrictions then hits the cache without querying the server.
        List<HierarchyRecord> hiers = getHierarchies(executionEnvironment, connection, hierRestrictions);
        for (HierarchyRecord currHier : hiers) {
          IRestrictions rootMemRestrictions = restrictions.duplicate(new RestrictionType[]{RestrictionType.CATALOG,
                                                                                           RestrictionType.SCHEMA,
                                                                                           RestrictionType.CUBE});
          rootMemRestrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, currHier.getUniqueName());
          // Hierarchies with no root members still get an empty list cached, so they are not
          // fetched again.
          List<MemberRecord> currRootMembers = getRootMembersForHier(rootMembers, currHier.getUniqueName());
          putCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, rootMemRestrictions, currRootMembers);
        }
      }
      else {
        putCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, newRestrictions, rootMembers);
      }
      // This lookup uses the caller's original restrictions. With prefetch it can match one of the
      // per-hierarchy entries just stored. Otherwise the fetched list may be broader than the
      // request, so it is filtered below.
      List<MemberRecord> cachedAnswer = getCachedMetadata(MetadataOperation.HIERARCHYROOTMEMBERS, restrictions);
      if (null != cachedAnswer) {
        return cachedAnswer;
      }
      rootMembers = filterRootMemberRecords(rootMembers, dunRes, hunRes);
    }
    // Paging applies only when FROM is non-zero. With FROM 0 the whole list is returned and SIZE
    // is ignored, and SIZE 0 means "to the end". For example, FROM 2 and SIZE 3 over 10 members
    // gives indices 2 to 4. The returned subList is a view of rootMembers, and a FROM past the end
    // throws IndexOutOfBoundsException.
    int from = (Integer) restrictions.getValueOf(RestrictionType.FROM, 0);
    int size = (Integer) restrictions.getValueOf(RestrictionType.SIZE, Integer.MAX_VALUE);

    if (from != 0) {
      int toIndex = rootMembers.size();
      if (size != 0) {
        //computed in long so that the default SIZE of Integer.MAX_VALUE does not overflow
        toIndex = (int) Math.min((long) from + size, rootMembers.size());
      }
      return rootMembers.subList(from, toIndex);
    }
    return rootMembers;
  }

  private List<MemberRecord> getRootMembersForHier(List<MemberRecord> rootMembers,
                                                   String uniqueName)
  {
    // Builds a new list for each hierarchy, so each cache entry holds its own list rather than a
    // view of the shared result.
    List<MemberRecord> currList = new ArrayList<MemberRecord>();
    for (MemberRecord memRec : rootMembers) {
      if (memRec.getHierarchyUniqueName().equals(uniqueName)) {
        currList.add(memRec);
      }
    }
    return currList;
  }

  private List<MemberRecord> filterRootMemberRecords(List<MemberRecord> rootMembers,
                                                     String dunRes,
                                                     String hunRes)
  {
    // With no dimension or hierarchy filter, the same list instance is returned, and a null list
    // becomes an empty one.
    if (dunRes == null && hunRes == null) {
      if (rootMembers == null) {
        return Collections.emptyList();
      }
      return rootMembers;
    }

    List<MemberRecord> answer = new ArrayList<MemberRecord>();

    for (MemberRecord rootMemberRec : rootMembers) {
      // A member is kept only if it matches every filter that was given; a null filter matches
      // anything.
      if ((dunRes != null && !dunRes.equals(rootMemberRec.getDimensionUniqueName())) ||
          (hunRes != null && !hunRes.equals(rootMemberRec.getHierarchyUniqueName()))) {
        continue;
      }
      answer.add(rootMemberRec);
    }

    return answer;
  }

  private void validateActionRestrictions(IRestrictions restrictions)
  {
    Collection<String> coords = (Collection<String>) restrictions.getValueOf(RestrictionType.COORDINATE);
    EnumSet<ActionCoordinateTypeEnum> coordTypes = (EnumSet<ActionCoordinateTypeEnum>) restrictions.getValueOf(
        RestrictionType.COORDINATE_TYPE);
    Collection<String> resDimensionLine = (Collection<String>) restrictions.getValueOf(RestrictionType.DIMENSION_LINE);

    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }

    // An empty COORDINATE_TYPE set counts as missing, the same as null.
    if (null == coordTypes || coordTypes.isEmpty()) {
      throwRestrictionMissing(RestrictionType.COORDINATE_TYPE);
    } else {
      // Dimension, level and member coordinates need at least one COORDINATE entry.
      if (coordTypes.contains(ActionCoordinateTypeEnum.DIMENSION) ||
          coordTypes.contains(ActionCoordinateTypeEnum.LEVEL) ||
          coordTypes.contains(ActionCoordinateTypeEnum.MEMBER)) {
        if (null == coords || coords.isEmpty()) {
          throwRestrictionMissing(RestrictionType.COORDINATE);
        }
      }

      // A cell coordinate is satisfied by either COORDINATE or DIMENSION_LINE, and fails only when
      // both are null or empty.
      if (coordTypes.contains(ActionCoordinateTypeEnum.CELL)) {
        if ((null == coords || coords.isEmpty()) &&
            (null == resDimensionLine || resDimensionLine.isEmpty())) {
          throwRestrictionMissing(RestrictionType.COORDINATE);
        }
      }
    }
  }

  private void validateCubeRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateCubeDefaultMeasureRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
  }

  private void validateDatasourceLocalesRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateDimensionRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateHierarchyRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateLevelRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateMeasureRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateMemberRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }

    // TREEOP is relative to a member, so it is rejected without MEMBER_UNIQUE_NAME.
    if (restrictions.contains(RestrictionType.TREEOP)) {
      //treeop requires a member
      if (!restrictions.contains(RestrictionType.MEMBER_UNIQUE_NAME)) {
        throwRestrictionMissing(RestrictionType.MEMBER_UNIQUE_NAME);
      }
    }
  }

  private void validateRootMemberRestrictions(IRestrictions restrictions)
  {
    // Root members have the same needs as members, plus a hierarchy name, which
    // getHierarchyRootMembers relies on for filtering and cache keys.
    validateMemberRestrictions(restrictions);
    if (!restrictions.contains(RestrictionType.HIERARCHY_UNIQUE_NAME)) {
      throwRestrictionMissing(RestrictionType.HIERARCHY_UNIQUE_NAME);
    }
  }

  private void validateNamedSetMembersRestrictions(IRestrictions restrictions)
  {
    // Named set members also require the SET restriction on top of the named set checks.
    validateNamedSetRestrictions(restrictions);
    if (!restrictions.contains(RestrictionType.SET)) {
      throwRestrictionMissing(RestrictionType.SET);
    }
  }

  private void validateNamedSetRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validatePropertiesRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private void validateVariableRestrictions(IRestrictions restrictions)
  {
    if (!restrictions.contains(RestrictionType.CUBE)) {
      throwRestrictionMissing(RestrictionType.CUBE);
    }
    if (!restrictions.contains(RestrictionType.CATALOG)) {
      throwRestrictionMissing(RestrictionType.CATALOG);
    }
  }

  private static void logMetadataCacheHit(MetadataOperation mdOperation,
                                          IRestrictions restrictions)
  {
    XQELogger logger = XMLALog.getLogger("Metadata.Cache");
    // The message is built only when INFO is enabled for this logger.
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Metadata cache satisfied query for ").append(mdOperation);
      buffer.append(" with restrictions ").append(restrictions);
      logger.log(LogLevel.INFO, buffer.toString());
    }
  }

  private static void logMetadataCacheMiss(MetadataOperation mdOperation,
                                           IRestrictions restrictions)
  {
    XQELogger logger = XMLALog.getLogger("Metadata.Cache");
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Metadata cache did not satisfy query for ").append(mdOperation);
      buffer.append(" with restrictions ").append(restrictions);
      logger.log(LogLevel.INFO, buffer.toString());
    }
  }

  private String getCatalogNameFromConnection(XMLAConnection conn)
  {
    String connCatalog;
    // The parameter class read here depends on the capability, so the value comes from the
    // upper-case catalog parameter only when case-insensitive catalogs are supported.
    if (conn.getCapabilities().canSupportCaseInsensitiveCatalog()) {
      connCatalog = (String) ((UpperCaseCatalogParameter)
          conn.getConnectionParameters().get(UpperCaseCatalogParameter.class)).value();
    }
    else {
      connCatalog = (String) ((CatalogParameter)
          conn.getConnectionParameters().get(CatalogParameter.class)).value();
    }
    return connCatalog;
  }

  public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions) {
    // Always returns an empty list, whatever restrictions are given.
    return Collections.emptyList();
  }
}

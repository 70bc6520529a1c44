package com.norbevia.xqe.data.providers.olap.tm1rest.metadata.query;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTServerSecurity;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1Cube;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1CubeSnapshot;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1CubeTimestamps;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTCubeCache;
import com.norbevia.xqe.data.providers.olap.tm1rest.metadata.TM1RESTMetadataSession;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Utils;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.LocalizedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Builds CubeRecord entries for one named cube or for all visible cubes, and keeps the shared
 * per-server cube snapshot and the local cube cache in step with the server's timestamps and
 * ETags.
 */
public class CubeRecordQuery extends MetadataQuery<CubeRecord>
{

   private static final String FAILED_TO_GET_THE_CUBE_RESOURCE = "Failed to get the [%s] cube resource from the server [%s:%d].";

   /**
    * How the cached snapshot for a cube relates to the server. NEW means no snapshot exists, FRESH
    * means it still matches, RELOAD means the local cube is older than the snapshot, STALE means
    * the server changed, and SNAP means the times are taken as they are, without any check.
    */
   enum CachedCubeStatus {
      NEW, FRESH, RELOAD, STALE, SNAP;

      private boolean isNew() {
         return (this == NEW);
      }
   }

   private String mCubeName = null;
   private boolean mRefresh = false;

   public CubeRecordQuery(TM1RESTMetadataSession session)
   {
      super(session);
   }

   public void setCubeName(String cubeName)
   {
      mCubeName = cubeName;
   }

   public void setRefresh(boolean refresh)
   {
      mRefresh = refresh;
   }

   @Override
   public List<CubeRecord> execute()
   {
      // A range size of zero or less means the caller wants nothing, so no server request is made.
      if (mRangeSize < 1) {
         return Collections.emptyList();
      }
      if (null != mCubeName) {
         CubeRecord record = executeOneCubeRecord(mCubeName);
         // A single named cube can only sit at index 0, so it is returned only when the requested
         // range covers that index.
         if (null != record && isInRange(0)) {
            return Collections.singletonList(record);
         } else {
            return Collections.emptyList();
         }
      } else {
         return executeAllCubeRecords();
      }
   }

   /**
    * Builds the record from the server JSON and, depending on the status, creates, replaces or
    * reuses the shared snapshot. It may also reload the cube into the cube cache. The times placed
    * on the record come from the snapshot that ends up stored, not from the JSON alone.
    */
   private CubeRecord buildRecord(IJsonObject cube, CachedCubeStatus status)
   {
      CubeRecord record = new CubeRecord();

      // Add the information that we have already.
      record.setCatalogName("CATALOG");
      String cubeName = cube.getStringValue("Name");
      record.setName(cubeName);
      record.setUniqueName(cubeName);
      record.setDescription(cubeName);

      IJsonObject attributes = cube.getJsonObject("Attributes");
      // Add the localized caption.
      String caption = attributes.getStringValue("Caption");
      LocalizedString localizedCaption = getLocalizedCaption(cube, mLocale, caption);
      record.setCaption(localizedCaption);

      String camPassport = getSession().getConnection().getUserIdentity();

      // The same key addresses the shared snapshot here, in isStale and in
      // getCurrentCachedCubeStatus, so all three must build it from the same cube name and
      // locales.
      String adminHostCubeKey = getSession().getConnection().getAdminServerKey(cubeName, getCubeLocales());

      TM1CubeTimestamps cachedCubeTimestamp = null;
      TM1CubeSnapshot cachedCubeSnapshot = TM1RESTServerSecurity.getCubeSnapshot(adminHostCubeKey);
      if (cachedCubeSnapshot != null) {
         cachedCubeTimestamp = cachedCubeSnapshot.getCubeTimestamps();
      }

      // Set times.
      switch (status)
      {
         case NEW: {
            // A new snapshot is stamped with the current UTC time for both schema and data, not
            // with the server's own times.
            Date currentUTCDate = TM1Utils.getCurrentTimestampValue().getDate();
            TM1CubeTimestamps timestamps = new TM1CubeTimestamps(currentUTCDate, currentUTCDate);

            Set<String> eTags = null;
            // If the server cube snapshot exists, we can directly use it.
            if (cachedCubeSnapshot != null) {
               eTags = cachedCubeSnapshot.getSnapshot();
            }
            else {
               eTags = getLoader(getCubeLocales()).createCubeSnapshot(cubeName);
            }

            TM1CubeSnapshot cubeSnapshot = new TM1CubeSnapshot(timestamps, getCubeLocales());
            cubeSnapshot.create(eTags);

            if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO))
               TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                                     "NEW_UTC [CUBE_NAME=%s] [Schema=%s] [Data=%s] [Key=%s] [CAM=%s]",
                                     cubeName,
                                     timestamps.getLastSchemaUpdate().toString(),
                                     timestamps.getLastDataUpdate().toString(),
                                     adminHostCubeKey,
                                     camPassport);

            // The new TM1RESTCubeSnapshot may not be the same as the one in cache, since someone may
            // create it in the same time. So here we need to use the current one in cache to compare
            // the timestamps.
            cubeSnapshot = TM1RESTServerSecurity.getOrSetCubeSnapshot(adminHostCubeKey, cubeSnapshot);
            setTimes(record, cubeSnapshot.getCubeTimestamps(), adminHostCubeKey, camPassport);
            break;
         }
         // RELOAD is only chosen when a snapshot exists, so the cached timestamps are non-null
         // here. The record keeps the snapshot's times, and only the local cube is rebuilt.
         case RELOAD: {
            TM1CubeTimestamps cubeTimestamps = getCubeTimestamps(cube);
            if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO))
               TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                                     "RELOAD [CUBE_NAME=%s] [CachedSchema=%s] [CachedData=%s] [CubeSchema=%s] [CubeData=%s] [Key=%s] [CAM=%s]",
                                     cubeName,
                                     cachedCubeTimestamp.getLastSchemaUpdate().toString(),
                                     cachedCubeTimestamp.getLastDataUpdate().toString(),
                                     cubeTimestamps.getLastSchemaUpdate().toString(),
                                     cubeTimestamps.getLastDataUpdate().toString(),
                                     adminHostCubeKey,
                                     camPassport);
            TM1RESTCubeCache cubeCache = getCubeCache();
            if (null != cubeCache) {
               // Drop the cached cube and load it again.
               String cubeKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, getCubeLocales());
               // The cube is expunged before the load so that the load cannot return the outdated
               // cached copy.
               cubeCache.expungeCube(cubeKey);
               getSession().getLoader(getCubeLocales()).loadCube(cubeName, cubeCache, true);
            }

            setTimes(record, cachedCubeTimestamp, adminHostCubeKey, camPassport);
            break;
         }
         case STALE: {
            // Starts from the current time, then refresh merges in the server's cube times before
            // the snapshot is replaced.
            Date currentUTCDate = TM1Utils.getCurrentTimestampValue().getDate();
            TM1CubeTimestamps timestamps = new TM1CubeTimestamps(currentUTCDate, currentUTCDate);

            TM1CubeTimestamps cubeTimestamps = getCubeTimestamps(cube);
            timestamps.refresh(cubeTimestamps);

            // For STALE case, we will need to replace the cache, and we need keep the old cube locales.
            List<String> cubeLocales = cachedCubeSnapshot.getCubeLocales();

            TM1CubeSnapshot cubeSnapshot = new TM1CubeSnapshot(timestamps, cubeLocales);
            Set<String> eTags = getLoader(cubeLocales).createCubeSnapshot(cubeName);
            cubeSnapshot.create(eTags);

            if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO))
               TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                                     "STALE [CUBE_NAME=%s] [Schema=%s] [Data=%s] [CubeSchema=%s] [CubeData=%s] [Key=%s] [CAM=%s]",
                                     cubeName,
                                     timestamps.getLastSchemaUpdate().toString(),
                                     timestamps.getLastDataUpdate().toString(),
                                     cubeTimestamps.getLastSchemaUpdate().toString(),
                                     cubeTimestamps.getLastDataUpdate().toString(),
                                     adminHostCubeKey,
                                     camPassport);

            // Use the timestamps of the snapshot that ends up stored.
            cubeSnapshot = TM1RESTServerSecurity.setCubeSnapshot(adminHostCubeKey, cubeSnapshot);
            timestamps = cubeSnapshot.getCubeTimestamps();

            TM1RESTCubeCache cubeCache = getCubeCache();
            if (null != cubeCache) {
               String cubeKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, getCubeLocales());
               cubeCache.expungeCube(cubeKey);
               getSession().getLoader(cubeLocales).loadCube(cubeName, cubeCache, true);
            }

            setTimes(record, timestamps, adminHostCubeKey, camPassport);
            break;
         }
         // SNAP makes no server comparison and no cache change. It is used for every cube in the
         // list query, so listing never reloads cubes.
         case SNAP: {
            TM1CubeTimestamps cubeTimestamps = getCubeTimestamps(cube);

            // Another thread may update the time for cubeSnapshot in cache (e.g, in a FRESH update). cachedCubeTimestamp
            // holds the time when parsing cube record. We pick the later one.
            if ((cachedCubeTimestamp != null) && (cachedCubeTimestamp.compareLastCubeUpdate(cubeTimestamps) >= 0))
               cubeTimestamps = cachedCubeTimestamp;

            if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO))
                  TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                                        "SNAP [CUBE_NAME=%s] [Schema=%s] [Data=%s] [Key=%s] [CAM=%s]",
                                        cubeName,
                                        cubeTimestamps.getLastSchemaUpdate().toString(),
                                        cubeTimestamps.getLastDataUpdate().toString(),
                                        adminHostCubeKey,
                                        camPassport);

            setTimes(record, cubeTimestamps, adminHostCubeKey, camPassport);
            break;
         }
         // FRESH is only chosen when a snapshot exists, so the cached timestamps are non-null
         // here.
         case FRESH: {
            TM1CubeTimestamps cubeTimestamps = getCubeTimestamps(cube);

            if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO))
                  TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                                        "FRESH [CUBE_NAME=%s] [CachedSchema=%s] [CachedData=%s] [CubeSchema=%s] [CubeData=%s] [Key=%s] [CAM=%s]",
                                         cubeName,
                                         cachedCubeTimestamp.getLastSchemaUpdate().toString(),
                                         cachedCubeTimestamp.getLastDataUpdate().toString(),
                                         cubeTimestamps.getLastSchemaUpdate().toString(),
                                         cubeTimestamps.getLastDataUpdate().toString(),
                                         adminHostCubeKey,
                                         camPassport);

            // The cached timestamps are not older than the cube's, so use them.
            if (cachedCubeTimestamp.compareLastCubeUpdate(cubeTimestamps) >= 0) {
               setTimes(record, cachedCubeTimestamp, adminHostCubeKey, camPassport);
            }
            // Otherwise refresh the server snapshot with the newer times.
            else {
               // get locales list
               List<String> cubeLocales = cachedCubeSnapshot.getCubeLocales();

               // Keep the cached schema time and the later of the two data times.
               cubeTimestamps.setLastSchemaUpdate(cachedCubeTimestamp.getLastSchemaUpdate());

               // Data time takes whichever is later. For example, cached 10:05 against server
               // 10:00 keeps 10:05, while cached 09:55 keeps the server's 10:00.
               if (cachedCubeTimestamp.getLastDataUpdate().compareTo(cubeTimestamps.getLastDataUpdate()) > 0)
                  cubeTimestamps.setLastDataUpdate(cachedCubeTimestamp.getLastDataUpdate());

               TM1CubeSnapshot cubeSnapshot = new TM1CubeSnapshot(cubeTimestamps, cubeLocales);
               Set<String> eTags = getLoader(cubeLocales).createCubeSnapshot(cubeName);
               cubeSnapshot.create(eTags);

               // Use the timestamps of the snapshot that ends up stored.
               cubeSnapshot = TM1RESTServerSecurity.setCubeSnapshot(adminHostCubeKey, cubeSnapshot);
               cubeTimestamps = cubeSnapshot.getCubeTimestamps();

               setTimes(record, cubeTimestamps, adminHostCubeKey, camPassport);
            }

            break;
         }
      }

      // IsUnderFed is part of the Attributes object.
      String sUnderFed = attributes.getStringValue("IsUnderFed");
      // Only "T", in either case, counts as under-fed. A missing value or any other text gives
      // false, so the field is always set.
      if ((null != sUnderFed) && (sUnderFed.equalsIgnoreCase("T"))) {
         record.setDynamicFieldAsBoolean("IsUnderFed", true);
      }
      else {
         record.setDynamicFieldAsBoolean("IsUnderFed", false);
      }
      String serverVersion = getLoader(getCubeLocales()).getServerVersion();
      record.setDynamicFieldAsString("TM1ServerVersion", serverVersion);
      return record;

   }

   /**
    * Builds a caption keyed by locale. The entry whose LocaleID equals defaultLocale.toString()
    * becomes the default caption, and every other non-"Default" entry is added under its own
    * locale. If nothing matches, or the array is missing or empty, the plain caption is used for
    * defaultLocale.
    */
   protected LocalizedString getLocalizedCaption(IJsonObject jsonObj, Locale defaultLocale, String caption) {
      LocalizedString localizedCaption = null;
      if(jsonObj.containsKey("LocalizedAttributes")) {

         IJsonArray jsonLocalizedAttributes = jsonObj.getArray("LocalizedAttributes");
         if(!jsonLocalizedAttributes.isEmpty()) {

            // Match the full locale string against the TM1 LocaleID.
            String dls = defaultLocale.toString();
            for (Object localizedAtt : jsonLocalizedAttributes) {
               if (localizedAtt == null) {
                  continue;
               }
               IJsonObject jsonLocalizedAtt = (IJsonObject) localizedAtt;
               String localeID = jsonLocalizedAtt.getStringValue("LocaleID");
               // TM1 default name should not be in the LocalizedAttributes
               if ("Default".equals(localeID)) {
                  continue;
               }
               // match the default locale string with the TM1 Locale.
               if (dls.equals(localeID)) {
                  IJsonObject locAttributes = jsonLocalizedAtt.getJsonObject("Attributes");
                  if (null != locAttributes) {
                     String locCaption = (String) locAttributes.get("Caption");
                     if (null != locCaption) {
                        if (null == localizedCaption) {
                           localizedCaption = new LocalizedString(defaultLocale, locCaption);
                        }
                        else {
                           localizedCaption.put(defaultLocale, locCaption);
                        }
                     }
                  }
                  break;
               }
            }
            // Set the default locale to the caption, if it is not set before.
            if (null == localizedCaption) {
               localizedCaption = new LocalizedString(defaultLocale, caption);
            }

            for (Object localizedAtt : jsonLocalizedAttributes) {
               if (localizedAtt != null) {
                  IJsonObject jsonLocalizedAtt = (IJsonObject) localizedAtt;
                  // TM1 default name should not be in the LocalizedAttributes
                  String localeID = jsonLocalizedAtt.getStringValue("LocaleID");
                  if ("Default".equals(localeID)) {
                     continue;
                  }
                  // The ID is split into language, country and variant, so an ID such as "en_US"
                  // equals the default locale en_US here and its caption is not added again.
                  String[] localeParts = localeID.split("_", 3);
                  Locale currLocale = localeParts.length == 1 ? new Locale(localeParts[0])
                        : localeParts.length == 2 ? new Locale(localeParts[0], localeParts[1])
                        : new Locale(localeParts[0], localeParts[1], localeParts[2]);
                  // The default locale was already handled above.
                  if (currLocale.equals(defaultLocale)) {
                     continue;
                  }
                  IJsonObject locAttributes = jsonLocalizedAtt.getJsonObject("Attributes");
                  if (null != locAttributes) {
                     String locCaption = (String) locAttributes.get("Caption");
                     if (null != locCaption) {
                        // If no default caption was found, the first other caption found is stored
                        // under defaultLocale rather than under its own locale.
                        if (null == localizedCaption) {
                           localizedCaption = new LocalizedString(defaultLocale, locCaption);
                        }
                        else {
                           localizedCaption.put(currLocale, locCaption);
                        }
                     }
                  }
               }
            }
         }
      }
      // Set the default locale to the caption, if it is not set before.
      if (null == localizedCaption) {
         localizedCaption = new LocalizedString(defaultLocale, caption);
      }

      return localizedCaption;
   }

   /**
    * Fetches one cube with its localized attributes and classifies its cached state. It returns
    * null when the response fails validation or the request throws, and execute then returns an
    * empty list.
    */
   private CubeRecord executeOneCubeRecord(String cubeName)
   {
      RESTClient client = getSession().getConnection().getServer();

      ODataUriBuilder cubeUri = client.getUriBuilder();
      cubeUri.entityId("Cubes", cubeName).expand("LocalizedAttributes");
      try {
         IJsonObject jsonCube = client.getJsonResource(cubeUri.toString(), getSession().getExecutionEnvironment(), mLocale);
         if (!RESTClientResponse.validateAndLog(jsonCube, cubeUri.toString(), getSession().getConnection()
               .getServerName())) {
            return null;
         }
         
         // Get the current cube timestamps
         TM1CubeTimestamps cubeTimestamps = getCubeTimestamps(jsonCube);
         
         // Determine the state of the cached snapshot for this cube.
         CachedCubeStatus status = getCurrentCachedCubeStatus(cubeName, jsonCube);
         // Check staleness for non-NEW status when mRefresh is true.
         if (mRefresh && !status.isNew()) {
            TM1RESTCubeCache cubeCache = getCubeCache();
            if (null != cubeCache) {
               String cubeKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, getCubeLocales());
               cubeCache.getCube(cubeKey);
               // isStale may make further server calls and resets the snapshot's stale-check
               // timer, so it runs after the status has been decided.
               boolean stale = isStale(cubeCache, cubeName, cubeTimestamps);
               if (stale) {
                  status = CachedCubeStatus.STALE;
               }
            }
         }
         
         return buildRecord(jsonCube, status);
      }
      catch (TM1RESTODPException ex) {
         RESTClientResponse.validateAndLog(ex.getJsonError(), TM1RESTLog.META_LOADER, FAILED_TO_GET_THE_CUBE_RESOURCE,
                                       cubeName, getSession().getConnection().getServerAdminHost(),
                                       getSession().getConnection().getmServerPort());
         return null;
      }
   }

   /**
    * Lists all cubes in one request and returns the requested range as SNAP records. A failed
    * request or an invalid response yields an empty list, not an exception.
    */
   private List<CubeRecord> executeAllCubeRecords()
   {
      RESTClient client = getSession().getConnection().getServer();
      ODataUriBuilder uriBuilder = client.getUriBuilder();
      // Get all the cubes, and expand the LocalizedAttributes
      uriBuilder.entity("Cubes").expand("LocalizedAttributes");
      try {
         IJsonObject jsonResource = client.getJsonResource(uriBuilder.toString(),
                                                           getSession().getExecutionEnvironment(),
                                                           mLocale);
         if (!RESTClientResponse.validateAndLog(jsonResource, uriBuilder.toString(), getSession().getConnection()
               .getServerName())) {
            return Collections.emptyList();
         }
         IJsonArray allCubes = jsonResource.getArray("value");

         // Both the size and the offset count every cube, hidden ones included. For example, with
         // 10 cubes, a start of 8 and a size of 5, at most 2 records are built.
         final int effectiveSize = Math.min(mRangeSize, allCubes.size() - mRangeFrom);
         if (effectiveSize <= 0)
            return Collections.emptyList();

         List<CubeRecord> records = new ArrayList<CubeRecord>(effectiveSize);

         int i = mRangeFrom;
         int iRecorded = 0;
         // Hidden cubes advance i but not iRecorded, so skipping them can leave fewer records than
         // effectiveSize once the array runs out.
         while ((i < allCubes.size()) && (iRecorded < effectiveSize)) {
            IJsonObject jsonCube = (IJsonObject) allCubes.get(i++);

            String cubeName = jsonCube.getStringValue("Name");
            // Hidden cube names begin with '}'. The check assumes every cube has a non-empty name.
            if (cubeName.charAt(0) == '}') {
               // this is a hidden cube, skip it.
               continue;
            }

            CubeRecord record = buildRecord(jsonCube, CachedCubeStatus.SNAP);
            records.add(record);
            ++iRecorded;
         }
         return records;
      }
      catch (TM1RESTODPException ex) {
         return Collections.emptyList();
      }
   }

   /**
    * Checks whether the cached cube is stale. The check is skipped while the cube snapshot does not need
    * to be checked yet.
    * <p>
    * A newer LastSchemaUpdate on the server than in the snapshot marks the cube as stale. Otherwise, if the
    * cube is not in the cube cache, the snapshot ETags are compared; if it is, the loader compares the cached
    * cube with the current subset ETags from the server.
    * 
    * @param cubeCache
    * @param cubeName
    * @param serverCubeTimestamps
    * @return whether the cube is stale
    */
   private boolean isStale(TM1RESTCubeCache cubeCache, String cubeName, TM1CubeTimestamps serverCubeTimestamps)
   {
      String adminHostCubeKey = getSession().getConnection().getAdminServerKey(cubeName, getCubeLocales());

      TM1CubeTimestamps tm1RESTCubeCacheTimestamps = null;
      TM1CubeSnapshot cubeSnapshot = TM1RESTServerSecurity.getCubeSnapshot(adminHostCubeKey);

      // If the snapshot does not need to be checked yet, treat the cube as fresh.
      if (cubeSnapshot != null && !cubeSnapshot.needToCheck()) {
         return false;
      }

      if (cubeSnapshot != null) {
         // Reset the check time so that the next check is delayed.
         cubeSnapshot.resetLastStaleCheckTime();

         // To get the time for later usage, if the snapshot is not null.
         tm1RESTCubeCacheTimestamps = cubeSnapshot.getCubeTimestamps();
      }

      // If the server cube timestamps have a newer LastSchemaUpdate than the snapshot's, the cube is stale.
      if (serverCubeTimestamps != null && tm1RESTCubeCacheTimestamps != null) {
         // NOTE: a data update does not need to trigger this check.
         if (serverCubeTimestamps.compareLastSchemaUpdate(tm1RESTCubeCacheTimestamps) > 0) {
            return true;
         }
      }

      // The schema has not changed; look up the cube in the local cube cache.
      String cubeKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, getCubeLocales());
      TM1Cube cachedCube = cubeCache.getCube(cubeKey);

      if (null == cachedCube) {
         // The cube is not in cache, so compare the snapshot instead.
         if (cubeSnapshot != null) {
            // Without a cached cube, staleness depends only on whether the snapshot's ETag set
            // still matches. With no snapshot either, the cube is reported as not stale.
            Set<String> eTags = getLoader(getCubeLocales()).createCubeSnapshot(cubeName);
            return (!cubeSnapshot.isSame(eTags));
         }
         return false;
      }

      // Fetch the current subset ETags of the cube from the server.
      TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER,
                            LogLevel.INFO,
                            "Start screening a TM1 cube [CUBE_NAME=%s] from data source.",
                            cubeName);
      RESTClient client = getSession().getConnection().getServer();
      ODataUriBuilder uriBuilder = client.getUriBuilder();
      RESTUriBuilder.getSubsetsETagsUri(cubeName, uriBuilder);

      IJsonObject jsonResource = null;
      try {
         jsonResource = client.getJsonResource(uriBuilder.toString(), getSession().getExecutionEnvironment(), mLocale);
         // Unlike the record queries, a failure here is thrown to the caller instead of being
         // logged and turned into null.
         RESTClientResponse.validateAndThrow(jsonResource,
                                       cubeName,
                                       TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_CODE_AND_MESSAGE);
      }
      catch (TM1RESTODPException ex) {
         throw ex;
      }

      // Let the loader compare the cached cube with the server response.
      return getSession().getLoader(getCubeLocales()).isStaleCube(cachedCube, jsonResource);
   }

   private void setTimes(CubeRecord record,
                         TM1CubeTimestamps timestamps,
                         String adminHostCubeKey,
                         String camPassport)
   {
      // The created date is the schema update time, because no separate creation time is read from
      // the server.
      record.setCreatedDate(TM1Utils.getTimestampValue(timestamps.getLastSchemaUpdate()));
      record.setDataUpdateDate(TM1Utils.getTimestampValue(timestamps.getLastDataUpdate()));
      record.setSchemaUpdateDate(TM1Utils.getTimestampValue(timestamps.getLastSchemaUpdate()));

      if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO))
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                                  "SET [CUBE_NAME=%s] [Schema=%s] [Data=%s] [Key=%s] [CAM=%s]",
                                  record.getName(),
                                  timestamps.getLastSchemaUpdate().toString(),
                                  timestamps.getLastDataUpdate().toString(),
                                  adminHostCubeKey,
                                  camPassport);
   }

   /**
    * Decides the cached status in order from cheapest to costliest. First it checks whether a
    * snapshot exists, then the check timer, then the schema time against the snapshot, then the
    * snapshot against the cached cube's schema, and finally a full ETag comparison.
    */
   private CachedCubeStatus getCurrentCachedCubeStatus(String cubeName, IJsonObject jsonCube)
   {
      String adminHostCubeKey = getSession().getConnection().getAdminServerKey(cubeName, getCubeLocales());

      TM1CubeSnapshot cubeSnapshot = TM1RESTServerSecurity.getCubeSnapshot(adminHostCubeKey);

      // No snapshot yet, so this is a new cube.
      if (null == cubeSnapshot) {
         return CachedCubeStatus.NEW;
      }

      // If we do not need to check cube snapshot, we can say the cube is fresh.
      if (!cubeSnapshot.needToCheck()) {
         return CachedCubeStatus.FRESH;
      }

      // Reset the check time at first.
      cubeSnapshot.resetLastStaleCheckTime();

      // Get the two versions of timestamps.
      TM1CubeTimestamps cubeTimestamps = getCubeTimestamps(jsonCube);
      TM1CubeTimestamps cubeSnapshotTimestamps = cubeSnapshot.getCubeTimestamps();

      // A newer LastSchemaUpdate on the server means the cube is stale; data updates are not considered here.
      if (cubeTimestamps.compareLastSchemaUpdate(cubeSnapshotTimestamps) > 0) {
         return CachedCubeStatus.STALE;
      }

      // First we get the TM1RESTCubeCache for this server if configured.
      TM1RESTCubeCache cubeCache = getCubeCache();
      String cubeKey = TM1RESTCubeCache.getCubeCacheKey(cubeName, getCubeLocales());
      // containsCube is checked first. getCube can still return null, in which case the RELOAD
      // test is skipped and only the ETags decide.
      if (null != cubeCache && cubeCache.containsCube(cubeKey)) {
         TM1Cube cachedCube = cubeCache.getCube(cubeKey);

         if (cachedCube != null) {
            TM1CubeTimestamps cachedCubeTimestamps = cachedCube.getTimestamps();
            // The snapshot's schema is newer than the cached cube's, so the cube has to be reloaded.
            if (cubeSnapshotTimestamps.compareLastSchemaUpdate(cachedCubeTimestamps) > 0) {
               return CachedCubeStatus.RELOAD;
            }
         }

         Set<String> eTags = getLoader(getCubeLocales()).createCubeSnapshot(cubeName);

         // Compare the snapshot to see if they are different.
         if (!cubeSnapshot.isSame(eTags))
            return CachedCubeStatus.STALE;

         return CachedCubeStatus.FRESH;
      }

      // The cube is not in the cube cache, so check using the remote snapshot only.
      Set<String> eTags = getLoader(getCubeLocales()).createCubeSnapshot(cubeName);

      if (!cubeSnapshot.isSame(eTags)) {
         return CachedCubeStatus.STALE;
      }

      return CachedCubeStatus.FRESH;
   }

   /**
    * Parses both timestamps from the cube JSON. How missing or malformed values are treated is
    * left to TM1Utils.getDateValue.
    */
   private TM1CubeTimestamps getCubeTimestamps(IJsonObject jsonCube)
   {
      String lastSchemaUpdate = jsonCube.getStringValue("LastSchemaUpdate");
      String lastDataUpdate = jsonCube.getStringValue("LastDataUpdate");

      if (TM1RESTLog.META_LOADER.isOn(LogLevel.INFO)) {
         String cubeName = jsonCube.getStringValue("Name");
         String adminHostCubeKey = getSession().getConnection().getAdminServerKey(cubeName, getCubeLocales());
         TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_LOADER, LogLevel.INFO,
                               "CUBE_TIMESTAMPS [Key=%s]  [CubeSchema=%s] [CubeData=%s]",
                               adminHostCubeKey, lastSchemaUpdate, lastDataUpdate);
      }

      return new TM1CubeTimestamps(TM1Utils.getDateValue(lastSchemaUpdate),
                                   TM1Utils.getDateValue(lastDataUpdate));
   }
}

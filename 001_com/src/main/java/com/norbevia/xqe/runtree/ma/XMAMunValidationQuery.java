/*
 * Checks a list of member unique names against TMR models and returns an XML response saying which
 * ones resolve to a different member name. executeImpl builds a response/ResponseRoot document and
 * registers one cube per model data source. For each path, preparePath splits it into model and
 * physical parts and stores them in shared fields, which buildRestrictions and the result step
 * then read, so those fields are only meaningful after preparePath has accepted the current path.
 * Metadata providers are created lazily per cube and cached. Each processed path adds one Path
 * element, carrying a substitute, or a status and cause when validation fails; if no path was
 * substituted, the collected elements are dropped and an empty ResponseRoot is returned.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.ma4j.framework.MAQueryLog;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.OLAPXNodeRuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMAMunValidationQuery extends XMANode {

  /**
   * Marks the newer MUN format; a path without it is reported with only its name and is never
   * looked up.
   */
  private static final String MUN_PARTS_SEPARATOR = "]->:[";
  /**
   * Provider prefixes accepted at the start of the physical part; preparePath strips everything
   * but the final "[", so "[TMR].[a].[b].[c]" becomes "[a].[b].[c]".
   */
  private static final String TMR_PROVIDER_PART = "[TMR].[";
  private static final String TM1_PROVIDER_PART = "[TM].[";
  /**
   * Fixed value sent as the catalog restriction for every lookup.
   */
  private static final String CATALOG = "CATALOG";

  private static final long serialVersionUID = 1L;
  /**
   * Exact part count required of the model part, and the minimum part count of the stripped
   * physical part.
   */
  private static final int THREE = 3;
  private transient MetadataConnection mMetadataConnection;
  private List<String> mPaths;
  private String mNamespace;
  private String mModelPart;
  private String mPhysicalPart;
  /**
   * Maps a cube unique name to a Pair of its model data source and its metadata provider, which
   * stays null until the first lookup in that cube.
   */
  private final transient Map<String, Pair> mMetadataProviders = new HashMap<>();
  private transient ExecutionEnvironment mExecEnvironment;
  /**
   * Set at the start of executeImpl and read by logExecutionTime to report elapsed milliseconds.
   */
  private long mStartTime;
  private transient XQELogger mLogger = MAQueryLog.getRuntreeLogger();

  public void setPaths(List<String> paths) {
    mPaths = paths;
  }

  /**
   * Requires setMetadataConnection and setPaths to have been called, since both are dereferenced
   * here. The full response is returned only when at least one path got a substitute; the early
   * returns for missing or non-TMR models give a ResponseRoot with no Path elements.
   */
  @Override
  public IValue executeImpl(XDataContext context) {
    mStartTime = System.currentTimeMillis();
    mExecEnvironment = (ExecutionEnvironment) context.getEnvironment();
    context.setNodeId(getId());
    // Must run before any addResult call, because those append to the response element installed
    // here.
    setupResponse();

    List<IModelDataSource> dataSources = mMetadataConnection.getModelDataSources();
    if (dataSources.isEmpty()) {
      mLogger.log(LogLevel.WARN, "MUN validation is unsupported for the empty models.");
      return constructResponse();
    }

    // A single non-TMR model makes the whole request unsupported, even if the other models are
    // TMR.
    if (!prepareMetadataProviders(dataSources)) {
      log(LogLevel.TRACE, () -> "MUN validation is supported for the TMR models only.");
      return constructResponse();
    }

    int iChanged = 0;
    for (String path : mPaths) {
      // Some paths could be not supported by MA Response e.g.
      // [sales].Locations.City - old format of cube unique name
      // [[sales].[2].[85]]->Locations - new format with One MUN part
      // [[sales]]->:[[Example Context].[Locations]]:[1]:[64] - context with One MUN part
      // [[sales]]->:[[Example Context].[Locations]]:[[1].[1]] - new format
      if (isUnsupportedPath(path) || (!preparePath(path))) {
        addResult(path);
        log(LogLevel.TRACE, () -> String.format("Skip unsupported path='%s'.", path));
        continue;
      }

      try {
        // Not null here, because preparePath only accepts namespaces that are keys of
        // mMetadataProviders.
        IOLAPMetadataProvider metadataProvider = getMetadataProvider(mNamespace);
        MetadataRestriction restrictions = buildRestrictions(mNamespace);
        List<MemberRecord> members = metadataProvider.getMembers(restrictions);
        if (members.isEmpty()) {
          addResult(path);
          log(LogLevel.TRACE, () -> String.format("Not found the path='%s'.", path));
          continue;
        }
        // Only the first record is used; the restrictions ask for at most one.
        MemberRecord member = members.get(0);
        // Rebuilds the MUN from the path's own model part and the member's returned unique name;
        // addResult compares the result with the input path to decide whether it is a substitute.
        String newPhysicalPart =
            UniqueNameGenerator.createMemberV5PhysicalPart("TMR", member.getUniqueName());
        String retMun =
            UniqueNameGenerator.joinModelLogicalPhysicalParts(mModelPart, null, newPhysicalPart);
        if (addResult(path, retMun)) {
          log(LogLevel.INFO, () -> String.format("MUN substitute '%s' with '%s'.", path, retMun));
          ++iChanged;
        } else {
          log(LogLevel.TRACE, () -> String.format("Valid MUN='%s'.", path));
        }
      } catch (MAMunValidationException ex) {
        addResult(path, ex);
        log(
            LogLevel.TRACE,
            () -> String.format(
                "Failed to get the MUN='%s'. Status=%s. Cause=%s",
                path,
                ex.getStatus().getText(),
                ex.getCauseMessage()));
      } catch (XQERuntimeException ex) {
        addResult(path);
        mLogger.log(LogLevel.ERROR, String.format("Failed to get the MUN='%s'.", path), ex);
      }
    }
    // iChanged counts substitutes only; paths that were valid, skipped or failed add nothing.
    if (iChanged > 0) {
      return constructResponse();
    } else {
      return constructEmptyResponse();
    }
  }

  public void setMetadataConnection(MetadataConnection metadataConnection) {
    mMetadataConnection = metadataConnection;
  }

  @Override
  public int getType() {
    return XNodeTypeEnum.XMAMUNVALIDATIONQUERY;
  }

  /**
   * Asks for the single member (offset 0, size 1, SELF only) in the given cube whose unique name
   * equals mPhysicalPart, so preparePath must already have set mPhysicalPart for the current path.
   */
  private MetadataRestriction buildRestrictions(String cubeName) {
    MetadataRestriction restrictions = new MetadataRestriction();
    restrictions.add(RestrictionType.CATALOG, CATALOG);
    restrictions.add(RestrictionType.CUBE, cubeName);
    restrictions.add(RestrictionType.FROM, 0);
    restrictions.add(RestrictionType.SIZE, 1);
    restrictions.add(RestrictionType.TREEOP, EnumSet.of(TreeOperatorEnum.SELF));
    restrictions.add(RestrictionType.DATA_QUERY, true);
    restrictions.add(RestrictionType.MUN_VALIDATION_QUERY, true);
    restrictions.add(RestrictionType.MEMBER_UNIQUE_NAME, mPhysicalPart);
    return restrictions;
  }

  /**
   * Registers or fetches the data source in the execution environment under the model's names and
   * properties. It then asks the OLAP provider registered for the model's interface type for a
   * metadata provider bound to that data source and the connection's content locale. Throws
   * OLAPXNodeRuntimeException when no provider exists for the type.
   */
  private IOLAPMetadataProvider getMetadataProvider(
      IModelDataSource modelDataSource, ExecutionEnvironment execEnvironment) {
    String modelType = modelDataSource.getInterface();
    IDataSource dataSource =
        execEnvironment.getOrAddDataSource(
            modelDataSource.getName(),
            modelDataSource.getCMDataSourceName(),
            modelType,
            modelDataSource.getMetadataProperties());
    MetadataQueryArguments arguments =
        new MetadataQueryArguments(
            dataSource, execEnvironment, mMetadataConnection.getContentLocale());

    IOLAPDataProvider provider =
        ProviderManager.getInstance().getOLAPProvider(modelType);
    if (provider == null) {
      throw new OLAPXNodeRuntimeException(
          XQEMessageKeys.EXE_DataProviderNotFound, getDataSource().getType());
    }
    return provider.getMetadataProvider(arguments);
  }

  private boolean isUnsupportedPath(String path) {
    return (path.indexOf(MUN_PARTS_SEPARATOR) == -1);
  }

  /**
   * Accepts a path only if its model part parses to exactly three parts whose first is a
   * registered cube, and its physical part has a TMR or TM prefix and, once stripped, parses to at
   * least three parts. On rejection the fields may still hold values from this or an earlier path,
   * and the caller skips the path.
   */
  private boolean preparePath(String path) {
    mModelPart = UniqueNameGenerator.extractLeftPartFromNorbeviaMUN(path);
    String[] parts = UniqueNameParser.parseNoThrow(mModelPart);
    if (null == parts || parts.length != THREE || !(mMetadataProviders.containsKey(parts[0]))) {
      return false;
    }
    mNamespace = parts[0];

    String physicalPart = UniqueNameGenerator.extractPhysicalPartFromNorbeviaMUN(path);
    if (physicalPart.startsWith(TMR_PROVIDER_PART)) {
      // substring(length - 1) keeps the opening bracket of the first name; for "[TMR].[" the
      // length is 7, so the cut starts at index 6.
      mPhysicalPart = physicalPart.substring(TMR_PROVIDER_PART.length() - 1);
    } else if (physicalPart.startsWith(TM1_PROVIDER_PART)) {
      mPhysicalPart = physicalPart.substring(TM1_PROVIDER_PART.length() - 1);
    } else {
      return false;
    }

    parts = UniqueNameParser.parseNoThrow(mPhysicalPart);
    return (null != parts && parts.length >= THREE);
  }

  private void setupResponse() {
    Document document = DocumentHelper.createDocument();
    Element rootElem = document.addElement("response");
    Element responseRootElem = rootElem.addElement("ResponseRoot");
    setResponseElement(responseRootElem);
  }

  /**
   * Returns true only when a non-null response MUN differs from the input and has been added as
   * the substitute attribute; an equal MUN leaves just the name, which marks the path as valid.
   */
  private boolean addResult(String mun, String responseMUN) {
    Element member = getResponseElement().addElement("Path");
    member.addAttribute("name", mun);
    if (responseMUN != null && !responseMUN.equals(mun)) {
      member.addAttribute("substitute", responseMUN);
      return true;
    }
    return false;
  }

  private void addResult(String mun) {
    Element member = getResponseElement().addElement("Path");
    member.addAttribute("name", mun);
  }

  private void addResult(String mun, MAMunValidationException exception) {
    Element member = getResponseElement().addElement("Path");
    member.addAttribute("name", mun);
    member.addAttribute("status", exception.getStatus().getText());
    member.addAttribute("cause", exception.getCauseMessage());
  }

  private IValue constructResponse() {
    XmlValue xmlResult = DataValueFactory.createXmlValue();
    xmlResult.setNull();

    // Serializes the "response" root, which is the parent of ResponseRoot, with every Path element
    // collected so far.
    xmlResult.set(getResponseElement().getParent().asXML());

    logExecutionTime();
    return xmlResult;
  }

  /**
   * Builds a fresh document instead of reusing the response element, so the Path elements gathered
   * in the loop are left out.
   */
  private IValue constructEmptyResponse() {
    XmlValue xmlResult = DataValueFactory.createXmlValue();
    xmlResult.setNull();

    Document document = DocumentHelper.createDocument();
    Element rootElem = document.addElement("response");
    rootElem.addElement("ResponseRoot");

    xmlResult.set(rootElem.asXML());

    logExecutionTime();
    return xmlResult;
  }

  /**
   * Maps each model's cube unique name to a Pair of the model data source and a provider not yet
   * created. Returns false at the first non-TMR model, possibly after some cubes have already been
   * registered.
   */
  private boolean prepareMetadataProviders(List<IModelDataSource> dataSources) {
    for (IModelDataSource dataSource : dataSources) {
      if (!DataSourceTypeEnum.isTMR(dataSource.getInterface())) {
        return false;
      }
      String cubeName = dataSource.getCube().getUniqueName();
      mMetadataProviders.put(cubeName, new Pair(dataSource, null));
    }
    return true;
  }

  /**
   * Creates the provider on first use for a cube and stores it in the pair's second slot, so later
   * paths in the same cube reuse it. Returns null for a cube that was never registered.
   */
  private IOLAPMetadataProvider getMetadataProvider(String cubeName) {
    Pair pair = mMetadataProviders.get(cubeName);
    if (null == pair) {
      return null;
    }
    if (pair.getSecond() == null) {
      IOLAPMetadataProvider metadataProvider =
          getMetadataProvider((IModelDataSource) pair.getFirst(), mExecEnvironment);
      pair.setSecond(metadataProvider);
    }
    return (IOLAPMetadataProvider) pair.getSecond();
  }

  /**
   * Takes a Supplier so the message is only formatted when the level is enabled.
   */
  private void log(LogLevel level, Supplier<String> message) {
    if (mLogger.isOn(level)) {
      mLogger.log(level, message.get());
    }
  }

  private void logExecutionTime() {
    // Measured from mStartTime, which executeImpl sets, so both response builders report the time
    // for the whole execution.
    long elapsedTime = System.currentTimeMillis() - mStartTime;
    log(LogLevel.TRACE,
            () -> String.format("Finished MA query execution in %d milliseconds.", elapsedTime));
  }
}

/*
 * Runs a V5 query set that a QuerySpec holds either as a JSON-style map or as a raw XML string.
 * The constructor reads the limit, time limit, parameters, connections and query-feedback
 * settings. For a map it adds a REST flag and fills in a model path and row limits, then checks
 * that there is exactly one query result definition, throwing IllegalStateException otherwise.
 * generateDocument builds a dom4j document from the spec, planExecution stores the plan, and
 * executeImpl runs that plan and wraps the first result set in a QsResultSet; convertsXMLToJSON
 * picks the map or XML path for both document and plan output.
 */
package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.deser.FromXmlParser;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.service.IQSResultSet;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.results.QsResultSet;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class V5DataExecutor extends BaseExecutor {

    /**
     * Request type name handed to the base executor; it is the simple class name "V5DataExecutor".
     */
    public static final String REQUEST_TYPE = V5DataExecutor.class.getSimpleName();

    // root element name of the generated execute request.
    public static final String EXECUTE_KEY = "execute";

    /**
     * Root element name used when the map-form spec is serialized to XML.
     */
    public static final String QUERYSET_XML_TAG = "querySet";

    /**
     * Servlet context attribute key; the constructor requires this attribute to hold an XmlMapper
     * and casts it directly.
     */
    public final static String __XML_MAPPER = "xmlMapper";

    // default is max 1K rows.
    public static final int DEFAULT_LIMIT = 1000;

    /**
     * Kept so its version can be added to the JSON output and so it can be passed on to the result
     * set.
     */
    private QuerySpec querySpec;

    /**
     * Boxed row limit; executeImpl unboxes it for the result set.
     */
    private Integer limit;

    /**
     * True only when the QuerySpec carried an explicit limit; only then are topNRows values merged
     * into the map spec.
     */
    private boolean isLimitProvided;

    /**
     * Non-null selects the map path; augment and merge change this map in place.
     */
    private Map<Object, Object> jsonQuerySetSpec;

    // the raw user's query spec in V5 XML.
    private String xmlQuerySetSpec;

    /**
     * Mapper taken from the servlet context; it both reads the XML spec and writes the map spec.
     */
    private XmlMapper xmlMapper;

    public V5DataExecutor(QuerySpec querySpec, DataSet dataset, ServletRequestContext servletRequestContext) {
        super(servletRequestContext, REQUEST_TYPE, dataset);
        this.querySpec = querySpec;
        this.isLimitProvided = null != querySpec.getLimit();
        // With no limit in the QuerySpec, limit becomes DEFAULT_LIMIT, so 1000 rows.
        this.limit = isLimitProvided ? querySpec.getLimit().intValue() : DEFAULT_LIMIT;
        this.timeLimit = querySpec.getTimeLimit();
        setRequestAndGlobalParameterValues(querySpec);
        setConnections(querySpec.getConnections());
        xmlMapper = (XmlMapper) servletRequestContext.getContextAttribute(__XML_MAPPER);
        // This changes the mapper instance held in the context, not a copy, so empty XML elements
        // read as null from then on.
        xmlMapper.configure(FromXmlParser.Feature.EMPTY_ELEMENT_AS_NULL, true);

        String qfbValue = null;
        String qfbLevel = null;
        String qfbMode = null;
        // Without an HTTP request all three feedback values stay null and are passed to the
        // wrapper as null.
        if( null != servletRequestContext.getHttpServletRequest() ) {
            qfbValue = servletRequestContext.getHttpServletRequest().getParameter("qfb");
            qfbLevel = servletRequestContext.getHttpServletRequest().getParameter("qfbLevel");
            qfbMode = servletRequestContext.getHttpServletRequest().getParameter("qfbMode");
        }

        qfbWrapper = new QueryFeedbackWrapper(qfbValue);
        qfbWrapper.setSeverityLevel(qfbLevel);
        qfbWrapper.setQueryFeedbackMode(qfbMode);
        qfbWrapper.setMetadataRetrievalTime(servletRequestContext.getMetadataRetrievalTime());

        // Only a Map or a String is recognized; any other value leaves both specs null, so
        // validation reports no error and convertsXMLToJSON returns true.
        Object reqQuerySet = querySpec.getV5QuerySet();
        if( reqQuerySet instanceof Map ) {
            jsonQuerySetSpec = (Map<Object, Object>)reqQuerySet;
            // Augment and merge run before validation so the check sees the final map.
            augmentRawJSONV5QuerySpec();
            mergePropertiesToRawJSONV5QuerySpec();
        } else if(reqQuerySet instanceof String) {
            xmlQuerySetSpec = (String)reqQuerySet;
        }

        // A validation message aborts construction with IllegalStateException.
        final String errMsg = validateQuerySpec();
        if(null != errMsg) {
            throw new IllegalStateException(errMsg);
        }

    }

    /**
     * Also returns true when neither spec was set, since only the map field is tested.
     */
    @Override
    public boolean convertsXMLToJSON() {
        // Only apply XML to JSON conversion when the JSON
        // spec has not been provided.
        return null == jsonQuerySetSpec;
    }

    public boolean isLimitProvided() {
        return isLimitProvided;
    }

    public int getLimit() {
        return limit;
    }

    protected void augmentRawJSONV5QuerySpec() {
        jsonQuerySetSpec.put("attr:forREST", true);
    }

    /**
     * Merge properties (eg. limit, modelPath) into the raw JSON querySpec.
     * A missing limit property in the JSON definition is replaced by the one
     * coming from 'querySpec', if the user provided one. A missing modelPath
     * is replaced by the one constructed from the dataset description.
     */
    protected void mergePropertiesToRawJSONV5QuerySpec() {
        // Merge the modelPath. A missing modelPath within the rawJSON
        // is replaced by the one within the DataSet.
        Object modelPathPart = jsonQuerySetSpec.get("modelPath");
        // Any dataset type other than REPORT or PACKAGE is written as MODULE.
        DataSetType dsType = dataset.getType();
        if (!dsType.equals(DataSetType.REPORT) && !dsType.equals(DataSetType.PACKAGE)) {
            dsType = DataSetType.MODULE;
        }
        // An existing modelPath map is left alone if it has content; otherwise both its type and
        // content are overwritten. A non-null modelPath that is not a map is not changed.
        if( modelPathPart instanceof Map ) {
            Map<Object, Object> modelPath = (Map<Object, Object>)modelPathPart;
            Object modelPathValue = modelPath.get("content:");
            if( null == modelPathValue ) {
                modelPath.put("attr:type", dsType.toString());
                modelPath.put("content:", dataset.getModuleConnectionPath());
            }
        } else if( null == modelPathPart )  {
            Map<Object, Object> modelPath = new LinkedHashMap<Object, Object>();
            modelPath.put("attr:type", dsType.toString());
            modelPath.put("content:", dataset.getModuleConnectionPath());
            jsonQuerySetSpec.put("modelPath", modelPath);
        }
        // Each map-shaped QRD without topNRows gets the limit, e.g. a user limit of 50 adds
        // attr:topNRows=50, while QRDs that already set it keep their value.
        if( isLimitProvided ) {
            // Merge the limit. A missing limit within the rawJSON is replaced by the one
            // within the QuerySpec, if limit is provided by the user.
            Object qrdsPart = jsonQuerySetSpec.get("queryResultDefinitions");
            if (qrdsPart instanceof Map) {
                Map<Object, Object> qrds = (Map<Object, Object>) qrdsPart;
                Object qrdPart = qrds.get("queryResultDefinition");
                if( qrdPart instanceof  List ) {
                    List<Object> qrdList = (List<Object>)qrdPart;
                    for( Object qrdEntity : qrdList ) {
                        if( qrdEntity instanceof Map ) {
                            Map<Object, Object> qrd = (Map<Object, Object>)qrdEntity;
                            if( null == qrd.get("attr:topNRows") ) {
                                qrd.put("attr:topNRows", limit);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The V5 Query Spec determining the XQE query
     * to be executed must include a valid 'queryResultDefinitions' element.
     *
     * @return null if no error. Otherwise return an error.
     */
    private String validateQuerySpec() {
        StringBuilder errMsg = null;
        final String error1 = "Found no QRD. ";
        final String error2 = "A single QRD is expected.";

        if( null != jsonQuerySetSpec ) {
            Object qrdsPart = jsonQuerySetSpec.get("queryResultDefinitions");
            if (qrdsPart instanceof Map) {
                Map<Object, Object> qrds = (Map<Object, Object>) qrdsPart;
                Object qrdPart = qrds.get("queryResultDefinition");
                // A missing QRD yields "Found no QRD. A single QRD is expected."
                if (qrdPart == null) {
                    errMsg = new StringBuilder(error1);
                    errMsg.append(error2);
                }
                // A single QRD given as a map, not a list, passes. An empty list gets both
                // messages and a list of two or more gets only error2. A missing or non-map
                // queryResultDefinitions produces no error at all.
                if( qrdPart instanceof  List ) {
                    List<Object> qrdList = (List<Object>)qrdPart;
                    if( qrdList.isEmpty() ) {
                        errMsg = new StringBuilder(error1);
                        errMsg.append(error2);
                    } else if( qrdList.size() != 1 ) {
                        errMsg = new StringBuilder(error2);
                    }
                }
            }
        } else if( null != xmlQuerySetSpec ) {
            // Text search for the opening tag followed by a space, so only tags written with an
            // attribute after the name are counted.
            final String qrdStart = "<queryResultDefinition ";
            int qrdPos = xmlQuerySetSpec.indexOf(qrdStart);
            if( qrdPos == -1 ) {
                errMsg = new StringBuilder(error1);
                errMsg.append(error2);
            } else {
                // Searches the text after the first match; any further hit means more than one
                // QRD.
                qrdPos = xmlQuerySetSpec.substring(qrdPos + qrdStart.length()).indexOf(qrdStart);
                if( qrdPos > -1 ) {
                    errMsg = new StringBuilder(error2);
                }
            }
        }
        if( errMsg != null ) {
            return errMsg.toString();
        } else {
            return null;
        }
    }

    @Override
    public DataSet getDataSet() {
        return dataset;
    }

    @Override
    protected Date getLastModifiedFromQueryPlan() {
        // A last-modified date is only available when the plan is a PlannedV5QuerySet; otherwise
        // null.
        if( plannedQuery instanceof PlannedV5QuerySet) {
            return ((PlannedV5QuerySet) plannedQuery).getLastModified();
        }
        return null;
    }

    /**
     * XML path: reads the XML spec into a JSON tree and, for an object root, adds the QuerySpec
     * version under "version".
     */
    public String generateJSONAsString() throws IOException {
        JsonNode jsonNode = xmlMapper.readValue(xmlQuerySetSpec, JsonNode.class);
        if( jsonNode instanceof ObjectNode ) {
            ((ObjectNode) jsonNode).put("version", querySpec.getVersion());
        }
        return jsonNode.toString();
    }

    @Override
    public Document generateDocument() throws JsonProcessingException, DocumentException {
        qfbWrapper.startRequestMarshalling();
        Document document = null;
        // The map path serializes the map to querySet XML, parses it, nests its root under an
        // execute element and lets the feedback wrapper add to it. The XML path parses the raw
        // string as given, without that wrapper or augmentation.
        if( !convertsXMLToJSON() ) {
            Element execute = DocumentHelper.createElement(EXECUTE_KEY);
            document = parseXml(generateV5RawXMLQuerySetAsString());
            execute.add(document.getRootElement());
            qfbWrapper.augmentV5Request(execute);
            document.setRootElement(execute);
        } else {
            document = parseXml(xmlQuerySetSpec);
        }
        qfbWrapper.endRequestMarshalling();
        return  document;
    }

    /**
     * Parses with external entities and external DTD loading turned off; a SAXException while
     * setting those features is rethrown as DocumentException.
     */
    private static Document parseXml(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(text));
    }

    public String generateV5RawXMLQuerySetAsString() throws JsonProcessingException {
        // Writes the map spec as XML under a querySet root element.
        return xmlMapper.writer().withRootName(QUERYSET_XML_TAG).writeValueAsString(jsonQuerySetSpec);
    }

    @Override
    public void planExecution() {
        // Stores the plan in plannedQuery, which executeImpl and getLastModifiedFromQueryPlan
        // read, so planning must come before execution.
        plannedQuery = planQuery(false, false);
    }

    @Override
    public String getExecutionPlan() throws Exception {
        // The map path returns the XML request document, and the XML path returns JSON text.
        if( !convertsXMLToJSON() ) {
            return generateDocument().asXML();
        } else {
            return generateJSONAsString();
        }
    }

    @Override
    public IQSResultSet executeImpl() {
        IV5ResultSet[] v5ResultSets = null;
        RSAPIDataset rsDataset = null;
        // In validate mode nothing runs, and the result set gets null results and a null dataset
        // but still the limit and the feedback wrapper.
        if (!qfbWrapper.isValidateMode()) {
            RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
            ParameterAccessCoordinator reqPAC = reqEnv.getRequestPAC();
            // The executor's own PAC is installed only when the environment has none yet.
            if (reqPAC == null) {
                reqEnv.setRequestPAC(requestPAC);
            }
            // Parameters are bound and connections created before the request runs, which needs
            // both.
            bindParameterValues(reqEnv);
            createDataSourceConnections(reqEnv);
            v5ResultSets = executeV5Request(reqEnv, plannedQuery);
            // 401005 is the element type id of the RSAPI dataset node
            rsDataset = (RSAPIDataset) plannedQuery.getFirstDescendantOfTypeOrdered(RSAPINodeTypeEnum.DATASET, false);
        }

        // Only the first result set is used.
        return new QsResultSet(querySpec, v5ResultSets == null ? null : v5ResultSets[0], rsDataset, limit.intValue(), qfbWrapper);
    }
}

/*
 * Turns planned query results into XML responses for validate, execute and partial dataset
 * requests. Validate and execute responses come from static methods that write text tags to a
 * Writer through openTag, closeTag and serializeProperty. Those responses combine the plan's
 * provider queries, query feedback properties taken from each dataset's MDX and SQL source nodes,
 * master dataset metadata, and the response message folder filled from the collected nags. Partial
 * dataset responses are written by an instance as compact single-letter byte tags to an
 * OutputStream, row by row for each requested edge and then for the cells. Each instance keeps a
 * string dictionary, so a repeated format, model id or text value is sent once as a numbered
 * string tag and later referred to only by its number.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.Nag;
import com.norbevia.xqe.query.engine.NagCollector;
import com.norbevia.xqe.query.engine.NagSubquery;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.masterdetail.MasterDetailLink;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.rsapi.RSAPICell;
import com.norbevia.xqe.rsapi.RSAPICellIterator;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIValue;
import com.norbevia.xqe.runtree.IXDataSource;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.relational.XSparql;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.util.Queue;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.axis.encoding.Base64;
import org.dom4j.Element;
import com.norbevia.xqebifw.bibushandler.GetDetailQueriesRequestAdapter;
import com.norbevia.xqebifw.bibushandler.GetPartialDatasetRequestAdapter;

/**
 * Serializes validate, execute and partial dataset responses
 * to writers and output streams.
 */
public final class XQENodeSerializer
{
    private final static char LEFT_ANGLE_BRACKET = '<';
    /** angle bracket right */
    private final static char RIGHT_ANGLE_BRACKET = '>';
    /** slash */
    private final static char SLASH = '/';
    /** space char */
    private final static char SPACE = ' ';
    /** equals char */
    private final static char EQUALS = '=';
    /** double quote char */
    private final static char DOUBLE_QUOTE = '"';

    /**
     * Element and attribute names for the Writer-based metadata and feedback output; RESPONSE is
     * the only public one of them.
     */
    private final static String DATA_SET_INFO = "dataSetInfo";
    private final static String EDGE_INFO = "edgeInfo";
    private final static String ROW_SET_INFO = "rowsetInfo";
    private final static String COLUMN_INFO = "columnInfo";
    private final static String MEASURE_ROW_SET = "isMeasureRowSet";
    private final static String NUM_COLUMNS = "numColumns";
    private final static String NUM_ROWS = "numRows";
    private final static String ROWSET_ID = "rowsetId";
    private final static String NAME = "name";
    private final static String VALUE = "value";
    public final static String RESPONSE = "response";
    private final static String QUERIES = "queries";
    private final static String MASTER_DATASET = "masterDataset";
    private final static String MASTER_DATASET_ID = "masterDatasetId";
    private final static String QUERY_FEEDBACK_RESULT = "queryFeedbackResult";
    private final static String QUERY_NAME = "queryName";
    private final static String PROPERTY = "property";
    private final static String CATALOG = "catalog";
    private final static String PRECISION = "precision";
    private final static String LENGTH = "length";
    private final static String NULLSALLOWED = "nullsAllowed";
    private final static String SCALE = "scale";
    private final static String CURRENCY_CODE = "currencyCode";
    private final static String FORMAT = "format";
    private final static String FORMAT_ID = "formatId";
    private final static String SUBTYPE = "subType";
    private final static String UTF_8 = "UTF-8";

    /**
     * Names of the query feedback properties; serializeQueryFeedback also accepts a few older
     * aliases for two of them, but only these names are written back.
     */
    private final static String NATIVE_COMMAND_TEXT_PROPERTY = "nativeCommandText";
    private final static String NATIVE_COMMAND_TYPE_PROPERTY = "nativeCommandType";
    private final static String NORBEVIA_COMMAND_TEXT_PROPERTY = "NorbeviaCommandText";
    private final static String COLUMN_LIST_PROPERTY = "columnList";
    private final static String EXECUTION_PLAN_PROPERTY = "executionPlan";
    private final static String CONNECTIONS_PROPERTY = "connections";
    private final static String CONNECTION = "connection";
    private final static String SCHEMA = "schema";
    private final static String TYPE = "type";
    private final static String ITEM = "item";
    private final static String QUALIFIEDDS = "qualifiedDS";

    /** new line */
    private static final String NEWLINE = "\r\n";

    /** generic close tag (in more complicated situations) */
    private final static String GENERAL_CLOSE_TAG1 = "\">";
    private final static String GENERAL_CLOSE_TAG2 = "\"/>";

    /** open response tag */
    private final static byte[] OPEN_RESPONSE_TAG =
        "<response>".getBytes();
    /** close response tag */
    private final static byte[] CLOSE_RESPONSE_TAG =
        "</response>".getBytes();
    /** open partial dataset */
    private final static byte[] OPEN_PARTIAL_DATASET1 =
        "<p i=\"".getBytes();
    /** open partial dataset continued */
    private final static byte[] OPEN_PARTIAL_DATASET2 =
        "\" m=\"".getBytes();
    /** close partial dataset */
    private final static byte[] CLOSE_PARTIAL_DATASET =
        "</p>".getBytes();
    /** generic end open tag */
    private final static byte[] GENERAL_END_OPENTAG =
        GENERAL_CLOSE_TAG1.getBytes();
    // the general close is the same as general end opentag
    /** open edge */
    private final static byte[] OPEN_EDGE1 =
        "<e n=\"".getBytes();
    /** close edge */
    private final static byte[] CLOSE_EDGE =
        "</e>".getBytes();
    /** open cells */
    private final static byte[] OPEN_CELLS =
        "<s>".getBytes();
    /** close cells */
    private final static byte[] CLOSE_CELLS =
        "</s>".getBytes();
    /** open row */
    private final static byte[] OPEN_ROW1 =
        "<r o=\"".getBytes();
    /** open row cont */
    private final static byte[] OPEN_ROW2 =
        "\" i=\"".getBytes();

    /** open row cont */
    private final static byte[] OPEN_ROW3 =
        "\" n=\"".getBytes();
    
    /** open row cont */
    private final static byte[] OPEN_ROW4 =
        "\" a=\"".getBytes();
    /** open row cont */
    private final static byte[] OPEN_ROW5 =
        "\" d=\"".getBytes();
      /** open row cont */
    private final static byte[] OPEN_ROW6 =
        "\" j=\"".getBytes();

    /** open coordinate */
    private final static byte[] OPEN_COORDINATE1 =
        "<o v=\"".getBytes();
    /** open coordinate cont */
    private final static byte[] OPEN_COORDINATE2 =
        "\"/>".getBytes();
    /** close row */
    private final static byte[] CLOSE_ROW =
        "</r>".getBytes();
    /** open column */
    private final static byte[] OPEN_COLUMN1 =
        "<c s=\"".getBytes();
    /** open column cont */
    private final static byte[] OPEN_COLUMN2 =
        "\" t=\"".getBytes();
    /** open column cont */
    private final static byte[] OPEN_COLUMN4 =
        "\" p=\"".getBytes();
    /** open column cont */
    private final static byte[] OPEN_COLUMN5 =
        OPEN_ROW4;
    /** open column cont */
    private final static byte[] OPEN_COLUMN6 =
        "\" q=\"".getBytes();
    
    /** open column cont */
    private final static byte[] OPEN_COLUMN7 =
        "\" c=\"".getBytes();


    /** open column cont */
    private final static byte[] OPEN_COLUMN8 =
        "\" f=\"".getBytes();


    /** open column cont */
    private final static byte[] OPEN_COLUMN9 =
        OPEN_ROW2;

    /** open column cont */
    private final static byte[] OPEN_COLUMN10 =
        "\" u=\"".getBytes();

    /** open value */
    private final static byte[] OPEN_VALUE1 =
        OPEN_COORDINATE2;
    /** open value continued */
    private final static byte[] OPEN_VALUE2 =
        "<v s=\"".getBytes();
    /** open value second cont */
    private final static byte[] OPEN_VALUE3 =
        "\"><v>".getBytes();
    /** close value */
    private final static byte[] CLOSE_VALUE = "\"></v>" .getBytes();
    /** close value */
    private final static byte[] CLOSE_VALUE1 = "</v>" .getBytes();
    /** close column */
    private final static byte[] CLOSE_COLUMN =
        "</c>".getBytes();
    /** open info */
    private final static byte[] OPEN_INFO =
        "<i e=\"".getBytes();
    /** close info */
    private final static byte[] CLOSE_INFO =
        OPEN_COORDINATE2;
    /** digit one */
    private final static byte[] DIGIT_ONE =
        "1".getBytes();
    /** digit zero */
    private final static byte[] DIGIT_ZERO =
        "0".getBytes();

    /** open string tag */
    private final static byte[] OPEN_STRING =
        "<t i=\"".getBytes();

    /** open Base64 string tag */
    private final static byte[] OPEN_STRING_BASE64 =
        "<b i=\"".getBytes();
    /** close string tag */
    private final static byte[] CLOSE_STRING =
        "</t>".getBytes();
    /** close Base64 string tag */
    private final static byte[] CLOSE_STRING_BASE64 =
        "</b>".getBytes();

    // stringDictionary maps the string value to its id.
    private Map<String, Integer> stringDictionary = new HashMap<String, Integer>();
    // Next id to assign to a string added to the dictionary.
    private int stringMapCurrentId = 1;

    /**
     * Each instance owns its string dictionary and id counter. Ids handed out in one call to
     * generateGetPartialDatasetResponse therefore stay in force for later calls on the same
     * instance, and the string tags for them are not written again.
     */
    public XQENodeSerializer()
    {
    }

    /**
    * Returns all query source nodes (XMdx, XSql, XSparql)
    * within <code>root</code>
    * @param root
    * @return List with all found nodes 
    */
    public static List<IXDataSource> findQuerySourceNodes(IXQEQueryNode root) {
        List<IXDataSource> nodeList = new ArrayList<IXDataSource>();
        findQuerySourceNodes(root, nodeList);
        return nodeList;
    }

    /**
    * Iterates tree in DFS manner and searches for query source
    * nodes (XMdx, XSql, XSparql)
    * @param aNode node in the XQE query plan (tree)
    * @param nodeList a list which will hold all found nodes
    */
    private static void findQuerySourceNodes(
        IXQEQueryNode aNode,
        List<IXDataSource> nodeList) {

        // A matching node is added before its children are visited, so the list comes out in
        // pre-order. A matching node's own subtree is still searched, so nested sources are found
        // too, and the root itself is included when it matches.
        if (aNode instanceof XMdx|| aNode instanceof XSql || aNode instanceof XSparql) {
            nodeList.add((IXDataSource) aNode);
        }

        // Recursion depth equals the depth of the plan tree.
        for (int i = 0; i < aNode.getNumberChildren();i++) {
            // recursive call
            findQuerySourceNodes(aNode.getChild(i), nodeList);
        }
    }

    /**
     * @param planTree
     * @param datasetNames
     * @return the datasets that were requested, or all datasets if no request was specified
     */
    private static IXQEQueryNode[] getRSAPIDatasetsToValidate(IXQEQueryNode planTree, List<String> datasetNames)
    {
        // Returns null rather than an empty array when there is no plan; generateValidateResponse
        // then writes no feedback results and no master datasets.
        if (planTree == null)
        {
            return null;
        }

        // Every DATASET child is cast to RSAPIDataset, both below and by the callers.
        IXQEQueryNode[] rsapiDataSets = planTree.getChildrenOfType(RSAPINodeTypeEnum.DATASET);

        // An empty name list means no filter and all datasets are returned. The list itself must
        // not be null, since size() is called on it.
        if (datasetNames.size() == 0)
        {
            return rsapiDataSets;
        }

        // build a subset array and return that
        LinkedList<RSAPIDataset> result = new LinkedList<RSAPIDataset>();
        // Keeps the plan's order, not the order of datasetNames. Names that match no dataset are
        // ignored, and a name given twice still yields its dataset once. For example, names [b, x,
        // a] over datasets a, b, c give [a, b].
        for (int i = 0; i <rsapiDataSets.length; i++)
        {
            RSAPIDataset dataset = (RSAPIDataset)rsapiDataSets[i];
            if (datasetNames.contains(dataset.getName()))
            {
                result.add(dataset);
            }
        }

        // The LinkedList is copied into an array of exactly its size, so callers get the same type
        // as on the unfiltered path.
        IXQEQueryNode[] requestedDataSets = new IXQEQueryNode[result.size()];
        Iterator<RSAPIDataset> it = result.iterator();
        for (int i = 0; i < requestedDataSets.length; i++)
        {
            requestedDataSets[i] = it.next();
        }

        return requestedDataSets;
    }

    /**
     * 
     * @param datasets
     * @param queryName
     * @return List<Integer> list of indices of datasets to process
     */
    private static List<Integer> getDatasetIndicesToProcess(IXQEQueryNode[] datasets, String queryName)
    {
        List<Integer> dsIndices4PropertyCreation = new ArrayList<Integer>();

        //if querysets contain many datasets, the validate request may come with dataset name (the queryName) 
        if (queryName == null || queryName.equals(""))
        {
            //no query name given: all datasets are added into the list
            for (int iDataset = 0; iDataset < datasets.length; iDataset++)
            {
                // With no query name every index is returned, e.g. 0, 1, 2 for three datasets.
                dsIndices4PropertyCreation.add(iDataset);
            }
        }
        else
        {
            //find the right dataset
            for (int iDataset = 0; iDataset < datasets.length; iDataset++)
            {
                RSAPIDataset rsapiDataset = (RSAPIDataset)datasets[iDataset];
                // Only the first dataset with this name is taken. With no match the list is empty,
                // and the requested property is then written for no dataset.
                if (rsapiDataset.getName().equals(queryName))
                {
                    dsIndices4PropertyCreation.add(iDataset);
                    break;
                }
            }
        }

        return dsIndices4PropertyCreation;
    }

    /**
     * Validate response with no master dataset list, so master datasets are written into the
     * response itself.
     */
    public static void generateValidateResponse(
        Writer             writer,
        IXQEQueryNode planTree,
        List<String> datasetNames,
        RequestEnvironment environment,
        Element missingMembersElement,
        Element queryFeedback,
        String operationName)
        throws IOException
    {
        generateValidateResponse(writer, planTree, datasetNames, environment, missingMembersElement,
            queryFeedback, operationName, null);
    }

    /**
     * As above; with a masterDatasets list the master datasets are added to it (for the caller to
     * send) instead of being written to the response.
     */
    public static void generateValidateResponse(
        Writer             writer,
        IXQEQueryNode planTree,
        List<String> datasetNames,
        RequestEnvironment environment,
        Element missingMembersElement,
        Element queryFeedback,
        String operationName,
        List<Object> masterDatasets)
        throws IOException
    {
        // The order of output is: plan ids, then missing members, then the message folder if there
        // are exceptions, then the requested query feedback, then feedback for each dataset.
        openTag(writer, RESPONSE, Collections.EMPTY_MAP);
        // The plan's provider queries come first, as a querySet element directly inside response.
        appendPlanIDsFromTree(planTree,writer);
        // The missing-members element is written, followed by the serialized message folder.
        if (null != missingMembersElement)
        {
            generateMissingMemberValidateResponse(writer, missingMembersElement, environment);
        }

        // Any planning, execution or validation message causes the folder to be written here. It
        // is then written again through generateResponseMessageFolder with an empty exception
        // message, which adds no new message because of that method's empty-text check.
        if (hasExceptionMessages(environment.getResponseMessageFolder()))
        {
            generateMessageResponse(writer, environment);

            generateResponseMessageFolder(writer, ResponseMessage.ResponseMessageType.TYPE_EXCEPTION, "", environment, operationName);
        }

        IXQEQueryNode[] rsapiDataSets = getRSAPIDatasetsToValidate(planTree, datasetNames);
        if (rsapiDataSets != null) 
        {
            // The requested feedback properties for the chosen datasets are written once, before
            // the per-dataset results.
            serializeQueryFeedback(writer, rsapiDataSets, queryFeedback);
            for (int i = 0; i <rsapiDataSets.length; i++) 
            {
                RSAPIDataset rsapiDataSet = (RSAPIDataset) rsapiDataSets[i];
                if (rsapiDataSet != null)
                {
                    XMdx mdxNode = null;
                    // we build a list of the nodes below this, and then iterate
                    // to generate the query feedback
                    List<IXDataSource> nodeList = findQuerySourceNodes(rsapiDataSet);
                    // Collects the native text of all source nodes under the dataset, separated by
                    // a blank line; e.g. two SQL nodes give sql1, CRLF, CRLF, sql2.
                    StringBuffer nodeStr = new StringBuffer();
                    // The reported type is that of the last source node visited. It stays UNKNOWN
                    // when the dataset has no source nodes.
                    ResponseMessage.ResponseMessageType responseMsgType = ResponseMessage.ResponseMessageType.UNKNOWN;

                    String rsapiName = rsapiDataSet.getName();
                    // Any MDX node found below replaces this with an empty string, so the command
                    // text is kept only for datasets built purely from SQL or SPARQL nodes.
                    String norbeviaSQL = rsapiDataSet.getNorbeviaSQL();

                    for (IXDataSource aNode : nodeList)
                    {
                        if (aNode instanceof XMdx)
                        {
                            if (nodeStr.length() != 0)
                            {
                                nodeStr.append(NEWLINE);
                                nodeStr.append(NEWLINE);
                            }

                            // The catalog written later is that of the last MDX node met.
                            mdxNode = (XMdx)aNode;
                            nodeStr.append(mdxNode.getMdxText());
                            responseMsgType = ResponseMessage.ResponseMessageType.MDX_NODE_TYPE_INT;

                            // if this isn't an XSQL branch, then the CCLCommandText is meaningless 
                            norbeviaSQL = "";
                        }
                        else if (aNode instanceof XSql)
                        {
                            if (nodeStr.length() != 0)
                            {
                                nodeStr.append(NEWLINE);
                                nodeStr.append(NEWLINE);
                            }

                            nodeStr.append(((XSql)aNode).getSqlText());
                            responseMsgType = ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT;
                        }
                        else if (aNode instanceof XSparql)
                        {
                            if (nodeStr.length() != 0)
                            {
                                nodeStr.append(NEWLINE);
                                nodeStr.append(NEWLINE);
                            }
                            
                            nodeStr.append(((XSparql)aNode).getSparqlText());
                            // SPARQL text is reported with the SQL node type.
                            responseMsgType = ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT;
                        }
                    }

                    // Each dataset gets its own queryFeedbackResult holding the command text, the
                    // native text and the native type.
                    openTag(writer, QUERY_FEEDBACK_RESULT, Collections.EMPTY_MAP);
                    serializeProperty(writer, rsapiName, NORBEVIA_COMMAND_TEXT_PROPERTY, norbeviaSQL, false);
                    serializeProperty(writer, rsapiName, NATIVE_COMMAND_TEXT_PROPERTY, nodeStr.toString(), false);
                    String type = ResponseMessage.typeToString(responseMsgType);
                    serializeProperty(writer, rsapiName, NATIVE_COMMAND_TYPE_PROPERTY, type, false);
                    // When an MDX node was found, a non-blank catalog is first written as element
                    // content. The catalog is then always written once more in the value-attribute
                    // form, so an empty catalog appears only in that attribute form.
                    if (mdxNode != null)
                    {
                        String catalog = mdxNode.getCatalog();
                        if (null == catalog)
                        {
                            catalog = "";
                        }

                        if (catalog.trim().length() != 0)
                        {
                            serializeProperty(writer, rsapiName, CATALOG, catalog, false);
                        }

                        serializeProperty(writer, rsapiName, CATALOG, catalog, true);
                    }
                    closeTag(writer, QUERY_FEEDBACK_RESULT);
                    // The master datasets for all requested datasets are written once, on the
                    // first pass of this loop.
                    if (i == 0)
                    {
                        serializeMasterDatasets(writer, rsapiDataSets, masterDatasets);
                    }

                    // record the norbeviaSQL as validation info in the response message folder
                    if (norbeviaSQL != null && !norbeviaSQL.equals("")) 
                    {
                        // Added before the folder is written below, so that folder output already
                        // contains it.
                        environment.getResponseMessageFolder().appendValidationInfoResponseMessage(
                            ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, norbeviaSQL);
                    }

                    // print result
                    generateResponseMessageFolder(writer, responseMsgType,  nodeStr.toString(), environment, operationName);
                }
                
            }
        }

        // closing the tag
        closeTag(writer, RESPONSE);
        // Flushes only; the writer stays open for the caller.
        writer.flush();
    }

    /**
     * Adds the nags collected while the request was planned and run to its response message
     * folder: a migration nag as a migration warning, the other plain nags as planning warnings,
     * and each subquery nag that may be logged (DMR, crosstab over relational, filter join
     * optimization) of one of the datasets' queries as information with its native SQL.
     */
    public static void addSubqueryAndNagMessagesToResponseFolder(RequestEnvironment environment, IXQEQueryNode[] datasets)
    {
        // Migration nags go in first, then plain nags, then each dataset's subquery nags, and the
        // folder keeps that order.
        addMigrateMessagesInMessageFolder(environment);
        addNagMessagesToResponseFolder(environment);
        for (IXQEQueryNode node : datasets)
        {
            // Each subquery message is the nag's message, a CRLF and its native SQL. Its type is
            // XTAB_REL for crosstab-over-relational nags and DMR for every other kind.
            for (NagSubquery subquery : getLoggableSubqueryNags(environment, (RSAPIDataset) node))
            {
                environment.getResponseMessageFolder().appendInfoResponseMessage(getSubqueryMessageType(subquery),
                    subquery.getMessage() + NEWLINE + subquery.getNativeSQL(), "execute");
            }
        }
    }

    /**
     * Adds each migration nag to the response message folder as a migration warning.
     */
    public static void addMigrateMessagesInMessageFolder(RequestEnvironment environment)
    {
        // Each migration nag contributes only its message text.
        for (Nag nag : environment.getExecutionEnvironment().getNagCollector().getNagOfType(Nag.NagType.MIGRATE))
        {
            environment.getResponseMessageFolder().appendMigrateResponseMessage(nag.getMessage());
        }
    }

    /**
     * Adds the plain nags (neither migration, subquery nor exception nags) to the response
     * message folder as planning warnings.
     */
    public static void addNagMessagesToResponseFolder(RequestEnvironment environment)
    {
        for (Nag nag : environment.getExecutionEnvironment().getNagCollector().getNagMessages())
        {
            // Skips MIGRATE, SUBQUERY and EXCEPTION_NORBEVIA_SQL nags; the first two kinds are
            // added by the neighbouring methods.
            if (nag.getType() != Nag.NagType.MIGRATE && nag.getType() != Nag.NagType.SUBQUERY && nag.getType() != Nag.NagType.EXCEPTION_NORBEVIA_SQL)
            {
                environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(ResponseMessage.SEVERITY_WARNING_INT,
                    ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, nag.getMessage()));
            }
        }
    }

    /**
     * Adds the SQL of each loggable subquery nag that is neither DMR nor crosstab over
     * relational (those go to a dataset's own folder) as information: its Norbevia SQL as an
     * RQP message and its native SQL as an SQL message.
     */
    public static void addSubquerySQLNagsToResponseFolder(RequestEnvironment environment)
    {
        ResponseMessageFolder folder = environment.getResponseMessageFolder();
        for (Nag nag : environment.getExecutionEnvironment().getNagCollector().getNagOfType(Nag.NagType.SUBQUERY))
        {
            NagSubquery subquery = (NagSubquery) nag;
            // Only loggable FJO nags pass this test; DMR and XTabRel nags are left to
            // addSubqueryNagMessagesToResponseFolder.
            if (subquery.canSQLBeLogged() && subquery.getNagSubQueryType() == NagSubquery.NagSubqueryType.FJO)
            {
                // The RQP message is added only for non-empty Norbevia SQL, while the native SQL
                // message is always added.
                if (subquery.getNorbeviaSQL() != null && subquery.getNorbeviaSQL().length() != 0)
                {
                    folder.appendInfoResponseMessage(ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT, subquery.getNorbeviaSQL(), "execute");
                }
                folder.appendInfoResponseMessage(ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT, subquery.getNativeSQL(), "execute");
            }
        }
    }

    /**
     * Adds the dataset's loggable subquery nags of the given type (DMR or crosstab over
     * relational) to a nested folder of the response message folder: first the dataset's own
     * command text (as MDX for DMR, XTabRel otherwise), then for each nag its message with its
     * Norbevia SQL (norbeviaSQL) and its native SQL (nativeSQL).
     */
    public static void addSubqueryNagMessagesToResponseFolder(RequestEnvironment environment, RSAPIDataset dataset,
        String nodeText, ResponseMessage.ResponseMessageType type)
    {
        // The nested folder is created on the first matching nag, so a dataset with no matching
        // nags adds no empty folder.
        ResponseMessageFolder subFolder = null;
        for (NagSubquery subquery : getLoggableSubqueryNags(environment, dataset))
        {
            // getSubqueryMessageType maps every non-XTabRel kind, FJO included, to DMR, so a call
            // with the DMR type also takes in FJO nags.
            if (getSubqueryMessageType(subquery) != type)
            {
                continue;
            }
            if (subFolder == null)
            {
                subFolder = environment.getResponseMessageFolder().appendResponseMessageFolder();
                // The dataset's own text opens the folder, tagged with the MDX query language for
                // DMR and with XTabRel otherwise.
                addQueryLanguageMessage(subFolder, type, nodeText, type == ResponseMessage.ResponseMessageType.DMR_NODE_TYPE_INT
                    ? ResponseMessage.MDX_NODE_TYPE_STR : ResponseMessage.XTAB_REL_NODE_TYPE_STR);
            }
            addQueryLanguageMessage(subFolder, type, subquery.getMessage() + NEWLINE + subquery.getNorbeviaSQL(), ResponseMessage.RQP_NODE_TYPE_STR);
            addQueryLanguageMessage(subFolder, type, subquery.getNativeSQL(), "nativeSQL");
        }
    }

    /**
     * Null or empty text adds nothing, so a nag without native SQL leaves only its message line in
     * the folder.
     */
    private static void addQueryLanguageMessage(ResponseMessageFolder folder, ResponseMessage.ResponseMessageType type,
        String text, String queryLanguage)
    {
        if (text != null && text.length() != 0)
        {
            ResponseMessage message = new ResponseMessage(ResponseMessage.SEVERITY_INFO_INT, type, text);
            message.setQueryLanguage(queryLanguage);
            folder.appendExecutionResponseMessage(message);
        }
    }

    /**
     * The subquery nags of the dataset's query whose SQL may be logged (DMR, crosstab over
     * relational, filter join optimization).
     */
    private static List<NagSubquery> getLoggableSubqueryNags(RequestEnvironment environment, RSAPIDataset dataset)
    {
        List<NagSubquery> nags = new ArrayList<NagSubquery>();
        String queryName = dataset.getRefQueryName();
        for (Nag nag : environment.getExecutionEnvironment().getNagCollector().getNagOfType(Nag.NagType.SUBQUERY))
        {
            NagSubquery subquery = (NagSubquery) nag;
            // Matches by the dataset's referenced query name; a dataset without one matches no
            // nags.
            if (subquery.canSQLBeLogged() && queryName != null && queryName.equals(subquery.getReportQueryName()))
            {
                nags.add(subquery);
            }
        }
        return nags;
    }

    private static ResponseMessage.ResponseMessageType getSubqueryMessageType(NagSubquery subquery)
    {
        // Two-way mapping: XTabRel gives XTAB_REL_NODE_TYPE_INT and every other subquery kind
        // gives DMR_NODE_TYPE_INT.
        return subquery.getNagSubQueryType() == NagSubquery.NagSubqueryType.XTabRel
            ? ResponseMessage.ResponseMessageType.XTAB_REL_NODE_TYPE_INT
            : ResponseMessage.ResponseMessageType.DMR_NODE_TYPE_INT;
    }

    /**
     * generate missing member response
     * @param writer
     * @param missingMembersElement
     * @throws IOException
     */
    private static void generateMissingMemberValidateResponse(Writer writer, Element missingMembersElement, RequestEnvironment environment)
        throws IOException
    {
        // The element goes first, then the message folder; the writer is flushed but left open.
        missingMembersElement.write(writer);
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.addStream(writer);
        xmlWriter.setSkipLineFeed(true);
        environment.getResponseMessageFolder().toXMLString(environment, xmlWriter, environment.getProductLocale());

        writer.flush();
    }

    /**
     * Used to gauge if we have errors during execution.
     *
     * @param messageFolder
     * @return true if any planning, execution or validation message is present
     */
    private static boolean hasExceptionMessages(ResponseMessageFolder messageFolder)
    {
        boolean hasExceptions = false;

        // True as soon as any of the three message lists is non-empty, whatever the severity of
        // the messages in it.
        if ( (messageFolder.getPlanningResponseMessages().size() != 0) || (messageFolder.getExecutionResponseMessages().size() != 0) || (messageFolder.getValidationResponseMessages().size() != 0))
        {
            hasExceptions = true;
        }

        return hasExceptions;
    }

    /**
     * Retrieves the entire response message set from the message folder
     * and prints it to the given writer.
     *
     * @param writer
     * @param environment
     * @throws IOException
     */
    private static void generateMessageResponse(Writer writer, RequestEnvironment environment)
        throws IOException
    {
        // Skipping line feeds keeps the folder XML on the same line as the surrounding tags.
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.addStream(writer);
        xmlWriter.setSkipLineFeed(true);

        environment.getResponseMessageFolder().toXMLString(environment, xmlWriter, environment.getProductLocale());

        writer.flush();
    }

    /**
     * Chooses whether generateExecuteResponse ends with the datasets' querySet element.
     */
    public enum AppendPlanIDs {
        APPEND,
        DO_NOT_APPEND;
    }

    /**
     * @param writer
     * @param datasets
     * @param environment
     * @param appendPlanIDs
     * @param queryFeedback
     * @throws IOException
     */
    public static void generateExecuteResponse(Writer writer, IXQEQueryNode[] datasets,
            RequestEnvironment environment, AppendPlanIDs appendPlanIDs, Element queryFeedback) throws IOException
    {
        // Execute response with no master dataset list, so master datasets are written into the
        // response itself.
        generateExecuteResponse(writer, datasets, environment, appendPlanIDs, queryFeedback, null);
    }

    /**
     * As above; with a masterDatasets list the master datasets are added to it instead of being
     * written to the response.
     */
    public static void generateExecuteResponse(Writer writer, IXQEQueryNode[] datasets,
            RequestEnvironment environment, AppendPlanIDs appendPlanIDs, Element queryFeedback,
            List<Object> masterDatasets) throws IOException
    {
        // start the response tag
        openTag(writer, RESPONSE, Collections.EMPTY_MAP);
        // Order inside response: query feedback, master datasets, then, if asked for, the plan ids
        // of the datasets' parent query set.
        serializeQueryFeedback(writer, datasets, queryFeedback);
        serializeMasterDatasets(writer, datasets, masterDatasets);
        if (AppendPlanIDs.APPEND == appendPlanIDs)
        {
            appendPlanIDs(datasets,writer);
        }
        // the close tag is called to print the tag in writer
        closeTag(writer, RESPONSE);
        writer.flush();
    }

    /**
    * Serializes queryFeedback element in execute response
    * @param writer the writer
    * @param queryFeedback the element
    * @param datasets response datasets
    */
    private static void serializeQueryFeedback(
        Writer writer,
        IXQEQueryNode[] datasets,
        Element queryFeedback)
    throws IOException 
    {
        // Nothing is written, not even an empty queryFeedbackResult, when there is no element or
        // it has no children.
        if (queryFeedback == null) 
        {
            return;
        }
    
        // retrieve property list
        if (queryFeedback.elements().size() == 0)
        {
            return;
        }    
        openTag(writer, QUERY_FEEDBACK_RESULT, Collections.EMPTY_MAP);
        
        // Only property children are read. Other child elements count toward the emptiness check
        // above but are otherwise ignored, so a request with only such children yields an empty
        // queryFeedbackResult.
        Iterator<Element> it = queryFeedback.elementIterator(PROPERTY);
        while (it.hasNext())
        {
            Element propertyElement = it.next();
            String property = propertyElement.attributeValue(NAME);
            // A property without a name is skipped for every dataset.
            if (property == null || property.equals("")) {
                //ignore this
                continue;
            }
            
            String queryName = propertyElement.attributeValue(QUERY_NAME);
            // Each property is answered for one dataset when it names a query, or for all datasets
            // otherwise.
            List<Integer> dsIndicesToProcess = getDatasetIndicesToProcess(datasets, queryName);
            Iterator<Integer> iterator = dsIndicesToProcess.iterator();
            while(iterator.hasNext())
            {
                Integer dsIndex = iterator.next();
                RSAPIDataset rsapiDataSet = (RSAPIDataset) datasets[dsIndex];
                XMdx mdxNode = null;
                XSql sqlNode = null;
                String nodeStr = "";
                ResponseMessage.ResponseMessageType nodeType
                    = ResponseMessage.ResponseMessageType.UNKNOWN;
                
                String norbeviaSQL = rsapiDataSet.getNorbeviaSQL();
                // Data sources of the MDX and SQL nodes, each kept once in the order first met;
                // used only for the connections property.
                List<IDataSource> dataSources = new ArrayList<IDataSource>();
                
                // we build a list of the nodes below this, and then
                // iterate to generate the query feedback
                
                List<IXDataSource> nodes = findQuerySourceNodes(rsapiDataSet);
                // XSparql nodes returned by findQuerySourceNodes add nothing on this path.
                for (IXDataSource node : nodes) 
                {
                    if (node instanceof XMdx) 
                    {
                        mdxNode = (XMdx) node;
                        if (! nodeStr.equals("")) 
                        {
                            nodeStr = nodeStr + NEWLINE;
                            nodeStr = nodeStr + NEWLINE;
                        }
                        
                        nodeStr = nodeStr + mdxNode.getMdxText();
                        nodeType = ResponseMessage.ResponseMessageType.MDX_NODE_TYPE_INT;
                        
                        // if this isn't an XSQL branch, then the CCLCommandText
                        // is meaningless
                        norbeviaSQL = "";
                        if (!dataSources.contains(mdxNode.getDataSource()))
                        {
                            dataSources.add(mdxNode.getDataSource());
                        }
                    } 
                    else if (node instanceof XSql) 
                    {
                        sqlNode = (XSql) node;
                        
                        if (! nodeStr.equals("")) 
                        {
                            nodeStr = nodeStr + NEWLINE;
                            nodeStr = nodeStr + NEWLINE;
                        }
                        
                        nodeStr = nodeStr + sqlNode.getSqlText();
                        nodeType = ResponseMessage.ResponseMessageType.SQL_NODE_TYPE_INT;
                        if (!dataSources.contains(sqlNode.getDataSource()))
                        {
                            dataSources.add(sqlNode.getDataSource());
                        }
                    }
                }
                
                String rsapiName = rsapiDataSet.getName();
                // Stays true unless the connections property explicitly turns it off below.
                boolean qualifiedDS = true;
                // Accepts the older aliases norbeviaCommandText and norbeviaSQL, along with nativeSQL,
                // but always writes the canonical property names.
                if (property.equals(NORBEVIA_COMMAND_TEXT_PROPERTY) ||
                    property.equals("norbeviaCommandText") ||
                    property.equals("norbeviaSQL")) 
                {
                    // The command text is empty when any MDX node was found, since the MDX branch
                    // above clears norbeviaSQL.
                    serializeProperty(writer, rsapiName, NORBEVIA_COMMAND_TEXT_PROPERTY, norbeviaSQL, false);
                }
                else if (property.equals(NATIVE_COMMAND_TEXT_PROPERTY) ||
                         property.equals("nativeSQL")) 
                {
                    // Native text of all MDX and SQL nodes joined by blank lines, in the same form
                    // as in the validate response.
                    serializeProperty(writer, rsapiName, NATIVE_COMMAND_TEXT_PROPERTY, nodeStr, false);
                }
                else if (nodeType != ResponseMessage.ResponseMessageType.UNKNOWN
                          && (property.equals(NATIVE_COMMAND_TYPE_PROPERTY))) 
                {
                    // Skipped for a dataset whose type stayed UNKNOWN, that is one with no MDX or
                    // SQL node. A property name matching none of these branches writes nothing.
                    serializeProperty(writer, rsapiName, NATIVE_COMMAND_TYPE_PROPERTY,
                                      ResponseMessage.typeToString(nodeType), false);
                }
                else if (property.equals(CATALOG))
                {
                    // On this path the catalog property is always written with an empty value.
                    serializeProperty(writer, rsapiName, CATALOG, "", false);
                }
                else if (property.equals(COLUMN_LIST_PROPERTY)) 
                {
                    serializeColumnList(writer, rsapiDataSet);
                }
                else if (property.equals(CONNECTIONS_PROPERTY)) 
                {
                    // Only the exact text false turns off the qualified form; a missing or
                    // different value keeps it on.
                    String qualifiedDSValue = propertyElement.attributeValue(QUALIFIEDDS);
                    if (qualifiedDSValue != null && qualifiedDSValue.equals("false"))
                    {
                        qualifiedDS = false;
                    }
                    serializeConnections(writer, rsapiDataSet, dataSources, qualifiedDS);
                }
            } //end while
        } //end while
        closeTag(writer, QUERY_FEEDBACK_RESULT);
    }

    /**
    * Writes the column list property of the given dataset
    * @param writer the writer
    * @param rsapiDataSet given RSAPIDataSet
    */
    private static void serializeColumnList(
        Writer   writer,
        RSAPIDataset            rsapiDataSet
    ) throws IOException 
    {
        // One map is reused: first for the property tag, then cleared and refilled for each
        // column's item tag.
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put(NAME, COLUMN_LIST_PROPERTY);
        attributeMap.put(QUERY_NAME, rsapiDataSet.getName());

        // open property
        openTag(writer, PROPERTY, attributeMap);
        // open column list tag
        openTag(writer, COLUMN_LIST_PROPERTY, Collections.EMPTY_MAP);
        // Columns are listed edge by edge and rowset by rowset; the cell rowset's columns are not
        // included.
        RSAPIEdge[] edges  = rsapiDataSet.getEdges();
        for(RSAPIEdge edge : edges) 
        {
            RSAPIEdgeRowset[] rowsets = edge.getRowsets();
            for(RSAPIEdgeRowset rowset : rowsets) 
            {
                RSAPIColumn[] columns = rowset.getColumns();
                for (RSAPIColumn column : columns) 
                {
                    attributeMap.clear();
                    attributeMap.put(NAME, column.getName());
                    // sqlName repeats the column name.
                    attributeMap.put("sqlName", column.getName());
                    attributeMap.put(TYPE, column.getDatatype().getTypeName());
                    attributeMap.put(LENGTH, Integer.toString(column.getLength()));
                    attributeMap.put(PRECISION, Integer.toString(column.getPrecision()));
                    attributeMap.put(SCALE, Integer.toString(column.getScale()));
                    attributeMap.put(NULLSALLOWED, Boolean.toString(column.getNullsOK()));

                    // openTag and closeTag together give an item element with no content.
                    openTag(writer, ITEM, attributeMap);
                    closeTag(writer, ITEM);
                } // end of for
            } // end of for
        } // end of for
        // close column list tag
        closeTag(writer, COLUMN_LIST_PROPERTY);
        // close property
        closeTag(writer, PROPERTY);
    }

    /**
    * Writes the connections property of the given dataset
    * @param writer the writer
    * @param rsapiDataSet given RSAPIDataSet
    * @param dataSources data sources used by given data structure
    * @param qualifiedDS whether catalog, schema and model data source name are written
    */
    private static void serializeConnections(
        Writer   writer,
        RSAPIDataset            rsapiDataSet,
        List<IDataSource>  dataSources,
        boolean                 qualifiedDS
    ) throws IOException {
        // The map is reused for every connection tag after the property tag is written.
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put(NAME, CONNECTIONS_PROPERTY);

        String qualifiedDSValue = null;
        if (qualifiedDS) {
            qualifiedDSValue = "true";
        } else {
            qualifiedDSValue = "false";
        }

        attributeMap.put(QUALIFIEDDS, qualifiedDSValue);
        attributeMap.put(QUERY_NAME, rsapiDataSet.getName());

        // open property
        openTag(writer, PROPERTY, attributeMap);

        for (IDataSource dataSource : dataSources)
        {
            attributeMap.clear();
            Map<String, Object> properties = dataSource.getMetadataProperties();
            String value = null;

            if (qualifiedDS)
            {
                // Catalog, schema and model data source name are read from the source's metadata
                // properties only in the qualified form, and each is omitted when absent.
                value = (String)properties.get("catalog");
                if (value != null)
                {
                    attributeMap.put(CATALOG, value);
                }

                value = (String)properties.get("schema");
                if (value != null)
                {
                    attributeMap.put(SCHEMA, value);
                }

                value = (String)properties.get("name");
                if (value != null)
                {
                    attributeMap.put("modelDSName", value);
                }
            }

            // cmDataSource is read in both forms, so an unqualified connection carries at most the
            // value attribute.
            value = (String)properties.get("cmDataSource");
            if (value != null)
            {
                attributeMap.put(VALUE, value);
            }

            // A source with none of these properties still yields an empty connection element.
            openTag(writer, CONNECTION, attributeMap);
            closeTag(writer, CONNECTION);
        }

        // close property
        closeTag(writer, PROPERTY);
    }

    /**
    * Given a message, prints it to a writer
    *
    * @param aWriter the writer
    * @param messageType The type of the message to be generated
    * @param messageStr The text of the message
    * @param environment dictates where the max severity level
    */
    static void generateResponseMessageFolder(
        Writer                                      aWriter, 
        ResponseMessage.ResponseMessageType messageType,
        String                               messageStr, 
        RequestEnvironment             environment,
        String                           operationName)
        throws IOException 
    {           
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.addStream(aWriter);

        // A new info message is appended only when the environment's maximum severity level is
        // info. It is also skipped for an exception type with null or empty text. The line-feed
        // setting changes only when the message is appended.
        if ((messageType != ResponseMessage.ResponseMessageType.TYPE_EXCEPTION ||
             (messageStr != null && !messageStr.equals(""))) &&
            environment.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT) 
        {
            environment.getResponseMessageFolder().
                appendInfoResponseMessage(messageType, messageStr, operationName);
            
            xmlWriter.setSkipLineFeed(true);
        }

        // The folder is written in every case, with or without the new message.
        environment.getResponseMessageFolder().toXMLString(environment, xmlWriter, environment.getProductLocale());
    }

    /**
     * Writes the edge start tag with its name, the chosen rows, an info tag and the closing tag.
     */
    private void serializeEdge(OutputStream outStream, 
                               RSAPIEdgeIterator edgeIterator,
                               String edgeName, 
                               GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo, 
                               RSAPIEdge edge) throws IOException {
        outStream.write(OPEN_EDGE1);
        outStream.write(edgeName.getBytes(UTF_8));
        outStream.write(GENERAL_END_OPENTAG);
        // A chunkStart of -5 writes the last chunkSize rows of the edge, and -4 restarts from the
        // first row. Any other value continues from wherever this iterator stopped, and its value
        // is not otherwise used.
        if (chunkInfo.chunkStart == -5) {
            serializeLastNRows(outStream, edgeIterator, chunkInfo.chunkSize, edge.getNumRowsets());      
        }
        else if(chunkInfo.chunkStart == -4) {
            // reset state.
            edgeIterator.reset();
            serializeNextNRows(outStream, edgeIterator, chunkInfo.chunkSize);      
        }
        else {
            serializeNextNRows(outStream, edgeIterator, chunkInfo.chunkSize);      
        }

        // Written after the rows, so it reports whether this edge's iterator still has rows: e="0"
        // if more remain, e="1" if exhausted.
        serializeEdgeInfo(outStream, edgeIterator);
        outStream.write(CLOSE_EDGE);
    }

    private void serializeNextNRows(OutputStream outStream, 
                                    RSAPIEdgeIterator edgeIterator,
                                    int nRows) throws IOException {
        // rowCount is 1 after the first row, so a chunk size of zero or less never matches and the
        // whole remainder is written. With chunkSize 3 over 5 rows, rows 1 to 3 are written and
        // two are left.
        int rowCount = 0;
        while(edgeIterator.hasNext()) {
            RSAPIRow aRow = edgeIterator.next();
            serializeRow(outStream, aRow, false, false);
            rowCount++;
            if (rowCount == nRows){
                break;
            }
        }
    }

    private void serializeLastNRows(OutputStream outStream, 
                                    RSAPIEdgeIterator edgeIterator,
                                    int nRows, int numRowsets) throws IOException {
        Queue rows;
        rows = new Queue();
        // One slot per rowset, indexed by rowset id, so every row's getRowsetId() must be below
        // the edge's rowset count.
        RSAPIRow[] lastRowForRowset = new RSAPIRow[numRowsets];
        fetchLastNRowsAndStore(edgeIterator, nRows, rows, lastRowForRowset);
        serializeRowsFromBuffer(outStream, rows, lastRowForRowset);
    }

    private void serializeRowsFromBuffer(OutputStream outStream, 
                                         Queue rows,
                                         RSAPIRow[] lastRowForRowset) throws IOException {
        // Last rows of a rowset that have fallen out of the buffer are written first, as context
        // rows with j="1". For example, with nRows 2 and rows A (rowset 0), B and C (rowset 1),
        // the buffer ends as B, C and the output is A as context, then B and C.
        for (RSAPIRow row : lastRowForRowset) {
            if (row != null && !rows.contains(row)){
                serializeRow(outStream, row, false, true);
            }
        }
        // Buffered rows are then written oldest first, in the order they were read.
        while(rows.size() >0){
            RSAPIRow aRow = (RSAPIRow)rows.take();
            serializeRow(outStream, aRow, false, false);
        }
    }
    
    private void fetchLastNRowsAndStore(RSAPIEdgeIterator edgeIterator,
                                        int nRows, 
                                        Queue rows, 
                                        RSAPIRow[] lastRowForRowset) {
        RSAPIRow aRow;
        RSAPIRow rowCopy = null;
        
        // Reads the whole edge, so afterwards the iterator is exhausted and the edge info reports
        // e="1".
        while(edgeIterator.hasNext()) {
            aRow = edgeIterator.next();
            
            // Drops the oldest row before adding once the buffer is full, so the buffer never
            // holds more than nRows rows.
            if (rows.size()==nRows){
                // drop the oldest buffered row
                rows.take();
            }

            // The copy is stored both in the buffer and as its rowset's last row, so the later
            // contains check sees the same object.
            rowCopy = (RSAPIRow)aRow.copy();

            rows.put(rowCopy);
            lastRowForRowset[rowCopy.getRowsetId()] = rowCopy;
        }
    }

    /**
     * Same e="0" or e="1" info tag as for an edge, here for the cell iterator.
     */
    private void serializeCellInfo(OutputStream outStream,
                               RSAPICellIterator anIterator) throws IOException {
        outStream.write(OPEN_INFO);
        if (anIterator.hasNext())
        {
            outStream.write(DIGIT_ZERO);
        }
        else
        {
            outStream.write(DIGIT_ONE);
        }
        outStream.write(CLOSE_INFO);
    }

    private void serializeEdgeInfo(OutputStream outStream,
                               RSAPIEdgeIterator anIterator) throws IOException {
        outStream.write(OPEN_INFO);
        if (anIterator.hasNext())
        {
            outStream.write(DIGIT_ZERO);
        }
        else
        {
            outStream.write(DIGIT_ONE);
        }
        outStream.write(CLOSE_INFO);
    }


    /**
     * Entry point for a partial dataset. The cube name is set from the master dataset's planning
     * environment for the length of the write.
     */
    public void generateGetPartialDatasetResponse( OutputStream outStream,
                                            RSAPIPartialDataset partialDataset,
                                            String masterDatasetId,
                                            Map<String, GetPartialDatasetRequestAdapter.EdgeChunkInfo> edgeChunkInfoMap)
        throws IOException
    {
        // The cube a dimensional dataset reads is reserved while its rows are written.
        ROLAPContext.queryEnter(ExecutionEnvironmentContext.getExecutionEnvironment());
        // Starts false, so if setCurrentCubeName throws, the finally block passes false to
        // removeCurrentCubeName.
        boolean needToRemoveCubeName = false;
        try {
            needToRemoveCubeName = ROLAPContext.setCurrentCubeName(partialDataset.getMasterDataset().getPlanningEnvironment());
            writePartialDataset(outStream, partialDataset, masterDatasetId, edgeChunkInfoMap);
        } finally {
            // Runs even when writing fails, removing the cube name and then leaving the query
            // context, in reverse order of entry.
            ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
            ROLAPContext.queryExit(ExecutionEnvironmentContext.getExecutionEnvironment());
        }
    }

    private void writePartialDataset( OutputStream outStream,
                                            RSAPIPartialDataset partialDataset,
                                            String masterDatasetId,
                                            Map<String, GetPartialDatasetRequestAdapter.EdgeChunkInfo> edgeChunkInfoMap)
        throws IOException
    {
        // Layout: response start, p with i as the partial dataset id and m as the master id, the
        // requested edges, the cells, then the closing p and response tags.
        outStream.write(OPEN_RESPONSE_TAG);
        outStream.write(OPEN_PARTIAL_DATASET1);
        outStream.write(partialDataset.getUniqueID().getBytes(UTF_8));
        outStream.write(OPEN_PARTIAL_DATASET2);
        outStream.write(masterDatasetId.getBytes(UTF_8));
        outStream.write(GENERAL_END_OPENTAG);


        RSAPIDataset masterDataset = partialDataset.getMasterDataset();
        RSAPIEdge[] edges = masterDataset.getEdges();
        // Edges are visited in the master dataset's order. An edge whose name is not in the map is
        // left out, and its iterator is not read.
        for (int i = 0; i< edges.length; i++) {
            RSAPIEdgeIterator edgeIterator = partialDataset.edgeIterator(i);
            String edgeName = edges[i].getName();
            GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = edgeChunkInfoMap.get(edgeName);
            if (chunkInfo != null )
            {
                serializeEdge(outStream, edgeIterator, edgeName, chunkInfo, edges[i]);
            }
        }

        RSAPICellIterator cellIterator = partialDataset.cellIterator();
        if (cellIterator != null )
        {
            // Cells are requested under the key cells; without that key no s element is written
            // even if cells exist.
            GetPartialDatasetRequestAdapter.EdgeChunkInfo chunkInfo = edgeChunkInfoMap.get("cells");
            if (chunkInfo != null )
            {
                outStream.write(OPEN_CELLS);
                // cells are never serialized backwards
                int rowCount = 0;
                // chunkStart is not read for cells, and a chunk size of zero or less writes all
                // remaining cells, as for edges.
                while(cellIterator.hasNext()) 
                {
                    RSAPIValue aRow = cellIterator.next();
                    serializeRow(outStream, aRow, true, false);
                    rowCount++;
                    if (rowCount == chunkInfo.chunkSize)
                    {
                        break;
                    }
                }
                serializeCellInfo(outStream,cellIterator);
                outStream.write(CLOSE_CELLS);
            }
        }

        outStream.write(CLOSE_PARTIAL_DATASET);
        outStream.write(CLOSE_RESPONSE_TAG);

        outStream.flush();
    }

    /**
     * Writes the r start tag with o, i, n, a and d for the row number, rowset id, detail row
     * number, ancestor row number and ancestor rowset id. Then come the coordinates, each column
     * and the closing tag.
     */
    private void serializeRow(OutputStream outStream,
                              RSAPIValue aRow,
                              boolean    cellRow, 
                              boolean    isContextRow) throws IOException
    {
        outStream.write(OPEN_ROW1);
        // Each number is turned into the bytes written by XQEIntegerPool.encodeIntegerAsString.
        outStream.write(XQEIntegerPool.encodeIntegerAsString(aRow.getRowNumber()));
        outStream.write(OPEN_ROW2);
        outStream.write(XQEIntegerPool.encodeIntegerAsString(aRow.getRowsetId()));
        outStream.write(OPEN_ROW3);
        outStream.write(XQEIntegerPool.encodeIntegerAsString(aRow.getDetailRowNumber()));
        outStream.write(OPEN_ROW4);
        outStream.write(XQEIntegerPool.encodeIntegerAsString(aRow.getAncestorRowNumber()));
        outStream.write(OPEN_ROW5);
        outStream.write(XQEIntegerPool.encodeIntegerAsString(aRow.getAncestorRowsetId()));
        if (isContextRow) 
        {
            // If there are context-rows in the current
            // result, encode it like this
            // <r o="0" i="1" n="0" a="0" d="0" j="1">
            outStream.write(OPEN_ROW6);
            outStream.write(XQEIntegerPool.encodeIntegerAsString(1));
        }
        outStream.write(GENERAL_END_OPENTAG);

        // A cell row has one coordinate tag per edge, so coordinates {3, 7} give two tags with
        // v="3" and v="7". An edge row has a single tag for its cell coordinate.
        if (cellRow)
        {
            // cellRow is true only for values from the cell iterator, which must be RSAPICell
            // instances.
            RSAPICell aCell = (RSAPICell)aRow;
            int[] coordinates = aCell.getEdgeCoordinates();
            for (int i = 0; i < coordinates.length; i++ )
            {
                outStream.write(OPEN_COORDINATE1);
                outStream.write(XQEIntegerPool.encodeIntegerAsString(coordinates[i]));
                outStream.write(OPEN_COORDINATE2);
            }
        }
        else
        {
            outStream.write(OPEN_COORDINATE1);
            outStream.write(XQEIntegerPool.encodeIntegerAsString(aRow.getCellCoordinate()));
            outStream.write(OPEN_COORDINATE2);
        }

        // Columns are skipped when the rowset has no column metadata; otherwise that array needs
        // at least getNumColumns() entries.
        RSAPIColumn[] columnInfo = aRow.getRowset().getColumns();

        if (columnInfo != null)
        {
            for (int i = 0; i < aRow.getNumColumns(); i++ )
            {
                serializeColumn(outStream, (Value)aRow.getColumn(i), columnInfo[i], aRow.isListReport());
            }
        }

        outStream.write(CLOSE_ROW);

    }

    /**
     * Returns the id of value as text, writing its string tag only the first time. The first "abc"
     * gets the next id, say 1, and its tag is written; a later "abc" just returns "1". A null
     * value stays null and is not added.
     */
    private String handleStringDictionary(OutputStream outStream, String value) throws IOException {
        if (value == null)
        {
            return null;
        }

        Integer id = stringDictionary.get(value);
        if (id != null) {
            // no need to escape the string.
            return id.toString();
        }

        // We have a string that is not in our dictionary
        // add it to the dictionary, serialize it and
        // return the id.

        id = XQEIntegerPool.getInteger(stringMapCurrentId++);

        // The string is registered before its tag is written, so if writing fails the dictionary
        // still holds it.
        stringDictionary.put(value, id);

        // Strings with characters not allowed in XML are sent Base64-encoded from their UTF-8
        // bytes in a b tag; others are escaped and sent in a t tag.
        if (StringSubstitutionEngine.hasInvalidXMLCharacter(value))
        {
            String escapedStringBase64 = Base64.encode(value.getBytes(UTF_8));
            serializeBase64StringTag(outStream, id, escapedStringBase64);      
        }
        else
        {
            String escapedString = StringSubstitutionEngine.escapeString(value);
            serializeStringTag(outStream, id, escapedString);
        }

        return id.toString();
    }

    /**
     * Any dictionary string tags are written before this column's c element, because its start tag
     * must already carry their ids.
     */
    private void serializeColumn(OutputStream outStream,
                                 Value column,
                                 RSAPIColumn columnInfo,
                                 boolean isListReport) throws IOException {

        IDataType columnDataType = column.getDataType();

        String currencyCode = null;
        String unitOfMeasure = null;
        String format = null;
        String formatId = null;

        // With no FormatService, or with no usable format id, the currency, unit, format and
        // format id are all omitted.
        FormatService service = FormatService.getInstance();
        if (null != service)
        {
            FormatId id = null;
            // List reports prefer the column metadata's format id and fall back to the value's
            // own; other reports use the opposite order.
            if (isListReport)
            {
                id = computeFormatId(columnInfo.getFormatID(), column.getFormatId());
            }
            else
            {
                id = computeFormatId(column.getFormatId(), columnInfo.getFormatID());
            }

            if (id != null)
            {
                currencyCode = service.getCurrencyCode(id);
                unitOfMeasure = service.getUnitOfMeasure(id);
                format = service.retrieveFormatString(id);
                formatId = service.getFormatStringId(id);
            }
        }

        // The format string goes through the dictionary, so f carries its id, while the format id
        // string is written raw in i.
        format = handleStringDictionary(outStream, format);

        String moString = columnInfo.getQueryItemModelId();
        if (moString != null)
        {
            moString = handleStringDictionary(outStream, moString);
        }

        String value = null;
        ValueState columnState = column.getState();
        // Only a non-numeric value in the OK state goes through the dictionary. Numbers are
        // written inline below, and other states write no value.
        if (columnState == ValueState.OK)
        {
            if (!column.isNumeric())
            {
                value = handleStringDictionary(outStream, column.getXSDLiteral());
            }
        }

        outStream.write(OPEN_COLUMN1);
        outStream.write(columnState.getCCLDBStateAsByteArray());
        outStream.write(OPEN_COLUMN2);
        // TEXTBLOB and XML types are both sent as type code 1 in the t attribute.
        byte dType = columnDataType.getCCLTypeCode();
        if (dType == DataTypeCode.CCLDTYPETEXTBLOB
            || dType == DataTypeCode.CCLDTYPEXML)
        {
            dType = 1;
        }
        outStream.write(XQEIntegerPool.encodeIntegerAsString(dType));
        if (moString != null)
        {
            outStream.write(OPEN_COLUMN6);
            outStream.write(moString.getBytes(UTF_8));
        }
        if (format != null)
        {
            outStream.write(OPEN_COLUMN8);
            outStream.write(format.getBytes(UTF_8));
        }
        if (formatId != null)
        {
            outStream.write(OPEN_COLUMN9);
            outStream.write(formatId.getBytes(UTF_8));
        }

        // p and a are written only when the data type reports a precision or a scale.
        if (columnDataType.hasPrecision())
        {
            outStream.write(OPEN_COLUMN4);
            outStream.write(XQEIntegerPool.encodeIntegerAsString(columnDataType.getPrecision()));
        }
        if (columnDataType.hasScale())
        {
            outStream.write(OPEN_COLUMN5);
            outStream.write(XQEIntegerPool.encodeIntegerAsString(columnDataType.getScale()));
        }
        if (currencyCode != null)
        {
            outStream.write(OPEN_COLUMN7);
            outStream.write(currencyCode.getBytes(UTF_8));
        }
        if (unitOfMeasure != null)
        {
            outStream.write(OPEN_COLUMN10);
            outStream.write(unitOfMeasure.getBytes(UTF_8));
        }
        // A value not in the OK state closes the start tag as an empty element, so the column
        // carries only its attributes.
        if (columnState != ValueState.OK)
        {
            outStream.write(OPEN_VALUE1);
        }
        else
        {
            // otherwise, write out the value until you reach the value close tag
            if (column.isNumeric())
            {
                // A numeric value is written as the v element's text, followed by the closing v
                // and c tags. A type with a scale must be an ExactNumericValue and writes its
                // unscaled string, while the scale itself travels in the a attribute.
                outStream.write(OPEN_VALUE3);
                if (columnDataType.hasScale())
                {
                    outStream.write(((ExactNumericValue)column).getUnscaledString().getBytes(UTF_8));
                }
                else
                {
                    outStream.write(column.toString().getBytes(UTF_8));
                }
                outStream.write(CLOSE_VALUE1);
                outStream.write(CLOSE_COLUMN);
            }
            else
            {
                // Any other value becomes an empty v element whose s attribute is the dictionary
                // id of its text, followed by the closing c tag.
                outStream.write(GENERAL_END_OPENTAG);
                outStream.write(OPEN_VALUE2);
                outStream.write(value.getBytes(UTF_8));
                outStream.write(CLOSE_VALUE);
                outStream.write(CLOSE_COLUMN);
            }
        }
    }

    /**
     * Returns id1 unless it is null, INVALID_FORMAT_FID or EMPTY_FORMAT_FID. In that case it
     * returns id2 unchecked, which may itself be null or one of those two.
     */
    FormatId computeFormatId(FormatId id1, FormatId id2)
    {
        if ( id1 == null 
             || id1 == FormatId.INVALID_FORMAT_FID
             || id1 == FormatId.EMPTY_FORMAT_FID)
        {
            return id2;
        }

        return id1;
    }

    /**
     * The value must already be escaped; it is written as UTF-8 between the t start tag carrying
     * the id and the closing t tag.
     */
    private void serializeStringTag(OutputStream outStream,
                                    Integer id,
                                    String value) throws IOException
    {
        outStream.write(OPEN_STRING);
        outStream.write(XQEIntegerPool.encodeIntegerAsString(id));
        outStream.write(GENERAL_END_OPENTAG);
        outStream.write(value.getBytes(UTF_8));
        outStream.write(CLOSE_STRING);
    }
    
    /**
     * Same layout as the t tag, but with the b tag around a Base64 value.
     */
    private void serializeBase64StringTag(OutputStream outStream,
                                          Integer id,
                                          String value) throws IOException
    {
        outStream.write(OPEN_STRING_BASE64);
        outStream.write(XQEIntegerPool.encodeIntegerAsString(id));
        outStream.write(GENERAL_END_OPENTAG);
        outStream.write(value.getBytes(UTF_8));
        outStream.write(CLOSE_STRING_BASE64);
    }

    /**
     * With a masterDatasets list, every dataset is added to it and nothing is written. Otherwise
     * each dataset gets a masterDataset element with its name and unique id, its dataSetInfo and,
     * when it has master-detail links, the detail queries element.
     */
    private static void serializeMasterDatasets(Writer writer,
            IXQEQueryNode[] datasets, List<Object> masterDatasets)
            throws IOException {
        RSAPIDataset dataset = null;
        for (int i = 0; i < datasets.length; i++) {
            Map<String, Object> attributeMap = new HashMap<String, Object>();
            dataset = (RSAPIDataset) datasets[i];
            if (masterDatasets != null) {
                masterDatasets.add(dataset);
                continue;
            }
            attributeMap.put(NAME, dataset.getName());
            attributeMap.put(MASTER_DATASET_ID, dataset.getUniqueID());
            openTag(writer, MASTER_DATASET, attributeMap);
            serializeDataSetInfo(writer, dataset);
            // add information about possible detail data queries that these results feed.
            PlannedV5QuerySet querySet = (PlannedV5QuerySet) dataset.getParent();
            // The dataset's parent must be a PlannedV5QuerySet, whose provider supplies the links
            // by dataset name.
            MasterDetailProvider mdProvider = querySet.getMasterDetailProvider();
            List<MasterDetailLink> mdLinks = mdProvider.getMasterDetailLinks(dataset.getName());
            if (!mdLinks.isEmpty())
             {
                // The dom4j element is rendered into a StringWriter and copied, so it lands inside
                // the still-open masterDataset element.
                StringWriter stringWriter = new StringWriter();
                Element detailQueriesElement = GetDetailQueriesRequestAdapter.generateDetailQueriesResponse(querySet, mdLinks);
                detailQueriesElement.write(stringWriter);
                writer.write(stringWriter.toString());
            }
            closeTag(writer, MASTER_DATASET);
        }
    }

    /**
     * Attributes are numEdges, name, refQueryName and, when the dataset optimizes for all rows,
     * allRows="1". A null refQueryName is dropped by openTag.
     */
    private static void serializeDataSetInfo(Writer writer,
                                             RSAPIDataset rsapiDataSet)
        throws IOException {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        RSAPIEdge[] edges = rsapiDataSet.getEdges();
        int numEdges = edges.length;

        attributeMap.put("numEdges", Integer.toString(numEdges));
        attributeMap.put(NAME, rsapiDataSet.getName());
        attributeMap.put("refQueryName", rsapiDataSet.getRefQueryName());
        if (rsapiDataSet.getOptimizeForAllRows())
        {
            attributeMap.put("allRows", "1");
        }

        openTag(writer, DATA_SET_INFO, attributeMap);
        for (int i = 0; i < numEdges; i++) {
            // One edgeInfo per edge, then one rowsetInfo for the cells if the dataset has a cell
            // rowset.
            serializeEdgeInfo(writer, edges[i]);
        }
        // Get cells
        RSAPIRowset cellRowSet = rsapiDataSet.getCellRowset();
        if (cellRowSet != null)
        {
            serializeCellRowsetInfo(writer, cellRowSet);
        }

        closeTag(writer, DATA_SET_INFO);

    }

    /**
     * Writer overload, distinct from the OutputStream method of the same name that writes the e
     * info tag.
     */
    private static void serializeEdgeInfo(Writer writer, RSAPIEdge anEdge)
        throws IOException {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        int numCoordinates = anEdge.getNumCoordinates(true);
        int numRowSets = anEdge.getNumRowsets();
        RSAPIEdgeRowset[] rowSets = anEdge.getRowsets();
        attributeMap.put("numCoordinates", Integer.toString(numCoordinates));
        attributeMap.put("numRowsets", Integer.toString(numRowSets));
        attributeMap.put(NAME, anEdge.getName());
        openTag(writer, EDGE_INFO, attributeMap);
        // Rowsets are read from getRowsets() up to getNumRowsets(), so the array must have at
        // least that many entries.
        for (int i = 0; i < numRowSets; i++) {
            serializeEdgeRowSetInfo(writer, rowSets[i]);
        }
        closeTag(writer, EDGE_INFO);
    }

    private static void serializeEdgeRowSetInfo(Writer writer,
            RSAPIEdgeRowset aRowSet) throws IOException {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put(NAME, aRowSet.getName());
        attributeMap.put(NUM_COLUMNS, Integer.toString(aRowSet.getNumColumns()));
        attributeMap.put(NUM_ROWS, Integer.toString(aRowSet.getNumRows()));
        attributeMap.put(ROWSET_ID, Integer.toString(aRowSet.getRowsetId()));
        // Links to the nested, parent, sibling, header and footer rowsets are given as rowset ids
        // and left out when absent.
        RSAPIEdgeRowset temp = aRowSet.getNestedRowset();
        if (temp != null) {
            attributeMap.put("childRowsetId", Integer
                    .toString(temp.getRowsetId()));
        }
        temp = aRowSet.getParentRowset();
        if (temp != null) {
            attributeMap.put("parentRowsetId", Integer
                    .toString(temp.getRowsetId()));
        }
        temp = aRowSet.getSiblingRowset();
        if (temp != null) {
            attributeMap.put("nextRowsetId", Integer
                    .toString(temp.getRowsetId()));
        }
        temp = aRowSet.getHeaderRowset();
        if (temp != null) {
            attributeMap.put("headerRowsetId", Integer.toString(temp
                    .getRowsetId()));
        }
        temp = aRowSet.getFooterRowset();
        if (temp != null) {
            attributeMap.put("footerRowsetId", Integer.toString(temp
                    .getRowsetId()));
        }
        attributeMap.put(MEASURE_ROW_SET, Boolean.toString(aRowSet
                .isMeasureRowset()));
        attributeMap.put("timeRowSet", Boolean.toString(aRowSet
                .isTimeRowset()));

        RSAPIColumn[] columns = aRowSet.getColumns();

        openTag(writer, ROW_SET_INFO, attributeMap);
        // An edge rowset without column metadata gets a rowsetInfo element with no columnInfo
        // children.
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                serializeColumnInfo(writer, columns[i]);
            }
        }

        closeTag(writer, ROW_SET_INFO);
    }

    private static void serializeColumnInfo(Writer writer, RSAPIColumn column)
        throws IOException {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        IDataType dataType = column.getDatatype();
        // A column without a data type stops the whole response with a runtime exception.
        if (null == dataType)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "serializeColumnInfo requires dataType");
        }

        byte dType = dataType.getCCLTypeCode();
        // Only TEXTBLOB is mapped to 1 here, whereas serializeColumn maps XML as well.
        if (dType == DataTypeCode.CCLDTYPETEXTBLOB)
        {
            dType = 1;
        }

        attributeMap.put("dataType", Integer.toString(dType));
        attributeMap.put(NAME, column.getName());
        attributeMap.put("nullsOk", Boolean.toString(column.getNullsOK()));

        attributeMap.put(LENGTH, Integer.toString(column.getLength()));
        attributeMap.put(PRECISION, Integer.toString(column.getPrecision()));
        attributeMap.put(SCALE, Integer.toString(column.getScale()));
        // subType is the usage when the usage is not computed, and empty otherwise.
        if (! column.getUsageIsComputed())
        {
            attributeMap.put(SUBTYPE, column.getUsage().toString());
        }
        else
        {
            attributeMap.put(SUBTYPE, "");
        }

        // Label, currency code, format and format id are left out of the tag when null.
        attributeMap.put("label", column.getLabel());
        attributeMap.put(CURRENCY_CODE, column.getCurrencyCode() );
        attributeMap.put(FORMAT, column.getFormat());
        attributeMap.put(FORMAT_ID, column.getFormatIDString() );
        attributeMap.put("isPropertyColumn", Boolean.toString(column.getIsCanonicalProperty()) );

        openTag(writer, COLUMN_INFO, attributeMap);

        closeTag(writer, COLUMN_INFO);

    }

    /**
     * Same rowsetInfo element as for edge rowsets, but without the link and time attributes. The
     * columns array must not be null here.
     */
    private static void serializeCellRowsetInfo(Writer writer, RSAPIRowset aRowSet)
        throws IOException {
        Map<String, Object> attributeMap = new HashMap<String, Object>();
        attributeMap.put(NAME, aRowSet.getName());
        attributeMap.put(NUM_COLUMNS, Integer.toString(aRowSet.getNumColumns()));
        attributeMap.put(NUM_ROWS, Integer.toString(aRowSet.getNumRows()));
        attributeMap.put(ROWSET_ID, Integer.toString(aRowSet.getRowsetId()));
        attributeMap.put(MEASURE_ROW_SET, Boolean.toString(aRowSet.isMeasureRowset()));

        RSAPIColumn[] columns = aRowSet.getColumns();
        openTag(writer, ROW_SET_INFO, attributeMap);

        for (int i = 0; i < columns.length; i++)
        {
            serializeColumnInfo(writer, columns[i]);
        }

        closeTag(writer, ROW_SET_INFO);
    }

    public static void openTag(Writer writer, String tagName,
                                Map<String, Object> attributes) throws IOException
    {
        // Writes a start tag that is not self-closing.
        openTag(writer, tagName, attributes, false);
    }

    /**
    * Writes XML tag construction sequence like:
    *
    * <tag attribute1="value1" attribute2="value2" ... attributeN="valueN" [/]>
    *
    * Attributes with a null value are skipped; values are escaped.
    * If closeTag is true, the generated tag is terminal, without any closing tag.
    *
    * @param writer the writer to write XML String to
    * @param tagName the tag name
    * @param attributes the attribute names and values
    * @param closeTag close tag
    */
    public static void openTag(
        Writer    writer,
        String    tagName,
        Map<String, Object> attributes,
        boolean   closeTag) throws IOException
    {
        // Produces a start tag, or a self-closing one when closeTag is set. Attribute order
        // follows the map's iteration order, which for a HashMap is unspecified.
        writer.write(LEFT_ANGLE_BRACKET);
        writer.write(tagName);
        Iterator<Map.Entry<String, Object>> it = attributes.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String name = entry.getKey();
            // Every value must be a String, and a null value drops its attribute. Names and the
            // tag name are written as given; only values are escaped.
            String value = (String) entry.getValue();
            if (value == null){
                continue;
            }
            writer.write(SPACE);
            writer.write(name);
            writer.write(EQUALS);
            writer.write(DOUBLE_QUOTE);
            writer.write(StringSubstitutionEngine.escapeString(value));
            writer.write(DOUBLE_QUOTE);
        }

        if (closeTag)
            writer.write(SLASH);
        writer.write(RIGHT_ANGLE_BRACKET);
    }

    /**
    * Writes closing tag based on given tag name
    * @param writer the writer
    * @param tagName the string representation of the tag
    */
    public static void closeTag(Writer writer, String tagName)
        throws IOException
    {
        writer.write(LEFT_ANGLE_BRACKET);
        writer.write(SLASH);
        writer.write(tagName);
        writer.write(RIGHT_ANGLE_BRACKET);
    }

   /**
    * Serializes the info pertaining to a property
    */
    private static void serializeProperty(
        Writer  writer,
        String  queryName,
        String  name, 
        String  value,
        boolean serializeAsAttribute)
    throws IOException
    {
        // The value and the query name are escaped. The property name is written raw.
        value = StringSubstitutionEngine.escapeString(value);
        // Produces a property element with name and queryName attributes and the value as its
        // text. With serializeAsAttribute the value goes into a value attribute instead and the
        // element is left empty.
        writer.write(LEFT_ANGLE_BRACKET);
        writer.write(PROPERTY);
        writer.write(SPACE);
        writer.write(NAME);
        writer.write(EQUALS);
        writer.write(DOUBLE_QUOTE);
        writer.write(name);
        writer.write(DOUBLE_QUOTE);
        writer.write(SPACE);
        writer.write(QUERY_NAME);
        writer.write(EQUALS);
        writer.write(DOUBLE_QUOTE);
        writer.write(StringSubstitutionEngine.escapeString(queryName));
        writer.write(DOUBLE_QUOTE);

        if (serializeAsAttribute)
        {
            writer.write(SPACE);
            writer.write(VALUE);
            writer.write(EQUALS);
            writer.write(DOUBLE_QUOTE);
            writer.write(value);
            writer.write(DOUBLE_QUOTE);
            writer.write(RIGHT_ANGLE_BRACKET);
        }
        else
        {
            writer.write(RIGHT_ANGLE_BRACKET);
            writer.write(value);
        }
        closeTag(writer, PROPERTY);
    }
   /**
    * Writes the detail providers for the given masterRSAPIDataset.
    *
    * @param masterDetailProvider the MasterDetailProvider related with the given masterRSAPIDataset
    * @param masterRSAPIDataset the master RSAPIDataset to identify the detail query providers for
    * @param aWriter the writer the detail provider queries are written to
    */
    private static void writeDetailProviderQuery( MasterDetailProvider masterDetailProvider, RSAPIDataset masterRSAPIDataset, Writer aWriter)
      throws IOException
    {
       // Detail datasets are the siblings the provider reports for the master; each becomes an
       // empty detailProviderQuery element carrying its unique id.
       Collection<RSAPIDataset> detailDatasets = masterDetailProvider.getRSAPIDatasetSiblings(masterRSAPIDataset);
       Iterator<RSAPIDataset> iterator = detailDatasets.iterator();

       while (iterator.hasNext())
       {
          RSAPIDataset detailDataSet = iterator.next();
          aWriter.write("<detailProviderQuery id=\"");
          aWriter.write(detailDataSet.getUniqueID());
          aWriter.write("\"/>");
       }
    }

    
    /**
     * Writes the missing-members element to the writer without flushing it.
     */
    public static void generateMissingMemberExecuteResponse(Writer writer, Element missingMembersElement)
            throws IOException
    {
        missingMembersElement.write(writer);
        XMLWriter xmlWriter = new XMLWriter();
        xmlWriter.addStream(writer);
        xmlWriter.setSkipLineFeed(true);
    }
    
    /**
     * The plan is taken to be the parent of the first dataset; an empty array yields empty
     * querySet and queries elements.
     */
    private static void appendPlanIDs(IXQEQueryNode[] datasets,Writer aWriter) throws IOException{
        IXQEQueryNode planTree;
        if (datasets.length == 0) {
            planTree=null;
        } else {
            planTree=datasets[0].getParent();
        }
        appendPlanIDsFromTree(planTree, aWriter);
    }

    /**
     * Writes querySet and queries, then one providerQuery per dataset that is not a detail, each
     * listing its detail queries, and finally closes both elements.
     */
    private static void appendPlanIDsFromTree(IXQEQueryNode planTree,Writer aWriter) throws IOException{
        openTag(aWriter, "querySet", Collections.EMPTY_MAP);
        openTag(aWriter, QUERIES, Collections.EMPTY_MAP);
        // Casting null is allowed, so a missing plan reaches the null check below and no
        // providerQuery is written.
        PlannedV5QuerySet querySet = (PlannedV5QuerySet)planTree;
        final int numDatasets;
        final MasterDetailProvider masterDetailProvider;
        if (null == planTree) {
             numDatasets = 0;
             masterDetailProvider = null;
        } else {
             numDatasets = planTree.getNumberChildren();
             masterDetailProvider = querySet.getMasterDetailProvider();
        }

        for ( int i = 0; i < numDatasets; i++ ) {
            // Every child of the plan is treated as an RSAPIDataset.
            RSAPIDataset dataset = (RSAPIDataset) planTree.getChild(i );
            boolean isDetail = masterDetailProvider.isDetailRSAPIDataset(dataset);
            // Detail datasets get no providerQuery element of their own.
            if (!isDetail){
                aWriter.write("<providerQuery name=\"");
                aWriter.write(StringSubstitutionEngine.escapeString(dataset.getName()));
                aWriter.write("\" id=\"");
                aWriter.write(dataset.getUniqueID());
                aWriter.write("\">");
                writeDetailProviderQuery(masterDetailProvider,dataset,aWriter);
                aWriter.write("</providerQuery>");
            }
        }
        closeTag(aWriter,QUERIES);
        closeTag(aWriter, "querySet");
    }
}

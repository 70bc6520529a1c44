/*
 * Wraps a cell set that already exists on the TM1 server, named by its cell set id, as a cube
 * result set. initialize must run first: it fetches the axes resource, then fetches each axis's
 * hierarchies and resolves their dimensions and hierarchies against the model cube. It then lowers
 * the axis count for an empty trailing axis and for a WHERE slicer. Axis and cell iterators are
 * built on demand from the same pooled connection's REST client and cell set id, and they can
 * share resolved members through the member cache. releaseImpl deletes the cell set on the server,
 * returns the connection and clears the cache.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.data;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.IProviderContextContainer;
import com.norbevia.xqe.data.providers.ProviderResultSetBase;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTDataProvider;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.ODataUriBuilder;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClient;
import com.norbevia.xqe.data.providers.olap.tm1rest.restclient.RESTClientResponse;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.RESTUriBuilder;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.provider.Member;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.LogLevel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class TM1RESTCubeResultSet extends ProviderResultSetBase implements ICubeResultSet,
        IProviderContextContainer {
    private static final String MDX_WHERE = "WHERE";
    /**
     * Matches WHERE only as a whole word, in any case, so text such as SOMEWHERE or WHERE_X does
     * not count.
     */
    private static final Pattern MDX_WHERE_PATTERN =
            Pattern.compile("\\b" + MDX_WHERE + "\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a bracketed MDX name, where "]]" is an escaped bracket inside it (so "[a]]b]" is one
     * match), or a double-quoted string; these are blanked out before the WHERE search so a member
     * called [Where] is not taken for a clause.
     */
    private static final Pattern MDX_QUOTED_NAME =
            Pattern.compile("\\[(?:[^\\]]|\\]\\])*\\]|\"[^\"]*\"");
    /**
     * Cube associated with the result set
     */
    private final ICube modelCube;
    private final IPooledConnection pooledConnection;
    private final String cellSetId;
    /**
     * Stays -1 if initialize returns early or gets an empty response, becomes 0 when the server
     * lists no axes, and otherwise holds the number of non-slicer axes.
     */
    private int numAxes = -1;
    /**
     * Raw axis objects in server order; getAxisIterator indexes it directly, so it also holds the
     * slicer and any dropped empty axis.
     */
    IJsonArray jsonAxisArray;

    /**
     * -1 means no slicer was detected; otherwise it is an index into jsonAxisArray and the axis
     * arrays.
     */
    private int slicerAxisOrdinal;
    /**
     * Indexed in the same order as jsonAxisArray, with one array of dimensions per axis.
     */
    private IDimension[][] axisDimensions;
    private IHierarchy[][] axisHierarchies;

    // This is a cache used by results to remember previously resolved members.
    private final Map<String, Member> memberCache = new HashMap<String, Member>();

    /**
     * Does not contact the server; the axis data stays unset until initialize is called.
     */
    public TM1RESTCubeResultSet(TM1RESTDataProvider provider, IPooledConnection aPooledConnection,
            XDataContext xDataContext, MDXQueryArguments queryArguments, String aCellSetId) {
        super(provider, xDataContext, queryArguments.getRunLocale());
        this.pooledConnection = aPooledConnection;
        this.modelCube = queryArguments.getCube();
        this.slicerAxisOrdinal = -1;
        this.cellSetId = aCellSetId;
    }

    public void initialize(MDXQueryArguments queryArguments) {
        RESTClient restClient = ((TM1RESTConnection) this.pooledConnection.getConnection())
                .getServer();
        try {
            // The environment is passed to the REST client only when it is an
            // ExecutionEnvironment; otherwise requests go out with a null environment and locale.
            ExecutionEnvironment env = null;
            if ((getDataContext().getEnvironment() != null) &&
                    (getDataContext().getEnvironment() instanceof ExecutionEnvironment)) {
                env = (ExecutionEnvironment) getDataContext().getEnvironment();
            }

            Locale aLocale = null;
            if ((env != null) && (env.getRequestEnvironment() != null) &&
                    (env.getRequestEnvironment().getRunLocale() != null)) {
                aLocale = env.getRequestEnvironment().getRunLocale();
            }

            String axesUri = RESTUriBuilder.getAxesUri(this.cellSetId, restClient.getUriBuilder());
            IJsonObject jsonAxisSet = restClient.getJsonResource(axesUri, env, aLocale);
            // On a failed axes response the method returns with numAxes still -1 and the axis
            // arrays null.
            if (!RESTClientResponse.validateAndLog(jsonAxisSet, axesUri,
                    ((TM1RESTConnection) this.pooledConnection.getConnection()).getServerName())) {
                return;
            }

            if ((jsonAxisSet != null) && (!jsonAxisSet.isEmpty())) {
                this.jsonAxisArray = jsonAxisSet.getArray("value");
                if ((this.jsonAxisArray != null) && (!this.jsonAxisArray.isEmpty())) {
                    this.numAxes = this.jsonAxisArray.size();
                    this.axisDimensions = new IDimension[this.numAxes][];
                    this.axisHierarchies = new IHierarchy[this.numAxes][];

                    // i counts positions in response order, while the Ordinal value is used only
                    // to build each hierarchy URI.
                    int i = 0;
                    ODataUriBuilder uriBuilder = restClient.getUriBuilder();
                    for (Object currAxis : this.jsonAxisArray) {
                        long currOrdinal = ((IJsonObject) currAxis).getLongValue("Ordinal");
                        // The shared builder is reset before each axis so every hierarchy URI is
                        // built from the start.
                        String hierarchyUri =
                                RESTUriBuilder.getHierarchyUri(this.cellSetId, currOrdinal,
                                        uriBuilder.reset());
                        IJsonObject jsonHierarchySet =
                                restClient.getJsonResource(hierarchyUri, env, aLocale);
                        // The validation result is not checked here, so a bad hierarchy response
                        // is only logged before being resolved.
                        RESTClientResponse.validateAndLog(jsonHierarchySet, hierarchyUri,
                                ((TM1RESTConnection) this.pooledConnection.getConnection())
                                        .getServerName());

                        IDimension[] dimensions =
                                TM1RESTAxisIterator.getDimensions(jsonHierarchySet, this.modelCube);
                        this.axisDimensions[i] = dimensions;
                        IHierarchy[] hierarchies =
                                TM1RESTAxisIterator.getHierarchies(jsonHierarchySet, this.modelCube);
                        this.axisHierarchies[i++] = hierarchies;
                    }

                    // A trailing axis with no dimensions is dropped from the count but kept in the
                    // arrays; for example 3 axes with an empty last one give numAxes 2.
                    if (this.axisDimensions[(this.numAxes - 1)].length == 0) {
                        this.numAxes -= 1;
                    }

                    String mdx = queryArguments.getMDXQuery().getMDX();
                    // A WHERE clause in the MDX means the last axis is the slicer.
                    if (MDX_WHERE_PATTERN.matcher(MDX_QUOTED_NAME.matcher(mdx).replaceAll("[]"))
                            .find()) {
                        this.slicerAxisOrdinal = --this.numAxes;
                    }
                } else {
                    // The server listed no axes at all, so the result set has zero axes.
                    this.numAxes = 0;
                }
            }
        } catch (IOException e) {
            // I/O failures keep their message under the TM1 error key; every other runtime failure
            // is reported as an unknown error.
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_TM1_ERROR_WITH_MESSAGE,
                    e.getLocalizedMessage());
        } catch (RuntimeException e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR,
                    e.getLocalizedMessage());
        }
    }

    public ICube getCube() {
        return this.modelCube;
    }

    @Override
    public XIterator getAxisIterator(int axisNumber) {
        try {
            return new TM1RESTAxisIterator(this, (IJsonObject) this.jsonAxisArray.get(axisNumber),
                    ((TM1RESTConnection) this.pooledConnection.getConnection()).getServer(),
                    this.cellSetId, getDataContext(), this.nodeId);
        } catch (TM1RESTODPException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR,
                    e.getLocalizedMessage());
        }
    }

    @Override
    public long getAxisSize(int axisNumber) {
        RESTClient restClient = ((TM1RESTConnection) this.pooledConnection.getConnection())
                .getServer();
        ODataUriBuilder uriBuilder = restClient.getUriBuilder();
        String uri =
                RESTUriBuilder.getAxisTuplesCardinalityUri(this.cellSetId, axisNumber, uriBuilder);
        try {
            String textResource = restClient.getTextResource(uri);
            return Long.parseLong(textResource);
        } catch (RuntimeException e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR,
                    e.getLocalizedMessage());
        }
    }

    @Override
    public XCellIterator getCellIterator() {
        RESTClient restClient = ((TM1RESTConnection) this.pooledConnection.getConnection())
                .getServer();
        try {
            return new TM1RESTCellIterator(this, this.cellSetId, getDataContext(), this.nodeId,
                    restClient);
        } catch (RuntimeException e) {
            throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_UNKNOWN_ERROR,
                    e.getLocalizedMessage());
        }
    }

    /**
     * Valid only after initialize has filled the arrays; indexes follow the server order, as in
     * getAxisIterator.
     */
    public IDimension[] getDimensions(int axisNumber) {
        return this.axisDimensions[axisNumber];
    }

    public IHierarchy[] getHierarchies(int axisNumber) {
        return this.axisHierarchies[axisNumber];
    }

    @Override
    public int getNumAxes() {
        return this.numAxes;
    }

    @Override
    public int getNumDataItemForSummary(int rowsetId) {
        return 0;
    }

    @Override
    public int getNumTabularMeasures() {
        return 0;
    }

    @Override
    public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
        throw new UnsupportedOperationException();
    }

    @Override
    public XScrollableCellIterator getScrollableCellIterator() {
        RESTClient restClient = ((TM1RESTConnection) this.pooledConnection.getConnection())
                .getServer();

        return new TM1RESTScrollableCellIterator(this, this.cellSetId, getDataContext(),
                this.nodeId, restClient);
    }

    @Override
    public ITuple getSlicer() {
        XIterator axisIter = getAxisIterator(this.slicerAxisOrdinal);
        try {
            return (ITuple) axisIter.next();
        } finally {
            axisIter.release();
        }
    }

    @Override
    protected void releaseImpl() {
        try {
            this.jsonAxisArray = null;
            RESTClient restClient =
                    ((TM1RESTConnection) this.pooledConnection.getConnection()).getServer();
            if (restClient != null) {
                ODataUriBuilder uriBuilder = restClient.getUriBuilder();
                // The delete URI addresses the Cellsets entity with this result set's cell set id.
                uriBuilder.entityId("Cellsets", this.cellSetId);
                try {
                    long respCode = restClient.deleteResource(uriBuilder.toString());
                    // Only 204 No Content counts as removed; any other code, or an IOException, is
                    // only logged at TRACE, so release goes on.
                    if (HttpURLConnection.HTTP_NO_CONTENT == respCode) {
                        TM1RESTLog.TM1RESTLogWrapper.log(
                                TM1RESTLog.DATA_QUERY_RESULTSET,
                                LogLevel.TRACE,
                                "Cell set has been removed [%s].",
                                this.cellSetId);
                    } else {
                        TM1RESTLog.TM1RESTLogWrapper.log(
                                TM1RESTLog.DATA_QUERY_RESULTSET,
                                LogLevel.TRACE,
                                "Cell set had been removed [%s]. Response code=%d.",
                                this.cellSetId, respCode);
                    }
                } catch (IOException e) {
                    TM1RESTLog.TM1RESTLogWrapper.log(
                            TM1RESTLog.DATA_QUERY_RESULTSET,
                            LogLevel.TRACE,
                            "Failed to remove the Cell set [%s].",
                            this.cellSetId);
                }
            }

            this.pooledConnection.returnConnection();

            this.memberCache.clear();
        } finally {
            super.releaseImpl();
        }
    }

    /**
     * Keyed by the member's unique name; a later member with the same name replaces the earlier
     * one.
     */
    void putCachedMember(Member member) {
        this.memberCache.put(member.getUniqueName(), member);
    }

    Member getCachedMember(String mun) {
        return this.memberCache.get(mun);
    }

    @Override
    public Object[] getContext() {
        DefaultConnection connection = (DefaultConnection) this.pooledConnection.getConnection();
        return connection.getContext();
    }
}

package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.masterdetail.MasterDetailProvider;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.TraceLogWriter;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * A PersistentQueryPlan contains an AST representation of a PlannedV5QuerySet
 */
public class PersistentQueryPlan {
    /** Encoding used by persistent query plan */
    static public final String UTF_8 = "UTF-8";

    // Element Names for different components
    static public final String ELEMENT_CURSORS = "Cursors";
    static public final String ELEMENT_PARAMETERS = "Parameters";
    static public final String ELEMENT_CURSOR = "Cursor";

    // Map of cursor name to byte array
    private Map<String, byte[]> cursors = new TreeMap<String, byte[]>();
    // List of plan conversions
    private List<byte[]> plans = new ArrayList<byte[]>();

    /**
     * Add a V5QuerySet represented by the passed treeNode to the plan
     */
    public void addPlan(IPlanningEnvironment env, V5QuerySet querySet, int pass)
    {
        // A null result is dropped so the plan list holds only serialized query sets;
        // subtreeToBytes itself returns an empty array rather than null on failure, so an empty
        // entry can still be added.
        byte[] plan = planToBytes(env, querySet, pass);
        if (plan != null) {
            plans.add(plan);
        }
    }

    /**
     * Add a PlannedV5QuerySet to the persistent query plan
     * 
     * @param querySet
     */
    public void addPlan(IPlanningEnvironment env, PlannedV5QuerySet querySet)
    {
        byte[] plan = planToBytes(env, querySet);
        if (plan != null) {
            plans.add(plan);
        }
    }

    /**
     * Add a cursor represented by the passed nodes to the plan under
     * cursorName
     * 
     * @param cursorName
     *            The name of the cursor to add
     * @param nodes
     *            An array of IXQEQueryNode whose cursor is to be added
     */
    public void addCursor(String cursorName, IXQEQueryNode[] nodes)
    {
        // Cursors are kept in a TreeMap, so a second cursor with the same name replaces the first
        // and write emits cursors sorted by name.
        byte[] cursor = subtreeToBytes(nodes);
        if (cursor != null) {
            cursors.put(cursorName, cursor);
        }
    }

    /**
     * Convert a V5QuerySet into an PlannedV5QuerySet and convert that into bytes Note: this
     * code assumes the input is a V5QuerySet and will only
     * handle V5QuerySet planning
     * 
     * @param querySet
     *            The V5QuerySet
     * @return The byte representation of the AST.
     */
    private byte[] planToBytes(IPlanningEnvironment env, V5QuerySet querySet, int pass)
    {
        byte[] result = null;
        RequestEnvironment reqEnv = (RequestEnvironment)env.getRequestEnvironment();

        // Now create a PlannedV5QuerySet and "move" all the children to it
        PlannedV5QuerySet plannedV5QuerySet = (PlannedV5QuerySet)env.getNodeFactory().createXNode(XNodeTypeEnum.PLANNEDV5QUERYSET);
        // Set the latest plan time
        plannedV5QuerySet.setPlanTime(System.currentTimeMillis());
        plannedV5QuerySet.setPlanDuration(env.getPlanTime());
        // The planned copy starts with one use recorded, since building it counts as its first
        // use.
        plannedV5QuerySet.incrementUseCount();
        plannedV5QuerySet.setMasterDetailProvider(reqEnv.getMasterDetailProvider());
        // A query set marked non-reusable produces a plan that is flagged as not cacheable.
        plannedV5QuerySet.setCacheable(!querySet.isNonReusable());
        plannedV5QuerySet.setGovernorsObj(env.getExecutionEnvironment().getGovernors());
        plannedV5QuerySet.setOperation(reqEnv.getOperationName());
        plannedV5QuerySet.setReportName(reqEnv.getReportName());
        plannedV5QuerySet.setRetrieveDatasets(querySet.getRetrieveDatasetArray());
        plannedV5QuerySet.setCachedCollationKey(reqEnv.getExecutionEnvironment().getLocalCollationSequenceKey());
        if(querySet.isNoDataMode()) {
        	plannedV5QuerySet.setNoDataMode();
        }

        // Moving a child while iterating the original child list; the children are moved back
        // afterwards, so the source query set ends with the same children it started with, as long
        // as serialization does not throw.
        Iterator<IXQEQueryNode> iter = java.util.Arrays.asList(querySet.getChildren()).iterator();
        while (iter.hasNext()) {
            IXQEQueryNode child = iter.next();
            child.move(plannedV5QuerySet);
        }

        // Convert the PlannedV5QuerySet into a byte array
        result = subtreeToBytes(new IXQEQueryNode[]{plannedV5QuerySet}); //$NON-NLS-1$

        // Move the children back to the original query set so it is left unchanged
        for (IXQEQueryNode child : plannedV5QuerySet.getChildren()) {
            // This restores the children to the caller's query set; without it the V5QuerySet
            // would be left empty after persisting.
            child.move(querySet);
        }
        return result;
    }

    /**
     * Convert a PlannedV5QuerySet into bytes
     * 
     * Note: this code assumes the input is a PlannedV5QuerySet and will only convert
     * PlannedV5QuerySet planning
     * 
     * @param querySet
     *            The PlannedV5QuerySet
     * @return The byte representation of the AST.
     */
    private byte[] planToBytes(IPlanningEnvironment env, PlannedV5QuerySet querySet)
    {
        byte[] result = null;

        // Include the request parameters for the replayer
        RequestParameters parameters = env.getExecutionEnvironment().getMultiRequestContext().getRequestParameters();

        // Include master detail provider for the replayer
        RequestEnvironment reqEnv = (RequestEnvironment)env.getRequestEnvironment();
        MasterDetailProvider masterDetailProvider = reqEnv.getMasterDetailProvider();
        
        // Convert the PlannedV5QuerySet into a byte array
        result = subtreeToBytes(new IXQEPersist[] {querySet, parameters, masterDetailProvider});

        return result;
    }

    /**
     * Convert the array of nodes passed in into a byte representation of the AST
     * 
     * @param nodes
     *            An array of IXQEPersist
     * @return The byte array representation of the passed in AST array.
     */
    private byte[] subtreeToBytes(IXQEPersist[] nodes)
    {

        // Use a ByteArrayOutputStream to convert the XML trace output to a
        // byte array.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {

            // Persisted XML is encoded as UTF-8, matching the decoding used when the bytes are
            // embedded in write.
            Writer writer = new OutputStreamWriter(stream, UTF_8);
            XQETrace trace = new XQETrace();
            trace.addStream(writer);
            // Trace level -1 is passed so every node is written regardless of level filtering.
            trace.addTraceLevel(-1);
            XQEPersistContext ctx = new XQEPersistContext(trace);

            for (int count = 0; count < nodes.length; count++) {
                IXQEPersist node = nodes[count];
                if (node != null) {
                    node.persist(ctx, null);
                }
            }

            // Flush before close so the writer's buffered characters reach the byte stream before
            // toByteArray is read.
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            // On an IO error only the stack trace is logged, and whatever bytes were written so
            // far are still returned.
            XQEDebugLog.err.printStackTrace(ex);
        }

        return stream.toByteArray();
    }

    /**
     * Write the plan to the passed in writer.
     * 
     * @param writer
     *            The Writer the plan should be written to.
     */
    public void write(IPlanningEnvironment env, Writer writer)
    {

        // Create a trace object in order to force creation of namespace shortcuts
        XQETrace trace = new XQETrace();
        trace.addStream(writer);
        trace.addTraceLevel(-1);

        // The root element wraps a Cursors element followed by every stored plan fragment in
        // insertion order.
        trace.beginElement("PersistentPlan"); //$NON-NLS-1$

        // Force namespace prefixes
        trace.writeAttribute("xmlns:i", "http://developer.norbevia.com/Types/Integer"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:l", "http://developer.norbevia.com/Types/Long"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:b", "http://developer.norbevia.com/Types/Boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:s", "http://developer.norbevia.com/Types/String"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:d", "http://developer.norbevia.com/Types/Double"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:o", "http://developer.norbevia.com/Types/Object"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:n", "http://developer.norbevia.com/Types/null"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:sub", "http://developer.norbevia.com/Types/SubType"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:no", "http://developer.norbevia.com/Types/NullOrdering"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:jt", "http://developer.norbevia.com/Types/JoinType"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:dt", "http://developer.norbevia.com/Types/IDataType"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:fdt", "http://developer.norbevia.com/Types/FDSDataTypeEnum"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:cb", "http://developer.norbevia.com/Types/ICube"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:md", "http://developer.norbevia.com/Types/IMetadata"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:x", "http://developer.norbevia.com/Types/IXQEQueryNode"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:p", "http://developer.norbevia.com/Types/IXQEPersist"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:r", "http://developer.norbevia.com/Types/Reference"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:lcl", "http://developer.norbevia.com/Types/Locale"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.writeAttribute("xmlns:ra", "http://developer.norbevia.com/Types/V5RollupAggregateEnum"); //$NON-NLS-1$ //$NON-NLS-2$

        trace.beginElement(ELEMENT_CURSORS);
        Iterator<Map.Entry<String, byte[]>> iter = cursors.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, byte[]> entry = iter.next();
            trace.beginElement(ELEMENT_CURSOR);
            trace.attribute("name", entry.getKey());
            // Stored bytes are decoded as UTF-8 and inserted as raw XML, so each fragment must be
            // well-formed on its own.
            trace.xml(new String(entry.getValue(), Charset.forName(UTF_8)));
            trace.endElement();
        }
        trace.endElement();

        Iterator<byte[]> pIter = plans.iterator();
        while (pIter.hasNext()) {
            byte[] plan = pIter.next();
            trace.xml(new String(plan, Charset.forName(UTF_8)));
        }
        trace.endElement();
    }

    /**
     * Get a byte representation of this PersistentQueryPlan.
     * 
     * @return Byte array representing the xml of this PersistentQueryPlan.
     */
    public byte[] getBytes(IPlanningEnvironment env)
    {
        // The whole plan, including the namespace declarations, is serialized to UTF-8 bytes; on
        // an IO error a possibly partial array is returned.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            Writer writer = new OutputStreamWriter(stream, UTF_8);
            write(env, writer);
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            XQEDebugLog.err.printStackTrace(ex);
        }
        return stream.toByteArray();
    }

    /**
     * Method to create a plan from a dom4j Document. The document represents a plan extracted from the log.
     * 
     * @param  planEnv     The PlanningEnvironment
     * @param  reqEnv      The RequestEnvironment
     * @param  doc         The Document containing the plan
     * @return the restored PlannedV5QuerySet, or null if none was found
     */
    public static PlannedV5QuerySet readPlan(PlanningEnvironment planEnv, RequestEnvironment reqEnv, Document doc)
    {
        PlannedV5QuerySet p = convertDocToPlan(planEnv, reqEnv, doc);
        return p;
    }

    /**
     * Convert a dom4j document into a PlannedV5QuerySet, restoring the request
     * parameters and master detail provider when present.
     * 
     * @return the restored PlannedV5QuerySet, or null if none was found
     * @param environment -
     *            planning environment
     * @param doc -
     *            Document containing nested plan
     */
    private static PlannedV5QuerySet convertDocToPlan(PlanningEnvironment environment, RequestEnvironment reqEnv, Document doc)
    {

        PlannedV5QuerySet plannedV5QuerySet = null;

        // Ensure that a doc object was passed
        if (doc == null) {
            return null;
        }
        // Only the first PlannedV5QuerySet anywhere in the document is restored; a document
        // without one yields null and restores nothing else.
        Element pqs = (Element)doc.selectSingleNode("//PlannedV5QuerySet");
        if(pqs != null) {
            plannedV5QuerySet = new PlannedV5QuerySet();

            plannedV5QuerySet.setPlanningEnvironment(environment);

            XQERestoreContext ctx = new XQERestoreContext(environment);
            plannedV5QuerySet.restore(ctx, pqs);
            
            // The prefix must be bound here because XPath does not see the document's own
            // declarations; it must map to the same URI written in write.
            XPath xp = doc.createXPath("//p:RequestParameters");
            HashMap<String, String> namespaces = new HashMap<String, String>();
            namespaces.put("p", "http://developer.norbevia.com/Types/IXQEPersist");
            xp.setNamespaceURIs(namespaces);
            Element params = (Element) xp.selectSingleNode(doc.getRootElement());

            if(params != null) {
                RequestParameters reqParams = (RequestParameters)ctx.elementValue(params);
                if(reqParams != null) {
                    environment.getExecutionEnvironment().getMultiRequestContext().setRequestParameters(reqParams);
                    Iterator<Parameter> valueIter = reqParams.getParameters().values().iterator();
                    while (valueIter.hasNext()) {
                        Parameter value = valueIter.next();
                        // Each restored parameter is bound to the planning environment after the
                        // request parameters are installed, so binding sees the new set.
                        value.bind(environment);
                    }
                }
            }
            XPath mdxp = doc.createXPath("//p:MasterDetailProvider");
            mdxp.setNamespaceURIs(namespaces);
            Element md = (Element) mdxp.selectSingleNode(doc.getRootElement());

            if(md != null) {
                // The restored state goes into the request's existing provider; if the request has
                // none, the persisted provider element is ignored.
                MasterDetailProvider masterDetailProvider = reqEnv.getMasterDetailProvider();
                if(masterDetailProvider != null) {
                    masterDetailProvider.restore(ctx, md);
                }
            }
        }
        return plannedV5QuerySet;
    }

    public void writeToFile(IPlanningEnvironment env, String path ) {
        File planFile = new File(path);
        // A missing file gets its parent directories created; an existing file is deleted first so
        // the plan is not appended to old content.
        if(!planFile.exists()){
            File parentDir = planFile.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
        }
        else{
            planFile.delete();
        }
        Writer tlw = new TraceLogWriter(planFile);

        try {
            write(env, tlw);
            tlw.flush();
        } catch (IOException ex) {
            XQEDebugLog.err.printStackTrace(ex);
        } finally {
            try {
                tlw.close();
            } catch (IOException ex) {
                XQEDebugLog.err.printStackTrace(ex);
            }
        }
    }
}

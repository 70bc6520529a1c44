package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqemoser.ReportServiceResponse;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * This class captures and encapsulates information in the 'spec' field of a
 * ReportServiceResponse. It is not part of XQE model.
 */
public class ReportSpec {
	private static final String LAST_MODIFIED = "lastModified";
	private static final String MODEL_PATH = "modelPath";
	private static final String MODEL_TYPE = "modelType";
	private static final String QUERIES = "queries";	
	private static final String REPORT_NAME = "reportName";
	private static final String RESP = "resp";
	private static final String SEARCH_PATH = "searchPath";
	private static final String STORE_ID = "storeId";
	private static final String V5_QUERIES = "v5Queries";
	
	/** The response */
	private final ReportServiceResponse resp;

	/** Planning environment */
	private final PlanningEnvironment environment;

    // Data need to be captured from <spec>
	
	private String modelPath;
	private String modelType;
	private String reportName;
	private long lastModified;
	private List<V5Query> v5Queries;
	private String expressionLocale;
		
	/**
	 * Constructor. Capture the spec string from resp
	 * 
	 * @param resp
	 */
	public ReportSpec(ReportServiceResponse resp, PlanningEnvironment environment) {

		this.resp = resp;
		this.environment = environment;

		// The V5 read mode is switched on only when it was off, and the finally block switches it
		// back only in that case, so a caller that already had it enabled keeps it enabled.
		boolean v5Format = this.environment.isReadV5SpecFormat();
		try {
			if (!v5Format) {
				this.environment.enableReadV5SpecFormat();
			}		
			capture();
		} catch (Exception e) {
			// Any checked failure from parsing is wrapped; an XQERuntimeException thrown inside is
			// wrapped again rather than passed through.
			throw new XQERuntimeException(e);
		}
		finally{
			if (!v5Format) {
				this.environment.disableReadV5SpecFormat();
			}
		}
	}
	
	
	/** 
	 * Capture information from 'spec' and save them into instance members.
	 */
	private void capture() throws Exception {
		
		// Save lastModified
		this.lastModified = resp.getLastModified();

		String specification = resp.getSpecification();

		SAXReader xmlReader = null;
		try 
		{
			// The reader is borrowed from a shared pool and must go back in the finally block even
			// when parsing or capture throws.
			xmlReader = XQESAXReaderPool.getInstance().borrowReader();	
			Document document = xmlReader.read(new InputSource(new StringReader(specification)));
			Element root = document.getRootElement();
			if (root == null) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidReportSpec);
			} else 
			{
				captureRoot(root);
			}
			
			// We don't support no query case!
			if (CollectionUtils.isEmpty(this.v5Queries)) {
				throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidReportSpec);
			}
		} finally
		{
			if (xmlReader != null) 
			{
				XQESAXReaderPool.getInstance().returnReader(xmlReader);
			}
		}
	}
	
	/**
	 * Capture infomation from root and save as instance member.
	 * 
	 * @param ele the root element
	 */
	private void captureRoot(Element ele)
	{
	
		// expressionLocale attribute if applicable
		Attribute lc = ele.attribute("expressionLocale");
		// expressionLocale stays null when the root has no such attribute.
		if (lc != null) {
			this.expressionLocale = lc.getValue();
		}
		
		// Process children
		List<Element> children = ele.elements();
		// Children with other names are ignored; a repeated modelPath or reportName overwrites the
		// earlier value, while repeated queries elements all add to the list.
		for (Element child : children) 
		{
			String nodeName = child.getName();

			// <queries>
			if (QUERIES.equals(nodeName)) {
				this.captureQueries(child);
			} else if (MODEL_PATH.equals(nodeName)) {
				this.captureModelPath(child);
			} 
			// <reportName>
			else if (REPORT_NAME.equals(nodeName)) {
				this.captureReportName(child);
			} 
		}
	}
	
	/**
	 * Capture information from queries and save as instance member.
	 * 
	 * @param ele
	 *            the parent element
	 */
	private void captureQueries(Element ele) 
	{
		XQENodeFactory factory = this.environment.getNodeFactory();

		// Process the <query> children
		List<Element> children = ele.elements();
		for (Element query : children) 
		{
			String nodeName = query.getName();
			V5QueryNode node = factory.createV5Node(nodeName);
			// Only nodes the factory creates with type 101006 are captured and cast to V5Query;
			// unknown names (null) and other types are skipped silently.
			if (node != null && node.getType() == V5NodeTypeEnum.QUERY) {
				node.capture(environment, query);
				this.addQuery((V5Query)node);
			} 		
		}
	}

	/**
	 * The list is created lazily, so it stays null until the first query is added.
	 */
	private void addQuery(V5Query node) {
		if (this.v5Queries == null) {
			this.v5Queries  = new ArrayList<V5Query>();
		}
		this.v5Queries.add(node);
	}
	
	/**
	 * Capture the model path and save it as instance member.
	 * 
	 * @param ele the element
	 */
	private void captureModelPath(Element ele) {
		Attribute type = ele.attribute("type");
		if (type != null) {
			this.modelType = type.getValue();
		} 
		// modelType is only overwritten when the type attribute is present; modelPath is always
		// taken from the element text.
		this.modelPath = ele.getText();
	}
	
	/**
	 * Capture reportName as instance member.
	 * 
	 * @param ele the element
	 */
	private void captureReportName(Element ele) {
		this.reportName = ele.getText();
	}
	/**
	 * @return the modelPath
	 */
	public String getModelPath() {
		return modelPath;
	}

	/**
	 * @return the modelType
	 */
	public String getModelType() {
		return modelType;
	}

	/**
	 * @return the reportName
	 */
	public String getReportName() {
		return reportName;
	}
	
	/**
	 * @return the storeId
	 */
	public String getStoreId() {
		return this.resp.getStoreId();
	}

	/**
	 * @return the searchPath
	 */
	public String getSearchPath() {
		return this.resp.getSearchPath();
	}

	/**
	 * @return the lastModfiied
	 */
	public long getLastModified() {
		return this.lastModified;
	}
	
	/**
	 * @return the v5Queries
	 */
	public List<V5Query> getQueries() {
		// Returns the live list, so callers can modify the captured queries.
		return v5Queries;
	}

	/**
	 * Returns expression locale defined by "expressionLocale" attribute of
	 * report root element. null if not defined.
	 * 
	 * @return expression locale
	 */
	public String getExpressionLocale() {
		return this.expressionLocale;
	}
		
	/**
	 * Dump object member content to String. Primarily for test use.
	 * 
	 * @return content as one JSON4J object serialized as string.
	 */
	public String toString() {
		return toJSON().toString();
	}
	
	/**
	 * Dump object member content to a JSON object. 
	 * 
	 * @return content as one JSON4J object.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		// Values are read through the getters, so storeId and searchPath come from the response at
		// call time.
		json.put(LAST_MODIFIED, getLastModified());

		json.put(MODEL_PATH, getModelPath());
		json.put(MODEL_TYPE, getModelType());
		json.put(REPORT_NAME, getReportName());
		
		// Original ReportServiceResponse
		json.put(RESP, resp);
		json.put(SEARCH_PATH, getSearchPath());
		json.put(STORE_ID, getStoreId());
		json.put(V5_QUERIES, dumpQueries());
		return json;
	}
	
	/**
	 * Dump v5 queries to a JSON array. 
	 * 
	 * @return json array containing all the v5 queries.
	 * Each v5 query is serialized to a string using their dumpToString()
	 * method. 
	 */
	private JSONArray dumpQueries() {
		JSONArray result = new JSONArray();
		// Tolerates a null query list so toString still works on a partly captured object.
		if (getQueries() != null) {
			for(V5Query query: getQueries()) {
				result.add(query.dumpToString());
			}
		}
		return result;
	}
}

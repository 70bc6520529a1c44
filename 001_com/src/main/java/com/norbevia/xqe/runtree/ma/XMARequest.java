package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Execute a ma query.
 * <p>
 * 
 * this query gets executed via the metadata connection set on this node
 * or created during capture from the model path.
 */
public class XMARequest extends XMANode {

	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_MODELPATH = "modelPath";
	private String modelPath;

	private static final String CONNECTION_ID = "connectionID";
	private MetadataConnection connection;

	@Override
	protected IValue executeImpl(XDataContext context) {
		// verify the query is valid
		XQEBaseQueryNode validateNode = this;
		// A result other than -1 is the id of the first node that fails validation; execution
		// stops before any child runs.
		int nodeID = validateNode.isValidPlannedQuery();
		if (nodeID != -1) {
			throw new XQERuntimeException(XQEMessageKeys.PLN_MAQueryFailed,
					Integer.toString(nodeID));
		}

		// create return value
		XmlValue result = DataValueFactory.createXmlValue();
		// The result starts null and is only filled at the end, after all children have run and
		// their responses are merged.
		result.setNull();

		// pass the connection on to the children
		context.setProperty("connection", connection);

		// get response
		// the children are executed sequentially

		// gateway
		IMultiRequestGateway gateway = connection.getGateway();
		// A connection without a gateway still runs; children then find no "gateway" property in
		// the context.
		if (null != gateway) {
			context.setProperty("gateway", gateway.getGatewayImpl());
		}

		// All children run before any response is merged, so a failing child leaves the combined
		// document unbuilt.
		List<IValue> responses = new ArrayList<IValue>();
		IXQEQueryNode[] children = getChildren();
		for (IXQEQueryNode child : children) {
			IValue response = ((XNode) child).execute(context);
			responses.add(response);
		}

		Document responseDoc = DocumentHelper.createDocument();
		Element responseElem = responseDoc.addElement("response");

		Element connectionID = responseElem.addElement(CONNECTION_ID);
		// the connection id is masked
		connectionID.addAttribute("value", "***");

		// Response order follows child order; each child's ResponseRoot is detached from its own
		// document before being added, since a dom4j node can have only one parent.
		for (IValue response : responses) {
			// skip empty responses; move each ResponseRoot element into the
			// combined response
			if (response.isNull()) {
				continue;
			}

			XmlValue xmlValue = (XmlValue) response;
			Element el = (Element) xmlValue.getNode();
			// A non-null response without a ResponseRoot child would make el null and fail on
			// detach.
			el = el.element("ResponseRoot");
			el.detach();
			responseElem.add(el);
		}

		// create response
		result.set(responseDoc.getRootElement());

		return result;
	}

	@Override
	public int getType() {
		return XNodeTypeEnum.XMAREQUEST;
	}

	/**
	 * @param metadataConnection
	 *            the connection to set
	 */
	public void setMetadataConnection(MetadataConnection metadataConnection) {
		this.connection = metadataConnection;
	}

	/**
	 * @return the model path
	 */
	public String getModelPath() {
		return modelPath;
	}

	/**
	 * @param path
	 *            the model path to set
	 */
	public void setModelPath(String path) {
		this.modelPath = path;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_MODELPATH, this.modelPath);
	}
	
	// during capture, set defaults relevant for ma queries
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The model path is read from the input and pushed to the request environment even when it
		// is absent.
		this.modelPath = inputNode.attributeValue(ATTRIBUTE_MODELPATH);
		env.getRequestEnvironment().setModelPath(this.modelPath);

		// create a connection for the model path when none is set yet
		if (env.getMetadataConnection() == null && this.modelPath != null) {
			this.connection = MetadataService.getInstance().getConnection("MFW4J", this.modelPath, env.getExecutionEnvironment(), true);
			env.setMetdataConnection(this.connection);
		}
		// Children are captured after the connection is stored, so they can see it in the
		// environment.
		super.capture(env, inputNode);
	}
}

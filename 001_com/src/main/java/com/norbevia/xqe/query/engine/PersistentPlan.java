/*
 * Holds a planned query set together with its request parameters, planning messages, nags,
 * resolved macros and plan key, and converts them to and from XML. The capture methods read a
 * dom4j element tree and rebuild each piece, and the dump methods write it back through an
 * XQETrace, so the element and attribute name constants serve both directions. capture first
 * replaces the parameters and then dispatches each child element by its name. The message, nag and
 * macro collections are replaced only when their folder element is present and stay null
 * otherwise, which the matching dump method treats as nothing to write.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

public class PersistentPlan {

	private static final String ATTRIBUTE_MSGKEY = "msgkey";

	private static final String ATTRIBUTE_SEVERITY = "severity";

	private static final String ATTRIBUTE_TYPE = "type";

	private static final String ATTRIBUTE_USES_OLD_FORMAT = "usesOldFormat";

	private static final String ATTRIBUTE_VALUE = "value";

	private static final String ELEMENT_LOCATION = "location";

	private static final String ELEMENT_MACRO_RESULT = "macroResult";

	private static final String ELEMENT_MACRO_TEXT = "macroText";

	private static final String ELEMENT_MACROS = "macros";

	private static final String ELEMENT_MESSAGE = "message";

	private static final String ELEMENT_MESSAGE_FOLDER = "messageFolder";

	private static final String ELEMENT_NAG = "nag";

	private static final String ELEMENT_NAGS = "nags";

	private static final String ELEMENT_PARAMETER = "parameter";

	private static final String ELEMENT_PARAMETERS = "parameters";

	private static final String ELEMENT_PLAN_KEY = "planKey";

	private static final String ELEMENT_PLANNED_V5_QUERY_SET = "PlannedV5QuerySet";

	private static final String VALUE_TRUE = "true";

	private String reportName;

	private PlannedV5QuerySet plannedV5QuerySet = null;

	/**
	 * Starts as an empty Parameters so that dumpPlan can call createParametersString even if
	 * neither capture nor setRequestParameters has run.
	 */
	private Parameters parameters = new Parameters();

	/**
	 * Zero is treated by dumpPlan as unset, and the attribute is then left out.
	 */
	private long planDurationMilli;

	private String planKey = null;

	private Governors governors = null;

	/**
	 * The TreeMap keeps macros sorted by macro text, so dumpMacros writes them in key order.
	 */
	private TreeMap<String, String> resolvedMacros = null;

	private List<ResponseMessage> planningResponseMessages = null;

	private List<Nag> nags = null;

	public static final String STR_PERSISTENTPLAN = "PersistentPlan";

	public void capture(PlanningEnvironment env, Element inputNode) {
		// Only parameters is reset on each call; planKey, the query set and the lists keep their
		// earlier values unless a matching child element replaces them.
		parameters = new Parameters();
		List<Element> childList = inputNode.elements();
		// Children with unrecognised names are ignored; if a name repeats, the later element wins
		// because each branch overwrites its field.
		for (Element c : childList) {
			if (c.getName().equals(ELEMENT_PARAMETERS)) {
				parameters.capture(env, c);
			}else if (c.getName().equals(ELEMENT_MESSAGE_FOLDER)) {
				capturePlanningResponseMessages(env, c);
			} else if (c.getName().equals(ELEMENT_NAGS)) {
				captureNags(env, c);
			} else if (ELEMENT_MACROS.equals(c.getName())) {
				captureMacros(env, c);
			} else if (c.getName().equals(ELEMENT_PLAN_KEY)) {
				planKey = c.getText();
			} else if (c.getName().equals(ELEMENT_PLANNED_V5_QUERY_SET)) {
				plannedV5QuerySet = new PlannedV5QuerySet();
				// The environment is set on the new query set before its own capture reads the
				// element.
				plannedV5QuerySet.setPlanningEnvironment(env);
				plannedV5QuerySet.capture(env, c);
			}
		}
	}

	public void captureMacros(PlanningEnvironment env, Element inputNode) {
		resolvedMacros = new TreeMap<String, String>();
		List<Element> childList = inputNode.elements();
		for (Element c : childList) {
			if ("macro".equals(c.getName())) {
				List<Element> ms = c.elements();
				// A macro lacking macroText puts a null key, which a TreeMap using natural
				// ordering rejects with NullPointerException; a macro lacking macroResult is
				// stored with a null value.
				String macroText = null;
				String macroResult = null;
				for (Element m : ms) {
					if (ELEMENT_MACRO_TEXT.equals(m.getName())) {
						macroText = m.getText();
					} else if (ELEMENT_MACRO_RESULT.equals(m.getName())) {
						macroResult = m.getText();
					}
				}
				// A repeated macroText overwrites the earlier result.
				resolvedMacros.put(macroText, macroResult);
			}
		}
	}

	public void captureNags(PlanningEnvironment env, Element inputNode) {
		nags = new ArrayList<Nag>();
		List<Element> childList = inputNode.elements();
		for (Element c : childList) {
			if (c.getName().equals(ELEMENT_NAG)) {
				String sType = c.attributeValue(ATTRIBUTE_TYPE);
				String sMsg = c.getText();
				// The type attribute must match a NagType constant name exactly; an unknown value
				// throws IllegalArgumentException and a missing one throws NullPointerException.
				Nag.NagType nagType = Nag.NagType.valueOf(sType);
				nags.add(new Nag(nagType, sMsg));
			}
		}
	}

	public void capturePlanningResponseMessages(PlanningEnvironment env, Element inputNode) {
		planningResponseMessages = new ArrayList<ResponseMessage>();
		List<Element> childList = inputNode.elements();
		for (Element c : childList) {
			if (c.getName().equals(ELEMENT_MESSAGE)) {
				boolean usesOldFormat = false;
				// The flag becomes true only for the exact text "true"; an absent attribute or any
				// other value gives false.
				if (c.attribute(ATTRIBUTE_USES_OLD_FORMAT) != null) {
					usesOldFormat = VALUE_TRUE.equals(c.attributeValue(ATTRIBUTE_USES_OLD_FORMAT));
				}
				String sSeverity = c.attributeValue(ATTRIBUTE_SEVERITY);
				String sType = c.attributeValue(ATTRIBUTE_TYPE);
				String sMsgKey = c.attributeValue(ATTRIBUTE_MSGKEY);
				// A missing or non-numeric severity attribute throws NumberFormatException.
				int severity = Integer.parseInt(sSeverity);
				// With no parameters element the array stays empty and the message takes the
				// zero-parameter case below.
				String[] parms = new String[0];
				Element parametersElement = c.element(ELEMENT_PARAMETERS);
				if (parametersElement != null) {
					List<Element> parmList = parametersElement.elements(ELEMENT_PARAMETER);
					if (parmList != null && parmList.size() > 0) {
						parms = new String[parmList.size()];
						for (int i = 0; i < parmList.size(); i++) {
							// Values keep document order; a parameter element without a value
							// attribute leaves a null entry.
							parms[i] = parmList.get(i).attributeValue(ATTRIBUTE_VALUE);
						}
					}
				}

				Element locationElement = c.element(ELEMENT_LOCATION);
				String location = null;
				if (locationElement != null) {
					location = locationElement.attributeValue(ATTRIBUTE_VALUE);
				}

				// "planningStats" maps to TYPE_PLAN_STAT_INT, "norbeviaSQL" to RQP_NODE_TYPE_INT
				// and anything else to UNKNOWN; the type attribute must be present because equals
				// is called on it.
				ResponseMessage.ResponseMessageType rType = ResponseMessage.ResponseMessageType.UNKNOWN;
				if (sType.equals("planningStats")) {
					rType = ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT;
				} else if (sType.equals("norbeviaSQL")) {
					rType = ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT;
				}

				// The new format wraps key and parameters in an XQEMessage with a null context
				// list, while the old format hands them straight to a ResponseMessage constructor.
				if (!usesOldFormat) {
					IMessageKey msgKey = getMessageKey(sMsgKey);
					List<IXQEQueryNode> contextNull = null;
					XQEMessage xm = null;
					// The parameter count chooses which arity interface the key is cast to, so a
					// key of a different arity throws ClassCastException; any count without a case
					// leaves xm null and the message is not added.
					switch (parms.length) {
						case 0:
							xm = new XQEMessage((IMessageKey.Param0) msgKey, contextNull);
							break;
						case 1:
							xm = new XQEMessage((IMessageKey.Param1) msgKey, parms[0], contextNull);
							break;
						case 2:
							xm = new XQEMessage((IMessageKey.Param2) msgKey, parms[0], parms[1], contextNull);
							break;
						case 4:
							xm = new XQEMessage((IMessageKey.Param4) msgKey, parms[0], parms[1], parms[2], parms[3], contextNull);
							break;
						case 5:
							xm = new XQEMessage((IMessageKey.Param5) msgKey, parms[0], parms[1], parms[2], parms[3], parms[4],
									contextNull);
							break;
						default:
							xm = null;
							break;
					}
					if (xm != null) {
						ResponseMessage r = new ResponseMessage(severity, rType, xm);
						r.setLocation(location);
						planningResponseMessages.add(r);
					}
				} else {
					ResponseMessage r = null;
					IMessageKey msgKey = getMessageKey(sMsgKey);
					// Same arity dispatch as above, but with no default: r stays null for other
					// counts and the message is skipped.
					switch (parms.length) {
						case 0:
							r = new ResponseMessage(severity, rType, (IMessageKey.Param0) msgKey);
							break;
						case 1:
							r = new ResponseMessage(severity, rType, (IMessageKey.Param1) msgKey, parms[0]);
							break;
						case 2:
							r = new ResponseMessage(severity, rType, (IMessageKey.Param2) msgKey, parms[0], parms[1]);
							break;
						case 4:
							r = new ResponseMessage(severity, rType, (IMessageKey.Param4) msgKey, parms[0], parms[1], parms[2],
									parms[3]);
							break;
						case 5:
							r = new ResponseMessage(severity, rType, (IMessageKey.Param5) msgKey, parms[0], parms[1], parms[2],
									parms[3], parms[4]);
							break;
					}

					if (r != null) {
						r.setLocation(location);
						planningResponseMessages.add(r);
					}
				}
			}
		}
	}

	public void dumpMacros(XQETrace trace) {
		if (resolvedMacros == null) {
			return;
		}
		trace.beginElement(ELEMENT_MACROS);
		for (Map.Entry<String, String> entry : resolvedMacros.entrySet()) {
			// Each pair is written inside a macro wrapper element, the form captureMacros reads.
			trace.beginElement("macro");
			trace.beginElement(ELEMENT_MACRO_TEXT);
			trace.cdata(entry.getKey());
			trace.endElement();
			trace.beginElement(ELEMENT_MACRO_RESULT);
			trace.cdata(entry.getValue());
			trace.endElement();
			trace.endElement();
		}
		trace.endElement();
	}

	public void dumpNags(XQETrace trace) {
		if (nags == null) {
			return;
		}
		trace.beginElement(ELEMENT_NAGS);
		for (Nag n : nags) {
			trace.beginElement(ELEMENT_NAG);
			// captureNags reads this text back with NagType.valueOf.
			trace.attribute(ATTRIBUTE_TYPE, n.getType().toString());
			trace.cdata(n.getMessage());
			trace.endElement();
		}
		trace.endElement();
	}

	/**
	 * Dump this PersistentPlan.
	 * 
	 * @param trace
	 *            trace object
	 */
	public void dumpPlan(XQETrace trace) {
		trace.beginElement(STR_PERSISTENTPLAN);
		// reportName and planDurationMilli are written as attributes, but capture does not read
		// either of them back.
		if (getReportName() != null) {
			trace.writeAttribute("reportName", getReportName());
		}
		if (getPlanDurationMilli() != 0) {
			trace.writeAttribute("planDurationMilli", String.valueOf(getPlanDurationMilli()));
		}
		dumpPlanningResponseMessages(trace);
		dumpNags(trace);
		StringBuilder pbuf = new StringBuilder();
		parameters.createParametersString(pbuf);
		// The parameters string is written as raw XML, not CDATA, followed by a newline.
		trace.xml(pbuf.toString());
		trace.xml("\n");
		trace.beginElement(ELEMENT_PLAN_KEY);
		trace.cdata(planKey);
		trace.endElement();
		// The query set must be set by this point, otherwise this call throws
		// NullPointerException.
		getPlannedV5QuerySet().dump(trace);
		trace.endElement();
	}

	
	
	public void dumpPlanningResponseMessages(XQETrace trace) {
		if (planningResponseMessages == null) {
			return;
		}
		trace.beginElement(ELEMENT_MESSAGE_FOLDER);
		for (ResponseMessage m : planningResponseMessages) {
			trace.beginElement(ELEMENT_MESSAGE);
			// The attribute is written only when true, which matches the false default used when
			// capture finds it absent.
			if (m.usesOldFormat()) {
				trace.attribute(ATTRIBUTE_USES_OLD_FORMAT, VALUE_TRUE);
			}
			trace.attribute(ATTRIBUTE_SEVERITY, m.getSeverity());
			trace.attribute(ATTRIBUTE_TYPE, ResponseMessage.typeToString(m.getType()));
			// capture resolves this name through getMessageKey, which compares it with static
			// field names in XQEMessageKeys.
			trace.attribute(ATTRIBUTE_MSGKEY, m.getMessageKey().getName());
			Object[] parms = m.getParameters();
			if (parms.length > 0) {
				trace.beginElement(ELEMENT_PARAMETERS);
				for (int i = 0; i < parms.length; i++) {
					trace.beginElement(ELEMENT_PARAMETER);
					// Parameters are written in order, so capture rebuilds the same array length
					// and therefore the same arity case.
					trace.attribute(ATTRIBUTE_VALUE, parms[i]);
					trace.endElement();
				}
				trace.endElement();
			}

			String loc = m.getLocation();
			if (loc != null) {
				trace.beginElement(ELEMENT_LOCATION);
				trace.attribute(ATTRIBUTE_VALUE, loc);
				trace.endElement();
			}

			trace.endElement();
		}
		trace.endElement();
	}

	public Governors getGovernorsObj() {
		return this.governors;
	}

	/**
	 * Builds an XQEMessageKeys instance, scans only that class's own declared fields, and returns
	 * the value of the first static non-primitive field whose name equals msgCode, or null when
	 * none matches. setAccessible lets private fields be read too.
	 */
	IMessageKey getMessageKey(String msgCode) {
		XQEMessageKeys mclass;
		mclass = new XQEMessageKeys();
		Class objClass = mclass.getClass();

		Field[] fields = objClass.getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.setAccessible(true);

				String fname = field.getName();
				if (fname.equals(msgCode)) {
					try {
						Object obj = field.get(mclass);
						return (IMessageKey) obj;
					} catch (IllegalAccessException ex) {
						// A reflection access failure is rethrown unchecked, so callers in capture
						// need no checked-exception handling.
						throw new RuntimeException(ex);
					}
				}
			}
		}
		return null;
	}

	public MetadataConnection getMetadataConnection() {
		// Always returns null.
		return null;
	}

	public List<Nag> getNags() {
		return nags;
	}

	public long getPlanDurationMilli() {
		return planDurationMilli;
	}

	public String getPlanKey() {
		return planKey;
	}

	public PlannedV5QuerySet getPlannedV5QuerySet() {
		return plannedV5QuerySet;
	}

	public Object getPropertyValue(String key) {
		// Only the key "governors" is supported; any other key throws
		// UnsupportedOperationException, and a null key throws NullPointerException.
		if (key.equals("governors")) {
			return governors;
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public String getReportName() {
		return reportName;
	}

	public Parameters getRequestParameters() {
		return parameters;
	}

	public TreeMap<String, String> getResolvedMacros() {
		return resolvedMacros;
	}

	public List<ResponseMessage> getResponseMessages() {
		return planningResponseMessages;
	}

	public void setGovernorsObj(Governors iGovernors) {
		this.governors = iGovernors;
	}

	public void setNags(List<Nag> theNags) {
		nags = theNags;
	}

	public void setPlanDurationMilli(long thePlanDurationMilli) {
		planDurationMilli = thePlanDurationMilli;
	}

	public void setPlanKey(String thePlanKey) {
		planKey = thePlanKey;
	}

	public void setPlannedV5QuerySet(PlannedV5QuerySet thePlannedV5QuerySet) {
		plannedV5QuerySet = thePlannedV5QuerySet;
	}

	public void setPlanningResponseMessages(List<ResponseMessage> planningRMs) {
		planningResponseMessages = planningRMs;
	}

	public void setReportName(String theReportName) {
		reportName = theReportName;
	}

	public void setRequestParameters(Parameters aParameters) {
		// Copies into a fresh Parameters only the entries whose data type is non-null, keyed by
		// parameter name; for example, three parameters with one lacking a data type leave two.
		parameters = new Parameters();
		for (Parameter parameter : aParameters.values()) {
			if (parameter.getDataType() != null) {
				parameters.addParameter(parameter.getName(), parameter);
			}
		}
	}

	public void setResolvedMacros(TreeMap<String, String> map) {
		this.resolvedMacros = map;
	}

}

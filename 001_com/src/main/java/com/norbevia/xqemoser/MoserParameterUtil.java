/*
 * Moves parameter values between Moser module JSON, query-engine Parameter objects and request or
 * response feedback. loadParameters reads the active parameter value set of a module definition
 * into MoserParameter entries on the module. Later, getModuleParemeter and cloneParameterValues
 * match a query Parameter by name against those entries through the planning environment's
 * MoserMetadataConnection and copy the values in, expanding '#' macros. addRequestParameterValue
 * builds request parameters from a JSON array carried in a moserFunction element.
 * getUsedResolvedParams and getJSONUsedResolvedParams report the bound, resolved parameters back
 * as JSON, either written as an XML property or added to a dom4j response element;
 * getIdForExpression prefixes an expression id with the aliases of the modules it was imported
 * through.
 */
package com.norbevia.xqemoser;

import com.norbevia.developer.schemas.bibus._3.ParameterCapabilityEnum;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.parameters.BoundedRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.HierarchicalParmValueItem;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameter.LOCATION;
import com.norbevia.xqe.query.parameters.ParameterCapabilities;
import com.norbevia.xqe.query.parameters.ParameterValueItem;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.UnboundedEndRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.UnboundedStartRangeParameterValueItem;
import com.norbevia.xqe.query.parameters.V5ParameterValueItem;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.moser.MoserCommandUtil;
import com.norbevia.xqe.bibushandler.XQENodeSerializer;
import com.norbevia.xqemoser.IMoserModule.ModuleType;
import com.norbevia.xqemoser.MoserParameter.VALUE_TYPE;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Element;

public final class MoserParameterUtil {
	/**
	 * JSON keys and operator values shared by the reader (loadParameters,
	 * addRequestParameterValue) and the writer (addJSONValue), so both sides read and write the
	 * same property names.
	 */
	protected static final String ACTIVE = "refActiveParameterValueSet";
	protected static final String PARAMETER_VALUESET = "parameterValueSet";
	protected static final String PARAMETER_VALUE = "parameterValue";
	protected static final String PARAMETER_NAME = "parameterName";
	protected static final String PARAMETER_DATATYPE = "dataType";
	protected static final String PARAMETER_INVERT = "invert";
	protected static final String PARAMETER_VALUES = "values";
	protected static final String PARAMETER_VALUE_OPERATOR = "operator";
	protected static final String PARAMETER_VALUE_USE = "use";
	protected static final String PARAMETER_VALUE_DISPLAY = "display";
	protected static final String PARAMETER_VALUE_USE2 = "use2";
	protected static final String PARAMETER_VALUE_DISPLAY2 = "display2";
	protected static final String PARAMETER_VALUE_OPERATOR_NULL = "isNull";
	protected static final String PARAMETER_VALUE_OPERATOR_BETWEEN = "between";
	protected static final String PARAMETER_VALUE_OPERATOR_EQUAL = "equal";
	protected static final String PARAMETER_VALUE_MODELFILTERITEM = "modelFilterItem";
	protected static final String PARAMETER_VALUE_CAPABILITIES = "capabilities";
	
	/**
	 * Only the value set whose "identifier" matches refActiveParameterValueSet is read; a missing
	 * id, a missing or empty set list, or no match leaves module.parameters unchanged. Each
	 * parameterValue entry becomes a MoserParameter keyed by name, so a later entry with the same
	 * name replaces an earlier one.
	 */
	public static void loadParameters(JSONObject jObj, MoserModule module) {
		String activePVSetId = (String)jObj.get(ACTIVE);
		if (activePVSetId == null || activePVSetId.isEmpty())
			return;
		JSONObject jActive = null;
		JSONArray jPVSets = (JSONArray)jObj.get(PARAMETER_VALUESET);
		if (jPVSets == null || jPVSets.isEmpty())
			return;
		for (int i = 0; i < jPVSets.size(); ++i) {
			JSONObject jPVSet = (JSONObject)jPVSets.get(i);
			String id = (String)jPVSet.get("identifier");
			if (activePVSetId.equals(id)) {
				jActive = jPVSet;
				break;
			}
		}
		if (jActive == null)
			return; //not found
		JSONArray jPValues = (JSONArray)jActive.get(PARAMETER_VALUE);
		if (jPValues == null || jPValues.isEmpty())
			return;
		for (int i = 0; i < jPValues.size(); ++i) {
			JSONObject jPValue = (JSONObject)jPValues.get(i);
			String name = (String)jPValue.get(PARAMETER_NAME);
			String dataType = (String)jPValue.get(PARAMETER_DATATYPE);
			Boolean invert = (Boolean)jPValue.get(PARAMETER_INVERT);
			MoserParameter parameter = new MoserParameter(name,Parameter.getParameterDataType(dataType));
			if (invert != null)
				parameter.invert = invert.booleanValue();
			// The parameter is registered before its values are parsed, so an entry with no values
			// is still present, marked as explicitly not supplied.
			module.parameters.put(name,parameter);
			JSONArray jValues = (JSONArray)jPValue.get(PARAMETER_VALUES);
			if (jValues == null || jValues.isEmpty()) {
				// An absent or empty "values" array is recorded as a deliberate empty selection
				// rather than as a missing value.
				parameter.values.setValueExplicitlyNotSupplied(true);
			} else {
				ParameterValues values = parameter.getParameterValueItems();
				values.clear();
				// tp accumulates the kind of all values through checkType; it stays null until the
				// first value is seen.
				VALUE_TYPE tp = null;
				for (int j = 0; j < jValues.size(); ++j) {
					JSONObject aJValue = (JSONObject)jValues.get(j);
					ParameterValueItem item = null;
					String op = (String)aJValue.get(PARAMETER_VALUE_OPERATOR);
					// The operator picks the item kind: "isNull" gives an empty V5 item, "between"
					// gives a range item, and anything else, including a missing operator, is a
					// single use/display value.
					if (PARAMETER_VALUE_OPERATOR_NULL.equals(op)) {
						item = new V5ParameterValueItem(parameter);
						tp = checkType(tp,VALUE_TYPE.ISNULL);
					} else if (PARAMETER_VALUE_OPERATOR_BETWEEN.equals(op)) {
						item = generateRangeValueItem(aJValue,parameter);
						tp = checkType(tp,VALUE_TYPE.RANGE);
					} else {
						String use = (String)aJValue.get(PARAMETER_VALUE_USE);
						String display = (String)aJValue.get(PARAMETER_VALUE_DISPLAY);
						// The data type string decides whether a single value is hierarchical;
						// "memberUniqueName" is also what getParameterDataTypeName emits for
						// member types.
						if ("memberUniqueName".equals(dataType)) {
							HierarchicalParmValueItem hierItem = new HierarchicalParmValueItem(parameter);
							V5ParameterValueItem v =  hierItem.getValue();
							v.setInternalValue(use);
							if (display != null)
								v.setDisplayValue(display);
							item = hierItem;
							tp = checkType(tp,VALUE_TYPE.MUN);
						} else {
							V5ParameterValueItem valueItem = new V5ParameterValueItem(parameter);
							valueItem.setInternalValue(use);
							if (display != null)
								valueItem.setDisplayValue(display);
							item = valueItem;
							tp = checkType(tp,VALUE_TYPE.SIMPLE);
						}
					}
					values.add(item);
					// One operator is stored per value, in the same order as the items, so
					// getJSONUsedResolvedParams can pair each value with its operator by index; a
					// missing operator is stored as null.
					parameter.valueOps.add(op);
				}
				// The combined kind decides later whether the module can supply this parameter,
				// see getModuleParemeter and checkCapabilities.
				parameter.valueType = tp;
			}
		}
	}
	
	/**
	 * Folds one more value kind into the running kind: ISNULL never changes a non-null kind,
	 * mixing any two other kinds gives INVALID, and INVALID stays INVALID. For example SIMPLE,
	 * ISNULL, SIMPLE gives SIMPLE; ISNULL then RANGE gives RANGE; SIMPLE then RANGE gives INVALID.
	 */
	protected static VALUE_TYPE checkType(VALUE_TYPE oldtp, VALUE_TYPE newTp) {
		if (oldtp == null)
			return newTp;
		if (oldtp == VALUE_TYPE.INVALID)
			return VALUE_TYPE.INVALID;
		if (oldtp == VALUE_TYPE.ISNULL)
			return newTp;
		if (newTp == VALUE_TYPE.ISNULL)
			return oldtp;
		if (oldtp != newTp)
			return VALUE_TYPE.INVALID;
		return newTp;
	}
	
	/**
	 * Chooses the range item by which bounds are present: both use values give a bounded range, a
	 * missing start use gives an unbounded-start range holding only the end, and otherwise an
	 * unbounded-end range holding only the start. Display values are set only when present, so an
	 * absent display leaves the item's own default.
	 */
	protected static ParameterValueItem generateRangeValueItem(JSONObject aJValue, Parameter parameter) {
		String stUse = (String)aJValue.get(PARAMETER_VALUE_USE);
		String stDisplay = (String)aJValue.get(PARAMETER_VALUE_DISPLAY);
		String endUse = (String)aJValue.get(PARAMETER_VALUE_USE2);
		String endDisplay = (String)aJValue.get(PARAMETER_VALUE_DISPLAY2);
		if (stUse != null && endUse != null) {
			BoundedRangeParameterValueItem boundedRange = new BoundedRangeParameterValueItem(parameter);
			V5ParameterValueItem st = boundedRange.getStartValue();
			st.setInternalValue(stUse);
			if (stDisplay != null)
				st.setDisplayValue(stDisplay);
			V5ParameterValueItem end = boundedRange.getEndValue();
			end.setInternalValue(endUse);
			if (endDisplay != null)
				end.setDisplayValue(endDisplay);
			return boundedRange;
		} else if (stUse == null) {
			UnboundedStartRangeParameterValueItem unboundedStart = new UnboundedStartRangeParameterValueItem(parameter);
			V5ParameterValueItem end = unboundedStart.getEndValue();
			end.setInternalValue(endUse);
			if (endDisplay != null)
				end.setDisplayValue(endDisplay);
			return unboundedStart;
		} else {
			UnboundedEndRangeParameterValueItem unboundedEnd = new UnboundedEndRangeParameterValueItem(parameter);
			V5ParameterValueItem st = unboundedEnd.getStartValue();
			st.setInternalValue(stUse);
			if (stDisplay != null)
				st.setDisplayValue(stDisplay);
			return unboundedEnd;
		}
	}
	
	/**
	 * True when getModuleParemeter finds a compatible module parameter; the same checks run again
	 * when cloneParameterValues copies the values.
	 */
	public static boolean moduleCanProvideParameterValue(Parameter parameter, IPlanningEnvironment env, boolean usedByMacro) {
		return getModuleParemeter(parameter,env,usedByMacro) != null;
	}
	
	/**
	 * The checks run in order: environment present, not a master-detail link, the connection is a
	 * MoserMetadataConnection, the module has a parameter with this name, the data types are
	 * comparable, and the value kind is not INVALID. Macro use then accepts only null or simple
	 * values, while other use defers to checkCapabilities. Any failed check returns null.
	 */
	protected static MoserParameter getModuleParemeter(Parameter parameter, IPlanningEnvironment env, boolean usedByMacro) {
		if (env == null)
			return null;
		if (parameter.isMasterDetailLinkParameter())
			return null;
		MetadataConnection mc = (MetadataConnection)env.getMetadataConnection();
		if (!(mc instanceof MoserMetadataConnection))
			return null;
		MoserMetadataConnection moserMC = (MoserMetadataConnection)mc;
		MoserParameter moduleParam = moserMC.module.getParameter(parameter.getName());
		if (moduleParam == null)
			return null; //can't find the parameter
		if (!DataTypeComparator.isComparableTo(moduleParam.getDataType(),parameter.getDataType()))
			return null; //not compatible
		if (moduleParam.valueType == VALUE_TYPE.INVALID)
			return null; //invalid
		if (usedByMacro) {
			if (moduleParam.valueType != VALUE_TYPE.ISNULL && moduleParam.valueType != VALUE_TYPE.SIMPLE)
				return null;
		} else {
			if (!checkCapabilities(parameter,moduleParam))
				return null; //not satisfied
		}
		return moduleParam;
	}
	
	/**
	 * If the module has no values, the only effect is to carry over the explicitly-not-supplied
	 * flag; otherwise the parameter's own values are replaced.
	 */
	public static void cloneParameterValues(Parameter parameter, IPlanningEnvironment env, boolean usedByMacro) {
		MoserParameter moduleParam = getModuleParemeter(parameter,env,usedByMacro);
		if (moduleParam == null)
			return;
		ParameterValues moduleValues = moduleParam.getParameterValueItems();
		if (moduleValues.isEmpty()) {
			if (moduleValues.isValueExplicitlyNotSupplied())
				parameter.getParameterValueItems().setValueExplicitlyNotSupplied(true);
			return;
		}
		// The location is marked MODULE before the values are copied; getJSONUsedResolvedParams
		// relies on it to add the module's invert flag and operators to the feedback.
		parameter.setLocation(LOCATION.MODULE);
		ParameterValues values = parameter.getParameterValueItems();
		// Existing values are cleared first, so the result holds only the module's values, each
		// cloned with macros expanded for this environment.
		values.clear();
		for (ParameterValueItem item : moduleValues) {
			values.add(cloneParameterValueItem(item,parameter,env));
		}
		parameter.setExternalValues((PlanningEnvironment)env);
	}
	
	/**
	 * A non-literal parameter accepts only member-unique-name values. A literal parameter accepts
	 * range values only when it declares the boundRange or unboundedRange capability; any other
	 * literal case passes.
	 */
	protected static boolean checkCapabilities(Parameter parameter, MoserParameter moduleParam) {
		if (!parameter.isLiteral()) {
			return moduleParam.valueType == VALUE_TYPE.MUN;
		} else {
			if (moduleParam.valueType == VALUE_TYPE.RANGE) {
				ParameterCapabilities capas = parameter.getCapabilities();
				return (capas.contains(ParameterCapabilityEnum.boundRange) || capas.contains(ParameterCapabilityEnum.unboundedRange));
			}
		}
		return true;
	}
	
	/**
	 * Builds a new item of the same kind bound to the target parameter instead of sharing the
	 * module's item, so expanding a macro for one request does not change the module's stored
	 * value. Items of any other kind yield null.
	 */
	protected static ParameterValueItem cloneParameterValueItem(ParameterValueItem item, Parameter parameter, IPlanningEnvironment env) {
		if (item instanceof V5ParameterValueItem) {
			V5ParameterValueItem newItem = new V5ParameterValueItem(parameter);
			V5ParameterValueItem srcItem = (V5ParameterValueItem)item;
			newItem.setInternalValue(expandMacro(srcItem.getInternalValue(),env)); //clone value and expand macro if any
			newItem.setDisplayValue(expandMacro(srcItem.getDisplayValue(),env));
			return newItem;
		} else if (item instanceof BoundedRangeParameterValueItem) {
			BoundedRangeParameterValueItem boundedRange = new BoundedRangeParameterValueItem(parameter);
			V5ParameterValueItem st = boundedRange.getStartValue();
			V5ParameterValueItem end = boundedRange.getEndValue();
			BoundedRangeParameterValueItem srcItem = (BoundedRangeParameterValueItem)item;
			V5ParameterValueItem srcSt = srcItem.getStartValue();
			V5ParameterValueItem srcEnd = srcItem.getEndValue();
			st.setInternalValue(expandMacro(srcSt.getInternalValue(),env)); //clone start value and expand macro
			st.setDisplayValue(expandMacro(srcSt.getDisplayValue(),env));
			end.setInternalValue(expandMacro(srcEnd.getInternalValue(),env));//clone end value and expand macro
			end.setDisplayValue(expandMacro(srcEnd.getDisplayValue(),env));
			return boundedRange;
		} else if (item instanceof UnboundedStartRangeParameterValueItem) {
			UnboundedStartRangeParameterValueItem unboundedStart = new UnboundedStartRangeParameterValueItem(parameter);
			UnboundedStartRangeParameterValueItem srcItem = (UnboundedStartRangeParameterValueItem)item;
			V5ParameterValueItem end = unboundedStart.getEndValue();
			V5ParameterValueItem srcEnd = srcItem.getEndValue();
			end.setInternalValue(expandMacro(srcEnd.getInternalValue(),env)); //clone end value and expand macro
			end.setDisplayValue(expandMacro(srcEnd.getDisplayValue(),env));
			return unboundedStart;
		} else if (item instanceof UnboundedEndRangeParameterValueItem) {
			UnboundedEndRangeParameterValueItem unboundedEnd = new UnboundedEndRangeParameterValueItem(parameter);
			V5ParameterValueItem st = unboundedEnd.getStartValue();
			UnboundedEndRangeParameterValueItem srcItem = (UnboundedEndRangeParameterValueItem)item;
			V5ParameterValueItem srcSt = srcItem.getStartValue();
			st.setInternalValue(expandMacro(srcSt.getInternalValue(),env)); //clone start value and expand macro
			st.setDisplayValue(expandMacro(srcSt.getDisplayValue(),env));
			return unboundedEnd;
		} else if (item instanceof HierarchicalParmValueItem) {
			HierarchicalParmValueItem hierItem = new HierarchicalParmValueItem(parameter);
			V5ParameterValueItem v = hierItem.getValue();
			HierarchicalParmValueItem srcItem = (HierarchicalParmValueItem)item;
			V5ParameterValueItem srcV = srcItem.getValue();
			v.setInternalValue(expandMacro(srcV.getInternalValue(),env)); //clone value and expand macro
			v.setDisplayValue(expandMacro(srcV.getDisplayValue(),env));
			return hierItem;
		}
		return null;
	}
	
	/**
	 * Null, empty and '#'-free strings are returned unchanged, so a MacroExpander is created only
	 * when the text may contain a macro.
	 */
	protected static String expandMacro(String src, IPlanningEnvironment env) {
		if (src == null || src.isEmpty())
			return src;
		if (!src.contains("#"))
			return src;
		MacroExpander expander = new MacroExpander();
		return expander.expand(null,env,src);
	}

	/**
	 * Orders capabilities by their getValue() result, so the capability arrays written to JSON
	 * come out in a fixed order whatever the set's iteration order.
	 */
	public static class ParameterCapabilityEnumComparator implements Comparator<ParameterCapabilityEnum> {

		@Override
		public int compare(ParameterCapabilityEnum first,
				ParameterCapabilityEnum second) {
			return first.getValue().compareTo(second.getValue());
		}
		
	}
	
	/**
	 * Keeps only non-master-detail request parameters that are both bound in the request and
	 * resolved. A TreeMap orders them by name, so feedback JSON lists parameters alphabetically.
	 * Returns null instead of an empty map, and both callers treat null as nothing to report.
	 */
	protected static Map<String,Parameter> getUsedResolvedParams(RequestEnvironment environment) {
		Parameters parameters = environment.getRequestParameters();
		Parameters allParams = parameters.getNonMasterDetailParameters();
		if (allParams.isEmpty())
			return null;
		Set<String> usedParams = environment.getBoundParameters();
		TreeMap<String,Parameter> usedResolvedParams = new TreeMap<String,Parameter>();
		for (Map.Entry<String, Parameter> entry : allParams.entrySet()) {
			if (usedParams.contains(entry.getKey())) {
				if (entry.getValue().isResolved()) {
					usedResolvedParams.put(entry.getKey(), entry.getValue());
				}
			}
		}
		if (usedResolvedParams.isEmpty())
			return null;
		return usedResolvedParams;
	}
	
	protected static JSONObject getJSONUsedResolvedParams(Map<String,Parameter> usedResolvedParams, RequestEnvironment environment) {
		JSONObject jParams = new JSONObject();
		JSONArray jParamArray = new JSONArray();
		// The array is attached before it is filled; entries added later still appear because the
		// object holds the array itself.
		jParams.put("parameterFeedbackInfo", jParamArray);				
		for (Parameter param : usedResolvedParams.values()) {
			JSONObject jP = new JSONObject();
			jParamArray.add(jP);	
			jP.put("parameterName", param.getParameterName());
			jP.put("dataType", getParameterDataTypeName(param.getDataType()));
			String modelFilterItem = param.getModelItem();
			// The model item and capabilities are written only when non-empty, which keeps the
			// JSON small for plain parameters.
			if (!modelFilterItem.isEmpty())
				jP.put("modelFilterItem", modelFilterItem);
			ParameterCapabilities capas = param.getCapabilities();
			if (!capas.isEmpty()) {
				JSONArray jCapa = new JSONArray();
				jP.put("capabilities", jCapa);
				ParameterCapabilityEnum[] sortedSet = new ParameterCapabilityEnum[capas.size()];
				Arrays.sort(capas.toArray(sortedSet),new ParameterCapabilityEnumComparator());
				for (ParameterCapabilityEnum capability : sortedSet)
					jCapa.add(capability.toString());
			}
			LOCATION location = param.getLocation();
			jP.put("location",location.getValue());
			List<String> ops = null;
			// Only module-supplied parameters get the invert flag and stored operators; for others
			// ops stays null and every value falls back to "equals".
			if (location == LOCATION.MODULE) {
				ops = new ArrayList<String>();
				Boolean invert = getInvert(param.getParameterName(),environment.getExecutionEnvironment().getMetadataConnection(),ops);
				if (invert != null)
					jP.put("invert", invert.booleanValue());
			}
			ParameterValues values = param.getParameterValueItems();
			// Parameters without values, or explicitly not supplied, still appear with name, type
			// and location but without a "values" array.
			if (values.isEmpty() || values.isValueExplicitlyNotSupplied())
				continue;
			JSONArray jValues = new JSONArray();
			jP.put("values", jValues);
			for (int i = 0; i < values.size(); ++i) {
				ParameterValueItem v = values.get(i);
				String defaultOp = "equals";
				// Operators are matched to values by position; if the module stored fewer
				// operators than there are values, the rest use "equals". A null stored operator
				// is passed on as is.
				if (ops != null && ops.size() > i)
					defaultOp = ops.get(i);
				addJSONValue(jValues, v, defaultOp);
			}
		}	
		return jParams;
	}
	
	public static void serializeUsedParameterValueToXML(Writer writer, RequestEnvironment environment) throws IOException {
		Map<String,Parameter> usedResolvedParams = getUsedResolvedParams(environment);
		if (usedResolvedParams == null)
			return;		
		JSONObject jParams = getJSONUsedResolvedParams(usedResolvedParams,environment);
		Map<String,Object> attributes = new HashMap<String,Object>();
		attributes.put("name", "usedParameterValue");
		XQENodeSerializer.openTag(writer, "property", attributes);
		// The JSON text is escaped for XML by hand with '&' replaced first, so the '&' in the
		// "&lt;" and "&gt;" entities added afterwards is not escaped a second time.
		writer.write(jParams.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		XQENodeSerializer.closeTag(writer, "property");	
	}
	
	/**
	 * Adds the module parameter's stored operators to ops as a side effect and returns its invert
	 * flag; null means the connection is not a Moser one or the module has no parameter with this
	 * name, and then ops is left untouched.
	 */
	protected static Boolean getInvert(String name, IMetadataConnection mc, List<String> ops) {
		if (!(mc instanceof MoserMetadataConnection))
			return null;
		MoserMetadataConnection moserMC = (MoserMetadataConnection)mc;
		MoserParameter moduleParam = moserMC.module.getParameter(name);
		if (moduleParam == null)
			return null; //can't find the parameter
		ops.addAll(moduleParam.valueOps);
		return moduleParam.invert;
	}
	
	/**
	 * Maps a data type to the type name used in the JSON output by its CCL type code; member types
	 * are first forced to a fixed code. For example an INT64 column gives "integer", and any code
	 * not listed gives "string".
	 */
	protected static String getParameterDataTypeName(IDataType dataType) {
		int cclDataType = dataType.getCCLTypeCode();
		if (dataType instanceof MemberType)
			cclDataType = 43;
		switch (cclDataType) {
			case DataTypeCode.CCLDTYPEFLOAT:
			case DataTypeCode.CCLDTYPEDOUBLE:
			case DataTypeCode.CCLDTYPEDECIMAL:
				return "decimal";			
			case DataTypeCode.CCLDTYPEINT16:
			case DataTypeCode.CCLDTYPEINT32:
			case DataTypeCode.CCLDTYPEINT64:
				return "integer";				
			case DataTypeCode.CCLDTYPEDATE:
			case DataTypeCode.CCLDTYPEDATE2:				
				return "date";				
			case DataTypeCode.CCLDTYPETIME:
			case DataTypeCode.CCLDTYPETIMETZ:
			case DataTypeCode.CCLDTYPETIME2:
				return "time";				
			case DataTypeCode.CCLDTYPEDATETIME:
			case DataTypeCode.CCLDTYPETIMESTAMPTZ:
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				return "datetime";				
			case DataTypeCode.CCLDTYPEMEMBERUNIQUENAME:
			case DataTypeCode.CCLDTYPEHIERARCHYUNIQUENAME:
			case DataTypeCode.CCLDTYPELEVELLABEL:
			case DataTypeCode.CCLDTYPEMEMBERTYPE:
				return "memberUniqueName";				
			case DataTypeCode.CCLDTYPEYMINTERVAL:
			case DataTypeCode.CCLDTYPEINTERVAL2:
				return "interval";				
			case DataTypeCode.CCLDTYPEBOOLEAN:
				return "boolean";				 
		}
		return "string";		
	}
	
	/**
	 * Writes one value object whose operator follows the item kind: a null V5 value becomes
	 * "isNull", all range kinds become "between" with use/display for the start and use2/display2
	 * for the end, and single or hierarchical values take the operator passed in. Null parts are
	 * left out, and items of any other kind add nothing.
	 */
	protected static void addJSONValue(JSONArray jValues, ParameterValueItem v, String defaultOp) {
		JSONObject jV = new JSONObject();
		if (v instanceof V5ParameterValueItem) {
			V5ParameterValueItem simpleV = (V5ParameterValueItem)v;
			if (simpleV.hasNullValue()) {
				jV.put(PARAMETER_VALUE_OPERATOR, PARAMETER_VALUE_OPERATOR_NULL);
			} else {
				jV.put(PARAMETER_VALUE_OPERATOR, defaultOp);
				String u = simpleV.getInternalValue();
				if (u != null)
					jV.put(PARAMETER_VALUE_USE, u);
				String d = simpleV.getDisplayValue();
				if (d != null)
					jV.put(PARAMETER_VALUE_DISPLAY, d);
			}
			jValues.add(jV);
		} else if (v instanceof BoundedRangeParameterValueItem) {
			BoundedRangeParameterValueItem boundedV = (BoundedRangeParameterValueItem)v;
			jV.put(PARAMETER_VALUE_OPERATOR, PARAMETER_VALUE_OPERATOR_BETWEEN);
			V5ParameterValueItem st = boundedV.getStartValue();
			V5ParameterValueItem end = boundedV.getEndValue();
			String u = st.getInternalValue();
			String d = st.getDisplayValue();
			if (u != null)
				jV.put(PARAMETER_VALUE_USE, u);
			if (d != null)
				jV.put(PARAMETER_VALUE_DISPLAY, d);
			String u2 = end.getInternalValue();
			String d2 = end.getDisplayValue();
			if (u2 != null)
				jV.put(PARAMETER_VALUE_USE2, u2);
			if (d2 != null)
				jV.put(PARAMETER_VALUE_DISPLAY2, d2);
			jValues.add(jV);
		} else if (v instanceof UnboundedStartRangeParameterValueItem) {
			UnboundedStartRangeParameterValueItem stV = (UnboundedStartRangeParameterValueItem)v;
			jV.put(PARAMETER_VALUE_OPERATOR, PARAMETER_VALUE_OPERATOR_BETWEEN);		
			V5ParameterValueItem end = stV.getEndValue();
			String u2 = end.getInternalValue();
			String d2 = end.getDisplayValue();
			if (u2 != null)
				jV.put(PARAMETER_VALUE_USE2, u2);
			if (d2 != null)
				jV.put(PARAMETER_VALUE_DISPLAY2, d2);	
			jValues.add(jV);
		} else if (v instanceof UnboundedEndRangeParameterValueItem) {
			UnboundedEndRangeParameterValueItem endV = (UnboundedEndRangeParameterValueItem)v;
			jV.put(PARAMETER_VALUE_OPERATOR, PARAMETER_VALUE_OPERATOR_BETWEEN);
			V5ParameterValueItem st = endV.getStartValue();
			String u = st.getInternalValue();
			String d = st.getDisplayValue();
			if (u != null)
				jV.put(PARAMETER_VALUE_USE, u);
			if (d != null)
				jV.put(PARAMETER_VALUE_DISPLAY, d);
			jValues.add(jV);
		} else if (v instanceof HierarchicalParmValueItem) {
			HierarchicalParmValueItem hierV = (HierarchicalParmValueItem)v;
			V5ParameterValueItem simpleV = hierV.getValue();
			jV.put(PARAMETER_VALUE_OPERATOR, defaultOp);
			String u = simpleV.getInternalValue();
			if (u != null)
				jV.put(PARAMETER_VALUE_USE, u);
			String d = simpleV.getDisplayValue();
			if (d != null)
				jV.put(PARAMETER_VALUE_DISPLAY, d);
			jValues.add(jV);
		}	
	}
	
	//Builds a JSON "messages" response for the fault, listing the
	//unresolved parameters sorted by name
	public static String generatePromptFault(UnresolvedParameterException up) {
		JSONObject jResponse = new JSONObject();
		JSONArray jItems = new JSONArray();
		jResponse.put("messages", jItems);	
		JSONObject jResult = new JSONObject();
		jItems.add(jResult);	
		jResult.put("severity", "error");
		jResult.put("exception", up.getClass().getSimpleName());
		jResult.put("code", up.getFaultCode());
		jResult.put("message", up.getFaultString());
		Parameters unresolvedParameters = up.getUnresolvedParameters();
		if (unresolvedParameters != null && !unresolvedParameters.isEmpty()) {
			JSONArray parameterLists = new JSONArray();
			jResult.put("parameterFault", parameterLists);					
			// Entries are copied into a TreeMap so the parameters are written in name order.
			TreeMap<String,Parameter> sortedParams = new TreeMap<String,Parameter>();
			for (Map.Entry<String, Parameter> entry : unresolvedParameters.entrySet())
				sortedParams.put(entry.getKey(), entry.getValue());
			for (Parameter p : sortedParams.values()) {
				JSONObject jP = new JSONObject();
				parameterLists.add(jP);					
				jP.put("parameterName", p.getParameterName());
				jP.put("dataType", getParameterDataTypeName(p.getDataType()));
				String modelFilterItem = p.getModelItem();
				if (!modelFilterItem.isEmpty())
					jP.put("modelFilterItem", modelFilterItem);
				ParameterCapabilities capas = p.getCapabilities();
				if (!capas.isEmpty()) {
					JSONArray jCapa = new JSONArray();
					jP.put("capabilities", jCapa);
					// Capabilities are copied into an array and sorted with the same comparator as
					// the used-parameter feedback, so both outputs list them in the same order.
					ParameterCapabilityEnum[] sortedSet = new ParameterCapabilityEnum[capas.size()];
					Arrays.sort(capas.toArray(sortedSet),new ParameterCapabilityEnumComparator());
					for (ParameterCapabilityEnum capability : sortedSet)
						jCapa.add(capability.toString());
				}
			}
		}
		return jResponse.toString();
	}
	
	/**
	 * A default id that already ends in ']' is returned unchanged, as is any metadata that is
	 * neither a query item nor a calculation. An item declared in the queried module itself keeps
	 * its plain id; one declared in an imported module gets the import aliases prepended, and if
	 * no import path is found the default id is used.
	 */
	public static String getIdForExpression(IMetadata metadata, String defaultId) {
		if (defaultId.endsWith("]")) //already ends with a bracket, use as is
			return defaultId;
		if (!(metadata instanceof MoserQueryItem) && !(metadata instanceof MoserCalculation)) //unexpected metadata
			return defaultId;	
		String id = MoserModuleUtil.getId(metadata);
		MoserModule module = null;
		if (metadata instanceof MoserQueryItem) {
			// A query item reaches its module through its parent query subject, while a
			// calculation holds the module directly.
			module = ((MoserQueryItem)metadata).parentQS.parentModule;
		} else {
			module = ((MoserCalculation)metadata).parentModule;			
		}
		MoserMetadataConnection mc = module.getMetadataConnection();
		MoserModule topModule = mc.module;
		if (module.equals(topModule))
			return id; //not from imports
		// The stack holds the current search path, and moduleChain receives a copy of it only when
		// the declaring module is found.
		ArrayList<ModuleIdPair> moduleChain =  new ArrayList<ModuleIdPair>();
		LinkedList<ModuleIdPair> stack = new LinkedList<ModuleIdPair>();
		getModuleChain(mc, topModule, module, stack, moduleChain);
		if (moduleChain.isEmpty()) {
			return defaultId;
		}
		//assemble id, for example:
		//org1.org2.module1.id
		StringBuilder sb = new StringBuilder();
		// Each alias on the path from the top module is joined with '.'; for example, if the top
		// module imports A with alias "org1", which imports the declaring module with alias
		// "module1", the result is "org1.module1.id".
		for (ModuleIdPair p : moduleChain) {
			sb.append(p.getAlias());
			sb.append(".");
		}
		return sb.toString() + id;
	}
	
	//Do a depth-first search in the module import tree
	//to find a path from the root module(the direct queried module) to
	//the module where the expression is declared.
	protected static boolean getModuleChain(MoserMetadataConnection mc, MoserModule module, MoserModule stopModule, LinkedList<ModuleIdPair> stack, List<ModuleIdPair> moduleChain) {
		// Imports are tried in declaration order and the first path found wins; report modules are
		// never descended into. Each import is pushed before its module is compared, so the stack
		// always ends with the import that reaches stopModule.
		for (ModuleIdPair importModule : module.importModules) {
			if (ModuleType.REPORT == importModule.getModuleType()) //skip report modules
				continue;
			stack.addLast(importModule);
			// The imported module is fetched from the module manager with the connection's
			// passport before it is compared or searched.
			MoserModule importModuleObj = (MoserModule)mc.getModuleManager().getExistModuleWrapper(importModule, mc.theConnectionPassport);
			if (stopModule.equals(importModuleObj)) { //found the module where the expression is declared
				moduleChain.addAll(stack);
				return true;
			}
			if (getModuleChain(mc, importModuleObj, stopModule, stack, moduleChain))
				return true;
			//not found, pop and go to next iteration
			stack.removeLast();
		}
		return false;
	}
	
	/**
	 * Reads a JSON array of parameter values from the "parameterValue" named value of the
	 * moserFunction element and adds each named parameter to the request. A missing element, an
	 * empty string or JSON that fails to parse (logged at INFO) adds nothing.
	 */
	public static void addRequestParameterValue(Element rootElement, RequestEnvironment reqEnv, PlanningEnvironment planEnv) {
		Element functionSpec = rootElement.element("moserFunction");
		if (functionSpec == null)
			return;
		String sValue = MoserCommandUtil.getNamedValue(functionSpec,"parameterValue");
		if (sValue == null || sValue.isEmpty())
			return;
		JSONArray jValues = null;
		try {
			jValues = JSONArray.parse(sValue);
		} catch (IOException e) {
			if (MoserCommandUtil.INFO_LOGGER.isOn())
				MoserCommandUtil.INFO_LOGGER.log(LogLevel.INFO, "invalid parameter value: "+sValue);
			return;
		}
		if (jValues == null || jValues.isEmpty())
			return;
		Parameters parameters = reqEnv.getRequestParameters();
		for (Object o : jValues) {
			JSONObject jP = (JSONObject)o;
			String pName = (String)jP.get("parameterName");
			if (pName == null || pName.isEmpty())
				continue;
			String dt = (String)jP.get("dataType");			
			//skip parameters that already exist in the request
			Parameter parameter = parameters.getParameter(pName);
			// A parameter already present in the request keeps its own values; the JSON entry for
			// it is ignored.
			if (parameter != null)
				continue;
			parameter = new Parameter(pName,Parameter.getParameterDataType(dt));
			// New parameters are flagged as supplied with the request and registered before their
			// values are parsed, so an entry without values still exists, marked as explicitly not
			// supplied.
			parameter.setHasValueProvidedWithRequest(true);
			parameters.addParameter(pName, parameter);
			ParameterValues parameterValues = parameter.getParameterValueItems();
			JSONArray jVs = (JSONArray)jP.get("values");
			if (jVs == null || jVs.isEmpty()) {
				parameterValues.setValueExplicitlyNotSupplied(true);
				continue;
			}
			for (Object vObj : jVs) {
				JSONObject aJValue = (JSONObject)vObj;
				ParameterValueItem item = null;
				String op = (String)aJValue.get(PARAMETER_VALUE_OPERATOR);
				// Values are built with the same operator rules as loadParameters, but no value
				// kind is recorded.
				if (PARAMETER_VALUE_OPERATOR_NULL.equals(op)) {
					item = new V5ParameterValueItem(parameter);
				} else if (PARAMETER_VALUE_OPERATOR_BETWEEN.equals(op)) {
					item = generateRangeValueItem(aJValue,parameter);
				} else {
					String use = (String)aJValue.get(PARAMETER_VALUE_USE);
					String display = (String)aJValue.get(PARAMETER_VALUE_DISPLAY);
					if ("memberUniqueName".equals(dt)) {
						HierarchicalParmValueItem hierItem = new HierarchicalParmValueItem(parameter);
						V5ParameterValueItem v =  hierItem.getValue();
						v.setInternalValue(use);
						if (display != null)
							v.setDisplayValue(display);
						item = hierItem;
					} else {
						V5ParameterValueItem valueItem = new V5ParameterValueItem(parameter);
						valueItem.setInternalValue(use);
						if (display != null)
							valueItem.setDisplayValue(display);
						item = valueItem;
					}
				}
				parameterValues.add(item);
			}
			// Values are applied through the planning environment only after the whole list for
			// this parameter has been added.
			parameter.setExternalValues(planEnv);
		}
	}
	
	/**
	 * Adds the same used-parameter JSON as serializeUsedParameterValueToXML, placed as text of a
	 * "property" element under a new queryFeedbackResult element; nothing is added when no bound,
	 * resolved parameter exists.
	 */
	public static void appendUsedParameterValueToResponse(Element responseElement, RequestEnvironment reqEnv) {
		Map<String,Parameter> usedResolvedParams = getUsedResolvedParams(reqEnv);
		if (usedResolvedParams == null)
			return;
		Element queryFeedbackResultElem = responseElement.addElement("queryFeedbackResult");
		Element propertyElem = queryFeedbackResultElem.addElement("property");
		propertyElem.addAttribute("name", "usedParameterValue");
		JSONObject jParams = getJSONUsedResolvedParams(usedResolvedParams,reqEnv);
		propertyElem.addText(jParams.toString());
	}
}

package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.v5.utils.SimpleSaxParser;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Map from parameter name to Parameter. Master-detail link parameters of a detail query are
 * renamed by getParameterName with a "$" and the query name, so one source name can appear under
 * several keys.
 */
public class Parameters extends HashMap<String, Parameter> implements IXQEPersist
{   
   
	public static final long serialVersionUID = 1L;
	private static final String PARAMETERS_ELEMENT = "parameters";
   public static final int TRACE_QUERY_PLANNING           = 1 << 0;

   public static final String XSI_TYPE_ATTRIBUTE = "xsi:type";
   public static final String XSD_STRING_ATTRIBUTE_VALUE = "xsd:string";
   public static final String SOAP_ENC_ARRAY_ATTRIBUTE_VALUE = "SOAP-ENC:Array";
   public static final String SOAP_ENC_ARRAY_TYPE_ATTRIBUTE = "SOAP-ENC:arrayType";
   public static final String STRING_NAME = "name";
   
  
   /**
    * Sorts by order index first, then by name when the indexes are equal, so the serialized order
    * is the same from run to run even though the map itself is a HashMap.
    */
   private class OrderComparator implements Comparator<Parameter>
   {
      public int compare(Parameter p1, Parameter p2) 
      {
          int idx1 = p1.getOrderIndex();
          int idx2 = p2.getOrderIndex();
          
          if (idx1 == idx2)
          {
        	  return p1.getName().compareTo(p2.getName());
          }

          // signum keeps the result in the range -1..1. The subtraction can overflow for index
          // values of opposite sign that lie far apart, which would invert the order.
          return Integer.signum(idx1 - idx2);
      }
   }

   /**
    * Construct the parameters map for the plain report or the master report in a master / detail scenario.
    * @param parametersElem - dom4j element containing the parameters.
    * @param planEnv - planning environment for doing lookups e.g. MetaProvider
    * @return true if successful parsing of the parameters, false otherwise.
    */
   public boolean prepare(Element parametersElem, PlanningEnvironment planEnv)
   {
      boolean bRet = true;
      // The first pass creates or parses every parameter. The second pass runs only if all of them
      // parsed, so external values are never set on a partly parsed set.
      List<Element> items  = parametersElem.elements();
      
      for (Element paramElem : items )
      {
    	 
         Element propElem = paramElem.element(STRING_NAME);
         // Every item must have a "name" child element, otherwise this line throws a
         // NullPointerException. Surrounding whitespace is dropped, so " p1 " and "p1" refer to
         // the same entry.
         String name = propElem.getText().trim();
         Parameter parameter = this.get(name);
         
         // we have not created the master parameter yet with the parser, create it.
         if (null == parameter)
         {
            parameter = new Parameter();
            this.put(name, parameter);         
         }         
         // The parent element is the same for every item. Its name decides whether each parameter
         // is tagged with a detail query name or marked as a master-detail link.
         Element parent = parametersElem.getParent();
         
         if (parent.getName().equals("detailQuery"))
         {
            String queryName = parent.attributeValue("queryName");
            parameter.setQueryName(queryName);
         }
         else if (parent.getName().equals("testParameters"))
         {
        	 // We create master-detail parameters for test parameters
        	 parameter.setMasterDetailLinkParameter(true);
         }
         // The && short-circuits: once one parse has failed, the later items are still added to
         // the map but are never parsed.
         bRet = bRet && parameter.parse(paramElem);
      }
      
      if (bRet)
      {
          for (Element paramElem : items)
          {
             Element propElem = paramElem.element(STRING_NAME);
             String name = propElem.getText().trim();
             // This cannot be null here, because the first pass put an entry under every trimmed
             // name.
             Parameter parameter = this.get(name);
             // External values are only set for parameters whose data type is already known.
             if (planEnv != null && parameter.getDataType() != null)
             {
                parameter.setExternalValues(planEnv);
             }
          }
      }
      return bRet;
   }
   
   /**
    * As prepare, for parameters given as JSON text: an array of items
    * {"name": .., "value": [..]}, or an object holding that array under "parameters" (the form
    * appendUnresolvedParametersResponseJSON writes).
    * @param json - the parameters.
    * @param planEnv - planning environment for doing lookups e.g. MetaProvider
    * @return true if successful parsing of the parameters, false otherwise (also for text that
    * is not such JSON).
    */
   public boolean prepareJSON(String json, PlanningEnvironment planEnv)
   {
      JSONArray items;
      try
      {
         String text = json.trim();
         items = text.startsWith("[") ? JSONArray.parse(text)
            : (JSONArray) JSONObject.parse(text).get(PARAMETERS_ELEMENT);
      }
      catch (Exception e)
      {
         return false;
      }
      if (items == null)
      {
         return false;
      }
      boolean bRet = true;
      List<Parameter> prepared = new ArrayList<Parameter>();
      for (Object o : items)
      {
         JSONObject item = (JSONObject) o;
         String name = ((String) item.get(STRING_NAME)).trim();
         Parameter parameter = this.get(name);
         if (null == parameter)
         {
            parameter = new Parameter();
            this.put(name, parameter);
         }
         prepared.add(parameter);
         bRet = bRet && parameter.parseJSON(item);
      }
      if (bRet && planEnv != null)
      {
         for (Parameter parameter : prepared)
         {
            if (parameter.getDataType() != null)
            {
               parameter.setExternalValues(planEnv);
            }
         }
      }
      return bRet;
   }

   /**
    * Add a parameter to the map.
    * @param parameterName
    * @param parameterValue
    */
   public void addParameter(String parameterName, Parameter parameterValue)
   {      
      this.put(parameterName, parameterValue);
   }
   
   /**
    * Remove a parameter from the map.
    * @param parameterName
    */
   public void removeParameter(String parameterName)
   {
      this.remove(parameterName);
   }

   /**
    * Is there an unresolved parameter in the map.
    */
   public boolean hasUnresolvedParameters()
   {
      boolean bRet = false;
      for (Parameter parameter : this.values())
      {
         // Master-detail link parameters are filled in from the master report's values, so they
         // never count as unresolved here.
         if (!parameter.isResolved() && ! parameter.isMasterDetailLinkParameter())
         {
            bRet = true;
            break;
         }
      }
      return bRet;
   }   

   /**
   * Are there any unresolved query parameters in the map.
   */
   public boolean hasUnresolvedQueryParameters()
   {
      boolean bRet = false;
      for (Parameter parameter : this.values())
      {
         if (!parameter.isResolved() && !parameter.isMasterDetailLinkParameter() && !parameter.isDataSourceParameter())
         {
            bRet = true;
            break;
         }
      }
      return bRet;
   }   
   
   /**
   * Are there any unresolved data source parameters in the map.
   */
   public boolean hasUnresolvedDatasourceParameters()
   {
      boolean bRet = false;
      for (Parameter parameter : this.values())
      {
         if (!parameter.isResolved() && !parameter.isMasterDetailLinkParameter() && parameter.isDataSourceParameter())
         {
            bRet = true;
            break;
         }
      }
      return bRet;
   }
   
   public Parameters getNonMasterDetailParameters()
   {
	   Parameters nonMasterDetailParameters = new Parameters();
	   Set<Entry<String,Parameter>> parameters = this.entrySet();
	   for (Entry<String,Parameter> entry : parameters)
	   {
		   Parameter parameter = entry.getValue();
		   if (!parameter.isMasterDetailLinkParameter())
		   {
			   String name = entry.getKey();
			   nonMasterDetailParameters.put(name, parameter);
		   }
	   }
	   return nonMasterDetailParameters;
   }
   
   /**
    * Get all the unresolved parameters.
    */
   public Parameters getUnresolvedParameters()
   {
      Parameters unresolvedParameters = new Parameters();
      Set<Entry<String,Parameter>> parameters = this.entrySet();
      // This is computed once before the loop. While any unresolved data source parameter exists,
      // ordinary unresolved parameters are held back, so data source parameters get resolved
      // first.
      boolean hasDatasourceParameters = hasUnresolvedDatasourceParameters();
      for (Entry<String,Parameter> entry : parameters)
      {
         Parameter parameter = entry.getValue();
         // If unresolved data source parameters exist, only those are returned.
         if (!parameter.isResolved() && 
             !parameter.isMasterDetailLinkParameter() &&
             (!hasDatasourceParameters ||
               parameter.isDataSourceParameter())) 
         {
            String name = entry.getKey();
            unresolvedParameters.put(name, parameter);
         }
      }
      return unresolvedParameters;
   }


   

   /**
    * Get all the parameters for a chosen set of queries
    */

   public Parameters getUnresolvedParameters(Set<String> queries)
   {
	   Parameters unresolvedParameters = new Parameters();

	   Set<Entry<String,Parameter>> parameters = this.entrySet();
	   for (Entry<String,Parameter> entry : parameters)
	   {
		   Parameter parameter = entry.getValue();
		   if (queries.contains(parameter.getQueryName()))
		   {
			   String name = entry.getKey();
			   unresolvedParameters.put(name, parameter);
		   }

	   }
	   return unresolvedParameters;		
   }

   /**
    * Is the parameter already in the parameters map, and resolved?
    * @param parameterName
    */
   public boolean isResolvedParameter(String parameterName)
   {
      boolean bRet = false;
      Parameter parameter = this.get(parameterName);
      
      if (null == parameter)
      {
         bRet = false;         
      }
      else 
      {
         bRet = parameter.isResolved();         
      }
      return bRet;
   }   
   
   public Parameter getParameter(String parameterName)
   {
      return this.get(parameterName);
   }   

   /**
    * The parameter of that name if it belongs to that (detail) query, null otherwise.
    */
   public Parameter getParameter(String parameterName, String queryName)
   {
      Parameter parameter = this.get(parameterName);
      if (parameter != null && queryName != null && queryName.equals(parameter.getQueryName()))
      {
         return parameter;
      }
      return null;
   }

   /**
    * Removes the master detail link parameters (their values come from a master report).
    */
   public void clearMasterDetailParameters()
   {
      values().removeIf(Parameter::isMasterDetailLinkParameter);
   }
   
   /**
    * Get all the parameters whose name matches a name.
    * @param parameterName
    */
   public Parameters getParameters(String parameterName)
   {
      Parameters parameters = new Parameters();
      Set<Entry<String,Parameter>> parameterSet = this.entrySet();
      for (Entry<String,Parameter> entry : parameterSet)
      {
         Parameter parameter = entry.getValue();
         String name = entry.getKey();
         // Data source parameters also match by suffix, so "x" selects both "x" and a data source
         // key like "ds.x". Ordinary parameters must match exactly.
         if (name.equals(parameterName) || (parameter.isDataSourceParameter() && name.endsWith(parameterName)))
         {
            parameters.put(name, parameter);
         }
      }
      return parameters;
   }   
   

   /**
    * Return true if there is any resolved parameter. 
    */
   public boolean hasParameters()
   {
      boolean bRet = false;
      for (Parameter parameter : this.values())
      {
         if (parameter.isResolved())
         {
            bRet = true;
            break;
         }
      }
      return bRet;
   }
   
   /**
    * Return false if any master detail parameter is unresolved, true otherwise.
    */
   public boolean hasUnresolvedMasterDetailParameters()
   {
      for (Parameter parameter : this.values())
      {
         if (parameter.isMasterDetailLinkParameter() && !parameter.isResolved())
         {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Return true if there are any master detail context parameters.
    */
   public boolean hasMasterDetailParameter()
   {
      for (Parameter parameter : this.values())
      {
         if (parameter.isMasterDetailLinkParameter())
         {
            return true;
         }
      }      
      return false;
   }
   
   /**
    * Create the request parameter element.
    */
   public static Element createParametersElement()
   {
      Element parametersElem = DocumentHelper.createElement(PARAMETERS_ELEMENT);
      parametersElem.addNamespace("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
      parametersElem.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
      parametersElem.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
      parametersElem.addNamespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");
      parametersElem.addAttribute(XSI_TYPE_ATTRIBUTE, SOAP_ENC_ARRAY_ATTRIBUTE_VALUE);
      return parametersElem;
   }
   
   /**
    * Append the parameters string to the given buffer.
    */
   public void createParametersString(StringBuilder parameters)
   {
      createParametersString(parameters, false);
   }

   /**
    * Append the parameters string to the given buffer; with includeInfo, resolved parameters are
    * written as parameter values (with their current values).
    */
   private void createParametersString(StringBuilder parameters, boolean includeInfo)
   {
      // The declared array size is the whole map size, so every entry is written below. An empty
      // map yields "bus:baseParameter[0]" with no items.
      parameters.append("<" + Parameters.PARAMETERS_ELEMENT + " " + Parameters.SOAP_ENC_ARRAY_TYPE_ATTRIBUTE + "=" + "\""+"bus:baseParameter["+size()+"]"+"\"");
      parameters.append(" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\"");
      parameters.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      parameters.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      parameters.append(" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"");
      parameters.append(" " + Parameters.XSI_TYPE_ATTRIBUTE + "=" + "\""+Parameters.SOAP_ENC_ARRAY_ATTRIBUTE_VALUE+"\">");
      List <Parameter> sortedParameters = new ArrayList<>(values());
      Collections.sort(sortedParameters, new OrderComparator());
      for (Parameter parameter : sortedParameters)
      {
         parameter.appendItemString(parameters, includeInfo && parameter.isResolved());
      }
      parameters.append("</" + Parameters.PARAMETERS_ELEMENT + ">");      
   }
   
   /**
    * Set the array size of the parameter array element.
    * @param parametersElem
    * @param size
    */
   public static void setParametersArraySize(Element parametersElem, int size)
   {
      StringBuffer buff = new StringBuffer(); 
	  buff.append("bus:baseParameter["); 
	  buff.append(size); 
	  buff.append("]"); 
      // This looks up the local name "arrayType". If no such attribute is present, a prefixed
      // "SOAP-ENC:arrayType" is added instead.
      Attribute attr = parametersElem.attribute("arrayType");
      if (null == attr)
      {
         parametersElem.addAttribute("SOAP-ENC:arrayType", buff.toString());
      }
      else 
      {
         attr.setValue(buff.toString());
      }
   }
   
   /**
    * Get a parameter name. A master-detail link parameter of a detail query gets the query name
    * as suffix, so each detail query keeps its own copy, e.g. "p" in query "Q$0" gives "p$Q$0".
    */
   public String getParameterName(String promptName, String queryName, boolean isMasterDetail, PlanningEnvironment environment)
   {
      if (isMasterDetail && queryName != null && queryName.length() > 0)
      {
         return promptName + "$" + queryName;
      }
      return promptName;
   }

   /**
    * Return the parameter names as a string.
    */
   public String asString() 
   {  
      StringBuffer string = new StringBuffer();
      for (String parameterName : this.keySet())
      {
         if (string.length() > 0)
         {
            string.append(", ");
         }
         Parameter parameter = this.getParameter(parameterName);
         // The output lists each parameter's own name, not the map key. Order follows HashMap
         // iteration and is not stable.
         string.append(parameter.getParameterName());
      }     
      return string.toString();
   }
   
   public boolean hasParameterValueRequiredBeforePlanning(String queryName)
   {
	   Parameter parameter;
	   boolean hasParameterRequireValue = false;
	   
	   for (Entry<String,Parameter> entry : this.entrySet()) {
		   parameter = entry.getValue();
		   if (parameter.isParameterValueRequiredBeforePlanning())
		   {
			   if (queryName.equals(parameter.getQueryName()))
				   {
					hasParameterRequireValue = true;
					break;
				   }
		   }
	   }
	   return hasParameterRequireValue;
   }

   public boolean hasParameterValueRequiredBeforePlanning()
   {
	   Parameter parameter;
	   boolean hasParameterRequireValue = false;
	   
	   for (Entry<String,Parameter> entry : this.entrySet()) {
		   parameter = entry.getValue();
		   if (parameter.isParameterValueRequiredBeforePlanning())
		   {
				   hasParameterRequireValue = true;
				   break;
		   }
	   }
	   return hasParameterRequireValue;
   }

   private static final String UTF_8 = "UTF-8";
   
   public Element generateDOMResponse(boolean includeInfo)
   {
      StringBuilder parametersBuffer = new StringBuilder("<response>");
      // An empty map yields just an empty <response/> root with no parameters child.
      if (this.size() > 0)
      {
         this.createParametersString(parametersBuffer, includeInfo);
      }
      parametersBuffer.append("</response>"); 
      SimpleSaxParser saxParser = new SimpleSaxParser();
      try
      {
         // UTF-8 is always present in the JVM, so this exception only satisfies the checked
         // signature.
         saxParser.parseStream(new ByteArrayInputStream(parametersBuffer.toString().getBytes(UTF_8)));
      }
      catch (UnsupportedEncodingException e)
      {
         throw new XQERuntimeException(e);
      }    
      Element responseElement = saxParser.getDocument().getRootElement();
      return responseElement;
   }
   
   /**
    * Adds the parameters, in order, to jResult as its "parameters" array; with includeInfo,
    * resolved parameters are written as parameter values.
    */
   public void appendUnresolvedParametersResponseJSON(boolean includeInfo, JSONObject jResult)
   {
      JSONArray jItems = new JSONArray();
      List <Parameter> sortedParameters = new ArrayList<>(values());
      Collections.sort(sortedParameters, new OrderComparator());
      for (Parameter parameter : sortedParameters)
      {
         parameter.appendItemJSON(jItems, includeInfo && parameter.isResolved());
      }
      jResult.put(PARAMETERS_ELEMENT, jItems);
   }

   /**
    * True when a parameter was given a value it could not take (wrong format or data type).
    */
   public boolean hasParameterWithBadValue()
   {
      for (Parameter parameter : this.values())
      {
         UnresolvedParameterException.ParameterErrorCodeEnum code = parameter.getErrorCode();
         if (code == UnresolvedParameterException.ParameterErrorCodeEnum.INVALID_FORMAT
            || code == UnresolvedParameterException.ParameterErrorCodeEnum.CONFLICTING_DATATYPES)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Gives the engine data type of a parameter data type name as Parameter.setDataTypeName
    * writes it (e.g. "xsdInt", "xsdDateTime", "memberUniqueName"); any other name, or none, is a
    * string.
    */
   public static IDataType getDataTypeByXSDName(String xsdName)
   {
      if (xsdName == null)
      {
         return DataTypeFactory.getStringType();
      }
      switch (xsdName)
      {
         case "xsdShort":
            return DataTypeFactory.getSmallintType();
         case "xsdInt":
         case "xsdInteger":
            return DataTypeFactory.getIntegerType();
         case "xsdLong":
            return DataTypeFactory.getLongType();
         case "xsdFloat":
            return DataTypeFactory.getFloatType();
         case "xsdDouble":
            return DataTypeFactory.getDoubleType();
         case "xsdDecimal":
            return DataTypeFactory.getDecimalType();
         case "xsdBoolean":
            return DataTypeFactory.getBooleanType();
         case "xsdDate":
            return DataTypeFactory.getDateType();
         case "xsdTime":
            return DataTypeFactory.getTimeType();
         case "xsdDateTime":
            return DataTypeFactory.getTimestampType();
         case "xsdDuration":
            return DataTypeFactory.getIntervalDayTimeType();
         case "xsdHexBinary":
            return DataTypeFactory.getVarBinaryType();
         case "memberUniqueName":
            return DataTypeFactory.getMemberUniqueNameType();
         case "hierarchyUniqueName":
            return DataTypeFactory.getHierarchyUniqueNameType();
         default:
            return DataTypeFactory.getStringType();
      }
   }

   /**
    * True when a parameter holds a null value.
    */
   public boolean containsParameterWithNullValue()
   {
      for (Parameter parameter : this.values())
      {
         if (parameter.getParameterValueItems().hasNullValue())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * True when a parameter's values are inverted (the values not to match).
    */
   public boolean containsParameterWithInvertedValue()
   {
      for (Parameter parameter : this.values())
      {
         if (parameter.getInvert())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * True when a parameter holds a null value or was explicitly given no value (nil).
    */
   public boolean containsParameterWithNullOrNilValue()
   {
      for (Parameter parameter : this.values())
      {
         ParameterValues values = parameter.getParameterValueItems();
         if (values.isValueExplicitlyNotSupplied() || values.hasNullValue())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Forgets, for every parameter, that its value is needed before planning.
    */
   public void clearParametersRequiredValuesBeforePlanning()
   {
      for (Parameter parameter : this.values())
      {
         parameter.setParameterValueRequiredBeforePlanning(false);
      }
   }

   /**
    * The names of the parameter items of a parameters element, trimmed, as prepare reads them.
    */
   public static List<String> getParameterNames(Element parametersElem)
   {
      List<String> names = new ArrayList<String>();
      List<Element> items = parametersElem.elements();
      for (Element paramElem : items)
      {
         Element propElem = paramElem.element(STRING_NAME);
         if (propElem != null)
         {
            names.add(propElem.getText().trim());
         }
      }
      return names;
   }

   /**
    * Restores the parameters written by createParametersString (a persisted plan): each item is
    * parsed as a request parameter; items without values become parameters without values. A null
    * element restores nothing.
    */
   public void capture(PlanningEnvironment env, Element parametersElem)
   {
      if (parametersElem == null)
      {
         return;
      }
      List<Element> items = parametersElem.elements();
      for (Element paramElem : items)
      {
         Element propElem = paramElem.element(STRING_NAME);
         if (propElem == null)
         {
            continue;
         }
         String name = propElem.getText().trim();
         Parameter parameter = this.get(name);
         if (null == parameter)
         {
            parameter = new Parameter(name);
            this.put(name, parameter);
         }
         if (paramElem.element(Parameter.VALUE_ELEMENT) != null)
         {
            parameter.parse(paramElem);
         }
      }
   }

   public boolean hasOptionalParameter()
   {
      boolean bRet = false;
      for (Parameter parameter : this.values())
      {
         if (parameter.getCapabilities().isOptional())
         {
            bRet = true;
            break;
         }
      }
      
      return bRet;
   }   

   /**
    * Writes each parameter under its key (the pname), since a detail query's key can differ
    * from the parameter's own name.
    */
   @Override
   public void persist(XQEPersistContext ctx, String optionalName)
   {
      if (ctx.beginElement(this, optionalName, -1))
      {
         for (Map.Entry<String, Parameter> entry : this.entrySet())
         {
            ctx.elementProperty(entry.getKey(), entry.getValue());
         }
         ctx.endElement();
      }
   }

   @Override
   public void restore(XQERestoreContext ctx, Element node)
   {
      List<Element> children = node.elements();
      for (Element child : children)
      {
         if (!child.getNamespace().getURI().isEmpty())
         {
            Parameter parameter = (Parameter) ctx.elementValue(child);
            String key = child.attributeValue(STRING_PNAME);
            if (parameter != null)
            {
               this.put(key != null ? key : parameter.getName(), parameter);
            }
         }
      }
   }

}

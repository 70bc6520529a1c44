package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.parser.JavaCharStream;
import com.norbevia.xqe.ast.macro.parser.MacroParser;
import com.norbevia.xqe.ast.macro.parser.MacroParserPool;
import com.norbevia.xqe.ast.macro.parser.MacroParserTokenManager;
import com.norbevia.xqe.ast.macro.parser.ParseException;
import com.norbevia.xqe.ast.macro.parser.SimpleNode;
import com.norbevia.xqe.ast.macro.parser.Token;
import com.norbevia.xqe.ast.macro.parser.TokenMgrError;
import com.norbevia.xqe.ast.util.BoundedStringReader;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5FilterExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class MacroExpander {
	public static final char POUND_CHAR = '#';
	public static final String PARSING_ERROR_MSG = "MacroException - a parsing error was encountered in the macro.";
	public static final String MX_MACRO_IMPORT = "macroImport";
	public static final String MX_MACRO_RESULT = "macroResult";
	private static Boolean xqeTracingEnabledForMX = null;
	
	//Keys for JSON map
	private static final String OWNER = "owner";
	private static final String MACRO = "macro";
	
	private HashMap<String,MFAbstractFunction> functions;
	private List<Parameter> localParameters;
	private String executionTrace;
	private MXNode mxTree = null; // remember the start node from the first expansion
	
	public MacroExpander() {
		registerFunctions();
		getXQETracingEnabledForMX() ;
	}
	
	/**
	 * Obtain whether the XQE configuration enables the advanced XQE logging within
	 * macro processing to be written to the XQE system log.
	 * @return true if the macro expansion logging is enabled, false otherwise.
	 */
	public static boolean getXQETracingEnabledForMX() {
		// Read once from configuration and cached for the life of the class; later configuration
		// changes are not seen.
		if (xqeTracingEnabledForMX == null) {
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().
				getConfiguration(ServiceEnumeration.XQE);
			xqeTracingEnabledForMX = configuration.getBooleanProperty("queryPlanning.includeMacroExpansionInXqeLogs.[@enabled]", false);
		}
		return xqeTracingEnabledForMX;
	}
	
	public String expand(Object owner, IPlanningEnvironment planEnv, String text) {
		RequestEnvironment reqEnv = (RequestEnvironment) planEnv.getRequestEnvironment();
		ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator((PlanningEnvironment)planEnv);
		return expand(owner, planEnv, pac, text, 5);
	}

	public String expandAgain(Object owner, IPlanningEnvironment planEnv) {
		RequestEnvironment reqEnv = (RequestEnvironment) planEnv.getRequestEnvironment();
		ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator((PlanningEnvironment)planEnv);
		return expand(owner, planEnv, pac, null, 5);
	}
	
	public String expandSQL(IXQEQueryNode owner, IPlanningEnvironment planEnv, String text) {
		RequestEnvironment reqEnv = (RequestEnvironment) planEnv.getRequestEnvironment();
		ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator((PlanningEnvironment)planEnv);
		return expand(owner, planEnv, pac, text, 4);
	}
	
	public String expand(Object owner, IPlanningEnvironment planEnv, ParameterAccessCoordinator pac, String text, int state) {
		IExecutionEnvironment execEnv = planEnv.getRequestEnvironment().getExecutionEnvironment();
		XDataContext dataContext = execEnv.pushDataContext();
		ExecutionEnvironment executionEnv = (ExecutionEnvironment)execEnv;
		if (executionEnv.getMetadataConnection() == null) {
			executionEnv.setMetdataConnection(planEnv.getMetadataConnection());
		}
		if (!planEnv.getRequestEnvironment().isGetParametersRequest() && planEnv.getRoot() != null && planEnv.getRoot().getType() == V5NodeTypeEnum.QUERYSET) {
			V5QuerySet querySet = (V5QuerySet) planEnv.getRoot();
			if (querySet != null) {
				String queryName = querySet.getQueryNameReferencedFromRetrieveDataset();
				dataContext.setQueryName(queryName);
			}
		}
		MacroContext macroContext = new MacroContext(pac, this, owner, planEnv);
		dataContext.setMacroContext(macroContext);
		macroContext.traceStart();
		
		// passed in locals populate this data context
		if (localParameters != null) {
			Iterator<Parameter> localParams = localParameters.iterator();
			while (localParams.hasNext()) {
				Parameter p = localParams.next();
				dataContext.setLocalParameter(p.getName(), p);
			}
		}
		
		try {
			// A null text means re-running the tree kept from the first expansion; mxTree must
			// already be set, so expandAgain is only valid after a successful expand and before
			// reset.
			if (text == null) {
				IValue evaluated = mxTree.execute(dataContext);
				if (evaluated instanceof StringValue) {
					text = ((StringValue)evaluated).getString();
				}
			} else {
				text = expand(planEnv, owner, dataContext, text, state);
			}
		} catch (MacroException m) {
			Throwable cause = m.getCause();
			String fullMessage = m.getMessage();
			String eol = "\n";
			if (cause instanceof ParseException) {
				ParseException pe = (ParseException)cause;
				fullMessage = fullMessage + eol + getParseMessageAndMarkedLocation(text, pe);
			}
			fullMessage = fullMessage + getMacroStackTrace(m);
			fullMessage = fullMessage + eol + "Text to expand:" + eol + text;
			// The wrapped exception is rebuilt with no cause, so callers see only the combined
			// message: parse location, macro stack and the text that failed.
			throw new MacroException(fullMessage, null);
		} catch (XQERuntimeException e) {
			// The XQERuntimeException is handled here to make sure the problem MX nodes do not get added to the v5QuerySet

			// If we are in a validateAll operation, we will see if we can just turn all MX nodes into "1 = 1" and move on 
			if ("validateAll".equals(planEnv.getRequestEnvironment().getOperationName()) && 
				owner instanceof V5FilterExpression &&
				(e.getMessageKey() == XQEMessageKeys.MSR_SplitRefNotFound || e.getMessageKey() == XQEMessageKeys.MSR_ParentSplitRefNotFound)) {
					// Every MXNode child of the filter is detached, not just the one that failed,
					// so none is left attached to the filter when the tautology is returned.
					for (IXQEQueryNode c : ((V5FilterExpression)owner).getChildren()) {
						if (c instanceof MXNode) {
							((V5FilterExpression)owner).detachChild(c); // this caught MX node kicked an error so cut it out of the tree
						}
					}
					return "1 = 1";
			}
			throw e;
		} finally {
			dataContext.setMacroContext(null);
			execEnv.popDataContext(dataContext);
			macroContext.release();
		}
		// Reached only when no exception escaped; a failed expansion leaves the previous execution
		// trace in place.
		setExecutionTrace(macroContext.traceEnd());
		return text;
	}

    protected void setExecutionTrace(String trace) {
    	executionTrace = trace;
    }
    
	public String getExecutionTrace() {
		return executionTrace;
	}
	
    private String getParseMessageAndMarkedLocation(String strToExpand, ParseException pe) {
        Token currentToken = pe.currentToken;
        int[][] expectedTokenSequences = pe.expectedTokenSequences;
        String[] tokenImage = pe.tokenImage;
        String eol = "\n";
        StringBuffer expected = new StringBuffer();
        int maxSize = 0;
        
        // Supress duplicate sequences from being added to the exception message.
        TreeSet<String> seenSequences = new TreeSet<String>();
        
        for (int i = 0; i < expectedTokenSequences.length; i++) {
          if (maxSize < expectedTokenSequences[i].length) {
            maxSize = expectedTokenSequences[i].length;
          }
          StringBuffer seq = new StringBuffer();
          for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        	  seq.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
          }
          // Token kind 0 is end of input; a sequence that does not end there is open-ended, shown
          // with "...".
          if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        	  seq.append("...");
          }
          String seqText = seq.toString();
          // Different expected paths can print identically; the set keeps each printed line once.
          if (!seenSequences.contains(seqText)) {
        	  seenSequences.add(seqText);
	          if (expected.length() > 0) {
	              expected.append(eol);
	          }
	          expected.append("    ");
	          expected.append(seqText);
          }
        }
        String retval = "Encountered:";
        Token tok = currentToken.next;
        // Shows up to as many tokens as the longest expected sequence, stopping at end of input.
        for (int i = 0; i < maxSize; i++) {
          if (i != 0) retval += " ";
          if (tok.kind == 0) {
            retval += tokenImage[0];
            break;
          }
          retval += " " + tokenImage[tok.kind];
          // Token images that are not quoted literals are followed by the actual text matched,
          // e.g. an identifier shows its name.
          if (!tokenImage[tok.kind].startsWith("\"")) {
        	  retval += " \"";
        	  retval += tok.image;
        	  retval += "\"";
          }
          tok = tok.next;
        }
        retval += " at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
        retval += "." + eol;
        if (expectedTokenSequences.length == 1) {
          retval += "Was expecting:" + eol;
        } else {
          retval += "Was expecting one of:" + eol;
        }
        retval += expected.toString();
        return retval;
    }
	
	private String getMacroStackTrace(MacroException me) {
		StringBuilder ret = new StringBuilder();
		StackTraceElement[] mstack = me.getMacroStackTrace();
		for (int k = 0; k < mstack.length; k++) {
			StackTraceElement se = mstack[k];
			ret.append("\n    at ").append(se.getClassName()).append(" ").append(se.getMethodName()).append(":").append(se.getLineNumber());
		}
		return ret.toString();
	}
	
	public String expand(IPlanningEnvironment planEnv, Object owner, XDataContext dataContext, String strToExpand, int state) {
		String text = expandExpression(planEnv, owner, dataContext, strToExpand, state);
		// Only text the expansion changed is cached; a macro-free string expands to itself and is
		// never stored.
		if (!strToExpand.equals(text)) {
			// The macro was non-trival, so add it to the request, environments list of
			// expanded macros, for later use. This enables the macro to resolve to the same
			// value in all future query calls for each "page" of the request.
			planEnv.getExecutionEnvironment().getRequestEnvironment().getResolvedMacros().put(makeKey(owner, strToExpand), text);
		}
		return text;
	}
	 
	 /**
	  * Creates a JSON string containing everything needed to uniquely identify a macro.
	  * This includes the macro itself, as well as it's owner.
	  * There can be multiple macros with the same name for different metadata objects.
	  * 
	  * The macroToExpand must be a String.
	  * The owner can be an IMetadata object (local query item/filter/etc) or it can be a object of type
	  * V5BoundMultiPartIdentifier (External query items/filters/ etc).
	  * 
	  * @param owner
	  * @param macroToExpand
	  */
	 private static String makeKey(Object owner, String macroToExpand) {
		JSONObject jKey = new JSONObject();
		if (owner != null) {
			IMetadata metadata = null;
			if (owner instanceof IMetadata) {
				metadata = (IMetadata)owner;   // We can get the metadata from whatever owner the macro is associated with
			} else if (owner instanceof V5BoundMultiPartIdentifier) {
				 metadata = ((V5BoundMultiPartIdentifier)owner).getMetadata();
			}

			// HACK - Sometimes it matters what "type" the metadata is.
			// For example,  IQuerySubject & IQueryItem translate to QueryItems that might have macros.
			// In these cases the QueryItem is the owner of the macro.
			// So we should treat this case same as if the IXQEQueryNode (which is the QueryItem), was the OWNER.
			if (metadata != null && !(metadata instanceof IQuerySubject) && !(metadata instanceof IQueryItem) 
					&& !(metadata instanceof IFilter) && !(metadata instanceof ICalculation)) { // Otherwise we ignore it
				metadata = null; 
			}
			
			if (metadata != null) { 
				jKey.put(OWNER, metadata.getID());
			}
		}
		// JSONObject is a map, so two keys built from equal owner and text give equal strings;
		// matchesWithResolvedMacro relies on this to find entries written by expand.
		jKey.put(MACRO, macroToExpand);
		return jKey.toString();
	 }
	
	private class TabJavaCharStream extends JavaCharStream {
		
		public TabJavaCharStream(Reader dstream) {
			super(dstream);
		}

		public void setTabStop(int v) {
			setTabSize(v);
		}
	}
	
    private String expandExpression(IPlanningEnvironment planEnv, Object owner, XDataContext dataContext, String strToExpand, int state) {
 	   // Records the input text on the owner node only when macro tracing is on in the XQE
 	   // configuration; MX_MACRO_RESULT holds the output at the end.
 	   if (getXQETracingEnabledForMX() && owner != null && owner instanceof IXQEQueryNode) {
	    	IXQEQueryNode qn = (IXQEQueryNode)owner;
	        qn.setPropertyValue(MX_MACRO_IMPORT, strToExpand);
 	   }    	
	    		
        String text = strToExpand;
        SimpleNode parsed = null;
        MacroParser parser = null;
        try {
              parser = MacroParserPool.getInstance().borrowParser();
        	  try {
                  // Currently, the JavaCharStream and MacroParserTokenManager are *not* reused when the MacroParser is reused.
            	  // They might have to be if performance with this part of the code becomes an issue.
        		  BoundedStringReader reader = new BoundedStringReader(text);
                  TabJavaCharStream jcstream = new TabJavaCharStream(reader);
                  // Tab width affects the column reported in parse errors, so markers point at the
                  // right place in text containing tabs.
                  jcstream.setTabStop(4); 
                  MacroParserTokenManager tknSource = new MacroParserTokenManager(jcstream);
    			  parser.ReInit(tknSource);
        		  // The lexer state picks the grammar entry: 5 for normal macro text, 4 for SQL
        		  // text; it is set after ReInit, which would otherwise reset it.
        		  parser.token_source.SwitchTo(state);
    			  parser.saveLexerState();
                  parsed = parser.Start();
        	  } finally {
        		  // The parser goes back to the pool even when parsing throws; the parsed tree is
        		  // used only after it is returned.
        		  MacroParserPool.getInstance().returnParser(parser);
        	  }
    	} catch (Exception | TokenMgrError e) {
    		//In a validateAll operation on a module data item, do not throw an exception, just return the string, so that the error message is not duplicated.
 		   	if ("validateAll".equals(planEnv.getRequestEnvironment().getOperationName())) {
 		   		if (owner instanceof IXQEQueryNode) {
 		   			// Walks up through nested data items (type 101003) until one carries a
 		   			// moduleLocation; only such module items swallow the parse error.
 		   			IXQEQueryNode dataItem = ((IXQEQueryNode)owner).getAncestorOfType(V5NodeTypeEnum.DATAITEM);
 		   			if (dataItem != null) {
 		   				// Check if have module parent for data item
 		   				String moduleLocation = (String)dataItem.getPropertyValue("moduleLocation");
 		   				while ((moduleLocation == null)) {
 		   					dataItem = dataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
 		   					if (dataItem != null) {
 			   					moduleLocation = (String)dataItem.getPropertyValue("moduleLocation");
 		   					} else {
 		   						break;
 		   					}
 		   				}
 		   				// If we have a module data item as an ancestor
 	   					if (moduleLocation != null) {
 	   						// Add response message for error
 	   						String diName = (String)dataItem.getPropertyValue("name");
 	   						IMessageKey.Param2 msgParam = XQEMessageKeys.MSR_ExpressionParsingError;
 	   						ResponseMessage msg = new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, msgParam, text, diName);
 	   						planEnv.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(msg, dataItem, planEnv.getRoot());
 		   					// The unexpanded text is returned and the error is posted once as a
 		   					// response message, so validateAll does not report the same parse
 		   					// failure twice.
 		   					return text;
 	   					}
 		   			}
 		   		}
 		   	}
 		   	// TokenMgrError is an Error, not an Exception, so it is rethrown as is; other failures
 		   	// are wrapped with PARSING_ERROR_MSG and later decorated by expand.
 		   	if (e instanceof TokenMgrError) {
 		   		throw (TokenMgrError)e;
 		   	} else {
 		   		throw new MacroException(PARSING_ERROR_MSG, e);
 		   	}
    	}
    	XQETrace trace = planEnv.getTrace();
    	boolean nodeChangeTracingEnabled = trace.isEnable(256);
    	// Trace level 256 is switched off while building and running the MX tree unless macro
    	// tracing is enabled, and switched back on afterwards.
    	if (!getXQETracingEnabledForMX() && nodeChangeTracingEnabled) {
    		trace.removeTraceLevel(256);
    	}
        MXEvaluatorVisitor evalVisitor = new MXEvaluatorVisitor(planEnv.getNodeFactory(), this);
        IXQEQueryNode exp = (IXQEQueryNode)parsed.jjtAccept(evalVisitor, owner);
        // Only the first tree built is kept; later expansions on this expander never replace it
        // until reset() clears it.
        if (mxTree == null) {
        	mxTree = (MXNode)exp;
        }
        IValue evaluated = ((MXNode)exp).execute(dataContext);
        if (evaluated instanceof StringValue) {
            text = ((StringValue)evaluated).getString();
        }
        if (owner instanceof IXQEQueryNode) {
        	IXQEQueryNode qn = (IXQEQueryNode)owner;
        	// The evaluated tree is detached from the owner so macro nodes do not stay in the
        	// query tree after the text has been computed.
        	qn.detachChild(exp);
        }
    	if (!getXQETracingEnabledForMX() && nodeChangeTracingEnabled) {
    		trace.addTraceLevel(256);
    	}
        if (getXQETracingEnabledForMX() && owner != null && owner instanceof IXQEQueryNode) {
        	IXQEQueryNode qn = (IXQEQueryNode)owner;
        	qn.setPropertyValue(MX_MACRO_RESULT, text);
        }
    	return text;
    }
	
	MFAbstractFunction getFunction(String fname) {
		// Lookup is case-insensitive because names are lower-cased both here and at registration;
		// a duplicate name replaces the earlier function.
		return functions.get(fname.toLowerCase());
	}

	private void registerFunction(MFAbstractFunction func) {
		if (functions == null) {
			functions = new HashMap<String,MFAbstractFunction>();
		}
		functions.put(func.getFunctionName().toLowerCase(), func);
	}
	
	private void registerFunctions() {
		registerFunction(new MFSingleQuote());
		registerFunction(new MFDoubleQuote());
		registerFunction(new MFArray());
		registerFunction(new MFJoin());
		registerFunction(new MFSquareBracket());
		registerFunction(new MFCommaSeparatedValues());
		registerFunction(new MFSort());
		registerFunction(new MFUnique());
		registerFunction(new MFSplit());
		registerFunction(new MFGrep());
		registerFunction(new MFSubstitute());
		registerFunction(new MFUrlEncode());
		registerFunction(new MFAddSeconds());
		registerFunction(new MFAddMinutes());
		registerFunction(new MFAddHours());
		registerFunction(new MFAddDays());
		registerFunction(new MFAddMonths());
		registerFunction(new MFAddYears());
		registerFunction(new MFFirstOfMonth());
		registerFunction(new MFLastOfMonth());
		registerFunction(new MFToUTC());
		registerFunction(new MFTimestampMask());
		registerFunction(new MFToLocal());
		registerFunction(new MFPrompt());
		registerFunction(new MFPromptMany());
		registerFunction(new MFCAMIDList());
		registerFunction(new MFCSVIdentityName());
		registerFunction(new MFCSVIdentityNameList());
		registerFunction(new MFCAMPassport());
		registerFunction(new MFCAMIDListForType());
		registerFunction(new MFGetConfigurationEntry());
		registerFunction(new MFToUpper());
		registerFunction(new MFToLower());
		registerFunction(new MFStrip());
		registerFunction(new MFLStrip());
		registerFunction(new MFRStrip());
		registerFunction(new MFQueryValue());
		registerFunction(new MFParamValue());
		registerFunction(new MFSubstr());
		registerFunction(new MFIndex());
		registerFunction(new MFRindex());
		registerFunction(new MFLength());
		registerFunction(new MFGetResourceString());
		registerFunction(new MFModelj());
	}


		
	public static final boolean isMacro(String text) {
		if (text != null) {
			String strCpy = text.trim();
			// Needs both ends to be '#' after trimming; a lone "#" also counts, since the first
			// and last character are the same.
			if (strCpy.length() > 0 && strCpy.charAt(0) == '#' && strCpy.charAt(strCpy.length()-1) == '#') {
				return true;
			}
		}
		return false;
	}
	

	public static final boolean containsPound(String text) {
        // Throws on null text, unlike isMacro.
        return (text.indexOf('#') != -1);
    }
	
	
	/**
	 * Returns a boolean indicating whether of not the expansion of any macros in the models resulted
	 * in a different value than what was expanded and cached earlier.  This check is to match what
	 * should have been cached earlier in this request.  This is done so that MX will return the same
	 * result for the same macro, in the multiple calls that are made for each "page" of the request.
	 * 
	 * @param resolvedMacros
	 * @param planEnv
	 */
	public static boolean macrosResolveToSameValues(TreeMap<String,String>resolvedMacros, IPlanningEnvironment planEnv) {
		// Empty or null input counts as matching; a key that fails to parse as JSON is skipped
		// rather than treated as a mismatch.
		if (planEnv != null && resolvedMacros != null && resolvedMacros.size() != 0) {
			// A fresh expander is used so each stored macro is re-expanded without reusing another
			// macro's kept tree.
			MacroExpander macroExpander = new MacroExpander();
			for (Map.Entry<String, String> entry : resolvedMacros.entrySet()) {
				String jsonKeyStr = entry.getKey();
				String strToExpand;
				Object owner;
				JSONObject jKey;
				try {
					jKey = JSONObject.parse(jsonKeyStr);
				} catch (IOException e) {
					continue;
				}
				strToExpand = (String)jKey.get(MACRO);
				owner = getOwner(planEnv.getMetadataConnection(), (String)jKey.get(OWNER));
				String storedValue = entry.getValue();
				// Re-expanding also writes the new value back into the request's resolved macros
				// under the same key when it differs from the text.
				String expandedString = macroExpander.expand(owner, planEnv, strToExpand);
				if (!expandedString.equals(storedValue)) {
				    	return false;
				}
			}
		}
		return true; // we have verified that each one matches
	}
	
	private static Object getOwner(IMetadataConnection metadataConnection, String ownerID) {
		if (metadataConnection != null && ownerID != null) {
		 return metadataConnection.bindMetadataReference(ownerID);
		} else {
			return null;
		}
	}

	/**
	 *  The parameters set on the MacroExpander in this method are set as local parameters
	 *  on the dataContext during expansion.
	 */
	public void setLocalParameters(List<Parameter> p) {
		// The list is copied, so later changes to the caller's list do not affect expansion; a
		// null argument throws.
		localParameters = new ArrayList<Parameter>();
		localParameters.addAll(p);
	}
	
	/**
	 * Verifies that the resolvedMacros map can be acccessed with the KEY that is the json object
	 * expressed in the way that it is in the resolvedMacros map.
	 *  
	 * @param resolvedMacros  - map of resolved macros
	 * @param owner - owner object of the macro
	 * @param macroToResolve - macro string
	 * @param valueToMatch - the resolved value that is being matched to
	 */
	public static boolean matchesWithResolvedMacro(TreeMap<String, String> resolvedMacros, Object owner, String macroToResolve, String valueToMatch) {
		String macroResult = resolvedMacros.get(makeKey(owner, macroToResolve)); 
		// An absent key gives false, the same as a value mismatch.
		return (macroResult != null) ? macroResult.equals(valueToMatch) : false;
	}
	
	public void reset() {
		mxTree = null;
		
	}
}

/*
 * Presents one function node from the model as an IFunctionNode. The constructor reads the
 * localized name, screen tip and syntax tip in the owning definition's effective locale, plus the
 * ID and canonical name, and stores them. The getters and getProperty then return these stored
 * strings without going back to the model. isGroup returns false, so MAFunctionResponseProcessor
 * labels these nodes "function", and their null child list makes them leaves when the response
 * tree is walked.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.fds.IFunctionDLL;
import com.norbevia.xqe.util.fds.IFunctionDefinition;
import com.norbevia.xqe.util.fds.IFunctionNode;
import com.norbevia.xqe.util.fds.IFunctionParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MAFunctionNode extends MAObjectBrowser implements IFunctionNode {

    static final String NAME = "name";

    public MAFunctionNode(MFWGateway pGW, MAQueryParser queryParser, IFunctionDefinition owner, MFWNodeHandle theFunction) {
        // The base browser receives all of the parser's working locales. The localized lookups
        // below use only the definition's single effective locale, turned into a language string
        // by LocaleConverter.
        super(pGW, queryParser.getWorkingLocales());
        this.pMFWMaGateway = pGW;
        this.functionDefinition = owner;
        this.pFunction = theFunction;
        Locale locale = this.functionDefinition.getEffectiveLocale();
        // Returned by getProperty for the key "type".
        this.litUnknown = "function";
        String language = LocaleConverter.toString(locale);
        this.name = getLocalizedProperty(this.pFunction, MODEL_RES.RID_name, language);
        this.tip = getLocalizedProperty(this.pFunction, MODEL_RES.RID_screenTip, language);
        // The ID resource is resolved by its name through the shared MFWModelRes instance each
        // time a node is built.
        short ridName = MFWModelRes.getInstance().getResourceID("ID");
        // The ID value is kept in the id field and returned by getId.
        this.id = this.getSimplePropertyValue(pFunction, ridName);
        this.syntax = getLocalizedProperty(this.pFunction, MODEL_RES.RID_syntaxTip, language);
        this.canonicalName = this.getSimplePropertyValue(pFunction, MODEL_RES.RID_canonicalName);
    }
    
    public IFunctionNode addAppFunction(String functId, String funcName, IFunctionNode node)
	{
		return null;
	}

	public IFunctionNode addAppGroup(String groupID, String groupName)
	{
		return null;
	}

	public String getCanonical() {
		return this.canonicalName;
	}

	public String getCanonicalExpression() {
		return this.canonicalExpression;
	}

	public ArrayList<IFunctionNode> getChildren()
	{
		return null;
	}

	public IFunctionDLL getDLL()
	{
		return null;
	}

	public String getFormatType()
	{
		return "";
	}

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public List<String> getParameterTypes()
	{
		return null;
	}

	public ArrayList<IFunctionParameter> getParameters()
	{
		return null;
	}

	/**
	 * Maps keys to stored values: "tip", "syntax", "type" (the word "function"), and either "name"
	 * or the empty string for the name. Any other key, such as "example", gives an empty string. A
	 * null key throws NullPointerException at the first equals.
	 */
	public String getProperty(String prop)
	{
		String result = null;
		if (prop.equals("tip"))
		{
			result = getTip();
		}
		else
		{
			if (prop.equals("syntax"))
			{
				result = getSyntax();
			}
			else
			{
				if (prop.equals("type"))
				{
					result = this.litUnknown;
				}
				else
				{
					if ((prop.equals(NAME)) || (prop.length() == 0))
					{
						result = getName();
					}
					else
					{
						result = "";
					}
				}
			}
		}
		return result;
	}

	/**
	 * Fixed at OK, which the response processor writes as the qosLevel value "OK".
	 */
	public FDSQoSLevelEnum getQoSLevel()
	{
		return FDSQoSLevelEnum.OK;
	}

	public FDSDataTypeEnum getReturnType()
	{
		return null;
	}

	public String getUsage()
	{
		return "";
	}

	public String getSyntax()
	{
		return this.syntax;
	}

	public String getTip()
	{
		return this.tip;
	}

	public FDSFunctionTypeEnum getType()
	{
		return null;
	}

	public boolean hasSameParameters(IFunctionNode node)
	{
		return false;
	}

	public boolean isGroup()
	{
		return false;
	}

	public boolean isMemberRelativeFunction()
	{
		return false;
	}

	public boolean isSupportedByModelDatasourceInterfaceID(String InterfaceID)
	{
		return false;
	}

	public boolean mayBeSupportedByAnotherModelDatasourceInterfaceID(String InterfaceID)
	{
		return false;
	}

	 public List<IFunctionDefinition.ParameterMismatch> matchParameters(List<FDSDataTypeEnum> parameterTypes)
	  {
	    return null;
	  }


	  private MFWGateway pMFWMaGateway;
	  private IFunctionDefinition functionDefinition;
	  private MFWNodeHandle pFunction;
	  private String id;
	  private String name;
	  private String tip;
	  private String syntax;
	  private String canonicalName;
	  private String canonicalExpression;
	  private String litUnknown;
}

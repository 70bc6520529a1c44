/*
 * Runs a ROLAP cube administration task that is described by a configuration element. execute
 * reads an operation name and a list of cube or cube group names from the items under the options'
 * "value" element. getOperationName maps the operation to a command name, and the two variant
 * operations add a Boolean flag. Everything then goes, with the request envelope, to
 * ROLAPCubeAdminCommandRequestUtility. The constants name the configured operations that
 * getOperationName and execute match by substring.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.exception.XQEException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ROLAPQSAdminTaskProvider extends com.norbevia.xqebifw.bibushandler.QSAdminTaskProvider{
    public static final String PROVIDER_TYPE = "ROLAP";
    public static final String EXCPETION_ELEMENT_NAME = "exception";
    public static final String COMMANDSTATUS_ELEMENT_NAME = "commandStatus";
    public static final String COMMAND_ELEMENT_NAME = "command";
    public static final String RESPONSE_ELEMENT_NAME = "response";    
    public static final String REFRESHCUBEDATACACHE_ELEMENT_NAME = "refreshROLAPCubeDataCache";
    public static final String REFRESHCUBEMEMBERCACHE_ELEMENT_NAME = "refreshROLAPCubeMemberCache";
    public static final String REFRESHCUBESECURITY_ELEMENT_NAME = "refreshROLAPCubeSecurity";
    public static final String RESTARTCUBES_ELEMENT_NAME = "restartROLAPCubes";
    public static final String STARTCUBES_ELEMENT_NAME = "startROLAPCubes";
    public static final String STOPCUBES_ELEMENT_NAME = "stopROLAPCubes";
    public static final String PAUSECUBES_ELEMENT_NAME = "pauseROLAPCubes";
    public static final String INCREMENTALLYLOADCUBES_ELEMENT_NAME = "incrementallyLoadROLAPCubes";
    public static final String TRANSACTIONID_ELEMENT_NAME = "transactionID";
    /**
     * "stopROLAPCubes" is a prefix of this name, so a substring test for the shorter constant also
     * matches this one; only this longer name adds the extra flag in execute.
     */
    public static final String STOPCUBESIMMEDIATELY_ELEMENT_NAME = "stopROLAPCubesImmediately";
    public static final String STARTCUBESANDSOURCECUBES_ELEMENT_NAME = "startROLAPCubesAndSourceCubes";
    public static final String CLEARCUBEWORKLOADLOG_ELEMENT_NAME = "clearROLAPCubeWorkloadLog";

    public ROLAPQSAdminTaskProvider(Element opts) {
        super(opts);
    }
    @Override
    public ResponseAdapter execute(BIBusEnvelope env) throws XQEException
    {
        ROLAPCubeAdminCommandRequestUtility.logRequestBody(env);
        
        //parsing the config file to get the ROLAP operation name and 
        //the array of cube/cube groups names
        String operationString = null;
        ArrayList<String> cubeNames = null;
        
        // Each child of the value element is one option item, and its xsi:type attribute decides
        // how it is read; items of other types are ignored, and if two items share a type, the
        // last one read wins.
        Element valueElement = this.options.element("value");
        Iterator iter = valueElement.elementIterator();
        while(iter.hasNext())
        {
            Element itemElement = (Element)iter.next();
            List attrList = itemElement.attributes();
            Attribute attr = null;
            for(int i=0; i< attrList.size(); i++){
                attr = (Attribute)attrList.get(i);
                if(attr.getQualifiedName().equals("xsi:type"))
                {
                    // The cm: and bus: prefixes are accepted alike for the same option type.
                    if(attr.getValue().equals("cm:genericOptionBoolean") || attr.getValue().equals("bus:genericOptionBoolean"))
                    {
                        operationString = getROLAPOperationName(itemElement);
                    }
                    else if(attr.getValue().equals("cm:genericOptionStringArray") || attr.getValue().equals("bus:genericOptionStringArray"))
                    {
                        cubeNames = getROLAPCubeNames(itemElement);
                    }
                }
            }
        }
        
        // The raw configured name is kept for the flag tests below, because mapping loses the
        // difference: "startROLAPCubes" and "startROLAPCubesAndSourceCubes" both become
        // startCubes.
        String operationName = this.getOperationName(operationString);
        
        //calculating the optional parameters. null when they are not required.
        Object params[] = null;
        // params stays null for every other operation; the two variants send one Boolean.TRUE
        // argument along with the mapped start or stop command.
        if(operationString.indexOf(ROLAPQSAdminTaskProvider.STARTCUBESANDSOURCECUBES_ELEMENT_NAME)>=0)
        {
            params = new Object[]{Boolean.TRUE};
        }
        if(operationString.indexOf(ROLAPQSAdminTaskProvider.STOPCUBESIMMEDIATELY_ELEMENT_NAME)>=0)
        {
            params = new Object[]{Boolean.TRUE};
        }
        
        //sending the command request to server        
        ResponseAdapter response = ROLAPCubeAdminCommandRequestUtility.executeRequest(env, operationName, cubeNames, params);

        return response;
    }
    
    /**
     * Returns the trimmed text of the item's first child named "name", or null when there is none.
     */
    private String getROLAPOperationName(Element item)
    {
        Iterator iter = item.elementIterator();
        Element ele = null;
        while(iter.hasNext())
        {
            ele = (Element)iter.next();
            if(ele.getName().equals("name"))
                return ele.getTextTrim();
        }
        return null;
    }
    
    /**
     * Collects the trimmed text of every child of the item's "value" element in document order; an
     * empty value element gives an empty list.
     */
    private ArrayList<String> getROLAPCubeNames(Element item)
    {
        ArrayList<String> cubeList = new ArrayList<String>();
        Element valueElement = item.element("value");
        
        Iterator iter = valueElement.elementIterator();
        Element ele = null;
        while (iter.hasNext())
        {
            ele = (Element)iter.next();
            cubeList.add(ele.getTextTrim());
        }
        return cubeList;
    }
    
    /**
     * Matches by substring, not equality, so the order of tests matters: "restartROLAPCubes"
     * contains "startROLAPCubes", so testing start first would send startCubes for a restart. Each
     * longer variant is likewise tested before its shorter prefix.
     */
    private String getOperationName(String opName){
        //TODO: throw an exception when the name is not found.
        if(opName.indexOf(ROLAPQSAdminTaskProvider.REFRESHCUBEDATACACHE_ELEMENT_NAME)>=0)
            return "refreshCubeDataCache";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.REFRESHCUBEMEMBERCACHE_ELEMENT_NAME)>=0)
            return "refreshCubeMemberCache";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.REFRESHCUBESECURITY_ELEMENT_NAME)>=0)
            return "refreshCubeSecurity";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.RESTARTCUBES_ELEMENT_NAME)>=0)
            return "restartCubes";             
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.STARTCUBESANDSOURCECUBES_ELEMENT_NAME)>=0)
            return "startCubes";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.STARTCUBES_ELEMENT_NAME)>=0)
            return "startCubes";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.STOPCUBESIMMEDIATELY_ELEMENT_NAME)>=0)
            return "stopCubes";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.STOPCUBES_ELEMENT_NAME)>=0)
            return "stopCubes";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.PAUSECUBES_ELEMENT_NAME)>=0)
            return "pauseCubes";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.INCREMENTALLYLOADCUBES_ELEMENT_NAME)>=0)
            return "incrementallyLoadCubes";
        else if(opName.indexOf(ROLAPQSAdminTaskProvider.CLEARCUBEWORKLOADLOG_ELEMENT_NAME)>=0)
            return "clearCubeWorkloadLog";
        
        // A name that matches none of the constants is passed through unchanged as the command
        // name.
        return opName;
    }

}

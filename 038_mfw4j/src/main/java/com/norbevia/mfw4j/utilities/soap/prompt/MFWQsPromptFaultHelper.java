package com.norbevia.mfw4j.utilities.soap.prompt;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Mobile Report DOM Helper for Prompts
 * <p>
 * Encapsulates the (source) data found in the  &lt;parameters&gt; element of a Mobile Report prompt response.
 * This data represents the prompt that needs to be displayed on the client device to obtain user input to those prompt values.
 * <p>
 * This class harvests the &lt;item&gt; children of the &lt;parameters&gt; element (and offers methods to access that data).
 * <p>
 * The result can be converted to RCI's parameter value format by MFWRCIParameterHelper.
 * Corresponds to Mobile Report's fault->parameters element.
 */

public final class MFWQsPromptFaultHelper {

    /**
     * Empties the list but keeps it, so getParameters returns an empty list rather than null
     * afterwards; a later doTake appends to it.
     */
    void destroy() {
        if (null != m_parameters)
            m_parameters.clear();
    }

    /**
     * Does the actual work of filling this object from the given (XML-data) Node.
     * The Node is either the &lt;parameters&gt; Node itself or a Node that has the &lt;parameters&gt; Node
     * at some level underneath it.
     */
    public void doTake(Element domResponse) {
        Element parametersElem = null;

        if (null == domResponse) {
            return;
        }

        // if the incoming is already parsed then this elem will be the parameters node, if it isnt
        // then search for it.
        parametersElem = domResponse;
        // The name test only matches the local name, so a prefixed parameters element is taken as
        // is; anything else is searched for by local name, ignoring namespaces.
        if (!"parameters".equals(parametersElem.getName())) {
            // look for a parameters element among the children first, then deeper down
            parametersElem = (Element) parametersElem.selectSingleNode("*[local-name()='parameters']|*//*[local-name()='parameters']");
            // No parameters element anywhere below leaves this object unchanged and m_parameters
            // possibly still null.
            if (null == parametersElem) {
                return;
            }
        }

        // Get all *immediate* 'item' nodes for a parameters node.
        // Sub-sub 'item' nodes are stored in the MFWQsParameterHelper item.
        List listChildren = parametersElem.selectNodes("item");

        // Each call appends to the existing list, so calling doTake twice without destroy yields
        // duplicate parameters.
        for (int idx = 0; idx < listChildren.size(); idx++) {
            MFWQsParameterHelper pNewParam;
            Element nodeCurrent;

            // The parameter is added to the list before it is filled, so a throw in its doTake
            // leaves a partly filled entry behind.
            pNewParam = createParameter();
            nodeCurrent = (Element) listChildren.get(idx);


            pNewParam.doTake(nodeCurrent);
        }
    }

    /**
     * Creates a new MFWQsParameterHelper child of this object.
     */
    MFWQsParameterHelper createParameter() {
        MFWQsParameterHelper pParameter = new MFWQsParameterHelper();

        // The list is created lazily, so it stays null until the first parameter; callers must
        // handle both null and empty.
        if (null == m_parameters) {
            m_parameters = new ArrayList<MFWQsParameterHelper>();
        }
        m_parameters.add(pParameter);

        return pParameter;
    }

    /**
     * Enables reading the (sub-)parameters of this MFWQsPromptFaultHelper element.
     * Returns null if no parameter has been created yet.
     */
    List<MFWQsParameterHelper> getParameters() {
        // Returns the live list, not a copy; changes by the caller show up here.
        return m_parameters;
    }

    /**
     * For preserving the list of (sub-)parameters of this MFWQsPromptFaultHelper element
     * ArrayList of MFWQsParameterHelper
     */
    private ArrayList<MFWQsParameterHelper> m_parameters;
}

/*
 * Loads a report specification and wraps it as a report module, reusing a module already
 * registered for the same id pair and passport. On a miss it fetches the specification by the
 * storeID in importUseSpec from the request's report service and parses it with a pooled SAX
 * reader. It then picks out the root's expressionLocale attribute and its modelPath, reportName
 * and queries children. The new module is filled in and added to the module manager, so a later
 * call with the same key returns it from the cache.
 */
package com.norbevia.xqemoser.report;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqemoser.IMoserModule;
import com.norbevia.xqemoser.ModuleIdPair;
import com.norbevia.xqemoser.MoserEnv;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleManager;
import com.norbevia.xqemoser.ReportService;
import com.norbevia.xqemoser.ReportServiceResponse;
import com.ibm.json.java.JSONObject;

import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public final class MoserReportUtil
{
    public static IMoserModule loadReport(MoserMetadataConnection mc, MoserModuleManager mm, ModuleIdPair idPair, 
        String userPassport, Map<String, String> cookiesToMoser, JSONObject importUseSpec, MoserEnv env)
    {
        IMoserModule rtModule = mm.getExistModuleWrapper(idPair, userPassport);
        if (rtModule != null)
            return rtModule;

        RequestEnvironment reqEnv = (RequestEnvironment)env.getExecutionEnvironment().getRequestEnvironment();
        ReportService rs = reqEnv.getReportService();

        String sId = (String)importUseSpec.get("storeID");
        String modelPath = (String)importUseSpec.get("searchPath");

        ReportServiceResponse resp = rs.getSpecification(sId, null);
        // Kept as epoch milliseconds and turned into the module's Date once parsing succeeds.
        long lastModified = resp.getLastModified();
        String specification = resp.getSpecification();

        Document document = null;
        String modelPathOfReport = null;
        String modelTypeOfReport = null;
        String reportName = null;
        Element queries = null;
        String exprLocale = null;

        SAXReader xmlReader = null;
        try
        {
            // The reader is borrowed from a shared pool and must be handed back, which the finally
            // block does whether parsing succeeds or fails; errors from returning it are ignored.
            xmlReader = XQESAXReaderPool.getInstance().borrowReader();
            document = xmlReader.read(new InputSource(new StringReader(specification)));

            Element root = document.getRootElement();
            if (root == null)
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidReportSpec);

            Attribute lc = root.attribute("expressionLocale");
            if (lc != null)
                exprLocale = lc.getValue();

            List<Element> children = root.elements();
            // When a child name repeats, the later element overwrites what an earlier one set. The
            // type attribute on modelPath is optional, and the model type stays null when it is
            // absent.
            for (Element child : children)
            {
                String nodeName = child.getName();
                if ("modelPath".equals(nodeName))
                {
                    Attribute type = child.attribute("type");
                    if (type != null)
                        modelTypeOfReport = type.getValue();

                    modelPathOfReport = child.getText();
                }
                else if ("reportName".equals(nodeName))
                    reportName = child.getText();
                else if ("queries".equals(nodeName))
                    queries = child;
            }
        }
        catch (Exception e)
        {
            // Every failure inside the try block, including a parse error or the null-root check
            // above, ends up as this same invalid-spec error.
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidReportSpec);
        }
        finally
        {
            if (xmlReader != null)
            {
                try
                {
                    XQESAXReaderPool.getInstance().returnReader(xmlReader);
                }
                catch (Exception e)
                {
                }
            }
        }

        // A specification without a queries element or a modelPath is rejected. The queries
        // element is only checked for presence here; the module rereads it from the document when
        // its queries are requested.
        if (queries == null || modelPathOfReport == null)
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidReportSpec);
        }

        MoserModuleForReport newModule = new MoserModuleForReport(mc);

        if (reportName != null)
            newModule.identifier = reportName;
        if (exprLocale != null)
            newModule.expressionLocale = exprLocale;
        newModule.lastModifiedDate = new Date(lastModified);
        newModule.document = document;
        newModule.modelPath = modelPathOfReport;
        newModule.modelType = modelTypeOfReport;
        newModule.storeId = sId;
        // Registration happens only after every check has passed, so a rejected specification
        // leaves nothing in the cache.
        mm.addModule(idPair, userPassport, newModule);

        return newModule;
    }
}

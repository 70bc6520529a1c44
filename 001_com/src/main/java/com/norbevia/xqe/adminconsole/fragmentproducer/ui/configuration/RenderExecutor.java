/*
 * Produces the admin console fragment markup for a portal stage. execute stores the stage context,
 * builds WebParameters from it, then doRequest runs transform and reply. transform renders the
 * admin page with HTMLAdminTranslator in the product locale, merges that HTML into the
 * admin_console.html template and resolves its resource strings, leaving the text in msResults.
 * reply wraps that text in a Markup and adds it to the context's fragment. A failure along the way
 * is logged and turned into an HTML error message sent through the same reply path, or into a
 * PipelineException if that also fails.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.StaxBurner;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.jest.TemplatePage;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamException;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.StageRequestContext;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.StringResources;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.UITemplatesUtility;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.WebKit;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.WebParameters;

public class RenderExecutor
{

    private static final String EMPTY_STRING = "";
    private StageContext mcontext;
    /**
     * Starts as a default instance, so generateErrorReply still has a locale source if
     * loadParameters fails before replacing it.
     */
    private WebParameters mwebParameters = new WebParameters();
    /**
     * Holds the markup that reply sends; it is overwritten by getAdminResult or by
     * generateErrorReply.
     */
    private String msResults = EMPTY_STRING;

    private static final String UNEXPECTED_EXCEPTION = "Unexpected Exception";

    /**
     * Error-level logger that records failures while loading parameters, transforming and
     * replying.
     */
    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    public WebParameters getWebParameters()
    {
        return mwebParameters;
    }

    public void setWebParameters(WebParameters webParameters)
    {
        mwebParameters = webParameters;
    }

    private void loadParameters() throws PipelineException
    {
        try
        {
            mwebParameters = new WebParameters(mcontext);

        }
        catch (Exception e)
        {
            errorLogger.log(e);
            // After this error reply is added, execute still goes on into doRequest with the
            // default WebParameters.
            generateErrorReply(UNEXPECTED_EXCEPTION, e);
        }
    }

    public void execute(StageContext context) throws PipelineException
    {
        mcontext = context;
        loadParameters();
        doRequest();
    }

    protected void doRequest() throws PipelineException
    {
        try
        {
            transform();

        }
        catch (Exception e)
        {
            errorLogger.log(e);
            generateErrorReply(UNEXPECTED_EXCEPTION, e);
            // Returning here skips reply, so only the error markup is added for this request.
            return;
        }

        try
        {

            reply();
        }
        catch (XMLStreamException e)
        {
            errorLogger.log(e);
            generateErrorReply(UNEXPECTED_EXCEPTION, e);
            return;
        }
    }

    protected void transform() throws XMLStreamException, PipelineException, IOException
    {
        getAdminResult();
    }

    protected void getAdminResult() throws XMLStreamException, PipelineException, IOException
    {

        RequestContext requestContext = new StageRequestContext(mcontext);

        WebKit webKit = mwebParameters.getWebKit();
        Locale productLocale = webKit.getProductLocale();
        HTMLAdminTranslator translator = new HTMLAdminTranslator(requestContext, productLocale);

        translator.translate();

        String htmlResult = translator.getStringResults();
        // replaceCommonsBasicScripts rewrites the translated HTML before it is placed into the
        // template's jest:content tag.
        htmlResult = UITemplatesUtility.replaceCommonsBasicScripts(webKit, new StringBuffer(htmlResult)).toString();

        String templateBaseDirectory = webKit.getTemplateBaseDirectory(null);
        TemplatePage tp = UITemplatesUtility.loadTemplatePage(templateBaseDirectory,
                "admin_console.html");
        tp.replaceTag("jest:content", "page", htmlResult);

        ResourceBundle rb = StringResources
                .getResourceBundle(StringResources.getGsResourceName(), productLocale);
        // Falls back to the English bundle when none is found for the product locale.
        if (rb == null)
        {
            rb = StringResources.getResourceBundle(StringResources.getGsResourceName(), new Locale("en"));
        }
        tp.addResourceBundle(rb);
        final boolean decorate = false;
        tp.replaceResourceStrings(decorate);

        msResults = tp.toString();
    }

    protected void reply() throws XMLStreamException, PipelineException
    {
        Fragment fragment = mcontext.getFragment();
        Markup markup = new Markup();
        markup.setMarkupString(msResults);
        fragment.addMarkup(markup);
    }

    protected void generateErrorReply(String message, Exception e) throws PipelineException
    {
        try
        {
            XMLRecorderStreamWriter writer = new XMLRecorderStreamWriter();
            Locale productLocale = mwebParameters.getProductLocale();
            StaxBurner burner = new HtmlBurner(writer, productLocale);

            // An exception such as a NullPointerException can carry a null message, so fixed
            // detail text is shown instead.
            if (e.getMessage() == null)
            {
                burner.errorMessage(message, "NullPointerException");
            }
            else
            {
                burner.errorMessage(message, e.getMessage());
            }
            XMLString xmlString = new XMLString(writer.toXMLStreamReader());
            msResults = xmlString.toString();

            // The rendered error is added to the fragment through the same reply used for normal
            // output.
            reply();
        }
        catch (Exception eBad)
        {
            // The thrown exception carries the caller's message and the original failure e, not
            // eBad.
            throw new PipelineException(message.toString(), e);
        }
    }

}

/*
 * Runs one render request for a fragment-producer stage. execute stores the stage context and
 * loads the web parameters from it; transform then builds the full HTML page into msResults, and
 * reply attaches it as markup to the context's fragment. mcontext, mwebParameters and msResults
 * carry state between these steps, so execute must run first. Any exception in a step is logged
 * and replaced by an HTML error message attached in its place. Only when building or attaching
 * that message also fails does a PipelineException leave the class.
 */
package com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.configuration;

import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.StaxBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.jest.TemplatePage;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.StageRequestContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.StringResources;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.UITemplatesUtility;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.WebKit;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.WebParameters;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamException;

public class RenderQSATExecutor {

	private StageContext mcontext;
	private WebParameters mwebParameters;
	/**
	 * This holds the output of getAdminResult or generateErrorReply, and reply attaches it.
	 */
	private String msResults;
	private static final String UNEXPECTED_EXCEPTION="Unexpected Exception";
	private static final String EMPTY_STRING = "";
	XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",LogLevel.ERROR);

	public RenderQSATExecutor() {
		// Setting a default here means mwebParameters is non-null before loading, which
		// generateErrorReply needs for the locale if loading fails.
		mwebParameters = new WebParameters();
		msResults = EMPTY_STRING;
	}

	/**
	 * Return the webParameters attribute of the RenderQSATExecutor object
	 * 
	 * @return The WebParameters value
	 */
	public WebParameters getWebParameters() {
		return mwebParameters;
	}

	/**
	 * Sets the webParameters attribute of the RenderQSATExecutor object
	 * 
	 * @param webParameters
	 *            The new WebParameters value
	 */
	public void setWebParameters(WebParameters webParameters) {
		mwebParameters = webParameters;
	}

	/**
	 * Loads the web parameters from the stage context
	 * 
	 * @exception PipelineException
	 */
	private void loadParameters() throws PipelineException {
		try {
			// After a load failure the error markup is added and execute still goes on to
			// doRequest.
			mwebParameters = new WebParameters(mcontext);
		} catch (Exception e) {
			errorLogger.log(e);
			generateErrorReply(UNEXPECTED_EXCEPTION, e);
		}

	}

	/**
	 * Executes the pipeline
	 * 
	 * @param context
	 *            The stage context
	 * @exception PipelineException
	 */
	public void execute(StageContext context) throws PipelineException {

		// The context must be stored before loadParameters and doRequest, because both read
		// mcontext.
		mcontext = context;
		
		loadParameters();

		doRequest();
	}


	/**
	 * Transforms the request and replies with the result
	 * 
	 * @exception PipelineException
	 */
	protected void doRequest() throws PipelineException {
		try {
			transform();
		} catch (Exception e) {
			errorLogger.log(e);
			generateErrorReply(UNEXPECTED_EXCEPTION, e);
			// Returning here skips reply, so the partly built page is not attached alongside the
			// error.
			return;

		}

		try {
			// reply has its own try block, so a failure while attaching the page is also turned
			// into an error reply.
			reply();
		} catch (Exception e) {
			errorLogger.log(e);
			generateErrorReply(UNEXPECTED_EXCEPTION, e);
			return;
		}
	}

	protected void transform() throws XMLStreamException, PipelineException,
			IOException {
		getAdminResult();
	}

	protected void getAdminResult() throws XMLStreamException, PipelineException,
			IOException {

		RequestContext requestContext = new StageRequestContext(mcontext);
		WebKit webKit = mwebParameters.getWebKit();

		Locale productLocale = webKit.getProductLocale();
		HTMLQSATTranslator translator = new HTMLQSATTranslator(requestContext,productLocale);
		translator.translate();
		
		String htmlResult = translator.getStringResults();
		
		// The generated HTML goes through the web kit's script replacement before it is embedded
		// in the template.
		htmlResult =  UITemplatesUtility.replaceCommonsBasicScripts(webKit,new StringBuffer(htmlResult)).toString();
		
		String templateBaseDirectory = webKit.getTemplateBaseDirectory("webcontent/fragments/qsat");
		TemplatePage tp = UITemplatesUtility.loadTemplatePage(templateBaseDirectory,"admin_console.html");
		// The rendered HTML is placed at the jest:content tag named "page" in admin_console.html,
		// which is loaded from the qsat fragment template directory.
		tp.replaceTag("jest:content", "page", htmlResult);
		ResourceBundle rb = StringResources.getResourceBundle(StringResources.getGsResourceName(), productLocale);
		if (rb == null)	{
			// When no bundle exists for the product locale, the English bundle is used instead.
			rb = StringResources.getResourceBundle(StringResources.getGsResourceName(), new Locale("en"));
		}
		tp.addResourceBundle(rb);
		boolean	decorate = false;
		tp.replaceResourceStrings(decorate);	
		// msResults now holds the whole page, including the template and the resolved resource
		// strings.
		msResults = tp.toString();
	}

	/**
	 * Adds the results as markup to the fragment
	 * 
	 * @exception XMLStreamException
	 * @exception PipelineException
	 */
	protected void reply() throws XMLStreamException, PipelineException {
		// The markup is added to the fragment held by the stage context.
		Fragment fragment = mcontext.getFragment();
		Markup markup = new Markup();
		markup.setMarkupString(msResults);
		fragment.addMarkup(markup);
	}

	/**
	 * Generates an error reply
	 * 
	 * @param message
	 *            The error message
	 * @param e
	 *            The exception that caused the error
	 * @exception PipelineException
	 */
	protected void generateErrorReply(String message, Exception e)
			throws PipelineException {
		try {
			XMLRecorderStreamWriter writer = new XMLRecorderStreamWriter();

			Locale productLocale = mwebParameters.getProductLocale();
			StaxBurner burner = new HtmlBurner(writer, productLocale);
			// When the exception has no message, the text "NullPointerException" is shown as the
			// detail.
			if (e.getMessage() == null) {
				burner.errorMessage(message, "NullPointerException");
			} else {
				burner.errorMessage(message, e.getMessage());
			}
			// The events recorded by the writer are turned into a string and then attached through
			// the normal reply path.
			XMLString xmlString = new XMLString(writer.toXMLStreamReader());
			msResults = xmlString.toString();
			reply();
		} catch (Exception eBad) {
			// The original exception e is wrapped, not eBad, so the first failure is the one
			// reported.
			throw new PipelineException(message.toString(), e);
		}

	}
}

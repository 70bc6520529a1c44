/*
 * Builds the QSAT admin page for one pipeline request and adds it to the request's fragment.
 * execute stores the stage context and loads WebParameters from it, then doRequest runs transform
 * and reply in that order. getAdminResult renders the QSAT HTML and inserts it into the "markup"
 * input template. It then resolves resource strings from a product-locale bundle, falling back to
 * English, and keeps the page in msResults for reply to add as Markup. Each failure is logged and
 * replaced by error markup through generateErrorReply, which throws PipelineException only if that
 * error reply itself fails.
 */
package com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.configuration;

import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.XMLString;
import com.norbevia.portal.xml.pipeline.PipelineException;
import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.StaxBurner;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.jest.TemplatePage;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.StringResources;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.UITemplatesUtility;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.WebKit;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.WebParameters;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;

public class RenderQSATExecutor {

	private StageContext mcontext;
	private WebParameters mwebParameters = new WebParameters();
	/**
	 * Page markup written by getAdminResult or generateErrorReply and read by reply; it stays
	 * empty until one of them runs.
	 */
	private String msResults = "";
	private static final String EMPTY_STRING = "";
	private static final String UNEXPECTED_EXCEPTION = "Unexpected Exception";
    XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
			"Exception", LogLevel.ERROR);

	public WebParameters getWebParameters() {
		return mwebParameters;
	}

	public void setWebParameters(WebParameters webParameters) {
		mwebParameters = webParameters;
	}

	/**
	 * If the constructor throws, error markup is added to the fragment and mwebParameters keeps
	 * its earlier value. execute still goes on to doRequest afterwards.
	 */
	private void loadParameters() throws PipelineException {
		try {
			mwebParameters = new WebParameters(mcontext);
		} catch (Exception e) {
			errorLogger.log(e);
			generateErrorReply(UNEXPECTED_EXCEPTION, e);
		}
	}

	/**
	 * This method must run first, because every protected method reads mcontext set here.
	 */
	public void execute(StageContext context) throws PipelineException {
		mcontext = context;

		loadParameters();
		doRequest();
	}

	protected void doRequest() throws PipelineException {
		try {
			transform();
		} catch (Exception e) {
			errorLogger.log(e);
			generateErrorReply(UNEXPECTED_EXCEPTION, e);
			// generateErrorReply has already called reply with the error markup, so returning here
			// keeps reply from running a second time.
			return;
		}
		try {
			reply();
		} catch (Exception e) {
			errorLogger.log(e);
			generateErrorReply(UNEXPECTED_EXCEPTION, e);
		}

	}

	protected void transform() throws XMLStreamException, PipelineException,
			IOException {
		getAdminResult();
	}

	protected void getAdminResult() throws XMLStreamException,
			PipelineException, IOException {
		WebKit webKit = mwebParameters.getWebKit();
		Locale productLocale = webKit.getProductLocale();

		HTMLQSATTranslator translator = new HTMLQSATTranslator(mcontext,
				productLocale);
		translator.translate();
		String htmlResult = translator.getStringResults();

		htmlResult = UITemplatesUtility.replaceCommonsBasicScripts(webKit,
				new StringBuilder(htmlResult)).toString();

		TemplatePage tp = new TemplatePage();
		// The "markup" input is the page template; it is read whole into a string before the tags
		// are replaced.
		Reader reader = mcontext.getInputAsReader("markup");
		StringWriter writer = new StringWriter();
		IOUtils.copy(reader, writer);
		tp.setPage(writer.toString());
		tp.replaceTag("jest:content", "page", htmlResult);

		ResourceBundle rb = StringResources.getResourceBundle(
				StringResources.getGsResourceName(), productLocale);
		// If no bundle exists for the product locale, the "en" bundle is used; if that is missing
		// too, null is passed on to addResourceBundle.
		if (rb == null) {
			rb = StringResources.getResourceBundle(
					StringResources.getGsResourceName(),
					LocaleConverter.strToLocale("en"));
		}
		tp.addResourceBundle(rb);
		boolean decorate = false;
		tp.replaceResourceStrings(decorate);
		msResults = tp.toString();
	}

	protected void reply() throws XMLStreamException, PipelineException {
		// The markup is appended rather than replaced, so every call adds one more Markup entry to
		// the fragment.
		Fragment fragment = mcontext.getFragment();
		Markup markup = new Markup();
		markup.setMarkupString(msResults);
		fragment.addMarkup(markup);
	}

	protected void generateErrorReply(String message, Exception e)
			throws PipelineException {
		try {
			XMLRecorderStreamWriter writer = new XMLRecorderStreamWriter();
			// If loadParameters failed, this reads the locale from the default WebParameters
			// created by the field initializer.
			Locale productLocale = mwebParameters.getProductLocale();
			StaxBurner burner = new HtmlBurner(writer, productLocale);
			// A null exception message is reported with the text "NullPointerException" in its
			// place.
			if (e.getMessage() == null) {
				burner.errorMessage(message, "NullPointerException");
			} else {
				burner.errorMessage(message, e.getMessage());
			}
			XMLString xmlString = new XMLString(writer.toXMLStreamReader());
			msResults = xmlString.toString();
			reply();
		} catch (Exception eBad) {
			throw new PipelineException(message.toString(), e);
		}
	}

	
}

/*
 * Renders the QSAT page as HTML. The constructor points an HtmlBurner at mxmlWriter, the writer
 * inherited from BaseTranslator. translate then draws one XqeQSATPage inside a span element into
 * that writer, and the caller reads the markup back with getStringResults.
 */
package com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.configuration;

import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen.translator.BaseTranslator;
import com.norbevia.xqebifw.adminconsole.qsat.fragmentproducer.ui.page.XqeQSATPage;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 *
 * 控制渲染QSAT
 */
public class HTMLQSATTranslator extends BaseTranslator {

	/**
	 * Row count passed to the page through setSize on every convert call.
	 */
	private static final int PAGE_SIZE = 100;

	protected HtmlBurner burner;
	protected final StageContext context;

	protected HTMLQSATTranslator(StageContext cntxt, Locale locale)
			throws XMLStreamException {
		super(locale);
		context = cntxt;
		// The burner must be built after super(locale), because it writes into the inherited
		// mxmlWriter.
		burner = new HtmlBurner(mxmlWriter, locale);
	}

	protected void convert() throws XMLStreamException {
		burner.elementStart("span");
		XqeQSATPage xqeQSATPage = new XqeQSATPage(context, "XqeQSATPage",
				"_THIS?action=display/THIS_");
		xqeQSATPage.setSize(PAGE_SIZE);
		xqeQSATPage.draw(burner);

		burner.elementEnd("span");
	}

	public void translate() throws XMLStreamException {
		convert();
	}

}

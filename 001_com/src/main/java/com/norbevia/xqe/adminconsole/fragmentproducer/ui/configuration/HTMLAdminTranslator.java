/*
 * Renders the secured access layer admin page as HTML. translate runs convert, which reads the
 * request's mode parameter, defaulting to display. It draws a SecuredAccessLayerPage through an
 * HtmlBurner inside a span element and keeps that page so its state parameters can be returned for
 * reloads.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.htmlgen.translator.BaseTranslator;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.page.SecuredAccessLayerPage;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import com.norbevia.xqebifw.adminconsole.fragmentproducer.ui.configuration.RequestContext;

public class HTMLAdminTranslator extends BaseTranslator
{

    protected final RequestContext context;
    protected HtmlBurner burner;
    private SecuredAccessLayerPage xqeSALPage = null;

    /**
     * Size set on the secured access layer page before it is drawn.
     */
    private static final int PAGE_SIZE = 100;

    protected HTMLAdminTranslator(RequestContext cntxt, Locale locale) throws XMLStreamException
    {
        super(locale);
        context = cntxt;
        // The burner writes into the mxmlWriter field inherited from BaseTranslator.
        burner = new HtmlBurner(mxmlWriter, locale);
    }

    protected void convert() throws XMLStreamException
    {
        String mode = context.getParameter("mode", "display");

        burner.elementStart("span");

        xqeSALPage = new SecuredAccessLayerPage(context, "XQE_ADMIN_UI_xqeSALTabTitleText",
                "_THIS?page=xqeSecuredAccessLayer/THIS_", mode);
        xqeSALPage.setSize(PAGE_SIZE);
        xqeSALPage.draw(burner);

        burner.elementEnd("span");
    }

    /**
     * Call only after translate or convert has run, since the page field stays null until then.
     */
    public String getReloadParameters()
    {
        String stateParameters = xqeSALPage.getStateParameters();

        return stateParameters;
    }

    @Override
    public void translate() throws XMLStreamException
    {

        convert();
    }

}

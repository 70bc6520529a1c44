/*
 * Renders the QSAT admin page as HTML. The constructor wraps the base class's writer in an
 * HtmlBurner, so everything drawn lands in the translator's results. translate calls convert,
 * which draws an XqeQSATPage of size 100 inside a span. RenderQSATExecutor then reads those
 * results back with getStringResults.
 */
package com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.configuration;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.translator.BaseTranslator;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.configuration.RequestContext;
import com.norbevia.xqe.adminconsole.qsat.fragmentproducer.ui.page.XqeQSATPage;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public class HTMLQSATTranslator extends BaseTranslator {

    protected HtmlBurner          burner;

    protected final RequestContext context;

    private final static int PAGE_SIZE = 100;
    
    protected HTMLQSATTranslator(RequestContext cntxt,Locale locale ) throws XMLStreamException
    {
        super(locale);
        context = cntxt;

        // The burner writes to the inherited mxmlWriter, which is why the base class can return
        // the drawn markup.
        burner = new HtmlBurner(mxmlWriter,locale);
    }

    protected void convert()throws XMLStreamException
	{		
		// The opening and closing span must bracket draw so the page output forms a single
		// element.
		burner.elementStart("span"); 
		XqeQSATPage xqeQSATPage = new XqeQSATPage(context,"XqeQSATPage","_THIS?action=display/THIS_");
		xqeQSATPage.setSize(PAGE_SIZE);			
		xqeQSATPage.draw(burner);           		
		
		burner.elementEnd("span");
	}
 

    @Override
    public void translate() throws XMLStreamException{
        convert();
    }

}

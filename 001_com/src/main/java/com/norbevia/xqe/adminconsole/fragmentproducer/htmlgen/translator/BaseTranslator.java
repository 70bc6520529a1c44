package com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.translator;

import com.norbevia.portal.xml.stream.XMLRecorderStreamWriter;
import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.StaxBurner;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * The BaseTranslator class is an abstract class for translating one XML format into another.
 * Each translator would extend this class. Each translator expects an XML stream and 
 * translates the tags into the target lanaguage of your choice.
 */
public abstract class BaseTranslator {

    protected XMLRecorderStreamWriter mxmlWriter = null;
    protected Locale mlocale;

    /***************************************************************************
     * Constructor.
     * @param       locale          The locale
     **************************************************************************/
    protected BaseTranslator(Locale locale) throws XMLStreamException {
        // This calls an overridable method from the constructor, so a subclass override runs
        // before the subclass's own fields are initialised.
        initialize(locale);
    }
    
   /***************************************************************************
     * initialize.
     * @param       locale          The locale
     **************************************************************************/
    protected void initialize(Locale locale) {
        mlocale = locale;
        // Each initialize call replaces the writer, which throws away anything recorded so far.
        initializeStreamWriter();
    }
    
    protected void initializeStreamWriter() {
        mxmlWriter = new XMLRecorderStreamWriter();
    }


    /***************************************************************************
     * Translates the source stream into the target HTML equivalent.
     * It does not return the results.
     **************************************************************************/
    public abstract void translate() throws XMLStreamException;    

    /***************************************************************************
     * Returns the translated results as a string, or null if nothing but an
     * empty table was written.
     **************************************************************************/
    public String getStringResults() {
        
        String sResults = null;

        try {
            sResults = StaxBurner.asString(mxmlWriter);
            // A writer that recorded only an empty full-width table is reported as having no
            // results; any other output, even an almost empty one, is returned as it is.
            if ("<table width=\"100%\" />".equals(sResults))
                sResults = null;
            
        }
        catch (Exception e) {
            // Only the message is kept; the original exception type and stack trace are lost.
            throw new RuntimeException(e.getMessage());
        }

        return sResults;
    }
}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class for validating XML documents against an XML Schema (XSD).
 *
 */
public class SimpleXMLValidator implements ErrorHandler {

    /**
     * Problems are collected rather than thrown, so a single validation run can report all of
     * them.
     */
    ArrayList<SAXParseException> errorExceptions = new ArrayList();
    ArrayList<SAXParseException> fatalExceptions = new ArrayList();
    ArrayList<SAXParseException> warningExceptions = new ArrayList();



    public void error(SAXParseException se) throws SAXException {
        //dont throw exception here.
        errorExceptions.add(se);
    }

    public void fatalError(SAXParseException se) throws SAXException {
        //dont throw exception here.
        fatalExceptions.add(se);
    }

    public void warning(SAXParseException se) throws SAXException {
        //dont throw exception here.
       warningExceptions.add(se);
    }

    public boolean encounteredErrors() {
        // Warnings do not count as errors here. Only error and fatal entries do.
        return !(fatalExceptions.isEmpty() && errorExceptions.isEmpty());
    }

    public boolean wasFatal() {

        return !(fatalExceptions.isEmpty());
    }

    public ArrayList<SAXParseException> getErrors() {
        // Returns the live list. A later clear() swaps in new lists, so a reference obtained
        // earlier keeps the old results.
        return errorExceptions;
    }

    public ArrayList<SAXParseException> getFatalErrors() {
        return fatalExceptions;
    }

    public ArrayList<SAXParseException> getWarnings() {
        return warningExceptions;
    }

    private void validateSource(StreamSource source, URL schemaURL) throws IOException, SAXException {

        // Clears the results of any earlier run, so these lists reflect only this validation.
        clear();

        // The platform's own factory: its validators take the external-access properties set below.
        SchemaFactory factory = SchemaFactory.newDefaultInstance();
        Schema schema = null;

        // Schema problems are thrown as exceptions from here. They are not collected by the error
        // handler.
        schema = factory.newSchema( schemaURL);

        Validator validator = schema.newValidator();
        // the validated document may not pull in external DTDs or schemas
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        // An empty value blocks every protocol for external DTDs and schemas, so validation sees
        // only the given text and the schema.
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        // Document errors go to this object's lists instead of aborting, so validate normally
        // returns and the caller must check encounteredErrors().
        validator.setErrorHandler(this);

        validator.validate(source);
    }


    /*
     *  @xmlcText the xml data in string format
     *
     * @throws IOException   if the schema is bad
     * @throws SAXException  if the schema is bad
     */

    public void validateString(String xmlcText, URL schemaURL) throws IOException, SAXException {

        // The text is validated as UTF-8 bytes.
        ByteArrayInputStream bais = new ByteArrayInputStream(xmlcText.getBytes("UTF-8"));

        StreamSource source = new StreamSource(bais);

        validateSource(source,schemaURL);

    }
    /**
     * Clears the internal state.
     */
    public void clear() {
        errorExceptions = new ArrayList();
        fatalExceptions = new ArrayList();
        warningExceptions = new ArrayList();
    }

}

/*
 * Writes an inline WSDL to a temporary file and runs WSIntrospector.discover on a WSConnection
 * built with null. It then looks up one procedure per operation by port type and operation name
 * and checks its SOAP action and endpoint. For the input-only operation it also checks that the
 * result row type has no columns.
 */
package com.norbevia.xqe.data.providers.relational.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.xqe.data.types.RowType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Discovery of a web service's operations from its WSDL, as a WS data source connection does it.
 */
class WSIntrospectorTest
{
    private static final String WSDL = """
        <definitions xmlns="http://schemas.xmlsoap.org/wsdl/" xmlns:soap="http://schemas.xmlsoap.org/wsdl/soap/"
            xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:tns="urn:quotes" targetNamespace="urn:quotes">
          <message name="SymbolIn"><part name="symbol" type="xsd:string"/></message>
          <message name="PriceOut"><part name="price" type="xsd:string"/></message>
          <portType name="QuotePT">
            <operation name="GetQuote"><input message="tns:SymbolIn"/><output message="tns:PriceOut"/></operation>
            <operation name="GetHigh"><input message="tns:SymbolIn"/><output message="tns:PriceOut"/></operation>
            <operation name="Watch"><input message="tns:SymbolIn"/></operation>
          </portType>
          <binding name="QuoteBinding" type="tns:QuotePT">
            <soap:binding style="rpc" transport="http://schemas.xmlsoap.org/soap/http"/>
            <operation name="GetQuote"><soap:operation soapAction="urn:quotes#GetQuote"/>
              <input><soap:body use="literal"/></input><output><soap:body use="literal"/></output></operation>
            <operation name="GetHigh"><soap:operation soapAction="urn:quotes#GetHigh"/>
              <input><soap:body use="literal"/></input><output><soap:body use="literal"/></output></operation>
            <operation name="Watch"><soap:operation soapAction="urn:quotes#Watch"/>
              <input><soap:body use="literal"/></input></operation>
          </binding>
          <service name="QuoteService">
            <port name="QuotePort" binding="tns:QuoteBinding"><soap:address location="http://localhost/quotes"/></port>
          </service>
        </definitions>
        """;

    @Test
    void eachOperationGetsItsOwnBindingIncludingOneWay(@TempDir Path dir) throws Exception
    {
        // discover takes a URI string, so the file path is passed as its file: URI.
        Path wsdl = Files.writeString(dir.resolve("quotes.wsdl"), WSDL);
        WSConnection connection = new WSConnection(null);

        WSIntrospector.discover(connection, wsdl.toUri().toString());

        for (String op : new String[] { "GetQuote", "GetHigh", "Watch" }) {
            // Procedures are named as the port type and operation joined by a dot, e.g.
            // QuotePT.GetQuote. Matching each soapAction to its own operation shows that GetQuote
            // and GetHigh, whose messages are identical, do not take each other's binding.
            WSProcedure procedure = (WSProcedure) connection.getProcedure("QuotePT." + op, null);
            assertEquals("urn:quotes#" + op, procedure.getSoapAction());
            assertEquals("http://localhost/quotes", procedure.getEndpointURL());
        }
        // Watch has no output message; it is still registered as a procedure, and its result row
        // type has zero columns.
        RowType noOutput = (RowType) ((WSProcedure) connection.getProcedure("QuotePT.Watch", null)).getResultType();
        assertEquals(0, noOutput.getNumberColumns());
    }
}

package com.norbevia.mfw4j.utilities.soap;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;

class BIBusCommandHelper
{
    /**
     * Adds the passport under cam and adds two user preference items under bibusHeader. Only the
     * first item has an xsi:type attribute.
     */
    static void populateBIBusHeader( Element bibusHeader, Element cam, String passport, String contentLocale, String productLocale )
    {        
        Element pass = cam.addElement( "CAMPassport" );
        
        Element id = pass.addElement( "id" );
        id.setText( passport );          
        
        Element userVars = bibusHeader.addElement( "userPreferenceVars" );
        userVars.addAttribute( "xsi:type", "SOAP-ENC:Array" );
        userVars.addAttribute( "SOAP-ENC:arrayType", "bus:userPreferenceVar[]" );
        
        Element item = userVars.addElement( "item" );
        item.addAttribute( "xsi:type", "xsd:string" );
        Element name = item.addElement( "name" );
        Element value = item.addElement( "value" );
        name.setText( "productLocale" );
        value.setText( productLocale );
        
        Element item1 = userVars.addElement( "item" );
        Element name1 = item1.addElement( "name" );
        Element value1 = item1.addElement( "value" );
        name1.setText( "contentLocale" );
        value1.setText( contentLocale );
    }
 
    /**
     * Reads one line, treating CR as ignorable and LF as the end of the line. It returns true if
     * the line held no other bytes. At end of stream it also returns true, so a stream that runs
     * out ends header stripping.
     */
    private static boolean isEmptyLine( InputStream inStream ) throws IOException
    {
        int aByte = 0;
        boolean isEmptyLine = true;
        
        while( ( aByte = inStream.read() ) != -1 )
        {            
            if( aByte == 13 ) 
            { 
                continue; 
            }
            else if ( aByte == 10 ) 
            { 
                break; 
            }  
            else
            {
                isEmptyLine = false;
            }
        }
        return isEmptyLine;
    }
    
    /**
     * 
     * Takes an InputStream and consumes its MIME header, up to and including the first 
     * empty line, so that a custom XML parser can process the InputStream without worrying about the header.
     * 
     * @param inStream  The input stream to be stripped of its MIME Header.
     * 
     * @return The same input stream passed with its MIME Header stripped of however much data was needed to consume it.  
     */
    public static InputStream stripMIMEHeaders( InputStream inStream ) throws IOException
    {        
        while( !isEmptyLine( inStream ) );        
        return inStream;
    }
}

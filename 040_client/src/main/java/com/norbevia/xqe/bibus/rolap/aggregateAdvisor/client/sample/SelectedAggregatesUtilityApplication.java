/*
 * Command-line tool that reads pairs of in-memory aggregate XML files and selection lists, hands
 * them to SelectedAggregatesUtility.getInMemoryAggregateXML, and writes the result as UTF-8 to
 * output_SelectedAggregatesUtility.xml in the given directory. Each XML file is parsed with dom4j
 * and serialized back to a string, and that string is the map key for its list of selected names.
 * Any parse or I/O failure propagates out of main.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.sample;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.util.SelectedAggregatesUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class SelectedAggregatesUtilityApplication
{
    public static void main(String[] args) throws Exception
    {
        // The count must be odd and at least 3: the output directory plus whole XML/selections
        // pairs. With 4 arguments one XML file would have no selections file, so usage is printed
        // and nothing is written.
        if (args.length < 3 || args.length % 2 == 0)
        {
            System.out.println("Takes at least 3 input parameters: ");
            System.out.println("\n outputDirectory \t Directory where resulting XML output file (output_SelectedAggregatesUtility.xml) will be written");
            System.out.println("\n inMemoryAggrXMLFile \t File path to in-memory aggregate XML");
            System.out.println("\n selectionsFile \t File containing list of selected in-memory aggregate names separated by newlines");
            System.out.println("\nOptionally, can specify more pairs of in-memory XML and selections as input");
            System.out.println("\n\nExamples:");
            System.out.println("\n\t" + "SelectedAggregatesUtilityApplication D:\\temp D:\\inMem.xml D:\\inMem.txt");
            System.out.println("\n\t" +"SelectedAggregatesUtilityApplication D:\\temp D:\\inMem1.xml D:\\inMem1.txt D:\\inMem2.xml D:\\inMem2.txt");
            return;
        }

        String outputDirectory = args[0];
        
        // Fill in in-memory aggregate xml and corresponding selections into a map
        Map<String, List<String>> selectedMap = new HashMap<String, List<String>>();
        // Steps over the pairs two at a time: args[i] is the XML file and args[i+1] is its
        // selections file, so 5 arguments give the pairs (1,2) and (3,4).
        for (int i = 1; i < args.length; i = i + 2)
        {
            BufferedReader bufReader = null;
            try
            {
                // parse xml to doc and then convert doc to string
                SAXReader saxReader = new SAXReader();
                Document document = saxReader.read( new File(args[i]));
                // Because the serialized text is the key, two inputs with identical XML keep only
                // the later pair's selections, and the HashMap keeps no order among pairs.
                String documentString = document.asXML();
                
                // read the selections into a list
                List<String> selectedAggregates = new ArrayList<String>();
                // Reads with the platform default charset. Every line, blank ones included,
                // becomes one selected name.
                bufReader = new BufferedReader(new FileReader(args[i+1]));
                String aLine = null;
        
                while ((aLine = bufReader.readLine()) != null)
                {
                    selectedAggregates.add(aLine);
                }
                
                // fill the map with xml to selections
                selectedMap.put(documentString, selectedAggregates);
            }
            finally
            {
                // The reader is null when parsing failed before it was opened; otherwise it is
                // closed even if reading threw.
                if (bufReader != null)
                {
                    bufReader.close();
                }
            }
        }
        

        
        // create the selected aggregate xml
        String selectedAggregatesXML = SelectedAggregatesUtility.getInMemoryAggregateXML(selectedMap);
        

        ByteArrayInputStream contents = null;
        OutputStream os = null;
        try
        {
            // The output file is opened with truncation, so an existing file is overwritten; the
            // directory must already exist or FileOutputStream throws.
            contents = new ByteArrayInputStream( selectedAggregatesXML.getBytes("UTF-8"));

            // create output file
            os = new FileOutputStream( new File(outputDirectory +File.separator+"output_SelectedAggregatesUtility.xml"));
            

            // write the selected aggregate xml to output file
            int read = 0;
            // Copies in NUM_BYTES chunks, so a 2500-byte result is written as 1024, 1024 and then
            // 452 bytes.
            byte[] bytes = new byte[NUM_BYTES];

            while ((read = contents.read(bytes)) != -1)
            {
                os.write(bytes, 0, read);
            }
                     
        }
        finally
        {
            // os is null if the output file could not be opened.
            if (os != null)
            {
                os.close();
            }
            
            if (contents != null)
            {
                contents.close();
            }
        }
    }
    
    private static final int NUM_BYTES = 1024;
}

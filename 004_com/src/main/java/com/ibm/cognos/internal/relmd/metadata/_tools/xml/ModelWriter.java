/*
 * Writes a metadata model, assembled through the inherited ModelBuilder, as XML to a
 * caller-supplied stream when done is called. The constructor only records the schema location and
 * stream. Serialisation happens in done, through the metadata object's own write method.
 */
package com.ibm.cognos.internal.relmd.metadata._tools.xml;

import com.ibm.norbevia.internal.relmd.metadata._tools.xml.ModelBuilder;

import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataWriter;

import java.io.IOException;
import java.io.OutputStream;

public class ModelWriter extends ModelBuilder implements MetadataWriter
{
    
    private final OutputStream  m_outstream;
    private final String        m_schemaLocation;
    
    /**
     * 
     * @param schemaLocation
     * @param outstream 
     * @throws IOException 
     */
    public ModelWriter(final String schemaLocation, final OutputStream outstream) throws IOException
    {
        m_schemaLocation            = schemaLocation;
        m_outstream                 = outstream;
        // Flushing here lets an unusable stream show up as an IOException from the constructor
        // rather than later in done.
        m_outstream.flush();        
        
    }
    
    @Override
    public OutputStream getOutputStream()
    {
        // Returns the same stream given to the constructor; no code here closes it.
        return m_outstream;
    }   
    

    @Override
    public void done()
    {
        // write XML model to output stream
        final Metadata metadata = super.metadata();
        
        try {
            // The schema location is passed to write with the stream, and the flush pushes
            // buffered output out while the stream stays open for the caller.
            metadata.write(m_schemaLocation, m_outstream);
            m_outstream.flush();
        } catch (IOException e) {
            // we need to propagate this IOException, thus throw a runtime exception 
            throw new RuntimeException(e);
        }
    }
    
}

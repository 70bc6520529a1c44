/*
 * Streams a graph through a DataOutput with a count before each list, so the reader knows how many
 * records follow. Property values are handed to BinaryValueSerializer, whose IOException for an
 * unsupported class stops the write partway through.
 */
package com.ibm.cognos.aurora.core.graph.persist.bin;

import com.ibm.cognos.aurora.core.graph.api.IArc;
import com.ibm.cognos.aurora.core.graph.api.IGraph;
import com.ibm.cognos.aurora.core.graph.api.IGraphElement;
import com.ibm.cognos.aurora.core.graph.api.IVertex;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a graph: the vertices (id, properties), then the arcs (id, start and end ids, label,
 * properties). {@link BinaryGraphReader} reads it back with the same ids.
 */
public class BinaryGraphWriter
{
    private final DataOutput mOut;
    private final BinaryValueSerializer mSerializer;

    public BinaryGraphWriter(DataOutput out, BinaryValueSerializer serializer)
    {
        mOut = out;
        mSerializer = serializer;
    }

    public void writeGraph(IGraph graph) throws IOException
    {
        // The count must match what vertices() yields, since the reader loops exactly this many
        // times.
        mOut.writeInt(graph.numVertices());
        for (IVertex v : graph.vertices())
        {
            mOut.writeInt(v.getId());
            writeProperties(v);
        }
        mOut.writeInt(graph.numArcs());
        for (IArc a : graph.arcs())
        {
            mOut.writeInt(a.getId());
            mOut.writeInt(a.getStart().getId());
            mOut.writeInt(a.getEnd().getId());
            // A boolean flag precedes the label so a null label can be told apart from a written
            // string.
            mOut.writeBoolean(a.getLabel() != null);
            if (a.getLabel() != null)
            {
                EncodeUtil.writeString(mOut, a.getLabel());
            }
            writeProperties(a);
        }
    }

    private void writeProperties(IGraphElement e) throws IOException
    {
        // Names are gathered first because their count has to be written before any of them.
        List<String> names = new ArrayList<String>();
        for (String name : e.getPropertyNames())
        {
            names.add(name);
        }
        mOut.writeInt(names.size());
        for (String name : names)
        {
            EncodeUtil.writeString(mOut, name);
            mSerializer.writeValue(mOut, e.getPropertyValue(name));
        }
    }
}

/*
 * Rebuilds a graph from the layout BinaryGraphWriter produces, creating every vertex and arc
 * through the graph's id-taking methods so stored ids are kept.
 */
package com.ibm.cognos.aurora.core.graph.persist.bin;

import com.ibm.cognos.aurora.core.graph.api.IArc;
import com.ibm.cognos.aurora.core.graph.api.IGraph;
import com.ibm.cognos.aurora.core.graph.api.IGraphElement;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads into a graph what {@link BinaryGraphWriter} wrote, keeping the vertex and arc ids.
 */
public class BinaryGraphReader
{
    private final DataInput mIn;
    private final BinaryValueSerializer mSerializer;

    public BinaryGraphReader(DataInput in, BinaryValueSerializer serializer)
    {
        mIn = in;
        mSerializer = serializer;
    }

    public void readGraph(IGraph graph) throws IOException
    {
        // Vertices come first because each arc looks up its ends by id; an id already present in
        // the graph makes newVertex throw IllegalArgumentException.
        int numVertices = mIn.readInt();
        for (int i = 0; i < numVertices; i++)
        {
            readProperties(graph.newVertex(mIn.readInt()));
        }
        int numArcs = mIn.readInt();
        for (int i = 0; i < numArcs; i++)
        {
            int id = mIn.readInt();
            int start = mIn.readInt();
            int end = mIn.readInt();
            IArc arc = graph.newArc(id, graph.getVertex(start), graph.getVertex(end));
            // A false flag means the arc had no label and no string follows.
            if (mIn.readBoolean())
            {
                arc.setLabel(EncodeUtil.readString(mIn));
            }
            readProperties(arc);
        }
    }

    private void readProperties(IGraphElement e) throws IOException
    {
        int n = mIn.readInt();
        for (int i = 0; i < n; i++)
        {
            String name = EncodeUtil.readString(mIn);
            // A stored NULL value makes setPropertyValue remove the property rather than store
            // null.
            e.setPropertyValue(name, mSerializer.readValue(mIn));
        }
    }
}

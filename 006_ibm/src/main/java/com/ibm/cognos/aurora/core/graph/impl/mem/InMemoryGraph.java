/*
 * Keeps a directed graph in memory: vertices and arcs sit in insertion-ordered maps keyed by id,
 * each vertex holds a list of the arcs that touch it, and registered property indexes are updated
 * by the vertices themselves. Each vertex property change and each vertex removal keeps every
 * index in step. Id counters move past every id used, generated or given, so newVertex() and
 * newArc() start from the highest id seen plus one. Vertex, arc and property-name collections are
 * copied before being handed out, so a caller can change the graph while iterating them.
 */
package com.ibm.cognos.aurora.core.graph.impl.mem;

import com.ibm.cognos.aurora.core.graph.api.IArc;
import com.ibm.cognos.aurora.core.graph.api.IGraph;
import com.ibm.cognos.aurora.core.graph.api.IVertex;
import com.ibm.cognos.aurora.core.graph.api.IVertexIndex;
import com.ibm.cognos.aurora.core.graph.api.NoSuchArcException;
import com.ibm.cognos.aurora.core.graph.api.NoSuchVertexException;
import com.ibm.cognos.aurora.core.util.collection.FilteringIterable;
import com.ibm.cognos.aurora.core.util.collection.IFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph held in memory. Vertices and arcs are kept in the order they were made; their ids
 * count up from 0 (or are given). Not for changing from several threads at once.
 */
public class InMemoryGraph implements IGraph
{
    /**
     * Insertion order makes vertices() return vertices in creation order; the id key serves
     * getVertex and the duplicate-id check.
     */
    private final Map<Integer, Vertex> mVertices = new LinkedHashMap<Integer, Vertex>();
    private final Map<Integer, Arc> mArcs = new LinkedHashMap<Integer, Arc>();
    private final List<Index> mIndexes = new ArrayList<Index>();
    /**
     * Next id that newVertex() hands out; newVertex(id) raises it to id + 1 when that is higher,
     * and clear() resets both counters to 0.
     */
    private int mNextVertexId;
    private int mNextArcId;

    public int numVertices()
    {
        return mVertices.size();
    }

    public Iterable<IVertex> vertices()
    {
        return Collections.<IVertex>unmodifiableCollection(new ArrayList<IVertex>(mVertices.values()));
    }

    public IVertex getVertex(int id)
    {
        Vertex v = mVertices.get(Integer.valueOf(id));
        if (v == null)
        {
            throw new NoSuchVertexException(id);
        }
        return v;
    }

    public IVertex newVertex()
    {
        return newVertex(mNextVertexId);
    }

    public IVertex newVertex(int id)
    {
        if (mVertices.containsKey(Integer.valueOf(id)))
        {
            throw new IllegalArgumentException("Vertex id in use: " + id);
        }
        Vertex v = new Vertex(id);
        mVertices.put(Integer.valueOf(id), v);
        // Example: after ids 0 and 1, newVertex(5) sets the counter to 6, so the next newVertex()
        // gets 6 and ids 2 to 4 stay free for explicit use.
        mNextVertexId = Math.max(mNextVertexId, id + 1);
        return v;
    }

    public void removeVertex(IVertex vertex)
    {
        // Looks the vertex up by id in this graph; an unknown id is ignored rather than reported.
        Vertex v = mVertices.get(Integer.valueOf(vertex.getId()));
        if (v == null)
        {
            return;
        }
        // Iterates a copy because removeArc takes each arc out of v.mArcs while the loop runs.
        for (Arc a : new ArrayList<Arc>(v.mArcs))
        {
            removeArc(a);
        }
        // Entries are removed under the vertex's current value of each indexed property, which is
        // where add or propertyChanged put them.
        for (Index index : mIndexes)
        {
            index.remove(v, v.getPropertyValue(index.mPropertyName));
        }
        mVertices.remove(Integer.valueOf(v.getId()));
    }

    public int numArcs()
    {
        return mArcs.size();
    }

    public Iterable<IArc> arcs()
    {
        return Collections.<IArc>unmodifiableCollection(new ArrayList<IArc>(mArcs.values()));
    }

    public IArc getArc(int id)
    {
        Arc a = mArcs.get(Integer.valueOf(id));
        if (a == null)
        {
            throw new NoSuchArcException(id);
        }
        return a;
    }

    public IArc newArc(IVertex start, IVertex end)
    {
        return newArc(mNextArcId, start, end);
    }

    public IArc newArc(int id, IVertex start, IVertex end)
    {
        if (mArcs.containsKey(Integer.valueOf(id)))
        {
            throw new IllegalArgumentException("Arc id in use: " + id);
        }
        // getVertex throws NoSuchVertexException if either end is not in this graph, before
        // anything is stored; the cast holds because mVertices holds only Vertex objects.
        Vertex s = (Vertex) getVertex(start.getId());
        Vertex e = (Vertex) getVertex(end.getId());
        Arc a = new Arc(id, s, e);
        mArcs.put(Integer.valueOf(id), a);
        s.mArcs.add(a);
        // A self-loop is listed once at its vertex, so arcs(filter) does not return it twice; it
        // still appears in both inArcs and outArcs.
        if (e != s)
        {
            e.mArcs.add(a);
        }
        mNextArcId = Math.max(mNextArcId, id + 1);
        return a;
    }

    public void removeArc(IArc arc)
    {
        // An unknown id is ignored; for a self-loop the second list removal finds nothing to
        // remove.
        Arc a = mArcs.remove(Integer.valueOf(arc.getId()));
        if (a != null)
        {
            a.mStart.mArcs.remove(a);
            a.mEnd.mArcs.remove(a);
        }
    }

    public IVertexIndex createVertexIndex(String name, String propertyName)
    {
        // The index is filled from the existing vertices before it is registered, so lookups work
        // at once and later property changes keep it current.
        Index index = new Index(name, propertyName);
        for (Vertex v : mVertices.values())
        {
            index.add(v, v.getPropertyValue(propertyName));
        }
        mIndexes.add(index);
        return index;
    }

    public void clear()
    {
        mVertices.clear();
        mArcs.clear();
        // Indexes stay registered but empty, so vertices made after clear() are indexed again as
        // their properties are set.
        for (Index index : mIndexes)
        {
            index.mMap.clear();
        }
        mNextVertexId = 0;
        mNextArcId = 0;
    }

    private abstract class Element
    {
        private final int mId;
        private final Map<String, Object> mProps = new LinkedHashMap<String, Object>();

        Element(int id)
        {
            mId = id;
        }

        public int getId()
        {
            return mId;
        }

        public Object getPropertyValue(String name)
        {
            return mProps.get(name);
        }

        public <T> T getPropertyValue(String name, Class<T> clazz)
        {
            Object value = mProps.get(name);
            // isInstance is false for null, so a missing property also gives null.
            return clazz.isInstance(value) ? clazz.cast(value) : null;
        }

        public void setPropertyValue(String name, Object value)
        {
            // The old value comes from remove or put, so propertyChanged gets exactly what was
            // stored before; removing an absent property passes null as the old value.
            Object old = value == null ? mProps.remove(name) : mProps.put(name, value);
            propertyChanged(name, old, value);
        }

        public void removeProperty(String name)
        {
            setPropertyValue(name, null);
        }

        public Iterable<String> getPropertyNames()
        {
            return Collections.unmodifiableCollection(new ArrayList<String>(mProps.keySet()));
        }

        void propertyChanged(String name, Object oldValue, Object newValue)
        {
        }
    }

    private final class Vertex extends Element implements IVertex
    {
        final List<Arc> mArcs = new ArrayList<Arc>();

        Vertex(int id)
        {
            super(id);
        }

        @Override
        void propertyChanged(String name, Object oldValue, Object newValue)
        {
            // Each index on this property moves the vertex from its old value's list to the new
            // one; setting the same value again moves it to the end of that list, which can change
            // what lookup returns.
            for (Index index : mIndexes)
            {
                if (index.mPropertyName.equals(name))
                {
                    index.remove(this, oldValue);
                    index.add(this, newValue);
                }
            }
        }

        public Iterable<IArc> arcs(IFilter<IArc> filter)
        {
            // Snapshots the arc list so the returned iterable does not see later additions or
            // removals.
            return new FilteringIterable<IArc>(new ArrayList<IArc>(mArcs), filter);
        }

        public Iterable<IArc> inArcs(IFilter<IArc> filter)
        {
            List<IArc> result = new ArrayList<IArc>();
            for (Arc a : mArcs)
            {
                // Matches by identity with this vertex; a self-loop matches here and in outArcs.
                if (a.mEnd == this)
                {
                    result.add(a);
                }
            }
            return new FilteringIterable<IArc>(result, filter);
        }

        public Iterable<IArc> outArcs(IFilter<IArc> filter)
        {
            List<IArc> result = new ArrayList<IArc>();
            for (Arc a : mArcs)
            {
                if (a.mStart == this)
                {
                    result.add(a);
                }
            }
            return new FilteringIterable<IArc>(result, filter);
        }

        @Override
        public String toString()
        {
            return "vertex#" + getId();
        }
    }

    private final class Arc extends Element implements IArc
    {
        final Vertex mStart;
        final Vertex mEnd;
        private String mLabel;

        Arc(int id, Vertex start, Vertex end)
        {
            super(id);
            mStart = start;
            mEnd = end;
        }

        public IVertex getStart()
        {
            return mStart;
        }

        public IVertex getEnd()
        {
            return mEnd;
        }

        public String getLabel()
        {
            return mLabel;
        }

        public void setLabel(String label)
        {
            mLabel = label;
        }

        @Override
        public String toString()
        {
            // An unset label prints as "null".
            return "arc#" + getId() + "(" + mStart.getId() + "-" + mLabel + "->" + mEnd.getId() + ")";
        }
    }

    private final class Index implements IVertexIndex
    {
        final String mName;
        final String mPropertyName;
        /**
         * Maps a property value to the vertices holding it in the order they were added; add skips
         * null values, so vertices lacking the property are not indexed.
         */
        final Map<Object, List<Vertex>> mMap = new HashMap<Object, List<Vertex>>();

        Index(String name, String propertyName)
        {
            mName = name;
            mPropertyName = propertyName;
        }

        void add(Vertex v, Object value)
        {
            if (value != null)
            {
                List<Vertex> list = mMap.get(value);
                if (list == null)
                {
                    list = new ArrayList<Vertex>(1);
                    mMap.put(value, list);
                }
                list.add(v);
            }
        }

        void remove(Vertex v, Object value)
        {
            if (value != null)
            {
                List<Vertex> list = mMap.get(value);
                if (list != null)
                {
                    // Drops the list once it is empty so the map keeps only values some vertex
                    // still has.
                    list.remove(v);
                    if (list.isEmpty())
                    {
                        mMap.remove(value);
                    }
                }
            }
        }

        public String getName()
        {
            return mName;
        }

        public String getPropertyName()
        {
            return mPropertyName;
        }

        public IVertex lookup(Object value)
        {
            List<Vertex> list = mMap.get(value);
            // Gives the earliest-added vertex still holding the value; lookup(null) finds no list
            // and gives null.
            return list == null || list.isEmpty() ? null : list.get(0);
        }
    }
}

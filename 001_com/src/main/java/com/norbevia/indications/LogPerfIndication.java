package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;

/**
 * A performance record: the resources a method or request used, read from its counter set when
 * the record is rendered.
 */
public class LogPerfIndication extends LogIndication
{
    /**
     * The set itself is kept, so the rendered values are those at render time.
     */
    private final CCLResourceCounterSet counters;
    private String classId;
    private String methodId;

    /**
     * A null counter set renders as an empty field.
     */
    public LogPerfIndication(String component, int version, CCLResourceCounterSet counters)
    {
        super(component, version);
        this.counters = counters;
    }

    @Override
    public String getType() { return "Perf"; }

    public CCLResourceCounterSet getCounters() { return counters; }
    public String getClassId() { return classId; }
    public void setClassId(String classId) { this.classId = classId; }
    public String getMethodId() { return methodId; }
    public void setMethodId(String methodId) { this.methodId = methodId; }
}

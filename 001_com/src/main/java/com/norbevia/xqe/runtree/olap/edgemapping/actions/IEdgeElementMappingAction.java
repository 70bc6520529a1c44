package com.norbevia.xqe.runtree.olap.edgemapping.actions;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPEdgeElement;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.SortedMap;

import org.dom4j.Element;

/**
 * this is the interface that all edge mapping actions will inherit from.
 */
public interface IEdgeElementMappingAction extends IXQEPersist {

    /**
     * the period string.
     */
    static final String PERIOD = ".";
    /**
     * the validation failed exception string.
     */
    static final String VALIDATION_FAILED_FOR_AN_INSTANCE_OF =
    //should not be localized
    "Validation failed for an instance of "; //$NON-NLS-1$


    /**
     * @return the name of this action.
     */
    public String getName();

    /**
     * @return the type of the action.
     */
    public int getType();

    /**
     * @return the precedence order for this action.
     */
    public int getPrecedence();

    /**
     * this method will capture the action from its input node.
     * @param env the planning environment.
     * @param inputAction the action node.
     * @param edgeOrdinal the edge ordinal.
     */
    void capture(PlanningEnvironment env,
                 Element inputAction,
                 int edgeOrdinal);

    /**
     * dump the action.
     * @param trace the trace.
     */
    public void dump(XQETrace trace);

    /**
     * Validate the action.
     */
    public void validate();

    /**
     * @param owner the owner to set.
     */
    public void setOwner(AbstractOLAPEdgeElement owner);

    /**
     * implements the abstract copy method for edge mapping actions.
     * @param edgeElementFactory the factory to create the new action.
     * @return the copy of the action.
     */
    public IEdgeElementMappingAction copy(EdgeElementFactory edgeElementFactory);

    /**
     * implements the abstract copy method for edge mapping actions.
     * @param edgeElementFactory the factory to create the new action.
     * @return the copy of the action.
     */
    public IEdgeElementMappingAction exactCopy(EdgeElementFactory edgeElementFactory);

    /**
     * @return the targetUniqueName
     */
    public String getTargetUniqueName();

    /**
     * @param targetUniqueName the targetUniqueName to set
     */
    public void setTargetUniqueName(String targetUniqueName);

    /**
     * reset this item.
     */
    public void reset();

    /**
     * Returns a sorted map of the properties that feed this action's checksum. Keeping it sorted
     * gives the same iteration order for the same entries.
     */
    public SortedMap<String, String> getCheckSumPropertiesMap();
}

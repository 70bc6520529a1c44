package com.norbevia.mfw4j.utilities.soap.prompt;

import com.norbevia.developer.schemas.bibus._3.BoundRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.HierarchicalParmValueItem;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedEndRangeParmValueItem;
import com.norbevia.developer.schemas.bibus._3.UnboundedStartRangeParmValueItem;

import java.util.List;

/**
 * A helper class that pairs the dom parameters and the RCI parameters. Depending on its state it
 * converts the dom parameters to RCI parameter values, or the RCI parameter values to dom parameters.
 */
public final class MFWRCIParameterHelper {

    /**
     * A null dom helper is accepted; getRCIParameterValues then adds nothing but still moves to
     * the built state.
     */
    public MFWRCIParameterHelper(MFWQsPromptFaultHelper domParameterValues) {
        m_pDomParameterValues = domParameterValues;
        m_pRCIParameterValues = null;
        m_eState = EState_kBuildRCIParameters;
    }

    /**
     * builds the rci parameters from the dom parameters and passes them back using the
     * inputted list
     */
    public void getRCIParameterValues(List<ParameterValue> paramterValues) {
        // Works only once: the state moves to EState_kAllBuilt at the end, so a second call adds
        // nothing to the caller's list.
        if (EState_kBuildRCIParameters == m_eState) {
            // builds one ParameterValue per dom parameter and adds it to the caller's list

            if (null != m_pDomParameterValues) {
                List<MFWQsParameterHelper> domParametersList = m_pDomParameterValues.getParameters();

                // A null list from getParameters means doTake found no parameters element or no
                // items, and no ParameterValue is produced.
                if (null != domParametersList && 0 < domParametersList.size()) {
                    for (int i = 0; i < domParametersList.size(); i++) {
                        // for each dom parameter we create a ParameterValue
                        MFWQsParameterHelper currentParameter = domParametersList.get(i);
                        ParameterValue pCurrentRCIParamValue = new ParameterValue();
                        // The value is added before it is filled, so it is in the caller's list
                        // even if a later step throws.
                        paramterValues.add(pCurrentRCIParamValue);
                        pCurrentRCIParamValue.setName(currentParameter.getName());

                        List<MFWQsParamValueItemHelper> currentParameterItems = currentParameter.getValues();
                        // With no items the value array is never set and stays at whatever
                        // ParameterValue defaults to.
                        if (0 != currentParameterItems.size()) {
                            int currentParamItemIdx = 0; // to keep track of which item we're on for the current parameter

                            // initialize the value array of the rci parameter to be equal to the amount of items that this rci
                            // parameter is going to have
                            pCurrentRCIParamValue.setValue(new ParmValueItem[currentParameterItems.size()]);

                            for (int curPrmIdx = 0; curPrmIdx < currentParameterItems.size(); curPrmIdx++) {
                                MFWQsParamValueItemHelper currentItem = currentParameterItems.get(curPrmIdx);

                                // May return null for an unknown item kind or range type, leaving
                                // a null slot in the array.
                                ParmValueItem pRCIValueItem = buildRCIValueItem(currentItem);

                                // currentParamItemIdx always equals curPrmIdx, so each item lands
                                // at its own index.
                                pCurrentRCIParamValue.getValue()[currentParamItemIdx] = pRCIValueItem;
                                currentParamItemIdx++;
                            }
                        }
                    }
                }
            }

            m_eState = EState_kAllBuilt;
        }
    }

    // helper method that builds an RCI value item from a dom mfw value item helper
    private ParmValueItem buildRCIValueItem(MFWQsParamValueItemHelper domItem) {
        Object pValueItem = null;

        if (domItem instanceof MFWQsParamValueItemSimpleHelper) {
            pValueItem = buildRCIValueItemSimple((MFWQsParamValueItemSimpleHelper) domItem);
        } else if (domItem instanceof MFWQsParamValueItemHierarchyHelper) {
            pValueItem = buildRCIValueItemHierarchical((MFWQsParamValueItemHierarchyHelper) domItem);
        } else if (domItem instanceof MFWQsParamValueItemRangeHelper) {

            String type = domItem.getBiBusType();
            // Range helpers carry one class for all three range kinds, so the bus type string
            // picks the RCI class; an unmatched string gives no item.
            if ("bus:unboundedStartParmValueItem".equals(type)) {
                pValueItem = buildRCIValueItemUnboundedStartRange((MFWQsParamValueItemRangeHelper) domItem);
            } else if ("bus:unboundedEndParmValueItem".equals(type)) {
                pValueItem = buildRCIValueItemUnboundedEndRange((MFWQsParamValueItemRangeHelper) domItem);
            } else if ("bus:boundRangeParmValueItem".equals(type)) {
                pValueItem = buildRCIValueItemBoundedRange((MFWQsParamValueItemRangeHelper) domItem);
            }
        }
        // Inclusive is copied once here for every kind rather than in each builder.
        if (null != pValueItem) {
            ((ParmValueItem) pValueItem).setInclusive(domItem.isInclusive());
        }
        return (ParmValueItem) pValueItem;
    }

    /**
     * builds the dom parameters from the rci parameters and returns the helper
     * containing dom parameters from the current rci parameters. This is used as a convenience for
     * converting between the two formats.
     */
    public MFWQsPromptFaultHelper getDOMParameterValues() {
        // Only builds in EState_kBuildDOMParameters, which no shown code sets; in any other state
        // the current dom helper is returned as is, which after construction is the one passed in.
        if (EState_kBuildDOMParameters == m_eState) {
            // A null or empty RCI array keeps the old dom helper instead of making an empty one.
            if (null != m_pRCIParameterValues && 0 < m_pRCIParameterValues.length) {
                m_pDomParameterValues = new MFWQsPromptFaultHelper();

                // go through each parameter building up new dom parameters
                for (int pRCIParameterValuesIdx = 0; pRCIParameterValuesIdx < m_pRCIParameterValues.length; pRCIParameterValuesIdx++) {
                    ParameterValue pCurrentRCIParameter = m_pRCIParameterValues[pRCIParameterValuesIdx];
                    MFWQsParameterHelper pDOMParameter = m_pDomParameterValues.createParameter();

                    // copy over the name of the parameter
                    String parameterName = pCurrentRCIParameter.getName();
                    pDOMParameter.setName(parameterName);

                    ParmValueItem[] pRCIParameterValueItems = pCurrentRCIParameter.getValue();
                    // A parameter without values is still created with its name, just with no
                    // items.
                    if (null == pRCIParameterValueItems)
                        continue; // no param values for this parameter

                    // now we have to go through all the items for this parameter
                    for (int pRCIParameterValueItemsIdx = 0; pRCIParameterValueItemsIdx < pRCIParameterValueItems.length; pRCIParameterValueItemsIdx++) {
                        ParmValueItem pCurrentParmValueItem = pRCIParameterValueItems[pRCIParameterValueItemsIdx];

                        // The order matters if the RCI classes are related by inheritance: the
                        // first matching instanceof wins. Items of no listed class are dropped
                        // silently.
                        if (pCurrentParmValueItem instanceof SimpleParmValueItem) {
                            MFWQsParamValueItemHelper pDomItem = buildDOMValueItemSimple((SimpleParmValueItem) pCurrentParmValueItem);
                            pDOMParameter.addValue(pDomItem);
                        } else if (pCurrentParmValueItem instanceof HierarchicalParmValueItem) {
                            MFWQsParamValueItemHelper pDomItem = buildDOMValueItemHierarchical((HierarchicalParmValueItem) pCurrentParmValueItem);
                            pDOMParameter.addValue(pDomItem);
                        } else if (pCurrentParmValueItem instanceof UnboundedStartRangeParmValueItem) {
                            MFWQsParamValueItemHelper pDomItem = buildDOMValueItemUnboundedStartRange((UnboundedStartRangeParmValueItem) pCurrentParmValueItem);
                            pDOMParameter.addValue(pDomItem);
                        } else if (pCurrentParmValueItem instanceof UnboundedEndRangeParmValueItem) {
                            MFWQsParamValueItemHelper pDomItem = buildDOMValueItemUnboundedEndRange((UnboundedEndRangeParmValueItem) pCurrentParmValueItem);
                            pDOMParameter.addValue(pDomItem);
                        } else if (pCurrentParmValueItem instanceof BoundRangeParmValueItem) {
                            MFWQsParamValueItemHelper pDomItem = buildDOMValueItemBoundedRange((BoundRangeParmValueItem) pCurrentParmValueItem);
                            pDOMParameter.addValue(pDomItem);
                        }
                    }
                }
            }
        }

        // Set even when no build ran, so a later call in any state returns the same helper without
        // rebuilding.
        m_eState = EState_kAllBuilt;

        return m_pDomParameterValues;
    }

    // helper method that builds a simple rci value item from a simple dom value item
    private SimpleParmValueItem buildRCIValueItemSimple(MFWQsParamValueItemSimpleHelper domItemSimple) {
        // build the new rci parameter and pass it back

        SimpleParmValueItem pValueItem = new SimpleParmValueItem();

        pValueItem.setDisplay(domItemSimple.getDisplay());
        pValueItem.setUse(domItemSimple.getUse());

        return pValueItem;
    }

    // helper method that builds a simple dom value item from a simple rci value item
    private MFWQsParamValueItemSimpleHelper buildDOMValueItemSimple(SimpleParmValueItem pRCIParmValueItemSimple) {
        // this is the object that we will return
        MFWQsParamValueItemSimpleHelper pValueItem = new MFWQsParamValueItemSimpleHelper();

        String value = pRCIParmValueItemSimple.getDisplay();
        pValueItem.setDisplay(value);

        String value2 = pRCIParmValueItemSimple.getUse();
        pValueItem.setUse(value2);

        return pValueItem;
    }

    // helper method that builds a hierarchical rci value item from a hierarchical dom value item
    private HierarchicalParmValueItem buildRCIValueItemHierarchical(MFWQsParamValueItemHierarchyHelper domItemHierarchical) {
        // this is the object that we will return
        HierarchicalParmValueItem pValueItem = new HierarchicalParmValueItem();

        MFWQsParamValueItemSimpleHelper pDOMValue = domItemHierarchical.getValue();
        pValueItem.setValue(buildRCIValueItemSimple(pDOMValue));

        List<MFWQsParamValueItemHierarchyHelper> subNodeHelpers = domItemHierarchical.getSubNodes();
        // Sub nodes are only set when there is at least one, otherwise left unset on the RCI item.
        if (0 < subNodeHelpers.size()) {
            // we need to populate the sub nodes now
            pValueItem.setSubNodes(new HierarchicalParmValueItem[subNodeHelpers.size()]);
            int subNodeIdx = 0;

            for (int subNdIdx = 0; subNdIdx < subNodeHelpers.size(); subNdIdx++) {
                MFWQsParamValueItemHierarchyHelper currentSubNodeHelper = subNodeHelpers.get(subNdIdx);

                HierarchicalParmValueItem pRCISubNodeItem = buildRCIValueItemHierarchical(currentSubNodeHelper);

                // subNodeIdx runs in step with subNdIdx, keeping child order.
                pValueItem.getSubNodes()[subNodeIdx] = pRCISubNodeItem;

                subNodeIdx++;
            }
        }

        return pValueItem;
    }

    // helper method that builds a hierarchical dom value item from a hierarchical rci value item
    private MFWQsParamValueItemHierarchyHelper buildDOMValueItemHierarchical(HierarchicalParmValueItem pRCIParmValueItemHierarchical) {
        // this is the object that we will return
        MFWQsParamValueItemHierarchyHelper pValueItem = new MFWQsParamValueItemHierarchyHelper();

        // A hierarchical item's own value is always converted as a simple item.
        pValueItem.setValue(buildDOMValueItemSimple(pRCIParmValueItemHierarchical.getValue()));

        // a sub node is added for each rci sub node, built recursively
        if (pRCIParmValueItemHierarchical.getSubNodes() != null) {
            // For a node with two RCI children, the two recursively built sub nodes are added
            // in order.
            for (int subNodesIdx = 0; subNodesIdx < pRCIParmValueItemHierarchical.getSubNodes().length; subNodesIdx++) {
                HierarchicalParmValueItem pRCISubNodeItem = pRCIParmValueItemHierarchical.getSubNodes()[subNodesIdx];

                pValueItem.getSubNodes().add(buildDOMValueItemHierarchical(pRCISubNodeItem));
            }
        }

        return pValueItem;
    }

    // helper method that builds an unbounded start range rci value item from a range dom value item
    UnboundedStartRangeParmValueItem buildRCIValueItemUnboundedStartRange(MFWQsParamValueItemRangeHelper domItemRange) {
        // this is the object that we will return
        UnboundedStartRangeParmValueItem pValueItem = new UnboundedStartRangeParmValueItem();

        // unbounded start range only uses the end value
        MFWQsParamValueItemSimpleHelper pDOMEndValue = domItemRange.getEnd();
        // Only the end is read; any start on the dom range is ignored.
        pValueItem.setEnd(buildRCIValueItemSimple(pDOMEndValue));

        return pValueItem;
    }

    // helper method that builds an unbounded start range dom value item from an unbounded start range rci value item
    private MFWQsParamValueItemRangeHelper buildDOMValueItemUnboundedStartRange(UnboundedStartRangeParmValueItem pRCIParmValueItemRange) {
        // this is the object that we will return
        MFWQsParamValueItemRangeHelper pValueItem = new MFWQsParamValueItemRangeHelper();

        // unbounded start range only uses the end value
        pValueItem.setEnd(buildDOMValueItemSimple(pRCIParmValueItemRange.getEnd()));

        return pValueItem;
    }

    // helper method that builds an unbounded end range rci value item from an unbounded end range dom value item
    private UnboundedEndRangeParmValueItem buildRCIValueItemUnboundedEndRange(MFWQsParamValueItemRangeHelper domItemRange) {
        // this is the object that we will return
        UnboundedEndRangeParmValueItem pValueItem = new UnboundedEndRangeParmValueItem();

        // unbounded end range only uses the start value
        MFWQsParamValueItemSimpleHelper pDOMStartValue = domItemRange.getStart();
        // Only the start is read; any end on the dom range is ignored.
        pValueItem.setStart(buildRCIValueItemSimple(pDOMStartValue));

        return pValueItem;
    }

    // helper method that builds an unbounded end range dom value item from an unbounded end range rci value item
    MFWQsParamValueItemRangeHelper buildDOMValueItemUnboundedEndRange(UnboundedEndRangeParmValueItem pRCIParmValueItemRange) {
        // this is the object that we will return
        MFWQsParamValueItemRangeHelper pValueItem = new MFWQsParamValueItemRangeHelper();

        // unbounded end range only uses the start value
        pValueItem.setStart(buildDOMValueItemSimple(pRCIParmValueItemRange.getStart()));

        return pValueItem;
    }

    // helper method that builds a bounded range rci value item from a bounded range dom value item
    BoundRangeParmValueItem buildRCIValueItemBoundedRange(MFWQsParamValueItemRangeHelper domItemRange) {
        // this is the object that we will return
        BoundRangeParmValueItem pValueItem = new BoundRangeParmValueItem();

        // bounded range uses both the start and the end value
        MFWQsParamValueItemSimpleHelper pDOMStartValue = domItemRange.getStart();
        // Both ends are read; the order of start and end is not checked.
        MFWQsParamValueItemSimpleHelper pDOMEndValue = domItemRange.getEnd();
        pValueItem.setStart(buildRCIValueItemSimple(pDOMStartValue));
        pValueItem.setEnd(buildRCIValueItemSimple(pDOMEndValue));

        return pValueItem;
    }

    // helper method that builds a bounded range dom value item from an bounded range rci value item
    MFWQsParamValueItemRangeHelper buildDOMValueItemBoundedRange(BoundRangeParmValueItem pRCIParmValueItemRange) {
        // this is the object that we will return
        MFWQsParamValueItemRangeHelper pValueItem = new MFWQsParamValueItemRangeHelper();

        // bounded range uses both the start and the end value
        pValueItem.setStart(buildDOMValueItemSimple(pRCIParmValueItemRange.getStart()));
        pValueItem.setEnd(buildDOMValueItemSimple(pRCIParmValueItemRange.getEnd()));

        return pValueItem;
    }

    /**
     * Only read in getDOMParameterValues; nothing shown assigns it after the constructor sets it
     * to null.
     */
    ParameterValue[] m_pRCIParameterValues;
    MFWQsPromptFaultHelper m_pDomParameterValues;
    // current state of the object
    short m_eState;
    // the parameters by default are build from the DOM
    // in initial ctor
    public static final short EState_kBuildRCIParameters = 0;
    // when we try to get them from the DOM we need to build them
    // in getDOMParameterValues
    public static final short EState_kBuildDOMParameters = 1;
    // the parameters have just been built
    public static final short EState_kAllBuilt = 2;
}

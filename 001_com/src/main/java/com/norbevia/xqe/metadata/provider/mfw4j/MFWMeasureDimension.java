package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.util.xml.stax.ChildElementIterator;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * @see IDimension
 * 
 */
public class MFWMeasureDimension extends MFWDimension {
    /**
     * The code path that contains hierarchy information.
     */
    private static final String QUERY_HIERARCHYINFO = "/property[name='measureHierarchyInfo']/__Value";

    /**
     * Indicates whether the cube uses dual structures to show key figures. Only
     * SAP BW packages have this property.
     */
    protected Boolean dualStructures = null;

    /**
     * Constructor
     * 
     * @param mfwConnection
     *            MFWMetadataConnection
     * @param mfwHandle
     *            MFWMultiRequestHandle[]
     */
    MFWMeasureDimension(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        // The handle array is checked only after the superclass constructor has already received
        // it, so a null reaches super first.
        super(mfwConnection, mfwHandle);
        if (null == mfwHandle) {
            throw new NullPointerException();
        }
        // The model object must report a measure dimension type; any other type is rejected here
        // so the fixed answers of getType and the is* methods stay true.
        String type = queryValue(MFWModelRes.getInstance().RID_type);
        DimensionTypeEnum dimensionType = DimensionTypeEnum.fromFMDimensionTypeString(type);
        if (dimensionType != DimensionTypeEnum.MEASURE) {
            throwInvalidObject();
        }
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#getHierarchies()
     */
    public List<IHierarchy> getHierarchies() {
        if (hierarchies == null) {
            this.queryHierarchies();
        }
        return hierarchies;
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#getType()
     */
    public DimensionTypeEnum getType() {
        return DimensionTypeEnum.MEASURE;
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#isMeasuresDimension()
     */
    public boolean isMeasuresDimension() {
        return true;
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#isRegularDimension()
     */
    public boolean isRegularDimension() {
        return false;
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#isShell()
     */
    public boolean isShell() {
        return false;
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#isTimeDimension()
     */
    public boolean isTimeDimension() {
        return false;
    }

    /*
     * (non Javadoc)
     * 
     * @see com.norbevia.xqe.metadata.IDimension#getDefaultHierarchy()
     */
    public IHierarchy getDefaultHierarchy() {
        if (defaultHierarchy == null) {
            // Never empty: queryHierarchies always adds at least one hierarchy, so index 0 exists.
            defaultHierarchy = getHierarchies().get(0);
        }
        return defaultHierarchy;
    }

    /**
     * @return if the cube uses dual structures to show key figures.
     */
    public boolean isDualStructures() {
        if (dualStructures == null) {
            // Only a "BW" interface reads the property; for other interfaces dualStructures stays
            // null, so the check repeats on each call and the result is false.
            if (getCube().getDatasource().getInterface().equals("BW")) {
                dualStructures = Boolean.valueOf(queryValue(MFWConstant.RID_DUALSTRUCTURES, new short[0]));
            }
        }
        return Boolean.TRUE.equals(dualStructures);
    }

    /**
     * @return the PPDS Code
     */
    public String getUniqueID() {
        if (uniqueID == null) {
            uniqueID = queryValue(MFWModelRes.getInstance().RID_PPDS_CODE);
        }
        return uniqueID;
    }

    public boolean isKeyFigureStructure() {
        // Cached once, also when false, so the measure query below runs at most once per instance.
        if (keyFigureStructure == null) {
            boolean sapKeyFigureStructure = false;
            if (getCube().getDatasource().getInterface().equals("BW")) {
                // Only the first measure of the top level is examined; its precision "zero" marks
                // the whole dimension as a key figure structure.
                List<IMember> measures = getCube().getMeasuresHierarchy().getLevel(0).getMembers();
                if (measures.size() > 0) {
                    MFWMeasure measure = (MFWMeasure) measures.get(0);
                    String precision = getConnection().queryValue(measure.getHandle(),
                            MFWModelRes.getInstance().RID_precision);
                    sapKeyFigureStructure = "zero".equals(precision);
                }
            }
            keyFigureStructure = sapKeyFigureStructure;
        }
        return keyFigureStructure;
    }

    /**
     * builds a list of hierarchies defined in a dimension.
     */
    synchronized void queryHierarchies() {
        // Rechecked under the lock because getHierarchies tests the field without synchronizing.
        if (hierarchies == null) {
            ArrayList<IHierarchy> queryHierarchies = new ArrayList<IHierarchy>();
            // trying to get the hierarchy information for dimensions that
            // have hierarchies defined using code model
            String hierarchyInfo = queryValue(QUERY_HIERARCHYINFO);
            if (hierarchyInfo != null) {
                // Used to cache all external names of the hierarchies of the
                // dimension.
                List<String> externalNames = new ArrayList<String>();
                try {
                    XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(hierarchyInfo);

                    // Each hierarchy element yields at most one name per externalName child; other
                    // children are skipped so the reader stays aligned.
                    while (xmlReader.hasNext() && StaxUtil.moveToElement(xmlReader, "hierarchy")) {
                        ChildElementIterator childIter = new ChildElementIterator(xmlReader);
                        while (childIter.next()) {
                            if ((xmlReader.getLocalName()).equals("externalName")) {
                                externalNames.add(xmlReader.getElementText());
                            } else {
                                StaxUtil.skipElement(xmlReader);
                            }
                        }
                        // After the children, the reader is moved to the hierarchy end tag so the
                        // next search starts past this element.
                        if (!StaxUtil.testOnEndElement(xmlReader, "hierarchy")) {
                            StaxUtil.moveToEndElement(xmlReader, "hierarchy");
                        }
                    }
                    xmlReader.close();
                } catch (XMLStreamException ex) {
                    throw new XQERuntimeException(ex);
                }
                for (String externalName : externalNames) {
                    queryHierarchies.add(new MFWMeasureHierarchy(this, externalName));
                }
            }

            // Hierarchy info that is missing or names no hierarchy falls through to the
            // data-mapped or record-based sources.
            if (queryHierarchies.size() == 0) {
                // trying to get the hierarchy information for dimensions that
                // have hierarchies defined using Data Mapper
                if (isDMR()) {
                    queryHierarchies.add(new MFWMeasureHierarchy(this, getUniqueName()));
                } else {
                    List<HierarchyRecord> hierrecs = queryHierarchyRecords();
                    if (hierrecs != null) {
                        for (HierarchyRecord hierarchyRecord : hierrecs) {
                            queryHierarchies.add(new MFWMeasureHierarchy(this, hierarchyRecord.getUniqueName()));
                        }
                    }
                }
            }
            // in the case where a default hierarchy is created, the hierarchy's
            // unique name is the dimension's unique name.
            if (queryHierarchies.size() == 0) {
                // Fallback: the dimension never ends up without a hierarchy; this one takes the
                // dimension's unique name.
                queryHierarchies.add(new MFWMeasureHierarchy(this, getUniqueName()));
            }
            // return an unmodifiable list
            hierarchies = Collections.unmodifiableList(queryHierarchies);
        }
    }
}

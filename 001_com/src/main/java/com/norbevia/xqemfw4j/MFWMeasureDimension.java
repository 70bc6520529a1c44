/*
 * Models the measures dimension: the constructor rejects any handle whose model type is not a
 * measure dimension. Hierarchies are built lazily from the measureHierarchyInfo XML property,
 * falling back to a single hierarchy for DMR, then to hierarchy records, then to one hierarchy
 * named after the dimension, so the list is never empty. setHierarchies keeps whichever list is
 * published first. The SAP BW checks for dual structures and key figure structure run only for SAP
 * BW data sources.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasureDimension;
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
 * EmbeddedMFW Measure Dimension
 */
class MFWMeasureDimension extends MFWDimension implements IMeasureDimension {

    /**
     * Selects the value of the child property named measureHierarchyInfo, which holds the XML
     * parsed in queryHierarchies.
     */
    private static final String QUERY_HIERARCHYINFO = "/property[name='measureHierarchyInfo']/__Value";

    protected Boolean dualStructures = null;

    MFWMeasureDimension(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
        super(mfwConnection, mfwHandle);

        // Stops a null handle array before the type query below uses it.
        if (null == mfwHandle) {
            throw new NullPointerException();
        }

        String type = queryValue(MFWModelRes.getInstance().RID_type);
        DimensionTypeEnum dimensionType = DimensionTypeEnum.fromFMDimensionTypeString(type);
        // Only the measure type passes; a regular or any other dimension type is rejected as an
        // invalid object.
        if (dimensionType != DimensionTypeEnum.MEASURE) {
            // got regular dimension type - throw invalid
            throwInvalidObject();
        }
    }

    /**
     * {@inheritDoc}
     */
    public List<IHierarchy> getHierarchies() {
        if (hierarchies == null) {
            queryHierarchies();
        }
        return hierarchies;
    }

    /**
     * {@inheritDoc}
     */
    public DimensionTypeEnum getType() {
        return DimensionTypeEnum.MEASURE;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDBMeasureDimension() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMeasuresDimension() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRegularDimension() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isShell() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTimeDimension() {
        return false;
    }

    /**
     * {@inheritDoc}
     */

    public IHierarchy getDefaultHierarchy() {
        if (defaultHierarchy == null) {
            // queryHierarchies always adds at least one hierarchy, so index 0 exists.
            defaultHierarchy = getHierarchies().get(0);
        }
        return defaultHierarchy;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isDefaultHierarchyExistInModel() {
        return true;
    }

    /**
     * Whether the SAP BW measure dimension uses dual structures.
     */
    public boolean isDualStructures() {
        if (dualStructures == null) {
            // For non-SAP BW sources the field stays null, so the check repeats on each call and
            // the result is false; Boolean.valueOf gives true only for "true", ignoring case.
            if (DataSourceTypeEnum.isSAPBW(getCube().getModelDataSource().getInterface())) {
                dualStructures = Boolean.valueOf(queryValue(MFWModelRes.getInstance().getResourceID("DualStructures")));
            }
        }
        return Boolean.TRUE.equals(dualStructures);
    }

    /**
     * {@inheritDoc}
     */
    public String getUniqueID() {
        if (uniqueID == null) {
            uniqueID = queryValue(MFWModelRes.getInstance().RID_PPDS_CODE);
        }
        return uniqueID;
    }

    public boolean isKeyFigureStructure() {
        // Cached once for all data sources; a non-SAP BW source or a measures level with no
        // members gives false.
        if (keyFigureStructure == null) {
            boolean sapKeyFigureStructure = false;
            if (DataSourceTypeEnum.isSAPBW(getCube().getModelDataSource().getInterface())) {
                List<IMember> measures = getCube().getMeasuresHierarchy().getLevel(0).getMembers();
                if (measures.size() > 0) {
                    /*
                     * A key figure structure is detected by the first measure having precision "zero".
                     */
                    MFWMeasure measure = (MFWMeasure) measures.get(0);
                    // Only the first measure of level 0 is examined, and only the exact precision
                    // value "zero" marks a key figure structure.
                    String precision = getConnection().queryValue(measure.getHandle(), MFWModelRes.getInstance().RID_precision);
                    sapKeyFigureStructure = "zero".equals(precision);
                }
            }
            keyFigureStructure = sapKeyFigureStructure;
        }
        return keyFigureStructure.booleanValue();
    }


    /**
     * Query this dimension's hierarchies from the measureHierarchyInfo property,
     * falling back to hierarchy records or a single default hierarchy.
     */
    void queryHierarchies() {
        ArrayList<IHierarchy> queryHierarchies = new ArrayList<IHierarchy>();

        // Example value: hierarchy elements each holding an externalName child; other children are
        // skipped, and each externalName text becomes one hierarchy name.
        String hierarchyInfo = queryValue(QUERY_HIERARCHYINFO);

        if (hierarchyInfo != null) {
            List<String> externalNames = new ArrayList<String>();
            try {
                XMLStreamReader xmlReader = StaxUtil.createXMLStreamReader(hierarchyInfo);
                while (xmlReader.hasNext()) {
                    // Stops when no further hierarchy element remains in the XML.
                    if (!StaxUtil.moveToElement(xmlReader, "hierarchy")) {
                        break;
                    }

                    ChildElementIterator childIter = new ChildElementIterator(xmlReader);
                    while (childIter.next()) {
                        if (xmlReader.getLocalName().equals("externalName")) {
                            externalNames.add(xmlReader.getElementText());
                        } else {
                            StaxUtil.skipElement(xmlReader);
                        }
                    }
                    // The reader must end on the closing hierarchy tag so the next search starts
                    // after this element rather than inside it.
                    if (!StaxUtil.testOnEndElement(xmlReader, "hierarchy")) {
                        StaxUtil.moveToEndElement(xmlReader, "hierarchy");
                    }
                }
                xmlReader.close();
            } catch (XMLStreamException ex) {
                // Malformed hierarchy XML is reported as a runtime exception.
                throw new XQERuntimeException(ex);
            }

            for (String externalName : externalNames) {
                // One hierarchy per collected name, in document order; a hierarchy element without
                // externalName contributes none, and one with two contributes two.
                queryHierarchies.add(new MFWMeasureHierarchy(this, externalName));
            }
        }

        if (queryHierarchies.size() == 0) {
            // no hierarchies from the measureHierarchyInfo property
            if (isDMR()) {
                // A DMR dimension with no listed hierarchies gets one hierarchy named by the
                // dimension's unique name.
                queryHierarchies.add(new MFWMeasureHierarchy(this, getUniqueName()));
            } else {
                // if not DMR dimension, use measure hierarchy records
                List<HierarchyRecord> hierarchyRecords = queryHierarchyRecords();
                // Null or empty records leave the list empty, so the single default hierarchy
                // below is added.
                if (null != hierarchyRecords) {
                    for (HierarchyRecord hierarchyRecord : hierarchyRecords) {
                        queryHierarchies.add(new MFWMeasureHierarchy(this, hierarchyRecord.getUniqueName()));
                    }
                }
            }
        }

        if (queryHierarchies.size() == 0) {
            // one hierarchy named after the dimension
            queryHierarchies.add(new MFWMeasureHierarchy(this, getUniqueName()));
        }
        // The published list is unmodifiable, so callers of getHierarchies cannot alter it.
        setHierarchies(Collections.unmodifiableList(queryHierarchies));
    }

    /*
     * Set this dimension's hierarchies synchronized since query is a multi object query it is possible a thread could override the value set by
     * another
     *
     * @param queryHierarchies list of [@IHierarchy] hierarchies
     */
    private synchronized void setHierarchies(List<IHierarchy> queryHierarchies) {
        // if it's null, then set the value here, otherwise someone else
        // made it here first and set the list...
        // so just use that one
        if (null == hierarchies) {
            // First writer wins: a thread that finishes its query later drops its own list, so
            // every caller ends up sharing the same list.
            this.hierarchies = queryHierarchies;
        }
    }

} // MFWMeasureDimension

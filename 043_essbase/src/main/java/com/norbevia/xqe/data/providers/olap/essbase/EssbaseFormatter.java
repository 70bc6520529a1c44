/*
 * Finds, once per query result, which axis carries the measure dimension and precomputes one
 * format ID per tuple of that axis, then maps any cell ordinal to the format ID of its measure.
 * The constructor probes the slicer, then columns, then rows, then the remaining axes. Each probe
 * that finds the measure dimension also fills measureFormatIds as a side effect. Measure members
 * get their format string from the metadata cache and register it with the FormatService singleton
 * for the query locale; calculated members and members without a format string get the empty
 * format ID. findMeasureFormatID depends on formatType and nColumns as the constructor left them.
 */
package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.essbase.api.dataquery.IEssMdAxis;
import com.essbase.api.dataquery.IEssMdMember;

import java.util.Locale;

/**
 * Class used for formatting the data cells
 * 
 */

public class EssbaseFormatter {

    public enum FormatEnum { 
        /**
         *  format not defined
         */
        NONE,
        /**
         * measure found on the slicer axis (or only on axes beyond rows);
         * the first measure format is used for all cells
         */  
        SLICER,
        /**
         * Measure output on the column axis
         * 
         */
        COLUMNS,
        /**
         * Measure output on the row axis
         */
        ROWS,
        /**
         * Measure output on the only non-slicer axis;
         * format is taken by members order
         */
        LIST
    };

    private static final String STR_QUOTE = "\"";
    private static final String STR_FORMATID = "format ID " + STR_QUOTE;
    
    private final EssbaseConnection connection;
    private final Locale formatLocale;
    
    private FormatEnum  formatType = FormatEnum.NONE;
    
    /**
     * One entry per tuple of the axis where the measure dimension was found, indexed by tuple
     * position; stays null if no probed axis has it.
     */
    private FormatId[] measureFormatIds = null;
    /**
     * Tuple count of the column axis, used as the divisor in COLUMNS and ROWS lookups; stays zero
     * for the other types.
     */
    private int nColumns = 0;
    private final EssbaseWrappers essbaseAPI;
    private final EssbaseMetadataCache metadataCache;
    private final IEssMdAxis[] essAxes;
    final FormatService service;
    /**
     * Tuple position of the first regular measure; tuples whose member is the measure dimension
     * itself borrow formats starting from here.
     */
    private int indexFirstRealFormatID = -1;
    
    private final XQELogger logger = XQEFormatService.FSLOGGER_STRING_PARSING;

    EssbaseFormatter(EssbaseConnection essbaseExtenderConnection, Locale normedL, IEssMdAxis[] aAxes) {
        connection = essbaseExtenderConnection;
        formatLocale = normedL;        
        essbaseAPI = connection.getEssAPI();
        metadataCache = connection.getMetadataCache();
        essAxes = aAxes;
        this.service = FormatService.getInstance();
        
        // When axis 0 is the slicer, the column and row axes shift to 1 and 2.
        int columnAxisNo = 0;
        // not yet using Slicer Axis as part of format definition, execept when slicer axis
        // has measure, then such Slicer definition is used to define the format for the whole query.
        if (essbaseAPI.isSlicerAxis(essAxes[0])) {
            ++columnAxisNo;
            if (isMeasureFoundOnAxis(0)) {
                formatType = FormatEnum.SLICER;
            }
        }
        if (formatType == FormatEnum.NONE) { // the code that should work in all other cases
            int nAxes = essAxes.length;
            int axisInd;
            // Columns are probed before rows. COLUMNS needs a row axis after the column axis;
            // otherwise the single data axis is treated as a LIST.
            if (columnAxisNo < nAxes && isMeasureFoundOnAxis(columnAxisNo)) {
                if (columnAxisNo + 1 < nAxes) {
                    formatType = FormatEnum.COLUMNS;
                    nColumns = essbaseAPI.getTupleCount(essAxes[columnAxisNo]);
                } else
                    formatType = FormatEnum.LIST;
            } else if (columnAxisNo + 1 < nAxes && isMeasureFoundOnAxis(columnAxisNo + 1)) {
                formatType = FormatEnum.ROWS;
                nColumns = essbaseAPI.getTupleCount(essAxes[columnAxisNo]);
            } else {
                // measure is neither on columns nor on rows: check the remaining axes
                for (axisInd = columnAxisNo + 2; axisInd < nAxes; ++axisInd) {
                    if (isMeasureFoundOnAxis(axisInd)) {
                        formatType = FormatEnum.SLICER;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 
     * @param axisNo, the axis we will check
     * @return true if we find the axis has measure dimension
     */
    private boolean isMeasureFoundOnAxis(int axisNo) {
        IEssMdAxis essAxis;
        essAxis = essAxes[axisNo];
        IEssMdMember dimensionMembers[] = essbaseAPI.getAllDimensions(essAxis);
        int nDimensions = dimensionMembers.length;
        int dimInd;

        String measureDimensionName = metadataCache.getMeasureDimensionName();

        for (dimInd = 0; dimInd < nDimensions; ++dimInd) {
            IEssMdMember mbr = dimensionMembers[dimInd];
            String dimensionName = essbaseAPI.getMdMemberName(mbr);
            if (measureDimensionName.equals(dimensionName)) {
                // Builds this axis's format IDs before reporting success, using the measure's
                // position within each tuple.
                getAllMeasureFormatIds(essAxis, dimInd);
                return true;
            }
        }
        return false;
    }

    private void getAllMeasureFormatIds(IEssMdAxis aAxis, int nDim) {
        if (null == service) {
            formatType = FormatEnum.NONE;
            logger.log(LogLevel.ERROR, "Unable to get the Format Service singleton.");
            return;
        }

        int nTuples = essbaseAPI.getTupleCount(aAxis);
        // Sized to the tuple count so findMeasureFormatID can wrap any position with a modulo.
        measureFormatIds = new FormatId[nTuples];
        for (int tupleInd = 0; tupleInd < nTuples; ++tupleInd) { 
            setFormatId(aAxis, nDim, tupleInd);
        }
    }

    private void setFormatId(IEssMdAxis aAxis, int nDim, int tupleInd) {
        IEssMdMember[] essMbrs = essbaseAPI.getAllTupleMembers(aAxis, tupleInd);
        IEssMdMember essMbr = essMbrs[nDim];
        if (essbaseAPI.isCalced(essMbr)) {
            setFormatIdCalcMember(essMbr, tupleInd);
        }
        else {
            setFormatIdRegularMember(essMbr, tupleInd);
        }
    }

    private void setFormatIdCalcMember(IEssMdMember member, int tupleInd) {
        measureFormatIds[tupleInd] = FormatId.EMPTY_FORMAT_FID;
        logInfo("null format ID was generated for calculated member \"", essbaseAPI.getMdMemberName(member), STR_QUOTE);
    }

    private void setFormatIdRegularMember(IEssMdMember member, int tupleInd) {
        if (essbaseAPI.isDimension(member))
            setFormatIdDimension(member, tupleInd);
        else
            setFormatIDRegularCell(member, tupleInd);
    }

    private void setFormatIdDimension(IEssMdMember mbr, int tupleInd) {
        FormatId fid;
        if (indexFirstRealFormatID >= 0) {
            // Takes the next format in tuple order and advances the index, so successive dimension
            // tuples reuse successive entries: with the first regular measure at 1, dimension
            // tuples at 3 and 4 get the entries at positions 1 and 2.
            fid = measureFormatIds[indexFirstRealFormatID++];
            measureFormatIds[tupleInd] = fid;
            logInfo(STR_FORMATID, fid.toString(), STR_QUOTE, " was generated for dimension \"",
                    essbaseAPI.getMdMemberName(mbr) , STR_QUOTE);
        } 
        else {
            measureFormatIds[tupleInd] = FormatId.EMPTY_FORMAT_FID;
            logInfo("null format ID was generated for dimension \"", essbaseAPI.getMdMemberName(mbr), STR_QUOTE);
        }
    }

    private void setFormatIDRegularCell(IEssMdMember member, int tupleInd) {
        String formatString;
        String name = essbaseAPI.getMdMemberName(member);
        // find format string
        EssbaseMemberCacheItem mbrCash = metadataCache.addMember(null, name, null);
        formatString = mbrCash.getFormatString();
        FormatId formatId = FormatId.EMPTY_FORMAT_FID;
        if (null != formatString) {
            EssbaseFormatInfo fi = new EssbaseFormatInfo(formatString);
            formatId = service.registerEssbaseCellFormat(fi, formatLocale);
        }
        measureFormatIds[tupleInd] = formatId;
       
        logInfo(STR_FORMATID, formatId.toString(), STR_QUOTE," was generated for measure \"", name,
                STR_QUOTE, " basing on format string \"" , formatString, STR_QUOTE );
        // Only the first regular measure is recorded, even when its format string was null and its
        // ID is empty.
        if (indexFirstRealFormatID < 0) {
            indexFirstRealFormatID = tupleInd;
        }
    }

    public FormatId findMeasureFormatID(int cellOrdinal) {
        int index;
        if (measureFormatIds == null)
            return null;
        int nTuples = measureFormatIds.length;
        if (this.formatType == FormatEnum.COLUMNS) {
            // The remainder by nColumns is the column position: with 4 columns and 4 measure
            // tuples, ordinal 9 is column 1.
            index = (cellOrdinal % nColumns) % nTuples;
            return measureFormatIds[index];
        }
        if (this.formatType == FormatEnum.ROWS) {
            // The quotient is the row: with 5 columns, ordinal 12 lies in row 2, which is then
            // wrapped by the measure tuple count.
            index = (cellOrdinal / nColumns) % nTuples;
            return measureFormatIds[index];
        }
        if (this.formatType == FormatEnum.LIST) {
            // Only one data axis exists, so the ordinal itself is the tuple position, wrapped by
            // the tuple count.
            index = cellOrdinal % nTuples;
            return measureFormatIds[index];
        }
        if (this.formatType == FormatEnum.SLICER)
            return measureFormatIds[0];

        return null;
    }
    
    /**
     * The message is concatenated only when INFO is enabled; the arguments are still evaluated by
     * the callers.
     */
    private void logInfo(String... arguments){
        if (logger.isOn(LogLevel.INFO)) {
            StringBuilder buf = new StringBuilder("Essbase: ");
            for (String text : arguments)
                buf.append(text);
            logger.log(LogLevel.INFO, buf.toString());
        }
    }
}

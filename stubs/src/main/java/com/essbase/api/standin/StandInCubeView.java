/*
 * Part of the stand-in for the Essbase Java API (com.essbase.api): a plain in-memory Essbase
 * server (outline and cell values held in memory) that lets the Essbase data provider run where no
 * Essbase server can. Tests or a start-up script fill it through StandInServer.define(...).
 */
package com.essbase.api.standin;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.dataquery.IEssMdDataSet;
import com.essbase.api.dataquery.IEssOpMdxQuery;

/** A cube view: runs MDX queries on one cube (see StandInMdx for the MDX it reads). */
final class StandInCubeView implements IEssCubeView {
    private final StandInCube cube;
    private IEssMdDataSet dataSet;
    private boolean closed;

    StandInCubeView(StandInCube cube) {
        this.cube = cube;
    }

    @Override
    public IEssOpMdxQuery createIEssOpMdxQuery() {
        return new Op();
    }

    @Override
    public void performOperation(IEssOpMdxQuery op) throws EssException {
        if (closed) {
            throw new EssException(0, -1, "Cube view is closed");
        }
        dataSet = null;
        dataSet = new StandInMdx(cube, op.getQuery()).run();
    }

    @Override
    public IEssMdDataSet getMdDataSet() {
        return dataSet;
    }

    @Override
    public void close() {
        closed = true;
        dataSet = null;
    }

    private static final class Op implements IEssOpMdxQuery {
        private String mdx;

        @Override
        public void setQuery(boolean isDataless, boolean isHideRestrictedData, String query, boolean needCellAttributes,
                EEssMemberIdentifierType memberIdentifierType) {
            // This stub keeps only the query text and ignores isDataless, isHideRestrictedData,
            // needCellAttributes and the member identifier type. The Essbase API applies them, but
            // here every result carries cell values, whatever was asked.
            mdx = query;
        }

        @Override
        public String getQuery() {
            return mdx;
        }
    }
}

package com.ibm.bi.predict.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.Decorator;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.explore.result.RelationshipResult;
import com.ibm.bi.predict.explore.result.RelationshipStrength;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;

import java.util.List;

import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Explorations asked of the predict service on a small in-memory data set:
 * x (numeric), y = 2x + 1 (numeric) and c (two categories, low and high x).
 */
class PredictServiceTest
{
    private static final String[] IDS = {"x", "y", "c"};
    private static final double[][] ROWS = {{1, 3, 0}, {2, 5, 0}, {3, 7, 0}, {4, 9, 1}, {5, 11, 1}, {6, 13, 1}};

    /** The data a caller hands the service. */
    static class Data implements DataAccessProvider, MetaData, DataIterator
    {
        int next;
        public DataIterator getDataIterator() { return this; }
        public Decorator getDecorator() { return null; }
        public MetaData getMetaData() { return this; }
        public void release() { }
        public int fieldCount() { return IDS.length; }
        public String getFieldDisplayLabel(int i) { return IDS[i]; }
        public String getFieldCategoryLabel(int i, int k) { return k == 0 ? "low" : "high"; }
        public int getFieldCategories(int i) { return i == 2 ? 2 : 0; }
        public String getFieldIdentifier(int i) { return IDS[i]; }
        public FieldType getFieldType(int i) { return i == 2 ? FieldType.CATEGORICAL : FieldType.NUMERICAL; }
        public StatisticStatus getStatisticStatus(String s, int i) { return StatisticStatus.UNAVAILABLE; }
        public int rowCount() { return ROWS.length; }
        public boolean hasNext() { return next < ROWS.length; }
        public void reset() { next = 0; }
        public DataRow next()
        {
            double[] row = ROWS[next++];
            return new DataRow() {
                public double getValue(int i) { return row[i]; }
                public double getStatistic(String s, int i) { return Double.NaN; }
                public int getColumnCount() { return row.length; }
            };
        }
    }

    @Test
    void explorationsRankFieldsByStrengthToTarget() throws Exception
    {
        ExploreResult result = PredictService.getService().runExplorations(new Data(),
            new JSONObject("{\"target\":\"y\",\"candidates\":[\"x\",\"c\",\"nosuch\"]}"));

        // an unknown candidate is a warning, not a failure
        assertEquals(StatusCode.WARNING, result.getStatus());
        assertEquals(Message.Code.UNKNOWN_FIELD, result.getWarningMessages().get(0).getMessageCode());
        @SuppressWarnings("unchecked")
        List<RelationshipResult> content = (List<RelationshipResult>) result.getContent();
        assertEquals(1, content.size());
        assertEquals("y", content.get(0).getId());
        List<RelationshipStrength> strengths = content.get(0).getRelationships();
        // y is a straight line of x: |Pearson r| = 1
        assertEquals("x", strengths.get(0).getB());
        assertEquals(1.0, strengths.get(0).getStrength(), 1e-9);
        // correlation ratio of y by c: group means 5 and 11 about 8, sqrt(54 / 70)
        assertEquals("c", strengths.get(1).getB());
        assertEquals(Math.sqrt(54.0 / 70.0), strengths.get(1).getStrength(), 1e-9);

        ExploreResult unknownTarget = PredictService.getService().runExplorations(new Data(),
            new JSONObject("{\"target\":\"z\",\"candidates\":[\"x\"]}"));
        assertEquals(StatusCode.ERROR, unknownTarget.getStatus());
        assertEquals(Message.Code.UNKNOWN_FIELD, unknownTarget.getErrorMessages().get(0).getMessageCode());
    }
}

/*
 * Reads a data set's metadata and rows once, resolves the requested field ids to column indices,
 * scores field pairs, then groups, sorts and trims the scores per field. runAlgorithms drives
 * these steps. relate picks pearson, cramersV or eta from the two field types. result turns the
 * same scores into both the per-field list and a JSON graph of nodes and links. An unknown target,
 * too few fields or too few rows ends the run with ERROR and no results, while unknown candidate
 * ids only add warnings, which turn SUCCESS into WARNING.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.DataIterator;
import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.explore.result.RelationshipResult;
import com.ibm.bi.predict.explore.result.RelationshipStrength;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Finds how strongly fields of a data set go together. Parameters (JSON): "candidates", the
 * field ids to relate; "target", a field id to relate each candidate to (without it every pair of
 * candidates is related); "requestedItemCount", how many relationships to keep per field (all
 * when missing or 0). The strength of two numeric fields is the absolute Pearson correlation, of
 * two categorical fields Cramer's V, of a categorical and a numeric field the correlation ratio
 * (eta); rows missing either value are left out of a pair.
 */
public class ExploreService {
    private static final String CANDIDATES = "candidates";
    private static final String TARGET = "target";
    private static final String REQUESTED_ITEM_COUNT = "requestedItemCount";

    public static ExploreService getService() {
        return new ExploreService();
    }

    public ExploreResult runAlgorithms(DataAccessProvider data, JSONObject params) {
        MetaData meta = data.getMetaData();
        List<Message> errors = new ArrayList<>();
        List<Message> warnings = new ArrayList<>();
        // If two fields share an identifier, the later column wins.
        Map<String, Integer> indexById = new HashMap<>();
        for (int i = 0; i < meta.fieldCount(); ++i) {
            indexById.put(meta.getFieldIdentifier(i), i);
        }

        List<Integer> candidates = new ArrayList<>();
        JSONArray ids = params.optJSONArray(CANDIDATES);
        if (null != ids) {
            // Ids are matched as text through String.valueOf, so a numeric 3 finds field "3".
            // Repeated ids are kept once, in first-seen order.
            for (Object id : ids) {
                Integer index = indexById.get(String.valueOf(id));
                if (null == index) {
                    warnings.add(new Message(Message.Code.UNKNOWN_FIELD, "Unknown field " + id,
                            Collections.singletonList(String.valueOf(id))));
                } else if (!candidates.contains(index)) {
                    candidates.add(index);
                }
            }
        }
        Integer target = null;
        // A target that is present but JSON null counts as no target, so all candidate pairs get
        // related.
        if (params.has(TARGET) && !params.isNull(TARGET)) {
            String targetId = String.valueOf(params.opt(TARGET));
            target = indexById.get(targetId);
            if (null == target) {
                errors.add(new Message(Message.Code.UNKNOWN_FIELD, "Unknown target field " + targetId,
                        Collections.singletonList(targetId)));
                return result(StatusCode.ERROR, Collections.<RelationshipResult>emptyList(), errors, warnings);
            }
            // target is an Integer, so this removes by value rather than by position, and a field
            // is never related to itself.
            candidates.remove(target);
        }
        // With a target, one candidate is enough; without one, at least two are needed to form a
        // pair.
        if (candidates.isEmpty() || (null == target && candidates.size() < 2)) {
            errors.add(new Message(Message.Code.TOO_FEW_FIELDS, "Too few fields to relate", null));
            return result(StatusCode.ERROR, Collections.<RelationshipResult>emptyList(), errors, warnings);
        }

        // Every row is loaded into memory once, so each relate call scans this list instead of the
        // iterator.
        List<double[]> rows = readRows(data, meta.fieldCount());
        if (rows.size() < 2) {
            errors.add(new Message(Message.Code.TOO_FEW_ROWS, "Too few rows to relate fields", null));
            return result(StatusCode.ERROR, Collections.<RelationshipResult>emptyList(), errors, warnings);
        }

        // Insertion order fixes the order of the results and of the JSON nodes.
        Map<Integer, List<RelationshipStrength>> byField = new LinkedHashMap<>();
        if (null != target) {
            for (int c : candidates) {
                // Every score is filed under the target alone, giving one result entry that holds
                // one relationship per candidate.
                add(byField, target, relate(meta, rows, target, c));
            }
        } else {
            for (int x = 0; x < candidates.size(); ++x) {
                for (int y = x + 1; y < candidates.size(); ++y) {
                    // Each unordered pair is scored once, and the same object is filed under both
                    // fields. For example, candidates 0, 1 and 2 give the pairs (0,1), (0,2) and
                    // (1,2): three scores, with two per field.
                    RelationshipStrength s = relate(meta, rows, candidates.get(x), candidates.get(y));
                    add(byField, candidates.get(x), s);
                    add(byField, candidates.get(y), s);
                }
            }
        }
        // A value that is not a JSON number throws ClassCastException. A count of 0 or less keeps
        // every relationship.
        int keep = params.has(REQUESTED_ITEM_COUNT) ? ((Number) params.opt(REQUESTED_ITEM_COUNT)).intValue() : 0;
        List<RelationshipResult> results = new ArrayList<>();
        for (Map.Entry<Integer, List<RelationshipStrength>> e : byField.entrySet()) {
            List<RelationshipStrength> list = e.getValue();
            // Sorts in place, strongest first. List.sort is stable, so ties keep their pairing
            // order.
            list.sort((p, q) -> Double.compare(q.getStrength(), p.getStrength()));
            if (keep > 0 && list.size() > keep) {
                // Copies the head so the kept list no longer views the longer one. With keep 2 and
                // five scores, the two largest stay.
                list = new ArrayList<>(list.subList(0, keep));
            }
            results.add(new RelationshipResult(meta.getFieldIdentifier(e.getKey()), list));
        }
        return result(warnings.isEmpty() ? StatusCode.SUCCESS : StatusCode.WARNING, results, errors, warnings);
    }

    private static void add(Map<Integer, List<RelationshipStrength>> byField, int field, RelationshipStrength s) {
        byField.computeIfAbsent(field, k -> new ArrayList<>()).add(s);
    }

    private static List<double[]> readRows(DataAccessProvider data, int fields) {
        List<double[]> rows = new ArrayList<>();
        DataIterator it = data.getDataIterator();
        // Resetting first makes reading start at the first row even if the iterator was used
        // before.
        it.reset();
        while (it.hasNext()) {
            DataRow row = it.next();
            double[] values = new double[fields];
            for (int i = 0; i < fields; ++i) {
                values[i] = row.getValue(i);
            }
            rows.add(values);
        }
        return rows;
    }

    private static RelationshipStrength relate(MetaData meta, List<double[]> rows, int a, int b) {
        // a's identifier comes first in the score. For eta the categorical field is passed first,
        // whichever side it is on.
        boolean aCat = meta.getFieldType(a) == FieldType.CATEGORICAL;
        boolean bCat = meta.getFieldType(b) == FieldType.CATEGORICAL;
        double strength;
        if (aCat && bCat) {
            strength = cramersV(rows, a, meta.getFieldCategories(a), b, meta.getFieldCategories(b));
        } else if (aCat) {
            strength = eta(rows, a, meta.getFieldCategories(a), b);
        } else if (bCat) {
            strength = eta(rows, b, meta.getFieldCategories(b), a);
        } else {
            strength = Math.abs(pearson(rows, a, b));
        }
        // NaN becomes 0 and anything above 1 is capped at 1; every measure is an absolute value or
        // a square root, so the strength ends up between 0 and 1.
        return new RelationshipStrength(meta.getFieldIdentifier(a), meta.getFieldIdentifier(b),
                Double.isNaN(strength) ? 0 : Math.min(1, strength));
    }

    /**
     * Single-pass sums give the result as (sab − sa·sb/n) / √(va·vb). For the pairs (1,2), (2,4),
     * (3,6): n=3, sa=6, sb=12, saa=14, sbb=56, sab=28, so va=2, vb=8, the numerator is 4 and
     * r=4/√16=1.
     */
    static double pearson(List<double[]> rows, int a, int b) {
        double n = 0, sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        for (double[] r : rows) {
            if (Double.isNaN(r[a]) || Double.isNaN(r[b])) {
                continue;
            }
            n++;
            sa += r[a];
            sb += r[b];
            saa += r[a] * r[a];
            sbb += r[b] * r[b];
            sab += r[a] * r[b];
        }
        double va = saa - sa * sa / n;
        double vb = sbb - sb * sb / n;
        // va and vb are NaN when n is 0, but n < 2 is tested first, so 0 comes back. Constant
        // columns, and round-off below zero, are caught by va or vb ≤ 0.
        if (n < 2 || va <= 0 || vb <= 0) {
            return 0;
        }
        return (sab - sa * sb / n) / Math.sqrt(va * vb);
    }

    /**
     * V = √(chi² / (n·(min(ka,kb) − 1))). For the 2×2 table [[2,0],[0,2]]: n=4, every expected
     * count is 1, chi²=4, so V=√(4/4)=1.
     */
    static double cramersV(List<double[]> rows, int a, int ka, int b, int kb) {
        if (Math.min(ka, kb) < 2) {
            return 0;
        }
        double[][] counts = new double[ka][kb];
        double n = 0;
        for (double[] r : rows) {
            if (Double.isNaN(r[a]) || Double.isNaN(r[b])) {
                continue;
            }
            // Category values are truncated to int and used as indices, so they must lie in 0..k−1
            // as given by getFieldCategories.
            counts[(int) r[a]][(int) r[b]]++;
            n++;
        }
        double[] ra = new double[ka];
        double[] rb = new double[kb];
        for (int i = 0; i < ka; ++i) {
            for (int j = 0; j < kb; ++j) {
                ra[i] += counts[i][j];
                rb[j] += counts[i][j];
            }
        }
        double chi2 = 0;
        for (int i = 0; i < ka; ++i) {
            for (int j = 0; j < kb; ++j) {
                double expected = ra[i] * rb[j] / n;
                // Cells of an empty category have an expected count of 0 and are skipped instead
                // of dividing by zero. When n is 0, expected is NaN and is skipped too.
                if (expected > 0) {
                    chi2 += (counts[i][j] - expected) * (counts[i][j] - expected) / expected;
                }
            }
        }
        return n == 0 ? 0 : Math.sqrt(chi2 / (n * (Math.min(ka, kb) - 1)));
    }

    /**
     * eta = √(between-group sum of squares / total sum of squares). For group 0 = {1,3} and group
     * 1 = {5,7}: the mean is 4 and ssTotal = 84 − 64 = 20. The group means are 2 and 6, so
     * ssBetween = 16 and eta = √0.8 ≈ 0.894. The arrays get at least one slot even when k is 0.
     */
    static double eta(List<double[]> rows, int cat, int k, int num) {
        double[] sum = new double[Math.max(k, 1)];
        double[] count = new double[Math.max(k, 1)];
        double total = 0, n = 0, sq = 0;
        for (double[] r : rows) {
            if (Double.isNaN(r[cat]) || Double.isNaN(r[num])) {
                continue;
            }
            int g = (int) r[cat];
            sum[g] += r[num];
            count[g]++;
            total += r[num];
            sq += r[num] * r[num];
            n++;
        }
        double mean = total / n;
        double ssTotal = sq - n * mean * mean;
        // As in pearson, mean is NaN when n is 0, but n < 2 is tested first.
        if (n < 2 || ssTotal <= 0) {
            return 0;
        }
        double ssBetween = 0;
        for (int g = 0; g < sum.length; ++g) {
            if (count[g] > 0) {
                double gm = sum[g] / count[g];
                ssBetween += count[g] * (gm - mean) * (gm - mean);
            }
        }
        return Math.sqrt(ssBetween / ssTotal);
    }

    /**
     * Each field id becomes one node, in first-seen order. Each score object becomes one link: the
     * identity set drops the second sighting of a pair that was filed under both of its fields. A
     * JSONException is rethrown as IllegalStateException.
     */
    private static ExploreResult result(StatusCode status, List<RelationshipResult> results, List<Message> errors,
            List<Message> warnings) {
        JSONObject nodes = new JSONObject();
        try {
            JSONArray nodeArray = new JSONArray();
            JSONArray links = new JSONArray();
            List<String> seen = new ArrayList<>();
            Set<RelationshipStrength> linked = Collections.newSetFromMap(new IdentityHashMap<>());
            for (RelationshipResult result : results) {
                for (RelationshipStrength s : result.getRelationships()) {
                    for (String id : new String[] {s.getA(), s.getB()}) {
                        if (!seen.contains(id)) {
                            seen.add(id);
                            JSONObject node = new JSONObject();
                            node.put("id", id);
                            nodeArray.add(node);
                        }
                    }
                    if (linked.add(s)) {
                        JSONObject link = new JSONObject();
                        link.put("a", s.getA());
                        link.put("b", s.getB());
                        link.put("strength", s.getStrength());
                        links.add(link);
                    }
                }
            }
            nodes.put("nodes", nodeArray);
            nodes.put("links", links);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ExploreResult(status, results, nodes.toString(), errors, warnings);
    }
}

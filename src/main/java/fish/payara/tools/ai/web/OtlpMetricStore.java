package fish.payara.tools.ai.web;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread-safe in-memory store for OTLP JSON metric data.
 *
 * <p>Each ingested envelope contains a batch of {@code resourceMetrics}; each resource has
 * {@code scopeMetrics}; each scope contains {@code metrics}. Each metric carries a name, a
 * {@code gauge} or {@code sum} with {@code dataPoints}. Each data-point has {@code attributes}
 * and an {@code asDouble} (or {@code asInt}) value.
 *
 * <p>Key format: {@code <metricName>|<sortedAttrKey>} where sortedAttrKey is a
 * lexicographically-sorted, comma-joined {@code key=value} string (empty when no attributes).
 *
 * <p>{@link #query} sums all matching keys, so data-points with different attributes are
 * aggregated.
 */
public class OtlpMetricStore {

    // key: "<metricName>|<sortedAttrKey>" → latest value
    private final ConcurrentHashMap<String, Double> store = new ConcurrentHashMap<>();
    // metric name → set of all known snapshot keys
    private final ConcurrentHashMap<String, Set<String>> metricIndex = new ConcurrentHashMap<>();

    /** Ingests one OTLP metrics envelope (the raw body of a POST to {@code /v1/metrics}). */
    public void ingest(String json) {
        // Any malformed element aborts the rest of the envelope silently. Values stored before the
        // failure stay.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray resourceMetrics = root.optJSONArray("resourceMetrics");
            if (resourceMetrics == null) return;
            for (int i = 0; i < resourceMetrics.length(); i++) {
                JSONArray scopeMetrics = resourceMetrics.getJSONObject(i).optJSONArray("scopeMetrics");
                if (scopeMetrics == null) continue;
                for (int j = 0; j < scopeMetrics.length(); j++) {
                    JSONArray metrics = scopeMetrics.getJSONObject(j).optJSONArray("metrics");
                    if (metrics == null) continue;
                    for (int k = 0; k < metrics.length(); k++) {
                        ingestMetric(metrics.getJSONObject(k));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Queries the store for a named metric and optional attribute filter.
     *
     * @param metricName metric name, e.g. {@code http.server.request.count}
     * @param attributeFilter optional {@code key=value,key=value} filter string; matching is
     *        case-sensitive; if null, all data-points are summed
     * @return sum of all matching data-point values, or {@link Double#NaN} if no match
     */
    public double query(String metricName, String attributeFilter) {
        // Index entries are never removed. query therefore sums the latest value of every
        // attribute combination ever seen, including ones no longer reported.
        Set<String> keys = metricIndex.get(metricName);
        if (keys == null || keys.isEmpty()) return Double.NaN;
        Map<String, String> filter = parseKv(attributeFilter);
        // sum starts at NaN so that "no match" stays distinct from a real total of 0. For example,
        // matches of 3 and 4 give 7, and no match gives NaN.
        double sum = Double.NaN;
        for (String key : keys) {
            if (!matchesFilter(key, metricName, filter)) continue;
            Double v = store.get(key);
            if (v == null) continue;
            sum = Double.isNaN(sum) ? v : sum + v;
        }
        return sum;
    }

    /** Returns all metric names received so far. */
    public Set<String> listMetrics() {
        // This is a live read-only view, so it reflects later ingests.
        return Collections.unmodifiableSet(metricIndex.keySet());
    }

    // ── internals ──────────────────────────────────────────────────────────

    private void ingestMetric(JSONObject m) {
        // Metrics with a missing or blank name are skipped.
        String name = m.optString("name", null);
        if (name == null || name.isBlank()) return;
        JSONArray dps = null;
        // Only gauge and sum data points are stored, and gauge takes precedence if both are
        // present. Other metric types are ignored.
        if (m.has("gauge")) {
            dps = m.getJSONObject("gauge").optJSONArray("dataPoints");
        } else if (m.has("sum")) {
            dps = m.getJSONObject("sum").optJSONArray("dataPoints");
        }
        if (dps == null) return;
        for (int i = 0; i < dps.length(); i++) {
            JSONObject dp = dps.getJSONObject(i);
            double val;
            if (dp.has("asDouble")) {
                val = dp.getDouble("asDouble");
            } else if (dp.has("asInt")) {
                // asInt is read as a long and then widened to double.
                val = dp.getLong("asInt");
            } else continue;
            String key = name + "|" + attrsKey(dp.optJSONArray("attributes"));
            // Each put replaces the value for its key, so only the latest value per attribute set
            // is kept.
            store.put(key, val);
            // The key is indexed after its value is stored.
            metricIndex.computeIfAbsent(name, n -> ConcurrentHashMap.newKeySet()).add(key);
        }
    }

    private static String attrsKey(JSONArray attrs) {
        if (attrs == null || attrs.isEmpty()) return "";
        // Sorting makes the same attributes in any order produce one key. If a key repeats, its
        // last value wins. For example, [b=2, a=x] gives "a=x,b=2".
        TreeMap<String, String> m = new TreeMap<>();
        for (int i = 0; i < attrs.length(); i++) {
            JSONObject a = attrs.getJSONObject(i);
            String k = a.optString("key", "");
            JSONObject vObj = a.optJSONObject("value");
            String v = "";
            if (vObj != null) {
                // Other value types, and a missing value object, give an empty string.
                if (vObj.has("stringValue")) v = vObj.optString("stringValue");
                else if (vObj.has("intValue")) v = String.valueOf(vObj.optLong("intValue"));
                else if (vObj.has("doubleValue")) v = String.valueOf(vObj.optDouble("doubleValue"));
                else if (vObj.has("boolValue")) v = String.valueOf(vObj.optBoolean("boolValue"));
            }
            m.put(k, v);
        }
        StringBuilder sb = new StringBuilder();
        m.forEach((k, v) -> {
            if (sb.length() > 0) sb.append(',');
            sb.append(k).append('=').append(v);
        });
        return sb.toString();
    }

    private static Map<String, String> parseKv(String kv) {
        // A null or blank filter gives an empty map, which matches every data point.
        if (kv == null || kv.isBlank()) return Map.of();
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : kv.split(",")) {
            int eq = pair.indexOf('=');
            // Pairs without '=', or with '=' first, are dropped. Keys and values are trimmed.
            if (eq > 0) m.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return m;
    }

    private boolean matchesFilter(String key, String metricName, Map<String, String> filter) {
        if (filter.isEmpty()) return true;
        // key = "<metricName>|<attrsKey>" — extract the attrs portion once
        String attrsStr = key.substring(metricName.length() + 1);
        Map<String, String> dpAttrs = parseKv(attrsStr);
        for (Map.Entry<String, String> e : filter.entrySet()) {
            // This is a subset match: every filter pair must be present and equal. For example,
            // "method=GET" matches "method=GET,status=200".
            if (!e.getValue().equals(dpAttrs.get(e.getKey()))) return false;
        }
        return true;
    }
}

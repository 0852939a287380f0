package fish.payara.tools.ai.web;

import fish.payara.tools.ai.tools.PayaraDataSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Streams time-series metric data from Payara Monitoring endpoints or JMX MBeans
 * to a connected SSE client. The AI agent registers the endpoints/MBeans it wants
 * to watch; this service polls them on each chart's configured interval and pushes
 * {@code metric} events. An independent {@code heartbeat} event every 15 s
 * keeps the SSE connection alive.
 */
public class MetricsStreamService implements Closeable {

    private final PayaraDataSource dataSource;

    /** A single line in a chart. */
    public record SeriesDef(String label, String path, double scale, String color, boolean dashed) {}

    /** Full descriptor for one chart pane. */
    public record ChartDef(String chartId, String chartType, String title,
                           java.util.List<SeriesDef> series, String endpoint, int intervalMs) {}

    /**
     * Four daemon threads are shared by the heartbeat and every chart poller. A poll that overruns
     * its interval delays that chart's next run rather than overlapping it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "metrics-stream");
        t.setDaemon(true);
        return t;
    });

    private final ConcurrentHashMap<String, ChartDef>               chartDefs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, ScheduledFuture<?>>     pollers    = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<OutputStream>                clients    = new CopyOnWriteArrayList<>();
    private final OtlpMetricStore otlpStore;
    private final int otlpPort;
    /**
     * This flag limits the OTel auto-enable to one attempt per service instance.
     */
    private final AtomicBoolean otlpAutoEnableAttempted = new AtomicBoolean(false);

    public MetricsStreamService(PayaraDataSource dataSource) {
        this(dataSource, null, 0);
    }

    public MetricsStreamService(PayaraDataSource dataSource, OtlpMetricStore otlpStore) {
        this(dataSource, otlpStore, 0);
    }

    public MetricsStreamService(PayaraDataSource dataSource, OtlpMetricStore otlpStore, int otlpPort) {
        this.dataSource = dataSource;
        this.otlpStore = otlpStore;
        this.otlpPort = otlpPort;
        // The heartbeat goes to all clients every 15 s, starting 15 s after construction.
        scheduler.scheduleAtFixedRate(
            () -> pushEvent("heartbeat", "{\"v\":1,\"ts\":" + System.currentTimeMillis() + "}"),
            15, 15, TimeUnit.SECONDS);
    }

    /**
     * Auto-enables OTel metrics in Payara if no metrics have been received and auto-enable hasn't been
     * attempted yet. Called from OTLP chart polls.
     */
    public void autoEnableOtlpIfNeeded() {
        // The checks are ordered so the flag is consumed only when a store and port exist and no
        // metrics have arrived yet.
        if (otlpStore == null || otlpPort <= 0) return;
        if (!otlpStore.listMetrics().isEmpty()) return;
        // getAndSet claims the attempt atomically, so concurrent OTLP polls issue the command at
        // most once.
        if (otlpAutoEnableAttempted.getAndSet(true)) return; // only try once per session
        try {
            String endpoint = "http://localhost:" + otlpPort + "/v1/metrics";
            String cmd = "set-opentelemetry-configuration --enabled=true"
                + " --endpoint=" + endpoint + " --protocol=http/json";
            // Any failure is swallowed. Because the flag is already set, the command is not tried
            // again.
            dataSource.executeAsadminApproved(cmd);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers a chart and begins polling its data source.
     *
     * <p>Endpoint forms:
     * <ul>
     *   <li>{@code jmx://com.example:type=Foo,name=bar} — polls a named MBean</li>
     *   <li>{@code http://...} / {@code https://...} — fetched directly, Prometheus text or JSON</li>
     *   <li>{@code otel://...} — reads from {@link OtlpMetricStore}; each series path is
     *       {@code <metric.name>} or {@code <metric.name>?<attr.key>=<attr.value>}; multiple
     *       matching data-points are summed</li>
     *   <li>anything else — polled via the Payara Monitoring REST API</li>
     * </ul>
     *
     * @return the {@code chartId} (pass back to {@link #removeChart} to cancel polling)
     */
    public String registerChart(String chartId, String chartType, String title,
                                java.util.List<SeriesDef> series, String endpoint, int intervalMs) {
        // Cancel any existing poller for this chartId
        cancelPoller(chartId);

        // The interval is floored at 1000 ms, so 250 becomes 1000. Reusing a chartId replaces both
        // its definition and its poller.
        ChartDef def = new ChartDef(chartId, chartType, title, series, endpoint,
                                    Math.max(intervalMs, 1_000));
        // The definition is stored before it is pushed, so a client that connects now also gets it
        // through replay.
        chartDefs.put(chartId, def);

        // Emit chart-def so browsers can initialise the chart
        pushEvent("chart-def", buildChartDefJson(def));

        // Start polling immediately then on the configured interval
        ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(
            () -> pollAndPush(def), 0, def.intervalMs(), TimeUnit.MILLISECONDS);
        // The first poll runs with zero delay, after chart-def has already gone out to connected
        // browsers.
        pollers.put(chartId, future);

        return chartId;
    }

    /** Cancels polling for a chart and notifies browsers to remove its container. */
    public void removeChart(String chartId) {
        // cancel(false) does not interrupt a poll in progress, so one last metric event may still
        // follow chart-remove.
        cancelPoller(chartId);
        chartDefs.remove(chartId);
        pushEvent("chart-remove", new JSONObject()
            .put("v", 1)
            .put("chartId", chartId)
            .toString());
    }

    /**
     * Sends all registered chart definitions to a newly connected SSE client, then
     * keeps the stream alive until the client disconnects.
     */
    public void serveClient(OutputStream out) {
        // Replay existing chart definitions so a new/reconnected browser catches up
        for (ChartDef def : chartDefs.values()) {
            try {
                writeTo(out, "chart-def", buildChartDefJson(def));
            } catch (IOException e) {
                return; // client already gone
            }
        }
        // The client is added only after replay succeeds, so broadcasts never reach a stream that
        // already failed.
        clients.add(out);
        try {
            // The calling thread stays here for the life of the connection. It sends its own
            // heartbeat on top of the scheduler's broadcast.
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(15_000);
                writeTo(out, "heartbeat", "{\"v\":1,\"ts\":" + System.currentTimeMillis() + "}");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Client disconnected
        } finally {
            // The stream is removed on every exit path, so pushEvent stops writing to it.
            clients.remove(out);
        }
    }

    // ── internals ─────────────────────────────────────────────────────────

    private void pollAndPush(ChartDef def) {
        // Every exception is caught here because a scheduleAtFixedRate task that throws is never
        // run again. A failure therefore skips only this tick.
        try {
            String ep = def.endpoint();
            if (ep.startsWith("otel://")) {
                pollOtlpAndPush(def);
                return;
            }
            JSONObject json;
            if (ep.startsWith("jmx://")) {
                String raw = dataSource.fetchJmxAsJson(ep.substring("jmx://".length()));
                // An unparsable JMX result skips the tick and sends no event.
                try { json = new JSONObject(raw); } catch (Exception e) { return; }
            } else if (ep.startsWith("http://") || ep.startsWith("https://")) {
                // Plain external URL — fetched directly, Prometheus text format or JSON.
                String raw = fetchUrl(ep);
                // A body counts as Prometheus only if, after leading whitespace, it starts with "#
                // HELP" or "# TYPE". Anything else is parsed as JSON.
                if (isPrometheusFormat(raw)) {
                    json = parsePrometheusResponse(raw);
                } else {
                    json = parseMonitoringResponse(raw);
                }
            } else {
                String raw = dataSource.fetchMonitoringEndpoint(ep);
                json = parseMonitoringResponse(raw);
            }
            // Each parser returns null on failure, which means no event this tick.
            if (json == null) return;

            JSONObject point = new JSONObject();
            for (SeriesDef s : def.series()) {
                double val = extractPath(json, s.path());
                if (!Double.isNaN(val)) {
                    // A scale of 0 or less means no scaling. For example, 1536000 / 1048576 ≈
                    // 1.4648, which rounds to 1.5.
                    double scaled = s.scale() > 0 ? val / s.scale() : val;
                    // Series whose value is NaN are left out of the point, so a metric event can
                    // carry an empty point.
                    point.put(s.label(), Math.round(scaled * 10.0) / 10.0);
                }
            }
            pushEvent("metric", new JSONObject()
                .put("v", 1)
                .put("chartId", def.chartId())
                .put("point", point)
                .put("ts", System.currentTimeMillis())
                .toString());
        } catch (Exception e) {
            // Endpoint might be temporarily unavailable — skip this tick silently
        }
    }

    private void pollOtlpAndPush(ChartDef def) {
        if (otlpStore == null) return;
        // OTLP polls are the only caller of the auto-enable in this class.
        autoEnableOtlpIfNeeded();
        JSONObject point = new JSONObject();
        for (SeriesDef s : def.series()) {
            String path = s.path(); // "metricName?k=v,k=v" or just "metricName"
            // The path is split at the first '?'. For example,
            // "http.server.request.count?http.method=GET" gives the name and the filter
            // "http.method=GET".
            int qm = path.indexOf('?');
            String metricName = qm >= 0 ? path.substring(0, qm) : path;
            String attrFilter = qm >= 0 ? path.substring(qm + 1) : null;
            double val = otlpStore.query(metricName, attrFilter);
            if (!Double.isNaN(val)) {
                double scaled = s.scale() > 0 ? val / s.scale() : val;
                point.put(s.label(), Math.round(scaled * 10.0) / 10.0);
            }
        }
        pushEvent("metric", new JSONObject()
            .put("v", 1)
            .put("chartId", def.chartId())
            .put("point", point)
            .put("ts", System.currentTimeMillis())
            .toString());
    }

    private static String fetchUrl(String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // The 5 s connect and read limits bound how long one poll can hold a scheduler thread.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // HttpURLConnection throws on an HTTP error status, so error responses skip the tick.
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean isPrometheusFormat(String raw) {
        if (raw == null) return false;
        String s = raw.stripLeading();
        return s.startsWith("# HELP") || s.startsWith("# TYPE");
    }

    /**
     * Parses Prometheus text-format metrics into a JSONObject mapping metric_name → value.
     * Label sets in {@code {...}} are stripped — first occurrence of each metric name wins.
     * If no valid lines are found, returns {@code null} so pollAndPush skips the tick.
     */
    private static JSONObject parsePrometheusResponse(String raw) {
        JSONObject result = new JSONObject();
        // For example, `http_requests_total{method="GET"} 1027 1395066363000` gives the name
        // http_requests_total and the value 1027. The timestamp is ignored.
        for (String line : raw.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Split metric_name{labels?} value [timestamp]
            int braceStart = line.indexOf('{');
            String metricName;
            String rest;
            if (braceStart >= 0) {
                metricName = line.substring(0, braceStart).trim();
                int braceEnd = line.indexOf('}', braceStart);
                // With no closing brace, rest is empty and the number parse fails, so the line is
                // skipped.
                rest = braceEnd >= 0 ? line.substring(braceEnd + 1).trim() : "";
            } else {
                int sp = line.indexOf(' ');
                // A line with neither braces nor a space has no value and is skipped.
                if (sp < 0) continue;
                metricName = line.substring(0, sp).trim();
                rest = line.substring(sp).trim();
            }
            // rest: value [timestamp]
            int nextSp = rest.indexOf(' ');
            String valueStr = nextSp >= 0 ? rest.substring(0, nextSp) : rest;
            try {
                double val = Double.parseDouble(valueStr);
                // Only the first label set of each metric name is kept. Later samples with the
                // same name are dropped.
                if (!result.has(metricName)) result.put(metricName, val);
            } catch (NumberFormatException ignored) {}
        }
        return result.isEmpty() ? null : result;
    }

    private void cancelPoller(String chartId) {
        ScheduledFuture<?> f = pollers.remove(chartId);
        // cancel(false) lets a poll that is already running finish.
        if (f != null) f.cancel(false);
    }

    private void pushEvent(String eventType, String data) {
        List<OutputStream> dead = null;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so clients added or removed
        // concurrently cause no exception.
        for (OutputStream client : clients) {
            try {
                writeTo(client, eventType, data);
            } catch (IOException e) {
                if (dead == null) dead = new ArrayList<>();
                dead.add(client);
            }
        }
        // Failed clients are removed after the loop, in one step.
        if (dead != null) clients.removeAll(dead);
    }

    private static void writeTo(OutputStream out, String eventType, String data) throws IOException {
        // This builds one SSE frame. The blank line ends the event, and the data line holds
        // compact single-line JSON.
        byte[] bytes = ("event: " + eventType + "\ndata: " + data + "\n\n")
            .getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Locking on the stream stops a broadcast and serveClient's heartbeat from interleaving
        // the bytes of two frames.
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Browsers receive only labels, colours and the dashed flag. Endpoint, interval, paths and
     * scales stay on the server.
     */
    private static String buildChartDefJson(ChartDef def) {
        JSONArray series = new JSONArray();
        for (SeriesDef s : def.series()) {
            JSONObject o = new JSONObject()
                .put("label", s.label())
                .put("color", s.color());
            if (s.dashed()) o.put("dashed", true);
            series.put(o);
        }
        return new JSONObject()
            .put("v", 1)
            .put("chartId", def.chartId())
            .put("chartType", def.chartType())
            .put("title", def.title())
            .put("series", series)
            .toString();
    }

    /** Strips the HTTP status prefix added by PayaraDataSource.fetchMonitoringEndpoint. */
    private static JSONObject parseMonitoringResponse(String raw) {
        // Strings that start with "error" are treated as failures.
        if (raw == null || raw.startsWith("error")) return null;
        // Strip "HTTP 200\n" prefix if present
        String body = raw.startsWith("HTTP ") ? raw.substring(raw.indexOf('\n') + 1).trim() : raw;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Navigates a dot-separated path through nested JSONObjects and returns the
     * numeric leaf as a double, or Double.NaN if any step is missing or non-numeric.
     * Falls back to case-insensitive key matching when no exact key exists.
     */
    private static double extractPath(Object node, String path) {
        Object cur = node;
        // Keys that themselves contain dots cannot be addressed. For example, "a.b" reads key b
        // inside key a.
        for (String key : path.split("\\.")) {
            if (!(cur instanceof JSONObject jo)) return Double.NaN;
            Object val = jo.opt(key);
            // The fallback runs only for an absent key, and the first case-insensitive match in
            // keySet order is used.
            if (val == null) {
                // Case-insensitive fallback
                for (String k : jo.keySet()) {
                    if (k.equalsIgnoreCase(key)) { val = jo.opt(k); break; }
                }
            }
            cur = val;
        }
        // Any non-Number leaf, including numeric strings, gives NaN.
        return cur instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    @Override
    public void close() {
        // This stops the heartbeat and all pollers. Connected client streams are not closed here.
        scheduler.shutdownNow();
    }
}

/*
 * Agent-callable tools that turn a chart request into series definitions and hand it to
 * MetricsStreamService for polling and pushing. They also stop a registered chart by ID and report
 * which OpenTelemetry metric names the OtlpMetricStore holds. Each tool delegates to the injected
 * service or store and returns a string the agent reads, so a failed chart registration comes back
 * as text rather than as a thrown exception. The OTLP store is optional; without it the metric
 * listing reports that no receiver is running.
 */
package fish.payara.tools.ai.tools;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import fish.payara.tools.ai.web.MetricsStreamService;
import fish.payara.tools.ai.web.OtlpMetricStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agent tools that register live metric charts on the web UI stream.
 *
 * <p>When the agent calls {@link #startLiveMetricsChart} the chart is registered
 * with the stream service, which polls the specified endpoint at the requested
 * interval and pushes metric events to connected clients.
 */
public class MetricsStreamTools {

    private final MetricsStreamService streamService;
    /**
     * May be null when the one-argument constructor is used; listOtlpMetrics checks for that
     * before touching it.
     */
    private final OtlpMetricStore otlpStore;

    public MetricsStreamTools(MetricsStreamService streamService) {
        this(streamService, null);
    }

    public MetricsStreamTools(MetricsStreamService streamService, OtlpMetricStore otlpStore) {
        this.streamService = streamService;
        this.otlpStore = otlpStore;
    }

    @Tool("Register a live chart in the SSE stream so clients can display it in real time. "
            + "The chart polls any HTTP endpoint on a fixed interval and pushes metric events "
            + "to all connected clients. Returns the chartId to embed in the %%CHART%% live block. "
            + "Supported endpoint types: Payara admin REST monitoring paths "
            + "(/domain/server/...), MicroProfile Metrics (Prometheus text format), "
            + "MicroProfile Health (JSON), any JSON HTTP endpoint, or OpenTelemetry push signals "
            + "(otel:// prefix). "
            + "For otel:// charts, series path = OTel metric name (e.g. jvm.cpu.recent_utilization); "
            + "call listOtlpMetrics() first to see what Payara is pushing. "
            + "For unknown REST endpoints call fetchMonitoringEndpoint first to inspect the schema. "
            + "Call this tool BEFORE emitting the %%CHART%% block in your response.")
    public String startLiveMetricsChart(
            @P("Unique chart ID (camelCase, no spaces — e.g. 'heapMemory', 'httpRequests')") String chartId,
            @P("Chart type: 'line' (trend over time), 'gauge' (current utilisation %, solid=value dashed=max), "
               + "'sparkline' (many metrics compact dashboard), 'stacked-area' (cumulative components), "
               + "'bar' (static category comparison), 'heatmap' (static 2-D grid — not for live streaming)") String chartType,
            @P("Human-readable chart title shown above the chart, e.g. 'Heap Memory (MB)'") String title,
            @P("JSON array of series definitions: "
               + "[{\"label\":\"Used MB\",\"path\":\"extraProperties.entity.usedheapsize-count.count\","
               + "\"scale\":1048576,\"color\":\"#4caf50\",\"dashed\":false}]. "
               + "path is dot-notation into the response JSON (supports array indices a.0.b); "
               + "for Prometheus format it is the metric name. "
               + "scale divides the raw value (e.g. 1048576 = bytes→MB; 0 = no scaling).") String seriesJson,
            @P("Endpoint to poll: a path under /monitoring (e.g. '/domain/server/jvm/memory'), "
               + "a full URL — Prometheus metrics (http://host/metrics), MicroProfile Health "
               + "(http://host/health), or any JSON endpoint — "
               + "or a JMX MBean using jmx:// prefix (e.g. 'jmx://java.lang:type=Memory').") String endpoint,
            @P("Poll interval in milliseconds (minimum 1000, typical 3000)") int intervalMs) {
        // Any exception, whether from malformed series JSON in parseSeries or from registerChart,
        // is turned into an error string naming the chart, so the agent sees the failure as a tool
        // result.
        try {
            List<MetricsStreamService.SeriesDef> series = parseSeries(seriesJson);
            // Chart type, endpoint and intervalMs are passed through unchecked, so this method
            // does not enforce the one-second minimum described to the agent; the service's return
            // value becomes the tool result.
            return streamService.registerChart(chartId, chartType, title, series, endpoint, intervalMs);
        } catch (Exception e) {
            // If the exception has no message, string concatenation puts the text null after the
            // colon.
            return "error registering chart '" + chartId + "': " + e.getMessage();
        }
    }

    @Tool("Stop a live chart that was previously started with startLiveMetricsChart. "
            + "Sends a chart-remove event to all connected clients and halts polling.")
    public void stopLiveMetricsChart(
            @P("The chartId that was passed to startLiveMetricsChart") String chartId) {
        // Nothing is returned to the agent, so whatever removeChart does with an unknown chartId
        // is invisible here.
        streamService.removeChart(chartId);
    }

    @Tool("List all OpenTelemetry metric names currently held in the OTLP receiver. "
            + "Call this before constructing otel:// charts to confirm which metrics "
            + "Payara is pushing and to get the exact metric names.")
    public String listOtlpMetrics() {
        if (otlpStore == null) return "OTLP receiver is not running. "
                + "Start the agent and check startup output for the OTLP port.";
        Set<String> metrics = otlpStore.listMetrics();
        // Every call made while the store is empty repeats the auto-enable attempt, and the agent
        // is told to retry instead of getting a final answer.
        if (metrics.isEmpty()) {
            // Nothing received yet: ask the stream service to enable OTLP export if needed.
            streamService.autoEnableOtlpIfNeeded();
            return "No OTel metrics received yet. Auto-configuration has been attempted "
                    + "— wait a few seconds and call listOtlpMetrics() again.";
        }
        // Copying into a TreeSet sorts the names alphabetically, so the order is stable between
        // calls; the count comes from the original set, so three names give a header of 3 followed
        // by three lines.
        return "Received OTel metrics (" + metrics.size() + "):\n"
                + String.join("\n", new TreeSet<>(metrics));
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static List<MetricsStreamService.SeriesDef> parseSeries(String json) {
        // Throws if the text is not a JSON array or if an element is not an object;
        // startLiveMetricsChart catches this.
        JSONArray arr = new JSONArray(json);
        List<MetricsStreamService.SeriesDef> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            // Missing keys fall back to defaults: label value, empty path, scale 0, a green colour
            // and a solid line. A bare {} therefore still yields one series, and an empty array
            // yields an empty list.
            list.add(new MetricsStreamService.SeriesDef(
                    o.optString("label", "value"),
                    o.optString("path", ""),
                    o.optDouble("scale", 0),
                    o.optString("color", "#4caf50"),
                    o.optBoolean("dashed", false)));
        }
        return list;
    }
}

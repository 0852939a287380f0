package fish.payara.tools.ai.tools;

public interface PayaraDataSource {

    /**
     * Run a suggested asadmin command, subject to the configured
     * {@code PAYARA_AI_ASADMIN_AUTOEXEC} policy. Use this for commands the
     * AGENT picked autonomously (e.g. via {@code runAsadmin}).
     */
    String executeAsadmin(String command);

    /**
     * Run an asadmin command the USER has explicitly authorised — either by
     * typing it verbatim ("asadmin list-applications") or by saying "yes" when
     * the agent asked for permission. Bypasses the autoexec gate.
     */
    String executeAsadminApproved(String command);

    /**
     * Calls an arbitrary path under Payara's REST Monitoring Service tree at
     * /monitoring/... (JVM, HTTP, web, Hazelcast etc.).
     *
     * <p>If the monitoring service is currently disabled (i.e. domain.xml has
     * monitoring levels set to OFF), the implementation auto-enables monitoring
     * modules at HIGH level and retries the call transparently.
     */
    String fetchMonitoringEndpoint(String endpoint);

    String queryJmxMbean(String mbeanName);

    /**
     * Fetch the attributes of the given MBean as JSON.
     */
    String fetchJmxAsJson(String mbeanName);

    String readDomainXml();

    String tailServerLog(int lines);

    String fetchMicroProfileHealth(String subPath);

    String fetchMicroProfileMetrics(String scope);

    String listDeployedApplications();

    String getConnectionPoolStats(String poolName);

    String listDataGridMembers();

    String searchServerLog(String pattern, int maxLines);

    String listConnectionPools();

    String listJmsDestinations();

    String getServerInfo();

    String fetchJvmThreadDump();

    String listClusterInstances();

    String collectDiagnostics(String target, boolean obfuscate, String domainName);
}

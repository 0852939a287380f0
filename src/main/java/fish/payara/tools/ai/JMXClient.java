/*
 * Connects to the local JMX RMI connector, lists every registered MBean and shortens each object
 * name to a grouping prefix. Callers get a short, sorted list of MBean families instead of every
 * individual name. getParentNodes does the whole job in one call and keeps no state, and main only
 * prints its result.
 */
package fish.payara.tools.ai;

import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXClient {
    public static void main(String[] args) {
        System.out.println(getParentNodes());
    }

    /**
     * Retrieve all parent/base MBean patterns.
     * Groups resources by cutting their object names at the name or tag0 key.
     */
    public static Set<String> getParentNodes() {
        // The TreeSet sorts the prefixes and drops duplicates, so many MBeans that share a prefix
        // yield a single entry.
        Set<String> parents = new TreeSet<>();
        String url = "service:jmx:rmi:///jndi/rmi://localhost:8686/jmxrmi";
        // The connector is closed however the query ends.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url), null)) {
            MBeanServerConnection mbsc = connector.getMBeanServerConnection();

            // A null name and a null query match every registered MBean.
            Set<ObjectName> names = mbsc.queryNames(null, null);

            for (ObjectName name : names) {
                String fullName = name.toString();
                if (fullName.contains("domain/configs/config")) {
                    continue; // Exclude config stuff
                }

                // The name is cut at whichever of ",name=" or ",tag0=" comes first, and is kept
                // whole when neither appears. For example,
                // "java.lang:type=MemoryPool,name=Metaspace" becomes "java.lang:type=MemoryPool".
                // A key written straight after the colon has no leading comma, so it is not cut.
                int cutAt = fullName.length();
                int nameIdx = fullName.indexOf(",name=");
                int tag0Idx = fullName.indexOf(",tag0=");

                if (nameIdx != -1 && nameIdx < cutAt) cutAt = nameIdx;
                if (tag0Idx != -1 && tag0Idx < cutAt) cutAt = tag0Idx;

                String parent = fullName.substring(0, cutAt);
                parents.add(parent);
            }

        } catch (Exception ex) {
            // Any failure, including a refused connection, is only logged. The prefixes gathered
            // so far, possibly none, are still returned.
            Logger.getLogger(JMXClient.class.getName()).log(Level.SEVERE, null, ex);
        }
        return parents;
    }

}

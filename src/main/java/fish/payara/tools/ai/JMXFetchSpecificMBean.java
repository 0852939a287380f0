/*
 * Reads every attribute of every MBean that matches a given object name and returns them as text,
 * one "name = value" line each. Each call opens its own JMX connection, and the try-with-resources
 * block closes it on return or failure.
 */
package fish.payara.tools.ai;

import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXFetchSpecificMBean {

    public static String execute(String mbean) throws Exception {
        StringBuilder sb = new StringBuilder();
        String url = "service:jmx:rmi:///jndi/rmi://localhost:8686/jmxrmi";
        JMXServiceURL serviceURL = new JMXServiceURL(url);
        try (JMXConnector connector = JMXConnectorFactory.connect(serviceURL, null)) {
            MBeanServerConnection mbsc = connector.getMBeanServerConnection();

            // Point at a specific MBean pattern
            ObjectName query = new ObjectName(mbean + ",*");

            // The appended ",*" turns the name into a property-list pattern, so
            // "java.lang:type=MemoryPool" also matches "java.lang:type=MemoryPool,name=Metaspace".
            // A malformed name makes the ObjectName constructor throw out of this method.
            Set<ObjectName> matchingNames = mbsc.queryNames(query, null);
            for (ObjectName objectName : matchingNames) {

                MBeanInfo info = mbsc.getMBeanInfo(objectName);
                MBeanAttributeInfo[] attributes = info.getAttributes();

                for (MBeanAttributeInfo attr : attributes) {
                    String attrName = attr.getName();

                    try {
                        Object value = mbsc.getAttribute(objectName, attrName);
                        // Lines from several MBeans run together, with no object name between
                        // them.
                        sb.append(attrName).append(" = ").append(value).append("\n");
                    } catch (Exception e) {
                        // An unreadable attribute is reported on standard output only and left out
                        // of the returned text, so one bad attribute does not stop the scan.
                        System.out.println(attrName + " = [unable to read] (" + e.getMessage() + ")");
                    }
                }
            }
        }

        return sb.toString();
    }
}

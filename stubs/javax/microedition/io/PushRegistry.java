/*
 * Stand-in of the push registry for MicroEmulator, whose own registers nothing: it comes before
 * microemu's on the classpath. A registered "sms://" connection is listed as available while
 * messages wait at its port in the SMS radio stand-in, as a phone lists what woke the MIDlet.
 */
package javax.microedition.io;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PushRegistry
{
    private static final Hashtable registered = new Hashtable();

    /**
     * The filter is ignored and the MIDlet name goes unchecked here, unlike MIDP, which throws on
     * an unknown MIDlet class or a malformed connection or filter.
     */
    public static void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException, IOException
    {
        registered.put(connection, midlet);
    }

    public static String[] listConnections(boolean available)
    {
        Vector listed = new Vector();
        for (Enumeration e = registered.keys(); e.hasMoreElements();)
        {
            String connection = (String) e.nextElement();
            if (!available || org.microemu.cldc.sms.Connection.hasMessages(connection))
            {
                listed.addElement(connection);
            }
        }
        String[] connections = new String[listed.size()];
        listed.copyInto(connections);
        return connections;
    }
}

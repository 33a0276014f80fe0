/*
 * Start for a person: the hub server stand-in on this machine, then the Swing MicroEmulator (the
 * app's host) showing the MIDlet, with the JAD given as the first argument.
 */
package hubserver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public final class Start
{
    public static void main(String[] args) throws Exception
    {
        HubServer server = server(args[0]);
        server.start(new File(System.getProperty("user.home"), "keys"));
        org.microemu.app.Main.main(new String[] { "--appclassloader", "system", "--rms", "file", "--propertiesjad", args[0], "net.valrotro.mobile.valrotro" });
    }

    /** The stand-in at the URLs the JAD points the app at, with the accounts beside this file. */
    public static HubServer server(String jad) throws Exception
    {
        Properties properties = new Properties();
        properties.load(new FileInputStream(jad));
        return new HubServer(properties.getProperty("valrotro-URL"), properties.getProperty("valrotro-server-URL"), new File("stubs/hubserver/accounts.txt"));
    }
}

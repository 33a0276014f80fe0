/*
 * Start for a person: the Swing MicroEmulator (the app's host) showing the MIDlet, with the JAD
 * given as the first argument.
 */
package hubserver;

public final class Start
{
    public static void main(String[] args) throws Exception
    {
        org.microemu.app.Main.main(new String[] { "--appclassloader", "system", "--rms", "file", "--propertiesjad", args[0], "net.valrotro.mobile.valrotro" });
    }
}

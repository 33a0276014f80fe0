/*
 * Runs the app's MIDlet inside MicroEmulator with no window and gives tests a user's controls over
 * it. Static methods manage one shared HubServer and seed it with hubs and friendships. Instance
 * methods press keys, fire commands and type text. Each queues its work on the display's event
 * thread with callSerially, then calls sync so the test sees the effect. Reads of the current
 * screen, rows, picture and status also sync first, then reach into the hub screen's private
 * fields by reflection. raised keeps the screen shown right after a command or key, so alert can
 * still read an alert that a later setCurrent covered.
 */
package net.valrotro.mobile;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import hubserver.HubServer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MIDlet in-process in MicroEmulator, headless, with the app's JAD, and drives it
 * as a user does: commands, hyperlink items, keys, and reads of the current screen.
 */
public final class Phone
{
    /**
     * The folder that start(true) deletes, so that a new phone begins with empty record stores.
     */
    public static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
    /**
     * One server at a time for all phones. startServer stops the previous one, and hub and friends
     * act on whichever is current, so startServer must run first.
     */
    private static HubServer server;
    /**
     * The screen that was current right after the last command or key was handled; written on the
     * event thread and read by alert.
     */
    private Displayable raised;
    /**
     * URLs the app asked the platform to open, in request order, as recorded by the context's
     * platformRequest.
     */
    public final Vector browsed = new Vector();
    public final valrotro app;

    /** A new hub server stand-in, empty but for its accounts, where the JAD points the app. */
    public static HubServer startServer() throws Exception
    {
        if (server != null)
        {
            server.stop();
        }
        // Built from the same JAD that the MIDlet reads its properties from.
        server = hubserver.Start.server("src/main/jad/valrotro.jad");
        server.start(new File(System.getProperty("user.home"), "keys"));
        return server;
    }

    /** Puts a hub with its first post on the server, as its owner made it earlier. */
    public static HubServer.Hub hub(String owner, String name, String text)
    {
        HubServer.Hub hub = new HubServer.Hub();
        hub.owner = owner;
        hub.name = name;
        HubServer.Post post = new HubServer.Post();
        post.author = owner;
        post.text = text;
        post.time = System.currentTimeMillis();
        hub.posts.add(post);
        server.hubs.put(hub.path(), hub);
        // The owner's lastSeen for the new hub starts at 0. The owner must already be a user on
        // the server, or get returns null here.
        server.users.get(owner).lastSeen.put(hub.path(), new Integer(0));
        return hub;
    }

    /** Makes two users friends on the server. */
    public static void friends(String one, String two)
    {
        // Both sides are added, so each user appears in the other's friends.
        server.users.get(one).friends.add(two);
        server.users.get(two).friends.add(one);
    }

    /** Opens a row of the welcome menu as a user does: UP to the top, DOWN to it, FIRE. */
    public void menu(int row) throws Exception
    {
        // UP is pressed while the selection is past the target row, and also while hubScreen.layer
        // is visible, so the DOWN presses start only with the layer hidden. For example, going
        // from row 3 to row 1 takes two UPs and then FIRE.
        while (app.hubScreen.selectedIndex > row || app.hubScreen.layer.isVisible())
        {
            key(Canvas.UP);
        }
        while (app.hubScreen.selectedIndex < row)
        {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    /** Moves the selection to the row with that text, as a user does with UP and DOWN. */
    public void select(String text) throws Exception
    {
        // indexOf compares with equals, so the text must match a row exactly; a miss fails with
        // the rows listed.
        int index = rows().indexOf(text);
        if (index == -1)
        {
            throw new AssertionError("no row " + text + " in " + rows());
        }
        while (app.hubScreen.selectedIndex > index)
        {
            key(Canvas.UP);
        }
        while (app.hubScreen.selectedIndex < index)
        {
            key(Canvas.DOWN);
        }
    }

    /** Goes back to the welcome screen and opens the hubs list. */
    public void hubs() throws Exception
    {
        // Back is pressed until mode 4, the welcome screen's mode. A screen without Back makes
        // command fail after its five-second wait.
        while (app.hubScreen.mode != 4)
        {
            command("Back");
        }
        menu(0);
        // The list counts as open only once mode 6 is reached and busy is cleared.
        await("the hubs", () -> app.hubScreen.mode == 6 && !app.hubScreen.busy);
    }

    /** Writes a message in the message editor, as "Write message" and OK do. */
    public void write(String text) throws Exception
    {
        command("Write message");
        // The field is looked up by its exact label, Messsage.
        type("Messsage", text);
        command("OK");
    }

    /** The value of a text field on the current form. */
    public String field(String label) throws Exception
    {
        // The cast fails if the current screen is not a Form.
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel()))
            {
                return ((TextField) form.get(i)).getString();
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Waits up to 20 seconds for the condition. */
    public void await(String what, Callable<Boolean> condition) throws Exception
    {
        await(what, condition, 20000);
    }

    public void await(String what, Callable<Boolean> condition, long millis) throws Exception
    {
        // The condition is checked before the deadline, so one that is already true returns at
        // once. On timeout the error names the wait and shows the status and rows.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("waited for " + what + "; status " + status() + ", rows " + rows());
            }
            Thread.sleep(50);
        }
        // A final sync lets whatever the event thread has already queued finish before the caller
        // asserts.
        sync();
    }

    /** Logs in on the login form and waits for the friends list that follows. */
    public void login(String user, String password) throws Exception
    {
        type("User name", user);
        type("User password", password);
        click("Login");
        // The expected status has a trailing space, and the match is exact.
        await("login", () -> "Login successful ".equals(status()));
        firstPoll();
    }

    /** Waits for the answer to the first full poll after a login, typed or stored. */
    public void firstPoll() throws Exception
    {
        // firstLoad is private in valrotro. The first poll counts as answered once it turns false,
        // with 40 seconds allowed.
        final Field firstLoad = valrotro.class.getDeclaredField("firstLoad");
        firstLoad.setAccessible(true);
        await("the first poll", () -> !firstLoad.getBoolean(app), 40000);
    }

    /** Starts the MIDlet; a new phone has empty record stores. */
    public static Phone start(boolean newPhone) throws Exception
    {
        if (newPhone)
        {
            delete(HOME);
        }
        return new Phone();
    }

    private Phone() throws Exception
    {
        // A context without a window: a NoUi display component with J2SE input, display and fonts,
        // and resources read from the test classpath.
        EmulatorContext context = new EmulatorContext()
        {
            private final NoUiDisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            // Requests to open a URL are only recorded in browsed, never opened.
            public boolean platformRequest(String url) { browsed.addElement(url); return false; }
        };
        Common common = new Common(context);
        // The MIDlet is loaded by the system class loader, with file record stores, the default
        // device and properties from the app's JAD, and the last argument names the MIDlet class.
        common.initParams(new ArrayList(Arrays.asList(new String[] { "--appclassloader", "system", "--rms", "file", "-d", DeviceImpl.DEFAULT_LOCATION,
                "--propertiesjad", new File("src/main/jad/valrotro.jad").getAbsolutePath(), "net.valrotro.mobile.valrotro" })),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // The MIDlet instance that MicroEmulator created, which every other method drives.
        app = (valrotro) MIDletBridge.getCurrentMIDlet();
    }

    private DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Waits until the event thread has run everything queued before. */
    public void sync() throws Exception
    {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        // Taking done's lock before queuing means the runnable cannot flag and notify until this
        // thread is already waiting. ran is an array so the anonymous class can set it.
        synchronized (done)
        {
            app.display.callSerially(new Runnable()
            {
                public void run()
                {
                    synchronized (done)
                    {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            long end = System.currentTimeMillis() + 5000;
            // Waits at most five seconds, then returns without error even if the marker never ran.
            // ran is rechecked after every wakeup.
            while (!ran[0] && System.currentTimeMillis() < end)
            {
                done.wait(100);
            }
        }
    }

    public Displayable current() throws Exception
    {
        // sync first, so a setCurrent queued by earlier work has taken effect.
        sync();
        return access().getCurrent();
    }

    /**
     * The text of the alert on screen, or of the alert that the last command or click raised:
     * microemu shows an alert at once, so a plain setCurrent queued just before it covers it.
     */
    public String alert() throws Exception
    {
        Displayable d = current();
        // With no alert on screen, it falls back to the screen recorded right after the last
        // command or key.
        d = d instanceof Alert ? d : raised;
        return d instanceof Alert ? ((Alert) d).getString() : null;
    }

    /**
     * Fires the command with that label on the current screen, on the event thread; what it throws
     * is thrown here. A screen that is still setting its commands gets a few seconds to offer it.
     */
    public void command(final String label) throws Exception
    {
        // fire returns false while no command has that label, so await retries until the screen
        // offers it or five seconds pass.
        await("the command " + label, () -> fire(label), 5000);
    }

    private boolean fire(String label) throws Exception
    {
        final Displayable d = current();
        // The label is matched against the commands the current UI offers, and the first match
        // wins.
        Vector commands = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            final Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label))
            {
                // An exception from commandAction is thrown on the event thread, so it is stored
                // and rethrown here after sync.
                final RuntimeException[] thrown = new RuntimeException[1];
                app.display.callSerially(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            access().commandAction(c, d);
                        }
                        catch (RuntimeException e)
                        {
                            thrown[0] = e;
                        }
                        // raised is taken even when commandAction threw, before any setCurrent it
                        // queued has run.
                        raised = access().getCurrent();
                    }
                });
                sync();
                if (thrown[0] != null)
                {
                    throw thrown[0];
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Activates the hyperlink item with that text on the current form as a user does: UP or DOWN
     * through the form's own traversal until the item has the focus, then FIRE.
     */
    public void click(String text) throws Exception
    {
        Form form = (Form) current();
        // focusItemIndex is private in MicroEmulator's Form, so it is read by reflection to see
        // which item has the focus.
        Field focus = Form.class.getDeclaredField("focusItemIndex");
        focus.setAccessible(true);
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            if (item instanceof StringItem && text.equals(((StringItem) item).getText()))
            {
                // At most 40 presses, each direction chosen from where the focus is now; if the
                // focus never lands on the item, the click fails.
                for (int presses = 0; presses < 40 && focus.getInt(form) != i; presses++)
                {
                    key(focus.getInt(form) > i ? Canvas.UP : Canvas.DOWN);
                }
                if (focus.getInt(form) != i)
                {
                    throw new AssertionError("the focus never reaches " + text);
                }
                key(Canvas.FIRE);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * Presses and releases the key of a game action (Canvas.UP, DOWN, FIRE) through the display's
     * key handling, and keeps the screen it raised before a setCurrent it queued runs.
     */
    public void key(int gameAction) throws Exception
    {
        // The key code comes from hubScreen's mapping and is used whatever screen is current.
        final int code = ((Canvas) app.hubScreen).getKeyCode(gameAction);
        app.display.callSerially(new Runnable()
        {
            public void run()
            {
                access().keyPressed(code);
                access().keyReleased(code);
                // The nested runnable is queued behind whatever the key handlers queued while they
                // ran, and stores the screen current at that point in raised.
                app.display.callSerially(new Runnable()
                {
                    public void run()
                    {
                        raised = access().getCurrent();
                    }
                });
            }
        });
        // Two syncs are needed: the first waits for the press and release, the second for the
        // nested runnable queued during them.
        sync();
        sync();
    }

    /** Types into the text field with that label on the current form. */
    public void type(String label, String text) throws Exception
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel()))
            {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** The texts of the rows the hub screen paints. */
    public Vector rows() throws Exception
    {
        sync();
        // items is private. Each row is an Object[] whose first element is the text painted, and
        // null rows are skipped.
        Field field = app.hubScreen.getClass().getDeclaredField("items");
        field.setAccessible(true);
        Vector items = (Vector) field.get(app.hubScreen);
        Vector texts = new Vector();
        for (int i = 0; i < items.size(); i++)
        {
            Object[] row = (Object[]) items.elementAt(i);
            if (row != null)
            {
                texts.addElement(row[0]);
            }
        }
        return texts;
    }

    /** The picture the hub screen shows (photo, snapshot or attachment), or null. */
    public javax.microedition.lcdui.Image picture() throws Exception
    {
        sync();
        Field field = app.hubScreen.getClass().getDeclaredField("picture");
        field.setAccessible(true);
        return (javax.microedition.lcdui.Image) field.get(app.hubScreen);
    }

    /** The status line of the hub screen. */
    public String status() throws Exception
    {
        sync();
        Field field = app.hubScreen.getClass().getDeclaredField("statusText");
        field.setAccessible(true);
        return (String) field.get(app.hubScreen);
    }

    public void stop() throws Exception
    {
        // Destroys the MIDlet only while MicroEmulator still has a context for it, so a phone that
        // was already stopped, as LoginTest does before restarting, can be stopped again.
        if (MIDletBridge.getMIDletContext(app) != null)
        {
            MIDletBridge.getMIDletAccess(app).destroyApp(true);
        }
    }

    private static void delete(File file)
    {
        // Depth first, so children are deleted before their folder. listFiles gives null for a
        // plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        file.delete();
    }
}

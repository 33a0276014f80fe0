/*
 * Serves as the client's main Canvas: it shows the welcome menu, the hub, friend and feed lists, a
 * hub's posts, a photo or profile, and the hub composer, and it turns keys and Commands into
 * requests on the owning valrotro. Answers come back through two paths: parsers fill the parsed
 * rows or the fields, and setters such as refreshView, showLoad, showEntries and the set…Item
 * methods turn them into the display rows that paint draws. The mode decides which Commands
 * prepare installs and how paint lays out the screen, so every mode change goes through setMode,
 * which also snapshots the shown rows for the history stack. pushHistory and navigate keep that
 * stack, so Back can return to an earlier list without fetching it again. working marks old
 * answers as used and shows progress before each request, and setStatus ends that progress when
 * the answer is in. The per-user SettingsStores are opened by resetState and saved by persist.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.valrotro.mobile.valrotro;

/**
 * The main screen. It keeps the rows the parsers deliver, the list rows it paints, the per-user
 * stores and the screen mode, and it starts the hub jobs of valrotro by Commands or FIRE on the
 * selected row. Modes: 1 hub view, 3 new hub, 4 welcome, 6 hubs, 10 history, 11 friends,
 * 12 photo or profile, 13 members, 14 my stuff, 16 picture taken, 19 feeds, 22 friend picker.
 */
public class HubScreen extends Canvas implements CommandListener
{
    /**
     * Index in labels of the hubs entry; refreshHubList writes the updated count into it and
     * resetState restores the plain text.
     */
    public static final int HUB_LABEL_INDEX = 0;
    /**
     * Index in labels of the friends entry; resetState puts the plain text back after a login.
     */
    public static final int FRIENDS_LABEL_INDEX = 1;
    // a display row: painted text, icon, key (the row's label) and url
    private static final int TEXT = 0, ICON = 1, KEY = 2, URL = 3;

    /**
     * Nearly every action is handed on to this owner, and its fields (userName, listMode,
     * profileLoad, pendingImage, display) decide several branches here.
     */
    private final valrotro client;
    /**
     * Stack of Object[] {mode, title, rows, selection, pendingTitle, emptyFlag}, pushed by
     * pushHistory and popped by navigate; when it is empty, Back falls back to the welcome menu.
     */
    private final Vector history = new Vector();
    /**
     * Images keyed by url. showImage(String, Image) stores each one under both the download url
     * and the matching row url, so refreshView and select can find it by a row's src.
     */
    private final Hashtable imageCache = new Hashtable();
    /**
     * String[] {name, icon, extra} rows from addItem, read only through parsedAt; showLoading
     * replaces the Vector for each new answer.
     */
    private Vector parsed = new Vector();
    /**
     * When set, the parsed rows count as used: size returns 0 and parsedAt returns null, so an old
     * answer is not read again. working and the list modes of setMode set it, and showLoading
     * clears it.
     */
    private boolean consumed;
    /**
     * Flat triples of id or onClick, text and image src, which refreshView reads three at a time.
     */
    private Vector fields = new Vector();
    /**
     * Display rows, each an Object[] indexed by TEXT, ICON, KEY and URL; after initEntries a slot
     * stays null until a setter fills it, so paint skips null rows.
     */
    private Vector items = new Vector();
    /**
     * shownItems and shownSelected hold the rows and selection as they were when setMode last ran.
     * pushHistory saves this snapshot rather than items, so rows already loaded for the next list
     * do not replace what Back returns to.
     */
    private Vector shownItems = items;
    private int shownSelected;
    private Vector commands = new Vector();
    /**
     * Drawn centred under the title in modes 3, 12 and 16.
     */
    private Image picture;
    private Image logo;
    /**
     * Carries the picture from the byte[] addAcceptedHub to the String one, which decodes it once
     * and clears it.
     */
    private byte[] acceptedPicture;
    private String statusText;
    private String progressText;
    private String noticeText;
    /**
     * Set before an image is shown so that the next showImage(Image, boolean) pushes history and
     * moves to mode 12; it is used once and then cleared.
     */
    private boolean viewRequested;
    /**
     * Lets mode 12 draw the row list as well as the photo; setMode clears it whenever the new mode
     * is not 12.
     */
    private boolean profileShown;
    /**
     * Post offset for Older posts: select and Posts reset it to 0, and each Older adds 5.
     */
    private int firstPost;
    private Font font;
    /**
     * Editor for the feed URL. commandAction tests for it before any Command, so its OK is handled
     * even though that Command is not in the canvas set.
     */
    private TextBox feedBox;

    /**
     * Commands are made once so commandAction can match them by identity; the last argument is the
     * MIDP priority, where a lower number means more important within the same type.
     */
    private final Command openCommand = new Command("Open", Command.ITEM, 0);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.STOP, 9);
    private final Command moreCommand = new Command("More", Command.SCREEN, 2);
    private final Command newHubCommand = new Command("New hub", Command.SCREEN, 3);
    private final Command writeCommand = new Command("Write message", Command.SCREEN, 2);
    private final Command postCommand = new Command("Post", Command.SCREEN, 1);
    private final Command cameraCommand = new Command("Take picture", Command.SCREEN, 2);
    private final Command previousCommand = new Command("Previous post", Command.SCREEN, 3);
    private final Command postsCommand = new Command("Posts", Command.SCREEN, 3);
    private final Command olderCommand = new Command("Older posts", Command.SCREEN, 3);
    private final Command gotoCommand = new Command("Go to post", Command.SCREEN, 4);
    private final Command membersCommand = new Command("Members", Command.SCREEN, 4);
    private final Command inviteCommand = new Command("Invite", Command.SCREEN, 4);
    private final Command myStuffCommand = new Command("Save to my stuff", Command.SCREEN, 4);
    private final Command pageCommand = new Command("View hub", Command.SCREEN, 2);
    private final Command acceptCommand = new Command("Accept", Command.SCREEN, 2);
    private final Command declineCommand = new Command("Decline", Command.SCREEN, 3);
    private final Command blockCommand = new Command("Block user", Command.SCREEN, 4);
    private final Command deleteCommand = new Command("Delete hub", Command.SCREEN, 5);
    private final Command leaveCommand = new Command("Leave hub", Command.SCREEN, 5);
    private final Command nameCommand = new Command("Name", Command.SCREEN, 2);
    private final Command feedCommand = new Command("Feed URL", Command.SCREEN, 3);
    private final Command previewCommand = new Command("Preview", Command.SCREEN, 4);
    private final Command editCommand = new Command("Edit", Command.SCREEN, 4);
    private final Command nextCommand = new Command("Next", Command.SCREEN, 1);
    private final Command saveCommand = new Command("Save", Command.SCREEN, 5);
    private final Command createCommand = new Command("Create", Command.SCREEN, 1);
    private final Command removeCommand = new Command("Remove friend", Command.SCREEN, 3);
    private final Command stuffCommand = new Command("Their stuff", Command.SCREEN, 3);
    private final Command refreshCommand = new Command("Refresh", Command.SCREEN, 4);
    private final Command useCommand = new Command("Use in post", Command.SCREEN, 2);
    private final Command doneCommand = new Command("Done", Command.OK, 1);
    private final Command okCommand = new Command("OK", Command.OK, 1);

    // screen mode, title and navigation
    public int mode;
    /**
     * Shown in the title bar in every mode except 4, which shows client.welcomeText instead.
     */
    public String title;
    public int savedMode;
    public int nextMode;
    /**
     * Set by openHub to "(m)/" for the user's own hub or "(f)/" for a friend's, followed by
     * "owner/hub/".
     */
    public String currentUrl;
    /**
     * 1 when a list is known to be empty (initEntries with 0, or showEmpty on an empty row list);
     * it is saved and restored with each history entry.
     */
    public int emptyFlag;
    public int loadingFlag;
    public int menuState;
    /**
     * Index into items, or into labels in mode 4; keyPressed keeps it between 0 and count - 1, and
     * every list replacement resets it to 0.
     */
    public int selectedIndex;
    /**
     * First row that paint draws; paint moves it so that the selected row stays on screen.
     */
    public int scrollOffset;

    // status and queued notices
    public boolean busy;
    /**
     * Only the visibility flag of this 1x1 Sprite is used: it decides whether paint draws the
     * notice box and whether a key press dismisses it instead of moving.
     */
    public Sprite layer;
    /**
     * Queued notices. paint shows the first one, and each key press while the box is up removes
     * one.
     */
    public Vector messages = new Vector();

    // lists and stores
    public Hashtable entries = new Hashtable();
    /**
     * Friends picked in mode 22, each stored as key to key; select toggles them and Done joins the
     * keys with commas.
     */
    public Hashtable pendingList = new Hashtable();
    /**
     * The four stores are null until resetState opens them for the logged-in user; saveState
     * checks store for that reason.
     */
    public SettingsStore store;
    public SettingsStore buddyList;
    public SettingsStore counters;
    public SettingsStore hubsUpdated;
    /**
     * Rows of the welcome menu. In mode 4, select dispatches on the index into this array, so
     * reordering it changes what each row does.
     */
    public String[] labels = { "Hubs", "My friends", "Feeds", "My stuff", "My profile", "New hub", "Settings/Login" };
    /**
     * Number of buddyList values equal to "online", as text; selectList(4) computes it.
     */
    public String onlineText = "0";
    public int friendCount;
    public int hubCount;
    public int pageCount;
    public int loadAttempt;
    /**
     * Paging offsets: More adds 10 to offset for the hub list and to feedOffset for feeds.
     */
    public int offset;
    public int feedOffset;
    public int totalCount;
    public boolean acceptedMode;
    public boolean friendsMode;

    // the open hub and its posts
    public String hubLabel;
    /**
     * A "owner/hub/resource" path. Previous post acts only when it is set, and splits it at the
     * first and last slash: "ann/pets/p7" gives owner "ann", hub "pets", resource "p7".
     * showLoading clears it.
     */
    public String nextIndexPath;
    public int currentPost;
    public int postCount;
    public String inviteSender;
    public String profileText;
    public String pendingPost;
    public boolean pendingDraft;

    // composing
    public String pendingTitle;
    public String hubName;
    public String feedUrl;
    public boolean feedEnabled;
    public String itemName;
    public Image loadedImage;
    public byte[] portraitBytes;
    /**
     * In mode 3, when currentSkin equals previewSkin the Edit command is offered and the name and
     * feed lines are hidden; at the start, 0 against 1 means editing.
     */
    public int currentSkin, previewSkin = 1, normalSkin;
    /**
     * paint uses a pale yellow background instead of white when currentStyle equals previewStyle.
     */
    public int currentStyle, previewStyle = 1, normalStyle;

    public HubScreen(String title, valrotro owner, int mode)
    {
        // The owner has to be set before prepare runs, because mode 4's commands include
        // client.exitCommand.
        this.client = owner;
        this.title = title;
        this.mode = mode;
        // A Sprite needs an image, so a blank 1x1 one is made; the layer is never drawn, only its
        // visibility is read.
        layer = new Sprite(Image.createImage(1, 1));
        layer.setVisible(false);
        setCommandListener(this);
        prepare();
    }

    public final void load() throws IOException
    {
        // The splash image is drawn at the bottom of the welcome menu; Image.createImage throws
        // IOException when the resource is missing.
        logo = Image.createImage("/splash.png");
    }

    public final void initLayout()
    {
        // paint calls this itself when font is still null, so painting works before any layout
        // call.
        font = Font.getDefaultFont();
    }

    /**
     * The menu-style layout is the welcome menu.
     */
    public final void showMenu()
    {
        setMode(4);
    }

    public final void showLayout()
    {
        initLayout();
        repaint();
    }

    public final void setText(String text)
    {
        // Stored text is painted as the composer text in modes 3 and 16, and as a "> " line in
        // modes 1 and 10.
        pendingTitle = text;
        repaint();
    }

    /**
     * Opens the stores of the user who is now logged in and resets the counts and history.
     */
    public final void resetState()
    {
        // Every store name carries the user name, so each login has its own data: user "ann" gets
        // "net.spaces.ann", "net.buddies.ann" and so on.
        String user = client.userName;
        store = new SettingsStore("net.spaces." + user);
        buddyList = new SettingsStore("net.buddies." + user);
        counters = new SettingsStore("net.counters." + user);
        hubsUpdated = new SettingsStore("net.updated." + user);
        labels[HUB_LABEL_INDEX] = "Hubs";
        labels[FRIENDS_LABEL_INDEX] = "My friends";
        // The counts start from the stored sizes, so the menu shows them before anything is
        // fetched.
        friendCount = buddyList.size();
        hubCount = hubsUpdated.size();
        pageCount = 0;
        offset = 0;
        feedOffset = 0;
        history.removeAllElements();
        // Recomputes onlineText from the stored friends and saves buddyList.
        selectList(4);
        repaint();
    }

    public final void releaseResources()
    {
        // Stores are saved before the image cache is dropped.
        saveState();
        releaseImages();
    }

    public final void releaseImages()
    {
        imageCache.clear();
    }

    public final void collectGarbage()
    {
        System.gc();
    }

    // ---------------------------------------------------------------- modes and navigation

    public final void setMode(int mode)
    {
        // Entering mode 3 from another mode starts the composer with an empty row list; calling
        // setMode(3) again keeps the rows.
        if (mode == 3 && this.mode != 3)
        {
            items = new Vector();
        }
        // Entering a list mode marks the parsed rows as used, so a later size() does not hand the
        // same answer out again.
        if (mode == 6 || mode == 10 || mode == 11 || mode == 14 || mode == 19 || mode == 22)
        {
            consumed = true;
        }
        // The profile flag lasts only while the mode stays 12; refreshView sets it again after its
        // own setMode(12).
        profileShown = profileShown && mode == 12;
        this.mode = mode;
        // The snapshot is taken after the mode is set, so a later pushHistory saves the rows of
        // this mode.
        shownItems = items;
        shownSelected = selectedIndex;
        // Commands are rebuilt for the new mode before the repaint.
        prepare();
        repaint();
    }

    public final int getCurrentMode()
    {
        return mode;
    }

    /**
     * Saves the mode with the rows it showed; the rows of the next list may already be loaded.
     */
    public final void pushHistory(int mode, String key, Object data, String pendingTitle, int emptyFlag)
    {
        // Entry order {mode, title, rows, selection, pendingTitle, emptyFlag} must match the
        // indexes navigate reads.
        history.addElement(new Object[] { new Integer(mode), title, shownItems, new Integer(shownSelected), pendingTitle, new Integer(emptyFlag) });
    }

    /**
     * With back set, shows the state saved by the last pushHistory or openFriends.
     */
    public final void navigate(int mode, boolean back)
    {
        // If back is false or the stack is empty, this is only setMode(mode). Otherwise the saved
        // mode overrides the argument, and items are restored before setMode so that the new
        // snapshot is the restored list.
        if (back && !history.isEmpty())
        {
            Object[] entry = (Object[]) history.lastElement();
            history.removeElementAt(history.size() - 1);
            title = (String) entry[1];
            items = (Vector) entry[2];
            selectedIndex = ((Integer) entry[3]).intValue();
            pendingTitle = (String) entry[4];
            emptyFlag = ((Integer) entry[5]).intValue();
            mode = ((Integer) entry[0]).intValue();
        }
        setMode(mode);
    }

    /**
     * Opens the friend picker (mode 22) from a HubForm, from the stored friends when there are
     * any.
     */
    public final void openFriends(int mode, String title, Object data, String pendingTitle, int flag)
    {
        // History is pushed first, so Done or Back returns to the screen that opened the picker.
        pushHistory(mode, title, data, pendingTitle, flag);
        pendingList.clear();
        this.title = "Friends";
        client.display.setCurrent(this);
        // Stored friends are shown at once. With none stored, friendsMode is set and the friends
        // list is fetched instead, so the picker waits for that answer.
        if (buddyList.size() > 0)
        {
            showLoad(buddyList);
            setMode(22);
        }
        else
        {
            friendsMode = true;
            client.fetchList(4);
        }
    }

    public final void clearSelection()
    {
        pendingList.clear();
        selectedIndex = 0;
    }

    // ---------------------------------------------------------------- status and notices

    public final void setStatus(String message)
    {
        // A null message keeps the current status text but still ends the progress and the busy
        // state.
        if (message != null)
        {
            statusText = message;
        }
        progressText = null;
        busy = false;
        repaint();
    }

    public final void showStatusText(String text)
    {
        // The status bar shows progressText in place of statusText, so the old status is dropped.
        statusText = null;
        progressText = text;
        busy = true;
        repaint();
    }

    public final void startProgress()
    {
        statusText = null;
        busy = true;
        repaint();
    }

    public final void setProgress(String text)
    {
        progressText = text;
        repaint();
    }

    public final void showNotice(String text)
    {
        // The box shows the notice only while no queued message is waiting, because messages come
        // first in paint.
        noticeText = text;
        layer.setVisible(true);
        repaint();
    }

    /**
     * Drops the notice; the box stays while queued messages wait.
     */
    public final void hideNotice()
    {
        noticeText = null;
        // The box stays up while messages wait, and hides once they are gone.
        layer.setVisible(!messages.isEmpty());
        repaint();
    }

    /**
     * Shows the box while it has something to say: queued messages, a notice or a progress.
     */
    public final void showStatusLayer()
    {
        layer.setVisible(!messages.isEmpty() || noticeText != null || progressText != null);
        repaint();
    }

    public final void clearMessages()
    {
        messages.removeAllElements();
        noticeText = null;
        layer.setVisible(false);
        repaint();
    }

    public final void flushQueue()
    {
        if (!messages.isEmpty())
        {
            layer.setVisible(true);
        }
        repaint();
    }

    public final void startSending()
    {
        startProgress();
    }

    public final void showLoading()
    {
        // New Vectors for each answer, so rows of an earlier answer cannot mix in; consumed is
        // cleared so the new rows can be read.
        parsed = new Vector();
        fields = new Vector();
        consumed = false;
        nextIndexPath = null;
        setProgress("Loading");
    }

    public final void showEmpty()
    {
        // The flag is set only when no rows are shown; it is never cleared here.
        if (items.isEmpty())
        {
            emptyFlag = 1;
        }
        repaint();
    }

    /**
     * A failed hub list falls back to the first page kept in the store.
     */
    public final void showListError()
    {
        // Only a failed hub list (listMode 0) falls back to the stored hubs; other lists just
        // repaint.
        if (client.listMode == 0)
        {
            showLoad(store);
            setMode(6);
        }
        repaint();
    }

    // ---------------------------------------------------------------- the parsed rows

    public final int size()
    {
        // Reports 0 once the rows are consumed, so callers that loop to size() read nothing from
        // an old answer.
        return consumed ? 0 : parsed.size();
    }

    public final void addItem(String name, String icon, String extra)
    {
        parsed.addElement(new String[] { name, icon, extra });
    }

    private String parsedAt(int i, int field)
    {
        // Out of range or consumed gives null, so the accessors below never throw for a bad index.
        if (consumed || i < 0 || i >= parsed.size())
        {
            return null;
        }
        return ((String[]) parsed.elementAt(i))[field];
    }

    public final String labelAt(int i)
    {
        String label = parsedAt(i, 0);
        // Gives "" rather than null, so callers can use the label as text without checking.
        return label == null ? "" : label;
    }

    public final String iconAt(int i)
    {
        return parsedAt(i, 1);
    }

    public final String urlAt(int i)
    {
        return parsedAt(i, 2);
    }

    public final Image imageAt(int i)
    {
        return decode(iconAt(i));
    }

    private static Image decode(String base64)
    {
        // No icon string means no icon.
        if (base64 == null)
        {
            return null;
        }
        try
        {
            byte[] bytes = Base64.decodeBase64(base64);
            return scale(Image.createImage(bytes, 0, bytes.length));
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    /**
     * A thumbnail is drawn once where it is made, so that it is whole before a row paints it.
     */
    private static Image scale(Image image)
    {
        // Only images wider or taller than 32 are shrunk: 40x20 goes through thumbnail, 32x32 is
        // returned as it is.
        if (image.getWidth() > 32 || image.getHeight() > 32)
        {
            Image thumbnail = ImageLoader.thumbnail(image);
            Image.createImage(1, 1).getGraphics().drawImage(thumbnail, 0, 0, Graphics.TOP | Graphics.LEFT);
            return thumbnail;
        }
        return image;
    }

    public final void appendField(String field)
    {
        // null becomes "" so the triples stay aligned and refreshView can call indexOf on every
        // text.
        fields.addElement(field == null ? "" : field);
    }

    /**
     * Builds the hub view rows from the fields: id or onClick, text and image src of each item.
     */
    public final void refreshView()
    {
        Vector rows = new Vector();
        // A trailing incomplete triple is skipped: 7 fields make 2 rows and ignore the seventh.
        for (int i = 0; i + 2 < fields.size(); i += 3)
        {
            String text = (String) fields.elementAt(i + 1);
            String src = (String) fields.elementAt(i + 2);
            Image icon = null;
            // A text with an embedded image keeps the part before the marker as the row text and
            // decodes everything after the marker as the icon.
            int marker = text.indexOf("base64EncodedImage");
            if (marker != -1)
            {
                icon = decode(text.substring(marker + "base64EncodedImage".length()));
                text = text.substring(0, marker);
            }
            else if (imageCache.get(src) != null)
            {
                icon = scale((Image) imageCache.get(src));
            }
            // The src is kept as the row url, which is what showImage(String, Image) later matches
            // downloads against.
            rows.addElement(new Object[] { TextUtil.unescapeXml(text), icon, fields.elementAt(i), src });
        }
        items = rows;
        selectedIndex = 0;
        scrollOffset = 0;
        // For a profile, history is pushed before setMode(12), so Back returns to the screen the
        // profile was opened from.
        if (client.profileLoad)
        {
            // a profile has a screen of its own: its rows under the photo when one follows
            pushHistory(mode, title, null, pendingTitle, emptyFlag);
            picture = null;
            setMode(12);
            profileShown = true;
        }
        // the answer is shown: the progress of the request ends, pictures keep their own
        setStatus(null);
    }

    // ---------------------------------------------------------------- the list rows

    public final void initEntries(int n)
    {
        items = new Vector();
        // setSize fills the Vector with nulls; setMenuItem, setLinkItem or setFeedItem fill each
        // index later, and paint skips the ones left null.
        items.setSize(n);
        selectedIndex = 0;
        scrollOffset = 0;
        // n == 0 marks the list as empty at once; otherwise the flag is cleared.
        emptyFlag = n == 0 ? 1 : 0;
    }

    public final void setMenuItem(int i, String label, Image icon, Image icon2)
    {
        // The url comes from the parsed row with the same index, so it is null if that row is
        // missing or the rows are already consumed.
        items.setElementAt(new Object[] { displayText(label), icon, label, parsedAt(i, 2) }, i);
    }

    public final void setLinkItem(int i, String label, String url, String icon)
    {
        items.setElementAt(new Object[] { displayText(label), decode(icon), label, url }, i);
    }

    public final void setFeedItem(int i, String label, String icon, String name)
    {
        String[] parts = new String[3];
        // parseBracketHash fills parts; the row text uses parts[1] after the feed name, and the
        // name is kept as the row url, which currentHubPath reads in mode 19.
        TextUtil.parseBracketHash(label, parts);
        items.setElementAt(new Object[] { name + ": " + parts[1], decode(icon), label, name }, i);
    }

    /**
     * An invitation "hub[[[message]]]owner###code" reads "Invite: hub from owner"; other labels
     * lose their "```" or "[[[" marker and what follows it.
     */
    private static String displayText(String label)
    {
        // "###" is checked first, so an invitation label is never cut at "```" or "[[[".
        if (label.indexOf("###") != -1)
        {
            return "Invite: " + TextUtil.beforeOpenMarker(label) + " from " + TextUtil.betweenMarkers(label);
        }
        // "```" is searched before "[[[": "a[[[b```c" shows as "a[[[b".
        int marker = label.indexOf("```");
        if (marker == -1)
        {
            marker = label.indexOf("[[[");
        }
        return marker == -1 ? label : label.substring(0, marker);
    }

    public final void storeEntry(String key, String value, String extra)
    {
        // Stored as "value|extra": ("k", "v", "e") gives "v|e", and ("k", "v", null) gives just
        // "v".
        entries.put(key, (value == null ? "" : value) + (extra == null ? "" : "|" + extra));
    }

    public final void selectList(int listId)
    {
        // List 0 saves the hub store; list 4 recounts online friends and saves the friend store;
        // other ids do nothing.
        if (listId == 0)
        {
            persist(store);
        }
        else if (listId == 4)
        {
            int online = 0;
            for (Enumeration e = buddyList.values.elements(); e.hasMoreElements();)
            {
                if ("online".equals(e.nextElement()))
                {
                    online++;
                }
            }
            onlineText = String.valueOf(online);
            persist(buddyList);
        }
    }

    /**
     * Shows a stored list: hubs keep "message|image" as value, friends their status.
     */
    public final void showLoad(SettingsStore s)
    {
        if (s == null)
        {
            return;
        }
        Vector rows = new Vector();
        // buddyOrder gives a fixed row order when the store has one; otherwise the order is the
        // Hashtable's key order, which is not fixed.
        Enumeration keys = s.buddyOrder != null ? s.buddyOrder.elements() : s.values.keys();
        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            String value = s.getValue(key);
            // The friend store is matched by identity, so only buddyList gets status rows such as
            // "ann (online)".
            if (s == buddyList)
            {
                rows.addElement(new Object[] { key + " (" + value + ")", null, key, null });
            }
            else
            {
                // A hub value "url|icon" splits at the first bar; with no bar the whole value is
                // the url and there is no icon. The "" that addAcceptedHub stores gives an empty
                // url and no icon.
                int bar = value.indexOf('|');
                String url = bar == -1 ? value : value.substring(0, bar);
                rows.addElement(new Object[] { displayText(key), bar == -1 ? null : decode(value.substring(bar + 1)), key, url });
            }
        }
        items = rows;
        selectedIndex = 0;
        scrollOffset = 0;
        repaint();
    }

    public final void showEntries(int count, Enumeration names, int mode) throws Exception
    {
        Vector rows = new Vector();
        // At most count rows, and fewer if names runs out first.
        for (int i = 0; i < count && names.hasMoreElements(); i++)
        {
            String name = (String) names.nextElement();
            rows.addElement(new Object[] { name, null, name, null });
        }
        items = rows;
        selectedIndex = 0;
        scrollOffset = 0;
        setMode(mode);
    }

    public final void deleteRange(int listMode) throws Exception
    {
        // The store records matching the key are deleted, then the row; selectedIndex may then
        // point past the end, which showDetails clamps.
        Object[] row = selectedRow();
        if (row != null)
        {
            store.deleteMatchingRecords((String) row[KEY]);
            items.removeElement(row);
        }
    }

    public final void showDetails() throws Exception
    {
        // Clamps the selection after rows are removed: with 3 rows an index of 3 becomes 2, and
        // with none it becomes 0.
        if (selectedIndex >= items.size())
        {
            selectedIndex = Math.max(0, items.size() - 1);
        }
    }

    public final void refreshRange(int listMode) throws Exception
    {
        repaint();
    }

    /**
     * Drops the list, and fetches the hub list again when it was showing.
     */
    public final void clearEntries()
    {
        entries = null;
        items = new Vector();
        // Only the hub list is fetched again, from its first page; other modes just show an empty
        // list.
        if (mode == 6)
        {
            offset = 0;
            client.fetchList(0);
        }
        repaint();
    }

    public final void refreshFriends()
    {
        // A plain friends fetch, not one started by the friend picker.
        friendsMode = false;
        client.fetchList(4);
    }

    public final void updateFolders(Hashtable folders)
    {
        // Each folder count is copied into counters, replacing earlier values with the same key,
        // and the store is saved once at the end.
        for (Enumeration e = folders.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            counters.put(key, (String) folders.get(key));
        }
        persist(counters);
    }

    public final void refreshHubList()
    {
        // pageCount 2 and hubCount 5 give "Hubs [2/5 updated]".
        labels[HUB_LABEL_INDEX] = "Hubs [" + pageCount + "/" + hubCount + " updated]";
        repaint();
    }

    /**
     * csv lists the updated hubs as "key:::count," parts.
     */
    public final void setUpdatedHubs(String csv)
    {
        // The old entries are cleared first, so hubs missing from the new list drop out.
        hubsUpdated.values.clear();
        int start = 0;
        int comma;
        // Only parts ending in a comma are read: "a:::3,b:::1" keeps just a, while "a:::3,b:::1,"
        // keeps both; parts without ":::" are skipped.
        while ((comma = csv.indexOf(',', start)) != -1)
        {
            String part = csv.substring(start, comma);
            int marker = part.indexOf(":::");
            if (marker != -1)
            {
                hubsUpdated.put(part.substring(0, marker), part.substring(marker + 3));
            }
            start = comma + 1;
        }
        persist(hubsUpdated);
        hubCount = hubsUpdated.size();
        refreshHubList();
    }

    public final void addAcceptedHub(String owner, byte[] picture)
    {
        // Must come before the String overload for the same hub, which uses the stored picture and
        // clears it.
        acceptedPicture = picture;
    }

    public final void addAcceptedHub(String owner, String hubPath)
    {
        // The accepted hub is stored with an empty value and saved at once.
        store.put(hubPath, "");
        persist(store);
        Image icon = null;
        if (acceptedPicture != null)
        {
            // Picture data that cannot be decoded leaves the row without an icon.
            try
            {
                icon = scale(Image.createImage(acceptedPicture, 0, acceptedPicture.length));
            }
            catch (RuntimeException e)
            {
            }
        }
        acceptedPicture = null;
        items.addElement(new Object[] { hubPath, icon, hubPath, null });
    }

    // ---------------------------------------------------------------- persistence

    public final void persist(SettingsStore s)
    {
        try
        {
            // A RecordStoreException leaves the values in memory unsaved; no error reaches the
            // caller.
            s.saveToStore();
        }
        catch (RecordStoreException e)
        {
        }
    }

    public final void saveState()
    {
        // Before a login the stores are null, so nothing is saved.
        if (store != null)
        {
            persist(store);
            persist(counters);
            persist(buddyList);
            persist(hubsUpdated);
        }
    }

    // ---------------------------------------------------------------- images

    public final void putImage(String path, Image image)
    {
        imageCache.put(path, image);
    }

    public final boolean hasCachedImage(String url)
    {
        return imageCache.containsKey(url);
    }

    public final Image resolveSource(String url)
    {
        return (Image) imageCache.get(url);
    }

    public final void showImage(Image image, boolean flag) throws IOException
    {
        picture = image;
        // Only an image view that was asked for (viewRequested) opens mode 12 with a history
        // entry; otherwise the picture is swapped in place.
        if (viewRequested)
        {
            viewRequested = false;
            pushHistory(mode, title, null, pendingTitle, emptyFlag);
            setMode(12);
        }
        repaint();
    }

    /**
     * Caches a downloaded image and shows it in the rows whose image src it is.
     */
    public final void showImage(String url, Image image)
    {
        imageCache.put(url, image);
        // A row matches when the download url ends with the row url: "x/a/p.jpg" fits a row with
        // "a/p.jpg". Empty urls are skipped because every string ends with "".
        for (int i = 0; i < items.size(); i++)
        {
            Object[] row = (Object[]) items.elementAt(i);
            if (row != null && row[URL] != null && ((String) row[URL]).length() > 0 && url.endsWith((String) row[URL]))
            {
                // Also cached under the row's own url, so select in mode 1 and refreshView can
                // find the image by src.
                imageCache.put(row[URL], image);
                row[ICON] = scale(image);
            }
        }
        repaint();
    }

    public final void showPhoto(byte[] data, Image image)
    {
        // Bytes are decoded only when no image is given; with neither, the picture is cleared.
        if (image == null && data != null)
        {
            image = Image.createImage(data, 0, data.length);
        }
        picture = image;
        repaint();
    }

    public final void showPhoto(String user, byte[] data)
    {
        showPhoto(data, null);
    }

    public final void refresh()
    {
        repaint();
    }

    public final void flush()
    {
        // Blocks until any pending paint has run.
        serviceRepaints();
    }

    public final void setImageData(byte[] jpeg)
    {
        // Bad image data clears the picture instead of failing.
        try
        {
            picture = Image.createImage(jpeg, 0, jpeg.length);
        }
        catch (RuntimeException e)
        {
            picture = null;
        }
    }

    public final void showImageLayout()
    {
        repaint();
    }

    // ---------------------------------------------------------------- composing and drafts

    public final void setMessage(String text)
    {
        pendingTitle = text;
        repaint();
    }

    /**
     * Sets the commands of the current mode.
     */
    public final void prepare()
    {
        // The previous set is removed first, so no Command from the old mode stays on screen.
        for (int i = 0; i < commands.size(); i++)
        {
            removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        Command[] set;
        switch (mode)
        {
            case 1:
                set = new Command[] { postCommand, writeCommand, cameraCommand, previousCommand, postsCommand, gotoCommand, membersCommand, inviteCommand, myStuffCommand };
                break;
            case 3:
                // Edit is offered while previewing and Preview while editing. Create is added only
                // when both the feed URL and the hub name are filled; the null placeholder is
                // skipped below.
                set = new Command[] { nextCommand, nameCommand, feedCommand, writeCommand, cameraCommand, currentSkin == previewSkin ? editCommand : previewCommand, saveCommand,
                        !TextUtil.isBlank(feedUrl) && !TextUtil.isBlank(hubName) ? createCommand : null };
                break;
            case 4:
                set = new Command[] { openCommand, client.exitCommand };
                break;
            case 6:
                set = new Command[] { openCommand, pageCommand, moreCommand, newHubCommand, membersCommand, inviteCommand, acceptCommand, declineCommand, blockCommand, deleteCommand, leaveCommand };
                break;
            case 10:
                set = new Command[] { openCommand, olderCommand, gotoCommand, membersCommand, inviteCommand, postCommand, writeCommand, cameraCommand };
                break;
            case 11:
                set = new Command[] { openCommand, removeCommand, stuffCommand, refreshCommand };
                break;
            case 13:
                set = new Command[] { openCommand, stuffCommand };
                break;
            case 14:
                set = new Command[] { openCommand, useCommand };
                break;
            case 16:
                set = new Command[] { postCommand, writeCommand, myStuffCommand, cameraCommand };
                break;
            case 19:
                set = new Command[] { openCommand, moreCommand };
                break;
            case 22:
                set = new Command[] { openCommand, doneCommand };
                break;
            default:
                set = new Command[0];
        }
        for (int i = 0; i < set.length; i++)
        {
            if (set[i] != null)
            {
                commands.addElement(set[i]);
            }
        }
        // Every mode except the welcome menu gets Back, and every mode gets Cancel.
        if (mode != 4)
        {
            commands.addElement(backCommand);
        }
        commands.addElement(cancelCommand);
        for (int i = 0; i < commands.size(); i++)
        {
            addCommand((Command) commands.elementAt(i));
        }
    }

    /**
     * Leaves composing: the text, the picture and the selection are cleared.
     */
    public final void showForm()
    {
        pendingTitle = null;
        // client.pendingImage and awaitingUpload are cleared along with the screen's own picture,
        // so the next post starts without an attachment.
        picture = null;
        hubName = null;
        client.pendingImage = null;
        client.awaitingUpload = false;
        selectedIndex = 0;
        repaint();
    }

    public final void startFeed(String hub)
    {
        // The hub becomes the title before the feed list is fetched from its first page.
        title = hub;
        feedOffset = 0;
        client.fetchList(6);
    }

    public final void applyItemName()
    {
        // In the composer the name becomes the hub name, and prepare runs again so that Create can
        // appear once the feed URL is also set.
        if (mode == 3)
        {
            hubName = itemName;
            prepare();
        }
        entries.put(itemName, itemName);
        repaint();
    }

    public final void restorePost(String post)
    {
        // Each field is read only if present; an empty stored name keeps the current hubName.
        RecordStoreCache draft = new RecordStoreCache(post);
        if (draft.get("text") != null)
        {
            pendingTitle = new String(draft.get("text"));
        }
        if (draft.get("name") != null && draft.get("name").length > 0)
        {
            hubName = new String(draft.get("name"));
        }
        if (draft.get("imag") != null)
        {
            // A restored image becomes the pending upload and is also decoded for display.
            client.pendingImage = draft.get("imag");
            setImageData(client.pendingImage);
        }
        repaint();
    }

    public final void openVersion(String hub, String resource)
    {
        // splitOwnerHub splits the hub using the user name, and the fetch takes the owner, the
        // resource and the hub in that order.
        String[] split = new String[2];
        TextUtil.splitOwnerHub(hub, client.userName, split);
        client.fetchVersion(split[0], resource, split[1]);
    }

    public final void saveDraft(String name, boolean quiet)
    {
        client.saveDraft(name, quiet);
    }

    public final String draftName()
    {
        // "net.msg." followed by the hub name, or the title up to its colon when no name is set.
        return "net.msg." + (hubName != null ? hubName : TextUtil.beforeColon(title));
    }

    /**
     * 0 when no draft of that name is stored, else the next free suffix.
     */
    public final int draftVersion(String url)
    {
        // listRecordStores returns null when the MIDlet has no stores. With "d" and "d.1" stored,
        // draftVersion("d") is 2; with only "d.1" stored it is 0, because "d" is checked first.
        String[] names = RecordStore.listRecordStores();
        int version = 0;
        while (names != null && contains(names, version == 0 ? url : url + "." + version))
        {
            version++;
        }
        return version;
    }

    private static boolean contains(String[] names, String name)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The composer as RecordStoreCache records: each starts with its 4 character key.
     */
    public final Hashtable draftData()
    {
        Hashtable data = new Hashtable();
        // Each value holds the key's bytes followed by the data, for example "texthi" for the text
        // "hi"; getBytes uses the platform's default encoding.
        data.put("text", ("text" + (pendingTitle == null ? "" : pendingTitle)).getBytes());
        data.put("name", ("name" + (hubName == null ? "" : hubName)).getBytes());
        if (client.pendingImage != null)
        {
            // Four extra bytes hold the "imag" prefix, and the image bytes are copied in after it.
            byte[] image = new byte[client.pendingImage.length + 4];
            System.arraycopy("imag".getBytes(), 0, image, 0, 4);
            System.arraycopy(client.pendingImage, 0, image, 4, client.pendingImage.length);
            data.put("imag", image);
        }
        return data;
    }

    // ---------------------------------------------------------------- user actions

    private Object[] selectedRow()
    {
        // Also returns null for a slot that initEntries left empty.
        if (selectedIndex < 0 || selectedIndex >= items.size())
        {
            return null;
        }
        return (Object[]) items.elementAt(selectedIndex);
    }

    private String selectedKey()
    {
        Object[] row = selectedRow();
        return row == null ? null : (String) row[KEY];
    }

    private void working()
    {
        // a new request: the rows of the answers shown so far are used
        consumed = true;
        showStatusText("Loading");
    }

    /**
     * "owner/hub" of the selected hub row in modes 6 and 19, else of the title.
     */
    private String[] currentHubPath()
    {
        String path = title;
        // In mode 6, displayText strips invitation and marker suffixes from the key; in mode 19
        // the row url is the feed name that setFeedItem stored.
        if (mode == 6 && selectedKey() != null)
        {
            path = displayText(selectedKey());
        }
        else if (mode == 19 && selectedKey() != null)
        {
            path = (String) selectedRow()[URL];
        }
        String[] split = new String[2];
        TextUtil.splitOwnerHub(path, client.userName, split);
        return split;
    }

    private void openHub(String[] split)
    {
        // With user "ann", {"ann", "pets"} gives currentHub "pets", currentExp "ann/pets" and
        // currentUrl "(m)/ann/pets/"; {"bob", "pets"} gives "bob/pets" and "(f)/bob/pets/".
        client.ownHub = split[0].equals(client.userName);
        client.currentHub = client.ownHub ? split[1] : split[0] + "/" + split[1];
        client.currentExp = split[0] + "/" + split[1];
        hubLabel = client.currentExp;
        currentUrl = (client.ownHub ? "(m)/" : "(f)/") + client.currentExp + "/";
        title = client.currentHub;
    }

    private void select()
    {
        String key = selectedKey();
        // In mode 4 the selection indexes labels, not items, so the menu works with an empty row
        // list.
        if (mode == 4)
        {
            working();
            title = labels[selectedIndex];
            switch (selectedIndex)
            {
                case 0:
                    offset = 0;
                    client.fetchList(0);
                    break;
                case 1:
                    friendsMode = false;
                    client.fetchList(4);
                    break;
                case 2:
                    feedOffset = 0;
                    client.fetchList(6);
                    break;
                case 3:
                    client.fetchFunStuff(null);
                    break;
                case 4:
                    client.fetchProfile(client.userName);
                    break;
                case 5:
                    // New hub and login open other screens, so the progress started by working
                    // ends at once.
                    setStatus(null);
                    client.showNewHub();
                    break;
                default:
                    setStatus(null);
                    client.showLogin();
            }
        }
        else if (key == null)
        {
            return;
        }
        else if (mode == 6 && key.indexOf("###") != -1)
        {
            // For an invitation the row url holds the sender; the owner is the part between the
            // markers and the hub name is the part before the first one.
            inviteSender = (String) selectedRow()[URL];
            openHub(new String[] { TextUtil.betweenMarkers(key), TextUtil.beforeOpenMarker(key) });
            working();
            client.acceptInvite(1, TextUtil.afterMarker(key), TextUtil.beforeOpenMarker(key), TextUtil.betweenMarkers(key));
        }
        else if (mode == 6 || mode == 19)
        {
            String[] split = currentHubPath();
            openHub(split);
            // When a draft is stored for this hub, its name is kept in pendingPost.
            pendingPost = draftVersion(draftName()) > 0 ? draftName() : null;
            working();
            firstPost = 0;
            client.fetchHistoryPage(split[0], split[1]);
        }
        else if (mode == 10)
        {
            String url = (String) selectedRow()[URL];
            String[] split = new String[2];
            TextUtil.splitOwnerHub(title, client.userName, split);
            pushHistory(mode, title, null, pendingTitle, emptyFlag);
            working();
            // The resource is the text between "] " and the first '|' of the row url: "[3] p7|x"
            // gives "p7". History is pushed first so Back returns to the post list.
            client.fetchVersion(split[0], url.substring(url.indexOf("] ") + 2, url.indexOf('|')), split[1]);
        }
        else if (mode == 1 && selectedRow()[URL] != null && imageCache.get(selectedRow()[URL]) != null)
        {
            viewRequested = true;
            try
            {
                showImage((Image) imageCache.get(selectedRow()[URL]), false);
            }
            catch (IOException e)
            {
            }
        }
        else if (mode == 11 || mode == 13)
        {
            working();
            client.fetchProfile(key);
        }
        else if (mode == 14)
        {
            viewRequested = true;
            // The settings value "valrotro URL" is put in front of the row url; viewRequested
            // makes the image open in mode 12 once it arrives.
            client.showDetails(client.settings.getValue("valrotro URL") + selectedRow()[URL]);
        }
        else if (mode == 22)
        {
            // Toggles the pick: remove returns null only when the friend was not picked, and then
            // the friend is added.
            if (pendingList.remove(key) == null)
            {
                pendingList.put(key, key);
            }
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // The feed editor carries only OK, so any command from it saves the text and returns
            // to the composer.
            if (d == feedBox)
            {
                feedUrl = feedBox.getString();
                client.display.setCurrent(this);
                prepare();
            }
            else if (c == openCommand)
            {
                select();
            }
            else if (c == backCommand)
            {
                // With nothing to go back to, Back shows the welcome menu.
                if (history.isEmpty())
                {
                    title = client.welcomeText;
                    selectedIndex = 0;
                    setMode(4);
                }
                else
                {
                    navigate(mode, true);
                }
            }
            else if (c == cancelCommand)
            {
                // The client is first asked to skip the request; only when it does not skip is the
                // request cancelled. The progress ends either way.
                if (busy && !client.skipCurrentRequest())
                {
                    client.cancelCurrentRequest();
                }
                setStatus(null);
            }
            else if (c == client.exitCommand)
            {
                client.showExitConfirm();
            }
            else if (c == moreCommand)
            {
                working();
                // Mode 6 pages the hub list and any other mode pages the feeds, 10 entries at a
                // time.
                if (mode == 6)
                {
                    offset += 10;
                    client.fetchList(0);
                }
                else
                {
                    feedOffset += 10;
                    client.fetchList(6);
                }
            }
            else if (c == newHubCommand)
            {
                client.showNewHub();
            }
            else if (c == writeCommand)
            {
                client.showMessageEditor();
            }
            else if (c == cameraCommand)
            {
                client.showCamera("image/jpeg", getWidth());
            }
            else if (c == postCommand)
            {
                // The message text is updated before the post is sent.
                client.updateMessageText();
                showStatusText("Sending...");
                client.postMessage();
            }
            else if (c == previousCommand && nextIndexPath != null)
            {
                int first = nextIndexPath.indexOf('/');
                int last = nextIndexPath.lastIndexOf('/');
                working();
                client.fetchVersion(nextIndexPath.substring(0, first), nextIndexPath.substring(last + 1), nextIndexPath.substring(first + 1, last));
            }
            else if (c == postsCommand)
            {
                String[] split = currentHubPath();
                working();
                firstPost = 0;
                client.fetchHistoryPage(split[0], split[1]);
            }
            else if (c == olderCommand)
            {
                String[] split = currentHubPath();
                working();
                // Each Older posts moves 5 further back from the last offset.
                firstPost += 5;
                client.fetchXmlHistory(split[0], split[1], firstPost);
            }
            else if (c == gotoCommand)
            {
                client.showRangeScreen();
            }
            else if (c == membersCommand)
            {
                String[] split = currentHubPath();
                working();
                client.fetchMemberList(split[0], split[1]);
            }
            else if (c == inviteCommand)
            {
                String[] split = currentHubPath();
                // The user's own hub is named without its owner, a friend's hub as "owner/hub".
                String hub = split[0].equals(client.userName) ? split[1] : split[0] + "/" + split[1];
                client.showInviteScreen("Invite", feedEnabled ? "RSS" : "hub", hub, "Invite: " + hub);
            }
            else if (c == myStuffCommand)
            {
                client.showNameForm("Save to my web stuff");
            }
            else if (c == pageCommand)
            {
                String[] split = currentHubPath();
                openHub(split);
                working();
                // The user's own hub is fetched with fetchNml; another owner's hub fetches its
                // "index.nml".
                if (client.ownHub)
                {
                    client.fetchNml();
                }
                else
                {
                    client.fetchVersion(split[0], "index.nml", split[1]);
                }
            }
            else if (c == acceptCommand)
            {
                select();
            }
            else if (c == declineCommand || c == blockCommand)
            {
                String key = selectedKey();
                // Decline and Block act only on invitation rows, the ones with "###" in the key.
                if (key != null && key.indexOf("###") != -1)
                {
                    working();
                    if (c == declineCommand)
                    {
                        client.declineInvite(TextUtil.afterMarker(key), TextUtil.beforeOpenMarker(key), TextUtil.betweenMarkers(key));
                    }
                    else
                    {
                        client.blockUser(TextUtil.betweenMarkers(key), null);
                    }
                }
            }
            else if (c == deleteCommand || c == leaveCommand)
            {
                String[] split = currentHubPath();
                working();
                if (c == deleteCommand)
                {
                    client.deleteHub(split[1]);
                }
                else
                {
                    client.removeFriendsHub(split[1], split[0]);
                }
            }
            else if (c == nameCommand)
            {
                client.showNameForm("Name");
            }
            else if (c == feedCommand)
            {
                feedBox = new TextBox("Feed URL", feedUrl, 256, TextField.URL);
                feedBox.addCommand(okCommand);
                feedBox.setCommandListener(this);
                client.display.setCurrent(feedBox);
            }
            else if (c == previewCommand)
            {
                client.showPreviewLayout();
                prepare();
                repaint();
            }
            else if (c == editCommand)
            {
                client.restoreLayout();
                prepare();
                repaint();
            }
            else if (c == nextCommand)
            {
                // reloadNeeded is set before the invite screen opens, and the type is "RSS" once a
                // feed URL is given.
                client.reloadNeeded = true;
                client.showInviteScreen("Send", TextUtil.isBlank(feedUrl) ? "hub" : "RSS", hubName == null ? "" : hubName, "New Hub");
            }
            else if (c == saveCommand)
            {
                client.showInviteScreen("Save", "templateForm", hubName == null ? "" : hubName, "View/Edit");
            }
            else if (c == createCommand)
            {
                showStatusText("Sending...");
                client.createHub(hubName);
            }
            else if (c == removeCommand)
            {
                client.removeFriend(selectedKey());
            }
            else if (c == stuffCommand)
            {
                working();
                client.fetchFunStuff(selectedKey());
            }
            else if (c == refreshCommand)
            {
                working();
                refreshFriends();
            }
            else if (c == useCommand)
            {
                client.attachImage(selectedKey(), (String) selectedRow()[URL]);
            }
            else if (c == doneCommand)
            {
                // Picked friends are joined with commas, for example "ann,bob"; the order follows
                // the Hashtable's keys and is not fixed.
                StringBuffer names = new StringBuffer();
                for (Enumeration e = pendingList.keys(); e.hasMoreElements();)
                {
                    names.append(names.length() > 0 ? "," : "").append(e.nextElement());
                }
                client.pendingInviteText = names.toString();
                // Pops the entry openFriends pushed before the invite screen is shown again.
                navigate(mode, true);
                client.display.setCurrent(client.inviteScreen);
                client.refreshInviteScreen();
            }
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory during an action asks the client to collect garbage; the
            // action itself is not retried.
            client.collectGarbage();
        }
    }

    // ---------------------------------------------------------------- keys and painting

    protected void keyPressed(int keyCode)
    {
        // While the box is up, any key dismisses one queued message, or the notice if none are
        // queued, and does nothing else.
        if (layer.isVisible())
        {
            if (!messages.isEmpty())
            {
                messages.removeElementAt(0);
            }
            else
            {
                noticeText = null;
            }
            layer.setVisible(!messages.isEmpty());
            repaint();
            return;
        }
        int action = getGameAction(keyCode);
        // The welcome menu counts its labels; other modes count their rows.
        int count = mode == 4 ? labels.length : items.size();
        if (action == UP && selectedIndex > 0)
        {
            selectedIndex--;
        }
        else if (action == DOWN && selectedIndex < count - 1)
        {
            selectedIndex++;
        }
        else if (action == FIRE)
        {
            select();
        }
        repaint();
    }

    protected void paint(Graphics g)
    {
        if (font == null)
        {
            initLayout();
        }
        // Queued messages bring the box up even when it was hidden, so they are shown on the next
        // paint.
        if (!messages.isEmpty())
        {
            layer.setVisible(true);
        }
        int width = getWidth();
        int height = getHeight();
        // One text line plus 2 pixels is the height of both the title bar and the status bar.
        int line = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(currentStyle == previewStyle ? 0xFFFFEE : 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x87D300);
        g.fillRect(0, 0, width, line);
        g.setColor(0x000000);
        g.drawString(mode == 4 ? client.welcomeText : (title == null ? "" : title), 2, 1, Graphics.TOP | Graphics.LEFT);
        int y = line + 2;
        // The last line is kept for the status bar, and list rows stop above it.
        int bottom = height - line;
        if (mode == 3)
        {
            // In preview the name and feed lines are left out and only the text shows.
            if (currentSkin != previewSkin)
            {
                y = drawText(g, "Name: " + (hubName == null ? "" : hubName), y, width);
                y = drawText(g, "Feed: " + (feedUrl == null ? "" : feedUrl), y, width);
            }
            y = drawText(g, pendingTitle == null ? "" : pendingTitle, y, width);
        }
        // The picture goes under any composer text, and the text of a taken picture goes under it.
        if (mode == 3 || mode == 12 || mode == 16)
        {
            if (picture != null)
            {
                g.drawImage(picture, width / 2, y, Graphics.TOP | Graphics.HCENTER);
                y += picture.getHeight() + 2;
            }
            if (mode == 16)
            {
                drawText(g, pendingTitle == null ? "" : pendingTitle, y, width);
            }
        }
        if (mode == 4)
        {
            for (int i = 0; i < labels.length; i++)
            {
                y = drawRow(g, labels[i], null, i == selectedIndex, y, width);
            }
            if (logo != null)
            {
                g.drawImage(logo, width / 2, bottom, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if (mode != 3 && mode != 16 && (mode != 12 || profileShown))
        {
            if (selectedIndex < scrollOffset)
            {
                scrollOffset = selectedIndex;
            }
            while (scrollOffset < selectedIndex && (selectedIndex - scrollOffset + 1) * line > bottom - y)
            {
                scrollOffset++;
            }
            if (items.isEmpty())
            {
                drawText(g, "(empty)", y, width);
            }
            for (int i = scrollOffset; i < items.size() && y < bottom; i++)
            {
                Object[] row = (Object[]) items.elementAt(i);
                if (row != null)
                {
                    String text = (String) row[TEXT];
                    if (mode == 22 && pendingList.containsKey(row[KEY]))
                    {
                        text = "[x] " + text;
                    }
                    y = drawRow(g, text, (Image) row[ICON], i == selectedIndex, y, width);
                }
            }
            // A draft or pending text is shown on the last line above the status bar in modes 1
            // and 10.
            if (!TextUtil.isBlank(pendingTitle) && (mode == 1 || mode == 10))
            {
                drawText(g, "> " + pendingTitle, bottom - line, width);
            }
        }
        g.setColor(0xDDDDDD);
        g.fillRect(0, bottom, width, line);
        g.setColor(0x000000);
        // A running progress takes the status bar ahead of the last status.
        String status = progressText != null ? progressText : statusText;
        g.drawString(status == null ? "" : status, 2, bottom + 1, Graphics.TOP | Graphics.LEFT);
        if (layer.isVisible())
        {
            // The box shows the first queued message, else the notice, else the progress, else the
            // status.
            String notice = messages.isEmpty() ? (noticeText != null ? noticeText : progressText != null ? progressText : statusText) : (String) messages.firstElement();
            g.setColor(0xFFFFCC);
            g.fillRect(4, height / 3, width - 8, height / 3);
            g.setColor(0x000000);
            g.drawRect(4, height / 3, width - 8, height / 3);
            drawText(g, notice == null ? "" : notice, height / 3 + 2, width - 8);
        }
    }

    private int drawRow(Graphics g, String text, Image icon, boolean selected, int y, int width)
    {
        // A row is as tall as its font or its icon, whichever is taller, plus 2 pixels.
        int rowHeight = Math.max(font.getHeight(), icon == null ? 0 : icon.getHeight()) + 2;
        if (selected)
        {
            g.setColor(0xCCEEAA);
            g.fillRect(0, y, width, rowHeight);
        }
        g.setColor(0x000000);
        int x = 2;
        if (icon != null)
        {
            g.drawImage(icon, x, y + 1, Graphics.TOP | Graphics.LEFT);
            x += icon.getWidth() + 2;
        }
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        return y + rowHeight;
    }

    /**
     * Draws text wrapped at spaces to the width and returns the y below it.
     */
    private int drawText(Graphics g, String text, int y, int width)
    {
        g.setColor(0x000000);
        while (text.length() > 0)
        {
            int end = text.length();
            // end shrinks to the last space before it, or by one character when there is none, and
            // stops at 1, so each line takes at least one character and the loop always ends.
            while (end > 1 && font.stringWidth(text.substring(0, end)) > width - 8)
            {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            g.drawString(text.substring(0, end), 6, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            // The rest is trimmed, so lines do not start with the space they were broken at, and
            // trailing spaces end the loop.
            text = text.substring(end).trim();
        }
        return y;
    }
}

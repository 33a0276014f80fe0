/*
 * Shows messages as an implicit list, with an icon on each entry. When titled exactly "Select
 * message", it is backed by a SettingsStore named after app.userName and offers Select, Delete and
 * Back. That store is seeded with the preset texts only while it is empty. Rows are built from the
 * store's values Hashtable, so their order follows the table's key enumeration rather than key
 * number. Adding or deleting changes the store, persists it through app.hubScreen and rebuilds the
 * list, and choosing an entry opens the message editor with its text.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import net.valrotro.mobile.valrotro;

public final class MessageList
 extends List
 implements CommandListener {
    private final valrotro app;
    private final Command helpCommand  = new Command("Help",  Command.HELP, 2);
    private Command exitCommand;
    private Command selectCommand;
    private Command backCommand;
    private Command deleteCommand;
    private String title;
    public  SettingsStore messages;
    /**
     * Loaded once by the static block; if /msg.png cannot be read it stays null and entries are
     * appended without an image.
     */
    public  static Image messageIcon;
    public  static String[] presetMessages = {
        "Check this out",
        "Do you believe this guy?",
        "Do you know what this is?",
        "Hello",
        "Look at this traffic",
        "I am here",
        "I'm out of here!",
        "I'm running late",
        "I love to hub!",
        "I've never seen anything like this",
        "Please call me",
        "This is cool",
        "This is what I am looking at",
        "Where are you?",
        "Where in the world am I?",
        "What are you talking about?",
        "Wow! Look at this"
    };
    
    static {
        try {
            messageIcon = Image.createImage("/msg.png");
        } catch (IOException e) {
            //noop
        }
    }
    
    public MessageList(valrotro app, String title) {
        super(title, List.IMPLICIT);
        this.app = app;
        this.title = title;
        addCommand(helpCommand);
        addCommand(this.app.exitCommand);
        // Only this exact title gets the store and the Select, Delete and Back commands; with any
        // other title, messages stays null, so addMessage and deleteMessage rely on this title.
        if (this.title.equals("Select message")) {
            messages = new SettingsStore("valrotro.text." + app.userName);
            // we pre-fill a new database with the predefined messages, so deleted ones stay deleted
            int size = messages.size() == 0 ? presetMessages.length : 0;
            for (int i = 0; i < size; i++) {
                // Presets use their index as key ("0" to "16").
                messages.putIfAbsent(String.valueOf(i), presetMessages[i]);
            }
            // fill the list
            fillList(messages);
            
            selectCommand  = new Command("Select",  Command.SCREEN, 0);
            deleteCommand  = new Command("Delete",  Command.SCREEN, 0);
            backCommand    = new Command("Back",  Command.SCREEN, 1);                 
            addCommand(selectCommand);
            addCommand(deleteCommand);
            addCommand(backCommand);
        }
        setCommandListener(this);
    }
    
    private void fillList(SettingsStore store) {
        // Every row is removed first so that each rebuild shows only what the store currently
        // holds.
        while (size() > 0) {
            delete(0);
        }
        Hashtable ht = store.values;
        for (Enumeration e = ht.keys() ; e.hasMoreElements() ;) {
            String key = (String)e.nextElement();
            append((String)ht.get(key), messageIcon);
        }           
    }
    
    private void deleteMessage(String message) {
        Hashtable ht = messages.values;
        for (Enumeration e = ht.keys() ; e.hasMoreElements() ;) {
            String key = (String)e.nextElement();
            // Every entry whose text equals the message is removed, so all duplicates of that text
            // go at once, presets included.
            if (ht.get(key).equals(message)) {
                ht.remove(key);
            }
        }
        // The trimmed table is passed back through loadAll before it is persisted and the list is
        // rebuilt.
        messages.loadAll(ht, true);
        app.hubScreen.persist(messages);
        fillList(messages);
    }
    
    public final void addMessage(String message) {
        // The next key is the current entry count, or the next free one after it, e.g. with 17
        // entries the new message goes under "17".
        int size = messages.size();
        // The loop steps past keys that are still taken after deletions: with keys 0 to 16 minus
        // 3, size is 16, "16" is taken, so the message lands under "17".
        while (messages.hasKey(String.valueOf(size))) {
            size++;
        }
        messages.put(String.valueOf(size), message);
        app.hubScreen.persist(messages);
        fillList(messages);    
    }
    
    public final void commandAction(Command c, Displayable d) {
        try {
            // SELECT_COMMAND is the implicit List's selection command, fired when an entry is
            // chosen; only the message-picking list reacts to it, by opening the editor with that
            // entry's text.
            if (c == SELECT_COMMAND) {
                if (getTitle().equals("Select message")) {
                    app.showMessageEditor(getString(getSelectedIndex()));
                }
            } else if (c == helpCommand) {
                getTitle();
            } else if (c == exitCommand) {
                app.showMainMenu();
            } else if (c == selectCommand && size() > 0) {
                app.showMessageEditor(getString(getSelectedIndex()));
            } else if (c == deleteCommand && size() > 0) {
                deleteMessage(getString(getSelectedIndex()));
            } else if (c == backCommand) {
                // Back reopens the editor without passing any text.
                app.showMessageEditor();
            } else if (c == app.exitCommand) {
                app.showExitConfirm();
            }
        } catch (OutOfMemoryError e) {
            app.collectGarbage();
        }
    }
}

/*
 * Lets the user type a message of up to 4096 characters and hands it to app.hubScreen. OK can come
 * from the screen command or from the hyperlink item, which shares the same Command object. Both
 * commandAction overloads send it to saveMessage, which stores the text, sets app.draftDirty,
 * prepares and refreshes the hub, and then makes the hub current. Back returns to the hub without
 * saving. Save and Select hand control to the app's message menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.valrotro.mobile.valrotro;

public final class MessageEditForm
 extends Form
 implements CommandListener, ItemCommandListener {
    private final valrotro app;
    private final Command okCommand;
    private final Command backCommand;
    private final Command saveCommand;
    private final Command selectCommand;
    private final Command clearCommand;
    private TextField messageField;
    private StringItem okItem;
    
    public MessageEditForm(valrotro app) {
        super("Type messsage");
        this.app = app;
        setTitle("Type messsage");
        // 0x1000 caps the field at 4096 characters, and the null initial text starts it empty.
        messageField = new TextField("Messsage", null, 0x1000, TextField.ANY);
        okItem = new StringItem(null, "OK", Item.HYPERLINK);
        append(messageField);
        // The OK hyperlink item is shown only when app.platform lacks the vendor name checked
        // here; the screen-level okCommand still offers OK either way.
        if (this.app.platform.indexOf("SonyEricsson") == -1) {
            append(okItem);
        }
        okCommand = new Command("OK", Command.OK, 0);
        // Because the item and the screen share okCommand, both listener overloads recognise OK by
        // identity.
        okItem.setDefaultCommand(okCommand);
        okItem.setItemCommandListener(this);                
        backCommand      = new Command("Back",             Command.BACK, 1);
        saveCommand      = new Command("Save message",     Command.SCREEN, 1);
        selectCommand    = new Command("Select message",   Command.SCREEN, 1);
        clearCommand     = new Command("Clear message",    Command.SCREEN, 1);                
        addCommand(okCommand);
        addCommand(selectCommand);
        addCommand(saveCommand);        
        addCommand(backCommand);
        // The app's shared exit command is added only when app.isNokia is false, and commandAction
        // matches it by identity against app.exitCommand.
        if (!this.app.isNokia) {
            addCommand(this.app.exitCommand);
        }
        setCommandListener(this);        
    }
    
    private void restoreState() {
        // In mode 3 the hub is on another skin and style, so the normal ones are put back before
        // the hub is shown again.
        if (app.hubScreen.mode == 3) {
            app.hubScreen.currentSkin = app.hubScreen.normalSkin;
            app.hubScreen.currentStyle = app.hubScreen.normalStyle;
        }    
    }
    
    public final void setText(String text) {
        messageField.setString(text);        
    }
    
    private void saveMessage() {
        // The message and the dirty flag are set before prepare and refresh run, and flushQueue
        // runs only after the hub has been made current.
        app.hubScreen.setMessage(messageField.getString());
        app.draftDirty = true;
        app.hubScreen.prepare();
        app.hubScreen.refresh();
        restoreState();
        app.display.setCurrent(app.hubScreen);        
        app.hubScreen.flushQueue();
    }
    
    public final void commandAction(Command c, Displayable d) {
        try {
            if (c == okCommand) {
                saveMessage();
            } else if (c == backCommand) {
                app.hubScreen.prepare();
                // Back skips saving and sets the hub's menuState to 1 before showing it.
                app.hubScreen.menuState = 1;
                app.display.setCurrent(app.hubScreen);            
                app.hubScreen.flushQueue();
            } else if (c == saveCommand) {
                app.showMessageMenuWith(messageField.getString());
            } else if (c == selectCommand) {
                app.showMessageMenu();
            } else if (c == app.exitCommand) {
                app.showExitConfirm();
            } else if (c == clearCommand) {
                app.clearMessageEditor();
            }
        } catch (OutOfMemoryError e) {
            app.collectGarbage();
        }
    }
    
    public final void commandAction(Command c, Item item) {
        if (c == okCommand) {
            saveMessage();
        }        
    }
        
}

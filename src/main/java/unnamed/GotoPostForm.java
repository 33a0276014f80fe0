/*
 * Builds a form that asks for a start and an end version, each a numeric field of up to five
 * digits, with a Submit link below them. Every command from the form and from the link is
 * delivered to the midlet, so this class's own commandAction does nothing. The midlet has to
 * implement both CommandListener and ItemCommandListener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import net.valrotro.mobile.valrotro;

/**
 * Form asking for the start and end version of a post.
 */
public final class GotoPostForm extends Form implements CommandListener {
	public TextField startVersion;
	public TextField endVersion;

	public final Command okCommand;
	public final Command backCommand;
	public StringItem goToPostItem;
	public StringItem submitItem;


	public GotoPostForm(valrotro midlet) {
		super("Goto Post");
		okCommand = new Command("Ok", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		goToPostItem = new StringItem("Go to Post", null);
		startVersion = new TextField("Start Version", null, 5, TextField.NUMERIC);
		endVersion = new TextField("End Version", null, 5, TextField.NUMERIC);
		submitItem = new StringItem(null, "Submit", Item.HYPERLINK);

		// Selecting the Submit link fires the same okCommand as the form's Ok command, so the
		// midlet gets one command whichever way the user submits.
		submitItem.setDefaultCommand(okCommand);
		submitItem.setItemCommandListener(midlet);

		append(goToPostItem);
		append(startVersion);
		append(endVersion);
		append(submitItem);

		addCommand(okCommand);
		addCommand(backCommand); 
		// This replaces the form as the listener, so the form's own commandAction is not the one
		// that runs.
		setCommandListener(midlet);
	}

	public final void commandAction(Command command, Displayable displayable) {
	}
}

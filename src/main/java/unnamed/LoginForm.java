/*
 * Builds a login screen from the settings entries and reads back what the user typed. populate
 * rebuilds the form from scratch: one text field for each shown setting, then the password field,
 * the footer and the hint text. collectValues later maps each text field's label to its current
 * text, so the labels are also the settings keys.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Displays a login form built from the stored settings and returns the
 * values of its text fields.
 */
public final class LoginForm extends Form
{
    /**
     * Setting keys that get no field; null means every key may be shown.
     */
    private String[] hiddenFields;
    private String registerHint = "If you do not have a username and " +
    "password, please follow the \"Register\" link below or visit " +
    "www.signup.example from your computer to sign up.";
    private TextField inputField;
    private TextField passwordField;
    private StringItem footer;

    public LoginForm(SettingsStore settings, String[] hiddenFields,
        StringItem footer)
    {
        super("Login");
        this.hiddenFields = hiddenFields;
        this.footer = footer;
        populate(settings);
    }

    public final Hashtable collectValues()
    {
        Hashtable collectedFields = new Hashtable();
        // Items are picked by a class name ending in "TextField", so the password field is
        // collected too, while the footer and hint strings are skipped.
        for (int i = 0; i < this.size(); i++)
        {
            String itemClass = this.get(i).getClass().getName();
            if (itemClass.endsWith("TextField") == true)
            {
                TextField inputField = (TextField)this.get(i);
                String label = inputField.getLabel();
                collectedFields.put(label, inputField.getString());
            }
        }
        return collectedFields;
    }

    public final void populate(SettingsStore settings)
    {
        // Deleting index 0 until the form is empty clears fields left by an earlier call, so
        // populate can run again with new settings.
        while (this.size() > 0)
            this.delete(0);

        Hashtable settingsTable = settings.values;
        Enumeration settingsKeys = settingsTable.keys();

        // Fields appear in Hashtable enumeration order, which need not match the order in which
        // the settings were added.
        while (settingsKeys.hasMoreElements())
        {
            String label = (String)settingsKeys.nextElement();
            String dflt = (String)settingsTable.get(label);

            // Only "User password" gets a masked field; "Sounds" and "Vibrate" get no field at
            // all.
            if (label.equals("User password"))
                passwordField = new TextField(label, dflt, 128, TextField.PASSWORD);
            else if(!label.equals("Sounds") && !label.equals("Vibrate"))
                inputField = new TextField(label, dflt, 128, TextField.EMAILADDR);

            // Appends the field just created for this label. Networking and valrotro Secure URL are
            // never shown.
            if(isShown(label) && !label.equals("User password") && !label.equals("Sounds") && !label.equals("Vibrate") && !label.equals("Networking") && !label.equals("valrotro Secure URL"))
                this.append(inputField);
        }
        // The password field goes after all other fields whatever the key order, and isShown is
        // not checked for it.
        this.append(passwordField);
        this.append(footer);
        this.append(new StringItem("\n", "\n"));
        this.append(registerHint);
    }

    private boolean isShown(String key)
    {
        if(this.hiddenFields == null)
            return true;
        else {
            for(int i = 0; i < this.hiddenFields.length; i++)
            {
                if(hiddenFields[i].equals(key))
                    return false;
            }
        }
        return true;
    }
}

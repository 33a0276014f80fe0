/*
 * Starts the app with Phone.start(true) and walks a new user's first screen through its actions:
 * the fields and buttons the login form shows, the alert for a missing password, a sounds setting
 * that survives a restart with start(false), Register opening a page, and Exit asking for
 * confirmation. Every test stores its Phone in the field so that the @After method can stop it.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import org.microemu.MIDletBridge;

import unnamed.LoginForm;

/**
 * The jobs of a new user's first start: the login form, its check, the settings, Register and
 * Exit.
 */
public class StartTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    @Test
    public void aNewUserSeesTheLoginForm() throws Exception
    {
        phone = Phone.start(true);
        Form form = (Form) phone.current();
        assertTrue(form instanceof LoginForm);
        // Joins each item's label, and a StringItem's text as well, each followed by '|'. The
        // checks below can then find the buttons as whole words between bars. A null label is
        // appended as "null".
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
        {
            shown.append(form.get(i).getLabel()).append('|');
            if (form.get(i) instanceof StringItem)
            {
                shown.append(((StringItem) form.get(i)).getText()).append('|');
            }
        }
        String text = shown.toString();
        assertTrue(text, text.indexOf("User name") != -1 && text.indexOf("User password") != -1);
        assertTrue(text, text.indexOf("|Login|") != -1 && text.indexOf("|Register|") != -1);
        assertTrue(text, text.indexOf("Hubmate hub sounds") != -1 && text.indexOf("Hubmate hub vibrate") != -1 && text.indexOf("Networking") != -1);
        // Back is expected to leave the login form on screen.
        phone.command("Back");
        assertSame(form, phone.current());
    }

    @Test
    public void loginWithoutPasswordIsRefused() throws Exception
    {
        phone = Phone.start(true);
        Form form = (Form) phone.current();
        phone.type("User name", "bob");
        phone.click("Login");
        assertEquals("You need to provide a valid user name and password.", phone.alert());
        phone.command("OK");
        assertSame(form, phone.current());
    }

    @Test
    public void settingsAreKeptForTheNextStart() throws Exception
    {
        phone = Phone.start(true);
        final ChoiceGroup sounds = phone.app.soundsChoice;
        // Setting a selection from code does not notify the item state listener in MIDP, so the
        // test calls itemStateChanged itself.
        sounds.setSelectedIndex(1, true);
        phone.app.itemStateChanged(sounds);
        // The app is stopped and started again with false, so the selections checked afterwards
        // must come from what the app stored.
        phone.stop();
        phone = Phone.start(false);
        assertFalse(phone.app.soundsEnabled);
        assertTrue(phone.app.vibrateEnabled);
        assertTrue(phone.app.soundsChoice.isSelected(1));
    }

    @Test
    public void registerOpensTheRegisterPage() throws Exception
    {
        phone = Phone.start(true);
        phone.click("Register");
        assertEquals(1, phone.browsed.size());
        assertTrue((String) phone.browsed.elementAt(0), ((String) phone.browsed.elementAt(0)).indexOf("wapreg_input.jsp") != -1);
    }

    @Test
    public void exitAsksFirst() throws Exception
    {
        phone = Phone.start(true);
        phone.command("Exit");
        assertEquals("Are you sure you want to exit?", phone.alert());
        // Cancel is expected to return to the app's hubScreen.
        phone.command("Cancel");
        assertSame(phone.app.hubScreen, phone.current());
        phone.command("Exit");
        phone.command("Ok");
        // Once Ok is pressed, MIDletBridge no longer holds a context for the app, which shows the
        // app has ended.
        assertNull(MIDletBridge.getMIDletContext(phone.app));
    }
}

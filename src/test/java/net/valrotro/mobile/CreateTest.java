/*
 * Drives the phone UI against a local hub server through the composing flows: creating a hub with
 * invites, creating a feed hub, saving a draft, and managing message templates. Every test starts
 * from the same setup, in which the user is logged in and menu entry 5 has left the hub screen in
 * mode 3. The steps then fire commands, type into fields and click items. They assert at once, or
 * poll with await where the app answers through a server round trip. Results are checked on
 * screen, in the server's hubs and invites, and in the phone's record stores.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import hubserver.HubServer;

/**
 * Composing: a new hub with invites, an RSS hub, a draft, and the message templates.
 */
public class CreateTest
{
    private HubServer server;
    private Phone phone;

    @Before
    public void start() throws Exception
    {
        // The server is started before the phone, so the login below has something to answer it.
        server = Phone.startServer();
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(5);
        // Every test relies on starting in this mode, so setup fails early if the menu did not
        // land there.
        assertEquals(3, phone.app.hubScreen.mode);
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    @Test
    public void aNewHubWithInvites() throws Exception
    {
        phone.write("Picnic on Sunday");
        assertEquals("Picnic on Sunday", phone.app.hubScreen.pendingTitle);
        phone.command("Next");
        assertEquals("Send", phone.current().getTitle());
        phone.type("To: (user name)", "alice");
        phone.click("Send");
        // Sending with a recipient but no hub name is refused with an alert.
        assertEquals("You need to specify a name for your nub.", phone.alert());
        // The alert replaced the invite form on the display, so the form is made current again
        // before its fields are typed into.
        phone.app.display.setCurrent(phone.app.inviteScreen);
        phone.type("Hub name", "picnic");
        phone.type("and/or: (email)", "carol.example");
        phone.click("Send");
        assertEquals("The email address is invalid.", phone.alert());
        // Neither refused send reached the server, since no hub exists yet.
        assertTrue(server.hubs.isEmpty());
        phone.app.display.setCurrent(phone.app.inviteScreen);
        phone.type("and/or: (email)", "");
        phone.click("Send");
        // Creation answers asynchronously, so the test polls the status text instead of asserting
        // right away.
        phone.await("the new hub", () -> "Your hub has been created".equals(phone.status()));
        // Server hubs are keyed as owner/name. The title written first became the hub's first
        // post, and the typed user name became its first invite.
        HubServer.Hub hub = server.hubs.get("bob/picnic");
        assertEquals("Picnic on Sunday", hub.posts.get(0).text);
        assertEquals("alice", server.invites.get(0).invitee);
        assertEquals(1, phone.app.hubScreen.mode);
        phone.write("Bring a blanket");
        phone.command("Post");
        phone.await("the second post", () -> "Your message has been sent ".equals(phone.status()));
        phone.command("Posts");
        // Mode 10 with busy cleared means the post list has loaded. FIRE then opens its only post,
        // which puts the screen in mode 1.
        phone.await("the posts", () -> phone.app.hubScreen.mode == 10 && !phone.app.hubScreen.busy);
        phone.key(Canvas.FIRE);
        phone.await("the post", () -> phone.app.hubScreen.mode == 1 && !phone.app.hubScreen.busy);
        assertEquals("bob/picnic: post [1 of 1]", phone.app.hubScreen.title);
        phone.hubs();
        // The created hub also shows up in the user's hub list.
        assertTrue(phone.rows().contains("bob/picnic"));
    }

    @Test
    public void anRssHub() throws Exception
    {
        phone.command("Feed URL");
        // The Feed URL command shows a TextBox, and its text is set directly instead of being
        // typed.
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) phone.current();
        box.setString("http://news.example/rss");
        phone.command("OK");
        phone.command("Name");
        phone.type("Name", "news");
        phone.command("OK");
        phone.command("Create");
        phone.await("the feed", () -> "Your RSS news feed has been created, you will be receiving updates shortly".equals(phone.status()));
        // The URL entered on the phone is stored on the server's new hub.
        assertEquals("http://news.example/rss", server.hubs.get("bob/news").feed);
        // After creation the screen moves on to mode 19 without further input.
        phone.await("the feeds list", () -> phone.app.hubScreen.mode == 19);
    }

    @Test
    public void aDraftIsSaved() throws Exception
    {
        phone.write("Half done");
        phone.command("Save");
        phone.type("Hub name", "trip");
        phone.click("Save");
        assertTrue(phone.app.hubScreen.messages.contains("trip has been saved to drafts "));
        // The draft is kept in a record store whose name is built from the hub name.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("net.msg.trip"));
        RecordStore store = RecordStore.openRecordStore("net.msg.trip", false);
        String records = "";
        // Record ids in a record store start at 1, so the loop runs from 1 to getNumRecords().
        for (int id = 1; id <= store.getNumRecords(); id++)
        {
            // Each record is followed by ';', so the check below needs a record that ends with the
            // draft text directly after "text".
            records += new String(store.getRecord(id)) + ";";
        }
        store.closeRecordStore();
        assertTrue(records, records.indexOf("textHalf done;") != -1);
        // Saving returns to the hub screen and does not leave the save form showing.
        assertSame(phone.app.hubScreen, phone.current());
    }

    @Test
    public void messageTemplates() throws Exception
    {
        phone.command("Write message");
        phone.command("Select message");
        List list = (List) phone.current();
        // The template list holds 17 entries before anything is saved.
        assertEquals(17, list.size());
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals("Where are you?"))
            {
                list.setSelectedIndex(i, true);
            }
        }
        phone.command("Select");
        // Choosing a template copies its text into the message field.
        assertEquals("Where are you?", phone.field("Messsage"));
        phone.type("Messsage", "See you at the lake");
        phone.command("Save message");
        list = (List) phone.current();
        assertEquals(18, list.size());
        int saved = -1;
        for (int i = 0; i < list.size(); i++)
        {
            // Keeps the index of the last row matching the saved text; -1 means the message was
            // not added.
            saved = list.getString(i).equals("See you at the lake") ? i : saved;
        }
        assertTrue(saved != -1);
        // The templates are stored in a record store named after the user, one record per list
        // entry, so there are 18 after the save.
        assertEquals(18, RecordStore.openRecordStore("valrotro.text.bob", false).getNumRecords());
        list.setSelectedIndex(saved, true);
        phone.command("Delete");
        assertEquals(17, list.size());
        // Delete removes the entry from both the list and the record store.
        assertEquals(17, RecordStore.openRecordStore("valrotro.text.bob", false).getNumRecords());

        // a message saved after a preset was deleted keeps the others
        for (int i = 0; i < list.size(); i++)
        {
            // Selects the "Hello" row and clears every other row, so the Delete below removes that
            // preset alone.
            list.setSelectedIndex(i, list.getString(i).equals("Hello"));
        }
        phone.command("Delete");
        phone.command("Back");
        phone.type("Messsage", "Bring snacks");
        phone.command("Save message");
        // With one preset gone the list holds 16 entries, and the save brings it back to 17, so it
        // added one entry without dropping any other.
        assertEquals(17, ((List) phone.current()).size());
    }
}

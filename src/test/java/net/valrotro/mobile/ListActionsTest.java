/*
 * Tests the actions that the hub screen's lists offer, each against a fresh server from
 * Phone.startServer and a phone driven the way a user drives it. Every test first seeds the server
 * with hubs, invitations, friends or gallery entries. It then starts a new phone, logs in as bob,
 * and walks the lists with keys and commands. Before asserting on the rows shown and on the
 * server's own records, it waits on the hub screen's mode, its busy flag, its status line or the
 * server's log. The alice/party hub made in start is there for every test, and some add bob to it.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.awt.Color;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import hubserver.HubServer;

/**
 * What the lists offer: answering invitations, deleting and leaving hubs, removing a friend, my
 * stuff, and cancelling a request.
 */
public class ListActionsTest
{
    private HubServer server;
    private Phone phone;
    /**
     * Owned by alice, with the single post "come along"; some tests add bob as a member or invite
     * him to it.
     */
    private HubServer.Hub party;

    @Before
    public void start() throws Exception
    {
        server = Phone.startServer();
        party = Phone.hub("alice", "party", "come along");
    }

    @After
    public void stop() throws Exception
    {
        // phone is assigned inside each test after the server has been seeded, and stopping it
        // destroys the MIDlet so the next test starts a new one.
        phone.stop();
    }

    /**
     * Registers an invitation to bob on the server. The code comes from the list's current size,
     * so three calls in a row give c0, c1 and c2, which stay distinct while nothing is removed in
     * between.
     */
    private HubServer.Invite invite(String from, HubServer.Hub hub)
    {
        HubServer.Invite invite = new HubServer.Invite();
        invite.code = "c" + server.invites.size();
        invite.inviter = from;
        invite.invitee = "bob";
        invite.message = "join us";
        invite.hub = hub;
        server.invites.add(invite);
        return invite;
    }

    /**
     * The three invitations cover the three answers. FIRE accepts and opens the hub's posts, while
     * Decline and Block user are commands after which the list is reloaded. The rows appear in the
     * order the invitations were added.
     */
    @Test
    public void invitationsAreAcceptedDeclinedAndBlocked() throws Exception
    {
        HubServer.Invite accepted = invite("alice", party);
        HubServer.Invite declined = invite("alice", Phone.hub("alice", "games", "play"));
        HubServer.Invite blocked = invite("carol", Phone.hub("carol", "spam", "buy"));
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.hubs();
        assertEquals("[Invite: party from alice, Invite: games from alice, Invite: spam from carol]", phone.rows().toString());
        phone.select("Invite: party from alice");
        phone.key(Canvas.FIRE);
        // Mode 10 with busy cleared is taken as the hub's posts having loaded, so the membership
        // asserts run after the server has handled the accept.
        phone.await("the accepted hub's posts", () -> phone.app.hubScreen.mode == 10 && !phone.app.hubScreen.busy);
        assertEquals("accepted", accepted.status);
        assertTrue(party.members.contains("bob"));
        // The first row of the posts starts with the post that Phone.hub put into alice/party.
        assertTrue(phone.rows().toString(), ((String) phone.rows().elementAt(0)).startsWith("alice: come along"));

        phone.hubs();
        phone.select("Invite: games from alice");
        phone.command("Decline");
        // The status alone is not enough, because the list is reloaded afterwards. The wait also
        // needs busy cleared and two rows: the remaining invitation, and alice/party, which bob
        // joined by accepting.
        phone.await("the refreshed list", () -> "The invitation has been rejected".equals(phone.status()) && !phone.app.hubScreen.busy && phone.rows().size() == 2);
        assertEquals("declined", declined.status);
        assertEquals("[Invite: spam from carol, alice/party]", phone.rows().toString());

        phone.select("Invite: spam from carol");
        phone.command("Block user");
        phone.await("the refreshed list", () -> "Blocked user".equals(phone.status()) && !phone.app.hubScreen.busy && phone.rows().size() == 1);
        assertTrue(server.users.get("bob").blocked.contains("carol"));
        // Blocking carol also marks her invitation declined, and the reloaded list keeps only
        // alice/party.
        assertEquals("declined", blocked.status);
    }

    /**
     * bob owns bob/trip and is a member of alice/party. Delete hub on his own hub removes it from
     * the server. Leave hub on the other keeps the hub but drops him from its members.
     */
    @Test
    public void ownHubsAreDeletedAndOthersLeft() throws Exception
    {
        Phone.hub("bob", "trip", "packing");
        party.members.add("bob");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.hubs();
        phone.select("bob/trip");
        phone.command("Delete hub");
        // The server log gets one allNetomatsList entry per hub list request: one from hubs() and
        // a second from the list reloaded after the deletion, which then shows only alice/party.
        phone.await("the deletion", () -> "Hub deleted".equals(phone.status()) && java.util.Collections.frequency(server.log, "allNetomatsList") == 2 && phone.rows().size() == 1);
        assertNull(server.hubs.get("bob/trip"));
        phone.select("alice/party");
        phone.command("Leave hub");
        // After leaving, the reloaded list is empty, since bob neither owns nor belongs to any
        // hub.
        phone.await("leaving", () -> phone.rows().isEmpty() && !phone.app.hubScreen.busy);
        assertFalse(party.members.contains("bob"));
        assertNotNull(server.hubs.get("alice/party"));
    }

    @Test
    public void aFriendIsRemoved() throws Exception
    {
        Phone.friends("bob", "alice");
        Phone.friends("bob", "carol");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(1);
        // Welcome row 1 opens the friends list, which the test recognises by mode 11.
        phone.await("the friends", () -> phone.app.hubScreen.mode == 11);
        phone.select("alice (offline)");
        phone.command("Remove friend");
        phone.await("the new list", () -> "Friend removed.".equals(phone.status()) && phone.rows().size() == 1);
        assertEquals("[carol (offline)]", phone.rows().toString());
        assertFalse(server.users.get("bob").friends.contains("alice"));
        // Called directly on the test thread instead of through a command, with a name that is not
        // among bob's friends; the failure message lands on the status line.
        phone.app.removeFriend("nobody");
        assertEquals("Unable to remove friend named nobody", phone.status());
    }

    @Test
    public void myStuffIsViewedAndUsedInAPost() throws Exception
    {
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(3);
        // With an empty gallery the row only reports that on the status line. The gallery is then
        // filled and the row opened again.
        phone.await("my stuff", () -> "My stuff is empty".equals(phone.status()));

        HubServer.User bob = server.users.get("bob");
        bob.gallery.put("sunset.jpg", HubServer.picture(Color.ORANGE, 64));
        bob.galleryTitles.put("sunset.jpg", "sunset");
        HubServer.Hub trip = Phone.hub("bob", "trip", "packing");
        phone.menu(3);
        phone.await("my stuff", () -> phone.app.hubScreen.mode == 14);
        assertEquals("[sunset]", phone.rows().toString());
        // FIRE and Cancel happen while the test holds the server's monitor. busy must be set once
        // the load starts and cleared by Cancel at once, yet once the monitor is released the
        // picture still arrives and is shown in mode 12.
        synchronized (server)
        {
            phone.key(Canvas.FIRE);
            phone.await("the picture's loading", () -> phone.app.hubScreen.busy);
            phone.command("Cancel");
            assertFalse(phone.app.hubScreen.busy);
        }
        phone.await("the picture", () -> phone.app.hubScreen.mode == 12);
        // 64 is the size passed to HubServer.picture above.
        assertEquals(64, phone.picture().getWidth());
        phone.command("Back");
        // Back from the picture returns to my stuff, mode 14, which still offers Use in post.
        assertEquals(14, phone.app.hubScreen.mode);
        phone.command("Use in post");
        // loadedImage is set once the picture has been fetched for posting. Only then is the hub
        // opened, so Post has an image to send.
        phone.await("the picture to post", () -> phone.app.hubScreen.loadedImage != null);
        phone.hubs();
        phone.select("bob/trip");
        phone.key(Canvas.FIRE);
        phone.await("the posts", () -> phone.app.hubScreen.mode == 10 && !phone.app.hubScreen.busy);
        phone.command("Post");
        phone.await("the post", () -> "Your message has been sent ".equals(phone.status()));
        // Post 0 is the one Phone.hub created, so the new post sits at index 1. The bytes stored
        // under its image key must equal the gallery entry.
        assertNotNull(trip.posts.get(1).image);
        assertArrayEquals(bob.gallery.get("sunset.jpg"), trip.images.get(trip.posts.get(1).image));
    }

    /**
     * Cancel is pressed twice while the test holds the server's monitor: first on a lone hub list
     * request, then on a my-stuff request fired right after a second hub list request.
     */
    @Test
    public void requestsAreCancelled() throws Exception
    {
        phone = Phone.start(true);
        phone.login("bob", "secret");
        synchronized (server)
        {
            phone.menu(0);
            // The pause gives the event thread time to send the request before Cancel is pressed.
            Thread.sleep(1000);
            phone.command("Cancel");
        }
        Thread.sleep(1000);
        // After the cancel the welcome screen stays in mode 4 with no status text, even a second
        // later.
        assertEquals(4, phone.app.hubScreen.mode);
        assertNull(phone.status());
        synchronized (server)
        {
            phone.menu(0);
            phone.menu(3);
            phone.command("Cancel");
        }
        // The second Cancel leaves the hubs list to arrive. The log then counts two hub list
        // requests and holds no galleryList entry.
        phone.await("the hubs", () -> phone.app.hubScreen.mode == 6);
        Thread.sleep(1000);
        assertEquals(2, java.util.Collections.frequency(server.log, "allNetomatsList"));
        assertFalse(server.log.contains("galleryList"));
    }
}

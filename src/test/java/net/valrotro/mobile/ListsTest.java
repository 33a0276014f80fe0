/*
 * Tests the lists opened from the welcome screen's rows: hubs (row 0), friends (1), feeds (2) and
 * the user's own profile (4). Each test seeds a fresh server and logs a new phone in. It then
 * asserts on the rows the hub screen paints, on its labels and counters, and on the server's
 * request log. The hubs test also stops the server midway, to check that the first page is still
 * shown from what the phone kept.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import hubserver.HubServer;

/**
 * The lists that the welcome menu opens: hubs, friends with a friend's profile, and feeds.
 */
public class ListsTest
{
    private HubServer server;
    private Phone phone;

    @Before
    public void start() throws Exception
    {
        server = Phone.startServer();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /**
     * bob can see 13 hubs: twelve of his own, plus alice/party where he is a member. The first
     * page holds 10, and More loads the remaining 3, ending with alice/party.
     */
    @Test
    public void hubsComeTenAtATimeAndTheFirstPageIsKept() throws Exception
    {
        for (int i = 0; i < 12; i++)
        {
            Phone.hub("bob", "hub" + i, "post " + i);
        }
        Phone.hub("alice", "party", "come along").members.add("bob");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(0);
        phone.await("the hubs", () -> phone.app.hubScreen.mode == 6);
        Vector rows = phone.rows();
        assertEquals(10, rows.size());
        assertEquals("bob/hub0", rows.elementAt(0));
        phone.command("More");
        phone.await("the next page", () -> phone.rows().size() == 3);
        assertEquals("alice/party", phone.rows().elementAt(2));
        // With the server stopped, reopening the hubs must still show the first page of 10. Those
        // rows come from what the phone stored, not from a new answer.
        server.stop();
        phone.command("Back");
        phone.menu(0);
        // the status says it, or the notice queue when a failed poll ended the progress first
        phone.await("the stored hubs", () -> phone.app.hubScreen.mode == 6
                && ("The service is temporarily unavailable".equals(phone.status()) || phone.app.hubScreen.messages.contains("The service is temporarily unavailable")));
        assertEquals(10, phone.rows().size());
        assertTrue(phone.rows().contains("bob/hub9"));
    }

    /**
     * alice polled just now and carol never did. So the welcome label counts 2 friends with 1
     * online, and the rows mark alice online and carol offline.
     */
    @Test
    public void friendsAndAFriendsProfileWithPhoto() throws Exception
    {
        Phone.friends("bob", "alice");
        Phone.friends("bob", "carol");
        server.users.get("alice").lastPoll = System.currentTimeMillis();
        phone = Phone.start(true);
        phone.login("bob", "secret");
        assertEquals("My friends [2] 1 online", phone.app.hubScreen.labels[1]);
        phone.menu(1);
        phone.await("the friends", () -> phone.app.hubScreen.mode == 11);
        assertEquals("[alice (online), carol (offline)]", phone.rows().toString());
        // FIRE on the first row opens alice's profile. The wait needs both the photo and busy
        // cleared, because the photo comes after the profile rows.
        phone.key(Canvas.FIRE);
        phone.await("the photo", () -> phone.picture() != null && !phone.app.hubScreen.busy);
        assertEquals(96, phone.picture().getWidth());
        // alice's name appears twice, followed by her counts of hubs and friends; her one friend
        // is bob.
        assertEquals("[alice, alice, Hubs: 0, Friends: 1]", phone.rows().toString());
        phone.command("Back");
        assertEquals("[alice (online), carol (offline)]", phone.rows().toString());
    }

    /**
     * Row 4 opens the logged-in user's own profile in mode 12. FIRE there starts no load, Back
     * returns to the welcome screen, and the profile file is fetched from the server exactly once.
     */
    @Test
    public void myProfileHasItsOwnScreen() throws Exception
    {
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(4);
        phone.await("the profile", () -> phone.app.hubScreen.mode == 12 && !phone.app.hubScreen.busy);
        assertEquals("[bob, Hubs: 0, Friends: 0]", phone.rows().toString());
        phone.key(Canvas.FIRE);
        assertFalse(phone.app.hubScreen.busy);
        phone.command("Back");
        assertEquals(4, phone.app.hubScreen.mode);
        assertEquals(1, java.util.Collections.frequency(server.log, "/bob/profile/profile.nml"));
    }

    /**
     * Viewing one's own profile must not add to the friends list. alice has no friends, so
     * afterwards the list is empty and the label carries no count.
     */
    @Test
    public void aShownProfileIsNotCountedAsFriends() throws Exception
    {
        phone = Phone.start(true);
        phone.login("alice", "wonderland");
        phone.menu(4);
        phone.await("the photo", () -> phone.picture() != null && !phone.app.hubScreen.busy);
        phone.command("Back");
        phone.menu(1);
        phone.await("the friends", () -> phone.app.hubScreen.mode == 11);
        assertEquals("[]", phone.rows().toString());
        assertEquals("My friends", phone.app.hubScreen.labels[1]);
    }

    /**
     * For carol the test waits for the profile rows and then for busy to clear, without requiring
     * a picture; Cancel afterwards must leave busy false.
     */
    @Test
    public void aFriendWithoutAPhotoEndsTheLoading() throws Exception
    {
        Phone.friends("bob", "carol");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(1);
        phone.await("the friends", () -> phone.app.hubScreen.mode == 11);
        phone.key(Canvas.FIRE);
        phone.await("the profile", () -> phone.rows().contains("Hubs: 0"));
        phone.await("the status", () -> !phone.app.hubScreen.busy);
        phone.command("Cancel");
        assertFalse(phone.app.hubScreen.busy);
    }

    /**
     * bob follows alice/party as a member and owns bob/trip, while carol/secret is neither, so it
     * is left out. The party's post is moved one minute back, so bob/trip's newer post comes first
     * and totalCount is 2.
     */
    @Test
    public void feedsShowTheNewestPostsOfFollowedHubs() throws Exception
    {
        HubServer.Hub party = Phone.hub("alice", "party", "come along");
        party.members.add("bob");
        party.posts.get(0).time -= 60000;
        Phone.hub("bob", "trip", "we leave at nine");
        Phone.hub("carol", "secret", "not for bob");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.menu(2);
        phone.await("the feeds", () -> phone.app.hubScreen.mode == 19);
        assertEquals("[bob/trip: we leave at nine, alice/party: come along]", phone.rows().toString());
        assertEquals(2, phone.app.hubScreen.totalCount);
    }
}

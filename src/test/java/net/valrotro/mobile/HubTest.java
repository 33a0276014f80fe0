/*
 * Tests an open hub on the phone against a local hub server that is seeded before the phone
 * starts. The seed holds the user's own hub with two posts, the second carrying an image, and
 * another user's hub that the user has joined. Each test logs in and shows the hub list. It then
 * uses open to select a hub and wait for its post list, before working with posts, posting,
 * members, invites and drafts. Some tests restart the phone partway through to check what it keeps
 * between runs. Assertions look at both the phone's screen state and the server's records.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import hubserver.HubServer;

/**
 * An open hub: its posts, posting to it, going to a post, its members and inviting to it.
 */
public class HubTest
{
    private HubServer server;
    private Phone phone;
    private HubServer.Hub hub;

    @Before
    public void start() throws Exception
    {
        server = Phone.startServer();
        // Phone.hub creates the hub with one post, and the post added below makes two, appended
        // last on the server.
        hub = Phone.hub("bob", "myhub", "welcome");
        hub.members.add("alice");
        HubServer.Post second = new HubServer.Post();
        second.author = "alice";
        second.text = "hi bob";
        second.time = System.currentTimeMillis();
        second.image = "a_l_1.jpg";
        // The post's image name is registered in the hub's images with the other user's photo, so
        // the phone can fetch a thumbnail for it.
        hub.images.put(second.image, server.users.get("alice").photo);
        hub.posts.add(second);
        // A hub owned by another user that lists the logged-in user as a member; it is used for
        // posting to a joined hub.
        Phone.hub("alice", "party", "come along").members.add("bob");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        phone.hubs();
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    private void open(String row) throws Exception
    {
        phone.select(row);
        phone.key(Canvas.FIRE);
        // Mode 10 with busy cleared is taken as the post list having loaded; without the wait,
        // later commands could reach a screen that is still loading.
        phone.await("the posts", () -> phone.app.hubScreen.mode == 10 && !phone.app.hubScreen.busy);
    }

    @Test
    public void postsPagesAndGoingToAPost() throws Exception
    {
        open("bob/myhub");
        assertEquals(1, phone.app.hubScreen.postCount);
        // The list shows the newest post first, each row holding author, text and a bracketed
        // part.
        assertTrue(phone.rows().toString(), ((String) phone.rows().elementAt(0)).startsWith("alice: hi bob ["));
        assertTrue(((String) phone.rows().elementAt(1)).startsWith("bob: welcome ["));
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.err is swapped for a buffer while the post and its thumbnail load, so any stack
        // trace printed along the way can be checked. The finally block restores it even if the
        // wait fails.
        System.setErr(new PrintStream(printed, true));
        try
        {
            phone.key(Canvas.FIRE);
            phone.await("the post and its thumbnail", () -> phone.app.hubScreen.mode == 1 && phone.app.hubScreen.hasCachedImage("a_l_1.jpg") && !phone.app.hubScreen.busy);
        }
        finally
        {
            System.setErr(err);
        }
        // A printed NullPointerException fails the test even though nothing was thrown to it.
        assertFalse(printed.toString(), printed.toString().contains("NullPointerException"));
        // The top row opens the newer post, which the title shows as 1 of 1.
        assertEquals("bob/myhub: post [1 of 1]", phone.app.hubScreen.title);
        assertTrue(phone.rows().contains("hi bob"));
        phone.command("Previous post");
        phone.await("the post before", () -> phone.rows().contains("welcome"));
        phone.command("Go to post");
        phone.command("Ok");
        // Go to post with neither number filled in is refused with an alert, and OK dismisses it
        // before the start number is typed.
        assertEquals("Please provide a start and/or end post number.", phone.alert());
        phone.command("OK");
        phone.type("Start Version", "1");
        phone.command("Ok");
        // Start number 1 leads to the newer post, matching its 1 of 1 title.
        phone.await("post 1", () -> phone.rows().contains("hi bob"));
        assertSame(phone.app.hubScreen, phone.current());
    }

    @Test
    public void postingToAnOwnAndAJoinedHub() throws Exception
    {
        open("bob/myhub");
        phone.write("lunch at one");
        phone.command("Post");
        phone.await("the post", () -> "Your message has been sent ".equals(phone.status()));
        // The new post is appended at index 2 after the two seeded ones, with the logged-in user
        // as author.
        assertEquals("lunch at one", hub.posts.get(2).text);
        assertEquals("bob", hub.posts.get(2).author);
        phone.command("Posts");
        // After reloading, the newest post is at the top of the list.
        phone.await("the posts", () -> ((String) phone.rows().elementAt(0)).startsWith("bob: lunch at one"));
        phone.hubs();
        open("alice/party");
        phone.write("count me in");
        phone.command("Post");
        phone.await("the post", () -> "Your message has been sent ".equals(phone.status()));
        // The joined hub started with one post, so the new one is at index 1.
        assertEquals("count me in", server.hubs.get("alice/party").posts.get(1).text);
    }

    @Test
    public void membersAndInvites() throws Exception
    {
        open("bob/myhub");
        phone.command("Members");
        phone.await("the members", () -> phone.app.hubScreen.mode == 13);
        assertEquals("Members for myhub", phone.app.hubScreen.title);
        // The list rows are the member names.
        assertEquals("[alice, bob]", phone.rows().toString());
        phone.command("Back");
        phone.command("Invite");
        Form form = (Form) phone.current();
        phone.click("Add a friend");
        // The user has no friends yet, so Add a friend alerts, and the form is made current again
        // because the alert replaced it.
        assertEquals("Friends List Empty", phone.alert());
        phone.app.display.setCurrent(form);
        phone.click("Invite");
        // Inviting with no recipient at all is refused.
        assertEquals("Please specify contact information.", phone.alert());
    }

    @Test
    public void inviteResultsShowInANotice() throws Exception
    {
        open("bob/myhub");
        phone.command("Invite");
        // Several user names can be given, separated by commas.
        phone.type("To: (user name)", "carol,nobody");
        phone.click("Invite");
        phone.await("the results", () -> phone.app.hubScreen.layer.isVisible());
        // The results for all names are joined into one notice message, and only the existing user
        // gets an invite on the server.
        assertEquals("Invited carol......Failed to send an invite nobody", phone.app.hubScreen.messages.elementAt(0));
        assertEquals("carol", server.invites.get(0).invitee);
        phone.key(Canvas.DOWN);
        // A DOWN key press hides the notice and leaves the two post rows in place.
        assertFalse(phone.app.hubScreen.layer.isVisible());
        assertEquals(2, phone.rows().size());
    }

    @Test
    public void aDraftComesBackWhenItsHubIsOpened() throws Exception
    {
        open("bob/myhub");
        phone.write("see you at six");
        phone.command("Invite");
        phone.type("To: (user name)", "carol");
        phone.click("Invite");
        // Once the invite is done, the written text is cleared as the pending title.
        phone.await("the draft", () -> phone.app.hubScreen.pendingTitle == null);
        phone.stop();
        phone = Phone.start(false);
        phone.firstPoll();
        phone.hubs();
        open("bob/myhub");
        // After a restart and reopening the hub, the unsent text comes back as the pending title,
        // so it was kept across runs.
        assertEquals("see you at six", phone.app.hubScreen.pendingTitle);
        phone.command("Post");
        phone.await("the post", () -> "Your message has been sent ".equals(phone.status()));
        // Posting the restored text sends it as the hub's third post.
        assertEquals("see you at six", hub.posts.get(2).text);
    }

    @Test
    public void aFriendIsPickedForTheInvite() throws Exception
    {
        // The friendship is set on the server before the phone restarts, so the new run can load
        // the friend.
        Phone.friends("bob", "carol");
        phone.stop();
        phone = Phone.start(false);
        phone.firstPoll();
        phone.menu(1);
        // Menu entry 1 loads the friends list, and waiting for mode 11 makes sure it has arrived
        // before the invite needs it.
        phone.await("the friends", () -> phone.app.hubScreen.mode == 11);
        phone.hubs();
        open("bob/myhub");
        phone.command("Invite");
        phone.click("Add a friend");
        // With a friend available, Add a friend does not alert; it turns the hub screen into a
        // picker in mode 22.
        assertEquals(22, phone.app.hubScreen.mode);
        assertSame(phone.app.hubScreen, phone.current());
        phone.select("carol (offline)");
        phone.key(Canvas.FIRE);
        phone.command("Done");
        assertSame(phone.app.inviteScreen, phone.current());
        // Done returns to the invite form with the picked friend's name in the recipient field.
        assertEquals("carol", phone.field("To: (user name)"));
    }
}

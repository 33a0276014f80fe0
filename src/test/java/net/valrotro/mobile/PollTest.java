/*
 * Runs the app against the in-memory hub server and checks that its periodic poll notices a post
 * made by another member. Bob owns a hub that alice belongs to. After bob logs in, the test waits
 * for the hub screen to settle and a full poll to reach /account/gettime2. It then posts as alice
 * over HTTPS and waits for the hub screen's label and counter to report one update.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Test;

import hubserver.HubServer;

/**
 * The app's own 30 second timer polls the server; a post by another user shows up as an update.
 */
public class PollTest
{
    private Phone phone;

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    @Test
    public void aPostByAFriendShowsUpAsAnUpdate() throws Exception
    {
        HubServer server = Phone.startServer();
        Phone.hub("bob", "myhub", "welcome").members.add("alice");
        phone = Phone.start(true);
        phone.login("bob", "secret");
        // The 40 second limit allows for one whole 30 second timer period plus start-up time.
        phone.await("the first full poll", () -> !phone.app.hubScreen.layer.isVisible() && server.log.contains("/account/gettime2"), 40000);
        assertEquals("0", phone.app.hubScreen.counters.getValue("(m)/bob/myhub/"));
        assertEquals("Hubs [1/0 updated]", phone.app.hubScreen.labels[0]);

        // alice posts from her phone
        HttpsURLConnection post = (HttpsURLConnection) new URL("https://localhost:18443/account/NetoServlet?hdlr=mobileBuildVersionResource&exp=myhub&owner=bob&ticket="
                + HubServer.ticket("alice")).openConnection();
        // setDoOutput turns the request into a POST, and the url-encoded content type is what lets
        // the server read text_rsrc from the body.
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write("text_rsrc=hello".getBytes());
        out.close();
        assertEquals(200, post.getResponseCode());

        phone.await("the update", () -> "Hubs [1/1 updated]".equals(phone.app.hubScreen.labels[0]), 40000);
        assertEquals("1", phone.app.hubScreen.counters.getValue("(m)/bob/myhub/"));
        assertTrue(phone.app.hubScreen.hubsUpdated.hasKey("myhub"));
    }
}

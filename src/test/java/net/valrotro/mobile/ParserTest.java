/*
 * Feeds hand-written server answers straight into the app's parsers and checks what reaches the
 * hub screen: rows, paging path, counters and mode. Most tests need no server. parse wraps the
 * answer in a byte stream and an HttpSender, and hands both to the parser with the app registered
 * as its listener. One test serves a picture from a local HttpServer, to check reading a body that
 * has no stated length.
 */
package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.HttpSender;
import unnamed.ImageLoader;
import unnamed.ListParser;
import unnamed.NmlParser;
import unnamed.ParserException;
import unnamed.ResultParser;
import unnamed.TextUtil;

/**
 * MarkupParser through the parsers that use it: an answer in, the rows that reach the hub screen
 * out, and a broken answer; answers that leave out a part.
 */
public class ParserTest
{
    /** A 1x1 picture, base64. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";

    private Phone phone;

    @Before
    public void start() throws Exception
    {
        phone = Phone.start(true);
    }

    @After
    public void stop() throws Exception
    {
        phone.stop();
    }

    /**
     * The app is added as a listener only if the parser does not already list it, since
     * serverFetcher belongs to the app. The answer is encoded as ISO-8859-1, so each char below
     * 256 becomes one byte.
     */
    private void parse(ResultParser parser, String answer) throws Exception
    {
        if (!parser.listeners.contains(phone.app))
        {
            parser.addListener(phone.app);
        }
        parser.parse(new ByteArrayInputStream(answer.getBytes("ISO-8859-1")), new HttpSender(parser, "", "", null, "get", "none", "getNml", null, false, null, null, phone.app));
    }

    @Test
    public void aPageWithEntitiesAnInlinePictureAndAPreviousLink() throws Exception
    {
        parse(new NmlParser(), "<nml>\n<text id=\"hub\">bob/pets &amp; toys</text>\n<img src=\"cat.png\">" + PNG
                + "</img><text onClick=\"load(src=/bob/pets/index.v3.nml)\">Previous</text></nml>");
        // The &amp; entity is decoded in the row text, and the inline picture becomes a row named
        // by its src.
        assertEquals("[bob/pets & toys, cat.png]", phone.rows().toString());
        // From the Previous link's load(src=/bob/pets/index.v3.nml), the path is kept without its
        // leading slash, and the 3 in index.v3 becomes currentPost.
        assertEquals("bob/pets/index.v3.nml", phone.app.hubScreen.nextIndexPath);
        assertEquals(3, phone.app.hubScreen.currentPost);
        assertEquals(1, phone.app.hubScreen.mode);
    }

    @Test
    public void feedRowsAndTheirTotal() throws Exception
    {
        // With listMode 6 the answer goes through serverFetcher. totalCount comes from the
        // attribute, 12, not from the single row, and &quot; is decoded in the message.
        phone.app.listMode = 6;
        parse(phone.app.serverFetcher, "<feeds totalCount=\"12\" first=\"0\" last=\"0\"><Feed name=\"bob/pets\" imgurl=\"\" message=\"new &quot;kitten&quot;\" url=\"u\"/></feeds>");
        assertEquals("[bob/pets: new \"kitten\"]", phone.rows().toString());
        assertEquals(12, phone.app.hubScreen.totalCount);
        assertEquals(19, phone.app.hubScreen.mode);
    }

    @Test
    public void aBrokenAnswerIsANetworkError() throws Exception
    {
        try
        {
            // The closing tag </fiend> does not match <friend>, so parsing must fail with a
            // ParserException whose message carries a position.
            parse(new ListParser(), "<friends><friend in=\"[online]\">alice</fiend></friends>");
            fail("parsed a broken answer");
        }
        catch (ParserException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("(position:") != -1);
            // showError is called with busy set, as it would be during a request, and the status
            // must then read as a network error.
            phone.app.hubScreen.busy = true;
            phone.app.showError(e);
            assertEquals("Your network is currently unavailable", phone.status());
        }
    }

    @Test
    public void answersThatLeaveOutAPart() throws Exception
    {
        Phone.startServer();
        Phone.hub("bob", "pets", null);
        phone.login("bob", "secret");

        // a friend's status without brackets
        phone.app.listMode = 4;
        // alice's status has no brackets and carol's has them; both come out in parentheses.
        parse(new ListParser(), "<friends><friend in=\"online\">alice</friend><friend in=\"[offline]\">carol</friend></friends>");
        assertEquals("[alice (online), carol (offline)]", phone.rows().toString());

        // an update answer whose first block names no hub
        HttpSender poll = new HttpSender(null, "", "", null, "get", "none", "getLastModifiedNotLazy", null, false, null, null, phone.app);
        // The block before the m| line names no hub, yet the counter for (m)/bob/myhub/ still
        // comes out as 1.
        poll.response = "\nupdated\n\nm|/bob/myhub/index.nmv 1\nmyhub:::1\n\n";
        phone.app.onRequestComplete(poll);
        assertEquals("1", phone.app.hubScreen.counters.getValue("(m)/bob/myhub/"));

        // an empty value between two markers
        assertEquals("", TextUtil.extractBetween("owner=\"", "\"", "<members owner=\"\" exp=\"pets\">"));

        // a post with no text: its history entry has a user name but no comment
        phone.hubs();
        phone.select("bob/pets");
        phone.key(Canvas.FIRE);
        phone.await("the posts", () -> phone.app.hubScreen.mode == 10 && !phone.app.hubScreen.busy);
        // The post made with null text shows its author, a colon, an empty comment and then the
        // bracketed part, hence the two spaces.
        assertTrue(phone.rows().toString(), ((String) phone.rows().elementAt(0)).startsWith("bob:  ["));
    }

    @Test
    public void aPictureServedWithoutItsLength() throws Exception
    {
        final byte[] png = java.util.Base64.getDecoder().decode(PNG);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes com.sun.net.httpserver send the body chunked, so the answer
            // carries no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(png);
            out.close();
        });
        server.start();
        try
        {
            // Port 0 lets the system pick a free port, and the URL is built from the port it
            // chose.
            String url = "http://localhost:" + server.getAddress().getPort() + "/cat.png";
            assertNotNull(new ImageLoader(url, phone.app, 1, "cat.png").fetchImage(url));
            // Besides returning an image, fetchImage keeps the bytes it read in pendingImage,
            // which must match the served picture byte for byte.
            assertArrayEquals(png, phone.app.pendingImage);
        }
        finally
        {
            server.stop(0);
        }
    }
}

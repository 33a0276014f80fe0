package net.valrotro.mobile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.HttpSender;
import unnamed.ListParser;
import unnamed.NmlParser;
import unnamed.ParserException;
import unnamed.ResultParser;

/**
 * MarkupParser through the parsers that use it: an answer in, the rows that reach the hub screen
 * out, and a broken answer.
 */
public class ParserTest
{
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
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==";
        parse(new NmlParser(), "<nml>\n<text id=\"hub\">bob/pets &amp; toys</text>\n<img src=\"cat.png\">" + png
                + "</img><text onClick=\"load(src=/bob/pets/index.v3.nml)\">Previous</text></nml>");
        assertEquals("[bob/pets & toys, cat.png]", phone.rows().toString());
        assertEquals("bob/pets/index.v3.nml", phone.app.hubScreen.nextIndexPath);
        assertEquals(3, phone.app.hubScreen.currentPost);
        assertEquals(1, phone.app.hubScreen.mode);
    }

    @Test
    public void feedRowsAndTheirTotal() throws Exception
    {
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
            parse(new ListParser(), "<friends><friend in=\"[online]\">alice</fiend></friends>");
            fail("parsed a broken answer");
        }
        catch (ParserException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("(position:") != -1);
            phone.app.hubScreen.busy = true;
            phone.app.showError(e);
            assertEquals("Your network is currently unavailable", phone.status());
        }
    }
}

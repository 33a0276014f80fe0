/*
 * Reads an XML document whose root may have any name and reports each "text", "image" or "img"
 * element as one item. After the root start tag, each start tag opens an inner scan that collects
 * attributes and text up to the first end tag it meets. If that end tag closes one of the three
 * element kinds, the collected values go to notifyItem. Parsing stops at the root's end tag or on
 * abort, and the table is passed on only when the request was not aborted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public final class NmlParser extends ResultParser
{
    public final void parse( final InputStream data, final HttpSender request ) throws IOException, ParserException
    {
        final MarkupParser parser = new MarkupParser();
        parser.parse(new InputStreamReader(data));
        parser.readStart();
        // Kept so the loop can stop at the matching end tag.
        final String root = parser.tagName;
        boolean firstMessage = true;
        boolean more = true;
        final Hashtable hashtable = new Hashtable();

        while( more  && ! request.aborted )
        {
            parser.next();
            if(parser.eventType == XmlPullParser.START_TAG)
            {
                String messageText = null;
                String onClickState = null;
                String imageText = null;
                // Trace for <text id="a">hi</text>: the text branch moves to "hi" and reads it,
                // the bottom next() reaches </text>, the loop exits, and "text" is reported with
                // messageText "hi" and onClickState "a".
                while (parser.eventType != XmlPullParser.END_TAG)
                {
                    if((parser.eventType == XmlPullParser.START_TAG) && (parser.tagName.equals("image")))
                    {
                        if(parser.getAttribute( null, "src") != null)
                            imageText = parser.getAttribute( null, "src");
                        if(parser.getAttribute( null, "id") != null)
                            onClickState = parser.getAttribute( null, "id");
                    }
                    else if((parser.eventType == XmlPullParser.START_TAG) && (parser.tagName.equals("text")))
                    {
                        if(parser.getAttribute( null, "id") != null)
                            onClickState = parser.getAttribute( null, "id");
                        // onClick is read after id, so when both are present onClick wins.
                        if(parser.getAttribute( null, "onClick") != null)
                            onClickState = parser.getAttribute( null, "onClick");
                        parser.next();
                        messageText = parser.text();
                    }
                    else if((parser.eventType == XmlPullParser.START_TAG) && (parser.tagName.equals("img")))
                    {
                        String imageSrc = null;
                        if(parser.getAttribute( null, "src") != null)
                            imageSrc = parser.getAttribute( null, "src");
                        parser.next();
                        // Example: src "p.png" and text "AAA" give "p.pngbase64EncodedImageAAA".
                        messageText = imageSrc + "base64EncodedImage" + parser.text();
                    }
                    if(firstMessage)
                    {
                        this.notifyStatus( "nmlparser" );
                        firstMessage = false;
                    }
                    parser.next();
                }
                // An end tag of any other name reports nothing, and the values gathered for it are
                // reset at the next start tag.
                if(parser.tagName.equals("text") || parser.tagName.equals("image") || parser.tagName.equals("img"))
                    this.notifyItem( messageText, imageText, onClickState, "nmlparser" );
            }
            if(parser.eventType == XmlPullParser.END_TAG && parser.tagName.equals(root))
                more = false;
        }
        if( ! request.aborted )
            this.notifyTable( "nmlparser", hashtable );
    }
}

/*
 * Streams an XML result and reports each "treenode" element found below the top level to the
 * ResultParser callbacks. The first start tag decides the path: an "Error" root sends one status
 * and skips the loop, while any other root has a second start tag read before scanning. Scanning
 * goes event by event until the end of the document or until the request is aborted. The table is
 * handed on only when the request was not aborted.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public final class FunstuffParser extends ResultParser
{
    public final void parse( final InputStream data, final HttpSender request ) throws IOException, ParserException
    {
        final MarkupParser parser = new MarkupParser();
        parser.parse(new InputStreamReader(data));
        boolean firstMessage = true;
        boolean more = true;
        parser.readStart();
        if( parser.tagName.equals("Error") )
        {
            // With more cleared the loop never runs, yet the table below is still passed on when
            // the request was not aborted.
            more = false;
            this.notifyStatus( "funstuffparser" );
        }
        else
        {
            parser.readStart();
        }
        final Hashtable treeTable = new Hashtable();
        while( more && ! request.aborted )
        {
            parser.next();
            // Status is sent once, on the first event read in the loop.
            if(firstMessage)
            {
                this.notifyStatus( "funstuffparser" );
                firstMessage = false;
            }

            if( parser.eventType == XmlPullParser.START_TAG && parser.depth > 1 )
            {
                final String tagName = parser.tagName;
                if(tagName.equals("treenode"))
                {
                    String name = null;
                    String content = null;
                    String small64 = null;
                    // An attribute that is absent leaves its value null in the notifyItem call.
                    if(parser.getAttribute( null, "name") != null)
                        name = parser.getAttribute( null, "name");
                    if(parser.getAttribute( null, "content") != null)
                        content = parser.getAttribute( null, "content");
                    if(parser.getAttribute( null, "small64") != null)
                        small64 = parser.getAttribute( null, "small64");

                    this.notifyItem( name, content, small64, "funstuffparser" );
                }
            }
            else if( parser.eventType == XmlPullParser.END_DOCUMENT )
               more = false;
        }
        if( ! request.aborted )
            this.notifyTable( "funstuffparser", treeTable );
    }
}

/*
 * Wraps a kXML pull parser so callers can step through a server answer event by event and read the
 * current event's type, tag name and depth from public fields instead of asking the parser. parse
 * must be called first to attach a Reader. next, readStart and getText then advance the shared
 * parser, and each refreshes the fields through update, so the fields describe the event the
 * parser sits on after the last call. Every XmlPullParserException is rethrown as a
 * ParserException that carries this object, so callers handle one exception type.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over kXML 2 for the server's answers. name and tagName both hold the name of the
 * current tag; eventType and depth follow XmlPullParser.
 */
public final class MarkupParser
{
    /**
     * One parser is reused for the object's lifetime; each parse call binds it to a new Reader.
     */
    private final KXmlParser parser = new KXmlParser();
    public String name;
    public String tagName;
    public int eventType;
    public int depth;

    public final void parse( final Reader reader ) throws ParserException
    {
        try
        {
            parser.setInput( reader );
        }
        catch( XmlPullParserException e )
        {
            throw new ParserException( null, this, e );
        }
    }

    public final int next() throws IOException, ParserException
    {
        try
        {
            eventType = parser.next();
        }
        catch( XmlPullParserException e )
        {
            throw new ParserException( null, this, e );
        }
        return update();
    }

    /**
     * Takes the tag name and depth of the current event.
     */
    private int update()
    {
        // XmlPullParser gives a null name for events other than start and end tags, so name and
        // tagName become null on text or at the end of the document.
        name = tagName = parser.getName();
        depth = parser.getDepth();
        return eventType;
    }

    /**
     * Moves to the next start tag, or stops at the end of the document.
     */
    public final void readStart() throws IOException, ParserException
    {
        // The second test reads the eventType that the next() call on its left has just stored, so
        // the loop stops on a start tag or at the end of input.
        while( next() != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT )
            ;
    }

    /**
     * Reads the text of the current element and leaves the parser on its end tag.
     */
    public final String getText() throws IOException, ParserException
    {
        String text = null;
        try
        {
            // nextText requires the current event to be a start tag; otherwise it throws, and the
            // catch below turns that into a ParserException.
            text = parser.nextText();
            // nextText moves to the end tag without going through next(), so eventType is read
            // back here, and update then moves name and depth to that end tag.
            eventType = parser.getEventType();
        }
        catch( XmlPullParserException e )
        {
            throw new ParserException( null, this, e );
        }
        update();
        return text;
    }

    /**
     * The text of the current event.
     */
    public final String text()
    {
        return parser.getText();
    }

    public final String getAttribute( final String namespace, final String attribute )
    {
        // With a null namespace, XmlPullParser matches the attribute by name alone; an absent
        // attribute gives null.
        return parser.getAttributeValue( namespace, attribute );
    }

    public final String position()
    {
        return parser.getPositionDescription();
    }
}

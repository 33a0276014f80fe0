/*
 * Static string helpers that turn entity-escaped text back into plain characters and cut fields
 * out of strings at fixed markers. Most helpers look for the first occurrence of each marker and
 * either return the piece or fill an array the caller passes in; the marker helpers return null
 * when their marker is absent.
 */
package unnamed;

import java.util.Vector;

import net.valrotro.mobile.valrotro;

public final class TextUtil
{
    /**
     * The two arrays are matched by index, and their order sets the replacement order.
     */
    public static String[] entityNames = { "&apos;", "&quot;", "&lt;", "&gt;", "&amp;" };
    public static String[] entityChars = { "'", "\"", "<", ">", "&" };

    /**
     * "&amp;" is handled last, so "&amp;lt;" becomes "&lt;" and stays so.
     */
    public static final String unescapeXml(final String inputString)
    {
        return replaceAll(inputString, entityChars, entityNames);
    }

    /**
     * newStrings and oldStrings are matched by index; each old string is replaced at every
     * occurrence found scanning forward before the next one is tried.
     */
    private static String replaceAll(String inputString, final String newStrings[], final String oldStrings[])
    {
        int pos = -1;
        for (int e = 0; e < oldStrings.length; e++)
        {
            String outputString = "";
            final String os = oldStrings[e];
            final String ns = newStrings[e];
            boolean found;
            do
            {
                // search continues one character after the last replacement
                pos++;
                // A failed search leaves pos at -1, so the next entity starts again from 0.
                // Example: "a&lt;b" finds "&lt;" at 1 and gives "a<b".
                pos = inputString.indexOf(os, pos);
                if (pos > -1)
                {
                    inputString = outputString + inputString.substring(0, pos) + ns + inputString.substring(pos + os.length(), inputString.length());
                    outputString = "";
                    found = true;
                }
                else
                {
                    found = false;
                }
            }
            while (found);
        }
        return inputString;
    }

    public static final boolean isBlank( final String line )
    {
        // Null and whitespace-only strings both count as blank.
        if (line == null || line.trim().length() < 1)
            return true;
        return false;
    }

    public static final String beforeColon( String theString)
    {
        // Without a ':' the whole string is returned.
        final int pos = theString.indexOf( ":" );
        if( pos != -1 )
            theString = theString.substring( 0, pos );
        return theString;
    }

    /**
     * Returns null when "###" is absent. Otherwise skips valrotro.MARKER_LENGTH characters from
     * the start of the marker.
     */
    public static final String afterMarker( String theString)
    {
        String lastpart = null;
        final int pos = theString.indexOf( "###" );
        if( pos != -1 )
            lastpart = theString.substring( pos + valrotro.MARKER_LENGTH, theString.length() );
        return lastpart;
    }

    public static final String beforeOpenMarker( String theString)
    {
        String firstpart = null;
        // Null when "[[[" is absent.
        final int pos = theString.indexOf( "[[[" );
        if( pos != -1 )
            firstpart = theString.substring( 0, pos );
        return firstpart;
    }

    public static final String betweenMarkers( String theString)
    {
        String middlepart = null;
        final int pos1 = theString.indexOf( "###" );
        final int pos2 = theString.indexOf( "]]]" );
        // Both markers must be present; the piece starts valrotro.MARKER_LENGTH characters after
        // the position of "]]]" and ends at "###".
        if( ( pos1 != -1 ) && ( pos2 != -1 ) )
            middlepart = theString.substring( pos2 + valrotro.MARKER_LENGTH, pos1 );
        return middlepart;
    }

    public static final void parseBracketHash(final String theString, final String array[])
    {
        // Expects "[", "]" and "#" in that order and an array of at least three. Example: "[a]b#c"
        // gives {"a", "b", "c"}.
        final int pos1 = theString.indexOf( "[" );
        final int pos2 = theString.indexOf( "]" );
        final int pos3 = theString.indexOf( "#" );
        array[0] = theString.substring(pos1 + 1, pos2);
        array[1] = theString.substring(pos2 + 1, pos3);
        array[2] = theString.substring(pos3 + 1, theString.length());
    }

    public static final void parseBracketPipe(final String theString, final String array[])
    {
        final int pos1 = theString.indexOf( "[" );
        final int pos2 = theString.indexOf( "]" );
        final int pos3 = theString.indexOf( "|" );
        // The first piece keeps the '[', and the text between ']' and '|' is not kept. Example:
        // "[a]x|y" gives {"[a", "y"}.
        array[0] = theString.substring(pos1, pos2);
        array[1] = theString.substring(pos3 + 1, theString.length());
    }

    /**
     * Cuts at the first ':' before looking for '/'. Example: "h/p:80" gives {"h", "p"}, and "p"
     * gives {defaultOwner, "p"}.
     */
    public static final void splitOwnerHub(final String title, final String defaultOwner, final String split[])
    {
        final int pos1 = title.indexOf(":");
        int pos2 = -1;
        String ownerHub = null;
        if(pos1 != -1)
            ownerHub = title.substring(0, pos1);
        else
            ownerHub = title;
        // Only the first '/' splits, so "a/b/c" gives {"a", "b/c"}.
        pos2 = ownerHub.indexOf( "/" );
        if( pos2 != -1)
        {
            split[0] = ownerHub.substring(0, pos2);
            split[1] = ownerHub.substring(pos2 + 1, ownerHub.length());
        }
        else
        {
            split[0] = defaultOwner;
            split[1] = ownerHub;
        }
    }

    /**
     * The end search starts at start. Example: "<a>x</a>" with "<a>" and "</a>" gives "x", and
     * "<a></a>" gives "". Throws when a marker is missing.
     */
    public static final String extractBetween(final String startString, final String endString, final String inputString)
    {
        final int start = inputString.indexOf(startString) + startString.length();
        final int end = inputString.indexOf(endString, start);
        return inputString.substring(start, end);
    }

    /**
     * Collects every piece between the markers; each next start is searched from the previous end,
     * and each end from its start. Example: "<a>1</a><a>2</a>" gives ["1", "2"].
     */
    public static final Vector extractAll(final String startString, final String endString, final String inputString) throws Exception
    {
        try
        {
            int start = inputString.indexOf(startString);
            int end = inputString.indexOf(endString);
            Vector v = null;
            v = new Vector(2);
            while (start != -1)
            {
                v.addElement(inputString.substring(start + startString.length(), end));
                start = inputString.indexOf(startString, end);
                end = inputString.indexOf(endString, start);
            }
            return v;
        }
        catch (Exception e)
        {
            // Any error while cutting, such as an end marker before its start, becomes this one
            // exception without the original.
            throw new Exception("Error parsing response");
        }
    }
}

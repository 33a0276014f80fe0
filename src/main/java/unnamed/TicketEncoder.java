/*
 * Percent-encodes a string byte by byte from its UTF-8 form, so the result can go into URL query
 * strings or form data unchanged.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Makes the ticket from the login answer safe to send back raw in "&ticket=" query strings, and
 * the login's user name and password safe in its query and form data.
 */
public final class TicketEncoder
{
    private static final String HEX = "0123456789ABCDEF";

    /**
     * Letters, digits and "-_.~" stay; every other byte of the UTF-8 form becomes %XX.
     */
    public static final String encode( final String ticket )
    {
        byte[] bytes;
        try
        {
            bytes = ticket.getBytes( "UTF-8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // Falls back to the platform's default charset only if UTF-8 is reported as
            // unsupported.
            bytes = ticket.getBytes();
        }
        final StringBuffer encoded = new StringBuffer();
        for( int i = 0; i < bytes.length; i++ )
        {
            // Masking turns the signed byte into 0..255; without it a byte such as 0xC3 would be
            // negative, and HEX.charAt(c >> 4) would throw.
            final int c = bytes[i] & 0xff;
            // Example: a space (0x20) gives c >> 4 = 2 and c & 15 = 0, so it becomes "%20"; "é" is
            // C3 A9 in UTF-8 and becomes "%C3%A9".
            if( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' ) || "-_.~".indexOf( c ) != -1 )
                encoded.append( (char)c );
            else
                encoded.append( '%' ).append( HEX.charAt( c >> 4 ) ).append( HEX.charAt( c & 15 ) );
        }
        return encoded.toString();
    }
}

/*
 * Parse error whose message joins an optional text, the parser position and the cause, and whose
 * stack trace also prints the cause.
 */
package unnamed;

import java.io.PrintStream;

public final class ParserException extends Exception
{
    public Throwable cause;

    public ParserException(final String message, final MarkupParser parser, final Throwable cause)
    {
        // Each part present adds its own space or prefix: message "bad" with no parser and no
        // cause gives "bad ".
        super( (message == null ? "" : message + " " ) + (parser == null ? "" : "(position:" + parser.position() + ") " ) + (cause == null ? "" : "caused by: " + cause) );
        this.cause = cause;
    }

    public final void printStackTrace()
    {
        if(this.cause == null)
            super.printStackTrace();
        else
        {
            final PrintStream printStream = System.err;
            synchronized(printStream)
            {
                printStream.println( super.getMessage() + "; nested exception is:" );
                this.cause.printStackTrace();
            }
        }
    }
}

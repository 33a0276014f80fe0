/*
 * Stand-in of the JSR-120 Wireless Messaging API: only the members the app calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    void setPayloadText(String text);
}

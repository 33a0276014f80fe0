/*
 * Stand-in of the JSR-120 Wireless Messaging API, which no registry serves: only the members the
 * app and the SMS radio stand-in (org.microemu.cldc.sms.Connection) call.
 */
package javax.wireless.messaging;

public interface Message
{
    String getAddress();

    void setAddress(String address);
}

/*
 * Stand-in of the phone's SMS radio (JSR-120) for MicroEmulator, which has none: microemu opens
 * "sms://" through this class. Inside this JVM, "sms://<number>:<port>" sends a text message to
 * the port, and "sms://:<port>" receives what reaches that port: receive(), or a listener told
 * of each message. Messages that no one has received yet wait at their port.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    /** Waiting messages by port. */
    private static final Hashtable inboxes = new Hashtable();
    /** Open receiving connections by port. */
    private static final Hashtable receivers = new Hashtable();

    private String address;
    private String port;
    private boolean receiving;
    private MessageListener listener;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection connection = new Connection();
        connection.address = name;
        String rest = name.substring("sms://".length());
        int colon = rest.lastIndexOf(':');
        connection.port = colon == -1 ? "" : rest.substring(colon + 1);
        connection.receiving = colon == 0;
        if (connection.receiving)
        {
            receivers.put(connection.port, connection);
        }
        return connection;
    }

    /** Whether messages wait at the port of an "sms://" address. */
    public static boolean hasMessages(String address)
    {
        Vector inbox = (Vector) inboxes.get(address.substring(address.lastIndexOf(':') + 1));
        return inbox != null && !inbox.isEmpty();
    }

    private static Vector inbox(String port)
    {
        synchronized (inboxes)
        {
            Vector inbox = (Vector) inboxes.get(port);
            if (inbox == null)
            {
                inboxes.put(port, inbox = new Vector());
            }
            return inbox;
        }
    }

    /**
     * The type is ignored here and a text message is always made, unlike JSR-120, which gives a
     * BinaryMessage for "binary" and rejects unknown types.
     */
    public Message newMessage(String type)
    {
        Text message = new Text();
        message.address = address;
        return message;
    }

    public void send(Message message) throws IOException
    {
        String to = message.getAddress();
        String toPort = to.substring(to.lastIndexOf(':') + 1);
        Vector inbox = inbox(toPort);
        synchronized (inbox)
        {
            inbox.addElement(message);
            inbox.notifyAll();
        }
        Connection receiver = (Connection) receivers.get(toPort);
        if (receiver != null)
        {
            receiver.notifyListener();
        }
    }

    /**
     * This works on any connection here, where JSR-120 throws IOException for a client-mode or
     * closed one.
     */
    public Message receive() throws IOException
    {
        Vector inbox = inbox(port);
        synchronized (inbox)
        {
            while (inbox.isEmpty())
            {
                try
                {
                    inbox.wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException();
                }
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    /** The listener is told of messages that wait already, and of each one that comes. */
    public void setMessageListener(MessageListener listener) throws IOException
    {
        this.listener = listener;
        for (int i = inbox(port).size(); i > 0; i--)
        {
            notifyListener();
        }
    }

    private void notifyListener()
    {
        final MessageListener told = listener;
        if (told != null)
        {
            new Thread()
            {
                public void run()
                {
                    told.notifyIncomingMessage(Connection.this);
                }
            }.start();
        }
    }

    public void close()
    {
        listener = null;
        if (receiving && receivers.get(port) == this)
        {
            receivers.remove(port);
        }
    }

    static final class Text implements TextMessage
    {
        String address;
        String text;

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}

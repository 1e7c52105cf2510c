/*
 * Connections share one static port table filled by open; send routes by port, and deliver queues
 * into the target inbox, waking a blocked receive.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.cldc.ClosedConnection;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for the phone's SMS network (MicroEmulator's own sms connection does nothing).
 * Found ahead of MicroEmulator's class of the same name on the emulator's class path.
 * A message sent to a port that a server connection ("sms://:port") of this phone listens on
 * is delivered there; any other message leaves the phone and is printed on stdout.
 */
public class Connection implements ClosedConnection, MessageConnection
{
    /** The server connections of this phone, by port. */
    static final Hashtable servers = new Hashtable();

    String address;
    String port;
    final Vector inbox = new Vector();
    MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        Connection connection = new Connection();
        connection.address = name;
        connection.port = portOf(name);
        if (name.startsWith("sms://:"))
        {
            servers.put(connection.port, connection);
        }
        return connection;
    }

    static String portOf(String url)
    {
        int colon = url.indexOf(':', "sms://".length());
        return colon < 0 ? null : url.substring(colon + 1);
    }

    /**
     * The type is ignored and a text message is always returned, unlike the Wireless Messaging
     * API, which gives a binary message for "binary" and throws IllegalArgumentException for
     * unknown types.
     */
    public Message newMessage(String type)
    {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to)
    {
        Text message = new Text();
        message.address = to;
        return message;
    }

    /**
     * Always 1, whereas the API counts the segments needed and gives 0 for an unsendable message.
     */
    public int numberOfSegments(Message message)
    {
        return 1;
    }

    public void send(Message message) throws IOException
    {
        String to = message.getAddress();
        String text = ((TextMessage) message).getPayloadText();
        String toPort = portOf(to);
        Connection server = toPort == null ? null : (Connection) servers.get(toPort);
        if (server == null)
        {
            System.out.println("SMS to " + to + ": " + text);
            return;
        }
        Text delivered = new Text();
        delivered.address = address;
        delivered.setPayloadText(text);
        server.deliver(delivered);
    }

    void deliver(Message message)
    {
        MessageListener notified;
        synchronized (inbox)
        {
            inbox.addElement(message);
            inbox.notifyAll();
            notified = listener;
        }
        if (notified != null)
        {
            notified.notifyIncomingMessage(this);
        }
    }

    public Message receive() throws IOException
    {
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
                    throw new java.io.InterruptedIOException();
                }
            }
            Message message = (Message) inbox.firstElement();
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException
    {
        synchronized (inbox)
        {
            this.listener = listener;
        }
    }

    public void close() throws IOException
    {
        if (port != null && servers.get(port) == this)
        {
            servers.remove(port);
        }
    }

    /** A text message. */
    static class Text implements TextMessage
    {
        String address;
        String text;
        final Date timestamp = new Date();

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public Date getTimestamp()
        {
            return timestamp;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}

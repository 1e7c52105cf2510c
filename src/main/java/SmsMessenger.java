/*
 * Sends and receives SMS for the game through a worker thread that polls a shared state byte. The
 * constructor opens a server connection on game.smsPort with this object as listener, so each
 * arrival only bumps unread; the loop later turns that into state 5 and reads the message.
 * queueSms stores a recipient and body and sets state 1. The loop then sends on a separate client
 * connection and reports the outcome on game.smsForm. Received texts are joined until one ends
 * with '~', and then "UPDATED" is queued back to game.phoneNumber.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsMessenger implements Runnable, MessageListener {

    SizzlingCars game;
    /**
     * Text of received messages, joined across parts.
     */
    String fullMessage = "";
    private String receivedText = "";
    // 0 idle, 1 send queued, 2 sent, -1 send failed, 5 incoming message
    volatile byte state = 0;
    // incoming messages not read yet
    private volatile int unread = 0;
    private String recipientAddress = "";
    private String messageBody = "";
    String[] connections;
    Message incomingMessage;
    Thread thread;
    private int retryCount = 0;
    private boolean sending;
    /**
     * Server connection on the game's port; receiving uses it, and sends open their own
     * connection.
     */
    MessageConnection connection;

    public SmsMessenger(SizzlingCars sizzlingCars) {
        game = sizzlingCars;

        String messageUrl = "sms://:" + game.smsPort;
        if (connection == null) {
            try {
                connection = (MessageConnection) Connector.open(messageUrl);
                connection.setMessageListener(this);
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // With true, PushRegistry returns only registered push connections that have input
        // waiting; here they are only printed.
        connections = PushRegistry.listConnections(true);
        for (int i = 0; i < connections.length; i++) {
            System.out.println((new StringBuffer()).append("connection   ").append(connections[i]).toString());
        }

        if ((connections == null) || (connections.length == 0)) {
            System.out.println("Waiting for SMS");
        }

        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }

    }

    /**
     * Called on the listener's thread; it only counts, leaving the blocking receive to the worker
     * loop.
     */
    public final synchronized void notifyIncomingMessage(MessageConnection connection) {
        unread++;
    }

    public final synchronized void queueSms(String recipient, String message) {
        // Accepted only when idle; a request made during a send, report or read is dropped.
        if (state == 0) {
            recipientAddress = recipient;
            messageBody = message;
            state = 1;

        }
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();

        while (currentThread == thread) {

            if (state == 1) {

                // The sending flag keeps a second send from starting. Success moves to state 2; a
                // failure that is not retried moves to -1 and clears retryCount.
                if (sending == false) {
                    sending = true;
                    boolean res = sendMessage();
                    System.out.println("sent " + res);
                    if (res) {
                        state = 2;
                        sending = false;
                    } else if (retryCount < 0) {
                        retryCount++;
                        state = 1;
                        sending = false;
                    } else {
                        state = -1;
                        retryCount = 0;
                        sending = false;
                    }
                }
                waitMillis(1000);

            } else if (state == 2) {

                // After reporting, the state returns to 0 so the loop can take a new request or
                // message.
                game.smsForm.deleteAll();
                game.smsForm.append("Message Sent");
                System.out.println("Messge sent");
                state = 0;
                retryCount = 0;
                waitMillis(0);
            } else if (state == -1) {
                game.smsForm.deleteAll();
                game.smsForm.append("message sending failure. game can not be started or you can start with the default profile.");
                System.out.println("message sending failure. game can not be started or you can start with the default profile.");
                state = 0;
                retryCount = 0;
                waitMillis(0);
            } else if (state == 5) {
                boolean received = receiveMessage();
                if (received) {
                    fullMessage += receivedText;
                    // '~' marks the last part of a multi-part message
                    if (receivedText.length() > 0
                            && receivedText.charAt(receivedText.length() - 1) == '~') {
                        game.smsForm.deleteAll();
                        game.smsForm.append("Final Message Recd: " + fullMessage);
                        System.out.println(fullMessage);
                        state = 0;

                        // State was just set to 0, so queueSms accepts this reply and a later pass
                        // sends it.
                        queueSms(game.phoneNumber, "UPDATED");

                    } else {
                        state = 0;

                        waitMillis(0);
                    }
                } else {
                    state = 0;
                    waitMillis(0);
                }
            } else if (unread > 0) {
                // Runs under the same lock as queueSms, so a send request set meanwhile is not
                // replaced by state 5. The count drops only when the state is taken.
                synchronized (this) {
                    if (state == 0) {
                        unread--;
                        state = 5;
                    }
                }
            }
        }
    }

    public final boolean receiveMessage() {

        boolean messageReceived = false;
        try {

            // Blocks until a message arrives on the server connection.
            incomingMessage = connection.receive();

            if (incomingMessage != null) {
                incomingMessage.getAddress();

                if (incomingMessage instanceof TextMessage) {
                    receivedText = ((TextMessage) incomingMessage).getPayloadText();
                } else {
                    // Binary payloads become two-digit lowercase hex with a space after each byte;
                    // bytes 10 and -1 give "0a ff ".
                    StringBuffer sb = new StringBuffer();

                    byte receivedMessage[] = ((BinaryMessage) incomingMessage).getPayloadData();

                    for (int j = 0; j < receivedMessage.length; j++) {
                        int hexByte;

                        // Masking with 255 maps negative bytes to 128..255; values below 16 get a
                        // leading zero.
                        if ((hexByte = receivedMessage[j] & 255) < 16) {
                            sb.append("0");
                        }
                        sb.append(Integer.toHexString(hexByte));
                        sb.append(' ');
                    }

                    receivedText = sb.toString();
                }
                messageReceived = true;
                System.out.println((new StringBuffer()).append("MSG readed: ").append(receivedText).toString());
            }
        } catch (IOException ioexception) {
            messageReceived = false;
            System.out.println("Can not be readed");
        }
        return messageReceived;
    }

    public final void waitMillis(int ms) {
        try {
            synchronized (this) {
                if (ms == 0) {
                    // Zero means a one-second wait here, not an unbounded one.
                    wait(1000L);
                } else {
                    wait(ms);
                }
            }
        } catch (Exception exception) {
        }
    }

    public final boolean sendMessage() {
        String recipientAddr;
        if (recipientAddress.startsWith("sms://")) {
            recipientAddr = recipientAddress;
        } else {
            recipientAddr = (new StringBuffer()).append("sms://").append(recipientAddress).toString();
        }

        MessageConnection smsConnection = null;
        boolean messageSent = false;
        try {
            smsConnection = (MessageConnection) Connector.open(recipientAddr);
            TextMessage textMessage = (TextMessage) smsConnection.newMessage("text");

            textMessage.setAddress(recipientAddr);
            textMessage.setPayloadText(messageBody);
            smsConnection.send(textMessage);
            messageSent = true;
            // Re-registers this object as listener on the server connection after a successful
            // send.
            connection.setMessageListener(this);
        } catch (Throwable caughtThrowable) {
            System.out.println("Send caught: ");
            caughtThrowable.printStackTrace();
        }
        // The client connection is closed whether or not the send succeeded.
        if (smsConnection != null) {
            try {
                smsConnection.close();
            } catch (IOException ioException) {
                System.out.println("Closing connection caught: ");
                ioException.printStackTrace();
            }
        }
        return messageSent;
    }
}

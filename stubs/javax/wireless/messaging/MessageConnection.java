/*
 * Stand-in for the phone's messaging API (WMA, JSR 120), which no registry serves: only the
 * members the MIDlet calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that sends messages, opened with Connector.open("sms://number"). */
public interface MessageConnection extends Connection {

    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public void send(Message message) throws IOException;
}

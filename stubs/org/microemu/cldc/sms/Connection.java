/*
 * Stand-in for the phone's SMS sending (WMA, JSR 120) in MicroEmulator, which opens
 * org.microemu.cldc.<scheme>.Connection for Connector.open("<scheme>://..."). Sending prints the
 * number and the text on standard output instead of reaching a phone network.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private static final String SCHEME = "sms://";
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
        throws IOException {
        Connection connection = new Connection();
        connection.number = name.startsWith(SCHEME) ? name.substring(SCHEME.length()) : name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type))
            throw new IllegalArgumentException(type);
        return new Text();
    }

    public void send(Message message) throws IOException {
        System.out.println("SMS to " + number + ": " + ((Text) message).text);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}

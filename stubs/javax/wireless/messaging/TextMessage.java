/*
 * Stand-in for the phone's messaging API (WMA, JSR 120), which no registry serves: only the
 * members the MIDlet calls.
 */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {

    public void setPayloadText(String data);
}

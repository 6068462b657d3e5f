package unnamed;

import PhoneClient.PhoneMIDlet;

import java.util.TimerTask;

/** Queues its task code for the MIDlet's worker when the timer fires. */
public class PendingTask extends TimerTask {
    private PhoneMIDlet midlet;
    public byte code;

    public PendingTask(PhoneMIDlet midlet, byte code) {
        this.midlet = midlet;
        this.code = code;
    }

    public void run() {
        midlet.taskQueue.write(code);
    }
}

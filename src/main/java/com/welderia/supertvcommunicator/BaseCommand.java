package com.welderia.supertvcommunicator;

import java.io.IOException;

/**
 * A command for the current TV. On the wire a command is one text line (its message) on a TCP
 * connection to the TV's command port, and the TV answers every line with one line: an
 * acknowledgement, or the data a ResponsiveCommand asks for. sendToTV runs off the main thread;
 * onResponseReady (with the TV's reply) or onFailure is then called on the main thread.
 */
public abstract class BaseCommand {
    public enum StatusCode { NO_TV, CONNECTION_ERROR, TIMEOUT }

    private final String message;
    private final String name;

    public BaseCommand(String message) {
        this(message, message);
    }

    /** name only labels the command in logs; message is what goes to the TV. */
    public BaseCommand(String message, String name) {
        this.message = message;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Queues command for the current TV. */
    public void sendToTV(BaseCommand command) {
        VSSuperTVCommunicator.getInstance().send(command);
    }

    public void onResponseReady(String status) {
    }

    public void onFailure(StatusCode statusCode) {
    }

    /** Touchpad commands go on their own connection (VSSuperTVCommunicator.closeTouchPadConnection). */
    boolean isTouchPadCommand() {
        return false;
    }

    /** Sends the message and returns the TV's reply; WOLCommand sends otherwise. */
    String exchange(VSSuperTVCommunicator communicator) throws IOException {
        return communicator.exchange(message, isTouchPadCommand());
    }
}

package com.welderia.supertvcommunicator;

/** A remote-control key, e.g. "BUTTON_POWER", sent as it is. */
public class RemoteCommand extends BaseCommand {
    public RemoteCommand(String key) {
        super(key);
    }
}

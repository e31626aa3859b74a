package com.welderia.supertvcommunicator;

/**
 * A command whose reply carries data: onResponseReady hands a reply to onResponse.
 * (String): the line as given, e.g. an app's URL. (Boolean): opening (CONNECT) or closing
 * (DISCONNECT) the TV link. (Int, String, Int, String): swap two channels' numbers,
 * "SWAP_CHANNELS oldNumber|oldName|newNumber|newName".
 */
public class ResponsiveCommand extends BaseCommand {
    public ResponsiveCommand(String message) {
        super(message);
    }

    public ResponsiveCommand(boolean open) {
        super(open ? "CONNECT" : "DISCONNECT");
    }

    public ResponsiveCommand(int oldNumber, String oldName, int newNumber, String newName) {
        super("SWAP_CHANNELS " + oldNumber + "|" + oldName + "|" + newNumber + "|" + newName);
    }

    @Override
    public void onResponseReady(String status) {
        if (status != null) onResponse(status);
    }

    public void onResponse(String response) {
    }
}

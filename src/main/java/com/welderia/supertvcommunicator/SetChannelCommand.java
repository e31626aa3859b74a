package com.welderia.supertvcommunicator;

/** Switches the TV to a channel number: "SET_CHANNEL 12". */
public class SetChannelCommand extends BaseCommand {
    public SetChannelCommand(String number) {
        super("SET_CHANNEL " + number);
    }
}

package com.welderia.supertvcommunicator;

/**
 * Asks the TV to remind of a programme: "ADD_REMINDER " + the programme's fields (VSTimedObject).
 * The reply is "SUCCESS" or the failure's name.
 */
public class AddReminderCommand extends ResponsiveCommand {
    public AddReminderCommand(VSChannelFromTV channel, String title, VSTimedObject time) {
        super("ADD_REMINDER " + time.toMessage(channel, title));
    }
}

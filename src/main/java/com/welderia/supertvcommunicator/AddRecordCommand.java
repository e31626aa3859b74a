package com.welderia.supertvcommunicator;

/**
 * Asks the TV to record a programme: "ADD_RECORD " + the programme's fields (VSTimedObject). The
 * reply is "SUCCESS" or the failure's name.
 */
public class AddRecordCommand extends ResponsiveCommand {
    public AddRecordCommand(VSChannelFromTV channel, String title, VSTimedObject time) {
        super("ADD_RECORD " + time.toMessage(channel, title));
    }
}

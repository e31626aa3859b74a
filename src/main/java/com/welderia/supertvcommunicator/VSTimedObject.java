package com.welderia.supertvcommunicator;

/**
 * A programme's time slot on a channel for AddRecordCommand and AddReminderCommand: start and
 * end as the guide gives them (UTC), plus three option flags passed to the TV as they are.
 */
public class VSTimedObject {
    private final int serviceRSN;
    private final String channelName;
    private final String start;
    private final String end;
    private final String option1;
    private final String option2;
    private final String option3;

    public VSTimedObject(int serviceRSN, String channelName, String start, String end, String option1, String option2,
                         String option3) {
        this.serviceRSN = serviceRSN;
        this.channelName = channelName;
        this.start = start;
        this.end = end;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
    }

    /** "channelNumber|channelName|serviceHandle|title|start|end|option1|option2|option3" */
    String toMessage(VSChannelFromTV channel, String title) {
        return serviceRSN + "|" + channelName + "|" + channel.getServiceHandle() + "|" + title + "|" + start + "|"
                + end + "|" + option1 + "|" + option2 + "|" + option3;
    }
}

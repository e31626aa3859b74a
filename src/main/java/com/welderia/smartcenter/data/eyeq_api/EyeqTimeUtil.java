package com.welderia.smartcenter.data.eyeq_api;

import com.welderia.smartcenter.data.db_entities.DBProgram;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A programme's times as the screens show them (in the device's time zone) and as the TV takes them. */
public class EyeqTimeUtil {
    private final DBProgram program;

    public EyeqTimeUtil(DBProgram program) {
        this.program = program;
    }

    /** start, ms since the epoch */
    public long getStart() {
        return program.getStartMsUTC();
    }

    /** end, ms since the epoch */
    public long getEnd() {
        return program.getEndMsUTC();
    }

    /** "dd/MM/yyyy" */
    public String getStartDate() {
        return format("dd/MM/yyyy", getStart(), TimeZone.getDefault(), Locale.getDefault());
    }

    /** "HH:mm" */
    public String getStartTime() {
        return format("HH:mm", getStart(), TimeZone.getDefault(), Locale.getDefault());
    }

    public String getDurationText() {
        return (getEnd() - getStart()) / 60000 + " min";
    }

    /** true while the programme is on air */
    public boolean live() {
        long now = System.currentTimeMillis();
        return now >= getStart() && now < getEnd();
    }

    /** a time in UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'", as the TV's timers take it */
    public String getTimeWithUTC(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", time, TimeZone.getTimeZone("UTC"), Locale.US);
    }

    private static String format(String pattern, long time, TimeZone zone, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(new Date(time));
    }
}

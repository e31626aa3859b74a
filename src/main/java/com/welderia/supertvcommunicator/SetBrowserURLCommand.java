package com.welderia.supertvcommunicator;

/** Opens a URL (an app) in the TV's browser: "SET_BROWSER_URL url". */
public class SetBrowserURLCommand extends ResponsiveCommand {
    public SetBrowserURLCommand(String url) {
        super("SET_BROWSER_URL " + url);
    }
}

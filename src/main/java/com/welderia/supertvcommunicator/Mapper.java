package com.welderia.supertvcommunicator;

/** Gives the values some command messages stand for: the keyboard's control keys as character codes. */
public class Mapper {
    public String getValueForMessage(String message) {
        switch (message) {
            case "KEYBOARD_NEW_LINE":
                return "10";
            case "KEYBOARD_BACKSPACE":
                return "8";
            default:
                return message;
        }
    }
}

package com.welderia.supertvcommunicator;

/** A typed character as its decimal code ("65" for 'A'; Mapper gives new line and backspace): "KEYBOARD 65". */
public class KeyboardCommand extends BaseCommand {
    public KeyboardCommand(String code) {
        super("KEYBOARD " + code);
    }
}

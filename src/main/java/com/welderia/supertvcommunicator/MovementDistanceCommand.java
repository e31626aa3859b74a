package com.welderia.supertvcommunicator;

/** A touchpad move or tap: "MOVEMENT_DISTANCE x|y|state|menuX|menuY|menuState", on the touchpad connection. */
public class MovementDistanceCommand extends BaseCommand {
    public MovementDistanceCommand(int x, int y, int state, int menuX, int menuY, int menuState) {
        super("MOVEMENT_DISTANCE " + x + "|" + y + "|" + state + "|" + menuX + "|" + menuY + "|" + menuState);
    }

    @Override
    boolean isTouchPadCommand() {
        return true;
    }
}

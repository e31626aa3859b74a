package com.welderia.supertvcommunicator;

/** The DIAL TV whose description says tv_version "mb97". */
public class MB97TV extends MB100TV {
    public MB97TV() {
        super(false);
    }
}

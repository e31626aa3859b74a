package com.welderia.vsdlna;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

/** The outcome of each action sent to the renderer. */
public interface VSRendererControllerListener {
    void setAVTransportActionPerformed();

    void playActionPerformed();

    void pauseActionPerformed();

    void stopActionPerformed();

    void seekActionPerformed();

    void muteActionPerformed();

    void getPositionInfoActionPerformed();

    void playbackFailed();

    /** response is null when the renderer did not answer at all. */
    void actionFailed(ActionInvocation<?> invocation, UpnpResponse response, String message);
}

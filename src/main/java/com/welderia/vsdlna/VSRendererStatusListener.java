package com.welderia.vsdlna;

/** What the renderer reports on its own: its transport state, its volume, and renderers coming and going. */
public interface VSRendererStatusListener {
    /** "playing", "paused" or "stopped". */
    void statusChanged(String status);

    void transitioningState();

    void volumeChanged();

    void currentVolumeReceived(int currentVolume);

    void deviceAdded(VSDevice device);

    void deviceRemoved(VSDevice device);
}

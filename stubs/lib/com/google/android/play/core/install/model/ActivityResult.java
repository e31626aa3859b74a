// Stands for Play Core in-app updates (com.google.android.play:core), which no registry serves here:
// a plain stand-in that answers that no update is available.
package com.google.android.play.core.install.model;

public final class ActivityResult {
    public static final int RESULT_IN_APP_UPDATE_FAILED = 1;

    private ActivityResult() {
    }
}

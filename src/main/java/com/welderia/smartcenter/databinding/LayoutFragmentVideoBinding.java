/*
 * Wraps the video player screen's layout and exposes its eleven widgets as fields, each found by
 * id once in the constructor. A view replaced in the hierarchy later leaves its field pointing at
 * the old one. The binding has no variables and observes nothing, so progress, duration text,
 * volume and button states are set by the code holding it.
 */
package com.welderia.smartcenter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.welderia.smartcenter.R;

/** Hand-written equivalent of the binding class data binding generates for res/layout/layout_fragment_video.xml. */
public class LayoutFragmentVideoBinding extends ViewDataBinding {
    @NonNull public final ImageView imageBack;
    @NonNull public final TextView imageName;
    @NonNull public final ImageView preview;
    /**
     * This is the playback-progress bar. The volume bar is the separate videoVolumeSeekBar further
     * down.
     */
    @NonNull public final SeekBar videoItemProgress;
    @NonNull public final TextView videoItemDurationEnd;
    /**
     * Play and pause are two distinct Buttons rather than one toggle, so the caller decides which
     * of them to show.
     */
    @NonNull public final Button imageVideoPlayButton;
    @NonNull public final Button imageVideoPauseButton;
    @NonNull public final Button loadVideoToTv;
    @NonNull public final Button loadVideoToPhone;
    @NonNull public final SeekBar videoVolumeSeekBar;
    @NonNull public final Gallery gallery;

    public LayoutFragmentVideoBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        super(component, root, 0);
        imageBack = root.findViewById(R.id.image_back);
        imageName = root.findViewById(R.id.image_name);
        preview = root.findViewById(R.id.preview);
        videoItemProgress = root.findViewById(R.id.video_item_progress);
        videoItemDurationEnd = root.findViewById(R.id.video_item_duration_end);
        imageVideoPlayButton = root.findViewById(R.id.imageVideoPlayButton);
        imageVideoPauseButton = root.findViewById(R.id.imageVideoPauseButton);
        loadVideoToTv = root.findViewById(R.id.load_video_to_tv);
        loadVideoToPhone = root.findViewById(R.id.load_video_to_phone);
        videoVolumeSeekBar = root.findViewById(R.id.video_volume_seek_bar);
        gallery = root.findViewById(R.id.gallery);
        // Tagging the root lets DataBindingUtil return this binding for the view later.
        setRootTag(root);
    }

    @NonNull
    public static LayoutFragmentVideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        return DataBindingUtil.inflate(inflater, R.layout.layout_fragment_video, parent, attach);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    /**
     * There are no bound expressions, so a rebind requested by invalidateAll runs nothing.
     */
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { requestRebind(); }
    @Override public boolean hasPendingBindings() { return false; }
}

/*
 * Wraps the microphone screen's inflated view tree and gives callers its six widgets as fields,
 * each found by id once when the binding is built. The binding holds no variables and observes
 * nothing, so its data-binding hooks do no work. Callers set text, images and listeners on the
 * fields themselves.
 */
package com.welderia.smartcenter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.welderia.smartcenter.R;

/** Hand-written equivalent of the binding class data binding generates for res/layout/activity_microphone.xml. */
public class ActivityMicrophoneBinding extends ViewDataBinding {
    @NonNull public final ImageView btnMicIsActive;
    @NonNull public final ImageButton btnSpeech;
    @NonNull public final ImageButton fragmentMicrophoneBackButton;
    @NonNull public final ImageView gifImg;
    @NonNull public final RecyclerView rvVoiceCommands;
    @NonNull public final TextView writeSayingWords;

    public ActivityMicrophoneBinding(@Nullable DataBindingComponent component, @NonNull View root) {
        // The 0 is the number of observable fields the binding watches. With none, this matches
        // onFieldChange, which reports no change.
        super(component, root, 0);
        btnMicIsActive = root.findViewById(R.id.btn_mic_is_active);
        btnSpeech = root.findViewById(R.id.btn_speech);
        fragmentMicrophoneBackButton = root.findViewById(R.id.fragment_microphone_back_button);
        gifImg = root.findViewById(R.id.gif_img);
        rvVoiceCommands = root.findViewById(R.id.rv_voice_commands);
        writeSayingWords = root.findViewById(R.id.write_saying_words);
        // Tagging the root lets DataBindingUtil find this binding again for the same view, for
        // instance through getBinding.
        setRootTag(root);
    }

    @NonNull
    public static ActivityMicrophoneBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attach) {
        // With attach true the inflated root is added to parent. With false, parent only supplies
        // layout params and the caller adds the view.
        return DataBindingUtil.inflate(inflater, R.layout.activity_microphone, parent, attach);
    }

    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
    @Override public boolean setVariable(int variableId, @Nullable Object value) { return false; }
    @Override protected void executeBindings() { }
    @Override public void invalidateAll() { requestRebind(); }
    @Override public boolean hasPendingBindings() { return false; }
}

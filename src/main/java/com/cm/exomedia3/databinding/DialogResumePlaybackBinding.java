/*
 * Binds the dialog_resume_playback layout, a LinearLayout root holding the resume and start-over
 * MaterialButtons, so a dialog can reach them through typed fields. inflate creates the layout and
 * passes it to bind, which looks up both buttons and either returns a full binding or throws
 * naming the first one missing.
 */
package com.cm.exomedia3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cm.exomedia3.R;
import com.google.android.material.button.MaterialButton;

public final class DialogResumePlaybackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnResume;

  @NonNull
  public final MaterialButton btnStartOver;

  private DialogResumePlaybackBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnResume, @NonNull MaterialButton btnStartOver) {
    this.rootView = rootView;
    this.btnResume = btnResume;
    this.btnStartOver = btnStartOver;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogResumePlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogResumePlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attachToParent set to true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.dialog_resume_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogResumePlaybackBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    missingId: {
      id = R.id.btn_resume;
      // btn_resume is checked before btn_start_over, so when both are absent the error names
      // btn_resume.
      MaterialButton btnResume = ViewBindings.findChildViewById(rootView, id);
      if (btnResume == null) {
        break missingId;
      }

      id = R.id.btn_start_over;
      MaterialButton btnStartOver = ViewBindings.findChildViewById(rootView, id);
      if (btnStartOver == null) {
        break missingId;
      }

      // The root is cast only after both lookups succeed, so a root that is not a LinearLayout
      // throws ClassCastException here rather than the missing-view error.
      return new DialogResumePlaybackBinding((LinearLayout) rootView, btnResume, btnStartOver);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

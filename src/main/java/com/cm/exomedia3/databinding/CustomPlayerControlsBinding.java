/*
 * Holds typed references to the views of the custom_player_controls layout: the top and bottom
 * bars, eight image buttons, the time bar, the buffering spinner and three text views. inflate
 * creates the layout and hands its root to bind, which looks each child up by id under a
 * RelativeLayout root and builds the binding only when all are found. A failed lookup stops at the
 * first absent id in the order listed, and bind then throws with that id's resource name instead
 * of returning a partial binding.
 */
package com.cm.exomedia3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cm.exomedia3.R;

public final class CustomPlayerControlsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final ImageButton btnAudioTracks;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnForward;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final ImageButton btnPlaybackSpeed;

  @NonNull
  public final ImageButton btnRewind;

  @NonNull
  public final ImageButton btnSubtitles;

  /**
   * Same object as rootView; bind takes it from a cast of the root, not from a child lookup.
   */
  @NonNull
  public final RelativeLayout controlsRoot;

  @NonNull
  public final ProgressBar progressBuffering;

  @NonNull
  public final DefaultTimeBar timeBar;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final TextView txtCurrentTime;

  @NonNull
  public final TextView txtDuration;

  @NonNull
  public final TextView txtTitle;

  /**
   * Private, so instances come only from bind, which has already checked each looked-up argument
   * for null.
   */
  private CustomPlayerControlsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull ImageButton btnAudioTracks,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnForward,
      @NonNull ImageButton btnFullscreen, @NonNull ImageButton btnPlayPause,
      @NonNull ImageButton btnPlaybackSpeed, @NonNull ImageButton btnRewind,
      @NonNull ImageButton btnSubtitles, @NonNull RelativeLayout controlsRoot,
      @NonNull ProgressBar progressBuffering, @NonNull DefaultTimeBar timeBar,
      @NonNull RelativeLayout topBar, @NonNull TextView txtCurrentTime,
      @NonNull TextView txtDuration, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnAudioTracks = btnAudioTracks;
    this.btnBack = btnBack;
    this.btnForward = btnForward;
    this.btnFullscreen = btnFullscreen;
    this.btnPlayPause = btnPlayPause;
    this.btnPlaybackSpeed = btnPlaybackSpeed;
    this.btnRewind = btnRewind;
    this.btnSubtitles = btnSubtitles;
    this.controlsRoot = controlsRoot;
    this.progressBuffering = progressBuffering;
    this.timeBar = timeBar;
    this.topBar = topBar;
    this.txtCurrentTime = txtCurrentTime;
    this.txtDuration = txtDuration;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomPlayerControlsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomPlayerControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params here; attaching is done separately, so
    // attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.custom_player_controls, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomPlayerControlsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the exception below can name the missing view.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call straight to the
    // throw; control can't fall out of the block's end because its last statement returns.
    missingId: {
      id = R.id.bottom_bar;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when rootView is not a ViewGroup, so then this first lookup
      // fails. The result is cast to the declared type, so a view with the right id but another
      // class throws ClassCastException.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_audio_tracks;
      ImageButton btnAudioTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioTracks == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      ImageButton btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.btn_playback_speed;
      ImageButton btnPlaybackSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaybackSpeed == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      ImageButton btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btn_subtitles;
      ImageButton btnSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitles == null) {
        break missingId;
      }

      // No lookup and id stays unchanged: the root itself serves as controlsRoot, so a root that
      // is not a RelativeLayout throws ClassCastException rather than the missing-view error.
      RelativeLayout controlsRoot = (RelativeLayout) rootView;

      id = R.id.progress_buffering;
      ProgressBar progressBuffering = ViewBindings.findChildViewById(rootView, id);
      if (progressBuffering == null) {
        break missingId;
      }

      id = R.id.time_bar;
      DefaultTimeBar timeBar = ViewBindings.findChildViewById(rootView, id);
      if (timeBar == null) {
        break missingId;
      }

      id = R.id.top_bar;
      RelativeLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txt_current_time;
      TextView txtCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (txtCurrentTime == null) {
        break missingId;
      }

      id = R.id.txt_duration;
      TextView txtDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtDuration == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      return new CustomPlayerControlsBinding((RelativeLayout) rootView, bottomBar, btnAudioTracks,
          btnBack, btnForward, btnFullscreen, btnPlayPause, btnPlaybackSpeed, btnRewind,
          btnSubtitles, controlsRoot, progressBuffering, timeBar, topBar, txtCurrentTime,
          txtDuration, txtTitle);
    }
    // Reached only through a break, so id holds the first absent view; for example, if bottom_bar
    // and btn_audio_tracks exist but btn_back does not, id is R.id.btn_back and the message names
    // it. getResourceName throws Resources.NotFoundException if the id cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

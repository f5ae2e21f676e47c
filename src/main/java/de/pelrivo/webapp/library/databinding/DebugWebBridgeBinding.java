/*
 * Wraps the inflated debug_web_bridge layout in typed fields for its player-control buttons,
 * skip-seconds input, seek bar and title texts. Both inflate overloads end in bind, which looks up
 * every child by id before building the binding. A binding is only ever created once all fourteen
 * views are found, so its public fields are never null. If any lookup fails, bind throws an
 * exception naming the first missing id instead of returning.
 */
package de.pelrivo.webapp.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.pelrivo.webapp.library.R;

public final class DebugWebBridgeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button debugBtnPlayerCanSeek;

  @NonNull
  public final Button debugBtnPlayerGetLength;

  @NonNull
  public final Button debugBtnPlayerGetPosition;

  @NonNull
  public final Button debugBtnPlayerGetStatus;

  @NonNull
  public final Button debugBtnPlayerPause;

  @NonNull
  public final Button debugBtnPlayerPlay;

  @NonNull
  public final Button debugBtnPlayerPlayVideo;

  @NonNull
  public final Button debugBtnPlayerSeek;

  @NonNull
  public final Button debugBtnPlayerSkipSec;

  @NonNull
  public final Button debugBtnPlayerStop;

  @NonNull
  public final EditText debugEditPlayerSkipSec;

  @NonNull
  public final TextView debugHeaderPlayer;

  @NonNull
  public final SeekBar debugSeekbarPlayerSeekto;

  @NonNull
  public final TextView debugTitle;

  /**
   * The constructor is private, so bind is the only way to get an instance. Because bind checks
   * every lookup first, the non-null annotations hold.
   */
  private DebugWebBridgeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button debugBtnPlayerCanSeek, @NonNull Button debugBtnPlayerGetLength,
      @NonNull Button debugBtnPlayerGetPosition, @NonNull Button debugBtnPlayerGetStatus,
      @NonNull Button debugBtnPlayerPause, @NonNull Button debugBtnPlayerPlay,
      @NonNull Button debugBtnPlayerPlayVideo, @NonNull Button debugBtnPlayerSeek,
      @NonNull Button debugBtnPlayerSkipSec, @NonNull Button debugBtnPlayerStop,
      @NonNull EditText debugEditPlayerSkipSec, @NonNull TextView debugHeaderPlayer,
      @NonNull SeekBar debugSeekbarPlayerSeekto, @NonNull TextView debugTitle) {
    this.rootView = rootView;
    this.debugBtnPlayerCanSeek = debugBtnPlayerCanSeek;
    this.debugBtnPlayerGetLength = debugBtnPlayerGetLength;
    this.debugBtnPlayerGetPosition = debugBtnPlayerGetPosition;
    this.debugBtnPlayerGetStatus = debugBtnPlayerGetStatus;
    this.debugBtnPlayerPause = debugBtnPlayerPause;
    this.debugBtnPlayerPlay = debugBtnPlayerPlay;
    this.debugBtnPlayerPlayVideo = debugBtnPlayerPlayVideo;
    this.debugBtnPlayerSeek = debugBtnPlayerSeek;
    this.debugBtnPlayerSkipSec = debugBtnPlayerSkipSec;
    this.debugBtnPlayerStop = debugBtnPlayerStop;
    this.debugEditPlayerSkipSec = debugEditPlayerSkipSec;
    this.debugHeaderPlayer = debugHeaderPlayer;
    this.debugSeekbarPlayerSeekto = debugSeekbarPlayerSeekto;
    this.debugTitle = debugTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugWebBridgeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DebugWebBridgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with false so the root gets layout parameters from it without being
    // attached yet. Attaching happens only through the addView below, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.debug_web_bridge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugWebBridgeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each failed lookup breaks out of this block to the throw, skipping the return, and id still
    // holds the id that was being looked up. Only the first missing view is reported: if
    // debug_btn_player_pause and debug_title are both absent, the message names only the pause
    // button, because the lookups stop there.
    missingId: {
      id = R.id.debug_btn_player_can_seek;
      // findChildViewById is generic, so the type of the variable fixes the cast. A view that has
      // this id but is not a Button throws ClassCastException here rather than being reported as
      // missing.
      Button debugBtnPlayerCanSeek = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerCanSeek == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_get_length;
      Button debugBtnPlayerGetLength = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerGetLength == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_get_position;
      Button debugBtnPlayerGetPosition = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerGetPosition == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_get_status;
      Button debugBtnPlayerGetStatus = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerGetStatus == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_pause;
      Button debugBtnPlayerPause = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerPause == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_play;
      Button debugBtnPlayerPlay = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerPlay == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_play_video;
      Button debugBtnPlayerPlayVideo = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerPlayVideo == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_seek;
      Button debugBtnPlayerSeek = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerSeek == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_skip_sec;
      Button debugBtnPlayerSkipSec = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerSkipSec == null) {
        break missingId;
      }

      id = R.id.debug_btn_player_stop;
      Button debugBtnPlayerStop = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnPlayerStop == null) {
        break missingId;
      }

      id = R.id.debug_edit_player_skip_sec;
      // Like the other lookups, this needs the view with this id to be an EditText. A view of
      // another class under the same id fails the cast instead of reaching the missing-id path.
      EditText debugEditPlayerSkipSec = ViewBindings.findChildViewById(rootView, id);
      if (debugEditPlayerSkipSec == null) {
        break missingId;
      }

      id = R.id.debug_header_player;
      TextView debugHeaderPlayer = ViewBindings.findChildViewById(rootView, id);
      if (debugHeaderPlayer == null) {
        break missingId;
      }

      id = R.id.debug_seekbar_player_seekto;
      // A view with this id that is not a SeekBar fails the cast here rather than being reported
      // as missing.
      SeekBar debugSeekbarPlayerSeekto = ViewBindings.findChildViewById(rootView, id);
      if (debugSeekbarPlayerSeekto == null) {
        break missingId;
      }

      id = R.id.debug_title;
      TextView debugTitle = ViewBindings.findChildViewById(rootView, id);
      if (debugTitle == null) {
        break missingId;
      }

      // Only the root is passed in unlooked-up, so it must be a ConstraintLayout, or this cast
      // throws after all fourteen lookups have already succeeded.
      return new DebugWebBridgeBinding((ConstraintLayout) rootView, debugBtnPlayerCanSeek,
          debugBtnPlayerGetLength, debugBtnPlayerGetPosition, debugBtnPlayerGetStatus,
          debugBtnPlayerPause, debugBtnPlayerPlay, debugBtnPlayerPlayVideo, debugBtnPlayerSeek,
          debugBtnPlayerSkipSec, debugBtnPlayerStop, debugEditPlayerSkipSec, debugHeaderPlayer,
          debugSeekbarPlayerSeekto, debugTitle);
    }
    // getResourceName turns the failing numeric id into its resource name, which gives a readable
    // message when a layout variant lacks one of the required views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

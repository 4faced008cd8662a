/*
 * Gives typed, final references to the views of the activity_track layout, so callers need no
 * per-view lookups. Both inflate overloads build the view tree and hand its root to bind. bind
 * looks up each required child by id and calls the private constructor only once every lookup has
 * succeeded. If any lookup fails, it throws a NullPointerException that names the missing id, so a
 * returned binding never holds a null field.
 */
package com.beltador.tracksample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltador.tracksample.R;
import com.beltador.tracksample.TrackRenderView;

/**
 * Instances come only from the static factories, because the constructor is private; getRoot
 * fulfils the ViewBinding contract by returning the layout's top-level view.
 */
public final class ActivityTrackBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; its type is ConstraintLayout because bind casts the
   * inflated root to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout bottomSheet;

  @NonNull
  public final ConstraintLayout bottomSheetStartMapRecording;

  @NonNull
  public final ConstraintLayout bottomSheetStopMapRecording;

  @NonNull
  public final Button buttonFileSequenceRecording;

  @NonNull
  public final Button buttonStopMapRecording;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final ConstraintLayout mapRecorderLayout;

  @NonNull
  public final LinearLayout targetContainer;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textViewMapRecordingInitializationTarget;

  /**
   * The layout must declare the app's own TrackRenderView under this id; a view of another class
   * with the same id would fail the typed assignment in bind.
   */
  @NonNull
  public final TrackRenderView trackView;

  /**
   * Only stores the references; presence of every view has already been checked by bind, which is
   * its sole caller.
   */
  private ActivityTrackBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomSheet,
      @NonNull ConstraintLayout bottomSheetStartMapRecording,
      @NonNull ConstraintLayout bottomSheetStopMapRecording,
      @NonNull Button buttonFileSequenceRecording, @NonNull Button buttonStopMapRecording,
      @NonNull ImageView imageView5, @NonNull ConstraintLayout mapRecorderLayout,
      @NonNull LinearLayout targetContainer, @NonNull TextView textView3,
      @NonNull TextView textView5, @NonNull TextView textView7,
      @NonNull TextView textViewMapRecordingInitializationTarget,
      @NonNull TrackRenderView trackView) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.bottomSheetStartMapRecording = bottomSheetStartMapRecording;
    this.bottomSheetStopMapRecording = bottomSheetStopMapRecording;
    this.buttonFileSequenceRecording = buttonFileSequenceRecording;
    this.buttonStopMapRecording = buttonStopMapRecording;
    this.imageView5 = imageView5;
    this.mapRecorderLayout = mapRecorderLayout;
    this.targetContainer = targetContainer;
    this.textView3 = textView3;
    this.textView5 = textView5;
    this.textView7 = textView7;
    this.textViewMapRecordingInitializationTarget = textViewMapRecordingInitializationTarget;
    this.trackView = trackView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrackBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no ViewGroup against which to resolve the root element's
    // layout parameters, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the layout's own root rather than the parent,
    // which is what bind must receive. Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.activity_track, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrackBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id that was
    // not found. For example, if textView5 is absent, the break at the textView5 check leaves id
    // set to that id. Code after the block then reports textView5's name.
    missingId: {
      id = R.id.bottomSheet;
      // ViewBindings.findChildViewById searches the views under rootView for this id and returns
      // null when none matches. The result is then narrowed to the declared type.
      LinearLayout bottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheet == null) {
        break missingId;
      }

      id = R.id.bottomSheetStartMapRecording;
      ConstraintLayout bottomSheetStartMapRecording = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetStartMapRecording == null) {
        break missingId;
      }

      id = R.id.bottomSheetStopMapRecording;
      ConstraintLayout bottomSheetStopMapRecording = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetStopMapRecording == null) {
        break missingId;
      }

      id = R.id.buttonFileSequenceRecording;
      Button buttonFileSequenceRecording = ViewBindings.findChildViewById(rootView, id);
      if (buttonFileSequenceRecording == null) {
        break missingId;
      }

      id = R.id.buttonStopMapRecording;
      Button buttonStopMapRecording = ViewBindings.findChildViewById(rootView, id);
      if (buttonStopMapRecording == null) {
        break missingId;
      }

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.mapRecorderLayout;
      ConstraintLayout mapRecorderLayout = ViewBindings.findChildViewById(rootView, id);
      if (mapRecorderLayout == null) {
        break missingId;
      }

      id = R.id.targetContainer;
      LinearLayout targetContainer = ViewBindings.findChildViewById(rootView, id);
      if (targetContainer == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textViewMapRecordingInitializationTarget;
      TextView textViewMapRecordingInitializationTarget = ViewBindings.findChildViewById(rootView, id);
      if (textViewMapRecordingInitializationTarget == null) {
        break missingId;
      }

      id = R.id.trackView;
      TrackRenderView trackView = ViewBindings.findChildViewById(rootView, id);
      if (trackView == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivityTrackBinding((ConstraintLayout) rootView, bottomSheet,
          bottomSheetStartMapRecording, bottomSheetStopMapRecording, buttonFileSequenceRecording,
          buttonStopMapRecording, imageView5, mapRecorderLayout, targetContainer, textView3,
          textView5, textView7, textViewMapRecordingInitializationTarget, trackView);
    }
    // Turns the failing numeric id back into its resource name, in package:type/entry form, so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers therefore get an exception at bind time instead of a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the views of the activity_main layout to typed fields, so callers can reach its buttons,
 * images, texts, progress bar and menu containers without looking each one up. inflate builds the
 * layout and hands its root to bind. bind finds every required child by ID and either returns a
 * binding holding all of them or throws, naming the first one it could not find. The root must be
 * a ConstraintLayout, and getRoot returns it.
 */
package com.beltador.tracksample.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.beltador.tracksample.R;

/**
 * Holds one final reference per required view; instances are made only through bind, so every
 * field is non-null once a binding exists.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top view of the inflated layout, returned by getRoot; bind casts the given view to
   * ConstraintLayout to fill it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonInstructions;

  @NonNull
  public final Button buttonStartCADTargetTracking;

  @NonNull
  public final Button buttonStartHybrid;

  @NonNull
  public final Button buttonStartImageTracking;

  @NonNull
  public final Button buttonStartMapRecording;

  @NonNull
  public final Button buttonStartMapTargetTracking;

  @NonNull
  public final Button buttonStartQRCodeTracking;

  @NonNull
  public final Button buttonStartShapeTargetTracking;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ConstraintLayout loadingScreen;

  @NonNull
  public final ConstraintLayout mainMenu;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  /**
   * Private so that only bind, after every lookup has succeeded, can create a binding.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonInstructions,
      @NonNull Button buttonStartCADTargetTracking, @NonNull Button buttonStartHybrid,
      @NonNull Button buttonStartImageTracking, @NonNull Button buttonStartMapRecording,
      @NonNull Button buttonStartMapTargetTracking, @NonNull Button buttonStartQRCodeTracking,
      @NonNull Button buttonStartShapeTargetTracking, @NonNull ImageView imageView,
      @NonNull ImageView imageView1, @NonNull ImageView imageView2, @NonNull ImageView imageView3,
      @NonNull ImageView imageView4, @NonNull LinearLayout linearLayout,
      @NonNull ConstraintLayout loadingScreen, @NonNull ConstraintLayout mainMenu,
      @NonNull ProgressBar progressBar2, @NonNull TextView textView, @NonNull TextView textView2) {
    this.rootView = rootView;
    this.buttonInstructions = buttonInstructions;
    this.buttonStartCADTargetTracking = buttonStartCADTargetTracking;
    this.buttonStartHybrid = buttonStartHybrid;
    this.buttonStartImageTracking = buttonStartImageTracking;
    this.buttonStartMapRecording = buttonStartMapRecording;
    this.buttonStartMapTargetTracking = buttonStartMapTargetTracking;
    this.buttonStartQRCodeTracking = buttonStartQRCodeTracking;
    this.buttonStartShapeTargetTracking = buttonStartShapeTargetTracking;
    this.imageView = imageView;
    this.imageView1 = imageView1;
    this.imageView2 = imageView2;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.linearLayout = linearLayout;
    this.loadingScreen = loadingScreen;
    this.mainMenu = mainMenu;
    this.progressBar2 = progressBar2;
    this.textView = textView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root is not attached and gets no layout params from a
   * container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; it gets the parent only so the root's layout
    // params suit that parent. Attaching, when asked, is done by addView afterwards, and that path
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump past the return. id is set before each
    // lookup, so after a break it still holds the ID of the missing view.
    missingId: {
      id = R.id.buttonInstructions;
      // Searches the root's descendants for the ID. Lookups run in the order of the fields, so the
      // error names the first missing view in that order.
      Button buttonInstructions = ViewBindings.findChildViewById(rootView, id);
      if (buttonInstructions == null) {
        break missingId;
      }

      id = R.id.buttonStartCADTargetTracking;
      Button buttonStartCADTargetTracking = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartCADTargetTracking == null) {
        break missingId;
      }

      id = R.id.buttonStartHybrid;
      Button buttonStartHybrid = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartHybrid == null) {
        break missingId;
      }

      id = R.id.buttonStartImageTracking;
      Button buttonStartImageTracking = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartImageTracking == null) {
        break missingId;
      }

      id = R.id.buttonStartMapRecording;
      Button buttonStartMapRecording = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartMapRecording == null) {
        break missingId;
      }

      id = R.id.buttonStartMapTargetTracking;
      Button buttonStartMapTargetTracking = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartMapTargetTracking == null) {
        break missingId;
      }

      id = R.id.buttonStartQRCodeTracking;
      Button buttonStartQRCodeTracking = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartQRCodeTracking == null) {
        break missingId;
      }

      id = R.id.buttonStartShapeTargetTracking;
      Button buttonStartShapeTargetTracking = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartShapeTargetTracking == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      // The two nested ConstraintLayouts are found the same way as the leaf views and are required
      // just as strictly.
      id = R.id.loadingScreen;
      ConstraintLayout loadingScreen = ViewBindings.findChildViewById(rootView, id);
      if (loadingScreen == null) {
        break missingId;
      }

      id = R.id.mainMenu;
      ConstraintLayout mainMenu = ViewBindings.findChildViewById(rootView, id);
      if (mainMenu == null) {
        break missingId;
      }

      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Reached only when all 19 lookups have succeeded; the cast of the root throws
      // ClassCastException if the layout's top view is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, buttonInstructions,
          buttonStartCADTargetTracking, buttonStartHybrid, buttonStartImageTracking,
          buttonStartMapRecording, buttonStartMapTargetTracking, buttonStartQRCodeTracking,
          buttonStartShapeTargetTracking, imageView, imageView1, imageView2, imageView3, imageView4,
          linearLayout, loadingScreen, mainMenu, progressBar2, textView, textView2);
    }
    // Turns the numeric ID into its full resource name (package, type and entry) for the message,
    // so the error says which view is absent from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

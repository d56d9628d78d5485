/*
 * Wraps the inflated surface layout, whose root is a RelativeLayout holding a SurfaceView with ID
 * camerapreview, so callers get the preview view without looking it up. Both inflate methods load
 * the layout and pass it to bind, which finds the child and builds the binding, or throws if the
 * child is absent.
 */
package com.vuforia.engine.native_sample.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vuforia.engine.native_sample.R;

public final class SurfaceBinding implements ViewBinding {
@NonNull
private final RelativeLayout rootView;

@NonNull
public final SurfaceView camerapreview;

private SurfaceBinding(@NonNull RelativeLayout rootView, @NonNull SurfaceView camerapreview) {
this.rootView = rootView;
this.camerapreview = camerapreview;
}

@Override
@NonNull
public RelativeLayout getRoot() {
return rootView;
}

@NonNull
public static SurfaceBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static SurfaceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
boolean attachToParent) {
// The layout is inflated unattached and added afterwards, so root is the layout's own root, which
// bind casts to RelativeLayout. When attachToParent is true, parent must be non-null.
View root = inflater.inflate(R.layout.surface, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static SurfaceBinding bind(@NonNull View rootView) {
int id;
// A missing child breaks out of this labelled block to the exception below, and a found one
// returns at once.
missingId: {
id = R.id.camerapreview;
SurfaceView camerapreview = ViewBindings.findChildViewById(rootView, id);
if (camerapreview == null) {
break missingId;
}

return new SurfaceBinding((RelativeLayout) rootView, camerapreview);
}
// The resource name of the ID makes the error message readable.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

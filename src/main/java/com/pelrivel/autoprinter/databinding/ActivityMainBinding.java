/*
 * Turns the main screen's layout into one object whose typed fields point at its buttons, text
 * views and inputs. Either inflate method builds the view tree from the layout and hands its root
 * to bind. bind looks up each required child by id, stops at the first one absent and throws, and
 * only calls the private constructor once every lookup has succeeded. The root passed to bind must
 * be a ScrollView, since bind casts it before storing it.
 */
package com.pelrivel.autoprinter.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelrivel.autoprinter.R;

/** View binding for res/layout/activity_main.xml (ids defined in {@link R.id}). */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the bound tree: the same view passed to bind, cast to ScrollView, and what getRoot
     * returns.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Every public view field is non-null once an instance exists, because bind reaches the
     * constructor only after all fifteen lookups returned a view.
     */
    public final Button startButton;
    public final Button stopButton;
    public final TextView statusText;
    public final TextView activityText;

    public final Button grantAccessButton;
    public final Button batteryButton;
    public final Button checkButton;
    public final Button testButton;
    public final Button firmwareButton;
    public final Button testPdfButton;
    public final Button enablePdfButton;
    public final Button scaleFitButton;
    public final EditText folderInput;
    public final EditText ipInput;
    public final EditText portInput;

    /**
     * Private so that instances come only from bind, which has already checked every argument
     * against the layout.
     */
    private ActivityMainBinding(
            @NonNull ScrollView rootView,
            @NonNull Button startButton,
            @NonNull Button stopButton,
            @NonNull TextView statusText,
            @NonNull TextView activityText,

            @NonNull Button grantAccessButton,
            @NonNull Button batteryButton,
            @NonNull Button checkButton,
            @NonNull Button testButton,
            @NonNull Button firmwareButton,
            @NonNull Button testPdfButton,
            @NonNull Button enablePdfButton,
            @NonNull Button scaleFitButton,
            @NonNull EditText folderInput,
            @NonNull EditText ipInput,
            @NonNull EditText portInput) {
        this.rootView = rootView;
        this.startButton = startButton;
        this.stopButton = stopButton;
        this.statusText = statusText;
        this.activityText = activityText;
        this.grantAccessButton = grantAccessButton;
        this.batteryButton = batteryButton;
        this.checkButton = checkButton;
        this.testButton = testButton;
        this.firmwareButton = firmwareButton;
        this.testPdfButton = testPdfButton;
        this.enablePdfButton = enablePdfButton;
        this.scaleFitButton = scaleFitButton;
        this.folderInput = folderInput;
        this.ipInput = ipInput;
        this.portInput = portInput;
    }

    /**
     * Satisfies ViewBinding by returning the stored ScrollView, the top of the tree whose children
     * the fields point into.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Uses no parent and no attaching, so the root view gets no layout params from a container.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attach false even when attachToParent is true. With attach true,
        // LayoutInflater would return the parent instead, and bind would then search and cast the
        // wrong view. Passing parent still lets the root get layout params for that container.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // parent is dereferenced here, so attachToParent true needs a non-null parent or a
        // NullPointerException is thrown.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Always holds the id currently being looked up, so after a break it names exactly the
        // view that was not found.
        int id;
        // Leaving this block means the view with the current id was not found.
        missingId: {
            // Lookups run in alphabetical order of id name, and the first miss ends the search.
            // For example, if batteryButton is absent, the break happens with id equal to
            // R.id.batteryButton, and checkButton and later views are never searched.
            id = R.id.activityText;
            TextView activityText = ViewBindings.findChildViewById(rootView, id);
            if (activityText == null) break missingId;
            id = R.id.batteryButton;
            Button batteryButton = ViewBindings.findChildViewById(rootView, id);
            if (batteryButton == null) break missingId;
            id = R.id.checkButton;
            Button checkButton = ViewBindings.findChildViewById(rootView, id);
            if (checkButton == null) break missingId;
            id = R.id.enablePdfButton;
            Button enablePdfButton = ViewBindings.findChildViewById(rootView, id);
            if (enablePdfButton == null) break missingId;
            id = R.id.firmwareButton;
            Button firmwareButton = ViewBindings.findChildViewById(rootView, id);
            if (firmwareButton == null) break missingId;
            id = R.id.folderInput;
            EditText folderInput = ViewBindings.findChildViewById(rootView, id);
            if (folderInput == null) break missingId;
            id = R.id.grantAccessButton;
            Button grantAccessButton = ViewBindings.findChildViewById(rootView, id);
            if (grantAccessButton == null) break missingId;
            id = R.id.ipInput;
            EditText ipInput = ViewBindings.findChildViewById(rootView, id);
            if (ipInput == null) break missingId;
            id = R.id.portInput;
            EditText portInput = ViewBindings.findChildViewById(rootView, id);
            if (portInput == null) break missingId;
            id = R.id.scaleFitButton;
            Button scaleFitButton = ViewBindings.findChildViewById(rootView, id);
            if (scaleFitButton == null) break missingId;
            id = R.id.startButton;
            Button startButton = ViewBindings.findChildViewById(rootView, id);
            if (startButton == null) break missingId;
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) break missingId;
            id = R.id.stopButton;
            Button stopButton = ViewBindings.findChildViewById(rootView, id);
            if (stopButton == null) break missingId;
            id = R.id.testButton;
            Button testButton = ViewBindings.findChildViewById(rootView, id);
            if (testButton == null) break missingId;
            id = R.id.testPdfButton;
            Button testPdfButton = ViewBindings.findChildViewById(rootView, id);
            if (testPdfButton == null) break missingId;

            // The cast assumes the layout's root is a ScrollView. Any other root type fails here
            // with ClassCastException rather than with the missing-view message below.
            return new ActivityMainBinding(
                    (ScrollView) rootView,
                    startButton,
                    stopButton,
                    statusText,
                    activityText,
                    grantAccessButton,
                    batteryButton,
                    checkButton,
                    testButton,
                    firmwareButton,
                    testPdfButton,
                    enablePdfButton,
                    scaleFitButton,
                    folderInput,
                    ipInput,
                    portInput);
        }
        // Converts the numeric id back into its resource name, so the exception message names the
        // view that is missing rather than showing a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}

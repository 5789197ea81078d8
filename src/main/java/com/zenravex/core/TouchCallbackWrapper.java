/*
 * Wraps a window's callback so that every touch event is first handed to a consumer and then
 * dispatched exactly as before. Every other Window.Callback method forwards its arguments to the
 * wrapped callback and returns that callback's result unchanged, so the window's handling of keys,
 * menus, focus and action modes stays the same. Touch observation therefore needs no changes to
 * the views themselves.
 */
package com.zenravex.core;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;
import java.util.function.Consumer;

public final class TouchCallbackWrapper implements Window.Callback {
    /**
     * Receives every call this wrapper gets, so it must not be null.
     */
    public final Window.Callback delegate;
    /**
     * Runs before the delegate, so it sees every touch even when the delegate consumes it; the
     * event belongs to the framework and should be copied with MotionEvent.obtain if it has to be
     * kept.
     */
    public final Consumer<MotionEvent> touchConsumer;

    public TouchCallbackWrapper(Window.Callback delegate, Consumer<MotionEvent> touchConsumer){
        this.delegate = delegate;
        this.touchConsumer = touchConsumer;
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return delegate.dispatchGenericMotionEvent(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return delegate.dispatchKeyEvent(event);
    }

    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return delegate.dispatchKeyShortcutEvent(event);
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pass the touch to the consumer first; its failures are ignored
        try{
            // Catching Throwable, and not just Exception, keeps any failure in the consumer from
            // stopping the touch from reaching the app.
            touchConsumer.accept(event);
        }catch(Throwable ignored) { }

        // The consumer has no say in the result; only the delegate decides whether the touch was
        // handled.
        return delegate.dispatchTouchEvent(event);
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return delegate.dispatchTrackballEvent(event);
    }

    public void onActionModeFinished(ActionMode mode) {
        delegate.onActionModeFinished(mode);
    }

    public void onActionModeStarted(ActionMode mode) {
        delegate.onActionModeStarted(mode);
    }

    public void onAttachedToWindow() {
        delegate.onAttachedToWindow();
    }

    public void onContentChanged() {
        delegate.onContentChanged();
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return delegate.onCreatePanelMenu(featureId, menu);
    }

    public View onCreatePanelView(int featureId) {
        return delegate.onCreatePanelView(featureId);
    }

    public void onDetachedFromWindow() {
        delegate.onDetachedFromWindow();
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return delegate.onMenuItemSelected(featureId, item);
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return delegate.onMenuOpened(featureId, menu);
    }

    public void onPanelClosed(int featureId, Menu menu) {
        delegate.onPanelClosed(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return delegate.onPreparePanel(featureId, view, menu);
    }

    public boolean onSearchRequested() {
        return delegate.onSearchRequested();
    }

    /**
     * Both overloads are forwarded so that search requests reach the delegate whichever form the
     * framework calls.
     */
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return delegate.onSearchRequested(searchEvent);
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        delegate.onWindowAttributesChanged(attrs);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return delegate.onWindowStartingActionMode(callback);
    }

    /**
     * The typed overload has to be forwarded along with the one above, because the framework may
     * call either one.
     */
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return delegate.onWindowStartingActionMode(callback, type);
    }

    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        delegate.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    public void onPointerCaptureChanged(boolean hasCapture) {
        delegate.onPointerCaptureChanged(hasCapture);
    }
}

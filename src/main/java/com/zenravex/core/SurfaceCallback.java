/*
 * Keeps session.surfaceAvailable in step with the surface behind the registered holder: it is set
 * true when the surface is created and false when it is destroyed, and each change is logged. Size
 * or format changes leave the flag as it is.
 */
package com.zenravex.core;

import android.view.SurfaceHolder;

public final class SurfaceCallback
        implements SurfaceHolder.Callback {

    public final SessionRecorder session;

    public SurfaceCallback(final SessionRecorder session) {
        this.session = session;
    }

    public final void surfaceChanged(final SurfaceHolder surfaceHolder, final int format,
            final int width, final int height) {
    }

    public final void surfaceCreated(final SurfaceHolder surfaceHolder) {
        session.surfaceAvailable = true;
        SdkHelper.logDebug("Main Surface onSurfaceCreated");
    }

    public final void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        session.surfaceAvailable = false;
        SdkHelper.logDebug("Main Surface onSurfaceDestroyed");

    }

}

/*
 * Drives an ARCore session for a caller that polls it from outside the UI thread. isSupport
 * reports whether ARCore is installed. start records the camera texture and viewport, then asks,
 * on the UI thread, for an ARCore install and camera permission before creating and resuming a
 * session. update reports state as 0 pending, 1 frame received or -1 failed. updateAR pulls a
 * frame and writes the projection matrix, view matrix and display texture coordinates into arrays
 * that the getters return. stop pauses and closes the session.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.view.Surface;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class JNIAR
{
    Activity mActivity = null;
    Session mARSession = null;
    Config mARConfig = null;
    int mTextureId = 0;
    int mWidth = 0;
    int mHeight = 0;
    /**
     * 0 while setup is pending or after stop, 1 after a frame has been read, -1 when install,
     * permission or session creation fails.
     */
    int mReady = 0;
    boolean mStarted = false;

    /**
     * Identity matrices and default texture coordinates are what the getters return before the
     * first frame.
     */
    float[] mProjMatrix = {1.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 0.f, 1.f};
    float[] mViewMatrix = {1.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 0.f, 1.f};
    float[] mTexCoord = {0.f, 1.f, 0.f, 0.f, 1.f, 1.f, 1.f, 0.f};

    /**
     * Four quad corners as (u, v) pairs, 8 floats in all, which ARCore maps to camera-image
     * coordinates for the current display orientation.
     */
    private static final float[] QUAD_TEXCOORDS =
            {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 1.0f
            };
    private FloatBuffer mQuadTexCoord;
    private FloatBuffer mQuadTexCoordTransformed;

    public static int isSupport(Activity context)
    {
        try
        {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context.getApplicationContext());
            // 1 only when ARCore is both supported and installed. Any other state, or an
            // exception, gives 0.
            if (ArCoreApk.Availability.SUPPORTED_INSTALLED == availability)
                return 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    int step = 0;

    public JNIAR(Activity context)
    {
        mActivity = context;

        // ARCore's UV transform takes FloatBuffers, so both are direct buffers in native byte
        // order, each holding 8 floats.
        ByteBuffer bbTexCoords = ByteBuffer.allocateDirect(8 * Float.BYTES);
        bbTexCoords.order(ByteOrder.nativeOrder());
        mQuadTexCoord = bbTexCoords.asFloatBuffer();
        mQuadTexCoord.put(QUAD_TEXCOORDS);
        mQuadTexCoord.position(0);

        ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(8 * Float.BYTES);
        bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
        mQuadTexCoordTransformed = bbTexCoordsTransformed.asFloatBuffer();
    }

    public float[] getViewMatrix()
    {
        // Returns the live array that updateAR overwrites in place, not a copy. The same holds for
        // the other two getters.
        return mViewMatrix;
    }

    public float[] getProjMatrix()
    {
        return mProjMatrix;
    }

    public float[] getTexCoord()
    {
        return mTexCoord;
    }

    /**
     * Setup runs later on the UI thread, so mStarted is true before a session exists and updateAR
     * returns 0 until one does. A stop before the permission result means no session is made.
     */
    public void start(int texid, int width, int height)
    {
        mTextureId = texid;
        mWidth = width;
        mHeight = height;
        mReady = 0;
        mStarted = true;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ArCoreApk.InstallStatus status = ArCoreApk.getInstance().requestInstall(mActivity, true, ArCoreApk.InstallBehavior.OPTIONAL, ArCoreApk.UserMessageType.APPLICATION);
                    if (ArCoreApk.InstallStatus.INSTALL_REQUESTED == status) {
                        // ARCore has started its own install flow, so this start reports failure
                        // through update.
                        mReady = -1;
                    } else {
                        PermissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionHelper.PermissionCallback() {
                            public void onPermissionResult(boolean result) {
                                if (!mStarted) {
                                    return;
                                }
                                if (result) {
                                    try {
                                        mARSession = new Session(mActivity);
                                        mARConfig = new Config(mARSession);
                                        // An unsupported config is not applied, and the session is
                                        // still resumed with its defaults.
                                        if (mARSession.isSupported(mARConfig)) {
                                            mARSession.configure(mARConfig);
                                        }
                                        mARSession.resume();
                                    } catch (Exception e) {
                                        mReady = -1;
                                    }
                                } else {
                                    mReady = -1;
                                }
                            }
                        });
                    }
                } catch(Exception e) {
                    mReady = -1;
                }
            }
        });
    }

    public void stop()
    {
        // Clearing mStarted first makes a pending permission callback return without creating a
        // session.
        mStarted = false;
        mReady = 0;
        if(null != mARSession) {
            mARSession.pause();
            mARSession.close();
            mARSession = null;
        }
    }

    public int update()
    {
        return mReady;
    }

    public int updateAR()
    {
        if(mStarted && null != mARSession) {
            if(0 == step) {
                try {
                    // The display geometry and camera texture are set before update, so the frame
                    // is rendered into mTextureId at the viewport size given to start.
                    mARSession.setDisplayGeometry(Surface.ROTATION_0, mWidth, mHeight);
                    mARSession.setCameraTextureName(mTextureId);
                    Frame frame = mARSession.update();
                    Camera camera = frame.getCamera();
                    // The near plane is 0.1 and the far plane is 100, in ARCore's world units
                    // (meters).
                    camera.getProjectionMatrix(mProjMatrix, 0, 0.1f, 100.f);
                    camera.getViewMatrix(mViewMatrix, 0);
                    if(frame.hasDisplayGeometryChanged()) {
                        // The transformed coordinates are recomputed only when the display
                        // geometry changes. Otherwise the values from the last change are reused.
                        frame.transformDisplayUvCoords(mQuadTexCoord, mQuadTexCoordTransformed);
                    }
                    // The position is reset before and after the bulk read, so this get and the
                    // next transform both start at element 0.
                    mQuadTexCoordTransformed.position(0);
                    mQuadTexCoordTransformed.get(mTexCoord);
                    mQuadTexCoordTransformed.position(0);
                    mReady = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                return 1;
            }
            step = (step+1)%4;
            return 0;
        }

        return 0;
    }
}

/*
 * Tests CameraActivity under Robolectric with native graphics, so real JPEGs can be encoded and
 * decoded. DeviceCamera shadows android.hardware.Camera: it records the camera that autoFocus was
 * called on, and it makes takePicture hand back the bytes a test put in its static jpeg field.
 * capture drives a shot in the order the activity needs: click capture, complete the focus, then
 * run the main looper. The tests then check the result code, that the activity finishes, and the
 * file written to the EXTRA_OUTPUT URI.
 */
package org.apache.cordova.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.FrameLayout;

import com.alrilix.phonegap.fotileas.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /** The device's part: the camera hands takePicture the JPEG that its sensor took. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * These fields are static so the test can reach them without the shadow instance: capture
         * sets jpeg before each shot, and autoFocus sets focusing.
         */
        static byte[] jpeg;
        static DeviceCamera focusing;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Calling super keeps ShadowCamera's stored callback, which invokeAutoFocusCallback
            // calls later.
            super.autoFocus(callback);
            focusing = this;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // The shutter and raw callbacks are never called; only the JPEG callback gets the
            // planted bytes, with a null camera.
            jpegCallback.onPictureTaken(jpeg, null);
        }
    }

    private File photo;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void setUp() {
        photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        // The activity writes its picture to this file URI, taken from EXTRA_OUTPUT. setup takes
        // the activity through create, start and resume.
        Intent intent = new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = controller.get();
    }

    private void capture(byte[] jpeg) {
        DeviceCamera.jpeg = jpeg;
        activity.findViewById(R.id.button_capture).performClick();
        // Clicking capture only starts autofocus. Completing the focus with success leads on to
        // takePicture, and idling the main looper runs what the activity posted before the result
        // is checked.
        DeviceCamera.focusing.invokeAutoFocusCallback(true, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureWritesAScaledTurnedJpeg() throws Exception {
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        capture(jpeg.toByteArray());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] written = Files.readAllBytes(photo.toPath());
        BitmapFactory.decodeByteArray(written, 0, written.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // An 800x600 capture comes back as 150x200: turned a quarter to portrait (600x800), then
        // scaled to a quarter.
        assertEquals(150, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
    }

    @Test
    public void captureWorksAfterPauseAndResume() throws Exception {
        // Pausing and resuming before the shot checks that the camera works again after resume.
        controller.pause().resume();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        capture(jpeg.toByteArray());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unreadablePictureFinishesWith11() {
        capture(new byte[] { 1, 2, 3 });
        // Bytes that are not an image end with result code 11, not RESULT_OK or RESULT_CANCELED.
        assertEquals(11, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesCanceled() {
        activity.findViewById(R.id.button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

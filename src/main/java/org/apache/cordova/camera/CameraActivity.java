/*
 * Runs a full-screen camera screen that takes one photo, shrinks it, turns it upright and writes
 * it as a JPEG to the file path passed in the launching intent's MediaStore.EXTRA_OUTPUT extra. A
 * capture click sets the shared pressed flag, starts a ten-second cancel timer and asks for
 * autofocus; the focus callback takes the picture, and the picture callback decodes, scales,
 * rotates and saves it before finishing. The result is RESULT_OK on success, RESULT_CANCELED on
 * cancel, timeout or no camera, and 11 when taking or saving the picture fails. The camera is
 * released in onPause and reopened with a fresh preview in onResume.
 */
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {

    private static final String TAG = "CameraActivity";


    /**
     * Null when no camera could be opened or while the activity is paused; every method that uses
     * it assumes it is open.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    /**
     * True from a capture click until the picture is handled or the screen is cancelled; it blocks
     * repeat captures and tells the timer whether to cancel.
     */
    private boolean pressed = false;

    private Handler tHandler = new Handler();

    /**
     * Posted on capture; if after ten seconds the flag is still set, the capture is treated as
     * stalled and the screen closes as cancelled.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (pressed) {
                Log.d(TAG, "delayed exit");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    };

    /**
     * Takes the picture whether or not focusing succeeded, so a failed focus still produces a
     * photo.
     */
    Camera.AutoFocusCallback autocb = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "mCamera.takePicture");
            try {
                mCamera.takePicture(null, null, mPicture);
            } catch (Exception e) {
                Log.d(TAG, "onAutoFocus exception:" + e.getMessage());
                // Result code 11 marks a capture failure, distinct from a user cancel.
                setResult(11);
                pressed = false;
                finish();
            }
        }
    };

    private Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before setContentView, because window features cannot be requested once content
        // is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Layout and view ids are looked up by name at runtime rather than through a generated R
        // class.
        int viewId = getResourcesID("view_takephoto", "layout");
        setContentView(viewId);

        pressed = false;

        mCamera = CameraActivity.getCameraInstance();

        // Without a camera there is nothing to show, so the screen closes at once as cancelled.
        if (mCamera == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            // Turns the preview a quarter turn so the sensor's landscape image appears upright on
            // a portrait screen.
            mCamera.setDisplayOrientation(90);
            mPreview = new CameraPreview(this, mCamera);
            FrameLayout preview = (FrameLayout) findViewById(getResourcesID("camera_preview", "id"));
            preview.addView(mPreview);

            Button captureButton = (Button) findViewById(getResourcesID("button_capture", "id"));
            // The preview is added after the buttons, so the buttons are brought back on top of
            // it.
            preview.bringChildToFront(captureButton);
            captureButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            System.out.println("---click---" + pressed + String.valueOf(mCamera));
                            // Ignores further clicks while a capture is in progress.
                            if (!pressed) {
                                pressed = true;
                                try {
                                    // Starts the timeout before autofocus, so it also covers focus
                                    // or capture callbacks that never arrive.
                                    tHandler.postDelayed(runnable, 1000 * 10);
                                    mCamera.autoFocus(autocb);
                                    Log.d(TAG, "mCamera.autoFocus(autocb)");
                                } catch (Exception ex) {
                                    Log.d(TAG, "click exception:" + ex.getMessage());
                                    ex.printStackTrace();
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            }
                        }
                    }
            );

            Button cancelButton = (Button) findViewById(getResourcesID("button_cancel", "id"));
            preview.bringChildToFront(cancelButton);
            cancelButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Clearing the flag keeps the pending timer from acting on a screen
                            // that is already closing.
                            pressed = false;
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    }
            );
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Releasing here frees the camera for other apps; onResume opens it again.
        if (mCamera != null) {
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the released camera is opened again and shown in a new preview.
        if (mCamera == null && mPreview != null) {
            mCamera = CameraActivity.getCameraInstance();
            if (mCamera != null) {
                mCamera.setDisplayOrientation(90);
                FrameLayout preview = (FrameLayout) findViewById(getResourcesID("camera_preview", "id"));
                // The old preview held the released camera, so it is swapped for one bound to the
                // new instance.
                preview.removeView(mPreview);
                mPreview = new CameraPreview(this, mCamera);
                // Index 0 puts the preview beneath the capture and cancel buttons.
                preview.addView(mPreview, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Frees the last picture's pixel memory once the screen is gone.
        destroyBitmap();
        pressed = false;
    }

    /**
     * Recycles only a live bitmap, since recycling twice is not allowed, then hints a garbage
     * collection.
     */
    private void destroyBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Bundle extras = getIntent().getExtras();

            // The target path comes from the caller's intent; the saved file replaces whatever is
            // at that path.
            Uri fileUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
            Log.d(TAG, "onPictureTaken fileuri:" + fileUri.getPath());
            try {
                destroyBitmap();

                BitmapFactory.Options opt = new BitmapFactory.Options();
                // This first pass reads only the image's width and height into opt without
                // building pixels.
                opt.inJustDecodeBounds = true;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                //获取这个图片的宽和高
                opt.inJustDecodeBounds = false; // 制获取想要的bitmap

                float realWidth = opt.outWidth;
                float realHeight = opt.outHeight;

                Log.d(TAG,"真实图片高度：" + realHeight + "宽度:" + realWidth );

                //图片的大小设置
                final float maxSize = 200;   // 定义固定的大小

                // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
                int be = realWidth > realHeight ? (int)(realWidth / maxSize ) : (int)(realHeight / maxSize );
                if (be <= 0) be = 1;  // 防止出现缩放后像素为0错误弹出（不足的部分舍去）
                // The factor is the longer side divided by 200, rounded down; the decoder then
                // rounds it down to a power of two. A 3264x2448 photo gives 16 and about 204x153
                // pixels; 640x480 gives 3, used as 2, giving 320x240; a 150x100 image gives 0,
                // raised to 1.
                opt.inSampleSize = be;

                // The second pass decodes the pixels at the reduced size.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);

                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                Log.d(TAG,"缩略图高度：" + h + "宽度:" + w );

                Matrix matrix = new Matrix();

                // Rotates about the image centre to match the quarter turn applied to the preview.
                matrix.setRotate(90, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);

                // With a matrix, createBitmap computes the rotated bounds, so width and height
                // swap in the result.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                File pictureFile = new File(fileUri.getPath());
                // The file is opened only after decoding and rotating succeed, so a decode failure
                // leaves the target untouched.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile));
                try {
                    // Quality 100 keeps the most detail, although the pixels are already
                    // downsampled.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                } finally {
                    bos.close();
                }

                // Any failure above skips this and leaves result 11 from one of the handlers
                // below.
                setResult(Activity.RESULT_OK);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                setResult(11);
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                setResult(11);
            } catch (Exception e) {
                Log.d(TAG, "Other Exception: " + e.getMessage());
                setResult(11);
            }

            // Runs on both success and failure, so the screen always closes after a picture
            // arrives.
            pressed = false;
            finish();
        }
    };

    /**
     * Loads up the camera to be used.
     */
    public static Camera getCameraInstance() {
        // Camera.open with no arguments opens the first back-facing camera.
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
            Log.d(TAG, "camera open succ");
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            Log.d(TAG, "Camera open fail: " + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Returns 0 when no resource with that name and type exists in the application package.
     */
    private int getResourcesID(String id, String defType) {
        Resources res = this.getApplication().getResources();
        return res.getIdentifier(id, defType, this.getApplication().getPackageName());
    }

    private Bitmap getRotatedBitmap(int rotate, Bitmap bitmap) throws Exception {
        //处理照片用
        Matrix matrix = new Matrix();
        // A 180-degree turn keeps the same bounds, so rotating about the origin is enough;
        // createBitmap shifts the result back into view.
        if (rotate == 180) {
            matrix.setRotate(rotate);
        } else {
            matrix.setRotate(rotate, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}

/*
 * Starts a camera capture or gallery pick activity, then, when the result comes back, resizes the
 * chosen image into a cache file on a background thread and reports the file path or a
 * cancellation to native code on the GL thread. pickFromCamera and pickFromAlbum store the target
 * size and quality in static fields and set sRunning, which blocks a second request until
 * onActivityResult clears it. The host activity has to forward its onActivityResult calls here for
 * either flow to finish. A camera capture is first written to a timestamped file under
 * Platform.getPlayChatDir(), and that file is deleted once it has been resized.
 */
package com.galnenix.plugins;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnenix.obscure.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePicker {

    /**
     * Request codes that onActivityResult uses to tell which flow a result belongs to.
     */
    private final static int REQ_CAPTURE_IMAGE = 100;
    private final static int REQ_SELECT_PHOTO = 101;

    /**
     * Set when an intent is launched and cleared at the start of onActivityResult for any request
     * code; while it is true, both pick methods return without doing anything.
     */
    static boolean sRunning = false;
    /**
     * Only the camera flow sets this; onActivityResult reads it to find the captured image.
     */
    static File sDestFile;
    /**
     * Read later by the worker thread in onActivityResult, so they hold whatever the most recent
     * pick call stored.
     */
    static int sExpectedWidth, sExpectedHeight, sQuality;

    static boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Checks each camera's info and returns true at the first front-facing one; with zero cameras
     * the loop is skipped and the result is false.
     */
    static boolean hasFrontCamera() {
        int cameras = Camera.getNumberOfCameras();
        for (int i = 0; i < cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return true;
        }
        return false;
    }

    static void pickFromCamera(int width, int height, int quality, boolean frontCam) {
        if (!sRunning) {
            sRunning = true;
            sExpectedWidth = width;
            sExpectedHeight = height;
            sQuality = quality;
            String playChatDir = Platform.getPlayChatDir();
            // The pattern yields eight date digits, an underscore and six time digits, so two
            // captures within the same second get the same name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timestamp = sdf.format(new Date());
            // Even with its leading slash, this child name is resolved inside playChatDir by the
            // File(parent, child) constructor.
            String fileName = "/Camera_" + timestamp + ".jpg";
            sDestFile = new File(playChatDir, fileName);
            // The camera app writes straight to this path, so the folder must exist before the
            // intent starts.
            if (!sDestFile.getParentFile().exists())
                sDestFile.getParentFile().mkdirs();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to save the full-size image to this file, instead
            // of returning only a thumbnail in the result.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sDestFile));
            if (frontCam) {
                // This extra only requests the front camera; camera apps that do not recognise the
                // key ignore it.
                intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
            }
            Cocos2dxHelper.getActivity().startActivityForResult(intent, REQ_CAPTURE_IMAGE);
            // Sets the slide animations for the transition that startActivityForResult has just
            // begun.
            Cocos2dxHelper.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    static void pickFromAlbum(int width, int height, int quality) {
        if (!sRunning) {
            sRunning = true;
            sExpectedWidth = width;
            sExpectedHeight = height;
            sQuality = quality;
            Intent intent = new Intent(Intent.ACTION_PICK);
            // ACTION_PICK limited to image MIME types; the chosen item comes back as a content Uri
            // in data.getData().
            intent.setType("image/*");
            Cocos2dxHelper.getActivity().startActivityForResult(intent, REQ_SELECT_PHOTO);
            Cocos2dxHelper.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Called from the worker threads in onActivityResult and reposted to the GL thread, so the
     * native callback runs on the engine's thread.
     */
    public static void onImagePicked(final String path) {
        final String methodName = "onImagePicked";
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeSendMessage(methodName, path);
            }
        });

    }

    /**
     * Sends an empty message text, so native code can tell a cancellation from a pick by the
     * method name alone.
     */
    public static void onImagePickingCancelled() {
        final String methodName = "onImagePickingCancelled";
        Cocos2dxHelper.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                nativeSendMessage(methodName, "");
            }
        });

    }

    /**
     * sRunning is cleared first, so a new pick can start even for an unknown request code or a
     * failed result.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        sRunning = false;
        switch (requestCode) {
            case REQ_CAPTURE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The path is captured before the thread starts, so the worker still
                        // deletes the right file if sDestFile is later replaced.
                        final String path = sDestFile.getAbsolutePath();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Both flows write to this same cache path, so each pick
                                // overwrites the previous output file.
                                String outpath = Platform.getCacheDir() + "/imagepicker_file";
                                Platform.resizeImage(path, sExpectedWidth, sExpectedHeight, sQuality, outpath, false);
                                // The original capture is deleted and success is reported without
                                // checking what resizeImage did.
                                Platform.deleteFile(path);
                                onImagePicked(outpath);
                            }
                        }).start();
                    } catch (Exception ex) {
                        Platform.printStackTrace(ex);
                        onImagePickingCancelled();
                    }
                } else {
                    onImagePickingCancelled();
                }
                break;
            case REQ_SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // If data is null, this call throws; the catch below logs it and reports a
                        // cancellation.
                        final Uri uri = data.getData();
                        if (uri != null) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    String outpath = Platform.getCacheDir() + "/imagepicker_file";
                                    Platform.resizeImage(uri, sExpectedWidth, sExpectedHeight, sQuality, outpath);
                                    onImagePicked(outpath);
                                }
                            }).start();
                        } else {
                            onImagePickingCancelled();
                        }
                    } catch (Exception ex) {
                        Platform.printStackTrace(ex);
                        onImagePickingCancelled();
                    }
                } else {
                    onImagePickingCancelled();
                }
                break;
        }
    }

    /**
     * Implemented in native code; it receives the callback name and its text argument.
     */
    private static native void nativeSendMessage(String methodName, String messageText);
}

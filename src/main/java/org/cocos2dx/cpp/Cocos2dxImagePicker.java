/*
 * Lets native game code pick a picture from the gallery or take one with the camera, crop it to a
 * square, and receive the file's bytes through a native callback. openImage registers one listener
 * instance, checks the needed permission, and launches either a content picker or a camera
 * capture. onActivityResult sends the returned URI to beginCrop, and the crop library's result
 * comes back to handleCrop, which reads the output file and calls ImagePickerResult. photoUri
 * carries the camera file from launch to result, and destination holds the crop output. When a
 * permission is missing, openImage only requests it and returns, so it must be called again after
 * the user grants it.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Cocos2dxImagePicker implements PreferenceManager.OnActivityResultListener {
    /**
     * Codes for the permission requests in openImage; onActivityResult never checks them.
     */
    static final int REQUEST_ID_Storage = 501;
    static final int REQUEST_ID_Cameara = 502;
    /**
     * Request codes 31 and 32; they must differ from Crop.REQUEST_CROP so onActivityResult can
     * tell the three results apart.
     */
    private static final int IMAGE_PICKER_ACTIVITY = 31;
    private static final int IMAGE_CAPTURE_ACTIVITY = IMAGE_PICKER_ACTIVITY + 1;
    private static final int PERMISSIONS_REQUEST_CAPTURE_IMAGE = 1;
    /**
     * Set by openImage before the camera starts and read by onActivityResult when the capture
     * returns; static because openImage is static.
     */
    public static Uri photoUri;
    /**
     * Ensures only one listener is registered; without it, each openImage call would add another
     * and every result would be handled again.
     */
    private static boolean initialized = false;
    public static Uri destination;

    /**
     * Implemented on the native side; receives the complete bytes of the cropped file.
     */
    public native void ImagePickerResult(byte[] result);

    public Uri getImageUri(Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Inserts the bitmap into the media store and parses the returned path string as a URI.
        String path = MediaStore.Images.Media.insertImage(
                Cocos2dxHelper.getActivity().getContentResolver(),
                inImage,
                "Title",
                null);
        return Uri.parse(path);
    }

    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = Cocos2dxHelper.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                timeStamp,      /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    private void performCrop(Uri picUri) {
        // Crop output always goes to the same "cropped" file in the cache directory, so each crop
        // overwrites the previous one.
        destination = Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped"));
        Crop crop = Crop.of(picUri, destination);
        crop.asSquare();
        crop.start(Cocos2dxHelper.getActivity());
    }

    private void handleCrop(int resultCode, Intent result) {
        Activity activity = Cocos2dxHelper.getActivity();
        if (resultCode == activity.RESULT_OK) {

            // The crop result's output URI replaces the value set before the crop started.
            destination = Crop.getOutput(result);
            System.out.println("outputUri===" + destination);
            // Try-with-resources closes the stream; any failure returns without calling
            // ImagePickerResult, so the native side gets nothing.
            try (InputStream iStream = Cocos2dxHelper.getActivity().getContentResolver().openInputStream(destination)) {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                int bufferSize = 1024 * 10;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // Copies the stream in 10 KB chunks until read returns -1.
                while ((len = iStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                byte[] imageBytes = byteBuffer.toByteArray();
                ImagePickerResult(imageBytes);
                return;
            } catch (Exception e) {
                return;
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // crop library's error result code
            Toast.makeText(activity, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void beginCrop(Uri source) {
        // Square crop into the fixed cache file; its result returns to onActivityResult under
        // Crop.REQUEST_CROP.
        Crop crop = Crop.of(source, Uri.fromFile(new File(Cocos2dxHelper.getActivity().getCacheDir(), "cropped")));
        crop.asSquare();
        crop.start(Cocos2dxHelper.getActivity());
    }

    public static void openImage(int number) {
        if (!initialized) {
            Cocos2dxHelper.addOnActivityResultListener(new Cocos2dxImagePicker());
            initialized = true;
        }

        // 1 opens the gallery picker and 2 opens the camera; any other number only performs the
        // registration above.
        if (number == 1) {

            int permissionState = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Below SDK 33, if storage permission is not given then request for External Storage Permission
            if (Build.VERSION.SDK_INT < 33 && permissionState != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_ID_Storage);
                return;
            }
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Cocos2dxHelper.getActivity().startActivityForResult(intent, IMAGE_PICKER_ACTIVITY);

        } else if (number == 2) {

            int permissionState = ContextCompat.checkSelfPermission(Cocos2dxHelper.getActivity(), Manifest.permission.CAMERA);

            if (permissionState != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(Cocos2dxHelper.getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_ID_Cameara);
                return;
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) == null) {
                return;
            }
            // Continue only if the File was successfully created
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared first so a failed file creation leaves no earlier capture's URI behind.
            photoUri = null;
            if (photoFile == null) {
                return;
            }
            photoUri = Uri.fromFile(photoFile);


            Uri providerURI = null;
            // Below API 24 the file URI is passed directly; from 24 on, a FileProvider content URI
            // is used, with authority package name plus ".provider", e.g. package a.b gives
            // a.b.provider.
            if (Build.VERSION.SDK_INT < 24) {
                providerURI = photoUri;
            } else {
                File newfile = new File(photoUri.getPath());

                providerURI = FileProvider.getUriForFile(
                        Cocos2dxHelper.getActivity().getApplicationContext(),
                        Cocos2dxHelper.getActivity().getApplicationContext().getPackageName() + ".provider",
                        newfile);
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerURI);
            // Lets the camera app access the provider URI.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (takePictureIntent.resolveActivity(Cocos2dxHelper.getActivity().getApplicationContext().getPackageManager()) == null) {
                return;
            }

            Cocos2dxHelper.getActivity().startActivityForResult(takePictureIntent, IMAGE_CAPTURE_ACTIVITY);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent result) {

        if (requestCode == IMAGE_PICKER_ACTIVITY &&
                resultCode == Cocos2dxHelper.getActivity().RESULT_OK) {
            // The picker returns a content URI, which is cropped directly.
            Uri uri = result.getData();

            beginCrop(uri);

        } else if (requestCode == IMAGE_CAPTURE_ACTIVITY &&
                resultCode == Cocos2dxHelper.getActivity().RESULT_OK) {

            DisplayMetrics dm = new DisplayMetrics();
            Cocos2dxHelper.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The camera wrote to the EXTRA_OUTPUT file, so the capture is read from photoUri
            // rather than from the result intent.
            beginCrop(photoUri);

        } else if (requestCode == Crop.REQUEST_CROP) {
            // crop library's request code
            handleCrop(resultCode, result);
        }

        // Returns false in every branch.
        return false;
    }


}

/*
 * Robolectric tests that drive Cocos2dxImagePicker through a Cocos2dxActivity by calling the
 * static openImage, taking each started intent from the activity's shadow and answering it with
 * receiveResult, which the stub activity passes to the listeners registered on Cocos2dxHelper. The
 * gallery and camera paths both have to end in the crop request, and the crop result's file bytes
 * must reach ImagePickerResult once and unchanged. The shadow records those bytes in a static list
 * that setUp clears, so each test counts only its own deliveries. Cancellation, a missing camera
 * app, crop errors and getImageUri are covered too.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxImagePickerTest {
    /**
     * A fake camera app: installCamera registers it, and the camera test removes it again to check
     * that openImage then starts nothing.
     */
    static final ComponentName CAMERA = new ComponentName("camera", "camera.Capture");
    private Cocos2dxActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // setup() runs onCreate, which in the stub hands the activity to Cocos2dxHelper before any
        // openImage call.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        shadow = shadowOf(activity);
        // The list is static and outlives each test, so without this clear the size checks would
        // count earlier deliveries.
        ShadowCocos2dxImagePicker.received.clear();
    }

    /**
     * The filter needs CATEGORY_DEFAULT because implicit intents sent with startActivity only
     * resolve to activities that declare it. The method is static so that ImagePickerExample can
     * reuse it.
     */
    static void installCamera(Activity activity) throws Exception {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(CAMERA);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(CAMERA, filter);
    }

    /**
     * Pops the next started activity and checks that it is the crop request for the given source
     * with aspect_x 1, then returns it so the caller can answer it.
     */
    private IntentForResult assertCropStarted(Uri source) {
        IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(6709, crop.requestCode);
        assertEquals(source, crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        return crop;
    }

    @Test
    public void galleryPickIsCroppedAndHandedToNativeSide() throws Exception {
        Cocos2dxImagePicker.openImage(1); // SDK 35: no storage permission asked
        IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(31, pick.requestCode);

        // A cancelled pick must start nothing, not even the crop screen.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        Uri picked = Uri.parse("content://media/7");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = assertCropStarted(picked);
        // Example: the crop result points at a cache file holding {1,2,3,4,5}, so received must
        // hold exactly one array with those five bytes.
        File out = new File(activity.getCacheDir(), "out");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(out.toPath(), bytes);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        assertEquals(1, ShadowCocos2dxImagePicker.received.size());
        assertArrayEquals(bytes, ShadowCocos2dxImagePicker.received.get(0));
    }

    @Test
    public void cameraPhotoIsSharedThroughProviderAndCropped() throws Exception {
        installCamera(activity);
        // Without the CAMERA permission the first call only requests it, under request code 502,
        // and starts no capture.
        Cocos2dxImagePicker.openImage(2);
        assertEquals(502, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivityForResult().intent.getAction());
        assertNull(shadow.getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission starts nothing by itself, so openImage is called again.
        Cocos2dxImagePicker.openImage(2);
        IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(32, capture.requestCode);
        // The camera gets a content uri of the provider, while photoUri names the real file, which
        // must already exist as a .jpg in the app's external Pictures folder.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://org.cocos2dx.cpp.provider/"));
        File photo = new File(Cocos2dxImagePicker.photoUri.getPath());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg") && photo.exists());

        // The camera answers with no data, so the crop source has to come from the picker's own
        // photoUri.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertCropStarted(Uri.fromFile(photo));

        shadowOf(activity.getPackageManager()).removeActivity(CAMERA);
        Cocos2dxImagePicker.openImage(2);
        assertNull("no camera app", shadow.getNextStartedActivityForResult());
    }

    @Test
    public void cropErrorShowsItsMessage() {
        Cocos2dxImagePicker.openImage(0);
        // The crop result is delivered directly, with a result code other than OK and a Throwable
        // under "error", and the Throwable's message must show as a toast.
        shadow.callOnActivityResult(6709, 404, new Intent().putExtra("error", new RuntimeException("cannot crop")));
        assertEquals("cannot crop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getImageUriStoresBitmapInMediaStore() {
        Uri uri = new Cocos2dxImagePicker().getImageUri(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The first argument prints the uri, even a null one, if the assertion fails.
        assertTrue(String.valueOf(uri), uri.toString().startsWith("content://media/"));
    }
}

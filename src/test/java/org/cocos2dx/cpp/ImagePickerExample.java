/*
 * Plays every role around the picker for one real picture named by the image system property: the
 * native side calling openImage, the user granting permissions, the gallery, the camera app and
 * the crop screen, and it prints each step. The gallery run answers with the picture's file uri,
 * and the camera run writes the picture to the capture output. Each run then ends in crop, which
 * writes the same bytes to the crop output and answers with it. The shared fields hold the
 * activity, its shadow and the picture bytes that write copies to each output.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Does the host's part around the picker: mvn -B -q test -Dtest=ImagePickerExample -Dimage=PATH */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerExample {
    private Activity activity;
    private ShadowActivity shadow;
    private byte[] picture;

    @Test
    public void run() throws Exception {
        // Without -Dimage the property is null and new File(null) throws NullPointerException.
        File image = new File(System.getProperty("image"));
        picture = Files.readAllBytes(image.toPath());
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        shadow = shadowOf(activity);
        System.out.println("engine: Cocos2dxActivity created; picture " + image + ", " + picture.length + " bytes");

        IntentForResult pick = open(1);
        Uri uri = Uri.fromFile(image);
        System.out.println("gallery: answers with " + uri);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        crop();

        // The camera has to be registered first: otherwise open(2) starts nothing and next() fails
        // on a null result.
        Cocos2dxImagePickerTest.installCamera(activity);
        IntentForResult capture = open(2);
        System.out.println("camera app: writes the picture and answers RESULT_OK");
        write(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop();

        System.out.println("getImageUri: " + new Cocos2dxImagePicker().getImageUri(BitmapFactory.decodeFile(image.getPath())));
    }

    private IntentForResult open(int number) {
        System.out.println("native side: openImage(" + number + ")");
        Cocos2dxImagePicker.openImage(number);
        IntentForResult started = next();
        // When openImage asks for a permission first, this acts as the user: it grants the
        // permission, answers the request and calls openImage again, because the grant alone
        // starts no activity.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
            // Only the first requested permission is granted; the camera path asks for CAMERA
            // alone.
            String permission = shadow.getLastRequestedPermission().requestedPermissions[0];
            System.out.println("user: grants " + permission + "; openImage again");
            shadowOf(activity.getApplication()).grantPermissions(permission);
            shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
            Cocos2dxImagePicker.openImage(number);
            started = next();
        }
        return started;
    }

    /**
     * Pops the next started activity and logs it; when nothing was started, started is null and
     * reading its intent throws, so every step must have started something.
     */
    private IntentForResult next() {
        IntentForResult started = shadow.getNextStartedActivityForResult();
        Intent intent = started.intent;
        // An intent without an action is logged by its component's class name.
        System.out.println("started: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())
                + ", request " + started.requestCode + ", uri " + intent.getData() + ", output " + intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        return started;
    }

    /** The crop screen: writes the picture to its output uri and answers RESULT_OK with it. */
    private void crop() throws Exception {
        IntentForResult crop = next();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        System.out.println("crop screen: writes " + output + " and answers RESULT_OK");
        write(output);
        // The answer repeats the output uri under EXTRA_OUTPUT, which is where the picker takes
        // the cropped file from.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /**
     * The content resolver opens both file uris and provider content uris, and try-with-resources
     * closes the stream even when the write fails.
     */
    private void write(Uri uri) throws Exception {
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(picture);
        }
    }
}

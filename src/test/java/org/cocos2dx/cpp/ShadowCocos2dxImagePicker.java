// Stand-in for the game's native side, which implements ImagePickerResult in C++: keeps the bytes
// it received and prints their count.
package org.cocos2dx.cpp;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Cocos2dxImagePicker.class)
public class ShadowCocos2dxImagePicker {
    /**
     * Static, so it is shared by every picker instance; Cocos2dxImagePickerTest clears it before
     * each test.
     */
    static final List<byte[]> received = new ArrayList<>();

    @Implementation
    protected void ImagePickerResult(byte[] result) {
        // Stores the array itself, so tests compare its contents with assertArrayEquals.
        received.add(result);
        System.out.println("ImagePickerResult: " + result.length + " bytes");
    }
}

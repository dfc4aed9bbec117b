package com.solmera.picpal;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Robolectric's camera, whose pictures are empty, with a lens: takePicture hands the JPEG callback
 * a real 640x480 picture, so a selfie can be decoded, cropped and sent.
 */
@Implements(Camera.class)
public class SelfieCamera extends ShadowCamera {

	/** Front camera 1 and back camera 0, as on a phone. */
	public static void install() {
		for (int lId = 0; lId < 2; lId++) {
			Camera.CameraInfo lInfo = new Camera.CameraInfo();
			lInfo.facing = lId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(lId, lInfo);
		}
	}

	/** A plain 640x480 JPEG. */
	public static byte[] jpeg() {
		ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", lOut);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return lOut.toByteArray();
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback aShutter, Camera.PictureCallback aRaw, final Camera.PictureCallback aJpeg) {
		super.takePicture(aShutter, null, aJpeg == null ? null : (aData, aCamera) -> aJpeg.onPictureTaken(jpeg(), aCamera));
	}
}

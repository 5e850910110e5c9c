package com.alvafen.app.device.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent that lets the user take a picture or pick one from the gallery. A camera
 * picture is written to the given URI; a gallery pick comes back as the result's data URI.
 */
public final class ObtainImageIntent {

	private ObtainImageIntent() {
	}

	public static Intent build(String title, Uri outputFileUri, Context context) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");

		Intent chooser = Intent.createChooser(galleryIntent, title);
		if (cameraIntent.resolveActivity(context.getPackageManager()) != null) {
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
		}
		return chooser;
	}
}

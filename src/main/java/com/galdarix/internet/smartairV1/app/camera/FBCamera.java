package com.galdarix.internet.smartairV1.app.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pictures for the feedback: one from the camera or the gallery, saved as a JPEG file (at most
 * MAX_SIDE pixels on its longer side) whose path the caller uploads. Set the file name with
 * setDefultBigImageUri first; the camera or gallery result goes back through the activity's
 * onActivityResult to {@link #onActivityResult}. Request codes: 114 camera, 116 gallery; 112 is
 * not started by this class and gives no picture.
 */
public class FBCamera {

	public static final int REQUEST_CODE_CAMERA = 114;
	public static final int REQUEST_CODE_GALLERY = 116;

	/** longer side of the saved picture, in pixels */
	private static final int MAX_SIDE = 1024;
	/** longer side of the picture shown in the target view, in pixels */
	private static final int THUMB_SIDE = 256;

	private Activity activity;
	/** the picture file; the gallery choice is copied here too */
	private File bigImageFile;
	/** media store entry the camera writes into; null when the camera only returns a thumbnail */
	private Uri cameraUri;

	private FBCamera(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only stores the activity, so it can be called from the activity's field initializer.
	 */
	public static FBCamera builder(Activity activity) {
		return new FBCamera(activity);
	}

	/**
	 * The next picture is saved as fileBaseName + ".jpg" in the app's cache folder "feedback".
	 */
	public void setDefultBigImageUri(String fileBaseName) {
		File dir = new File(activity.getCacheDir(), "feedback");
		dir.mkdirs();
		bigImageFile = new File(dir, fileBaseName + ".jpg");
	}

	/**
	 * Absolute path of the picture file; null before setDefultBigImageUri.
	 */
	public String getPath() {
		return bigImageFile == null ? null : bigImageFile.getAbsolutePath();
	}

	/**
	 * Opens the camera (request code 114). It writes the full picture into a new media store
	 * entry, which onActivityResult copies and deletes; where that entry cannot be made (no
	 * storage permission before Android 10) the camera's thumbnail is used.
	 */
	public void startCameraForBigPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraUri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, bigImageFile.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraUri = activity.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (SecurityException e) {
			cameraUri = null;
		}
		if (cameraUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
		} catch (ActivityNotFoundException e) {
			// No camera app: nothing opens.
			deleteCameraEntry();
		}
	}

	/**
	 * Opens the picture chooser (request code 116).
	 */
	public void startGalleryForBigPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
		} catch (ActivityNotFoundException e) {
			// No picture chooser: nothing opens.
		}
	}

	/**
	 * Saves the picture of a camera or gallery result to getPath() and shows it in target (which
	 * may be null).
	 *
	 * @return true when the picture file is ready
	 */
	public boolean onActivityResult(ImageView target, int requestCode,
			int resultCode, Intent data) {
		boolean ready = false;
		if (requestCode == REQUEST_CODE_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				if (cameraUri != null) {
					ready = savePicture(cameraUri);
				}
				// Without the full picture, the thumbnail some cameras return is taken.
				if (!ready && data != null && data.getExtras() != null
						&& data.getExtras().get("data") instanceof Bitmap) {
					ready = saveBitmap((Bitmap) data.getExtras().get("data"));
				}
			}
			deleteCameraEntry();
		} else if (requestCode == REQUEST_CODE_GALLERY) {
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getData() != null) {
				ready = savePicture(data.getData());
			}
		}
		if (ready && target != null) {
			target.setImageBitmap(decodeFile(bigImageFile, THUMB_SIDE));
		}
		return ready;
	}

	private void deleteCameraEntry() {
		if (cameraUri != null) {
			try {
				activity.getContentResolver().delete(cameraUri, null, null);
			} catch (SecurityException e) {
			}
			cameraUri = null;
		}
	}

	/** Reads the picture at uri, scaled down to MAX_SIDE, into bigImageFile. */
	private boolean savePicture(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			InputStream in = activity.getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			try {
				BitmapFactory.decodeStream(in, null, bounds);
			} finally {
				in.close();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds, MAX_SIDE);
			in = activity.getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			return bitmap != null && saveBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean saveBitmap(Bitmap bitmap) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(bigImageFile);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static Bitmap decodeFile(File file, int maxSide) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds, maxSide);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/** The power of two that brings the longer side of the picture to maxSide or below. */
	private static int sampleSize(BitmapFactory.Options bounds, int maxSide) {
		int side = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		while (side / sample > maxSide) {
			sample *= 2;
		}
		return sample;
	}
}

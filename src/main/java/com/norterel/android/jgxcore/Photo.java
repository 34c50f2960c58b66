/*
 * Gets one image from the camera or the gallery and stores it as a JPEG at a path the caller
 * chose. takePhoto records the target path, size and edit flag, asks for permissions and starts
 * the camera or picker activity; the result comes back through onActivityResult, which either
 * scales the image itself or starts a system crop activity whose output is then saved. Progress
 * lives in the instance fields between these steps, so a new takePhoto call replaces the state of
 * an earlier one. Success ends in onOpenOrTakeDone with the saved path; refusals, cancels and
 * failures produce no call at all.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Photo {
	private static final String TAG = "Photo";
	/**
	 * Request codes for startActivityForResult; onActivityResult routes on them and ignores any
	 * other code.
	 */
	private final int ACTION_OPENFILE = 1;
	private final int ACTION_TAKEPHOTO = 2;
	private final int ACTION_CROP = 3;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	private JNIApp mMainApp = null;
	private int mTakenPhotoW;
	private int mTakenPhotoH;
	/**
	 * Zero means scale the image here; any other value sends it through the crop activity first.
	 */
	private int mTakenPhotoEdit;
	/**
	 * Final destination chosen by the caller; always written as JPEG whatever its extension.
	 */
	private File mTakenPhoto;
	/**
	 * Intermediate file under Pictures/Camera, set by the camera path or by cropImageUri; deleted
	 * after a successful save.
	 */
	private File mTakenPhotoOutput;
	/**
	 * Uri of the image currently being handled: the camera or crop output, or the picked gallery
	 * item.
	 */
	private Uri mPhotoUri;
	
	public Photo(JNIApp mainApp) {
		mMainApp = mainApp;
	}
	
	/**
	 * type 1 takes a new photo, any other value picks from the gallery. Returns 0 at once; the
	 * image arrives later through onActivityResult.
	 */
	public int takePhoto(String savepath, int type, int w, int h, int edit) {
		mTakenPhoto = new File(savepath);
		mTakenPhotoW = w;
		mTakenPhotoH = h;
		mTakenPhotoEdit = edit;
		mTakenPhotoOutput = null;
		
		if (1 == type) {
			// The camera path runs on the UI thread; the gallery path below calls
			// requestPermissions on the current thread.
			mMainApp.mMainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PermissionHelper.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
						@Override
						public void onPermissionResult(boolean result) {
							try {
								if(result) {
									mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										ContentValues contentValues = new ContentValues(1);
										contentValues.put(MediaStore.Images.Media.DATA, mTakenPhotoOutput.getAbsolutePath());
										mPhotoUri = mMainApp.mMainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
									} else {
										mPhotoUri = Uri.fromFile(mTakenPhotoOutput);
									}
									Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
									mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			});
		} else {
			PermissionHelper.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionHelper.PermissionCallback() {
				@Override
				public void onPermissionResult(boolean result) {
					// If permission is refused nothing happens and the caller gets no result.
					if(result) {
						try {
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		return(0);
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
			case ACTION_OPENFILE:
				if(resultCode == Activity.RESULT_OK) {
					if(data != null) {
						mPhotoUri = data.getData();
						if(mTakenPhotoEdit == 0) {
							adjustFile(mPhotoUri);
						} else {
							cropImageUri(mPhotoUri, mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
						}
					}
				}
				break;
			case ACTION_TAKEPHOTO:
				// mPhotoUri must have been set by takePhoto; without it the result is ignored.
				if(mPhotoUri != null && resultCode == Activity.RESULT_OK) {
					if(mTakenPhotoEdit == 0) {
						adjustFile(mPhotoUri);
					} else {
						cropImageUri(mPhotoUri, mTakenPhotoW, mTakenPhotoH, ACTION_CROP);
					}
				}
				break;
			case ACTION_CROP:
				if(resultCode == Activity.RESULT_OK) {
					try {
						// The crop activity wrote to mPhotoUri, so the bitmap is read back from
						// there; a null bitmap makes savePhoto do nothing.
						savePhoto(getBitmapFromUri(mPhotoUri, mMainApp.mMainActivity));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
    	}
    }

	private void adjustFile(Uri uri) {
		// Any failure, such as an unreadable Uri or a null decode, is swallowed and no result is
		// reported.
		try {
			Bitmap bm = null;
			ContentResolver resolver = mMainApp.mMainActivity.getContentResolver();
			
			InputStream input = resolver.openInputStream(uri);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes at one eighth size only to learn the dimensions; this bitmap is freed before
			// the real decode.
			opt.inSampleSize = 8;
			bm = BitmapFactory.decodeStream(input, null, opt);
			input.close();
			int w = bm.getWidth();
			int h = bm.getHeight();
			int scale = 8;
			// Halves the sample size while doubling the measured size, stopping once either side
			// reaches 1024: a 4000x3000 image measures 500x375, goes to 1000x750 at 4, then
			// 2000x1500 at 2, so it is decoded at half size. A very small image can drive scale to
			// 0, which BitmapFactory treats as 1.
			while(w < 1024 && h < 1024) {
				if(scale <= 0) {
					break;
				}
				scale /= 2;
				w *= 2;
				h *= 2;
			}
			bm.recycle();
			bm = null;
			
			input = resolver.openInputStream(uri);
			opt = new BitmapFactory.Options();
			opt.inSampleSize = scale;
			bm = BitmapFactory.decodeStream(input, null, opt);
			input.close();
			
			float scalew = 1;
			float scaleh = 1;
			float sw = (float)(bm.getWidth()) / bm.getHeight();
			float sh = (float)(mTakenPhotoW) / mTakenPhotoH;
			// Fits the image inside mTakenPhotoW by mTakenPhotoH keeping its aspect ratio: if the
			// target is relatively wider, height sets the scale, otherwise width. A 2000x1500
			// bitmap with an 800x800 target has sw 1.33 over sh 1.0, so both scales are 800/2000 =
			// 0.4 and the result is 800x600.
			if(sh >= sw) {
				scalew = (float)(mTakenPhotoH) / bm.getHeight();
				scaleh = (float)(mTakenPhotoH) / bm.getHeight();
			} else {
				scalew = (float)(mTakenPhotoW) / bm.getWidth();
				scaleh = (float)(mTakenPhotoW) / bm.getWidth();
			}
			Matrix matrix = new Matrix(); 
	        matrix.postScale(scalew ,scaleh);
			Bitmap resizeBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			bm = resizeBmp;
			resizeBmp = null;

			savePhoto(bm);
		} catch (Exception e) {
		}
	}
	private void savePhoto(Bitmap bm) {
		if(bm != null) {
			// Only one missing directory level is created; if that mkdir fails, createNewFile
			// throws and the catch below reports nothing.
			File parent = new File(mTakenPhoto.getParent());
			if(parent.exists() == false) {
				parent.mkdir();
			}
			FileOutputStream out = null;
			try {
				mTakenPhoto.createNewFile();
				out = new FileOutputStream(mTakenPhoto);
				bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
				out.close();
				// The caller is told of the save before the intermediate file is removed.
				mMainApp.onOpenOrTakeDone(mTakenPhoto.getAbsolutePath());
				if (mTakenPhotoOutput != null) {
					mTakenPhotoOutput.delete();
					mTakenPhotoOutput = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				try { out.close(); } catch (Exception ex) {}
			}
		}
	}
	private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
		// Camera path: the shot is rotated upright in place from its EXIF orientation so the
		// cropper sees it the right way up; mPhotoUri already points at that same file, so the
		// crop result replaces it.
		if (mTakenPhotoOutput != null) {
			int angle = getBitmapDegree(mTakenPhotoOutput.getAbsolutePath());
			if (angle != 0) {
				rotatingImage(angle, mTakenPhotoOutput.getAbsolutePath());
			}

		} else {
			// Gallery path: a fresh file gets a Uri to receive the crop result, leaving the picked
			// image untouched.
			mTakenPhotoOutput = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (mTakenPhotoOutput != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					ContentValues contentValues = new ContentValues(1);
					contentValues.put(MediaStore.Images.Media.DATA, mTakenPhotoOutput.getAbsolutePath());
					mPhotoUri = mMainApp.mMainActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				} else {
					mPhotoUri = Uri.fromFile(mTakenPhotoOutput);
				}
			} else {
				// With no place for the crop output, the picked image is scaled without cropping
				// instead.
				try {
					adjustFile(mPhotoUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

		}
		// The extras ask the cropper to write a JPEG of outputX by outputY to mPhotoUri rather
		// than return the bitmap in the result Intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		mMainApp.mMainActivity.startActivityForResult(intent, requestCode);
	}
	private static File getOutputMediaFile(int type) {
		File mediaFile = null;
		// Files go in the public Pictures/Camera folder, named by the current time to the second;
		// null comes back if the folder cannot be made or the type is neither image nor video.
		final File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
		if (cameraDir.exists() || cameraDir.mkdirs()) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			if (type == MEDIA_TYPE_IMAGE){
				mediaFile = new File(cameraDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			} else if(type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(cameraDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
			}
		}
		return mediaFile;
	}
	
	static Bitmap getBitmapFromUri(Uri uri, Context context){
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
	/**
	 * Only the three pure rotations are mapped; normal, missing, flipped or unreadable orientation
	 * gives 0.
	 */
	static int getBitmapDegree(String pathName) {
		int degree = 0;
		try {
	        ExifInterface exifInterface = new ExifInterface(pathName);
	        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	                ExifInterface.ORIENTATION_NORMAL);
	        switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                degree = 90;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                degree = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                degree = 270;
	                break;
	        }
		}catch(Exception e) {}
		return degree;
	}
	private void rotatingImage(int angle , String path){
		Bitmap srcbmp = null;
		Bitmap dstbmp = null;
		FileOutputStream out = null;

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			// Decodes at half width and height, so the rewritten file is smaller than the original
			// shot.
			options.inSampleSize = 2;
			srcbmp = BitmapFactory.decodeFile(path, options);

			// 旋转图片 动作
			dstbmp = Bitmap.createBitmap(srcbmp, 0, 0, srcbmp.getWidth(), srcbmp.getHeight(), matrix, true);
			srcbmp.recycle();
			srcbmp = null;

			try{
				File inputFile = new File(path);
				// The old file is removed before the rotated image is written to the same path.
				inputFile.delete();
			}catch (Exception e){

			}


			// 创建一个新的文件
			// 将上面生成的新图片存在文件
			out = new FileOutputStream(path);
			dstbmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// srcbmp is only still set here if decoding or rotating threw before it was freed.
			if (null != srcbmp) {
				srcbmp.recycle();
			}
			if (null != dstbmp) {
				dstbmp.recycle();
			}
			if (null != out) {
				try { out.close(); } catch (IOException e) {}
			}
		}
	}
}

package net.talrozo.mypets.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.talrozo.mypets.R;

/**
 * Drives one Activity's photo flow: pick a source (camera or gallery), then write a screen-sized
 * full image and a square thumbnail into the app's image folder. One instance tracks a single
 * pending original at a time, through mOriginalImagePath.
 */
public class ImageHelper {

    /**
     * Request codes for startActivityForResult. The activity must pass them to
     * onImageChooserResult unchanged, or neither branch runs.
     */
    public final static int REQ_CAMERA = 71;
    public final static int REQ_FILE = 72;

    /**
     * The scope selects the file name prefix, and the TYPE_ values select the suffix added after
     * it.
     */
    public final static int SCOPE_PROFILE = 1;
    public final static int SCOPE_DIARY = 2;

    public final static int TYPE_FULLSIZE = 81;
    public final static int TYPE_THUMBNAIL = 82;

    public final static String APPLICATION_NAME = "MyPets";

    // It's used for the image folder name under which the
    // fullsized and thumbnail photos are stored.
    public final static String IMAGE_DIRECTORY_NAME = "Images";
    private final static String IMAGE_PROFILE_PREFIX = "P";
    private final static String IMAGE_DIARY_PREFIX = "D";
    public final static String IMAGE_FULLSIZE_SUFFIX = "FL";
    public final static String IMAGE_THUMBNAIL_SUFFIX = "TH";

    public final static String IMAGE_SUFFIX = ".jpg";

    private final static String FILENAME_DATEFORMAT = "yyyyMMdd_HHmmss";

    /**
     * Edge length in pixels of the square thumbnail. The JPEG quality below is on the 0 to 100
     * scale used by Bitmap.compress.
     */
    private final static int IMAGE_THUMBNAIL_PIXELS = 480;
    private final static int IMAGE_QUALITY = 70;

    // Hold the reference of Activity
    private Activity activity;

    // This is the original image path given by camera or file chooser
    // It's not the final image since this image might have a very large
    // size and also might be rotated. Need to scale down and rotate
    // it accordingly.
    private String mOriginalImagePath;

    // The file the camera is asked to write. It becomes the original only when the camera
    // returns a photo, so a cancelled shot keeps the earlier pick.
    private String mCameraImagePath;

    // Constructor
    public ImageHelper(Activity activity) {
        this.activity = activity;
    }

    // Create a image chooser dialog
    public void createImageChooser() {

        // First, check if the user's device actually has a camera
        if (this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            // These labels are also the action keys, because onClick matches the tapped item by
            // its text. The two strings must therefore differ.
            final CharSequence[] commands = {
                    this.activity.getString(R.string.take_photo),
                    this.activity.getString(R.string.photo_gallery)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(this.activity.getString(R.string.select_photo));
            builder.setItems(commands, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (commands[item].equals(ImageHelper.this.activity.getString(R.string.take_photo))) {
                        try {
                            startCamera();
                        } catch (IOException ex) {
                            // If the temp file cannot be created, the camera is not launched and
                            // the dialog just closes.
                            dialog.dismiss();
                        }
                    } else if (commands[item].equals(ImageHelper.this.activity.getString(R.string.photo_gallery))) {
                        startFileChooser();
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        } else {
            // Without a camera there is no dialog, and the gallery picker opens directly.
            startFileChooser();
        }

    }

    // Needs to be called from the activity's onActivityResult() with the same
    // request code, result code and intent.
    //
    // Basically, if the user takes a photo using their camera, it writes the picture to a file.
    // Then we have to call the scanner to add it to gallery (or other sources we can pick picture
    // from). If the user chooses an existing Image file rather than take picture from camera, then
    // we need to get the file path from the file that is picked.
    public void onImageChooserResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed result leaves mOriginalImagePath as it was, and removes the empty
        // file a cancelled camera leaves. For REQ_CAMERA the file made before launch becomes the
        // original.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CAMERA:
                    mOriginalImagePath = mCameraImagePath;
                    addImageToGallery();
                    break;
                case REQ_FILE:
                    Uri selectedImageUri = intent.getData();
                    String[] projection = { MediaStore.MediaColumns.DATA };
                    // Turns the picked content Uri into a file path through the DATA column. If
                    // the query returns no row, the previous path is kept.
                    Cursor cursor = this.activity.getContentResolver().query(selectedImageUri, projection, null, null, null);
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        if (cursor.moveToFirst()) {
                            mOriginalImagePath = cursor.getString(column_index);
                        }
                        cursor.close();
                    }
                    break;
            }
        } else if (requestCode == REQ_CAMERA && mCameraImagePath != null) {
            new File(mCameraImagePath).delete();
        }
    }

    // The activity passes its state here and to restoreInstanceState, so that a photo the camera
    // returns to a recreated activity is still found.
    public void saveInstanceState(Bundle outState) {
        outState.putString("camera_image_path", mCameraImagePath);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        mCameraImagePath = savedInstanceState.getString("camera_image_path");
    }

    // Get the folder of storing private images of this application
    public File getPrivateImageDirectory() {

        // Making sure that the image folder exists on the device
        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + APPLICATION_NAME + File.separator
                + IMAGE_DIRECTORY_NAME + File.separator;
        File mediaStorageDir = new File(baseDir);
        boolean isExist = mediaStorageDir.exists();

        if (!isExist) {
            isExist = mediaStorageDir.mkdirs();
        }

        // Create .nomedia file so the media scanner does not index this folder
        if (isExist) {
            // The .nomedia file is checked on every call. A failure to create it is only logged,
            // and the directory is returned either way.
            File noMediaFile = new File(mediaStorageDir, ".nomedia");

            if (!noMediaFile.exists()) {
                try {
                    boolean createStatus = noMediaFile.createNewFile();
                    if (!createStatus) {
                        Log.e("ImageHelper", "Cannot create .nomedia file in " + baseDir);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return mediaStorageDir;
    }

    private void startCamera() throws IOException {
        // Ask camera app to take a photo and write it to a specific file we created.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Make sure that there's a camera activity to handle the intent
        if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
            // Create the original full size image file that the image will be stored
            File photoFile = createOriginalFullSizedImage();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // With EXTRA_OUTPUT set, the camera writes the full image to this file. The result
                // intent need not carry it, which is why the REQ_CAMERA branch relies on the
                // stored path.
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                this.activity.startActivityForResult(intent, REQ_CAMERA);
            }
        }
    }

    private void startFileChooser() {
        // Start an activity for internal and external image files
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        List<ResolveInfo> list = this.activity.getPackageManager()
                .queryIntentActivities(pickIntent, 0);
        // A chooser is shown only when more than one app handles the pick. A single handler is
        // launched directly.
        if (list.size() > 1) {
            this.activity.startActivityForResult(Intent.createChooser(pickIntent, this.activity.getString(R.string.select_file_via)), REQ_FILE);
        } else {
            this.activity.startActivityForResult(pickIntent, REQ_FILE);
        }
    }

    private String getTimestamp() {
        // Names have one-second resolution and use the device locale's digits.
        SimpleDateFormat format = new SimpleDateFormat(FILENAME_DATEFORMAT, Locale.getDefault());
        return format.format(new Date());
    }

    // Create a file for purpose of recording photo from the camera
    private File createOriginalFullSizedImage() throws IOException {
        // Now we use the date + time of now as the name of the image file

        String imageFileName = APPLICATION_NAME + getTimestamp() + "ORI";

        // The camera original goes to the public Pictures folder, not the private image folder, so
        // the scanner can add it to the gallery.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // createTempFile puts random digits between prefix and suffix, so two shots in the same
        // second still get distinct files. The file is created empty here.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                IMAGE_SUFFIX,   /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for later processing
        mCameraImagePath = image.getAbsolutePath();

        return image;
    }

    /**
     * Uses the path stored by createOriginalFullSizedImage, so it must run after a camera launch
     * from this same instance, or one restored from its saved state.
     */
    private void addImageToGallery() {
        // Add the new image file to Gallery so the user can access it
        // quickly without scanning potentially the entire SD card
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mOriginalImagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.activity.sendBroadcast(mediaScanIntent);
    }

    public String getOriginalImagePath() {
        return mOriginalImagePath;
    }

    /**
     * Writes the full-size and thumbnail JPEGs and returns the shared name prefix, for example P
     * plus the timestamp. Build the file names with getFileNameWithSuffix. Returns null when no
     * original path is set, and throws IOException when the original cannot be decoded.
     */
    public String saveImage(int fileScope) throws IOException {

        String resultFileNamePrefix = null;

        // Only if the original image is shot successfully
        if (mOriginalImagePath != null && mOriginalImagePath.trim().length() > 0) {

            resultFileNamePrefix = getFileNamePrefix(fileScope);

            // Get the dimensions of the original image
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // This first pass reads only the width and height, without allocating pixels.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(mOriginalImagePath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Get the dimensions of the screen
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int targetW = size.x;
            int targetH = size.y;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            // BitmapFactory treats values of 1 or less (including 0 from a photo smaller than the
            // screen) as no subsampling. Other values that are not powers of two are rounded down.
            bmOptions.inSampleSize = scaleFactor;

            // Second pass, this time decoding the pixels at the reduced size.
            Bitmap screenSizedBitmap = BitmapFactory.decodeFile(mOriginalImagePath, bmOptions);

            // Check if Bitmap is created successfully
            if (screenSizedBitmap != null) {

                // This might need to be rotated
                Bitmap orientedBitmap = ExifUtil.rotateBitmap(mOriginalImagePath, screenSizedBitmap);

                // Save orientedBitmap to local file
                File directory = this.getPrivateImageDirectory();

                // The full-size file must be written before the thumbnail, because extraction with
                // OPTIONS_RECYCLE_INPUT recycles orientedBitmap.
                File filePath = new File(directory, this.getFileNameWithSuffix(resultFileNamePrefix, ImageHelper.TYPE_FULLSIZE));
                FileOutputStream fos = new FileOutputStream(filePath);
                try {
                    orientedBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fos);
                } finally {
                    fos.close();
                }

                // Create a square thumbnail of IMAGE_THUMBNAIL_PIXELS pixels
                Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(orientedBitmap,
                        IMAGE_THUMBNAIL_PIXELS,
                        IMAGE_THUMBNAIL_PIXELS,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                if (thumbnailBitmap != null) {
                    File thumbnailPath = new File(directory, this.getFileNameWithSuffix(resultFileNamePrefix, ImageHelper.TYPE_THUMBNAIL));
                    FileOutputStream fileOutputStream = new FileOutputStream(thumbnailPath);
                    try {
                        thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fileOutputStream);
                    } finally {
                        fileOutputStream.close();
                    }
                    thumbnailBitmap.recycle();
                }

                // Recycle the bitmap to get free memory
                screenSizedBitmap.recycle();

            } else {
                throw new IOException("Cannot decode " + mOriginalImagePath);
            }

        }

        // Return the file name prefix for other use to generate file name, etc.
        return resultFileNamePrefix;

    }

    /**
     * Same screen-sized decode as saveImage, but with no rotation and nothing saved. Returns null
     * when no path is set or decoding fails.
     */
    public Bitmap getOriginalImageBitmap() {
        Bitmap screenSizedBitmap = null;

        // Only if the original image is shot successfully
        if (mOriginalImagePath != null && mOriginalImagePath.trim().length() > 0) {

            // Get the dimensions of the original image
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(mOriginalImagePath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Get the dimensions of the screen
            Display display = this.activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int targetW = size.x;
            int targetH = size.y;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = scaleFactor;

            screenSizedBitmap = BitmapFactory.decodeFile(mOriginalImagePath, bmOptions);

        }

        return screenSizedBitmap;
    }

    /**
     * Only SCOPE_PROFILE and SCOPE_DIARY are mapped. Any other value yields null.
     */
    private String getFileNamePrefix(int fileScope) {
        String resultFileNamePrefix;
        // Determine file name prefix based on scope
        switch (fileScope) {
            case SCOPE_PROFILE:
                resultFileNamePrefix = IMAGE_PROFILE_PREFIX;
                break;
            case SCOPE_DIARY:
                resultFileNamePrefix = IMAGE_DIARY_PREFIX;
                break;
            default:
                return null;
        }

        // Two calls in the same second with the same scope give the same prefix, so saving again
        // then replaces the earlier files.
        return resultFileNamePrefix + getTimestamp();

    }

    /**
     * A D prefix plus timestamp with TYPE_THUMBNAIL gives that prefix followed by TH.jpg. An
     * unknown type returns null.
     */
    public String getFileNameWithSuffix(String filePrefix, int fileType) {
        String filePath = filePrefix;

        // Determine file name suffix based on fileType
        switch (fileType) {
            case TYPE_FULLSIZE:
                filePath += IMAGE_FULLSIZE_SUFFIX;
                break;
            case TYPE_THUMBNAIL:
                filePath += IMAGE_THUMBNAIL_SUFFIX;
                break;
            default:
                return null;
        }

        // Add JPG extension
        filePath += IMAGE_SUFFIX;

        return filePath;
    }

    /**
     * fileName is relative to the private image folder. A missing file throws
     * FileNotFoundException.
     */
    public Bitmap getImageBitmap(String fileName) throws FileNotFoundException {

        File directory = this.getPrivateImageDirectory();
        File file = new File(directory, fileName);
        FileInputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Uri getImageUri(String fileName)  throws FileNotFoundException {
        File directory = this.getPrivateImageDirectory();
        File file = new File(directory, fileName);
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        return Uri.fromFile(file);
    }

    /**
     * Returns false when the file does not exist or cannot be deleted.
     */
    public boolean deleteImage(String fileName)  throws Exception {

        File directory = this.getPrivateImageDirectory();

        File filePath = new File(directory, fileName);

        return filePath.delete();
    }

}

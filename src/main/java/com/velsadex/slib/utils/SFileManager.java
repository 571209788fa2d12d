/*
 * Static helpers for image files on Android that move pictures between plain file paths,
 * app-private storage and the shared MediaStore. Results come back as a RES_ status code, a path,
 * a Uri or a Bitmap, with null on failure. Many public methods take one string that is either an
 * absolute path or a content URI. A string starting with the path separator is handled as a file;
 * anything else is parsed as a Uri, and for media queries its last path segment is used as the
 * MediaStore _ID. Decoding goes through getBitmap, and getImageOrientation feeds both aspect-ratio
 * methods. Several branches switch on SBuild.isQ() between scoped-storage MediaStore columns and
 * the pre-Q DATA column.
 */
package com.velsadex.slib.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class SFileManager {
    private static final String TAG = "SFileManager";
    private static final boolean DEBUG = false;

    /**
     * Status codes returned by the int-returning methods: RES_OK is zero and every failure is a
     * distinct negative value, so callers can test result < 0 for any error.
     */
    public static final int RES_OK                       =  0;
    public static final int RES_IO_ERROR                 = -1;   // IOException happened.
    public static final int RES_ACCESS_DENIED            = -2;   // Can not access the file.
    public static final int RES_FILE_NOT_FOUND           = -3;   // target file does not exist.
    public static final int RES_FILE_ALREADY_EXISTS      = -4;   // target file exists and not to be overwritten.
    public static final int RES_FILE_OPERATION_FAILED    = -5;
    public static final int RES_WRONG_FILE_PATH          = -6;
    public static final int RES_MKDIR_FAILED             = -7;

    /**
     * Subdirectory name handed to Context.getExternalFilesDir, so images land under the
     * app-specific external Pictures folder.
     */
    private static final String PICTURES_DIR = "Pictures";

    /**
     * Writes bitmap to an absolute path. An existing file is deleted first only when overwrite is
     * true; otherwise any missing parent folders are created. The quality argument also picks the
     * format: quality <= 0 gives JPEG at 100, and any positive value gives PNG with that quality
     * passed through.
     */
    public static int saveImageFile(String path, Bitmap bitmap, int quality, boolean overwrite) {
        FileOutputStream out;
        File file = new File(path);
        if (file.exists()) {
            // An existing target with overwrite false leaves the file untouched and reports
            // RES_FILE_ALREADY_EXISTS.
            if (!overwrite) return RES_FILE_ALREADY_EXISTS;
            try {
                if (!file.delete()) return RES_FILE_OPERATION_FAILED;
            } catch (SecurityException e) {
                log("SecurityException: " + e.getMessage());
                return RES_ACCESS_DENIED;
            }
        } else {
            // getFolderPath returns "" when the path has no separator, e.g. "img.png", and that is
            // rejected as RES_WRONG_FILE_PATH.
            String folderPath = getFolderPath(path);
            if (folderPath.isEmpty()) return RES_WRONG_FILE_PATH;

            File folder = new File(folderPath);
            // mkdirs runs only when the folder is absent, and a false result from it is reported
            // as RES_MKDIR_FAILED.
            if (!folder.exists() && !folder.mkdirs()) return RES_MKDIR_FAILED;
        }

        try {
            out = new FileOutputStream(file);
            if (quality <= 0) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            }
            out.flush();
            out.close();
            return RES_OK;
        } catch (FileNotFoundException e) {
            log("FileNotFoundException: " + e.getMessage());
            return RES_FILE_NOT_FOUND;
        } catch (IOException e) {
            log("IOException: " + e.getMessage());
            return RES_IO_ERROR;
        }
    }

    /**
     * Writes the bitmap as PNG into the app's internal files directory under fileName with
     * MODE_PRIVATE, replacing any existing file of that name. fileName is a bare file name.
     */
    public static int saveImageFile(Context context, String fileName, Bitmap bitmap, int quality) {
        FileOutputStream out;
        try {
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
            out.flush();
            out.close();
            return RES_OK;
        } catch (FileNotFoundException e) {
            log("FileNotFoundException: " + e.getMessage());
            return RES_FILE_NOT_FOUND;
        } catch (IOException e) {
            log("IOException: " + e.getMessage());
            return RES_IO_ERROR;
        }
    }

    /**
     * Decodes a file downsampled toward reqWidth x reqHeight in two passes. The first pass, with
     * inJustDecodeBounds, reads only the dimensions; the second decodes the pixels using an
     * integer inSampleSize. Non-positive requested sizes return null before any file access.
     */
    public static Bitmap loadBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (reqWidth <= 0 || reqHeight <= 0) return null;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Raw height and width of image
        final int rawWidth = options.outWidth;
        final int rawHeight = options.outHeight;
        // Sample size is the larger integer ratio of raw to requested size, or 1. Example:
        // 4000x3000 with 1000x1000 requested gives max(4, 3) = 4, while 1500x800 gives ratios 1
        // and 0, so 1.
        options.inSampleSize =
                (rawWidth > reqWidth || rawHeight > reqHeight) ?
                        ((rawWidth / reqWidth > 1 || rawHeight / reqHeight > 1) ? Math.max(rawWidth / reqWidth, rawHeight / reqHeight) : 1)
                        : 1;
        options.inJustDecodeBounds = false;
        // Mutable is required because getFitBitmap wraps the result in a Canvas, and a Canvas
        // cannot be built on an immutable bitmap.
        options.inMutable = true;
        final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Null here means the file was missing or could not be decoded as an image.
        if (bitmap == null) return null;

        return getFitBitmap(bitmap, reqWidth, reqHeight);
    }

    /**
     * Loads a content-URI image through getBitmap and returns a mutable ARGB_8888 copy. The scale
     * is the same ratio getFitBitmap computes, e.g. 2000x1000 against 500x500 gives 4, and it is
     * applied to a Canvas over the copy, which is then shrunk by it to 500x250. Any failure,
     * including an unreadable URI, yields null.
     */
    public static Bitmap loadBitmapFromFile(Context context, String uriStr, float reqWidth, float reqHeight) {
        Bitmap bitmap;
        try {
            Uri uri = Uri.parse(uriStr);
            log("loadBitmapFromFile: " + uri);
            bitmap = getBitmap(context.getContentResolver(), uri);
            final float rawWidth = bitmap.getWidth();
            final float rawHeight = bitmap.getHeight();
            float scale = 1;
            if (rawWidth > reqWidth || rawHeight > reqHeight)
                scale = Math.max(rawWidth / reqWidth, rawHeight / reqHeight);
            // The copy is needed because a Canvas can only be built on a mutable bitmap, and the
            // decoded one may be immutable.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            canvas.save();
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(rawWidth / scale), Math.round(rawHeight / scale), true);
        } catch (FileNotFoundException e) {
            log("FileNotFoundException: " + e.getMessage());
            return null;
        } catch (IOException e) {
            log("IOException: " + e.getMessage());
            return null;
        } catch (Exception e) {
            log("Exception: " + SLog.getStackTrace(e));
            return null;
        }
        log("loadBitmapFromFile: bitmap " + bitmap);
        return bitmap;
    }

    /**
     * Returns a small preview for a content URI. On Q and later it uses the resolver's
     * loadThumbnail at the requested size; earlier releases do a full decode via getBitmap that
     * ignores the size. A missing context or an empty string gives null, and any exception from
     * either path is swallowed, so the result stays null.
     */
    public static Bitmap loadPublicImage(Context context, String uriStr, int reqWidth, int reqHeight) {
        if (context == null || uriStr == null || uriStr.isEmpty()) return null;

        // Non-positive sizes fall back to 320 x 240, so loadThumbnail always receives a positive
        // Size.
        reqWidth = reqWidth > 0 ? reqWidth : 320;
        reqHeight = reqHeight > 0 ? reqHeight : 240;
        Bitmap bitmap = null;

        final ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return null;

        final Uri uri = Uri.parse(uriStr);
        if (uri == null) return null;
        try {
            if (SBuild.isQ()) {
                bitmap = resolver.loadThumbnail(uri, new Size(reqWidth, reqHeight), null);
            } else {
                bitmap = getBitmap(resolver, uri);
            }
        } catch (Exception e) {
            log("Exception: " + SLog.getStackTrace(e));
        }
        return bitmap;
    }

    /**
     * Copies the bytes behind a content URI to the absolute path target, creating the parent
     * folders first. Open failures and folder-creation failures map to RES_ACCESS_DENIED. Any
     * exception thrown later in the copy maps to RES_IO_ERROR.
     */
    public static int copyImage(Context context, String target, Uri uri) {
        if (context == null || target == null || target.isEmpty() || uri == null) return RES_WRONG_FILE_PATH;

        try {
            FileInputStream in;
            try {
                in = (FileInputStream) context.getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException e) {
                log("FileNotFoundException: " + e.getMessage());
                return RES_ACCESS_DENIED;
            }
            if (in == null) return RES_ACCESS_DENIED;

            // The parent folder is everything before the last separator, e.g. "/a/b/c.jpg" gives
            // "/a/b". With no separator, lastIndexOf is -1 and substring throws, which the outer
            // catch reports as RES_IO_ERROR.
            String targetFolder = target.substring(0, target.lastIndexOf(File.separatorChar));
            File folder = new File(targetFolder);
            if (!folder.exists() && !folder.mkdirs()) {
                in.close();
                return RES_ACCESS_DENIED;
            }

            File outFile = new File(target);
            FileOutputStream out = new FileOutputStream(outFile);
            byte[] buf = new byte[2048];
            int len;
            try {
                while ((len = in.read(buf)) >= 0) out.write(buf, 0, len);
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            log("Exception: " + SLog.getStackTrace(e));
            return RES_IO_ERROR;
        }
        return RES_OK;
    }

    /**
     * File-to-file form of the same copy. Both paths must be non-empty and the source must exist,
     * else the result is RES_WRONG_FILE_PATH.
     */
    public static int copyImage(String target, String src) {
        if (target == null || target.isEmpty()) return RES_WRONG_FILE_PATH;
        if (src == null || src.isEmpty()) return RES_WRONG_FILE_PATH;

        final File srcFile = new File(src);
        if (!srcFile.exists()) return RES_WRONG_FILE_PATH;

        try {
            String targetFolder = target.substring(0, target.lastIndexOf(File.separatorChar));
            File folder = new File(targetFolder);
            if (!folder.exists() && !folder.mkdirs()) return RES_ACCESS_DENIED;

            File dstFile = new File(target);
            FileInputStream in = new FileInputStream(srcFile);
            FileOutputStream out = new FileOutputStream(dstFile);
            byte[] buf = new byte[2048];
            int len;
            try {
                while ((len = in.read(buf)) >= 0) out.write(buf, 0, len);
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            log("Exception: " + SLog.getStackTrace(e));
            return RES_IO_ERROR;
        }
        return RES_OK;
    }

    /**
     * Copies srcFile into the app-specific external Pictures area under a fresh name built from
     * the current time. Returns the new absolute path, or null on any failure.
     */
    public static String copyPic(Context context, String srcFile) {
        if (srcFile == null || srcFile.isEmpty()) return null;
        File file = new File(srcFile);
        if (!file.exists()) return null;

        final File folder = context.getExternalFilesDir(PICTURES_DIR);
        if (folder == null) return null;
        if (!folder.exists() && !folder.mkdirs()) return null;

        File dstFile;
        try {
            int count = 0;
            // Try time-based names until one is free, giving up after 1000 retries.
            while (true) {
                // The name comes from System.currentTimeMillis, so retries within the same
                // millisecond produce the same name and simply loop again.
                String name = "Img" + System.currentTimeMillis();
                // A plain file in the folder above: getExternalFilesDir would make the name a
                // directory, so it would always exist.
                dstFile = new File(folder, name);
                if (!dstFile.exists()) {
                    FileInputStream in = new FileInputStream(file);
                    FileOutputStream out = new FileOutputStream(dstFile);
                    byte[] buf = new byte[2048];
                    int len;
                    try {
                        while ((len = in.read(buf)) >= 0) out.write(buf, 0, len);
                    } finally {
                        out.close();
                        in.close();
                    }
                    break;
                }
                if (count > 1000) return null;
                count++;
            }
        } catch (Exception e) {
            log("Exception: " + SLog.getStackTrace(e));
            return null;
        }

        String localPath = dstFile.getAbsolutePath();
        log("Path " + localPath);
        return localPath;
    }

    /**
     * Dispatches on the string form. A leading separator means a local file checked with
     * File.exists, with no context needed; otherwise the string is parsed as a URI and checked
     * through the MediaStore.
     */
    public static boolean imageExists(Context context, String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) return false;
        if (uriStr.indexOf(File.separatorChar) == 0) return new File(uriStr).exists();

        if (context == null) return false;
        Uri uri = Uri.parse(uriStr);

        return imageExists(context, uri);
    }

    /**
     * <p>Answers whether an image file exists or not by a given URI.</p>
     * <p>This method doesn't open the file to be checked whether it's an image.</p>
     *
     * @param uri the image URI.
     *
     * @return true if the image file does exist; otherwise return false.
     */
    public static boolean imageExists(Context context, Uri uri) {
        if (context == null || uri == null) return false;
        // Q and later check the scoped-storage columns only; older releases resolve the DATA path
        // and test the file itself.
        if (SBuild.isQ()) return _imageExists(context, uri);
        return _imageExistsLegacy(context, uri);
    }

    private static boolean _imageExists(Context context, Uri uri) {
        String uriString = uri.toString();
        String path = "";
        final String[] urlSplit = uriString.split(File.separatorChar + "");
        if (urlSplit.length > 0) {
            String id = urlSplit[urlSplit.length - 1];
            final String[] projection = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH };
            final String selection = MediaStore.Images.Media._ID + "=?";
            final String[] selectionArgs = new String[] { id };
            String sortOrder = null;
            Cursor cur = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                if (cur != null && cur.moveToFirst()) {
                    final int nameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    final int pathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
                    String fileName = cur.getString(nameIndex);
                    String filePath = cur.getString(pathIndex);
                    // RELATIVE_PATH may be null or empty. The separator default and the appended
                    // trailing separator keep path non-empty whenever a row was found, which is
                    // what the result relies on.
                    if (filePath == null || filePath.isEmpty()) filePath = File.separator;
                    else {
                        StringBuilder sb = new StringBuilder(filePath);
                        if (!filePath.endsWith(File.separator)) sb.append(File.separator);
                        filePath = sb.toString();
                    }
                    path = filePath + fileName;

                    log("filePath: " + path);
                }
            } finally {
                // The finally block closes the cursor even when getColumnIndexOrThrow throws; the
                // exception still propagates to the caller.
                if (cur != null) cur.close();
            }
        }

        log("filePath: " + path);
        return !path.isEmpty(); // Assume it exists if retrieve a valid file set.
    }

    /**
     * Same _ID lookup as _imageExists, but it reads the DATA column, an absolute file path, and
     * then checks that file on disk, so a row whose file is gone gives false.
     */
    private static boolean _imageExistsLegacy(Context context, Uri uri) {
        // Pre-Q lookup through the DATA column.
        String uriString = uri.toString();
        String path = "";
        final String[] urlSplit = uriString.split("/");
        if (urlSplit.length > 0) {
            String id = urlSplit[urlSplit.length - 1];
            final String[] projection = { MediaStore.Images.Media.DATA };
            final String selection = MediaStore.Images.Media._ID + "=?";
            final String[] selectionArgs = new String[] { id };
            String sortOrder = null;
            Cursor cur = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                if (cur != null && cur.moveToFirst()) {
                    int data_idx = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cur.getString(data_idx);
                    log("path: " + path);
                    log("filePath: " + path);
                }
            } finally {
                if (cur != null) cur.close();
            }
        }
        log("filePath: " + path);
        // DATA can be null for a row, so the null check comes before building a File.
        if (path != null && !path.isEmpty()) {
            log("filePath: " + path);
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Decodes the full image behind a URI: API 28 and later use ImageDecoder, and earlier releases
     * use MediaStore.Images.Media.getBitmap. Open and decode failures reach the caller as
     * IOException.
     */
    private static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        final Bitmap bitmap;
        if (SBuild.isPie()) {
            ImageDecoder.Source source = ImageDecoder.createSource(resolver, uri);
            bitmap = ImageDecoder.decodeBitmap(source);
        } else {
            bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
        }
        return bitmap;
    }

    /**
     * Local paths go to getLocalFileLastModified, which returns milliseconds since the epoch.
     * Content URIs read the DATE_MODIFIED column, which MediaStore stores in seconds. Zero means
     * empty input or no matching row.
     */
    public static long getFileLastModified(Context context, String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) return 0;
        if (uriStr.indexOf(File.separatorChar) == 0) return getLocalFileLastModified(uriStr);

        long lastModified = 0;
        final String[] urlSplit = uriStr.split(File.separatorChar + "");
        if (urlSplit.length > 0) {
            String id = urlSplit[urlSplit.length - 1];
            final String[] projection = { MediaStore.Images.Media.DATE_MODIFIED };
            final String selection = MediaStore.Images.Media._ID + "=?";
            final String[] selectionArgs = new String[] { id };
            String sortOrder = null;
            Cursor cur = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                if (cur != null && cur.moveToFirst()) {
                    int date_idx = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
                    lastModified = cur.getLong(date_idx);
                }
            } finally {
                if (cur != null) cur.close();
            }
        }
        return lastModified;
    }

    /**
     * Returns either height/width or width/height, or 0 when input is empty, no row is found or a
     * side is zero. For a URI it reads the WIDTH and HEIGHT columns, and the EXIF orientation
     * picks the order. Example: 4000 x 3000 with orientation 0 gives 3000/4000 = 0.75; with
     * orientation 90 it gives 4000/3000 ≈ 1.33.
     */
    public static float getBitmapAspectRatio(Context context, String uriStr) {
        if (uriStr == null || uriStr.isEmpty()) return 0;
        if (uriStr.indexOf(File.separatorChar) == 0) return getLocalBitmapAspectRatio(context, uriStr);

        float width = 0;
        float height = 0;
        final String[] urlSplit = uriStr.split(File.separatorChar + "");
        if (urlSplit.length > 0) {
            String id = urlSplit[urlSplit.length - 1];
            final String[] projection = { MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
            final String selection = MediaStore.Images.Media._ID + "=?";
            final String[] selectionArgs = new String[] { id };
            String sortOrder = null;
            Cursor cur = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                if (cur != null && cur.moveToFirst()) {
                    int width_idx = cur.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                    int height_idx = cur.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                    width = cur.getInt(width_idx);
                    height = cur.getInt(height_idx);
                    final int orientation = getImageOrientation(context, uriStr);
                    // The finally block still closes the cursor when this return leaves the try.
                    if (orientation <= 0 || orientation == 180) return width == 0 ? 0 : height / width; // Return Portrait ratio.
                    return height == 0 ? 0 : width / height; // Return Landscape ratio.
                }
            } finally {
                if (cur != null) cur.close();
            }
        }
        return 0; // Invalid input file or wrong parameter.
    }

    /**
     * Returns the path of a per-name directory under the app-specific external Pictures folder.
     * getExternalFilesDir creates that directory when needed and returns null when external
     * storage is unavailable.
     */
    public static String getPrivateImagePath(Context context, String appendName) {
        if (context == null || appendName == null || appendName.isEmpty()) return null;

        File folder = context.getExternalFilesDir(PICTURES_DIR + File.separatorChar + appendName);
        if (folder == null) return null;

        String localPath = folder.getPath();
        log("getPrivateImagePath path: " + localPath);
        return localPath;
    }

    /**
     * Builds the path fileName would have in the app's Pictures folder; the file itself need not
     * exist.
     */
    public static String getLocalDirImagePath(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) return null;

        File folder = context.getExternalFilesDir(PICTURES_DIR);
        if (folder == null) return null;

        return folder.getPath() + File.separatorChar + fileName;
    }

    public static boolean needStoragePermission(String target) {
        return target != null && target.indexOf(File.separatorChar) > 0;
    }

    /**
     * Accepts only absolute paths. A bounds-only decode reads outWidth and outHeight without
     * allocating pixels, and the same orientation rule as getBitmapAspectRatio chooses the ratio
     * order.
     */
    public static float getLocalBitmapAspectRatio(Context context, String path) {
        if (path == null || path.isEmpty() || path.indexOf(File.separatorChar) != 0) return 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float width = options.outWidth;
        float height = options.outHeight;
        final int orientation = getImageOrientation(context, path);
        if (orientation <= 0 || orientation == 180) return width == 0 ? 0 : height / width; // Return Portrait ratio.
        return height == 0 ? 0 : width / height; // Return Landscape ratio.
    }

    /**
     * File.lastModified gives milliseconds since the epoch, or 0 when the file does not exist.
     */
    public static long getLocalFileLastModified(String target) {
        if (target == null || target.isEmpty() || target.indexOf(File.separatorChar) != 0) return 0;
        try {
            File file = new File(target);
            return file.lastModified();
        } catch (Exception e) {
            log("Exception: " + SLog.getStackTrace(e));
            return 0;
        }
    }

    /**
     * Computes scale as the largest raw-to-requested ratio, e.g. 2000 x 1000 against 500 x 500
     * gives max(4, 2) = 4. It applies that scale to a Canvas on the bitmap, which must be mutable
     * or the Canvas constructor throws. A copy shrunk by that scale is returned, e.g. 500 x 250.
     */
    public static Bitmap getFitBitmap(Bitmap bitmap, float reqWidth, float reqHeight) {
        final float rawWidth = bitmap.getWidth();
        final float rawHeight = bitmap.getHeight();
        float scale = 1;
        if (rawWidth > reqWidth || rawHeight > reqHeight)
            scale = Math.max(rawWidth / reqWidth, rawHeight / reqHeight);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.save();
        return Bitmap.createScaledBitmap(bitmap, Math.round(rawWidth / scale), Math.round(rawHeight / scale), true);
    }

    /**
     * Returns the last path segment without its extension, e.g. "/a/b/photo.jpg" gives "photo".
     * The end > begin test keeps a leading dot, so "/a/.nomedia" returns ".nomedia". Null and
     * empty input are returned unchanged.
     */
    public static String getFileName(String path) {
        if (path == null || path.isEmpty()) return path;
        int begin = path.lastIndexOf(File.separatorChar) + 1;
        int end = path.lastIndexOf(".");
        if (end >= 0 && end > begin) return path.substring(begin, end);
        return path.substring(begin);
    }

    /**
     * Keeps the trailing separator, e.g. "/a/b/c.png" gives "/a/b/". With no separator,
     * lastIndexOf is -1, so the result is "".
     */
    public static String getFolderPath(String path) {
        if (path == null || path.isEmpty()) return "";
        return path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * Reads the EXIF orientation from an absolute path, or otherwise from a content-URI stream,
     * and maps the rotate tags to 90, 180 or 270. Every other value yields 0: mirrored
     * orientations, a missing tag, a null context or a read failure.
     */
    public static int getImageOrientation(Context context, String path) {
        ExifInterface exif = null;
        int degree = 0;

        if (path == null || path.isEmpty()) return degree;

        try {
            if (path.indexOf(File.separatorChar) == 0) {
                exif = new ExifInterface(path);
            } else {
                if (context == null) return degree;
                Uri uri = Uri.parse(path);
                if (uri == null) return degree;
                InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) return degree;
                exif = new ExifInterface(in);
                in.close();
            }
        } catch (IOException e) {
            log("IOException: " + e.getMessage());
        }

        if (exif != null) {
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (ori != -1) {
                switch (ori) {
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
            }
        }
        return degree;
    }

    /**
     * Saves under the default name prefix SHARE.
     */
    public static Uri savePublicImage(SActivityBase activity, Bitmap bitmap) {
        return savePublicImage(activity, "SHARE", bitmap);
    }

    /**
     * Publishes bitmap to the shared Pictures collection and returns its content URI. The result
     * is null without storage permission or on failure. Permission is refreshed from the activity
     * before the check.
     */
    public static Uri savePublicImage(SActivityBase activity, String name, Bitmap bitmap) {
        if (activity == null) return null;

        if (name == null || name.isEmpty()) name = "SHARE";
        Uri uri;
        SAppInfo.updateStoragePermission(activity);
        if (SAppInfo.hasStoragePermission()) {
            if (SBuild.isQ()) {
                // The display name is the prefix, then _IMG_ and a timestamp suffix from
                // SDateTime, e.g. SHARE_IMG_<suffix>.jpg. The image is written as JPEG at quality
                // 70.
                String fileName = name + "_IMG_" + SDateTime.getTimestampSuffix() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // IS_PENDING 1 hides the new entry from other apps while the bytes are written.
                // The update after closing the stream sets it to 0, which makes the image visible.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                final ContentResolver resolver = activity.getContentResolver();
                if (resolver == null) return null;

                FileOutputStream fos;
                try {
                    uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) return null;
                    fos = (FileOutputStream) resolver.openOutputStream(uri);
                    if (fos == null) return null;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                    fos.close();
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                } catch (FileNotFoundException e) {
                    log("FileNotFoundException: " + e.getMessage());
                    return null;
                } catch (IOException e) {
                    log("IOException: " + e.getMessage());
                    return null;
                }
            } else {
                // Before Q, insertImage writes the bitmap itself and returns the new URI string;
                // name is not used on this path.
                uri = _savePublicImage(activity, bitmap);
            }
            return uri;
        }
        return null;
    }

    private static Uri _savePublicImage(SActivityBase activity, Bitmap bitmap) {
        String uriString = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                bitmap, null, null);
        if (uriString == null) return null;
        return Uri.parse(uriString);
    }

    /**
     * Decodes the image at half size in each dimension, from an absolute path or a content URI,
     * then publishes it through the Bitmap overload. inSampleSize 2 turns 4000 x 3000 into 2000 x
     * 1500.
     */
    public static Uri savePublicImage(SActivityBase activity, String name, String path) {
        if (activity == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        Bitmap bmp = null;
        if (path.indexOf(File.separatorChar) == 0) {
            bmp = BitmapFactory.decodeFile(path, options);
        } else {
            ContentResolver resolver = activity.getContentResolver();
            if (resolver != null) {
                Uri uri = Uri.parse(path);
                if (uri != null) {
                    try (InputStream is = resolver.openInputStream(uri)) {
                        bmp = BitmapFactory.decodeStream(is, null, options);
                    } catch (FileNotFoundException e) {
                        log("FileNotFoundException: " + e.getMessage());
                        return null;
                    } catch (IOException e) {
                        // Only closing failed: the decoded picture is kept.
                        log("IOException: " + e.getMessage());
                    }
                }
            }
        }

        // A decode failure or a missing resolver leaves bmp null.
        if (bmp == null) return null;

        return savePublicImage(activity, name, bmp);
    }

    /**
     * Resolves a content URI to the DATA column of its first row; a null cursor or no row gives
     * "".
     */
    public static String getRealPathFromURI(Context context, Uri contentURI) {
        String result;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentURI, proj, null, null, null);
            if (cursor == null) {
                result = "";
            } else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) result = cursor.getString(column_index);
                else result = "";
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Discards every message, so the log calls throughout this class have no effect.
     */
    private static void log(String msg) {}
}

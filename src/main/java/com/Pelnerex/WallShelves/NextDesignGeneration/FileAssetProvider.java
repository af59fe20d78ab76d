/*
 * Serves files bundled in the app's assets through the content-provider interface. Each request
 * drops the URI path's leading slash and treats the rest as an asset name, opened through the
 * AssetManager captured in onCreate. query returns one row of name, MIME type and data, adding a
 * size column only when the asset opens with a nonzero length. getType and query report image/jpeg
 * whatever the asset is. The open calls return asset descriptors or throw FileNotFoundException,
 * while openFile and the write methods do nothing.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Content provider that serves files bundled in the APK assets.
 */
public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;

    /**
     * Fills a string resource with the URI, looked up through the application instance rather than
     * this provider's context.
     */
    private static String buildOpenErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        // Every later lookup uses this manager, and returning true tells the system the provider
        // loaded.
        this.assets = getContext().getAssets();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long length = 0;
        // Removing the first character strips the leading slash, so a path of /img/a.jpg names
        // asset img/a.jpg.
        final String fileName = uri.getPath().substring(1);
        if (fileName != null) {
            try {
                // openFd needs the asset stored uncompressed in the APK; a compressed or missing
                // asset throws and leaves length at 0.
                final AssetFileDescriptor assetDescriptor = this.assets.openFd(fileName);
                if (assetDescriptor != null) {
                    length = assetDescriptor.getLength();
                    try {
                        assetDescriptor.close();
                    } catch (IOException ex) {
                        // ignore
                    }
                }
            } catch (IOException ex) {
                // the asset could not be opened, so it is reported with a length of 0
            }
        }

        // first up we check - do we need to return file size at all
        final String[] columns;
        // A zero length, from an empty asset or one that failed to open, leaves out the SIZE
        // column instead of reporting 0.
        if (length == 0) {
            columns = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        } else {
            columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        }
        final MatrixCursor returnCursor = new MatrixCursor(columns);
        if (length == 0) {
            // The last path segment fills both the display name and the data column, so /img/a.jpg
            // gives a.jpg for each.
            returnCursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        } else {
            returnCursor.addRow(new Object[]{uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});
        }
        return returnCursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        final String fileName = uri.getPath().substring(1);
        if (fileName == null) {
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        } else {
            try {
                // The caller owns the returned descriptor and must close it.
                return this.assets.openFd(fileName);
            } catch (IOException ex) {
                throw new FileNotFoundException(buildOpenErrorMessage(uri));
            }
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // mimeTypeFilter and opts are ignored, so this behaves exactly like openAssetFile.
        final String fileName = uri.getPath().substring(1);
        if (fileName == null) {
            throw new FileNotFoundException(buildOpenErrorMessage(uri));
        } else {
            try {
                return this.assets.openFd(fileName);
            } catch (IOException ex) {
                throw new FileNotFoundException(buildOpenErrorMessage(uri));
            }
        }
    }

    /**
     * Returns null, so readers must go through the asset-descriptor methods above.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // not supported
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // not supported
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // not supported
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // not supported
        return 0;
    }
}

/*
 * Drives the content provider behind PREFIX through the application's ContentResolver; a URI is
 * the prefix followed by an asset path. The first test compares what query, getType and
 * openAssetFileDescriptor report against the asset's own bytes, read straight from AssetManager.
 * The second shows how a path with no asset behaves: it still answers a query but fails to open.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** What an app that receives a shared photo can do with its URI. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private static final String PREFIX = "content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/";
    private static final String PHOTO = "Gallery205907/gallery_991027_811309_205907/photo_2.jpg";

    /**
     * Copies the stream in 4 KB chunks until read returns -1 and then closes it, so both the asset
     * and the descriptor's stream are compared as whole byte arrays.
     */
    private static byte[] read(InputStream in) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void answersQueryAndOpensTheAssetsBytes() throws Exception {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final byte[] asset = read(RuntimeEnvironment.getApplication().getAssets().open(PHOTO));
        final Uri uri = Uri.parse(PREFIX + PHOTO);
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_2.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The reported size must equal the byte count read directly from the asset.
            assertEquals(asset.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex("mime_type")));
            // The _data column holds only the file name, as DISPLAY_NAME does, not the full asset
            // path.
            assertEquals("photo_2.jpg", cursor.getString(cursor.getColumnIndex("_data")));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertArrayEquals(asset, read(fd.createInputStream()));
        }
    }

    @Test
    public void unknownAssetHasNoSizeAndFailsToOpen() throws Exception {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final Uri uri = Uri.parse(PREFIX + "Gallery205907/missing.jpg");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // With no asset the cursor has no SIZE column at all, yet it still has a row naming
            // the file.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
            assertTrue(cursor.moveToFirst());
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex("_data")));
        }
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException ex) {
            // The message is the unable_to_open_file string formatted with the requested URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, uri), ex.getMessage());
        }
    }
}

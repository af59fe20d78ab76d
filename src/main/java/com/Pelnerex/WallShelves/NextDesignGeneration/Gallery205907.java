/*
 * Shows the packaged gallery photos as a grid of square thumbnails. A tap opens a content screen
 * for that photo's index, and a long press opens a menu to set the photo as wallpaper or to share
 * it. The wallpaper path checks the storage permission, copies the asset into the public Pictures
 * folder, and finds or adds its MediaStore row so an app chooser can receive a content URI. If the
 * chooser cannot start, or on older platforms, it streams the asset straight to WallpaperManager.
 * pendingPosition carries the tapped index across the permission round trip, and wallpaperPending
 * links each direct set to the receiver that confirms the change.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Grid screen that also acts as the click listener for its own adapter, so taps come back to
 * onItemClick with the adapter position.
 */
public class Gallery205907 extends AndromoActivity implements PhotoClickListener {
    /**
     * Static so the static nested view holder can read it when deciding whether to attach a
     * context menu and which entries to add.
     */
    private static boolean wallpaperEnabled;
    private static boolean shareEnabled = true;
    /**
     * A single helper shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @SuppressWarnings("WeakerAccess")
    int themeId = -1;

    @SuppressWarnings("FieldCanBeLocal")
    private int pendingPosition;

    private int lastSelectedIndex = -1;
    /**
     * Set true just before WallpaperManager.setStream and set back to false on failure; the
     * receiver shows a success toast only while it is true, then clears it.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    // Adapters and views
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;

    /**
     * itemSize is the side of a square thumbnail in pixels and spanCount the number of grid
     * columns; both are computed in onCreate from the display width.
     */
    private int itemSize = 0;
    private int spanCount = 0;
    /**
     * Only mode 1 gets a GridLayoutManager and the spacing decoration; any other value falls back
     * to a single linear column.
     */
    private int layoutMode = 1; // 0: Linear layout, 1: Grid layout

    // Permission request code
    private static final int GET_WALLPAPER = 2;

    /**
     * Binds one thumbnail per entry of the index file array. Positions it reports are the same
     * indexes later used for the full-size asset array.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ThumbnailLoader thumbnailLoader = null;


        private int thumbnailSize;

        private PhotoClickListener clickListener;

        Resources resources;

        /**
         * Names of the thumbnail files; entries are joined to the gallery asset folder in
         * onBindViewHolder.
         */
        int photoListResId = R.array.Gallery205907_photo_index_files;

        /**
         * Reads the file list once from resources here, so getItemCount and binding need no
         * further lookups.
         */
        public PhotoAdapter(Context context, int thumbSize, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            thumbnailLoader = ThumbnailLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoListResId);
            thumbnailSize = thumbSize;
            clickListener = listener;
        }

        // Photo Files
        String[] photoFiles;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The null checks make a holder whose layout lacks a thumbnail view bind to nothing
            // instead of failing.
            PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;
            if (photoHolder != null && photoHolder.thumbnail != null) {

                String photoSrc  = "Gallery205907/gallery_991027_811309_205907/" + photoFiles[position];
                ImageLoadCallback loadCallback = new ImageLoadCallback(photoHolder.thumbnail, photoSrc);

                // The tag holds the asset path while no drawable has been applied yet; when
                // loadDrawable returns a drawable at once, it is shown directly and the tag is
                // cleared.
                photoHolder.thumbnail.setTag(photoSrc);
                BitmapDrawable img = thumbnailLoader.loadDrawable(photoSrc, loadCallback);

                if (null != img) {
                    photoHolder.thumbnail.setImageDrawable(img);
                    photoHolder.thumbnail.setTag(null);
                }

            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each item is inflated from the shared grid entry layout; the holder then forces the
            // thumbnail to a thumbnailSize square.
            View gridItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(gridItem, thumbnailSize, clickListener);
        }

        /**
         * Forwards plain taps to the listener and builds the long-press menu, using the adapter
         * position as each menu item's id.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public PhotoViewHolder(View view, int thumbSize, PhotoClickListener listener) {
                super(view);
                clickListener = listener;
                view.setOnClickListener(this);
                // The context menu listener is attached only if at least one action is enabled, so
                // with both off a long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // A square of thumbSize pixels, so every cell in a row matches the column
                    // width set in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is
                // pending; the listener gets that value unchanged.
                if (clickListener != null) {
                    int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes the menu item id, and onContextItemSelected reads it back
                // with getItemId. A -1 id is passed to the superclass there.
                int position = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // Group 1 marks the wallpaper action and group 3 the share action;
                    // onContextItemSelected switches on these same numbers.
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Copy the photo at the requested index out of the assets into the public Pictures folder.
     *
     * @param position The position (index) of the desired photo.
     * @param forWallpaper Whether the copy is named as a wallpaper.
     * @return a file URI of the copy, or null if the photo has no asset path.
     */
    private Uri copyAssetToPictures(int position, boolean forWallpaper) {
        Uri assetUri;

        // An empty file entry gives an empty path; the method then skips the copy and returns
        // null.
        String assetPath = assetPath(position);
        if (assetPath != "") {
            assetUri = Uri.parse(assetPath);

            if (assetUri != null) {
                String assetPathSegment = assetUri.getLastPathSegment();
                // Takes the text from the last dot on, so "a.b.png" yields ".png"; with no dot the
                // extension is empty.
                String extension = (assetPathSegment == null || assetPathSegment.lastIndexOf(".") < 0) ? "" : assetPathSegment.substring(assetPathSegment.lastIndexOf("."));
                String basename;

                // A wallpaper copy is always named "wallpaper" with the asset's extension, or
                // ".jpg" when the path has no last segment.
                if (forWallpaper) {
                    if (assetPathSegment == null || "".equals(assetPathSegment)) {
                        basename = "wallpaper";
                        extension = ".jpg";
                    } else {
                        basename = "wallpaper";
                        extension = assetPathSegment.lastIndexOf(".") < 0 ? "" : assetPathSegment.substring(assetPathSegment.lastIndexOf("."));
                    }
                } else {
                    if (assetPathSegment == null || "".equals(assetPathSegment)) {
                        basename = "image";
                        extension = ".jpg";
                    } else {
                        basename = assetPathSegment;
                    }
                }

                File targetDir;
                // On API 8 and later the platform's public Pictures directory is used; before that
                // the folder is built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator+"Latest Wall Shelves Design");
                } else {
                    String pathPrefix = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator;
                    targetDir = new File(pathPrefix+"Latest Wall Shelves Design");
                }
                // mkdirs creates any missing parent folders before the file is written.
                if (!targetDir.exists()) { targetDir.mkdirs(); }

                String outputPath = targetDir.getAbsolutePath();
                if (outputPath != null) {
                    // Picks a file name that does not yet exist, so earlier copies are kept and
                    // not overwritten.
                    outputPath = uniqueFileUri(outputPath, basename, extension);
                }
                Uri fileUri = (outputPath != null) ? Uri.parse(outputPath) : null;
                File destFile = (fileUri != null) ? new File(fileUri.getPath()) : null;

                if (destFile != null) {
                    try {
                        // The asset is opened through a file descriptor, and copyStream closes
                        // both streams when it finishes.
                        copyStream(getResources().getAssets().openFd(assetPath), destFile);
                        // Asks the media scanner to index the new file so it shows up in photo
                        // apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Deleting the partial file keeps a failed copy from looking like a usable
                        // image to later exists() checks.
                        destFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

                // Returned even when the copy threw; the partial file was then deleted, so the
                // exists() check in setAsWallpaper finds no file and starts no chooser.
                return fileUri;
            }
        }

        return null;
    }

    private static String uniqueFileUri(String dirPath, String basename, String extension) {
        int uniqueifier = 0;
        String filename = basename + extension;
        File fileref = new File(dirPath, filename);
        while (fileref.exists()) {
            ++uniqueifier;
            filename = basename + Integer.toString(uniqueifier) + extension;
            fileref = new File(dirPath, filename);
        }

        return "file://" + dirPath + File.separator + filename;
    }

    /**
     * Copies the whole asset in 8192-byte chunks into the destination file. Read and write errors
     * are printed, then rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor descriptor, File destination) throws IOException {
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        try {
            inStream = new BufferedInputStream(descriptor.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(destination));
            // read returns -1 only at end of stream; each write passes the exact length read, so a
            // short final chunk is not padded.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The input is closed before the output; closing the buffered output stream flushes
            // its last bytes to the file.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Get the asset path for the photo at the requested index.
     *
     * @param position The position (index) of the desired photo.
     * @return the asset path, or the empty string if no file is listed.
     */
    private String assetPath(int position) {
        // Reads the full-size file array, which is separate from the adapter's thumbnail array.
        // Positions from the grid index both arrays, so their entries must line up one to one.
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery205907_photo_files);
        // An empty entry means no file for that position and yields "", which every caller checks
        // before using the path.
        if (!"".equals(photoFiles[position])) {
            return "Gallery205907/gallery_991027_811309_205907/" + photoFiles[position];
        } else {
            return "";
        }
    }

    /**
     * Use the asset path assigned to the photo at the requested index to set that photo as the wallpaper.
     *
     * @param position The position (index) of the desired asset.
     */
    private void setAsWallpaper(int position) {
        // Each branch ends in one of two routes: a chooser over a MediaStore content URI, or a
        // direct WallpaperManager.setStream from the asset.
        if (wallpaperEnabled) {
            // On API 8 and lower without chooser support, set the photo as wallpaper directly;
            // otherwise offer the copied photo through a chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
                if (wallpaperEnabled) {
                    // The path is computed here as well as inside copyAssetToPictures, so that an
                    // empty entry stops the flow before any copy is made.
                    String assetPath = assetPath(position);
                    if (assetPath != "") {
                        // Copy the asset out to the pictures folder and get its URI.
                        Uri copiedFileUri = copyAssetToPictures(position, wallpaperEnabled);
                        // Also get an absolute path for it.
                        File copiedFile = new File(copiedFileUri.getPath());
                        String copiedFilePath = copiedFile.getAbsolutePath();

                        // Use the absolute path to create a content URI for it.
                        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                                new String[]{copiedFilePath}, null);
                        // The cursor looks up an existing MediaStore row whose DATA column equals
                        // the copied file's absolute path.
                        Uri contentUri = null;
                        // If a row exists its _ID is appended to the external images URI.
                        // Otherwise a row is inserted, but only when the copy really exists on
                        // disk.
                        if (c != null && c.moveToFirst()) {
                            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else if (copiedFile.exists()) {
                            // Only the file path is stored; the media provider fills in the other
                            // columns itself.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, copiedFilePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values);
                        }
                        if (c != null) {
                            c.close();
                        }

                        // With no content URI (no row and no file) nothing is started and the user
                        // gets no message.
                        if (contentUri != null) {

                            // Let the user pick an app to use the photo with, e.g. as wallpaper.
                            Intent chooser = new Intent(Intent.ACTION_ATTACH_DATA);
                            chooser.setDataAndType(contentUri, "image/*");
                            chooser.putExtra("mimeType", "image/*");
                            // Read and write grants let the receiving app open the image through
                            // the content URI without its own storage permission.
                            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            chooser = Intent.createChooser(chooser,
                                    getString(R.string.set_as_chooser_title));
                            // Added to the chooser intent itself, after createChooser has wrapped
                            // the original intent.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            // ActivityNotFoundException means nothing could handle the chooser;
                            // the fallback helper is tried first, then a direct set from the
                            // asset.
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e)   // Fall back to set wallpaper
                            {
                                if (WallpaperHelper.hasFallback())
                                {
                                    WallpaperHelper.showFallback(this);
                                }
                                else
                                {
                                    try {
                                        // Another check of the same path value already tested
                                        // above.
                                        if (assetPath != "") {
                                            // Flip this boolean to fire off a Toast letting the user know if it worked.
                                            wallpaperPending = true;

                                            // Instantiate a stream on the asset's path and use it to
                                            // set the wallpaper.
                                            try (InputStream is = getResources().getAssets().open(assetPath)) {
                                                // The fallback streams straight from the packaged
                                                // asset rather than from the copy.
                                                WallpaperManager.getInstance(this).setStream(is);
                                            }

                                            getActivityTitleForAnalytics();
                                        }
                                    } catch (IOException e2) {
                                        // Since we failed, set the boolean back to false.
                                        wallpaperPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e3) {

                                    }
                                }
                            }

                        }
                    }
                }
            }
            else {
                    try {
                        String assetPath = assetPath(position);
                        // Before API 9 without a chooser preference, the asset is set directly,
                        // and the change broadcast later reports success.
                        if (assetPath != "") {
                            // Flip this boolean to fire off a Toast letting the user know if it worked.
                            wallpaperPending = true;

                            // Instantiate a stream on the asset's path and use it to
                            // set the wallpaper.
                            try (InputStream is = getResources().getAssets().open(assetPath)) {
                                WallpaperManager.getInstance(this).setStream(is);
                            }

                            getActivityTitleForAnalytics();
                        }
                    } catch (IOException e) {
                        // Since we failed, set the boolean back to false.
                        wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    /**
     * Returns the activity title; within this class the calls to it discard the result.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205907_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported for this screen.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Return the list of parents for Up Navigation
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // A Photo Index activity is never a detail activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Check if there is a parent activity
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // The item id is the adapter position set in onCreateContextMenu. -1 means the position
        // was unknown, so the superclass handles the item.
        int position = item.getItemId();
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            // Groups 1 and 3 match the wallpaper and share entries built in the view holder. Group
            // 2 is consumed with no action, and unknown groups go to the superclass.
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        handleWallpaper(position);
                    }
                    result = true;
                    break;
                }
                case 2: {
                    result = true;
                    break;
                }
                case 3: {
                    if (shareEnabled) {
                        handleShare(position);
                    }
                    result = true;
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register a receiver to receive updates on wallpaper changes.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver catches every wallpaper change. Only changes made while wallpaperPending is
        // true produce a toast.
        registerReceiver(wallpaperReceiver, intentFilter);

        // -1 means no theme chosen yet, so the resolver runs only on the first create of this
        // instance.
        if (themeId == -1) {
            themeId = ThemeResolver.getThemeId(this);
        }

        setToolbarTitle(R.string.Gallery205907_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {
            // Find the device's usable display size so we can scale the photos.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // For example, a 1000x700 display gives itemSize = min(333, 233) = 233 and spanCount =
            // 1000/233 = 4. Since 4 < 4.29 the count becomes 5, and itemSize becomes 1000/5 = 200.
            Display d = wm.getDefaultDisplay();
            int width = d.getWidth();
            int height = d.getHeight();
            itemSize = Math.min(width / 3, height / 3);
            // Integer division floors the count; the double comparison below detects a remainder
            // and adds one more column.
            spanCount = d.getWidth() / itemSize;
            double maxSpanCount = (double) d.getWidth() / (double) itemSize;
            // With 1080x1920, itemSize is 360 and 1080/360 is exactly 3.0, so no column is added
            // and itemSize stays 360.
            if (spanCount < maxSpanCount) {
                spanCount += 1;
            }
            // Recomputing from the final span count makes the columns fill the whole width with no
            // leftover strip.
            itemSize = d.getWidth() / spanCount;

            recyclerView.setHasFixedSize(true);

            //
            // Specify a layout manager for the recycler view.
            //
            switch (layoutMode){
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // The span count must match the itemSize passed to the adapter, otherwise the
                    // squares would not fill the row.
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            //
            // Set the adapter on the recycler view.
            //
            adapter = new PhotoAdapter(this, itemSize, this);
            // The spacing decoration, with a value of 4.0f, is added only for the grid layout.
            if (layoutMode == 1){
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(adapter);
        }

        // The ad layout is looked up by id and passed to the loader; onDelayedAdLoad repeats the
        // same load later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads into the same ad container as onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; it is called after super.onDestroy.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("all")
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onItemClick(int position) {
        // Use reflection to gain access to the content activity class
        Class<?> contentClass;

        try {
            // The content activity is loaded by name, so a class that cannot be found makes the
            // tap do nothing instead of failing.
            contentClass = Class.forName("com.Pelnerex.WallShelves.NextDesignGeneration.Gallery205907_Content");

            // CLEAR_TOP returns to an existing content activity if one is already on the stack.
            Intent i = new Intent(this, contentClass);

            // Clear any activities above an existing instance of the content activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Specify the index that was tapped so that the content activity has something to work off of
            // when it launches.
            i.putExtra("index_position", position);

            // The started activity reads the tapped index from the "index_position" extra.
            ActivityNavigator.start(this, i);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GET_WALLPAPER: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPosition was stored in handleWallpaper before the request. Both
                    // request routes use the value GET_WALLPAPER, so both end up here. An empty
                    // grantResults means the request was interrupted and is treated as denied.
                    setAsWallpaper(pendingPosition);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Holds the request code used for the re-request after the rationale dialog; handleWallpaper
     * always sets it to GET_WALLPAPER.
     */
    @SuppressWarnings("WeakerAccess")
    int permissionRequestCode;

    // Handler for the Wallpaper action on a context menu
    private void handleWallpaper(int position) {
        if (wallpaperEnabled) {
            // Both values are saved before any permission prompt, so onRequestPermissionsResult
            // can resume with the same photo once permission is granted.
            permissionRequestCode = GET_WALLPAPER;
            pendingPosition = position;

            // Write access to external storage is needed because setAsWallpaper copies the asset
            // into the public Pictures folder.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The rationale dialog is shown only when the platform says the user has denied
                // before; otherwise the request goes straight out.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    String message = getString(R.string.file_save_permission_request);
                    // Only the positive button re-issues the request. Cancel falls through the
                    // switch and leaves the wallpaper action dropped.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Re-issue the permission request once the user accepts the explanation.
                                    ActivityCompat.requestPermissions(Gallery205907.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        }
                    };

                    // Built on the support library dialog with the permission explanation as its
                    // message and OK and Cancel buttons.
                    new android.support.v7.app.AlertDialog.Builder(Gallery205907.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            GET_WALLPAPER);
                }
            } else {
                // Permission already held, so no round trip is needed and the saved position is
                // used at once.
                setAsWallpaper(pendingPosition);
            }
        }
    }

    // Handler for the Share action on a context menu

    private void handleShare(int position) {
        Intent intent = null;

        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            // Always declared as JPEG whatever the asset's extension.
            intent.setType("image/jpeg");
            String assetFile = assetPath(position);

            if (assetFile != "") {
                // The stream extra is a content URI made of the provider authority followed by the
                // asset path, so the receiving app reads the file through that provider.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                        "content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + assetFile));
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            } else {
                // With no file listed for the position there is nothing to share, so no chooser is
                // shown.
                intent = null;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Inner class so it can read and clear the activity's wallpaperPending flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes made by other apps, or by the chooser route, which never sets the flag,
            // arrive while it is false and show nothing.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Cleared after one toast, so a later unrelated wallpaper change does not repeat
                // it.
                wallpaperPending = false;
            }
        }
    }

}

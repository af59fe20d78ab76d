/*
 * Shows bundled photo assets as a grid of thumbnails. Tapping a thumbnail opens a detail screen,
 * and a long-press context menu offers share and set-as-wallpaper actions. onCreate sizes square
 * thumbnails from the display and hands them to PhotoAdapter, whose view holders report taps back
 * through onItemClick and build the context menu with the adapter position as each item ID.
 * onContextItemSelected turns that ID back into an asset path: sharing points a content URI at the
 * asset, while wallpaper first asks for storage permission, then copies the asset to the public
 * Pictures folder and offers it through a Set As chooser or WallpaperManager. The wallpaperPending
 * flag links that last step to WallpaperReceiver, which confirms the resulting change broadcast
 * with a toast.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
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
import java.io.OutputStream;

/**
 * Acts as the PhotoClickListener for its own adapter, so taps on any thumbnail arrive at
 * onItemClick with the adapter position.
 */
public class Gallery205903 extends AndromoActivity implements PhotoClickListener {

    /**
     * Static so the nested static PhotoViewHolder can read it; it gates the wallpaper menu entry,
     * the group 1 handler and setAsWallpaper itself.
     */
    private static boolean wallpaperEnabled;
    /**
     * Also read by PhotoViewHolder; together with wallpaperEnabled it decides whether a long press
     * registers a context menu at all.
     */
    private static boolean shareEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    PhotoAdapter adapter;
    int themeId = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Request code passed to requestPermissions; set to 2 before a wallpaper request, which is the
     * case onRequestPermissionsResult matches.
     */
    int permissionRequestCode;
    /**
     * Position remembered while a storage permission request is outstanding, so the grant callback
     * can finish the same wallpaper action.
     */
    private int pendingPosition;
    private int selectedIndex = -1;
    /**
     * Set just before WallpaperManager.setStream and cleared on failure or once WallpaperReceiver
     * reports the change, so only wallpaper changes started here produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
     * unregistering a receiver that was never registered throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Thumbnail edge length in pixels and grid column count, both computed in onCreate from the
     * display size.
     */
    private int thumbSize = 0;
    private int columnCount = 0;
    /**
     * 0 selects a single-column list, 1 a grid with spacing; any other value falls back to the
     * list.
     */
    private int layoutMode = 1;
    /**
     * Copies the asset at position into a shared Pictures subfolder and returns its file URI, or
     * null when the entry is empty or no path can be built. With forWallpaper the file is named
     * wallpaper plus the source extension, so shelf_01.png becomes wallpaper.png, or
     * wallpaper1.png if that name is taken. A copy failure deletes the partial file and shows a
     * toast, but the URI is still returned.
     */
    private Uri exportToStorage(int position, boolean forWallpaper) {
        String assetPath = getAssetPath(position);
        Uri photoExportUri = null;
        File photoExportFile = null;
        // An empty path means no photo at this position, and nothing is exported.
        if (assetPath != "") {
            Uri photoUri = Uri.parse(assetPath);
            if (photoUri != null) {
                String lastSegment = photoUri.getLastPathSegment();
                // The extension includes its dot and is taken from the last dot of the final path
                // segment; it is empty when the segment has no dot.
                String ext = (lastSegment == null || lastSegment.lastIndexOf(".") < 0) ? "" : lastSegment.substring(lastSegment.lastIndexOf("."));
                String fileName = lastSegment;
                if (forWallpaper) {
                    // A missing or empty segment gets a default base name and a .jpg extension.
                    if (lastSegment == null || "".equals(lastSegment)) {
                        fileName = "wallpaper";
                        ext = ".jpg";
                    } else {
                        ext = lastSegment.lastIndexOf(".") < 0 ? "" : lastSegment.substring(lastSegment.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        fileName = "image";
                        ext = ".jpg";
                    }
                }
                File dir;
                // FROYO added getExternalStoragePublicDirectory; older releases build the same
                // Pictures path by hand from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Latest Wall Shelves Design");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" + File.separator + "Latest Wall Shelves Design");
                }
                // If the folder cannot be created, the copy below fails with an IOException and is
                // handled in the catch block.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String absDirPath = dir.getAbsolutePath();
                String photoExportFileUri = null;
                if (absDirPath != null) {
                    // uniqueFileUri picks a name that does not exist yet, so earlier exports are
                    // not overwritten.
                    photoExportFileUri = uniqueFileUri(absDirPath, fileName, ext);
                }
                if (photoExportFileUri != null) {
                    photoExportUri = Uri.parse(photoExportFileUri);
                    if (photoExportUri != null) {
                        // The file URI is turned back into a File for the copy.
                        photoExportFile = new File(photoExportUri.getPath());
                    }
                }
                if (photoExportFile != null) {
                    try {
                        AssetManager assets = getResources().getAssets();
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which is handled below like any copy
                        // failure.
                        AssetFileDescriptor assetDesc = assets.openFd(assetPath);
                        copyAsset(assetDesc, photoExportFile);
                        // Asks the media scanner to index the new file so MediaStore and gallery
                        // apps can find it; setAsWallpaper looks up that MediaStore entry by path.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoExportUri));
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                        photoExportFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        return photoExportUri;
    }

    private static String uniqueFileUri(String parentPath, String baseName, String ext) {
        int i = 0;
        String fileName = baseName + ext;
        File file = new File(parentPath, fileName);
        while (file.exists()) {
            i += 1;
            fileName = baseName + i + ext;
            file = new File(parentPath, fileName);
        }
        return "file://" + parentPath + File.separator + fileName;
    }

    /**
     * Streams the asset into destFile in 8 KB chunks, replacing any existing content; IOExceptions
     * are logged and rethrown so exportToStorage can delete the partial file.
     */
    private static void copyAsset(AssetFileDescriptor assetDesc, File destFile) throws java.io.IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(assetDesc.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            int i;
            // read returns -1 at end of stream; only the i bytes actually read are written from
            // the buffer.
            while ((i = in.read(buf)) != -1) {
                out.write(buf, 0, i);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output flushes its remaining bytes to the file, so a failure
            // here is rethrown like a copy error.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (java.io.IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
        }
    }

    /**
     * Return the relative path to the photo asset
     *
     * @param position The position in the photo array
     * @return The relative path to the photo asset
     */
    private String getAssetPath(int position) {
        // The position indexes this array directly and must lie within its bounds.
        String[] assetList = getResources().getStringArray(R.array.Gallery205903_photo_files);
        // Paths are relative to the assets root and use the same folder prefix as PhotoAdapter's
        // thumbnails.
        String path = "Gallery205903/gallery_991027_811309_205903/" + assetList[position];

        // An empty array entry yields an empty string instead of the bare folder path.
        return (!"".equals(assetList[position])) ? path : "";
    }

    /**
     * Set a photo asset as wallpaper
     *
     * @param position The position in the photo array
     */
    private void setAsWallpaper(int position) {
        // There are two routes. From GINGERBREAD on, or when WallpaperHelper prefers it, the image
        // is exported and offered to other apps through an ATTACH_DATA chooser; otherwise the
        // asset stream is handed straight to WallpaperManager.
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
                // Use the "Set As" capable chooser
                if (wallpaperEnabled) {
                    String path = getAssetPath(position);
                    if (path != "") {
                        // The export puts the image in shared storage, where the chosen app can
                        // reach it through MediaStore; the copy is named wallpaper with the source
                        // extension.
                        Uri fileUri = exportToStorage(position, wallpaperEnabled);
                        File file = new File(fileUri.getPath());
                        String absolutePath = file.getAbsolutePath();
                        // Looks up an existing MediaStore row whose DATA column equals the
                        // exported file's absolute path, which yields a content URI that can be
                        // granted to other apps.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID},
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{absolutePath}, null);
                        Uri targetUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            int id = cursor.getInt(columnIndex);
                            targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);
                            targetUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values);
                        }
                        // Closed after both branches, because the ID has already been read into
                        // targetUri.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (targetUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(targetUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets the chosen app open the image through the content URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                // If no app can handle the chooser, a fallback from
                                // WallpaperHelper is tried first, then a direct WallpaperManager
                                // call.
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // No activity can handle the chooser
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    // Fall back on the Use Wallpaper API
                                    try {
                                        if (path != "") {
                                            try {
                                                // Set before setStream so that WallpaperReceiver
                                                // recognises the change broadcast that follows as
                                                // coming from this action.
                                                wallpaperPending = true;
                                                // try-with-resources closes the asset stream once
                                                // setStream has consumed it.
                                                try (InputStream is = getResources().getAssets().open(path)) {
                                                    WallpaperManager manager = WallpaperManager.
                                                            getInstance(this);
                                                    manager.setStream(is);
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (java.io.IOException e2) {
                                                // Failed to set wallpaper
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e2) {
                                        // Failed to set wallpaper
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Fall back on the Use Wallpaper API
                String path = getAssetPath(position);
                if (path != "") {
                    try {
                        // Same direct route as the chooser fallback; the flag is reset on failure
                        // so that an unrelated later wallpaper change does not show the success
                        // toast.
                        wallpaperPending = true;
                        try (InputStream is = getResources().getAssets().open(path)) {
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            manager.setStream(is);
                        }
                        getActivityTitleForAnalytics();
                    } catch (java.io.IOException e) {
                        // Failed to set wallpaper
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205903_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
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
        // Menu item IDs are adapter positions set by PhotoViewHolder.onCreateContextMenu; -1 is
        // RecyclerView's NO_POSITION, returned when a holder is no longer bound.
        int position = item.getItemId();
        if (position == -1) {
            // No entry selected
            return super.onContextItemSelected(item);
        }
        // Group IDs choose the action: 1 is wallpaper and 3 is share, matching the groups the view
        // holder adds; 2 is accepted but does nothing.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // The same code that onRequestPermissionsResult switches on.
                    this.permissionRequestCode = 2;
                    // Set as wallpaper
                    pendingPosition = position;
                    // Without write access the export to shared storage would fail, so the
                    // position is kept in pendingPosition and the action resumes from
                    // onRequestPermissionsResult.
                    if (android.support.v4.content.ContextCompat.
                            checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                            != PackageManager.PERMISSION_GRANTED) {
                        // If the user denied before, a dialog explains the need first; only its OK
                        // button leads to the system request, and Cancel drops the action.
                        if (ActivityCompat.
                                shouldShowRequestPermissionRationale(
                                        this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener confirmListener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    ActivityCompat.requestPermissions(
                                                            Gallery205903.this,
                                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                            permissionRequestCode);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    };
                            new android.support.v7.app.AlertDialog.Builder(this).
                                    setMessage(message).
                                    setPositiveButton(android.R.string.ok, confirmListener).
                                    setNegativeButton(android.R.string.cancel, confirmListener).
                                    create().
                                    show();
                        } else {
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    permissionRequestCode);
                        }
                        // Consumes the menu event; the wallpaper is set later, if at all, from the
                        // permission callback.
                        return true;
                    }
                    // Permission is already held, so the action runs now.
                    setAsWallpaper(position);
                }
                break;

            case 2:
                // Set as live wallpaper
                break;

            case 3:
                Intent shareChooser = null;
                if (shareEnabled) {
                    // Share
                    // Build the share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    String path = getAssetPath(position);
                    if (path != "") {
                        // The content URI names the app's FileAssetProvider authority followed by
                        // the asset-relative path, so receiving apps read the image through that
                        // provider rather than from storage.
                        Uri pathUri =
                                Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + path);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, pathUri);
                        shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    }
                    // Check if the share intent was created
                    if (shareChooser != null) {
                        startActivity(shareChooser);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Start the layout process
        super.onCreate(savedInstanceState);
        // Registered before any wallpaper action can run, so the change broadcast after setStream
        // reaches WallpaperReceiver.
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        // -1 marks the theme id as not yet resolved, so it is only resolved once per instance.
        if (themeId == -1) {
            // Resolve the activity's theme resource id
            themeId = ThemeResolver.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery205903_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Starts from a third of the shorter screen side, counts how many such cells fit
            // across, then shares the width evenly among them.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            thumbSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
            columnCount = display.getWidth() / thumbSize;
            // Integer division truncates, so comparing with the exact quotient adds a column
            // whenever a remainder was dropped.
            if (columnCount < (double) display.getWidth() / thumbSize) {
                ++columnCount;
            }
            // For example, 1000x1600 gives min(333, 533) = 333, then 1000 / 333 = 3 columns; 3 <
            // 3.003 adds a fourth, and thumbSize becomes 1000 / 4 = 250. On 1080x1920 the division
            // is exact, giving 3 columns of 360.
            thumbSize = display.getWidth() / columnCount;
            // Declares that adapter changes do not alter the RecyclerView's own size, so it can
            // skip a full layout pass on such changes.
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);
            // The activity passes itself as the click listener, plus the thumbnail size that each
            // view holder applies to its image.
            adapter = new PhotoAdapter(this, thumbSize, this);
            if (layoutMode == 1) {
                // 4.0F is the spacing handed to the decoration; only grid mode adds it.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        // The same ad container is filled again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    // Open the detail view for the clicked photo
    @Override
    public final void onItemClick(int position) {
        try {
            // The detail activity is looked up by class name, and the index_position extra carries
            // the adapter position. CLEAR_TOP removes any activities above an existing instance of
            // it in the task.
            Intent contentActivityIntent = new Intent(this,
                    Class.forName(
                            "com.Pelnerex.WallShelves.NextDesignGeneration.Gallery205903_Content"));
            contentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentActivityIntent.putExtra("index_position", position);
            ActivityNavigator.start(this, contentActivityIntent);
        } catch (java.lang.ClassNotFoundException e) {
            // Should never reach here
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    // Respond to permission request callback
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the wallpaper storage request from onContextItemSelected. An empty result
            // array means the request was interrupted; in that case, or on a denial, the action is
            // dropped without a message.
            case 2:
                // Can the permission request be used?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingPosition);
                }
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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

    // Declare the content view
    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler and R.id.contentAdLayout in this layout.
        setContentView(R.layout.photo_index_main);
    }

    // The PhotoAdapter implementation
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        private final LayoutInflater inflater;
        String[] files;
        private int thumbSize;
        private PhotoClickListener clickListener;
        private ThumbnailLoader imageLoader = null;
        Resources resources;
        /**
         * Thumbnail file names. The same positions index R.array.Gallery205903_photo_files in the
         * activity, so both arrays must list the photos in matching order.
         */
        int fileListResId = R.array.Gallery205903_photo_index_files;

        public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ThumbnailLoader.getInstance(context);
            resources = context.getResources();
            // The list is read once at construction, so getItemCount is that array's length.
            files = resources.getStringArray(fileListResId);
            this.thumbSize = thumbSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return files.length;
        }

        @Override
        public final void onBindViewHolder(PhotoViewHolder holder, int position) {
            // Holders whose entry layout has no thumbnail view are left unbound.
            if (holder != null && holder.thumbnail != null) {
                String filePath = "Gallery205903/gallery_991027_811309_205903/" +
                        files[position];
                ImageLoadCallback callback = new ImageLoadCallback(holder.thumbnail, filePath);
                // The view is tagged with the path before loading. A drawable returned at once is
                // set directly and the tag cleared; otherwise the callback, built with the same
                // view and path, handles the result later.
                holder.thumbnail.setTag(filePath);
                BitmapDrawable d = imageLoader.loadDrawable(filePath, callback);
                if (d != null) {
                    holder.thumbnail.setImageDrawable(d);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.index_grid_entry, parent, false);
            // Each holder gets the thumbnail size and click listener so it can size and wire
            // itself.
            return new PhotoViewHolder(v, thumbSize, clickListener);
        }

        /**
         * Manage views through a ViewHolder
         */
        public static final class PhotoViewHolder
                extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);
                // A context menu listener is only attached when at least one action is on;
                // otherwise a long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Square thumbSize by thumbSize params, so each grid cell shows a square
                    // image.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // Reads the position at click time, so it stays correct after items move.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position becomes each item's ID and the group marks the action;
                // onContextItemSelected decodes both.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // Set as Wallpaper
                if (wallpaperEnabled) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                // Share
                if (shareEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }
    }

    // Give feedback on an attempted wallpaper application
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only a change preceded by setStream in this activity sets the flag, so other
            // wallpaper changes are ignored; clearing it limits the toast to once per action.
            if (wallpaperPending) {
                // Inform the user that the wallpaper has been successfully set
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}

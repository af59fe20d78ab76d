package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v7.app.AlertDialog;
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
 * Gallery screen that lists the bundled photos as thumbnails. Tapping opens the detail screen at
 * the same position. Long-pressing offers wallpaper and share actions.
 */
public class Gallery205902 extends AndromoActivity implements PhotoClickListener {

    /**
     * The thumbnail size is defined as a fraction of the smaller screen dimension.
     */
    private static final int THUMBNAIL_SCREEN_FRACTION = 3;

    /**
     * Whether the share option is offered.
     */
    private static boolean shareEnabled = true;


    private static NavigationHelper navigationHelper  = new NavigationHelper();


    /**
     * Whether the wallpaper option is offered.
     */
    private static boolean wallpaperEnabled;


    /**
     * Select the currently active layout between the grid and the list layout.
     */
    private int layoutType = THUMBNAIL_LAYOUT_GRID;

    private static final int THUMBNAIL_LAYOUT_GRID = 1;
    private static final int THUMBNAIL_LAYOUT_LIST = 0;


    int permissionRequestCode;

    /**
     * The current position number used when setting the wallpaper.
     */
    private int pendingPosition;

    /**
     * The view used to display the thumbnails.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;


    /**
     * The theme resource id this activity runs with.
     */
    int themeId = -1;

    GalleryAdapter adapter;

    private int savedIndex = -1;

    private boolean wallpaperSetPending = false;

    /**
     * Prepares a provided asset for use with the wallpaper manager and other intents.
     *
     * @param position The requested index.
     * @param correctName Whether the filename should be adjusted.
     * @return A file-scheme URI for the wallpaper file location.
     */
    private Uri prepareWallpaperUri(final int position, final boolean correctName) {
        String assetPath = getAssetPath(position);
        if (assetPath == "") // no file to copy
            return null;

        Uri sourceUri = Uri.parse(assetPath);
        if (sourceUri == null)
            return null;

        String fileName = sourceUri.getLastPathSegment();
        String fileExtension = (fileName == null || fileName.lastIndexOf(".") < 0) ? "" : fileName.substring(fileName.lastIndexOf("."));

        // With correctName the asset's own name is replaced by "wallpaper" and only its extension
        // is kept. Repeated copies then become wallpaper.jpg, wallpaper1.jpg and so on. Without it
        // the asset name is kept.
        if (correctName) {
            if (fileName == null || "".equals(fileName)) { // fallback if the asset path is invalid
                fileName = "wallpaper";
                fileExtension = ".jpg";
            } else {
                fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                fileName = "wallpaper";
            }
        } else {
            if (fileName == null || "".equals(fileName)) { // fallback if the asset path is invalid
                fileName = "image";
                fileExtension = ".jpg";
            }
        }
        File wallpaperDirectory;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            // Copies go to a named folder in the shared Pictures directory, so they stay visible
            // to the media store and other apps.
            wallpaperDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Latest Wall Shelves Design");
        }else{
            wallpaperDirectory = new File(Environment.getExternalStorageDirectory()+File.separator+"Pictures"+File.separator+"Latest Wall Shelves Design");
        }

        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }

        String targetDirectory = wallpaperDirectory.getAbsolutePath();

        String filePath = null;
        if (targetDirectory != null) {

            filePath = uniqueFileUri(targetDirectory, fileName, fileExtension);
        }

        Uri createdUri = null;
        File wallpaperPath = null;
        if (filePath != null) {
            createdUri = Uri.parse(filePath);
            if (createdUri != null) {
                wallpaperPath = new File(createdUri.getPath());
            }
        }

        if (wallpaperPath != null) {
            try {
                copyAssetToFile(getResources().getAssets().openFd(assetPath), wallpaperPath);
                // The scan request is sent only after a complete copy, so the media store indexes
                // the new picture. On an IOException the URI is still returned, and the caller
                // must check that the file exists.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, createdUri));
            } catch (IOException e) {
                // Failed to write the file.
                e.printStackTrace();
                wallpaperPath.delete();
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }

        }

        return createdUri;
    }


    /**
     * Creates a unique file URI in the provided directory with the base file name and file extension.
     *
     * @param parentPath The location in which the file may be created.
     * @param fileBaseName The base name for the file.
     * @param fileExtension The file extension.
     * @return A unique filePath URI for the file.
     */
    private static String uniqueFileUri(final String parentPath, final String fileBaseName, final String fileExtension) {
        int currentIndex = 0;

        // Prepare the base file object.
        String fileName = fileBaseName + fileExtension;
        File file = new File(parentPath, fileName);
        // Loop through incrementing id until a valid files can be created.
        while (file.exists()) {
            // Next index.
            currentIndex++;
            // Try again.
            fileName = fileBaseName + currentIndex + fileExtension;
            file = new File(parentPath, fileName);
        }
        // The object passed the exists test so it must be unique.
        return "file://" + parentPath + File.separator + fileName;
    }


    /**
     * Copies the contents of an asset AssetFileDescriptor and to an existing File destination. Throws an IOException if this
     * fails.
     *
     * @param assetFileDescriptor The AssetFileDescriptor to copy the file from.
     * @param file The File object that has already been created in the desired location.
     * @throws IOException An IOException that may have occurred during the copying or the file.
     */
    private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File file)
            throws IOException {
        int read;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Copies in 8 KB chunks, writing only the bytes actually read, so the last partial
            // chunk is not padded.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Logged and rethrown so the caller skips the media scan.
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output also flushes it, so an error here can leave the file
            // short. It is rethrown like a copy error.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Gets the image file path for a given gallery position item index.
     *
     * @param position The desired item index.
     * @return A file path to the requested image file.
     */
    private String getAssetPath(int position) {
        // Positions index the array directly, so they must lie within it. An empty entry yields an
        // empty path, which callers treat as nothing to copy.
        String[] pictures = getResources().getStringArray(R.array.Gallery205902_photo_files);
        if (!"".equals(pictures[position])) {
            String directory = "Gallery205902/gallery_991027_811309_205902/";
            return directory + pictures[position];
        }
        return "";

    }


    /**
     * Receiver that is triggered when the wallpaper change is completed. Used to display a simple confirmation message to
     * the user.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();


    /**
     * The system broadcasts every wallpaper change, including ones made by other apps. A toast
     * appears only while wallpaperSetPending marks a change started here, and only once. The
     * chooser path never raises the flag, so a wallpaper set through another app shows no toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Display the result to the user.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Sets the provided image as the wallpaper.
     * On newer Android versions, the UI for setting the wallpaper is displayed to the user. On older versions the image is set as
     * the wallpaper immediately without any interaction from the user.
     *
     * @param position The requested index.
     */
    private void setWallpaper(int position) {
        if (!wallpaperEnabled)
            return;
        // Before Gingerbread the asset stream goes straight to WallpaperManager, unless the helper
        // demands the intent route. This path writes nothing to external storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
            String fileName = getAssetPath(position);
            if (fileName == "") // no file to copy
                return;
            try {
                // The flag is raised before setStream so the change broadcast that follows finds
                // it set. It is lowered again if the asset cannot be opened.
                wallpaperSetPending = true;
                try (InputStream source = getResources().getAssets().open(fileName)) {
                    WallpaperManager manager = WallpaperManager.getInstance(this);
                    manager.setStream(source);
                }
                getActivityTitleForAnalytics();
            } catch(IOException e)
            {
                wallpaperSetPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (!wallpaperEnabled)
            return;
        String fileName = getAssetPath(position);
        if (fileName == "") // no file to copy
            return;
        // wallpaperEnabled is always true here, having passed the check above, so the copy is
        // named wallpaper.<ext>.
        Uri uri = prepareWallpaperUri(position, wallpaperEnabled); // may return null
        File pictureFile = new File(uri.getPath());
        // MediaStore uses ID values instead of File paths.
        String picturePath = pictureFile.getAbsolutePath();

        ContentResolver resolver = getContentResolver();
        // Try to use existing entry in the media store.
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                MediaStore.MediaColumns._ID
        }, MediaStore.MediaColumns.DATA + "=? ", new String[] { picturePath }, null);
        Uri mediaUri;
        // Reuses an existing media store row for this exact path instead of inserting a duplicate.
        // The first matching row wins, and its ID is appended to the images URI.
        if (cursor != null && cursor.moveToFirst()) {
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        } else if (pictureFile.exists()) { // The file exists but is not in the media store, add to it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, picturePath);
            mediaUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else { // The copied image is missing, nothing to set.
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        if (cursor != null) {
            cursor.close();
        }

        if (mediaUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(mediaUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The grants travel with the content URI to whichever app the user picks, so that app
            // can open it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

            // NEW_TASK starts the chooser in its own task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
                startActivity(chooser);
            } catch (ActivityNotFoundException e)

            {
                // When no app handles ACTION_ATTACH_DATA, either the helper takes over or the
                // asset stream is set directly, as on the pre-Gingerbread path.
                if (WallpaperHelper.hasFallback()) {
                    // Let the helper handle devices without a matching activity.
                    WallpaperHelper.showFallback(this);
                }

                else {
                    // Fall back to setting the image directly.
                    try {
                        if (fileName == "") // no file to copy
                            return;
                        wallpaperSetPending = true;
                        try (InputStream source = getResources().getAssets().open(fileName)) {
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            manager.setStream(source);
                        }
                        getActivityTitleForAnalytics();
                    } catch(IOException e1)
                    {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }  catch(NullPointerException e1)
                    {
                    }
                }
            }
        }
    }

    /**
     * Initialization routine that registers the wallpaper receiver and prepares the thumbnail list.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in onSaveInstanceState(Bundle). Otherwise,
     *                           it is null.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity. The calls must stay paired, since unregisterReceiver throws for a receiver
        // that is not registered.
        registerWallpaperReceiver();
        // Resolved only when no theme id has been set yet (-1).
        if (themeId == -1) {
            themeId = ThemeResolver.getThemeId(this);
        }

        setToolbarTitle(R.string.Gallery205902_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The column count is derived from the screen width so that the thumbnails fill each row.
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The starting edge is a third of the smaller screen side, so it fits in either
            // orientation. Integer division drops the remainder.
            thumbnailSize = Math.min(display.getWidth() / THUMBNAIL_SCREEN_FRACTION,
                    display.getHeight() / THUMBNAIL_SCREEN_FRACTION);

            // Reverse calculation to honor the window size but keeping the thumbnail count
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the width is not an exact multiple of the size.
            // Portrait 1080x1920: size min(360, 640) = 360, and 1080/360 = 3.0 gives exactly 3
            // columns. Landscape 1920x1080: size 360, and 1920/360 = 5.33 gives 6 columns.
            if (columnCount < display.getWidth() / (double) thumbnailSize) {
                columnCount++;
            }
            // Recomputed from the final column count so the columns span the width. In landscape
            // 1920/6 = 320, so each thumbnail shrinks from 360 to 320. The division remainder, at
            // most columnCount - 1 pixels, stays unused.
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);

            // Any unknown layout type falls back to a single-column list.
            switch (layoutType) {
                case THUMBNAIL_LAYOUT_LIST: {
                    layoutManager = new LinearLayoutManager(this);
                }
                break;
                case THUMBNAIL_LAYOUT_GRID: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                }
                break;
                default:
                {
                    layoutManager = new LinearLayoutManager(this);
                }
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new GalleryAdapter(this, thumbnailSize,this);


            // Spacing is added only in grid mode.
            if (layoutType == THUMBNAIL_LAYOUT_GRID) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);


        }
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad);


    }


    /**
     * Unregisters the wallpaper receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterWallpaperReceiver();
    }


    /**
     * Initializes the options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return Returns true for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles options menu events.
     *
     * @param item The menu item that was selected. This value cannot be null.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Default behavior.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles context menu events.
     *
     * @param item The context menu item that was selected. This value cannot be null.
     * @return Return false to allow normal context menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID holds the adapter position and the group ID holds the action, as assigned in
        // onCreateContextMenu. -1 is RecyclerView.NO_POSITION, for a holder no longer bound, and
        // is left to the default handling.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // set as wallpaper
                if (wallpaperEnabled) {
                    // The position is kept in a field because, when permission must be asked
                    // first, the wallpaper is set later from onRequestPermissionsResult. Request
                    // code 2 is the one handled there.
                    permissionRequestCode = 2;
                    pendingPosition = index;
                    if (ContextCompat.checkSelfPermission(
                            this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // requesting for permission

                        if (ActivityCompat
                                .shouldShowRequestPermissionRationale(this,
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // The positive button was clicked.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Only the positive button leads to the system
                                            // request. Any other button drops the action, and
                                            // pendingPosition goes unused.
                                            ActivityCompat.requestPermissions(Gallery205902.this,
                                                    new String[] {
                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    },
                                                    permissionRequestCode);
                                            break;
                                        default:
                                            return;
                                    }
                                }
                            };

                            // Use the AppCompat alert dialog builder.
                            new AlertDialog.Builder(this).setMessage(message)
                                    .setPositiveButton(android.R.string.ok, okClickListener)
                                    .setNegativeButton(android.R.string.cancel, okClickListener).create().show();
                        } else {
                            // No need to show rationale, proceed with permission request.
                            ActivityCompat.requestPermissions(this, new String[] {
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 2);
                        }
                        // Consumed here; setWallpaper runs only once the grant arrives.
                        return true;
                    }
                    // Permission already granted, perform operation.
                    setWallpaper(pendingPosition);
                }

                return true;

            // Group 2 is consumed with no action; onCreateContextMenu never adds it.
            case 2:
                return true;

            case 3: // share
                if (shareEnabled) {
                    // Nothing is started when the asset path is empty.
                    Intent shareIntent = getPhotoShareIntent(index);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;
        }

        // Default behavior.
        return super.onContextItemSelected(item);

    }

    /**
     * Creates an intent to share the currently selected asset photograph.
     *
     * @param position The gallery index position of the requested asset.
     * @return A share intent that can be started, or null.
     */
    private Intent getPhotoShareIntent(final int position) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        String fileName = getAssetPath(position);
        if (fileName != "") {
            // The URI points at the app's own asset provider with the asset path appended. The
            // MIME type is always image/jpeg, whatever the file's extension.
            intent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + fileName));
            return Intent.createChooser(intent, getString(R.string.share_using));
        }

        // No asset image is available, so there is nothing to share.
        return null;
    }




    /**
     * Set up an intent filter to listen for wallpaper changes.
     */
    private void registerWallpaperReceiver() {
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);
    }

    /**
     * Remove the wallpaper receiver registration.
     */
    private void unregisterWallpaperReceiver() {
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Gallery205902_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate once the delayed load fires.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad);
    }

    @Override
    public void onItemClick(int position) {

        Class<?> content;
        try {
            // Looked up by name; if the class is absent, a tap does nothing.
            content = Class.forName("com.Pelnerex.WallShelves.NextDesignGeneration.Gallery205902_Content");

            Intent intent = new Intent(this, content);
            // CLEAR_TOP removes screens above an existing detail instance rather than stacking
            // another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("index_position", position);

            ActivityNavigator.start(this, intent);
        }
        catch(ClassNotFoundException e){}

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

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array means the request was cancelled, and then nothing is done.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pendingPosition);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Static, so it holds no reference to the activity. It reads the static wallpaperEnabled and
     * shareEnabled flags, which is why those flags cannot be instance fields.
     */
    public final static class GalleryAdapter extends RecyclerView.Adapter {



        /**
         * The {@link LayoutInflater} created from the context passed to the adapter.
         */
        private final LayoutInflater inflater;

        /**
         * Used to fetch asynchronously loaded thumbnail images.
         */
        private ThumbnailLoader imageLoader = null;
        int photoIndexArrayId = R.array.Gallery205902_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbnailSize; //thumbnail size (width=height)
        private PhotoClickListener clickListener;

        /**
         * Creates a new GalleryAdapter instance.
         *
         * @param context A context to use for the Adapter instance.
         */
        public GalleryAdapter(final Context context, int thumbnailSize, final PhotoClickListener click) {
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ThumbnailLoader.getInstance(context);
            this.resources = context.getResources();
            // Thumbnails come from the photo index array, while wallpaper and share use the photo
            // files array with the same position. Both arrays must list the same pictures in the
            // same order and at the same length.
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;

            this.clickListener = click;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(view,thumbnailSize,clickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailViewHolder thumbnailHolder = (ThumbnailViewHolder) holder;
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                String file = "Gallery205902/gallery_991027_811309_205902/" + photoFiles[position];
                ImageLoadCallback callback = new ImageLoadCallback(thumbnailHolder.thumbnail, file);
                // The tag names the file the view is waiting for. It is set before loading, so a
                // recycled view carries its newest request. A bitmap returned at once is shown
                // directly and the tag is cleared.
                thumbnailHolder.thumbnail.setTag(file);
                BitmapDrawable bitmap = imageLoader.loadDrawable(file, callback);
                if (bitmap != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(bitmap);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }

        }



        @Override
        public int getItemCount() {
            return photoFiles.length;
        }


        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener{


            ImageView thumbnail;
            private PhotoClickListener clickListener;

            public ThumbnailViewHolder(final View itemView,final int thumbnailSize, PhotoClickListener listener) {
                super(itemView);
                this.thumbnail = null;
                this.clickListener = listener;



                itemView.setOnClickListener(this);
                // The long-press menu is attached only when it would hold at least one entry.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

                // Set the LayoutParams of the ImageView so that it scales with the screen.
                if (thumbnail != null) {
                    // Square cells of thumbnailSize pixels, computed once in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }


            @Override
            public void onClick(View view) {
                if(clickListener!=null){
                    // This is RecyclerView.NO_POSITION (-1) while the holder is unbound, and it is
                    // passed on unchanged.
                    int position=getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                int currentPosition = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    // The group ID selects the action and the item ID carries the position;
                    // onContextItemSelected decodes both.
                    menu.add(1, currentPosition, 0,
                            R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, currentPosition, 0, R.string.photo_context_menu_share);
                }
            }


        }


    }
    /**
     * Set in onCreate from the display size. Both stay 0 when the layout has no recycler view.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
}

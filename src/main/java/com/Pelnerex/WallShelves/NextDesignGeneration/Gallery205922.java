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
import android.support.annotation.NonNull;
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
 * The Gallery205922 activity displays a grid of photos. Tapping on any of
 * the photos opens the detail activity starting at that photo.
 */
@SuppressWarnings({"RedundantSuppression", "ClassWithTooManyMethods"})
public class Gallery205922 extends AndromoActivity implements PhotoClickListener {
    private static final int WALLPAPER_REQUEST_CODE = 2;
    // Equal to WALLPAPER_REQUEST_CODE, so a permission request made with either code is handled by
    // the same case in onRequestPermissionsResult.
    private static final int EXTERNAL_STORAGE_PERMISSION = 2;
    private static boolean wallpaperEnabled;
    private static boolean shareEnabled = true;
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    PhotoAdapter adapter;
    int permissionRequestCode;
    private int selectedPosition;
    int themeId = -1;
    private int selectedIndex = -1;
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private int itemSize = 0; //size of one grid item
    private int spanCount = 0;  //number of columns/rows
    private int layoutType = 1; // use a grid layout

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    // Copies the photo asset at assetIndex to a new, uniquely named file under Pictures and
    // returns its file Uri, or null when the index has no photo.
    private Uri exportImageUri(int assetIndex, boolean wallpaperMode) {
        Uri assetUri = null;
        String assetName = getPhotoPath(assetIndex);
        if ("" != assetName) {
            assetUri = Uri.parse(assetName);
        } else {
            return null;
        }
        if (assetUri == null) {
            return null;
        }
        String baseName = assetUri.getLastPathSegment();
        String suffix = (baseName == null || baseName.lastIndexOf(".") < 0) ? "" : baseName.substring(baseName.lastIndexOf("."));
        if (wallpaperMode) {
            if (baseName == null || "".equals(baseName)) {
                baseName = "wallpaper";
                suffix = ".jpg";
            } else {
                // In wallpaper mode the file is always named "wallpaper" with the asset's own
                // extension. For example, "photo.png" becomes "wallpaper.png", then
                // "wallpaper1.png" if that name is taken.
                suffix = baseName.lastIndexOf(".") < 0 ? "" : baseName.substring(baseName.lastIndexOf("."));
                baseName = "wallpaper";
            }
        } else {
            if (baseName == null || "".equals(baseName)) {
                baseName = "image";
                suffix = ".jpg";
            }
        }
        File exportDir;
        // Both branches resolve to the same "Latest Wall Shelves Design" folder under the public
        // Pictures directory; the getter for that directory exists only from API 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Latest Wall Shelves Design");
        } else {
            exportDir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + "Pictures"
                    + File.separator + "Latest Wall Shelves Design");
        }
        if (!exportDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            exportDir.mkdirs();
        }
        String fullPath = exportDir.getAbsolutePath();
        if (null != fullPath) {
            fullPath = uniqueFilePath(fullPath, baseName, suffix);
        }
        Uri fileUri = null;
        File outputFile = null;
        if (null != fullPath) {
            fileUri = Uri.parse(fullPath);
            if (null != fileUri) {
                outputFile = new File(fileUri.getPath());
            }
        }
        if (null != outputFile) {
            try {
                // openFd works only for assets stored uncompressed in the APK; a compressed asset
                // throws here, and the IOException is caught below.
                final AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
                copyAssetToFile(afd, outputFile);
                //notify MediaStore
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                outputFile.delete();
                Toast.makeText(this,
                        R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
        // Returned even when the copy failed; the partial file is then deleted, so callers must
        // check that the file exists.
        return fileUri;
    }

    private static String uniqueFilePath(@NonNull String dirPath,
                                         @NonNull String baseName,
                                         @NonNull String suffixPart) {
        String fileName = baseName + suffixPart;
        File file = new File(dirPath, fileName);
        int number = 0;
        // Tries "baseName.ext", then "baseName1.ext", "baseName2.ext" and so on, returning the first name
        // not yet on disk; existing files are not overwritten.
        while (file.exists()) {
            number++;
            fileName = baseName + number + suffixPart;
            file = new File(dirPath, fileName);
        }
        // Prefixed with the file scheme so the caller can parse it into a Uri.
        return "file://" + dirPath + File.separator + fileName;
    }

    // Copies the whole asset into file, replacing any previous content; both streams are closed
    // whether or not the copy succeeds.
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 8 KB chunks; read returns -1 only at the end of the stream.
            byte[] data = new byte[8192];
            inputStream = new BufferedInputStream(assetFD.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int bytesRead;
            while((bytesRead = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, bytesRead);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // Rethrown after logging so exportImageUri skips the media scan for a partial copy.
            throw ex;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Given a photo index, returns the asset path for the associated image.
     * @param photoIndex the index of the photo whose path should be returned.
     * @return the asset path for the photo.
     */
    private String getPhotoPath(int photoIndex) {
        String photoPath = "";
        // photoIndex must be a valid index into this array, otherwise
        // ArrayIndexOutOfBoundsException is thrown. An empty entry leaves the result as "", which
        // callers treat as "no photo".
        String photoFiles[] = getResources().
                getStringArray(R.array.Gallery205922_photo_files);
        if(!"".equals(photoFiles[photoIndex])) {
            photoPath = "Gallery205922/gallery_991027_811309_205922/"
                    +photoFiles[photoIndex];
        }
        return photoPath;
    }

    /**
     * Sets the photo at the given index as wallpaper
     * @param photoIndex the index of the image to be set as wallpaper.
     */
    private void setWallpaper(int photoIndex) {
        if(! wallpaperEnabled) {
            return;
        }
        // Below API 9, unless a chooser is preferred, the asset stream goes straight to
        // WallpaperManager without exporting a file or asking for storage.
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.prefersChooser()) {
            String photoPath = getPhotoPath(photoIndex);
            if(photoPath != ""/* not empty */) {
                try {
                    // Set before the wallpaper is changed so WallpaperReceiver, which fires on
                    // ACTION_WALLPAPER_CHANGED, knows this activity caused it and shows the
                    // success toast. It is reset on failure so that an unrelated change later
                    // shows nothing.
                    wallpaperPending = true;
                    try (InputStream stream = getResources().getAssets().open(photoPath)) {
                        WallpaperManager.getInstance(this).setStream(stream);
                    }
                    getActivityTitleForAnalytics();
                } catch(IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this,
                            R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        } else if(wallpaperEnabled) {
            Uri outputUri = null;
            String photoPath = getPhotoPath(photoIndex);
            if(photoPath != ""/* not empty */) {
                // The asset is first copied to a public Pictures folder because apps handling
                // ACTION_ATTACH_DATA need a MediaStore content Uri, not an asset inside this APK.
                outputUri = exportImageUri(photoIndex, wallpaperEnabled);
                File outputFile = new File(outputUri.getPath());
                String filePath = outputFile.getAbsolutePath();
                String[] resultColumns = {MediaStore.Images.Media._ID};
                Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resultColumns,
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] { filePath }, null);
                Uri contentUri = null;
                // If the media scanner has already indexed the copy, its existing row is reused.
                // Otherwise a row is inserted, but only when the file really exists, so a missing
                // file yields no Uri and nothing is started.
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (outputFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    contentUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (null != contentUri) {
                    final String mimeType = "image/*";
                    final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    attachIntent.setDataAndType(contentUri, mimeType);
                    attachIntent.putExtra("mimeType", mimeType);
                    // Lets the chosen app open the content Uri without holding storage permission
                    // itself.
                    attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(attachIntent,
                            getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        // When no app can receive the image, the helper fallback is preferred;
                        // only without one is the wallpaper set directly from the asset stream.
                        if (WallpaperHelper.hasFallback()) {
                            WallpaperHelper.showFallback(this);
                            return;
                        }
                        try {
                            if (photoPath != ""/* not empty */) {
                                try {
                                    wallpaperPending = true;
                                    try (InputStream stream = getResources().getAssets().open(photoPath)) {
                                        WallpaperManager.getInstance(this).setStream(stream);
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException ioex) {
                                    wallpaperPending = false;
                                    Toast.makeText(this,
                                            R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
            }
        }
    }

    /* **************** collaboration with PhotoAdapter **************** */

    /**
     * An implementation of PhotoClickListener; when the user clicks
     * on the photo at the given index (from the grid), starts an intent
     * to launch a details Activity.
     * @param index the index of the clicked photo
     */
    @Override
    public final void onItemClick(int index) {
        try {
            // Looked up by name; if the class is absent, the click is ignored.
            Class detailActivityClass = Class.forName("com.Pelnerex.WallShelves.NextDesignGeneration.Gallery205922_Content");
            Intent i = new Intent(Gallery205922.this,
                    detailActivityClass);
            // If the detail activity is already in this task, the activities above it are cleared
            // instead of stacking another copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail activity starts at this photo index.
            i.putExtra("index_position", index);
            ActivityNavigator.start(this, i);
        } catch (ClassNotFoundException ex) {
            return;
        }
    } // onItemClick

    /**
     * The adapter class for the grid view and the recycler view
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater; // to inflate item views
        private ThumbnailLoader bitmapLoader = null; // for loading/caching images
        Resources resources; // for convenience, this activity's resources
        String[] photoFiles; // asset file names of photos, in adapter order
        private PhotoClickListener clickListener;
        private int thumbSize;
        // Positions in this array are the ones reported back through clicks and the context menu,
        // and the activity looks them up in Gallery205922_photo_files, so both arrays must list
        // the photos in the same order.
        int arrayResId = R.array.Gallery205922_photo_index_files;

        public PhotoAdapter(Context context,
                            int itemSize,
                            PhotoClickListener clickListener) {
            super();
            inflater = LayoutInflater.from(context);
            bitmapLoader = ThumbnailLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(arrayResId);
            thumbSize = itemSize;
            this.clickListener = clickListener;
        } // constructor

        /**
         * Returns the number of items in this adapter
         * @return the number of items in this adapter
         */
        @SuppressWarnings("WeakerAccess")
        @Override
        public final int getItemCount() {
            // One grid cell per array entry, including empty entries.
            return photoFiles.length;
        }

        /**
         * Called by the RecyclerView to bind data to the specified holder, which
         * has a layout corresponding to the specified item position.
         * @param holder The ViewHolder to bind data to
         * @param position The position of the item to be bound
         */
        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                           final int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder)holder;
            if( (null == photoHolder) ||
                    (photoHolder.thumbnail == null) ) {
                return;
            }
            // Same folder prefix as getPhotoPath; the two must stay in step, or thumbnails and
            // exported or shared files will come from different assets.
            String photoPath = "Gallery205922/gallery_991027_811309_205922/"
                    + photoFiles[position];
            final ImageLoadCallback callback = new ImageLoadCallback(
                    photoHolder.thumbnail, photoPath);
            // The tag records the path this view is waiting for; it is cleared below when the
            // thumbnail came from the cache and is already shown.
            photoHolder.thumbnail.setTag(photoPath);
            final BitmapDrawable cachedBitmap = bitmapLoader.loadDrawable(photoPath, callback);
            if (cachedBitmap != null) {
                photoHolder.thumbnail.setImageDrawable(cachedBitmap);
                photoHolder.thumbnail.setTag(null); // loaded
            }
        } // onBindViewHolder

        /**
         * Called when RecyclerView needs a new RecyclerView.ViewHolder of the
         * given type to represent an item.
         * @param parent The ViewGroup into which the new View will be added
         * after it is bound to an adapter position.
         * @param viewType The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         */
        @NonNull
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                int viewType) {
            // Inflated against the parent with attachToRoot false, so the item gets RecyclerView
            // layout params without being added to it yet.
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(R.layout.index_grid_entry,
                    parent, false); // inflate each item's layout
            // from template...
            return new PhotoViewHolder(itemView,
                    thumbSize,
                    clickListener);
        }

        /**
         * A ViewHolder class for each row
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null; // item view's thumbnail display
            private PhotoClickListener listener;

            public PhotoViewHolder(View itemView,
                                   int cellSize,
                                   PhotoClickListener listener) {
                super(itemView);
                this.listener = listener;
                itemView.setOnClickListener(this);

                // The static flags are read once here, so a holder built while both are off never
                // gets a context menu.
                if( wallpaperEnabled || shareEnabled ) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // The LayoutParams type has to match the thumbnail's parent in
                    // index_grid_entry, which must therefore be a LinearLayout.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                            cellSize,
                            cellSize));
                }
            }

            // handle an item click
            @Override
            public final void onClick(View v) {
                if(listener != null) {
                    // May be RecyclerView.NO_POSITION (-1) while the adapter is updating; it is
                    // passed on unchanged.
                    int position = getAdapterPosition();
                    listener.onItemClick(position);
                }
            }

            /**
             * the context menu for an item
             * @param menu the ContextMenu
             * @param v the view being clicked
             * @param menuInfo additional information
             * @see View.OnCreateContextMenuListener
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu,
                                                  View v,
                                                  ContextMenu.ContextMenuInfo menuInfo) {
                int myPos = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if(wallpaperEnabled) {
                    // Group 1 selects "set as wallpaper" and group 3 selects "share" in
                    // onContextItemSelected; the item id is the adapter position, or -1 if the
                    // holder has none.
                    menu.add(1,
                            myPos,0, R.string.photo_context_menu_wallpaper);
                }
                if(shareEnabled) {
                    menu.add(3,
                            myPos,0, R.string.photo_context_menu_share);
                }
            }

        } // PhotoAdapter.PhotoViewHolder

    } // static final class PhotoAdapter

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205922_activity_title);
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
        return getResources().
                getStringArray(R.array.activity_000_classes);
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

    /**
     * when a context menu item is selected
     * @param item the selected item
     * @see android.app.Activity#onContextItemSelected(MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position and the group id carries the action, as set in
        // PhotoViewHolder.onCreateContextMenu.
        int position = item.getItemId();

        // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while an item is detached or
        // awaiting layout; such items are left to the default handling.
        if(position == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1:
            { // Set as wallpaper
                if(wallpaperEnabled) {
                    // Stored in a field because the dialog listener below makes the permission
                    // request later and reads the code from there.
                    permissionRequestCode = WALLPAPER_REQUEST_CODE;
                    // Kept in a field because, when permission must be requested first, the
                    // wallpaper is set later from onRequestPermissionsResult, which has no menu
                    // item to read the position from.
                    selectedPosition = position;
                    // check whether the required permission has been granted
                    if( ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Show an explanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative button shares this listener but reports
                                    // BUTTON_NEGATIVE, so only the positive button leads to a
                                    // permission request.
                                    switch(which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Gallery205922.this,
                                                    new String[]{
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                    }, permissionRequestCode);
                                        }
                                        break;
                                    }
                                }
                            };
                            AlertDialog alertDialog = new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok,
                                            buttonListener)
                                    .setNegativeButton(android.R.string.cancel,
                                            buttonListener)
                                    .create();
                            alertDialog.show();

                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    EXTERNAL_STORAGE_PERMISSION);
                            // EXTERNAL_STORAGE_PERMISSION is an
                            // app-defined int constant. The callback method gets the
                            // result of the request.
                        }

                        return true; // action has been deferred
                    } // if we need to request permission
                    setWallpaper(selectedPosition);
                } // if wallpaperEnabled
            }
            break;
            case 2:
            { // Save as...
            }
            break;
            case 3:
            { // Share
                if(shareEnabled) {
                    Intent chooserIntent = null;
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    String photoPath = getPhotoPath(position);
                    if(photoPath != ""/* not empty */) {
                        Uri asset = Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/"+photoPath);
                        intent.putExtra(Intent.EXTRA_STREAM, asset);
                        String message = getString(R.string.share_using);
                        chooserIntent = Intent.createChooser(intent, message);
                    }
                    if(chooserIntent != null) {
                        startActivity(chooserIntent);
                    }
                } // if shareEnabled
            }
            break;
            default:
            {
                return super.onContextItemSelected(item);
            }
        } // switch()

        // no need to forward the event to the parent
        return true;
    }

    /**
     * called when the activity is started, prepares the user interface
     * @param savedInstanceState if not null, contains the activity's previous
     *                           state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; the two must stay paired, or the receiver
        // leaks or unregisterReceiver throws.
        final IntentFilter wpFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wpFilter);

        // -1 means no theme has been resolved yet.
        if(themeId == -1) {
            themeId = ThemeResolver.getThemeId(this);
        }
        // display the Toolbar title
        setToolbarTitle(R.string.Gallery205922_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        if(recyclerView != null) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Square cells are sized to a third of the shorter screen side, then the column count
            // is rounded up so the cells fill the width. Portrait 1080x1920: min(360, 640) = 360,
            // 1080/360 = 3 columns, cells stay 360. Landscape 1920x1080: 1920/360 = 5 by integer
            // division, 5 < 5.33 so 6 columns, and cells become 1920/6 = 320.
            itemSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / itemSize;
            // Integer division rounds down; the comparison below with the exact quotient rounds
            // the column count up.
            if(spanCount < ((double) display.getWidth() / itemSize))
                spanCount++;
            // Recomputed from the final column count so that spanCount cells of itemSize never
            // exceed the screen width; any remainder pixels stay empty.
            itemSize = display.getWidth() / spanCount;
            // if fixed list/grid item size and content changes don't change layout size
            recyclerView.setHasFixedSize(true);
            // set LayoutManager and specify layout type
            switch( layoutType ) {
                case 0:
                {
                    layoutManager = new LinearLayoutManager(this);
                }
                break;
                case 1:
                {
                    layoutManager = new GridLayoutManager(this,
                            spanCount); // adaptively selected item size
                }
                break;
                default:
                {
                    layoutManager = new LinearLayoutManager(this);
                }
            } // switch
            recyclerView.setLayoutManager(layoutManager);
            // allocate and assign a recycler view adapter for lists/grid views
            adapter = new PhotoAdapter(this, itemSize,this);
            // The default case falls into case 0, so only the grid layout gets spacing.
            switch( layoutType ) {
                default:
                case 0:
                {
                    ; // leave recyclerView intact
                }
                break;
                case 1:
                {
                    final RecyclerView.ItemDecoration itemDecoration = new GridSpacingDecoration(this, 4.0F);
                    recyclerView.addItemDecoration(itemDecoration);
                }
                break;
            } // switch
            recyclerView.setAdapter(adapter);
        } // if(recyclerView != null)
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are loaded here and again in onDelayedAdLoad, into the same layout.
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * called when the user selects an item in the Options menu
     * @param item the selected MenuItem
     * @return the result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * called when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted!
                    setWallpaper(selectedPosition);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * called when the activity is resumed
     */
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
     * set activity's content view to an instance of our layout resource
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    // Non-static so it can read and clear the activity's wallpaperPending flag.
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The broadcast fires for any wallpaper change, including ones from other apps; the
            // toast appears only when this activity set the flag.
            if (wallpaperPending) {
                Toast.makeText(context,
                        R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    } // WallpaperReceiver

}

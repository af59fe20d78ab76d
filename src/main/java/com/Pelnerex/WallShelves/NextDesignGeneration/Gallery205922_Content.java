/*
 * Displays a fixed set of bundled asset photos in a horizontally swiping pager, with per-photo
 * captions that can be toggled, sharing through a content URI, and setting the current photo as
 * wallpaper. Each page position resolves to an asset path by joining an album folder prefix to an
 * entry of a string array resource, and the adapter, share and wallpaper code all go through that
 * same array. Setting a wallpaper first checks the storage write permission, then copies the asset
 * into a public pictures album, finds or inserts its media store row and offers a system "attach
 * data" chooser, with direct WallpaperManager calls as the last resort. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast when a wallpaper change arrives
 * while wallpaperPending is set. Caption visibility survives recreation through the saved state
 * and is pushed to live pages through the adapter's weak-reference cache.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.Manifest;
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the photos of the gallery in a swipeable pager and offers
 * setting a photo as wallpaper and sharing it.
 */
public class Gallery205922_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by every instance of this activity; in this class it only answers whether the parent
     * screen is reachable.
     */
    private static NavigationHelper navHelper = new NavigationHelper();

    PhotoPagerAdapter adapter;
    PhotoViewPager viewPager;

    int selectedIndex = -1;

    /**
     * When true, onCreate opens the pager on the position passed in the "index_position" extra.
     */
    private boolean useIndexExtra = true;
    /**
     * Set to 2 just before the storage permission request; onRequestPermissionsResult matches the
     * literal 2, so the two values must stay equal.
     */
    private int permissionRequestCode;
    /**
     * Gates the wallpaper menu entries and makes setAsWallpaper return at once; with false, no
     * path in this class reaches the wallpaper code.
     */
    private boolean wallpaperEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, the captions menu item is removed and a fresh start keeps captions hidden.
     */
    private boolean captionsEnabled = false;
    /**
     * Inner-class instance, so it can read and clear wallpaperPending on this activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a WallpaperManager.setStream call and cleared on failure or when the change
     * broadcast arrives, so the success toast appears only for a change this activity started.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state handed to each new page and toggled from the options menu; saved under
     * "CaptionState".
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate and passed to every fragment that getItem creates.
     */
    private ThumbnailLoader imageLoader = null;

    private Uri exportPhoto(int photoIndex, boolean forWallpapering) {

        // get path to asset content
        String path = getPhotoAssetPath(photoIndex);
        if (path == "") {
            return null;
        }

        // get file name from path
        Uri uri = Uri.parse(path);
        if (uri == null) {
            return null;
        }

        // get base file name and extension
        String fileName = uri.getLastPathSegment();
        String baseFilename = fileName;
        // The extension includes the dot and starts at the last one: "a.b.jpg" gives ".jpg", and a
        // name without a dot gives "".
        String fileExtension = (baseFilename == null || baseFilename.lastIndexOf(".") < 0) ? "" : baseFilename.substring(baseFilename.lastIndexOf("."));
        // Wallpaper copies always use the base name "wallpaper"; when the asset path has no last
        // segment the extension defaults to ".jpg".
        if (forWallpapering) {
            if (fileName != null && !"".equals(fileName)) {
                fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                baseFilename = "wallpaper";
            } else {
                baseFilename = "wallpaper";
                fileExtension = ".jpg";
            }
        } else {
            // Other exports keep the asset's own name, falling back to image.jpg only when there
            // is no name.
            if (fileName == null || "".equals(fileName)) {
                baseFilename = "image";
                fileExtension = ".jpg";
            }
        }

        // album folder inside the public pictures directory
        String albumName = "Latest Wall Shelves Design";
        File appFolderFile = null;
        // API 8 and later use the public pictures directory call; older releases build the same
        // location by hand from the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            appFolderFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + albumName);
        } else {
            appFolderFile = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES +
                    File.separator + albumName);
        }
        // The album folder and any missing parents must exist before the copy opens an output file
        // inside it.
        if (!appFolderFile.exists()) {
            appFolderFile.mkdirs();
        }

        // get default path for saved files and format unique filename
        String uniquePath = appFolderFile.getAbsolutePath();
        if (uniquePath != null) {
            uniquePath = uniqueFilePath(uniquePath, baseFilename, fileExtension);
        }

        // copy photo to album folder
        File outputFile = null;
        // From here uri names the export destination rather than the asset, which is what the
        // scanner broadcast and the return value need.
        uri = null;
        if (uniquePath != null) {
            uri = Uri.parse(uniquePath);
            if (uri != null) {
                outputFile = new File(uri.getPath());
            }
        }
        if (outputFile == null) {
            return uri;
        }
        AssetFileDescriptor fd = null;
        try {
            // openFd throws an IOException for assets stored compressed in the package, which
            // lands in the catch below.
            fd = this.getResources().getAssets().openFd(path);
            copyStream(fd, outputFile);

            // ask the media scanner to index the copied file
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written copy so a later export does not see the name as taken.
            outputFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }

        return uri;
    }

    private static String uniqueFilePath(String appFolderPath, String baseFilename, String suffix) {
        String finalName = baseFilename + suffix;
        File file = new File(appFolderPath, finalName);
        int n = 0;
        while (file.exists()) {
            n++;
            finalName = baseFilename + n + suffix;
            file = new File(appFolderPath, finalName);
        }
        return "file://" + appFolderPath + File.separator + finalName;
    }

    /**
     * Sets the current page as wallpaper at once when WRITE_EXTERNAL_STORAGE is granted; otherwise
     * it requests the permission, after a rationale dialog when the system says one should be
     * shown, and onRequestPermissionsResult resumes the work once it is granted.
     */
    private void checkPermissionAndSetWallpaper() {

        permissionRequestCode = 2;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The platform returns true here only after an earlier denial without "don't ask
            // again", so a first request skips the dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery205922_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            // Cancelling sends no request, so no permission callback follows and
                            // nothing is set.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                // Uses the literal 2, the same code stored in permissionRequestCode and checked in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        } else {
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205922_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style chosen by the superclass for its pinned counterpart; any
     * other style passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int styleResId = super.getDetailOverridesResId();
        if (styleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            styleResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (styleResId == R.style.DetailOverrides_UnpinnedNoImage) {
            styleResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return styleResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the group id given in onCreateContextMenu: group 1 sets the wallpaper and
     * group 3 shares the current page; group 2 is consumed without action and any other group goes
     * to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = viewPager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // set as wallpaper
                if (wallpaperEnabled) {
                    checkPermissionAndSetWallpaper();
                }
                return true;
            }
            case 2: {
                return true;
            }
            case 3: {
                // share
                if (shareEnabled) {
                    Intent intent = createShareIntent(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Caption state is settled before the adapter exists so the first pages are created with it,
     * and the receiver registered here is the one onDestroy unregisters.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery205922_activity_title);

        if (savedInstanceState != null) {
            // A saved bundle without the key yields true, showing captions.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsEnabled;
        }

        imageLoader = ThumbnailLoader.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);

        // Converts 16 dp to pixels for the gap between pages; at a density of 2.0 that is 32 px.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        // The adapter must be attached before the setCurrentItem call below, which has no pages to
        // move to without one.
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        if (useIndexExtra) {
            int itemIndex = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A missing bundle or extra leaves -1, so the pager stays on its first page.
                itemIndex = extras.getInt("index_position", -1);
            }
            if (itemIndex != -1) {
                // false jumps straight to the page without a scroll animation.
                viewPager.setCurrentItem(itemIndex, false);
            }
        }

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.Type.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the viewer menu, removes the captions and wallpaper items when those features are
     * off, and adds a share item shown as an action-bar icon when sharing is on.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        // delete options that are not applicable
        if (menu != null) {
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the content ad into the same layout as onCreate when the base class signals a delayed
     * ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdPlacement.Type.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the platform throws IllegalArgumentException
        // for a receiver that is not registered.
        unregisterReceiver(wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper: {
                checkPermissionAndSetWallpaper();
                break;
            }
            case R.id.captions: {
                // XOR with true flips the flag.
                captionsVisible ^= true;
                int position = viewPager.getCurrentItem();
                // Only the visible page animates its caption change; the loop below updates every
                // other cached page without animation.
                updateFragment(position, captionsVisible, true);
                for (int i = 0;  i < adapter.getCount();  i++) {
                    Fragment frag = null;
                    // A position with no entry, or whose fragment was destroyed or collected,
                    // gives null and is skipped; such a page gets the current state from getItem
                    // when it is created again.
                    WeakReference<Fragment> ref = adapter.fragmentCache.get(i);
                    if (ref != null) {
                        frag = ref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) frag;
                    if (i == position) {
                        continue;
                    }
                    if (fragment != null) {
                        fragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                break;
            }
            case R.id.share: {
                Intent intent = createShareIntent(viewPager.getCurrentItem());
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Only request code 2 belongs to this class; a denial or an empty result drops the request
     * silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Empty results mean the request was cancelled.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Uses the page current when the result arrives, which may differ from the one current
        // when permission was asked.
        setAsWallpaper(viewPager.getCurrentItem());
    }

    /**
     * Reads the same "CaptionState" key as onCreate, also defaulting to visible.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", captionsVisible);
        }

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Builds an ACTION_SEND intent whose stream is a content URI for the asset, wrapped in a
     * chooser; returns null when sharing is off or the position has no photo. The type is declared
     * image/jpeg whatever the asset's extension.
     */
    private Intent createShareIntent(int position) {
        if (!shareEnabled) {
            return null;
        }
        Intent intent = null;
        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            String path = getPhotoAssetPath(position);
            if (path != "") {
                // The content URI's path is the same album-relative asset path that
                // getPhotoAssetPath returns.
                Uri uri = Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + path);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent = null;
            }
        }
        if (intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }
        return intent;
    }

    /**
     * Maps a pager position to an asset path under the album folder. Returns "" for a position
     * outside the photo array or with an empty entry.
     */
    private String getPhotoAssetPath(int position) {
        // Same folder prefix as getItem in the adapter; both must change together.
        String albumFolder = "Gallery205922/gallery_991027_811309_205922/";
        Resources resources = getResources();
        String[] photos = resources.getStringArray(R.array.Gallery205922_photo_files);
        // With five entries, positions -1 and 5 both return "", as does an empty entry.
        if (position >= 0 && position < photos.length && !"".equals(photos[position])) {
            return albumFolder + photos[position];
        } else {
            return "";
        }
    }

    /**
     * Returns at once unless wallpaperEnabled. On Gingerbread and later, or when WallpaperHelper
     * prefers a chooser, it exports the asset to a public file, finds or creates the media store
     * row for it and launches an ACTION_ATTACH_DATA chooser so another app sets the wallpaper; if
     * no activity can handle that, it shows the helper's fallback or sets the asset directly.
     * Older releases always set the asset directly through WallpaperManager.
     */
    private void setAsWallpaper(final int position) {
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
            if (wallpaperEnabled) {
                String path = getPhotoAssetPath(position);
                if (path != "") {
                    // wallpaperEnabled is true on this path, so the export uses wallpaper naming.
                    Uri uri = exportPhoto(position, wallpaperEnabled);
                    File exportedFile = new File(uri.getPath());
                    if (exportedFile != null) {
                        String filePath = exportedFile.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // Looks up the row whose DATA column equals the export's absolute path; a
                        // match gives the id of an existing row.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                        Uri dataUri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            // An id of 42 gives EXTERNAL_CONTENT_URI followed by "/42".
                            dataUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (exportedFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            dataUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Without a row URI nothing further happens and the user sees no message.
                        if (dataUri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(dataUri, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            // let the chosen app read and write the image
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chosen app run in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooser);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                // Reached only when no installed activity accepts
                                // ACTION_ATTACH_DATA for an image.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    // fall back to setting the wallpaper directly
                                    try {
                                        if (path != "") {
                                            try {
                                                // Set before setStream so the change broadcast
                                                // caused by that call finds it set and shows the
                                                // success toast.
                                                wallpaperPending = true;
                                                // Reads the original asset rather than the exported
                                                // copy; try-with-resources closes the stream on
                                                // success and failure.
                                                try (InputStream in = this.getResources().getAssets().open(path)) {
                                                    WallpaperManager wallPaperManager = WallpaperManager.getInstance(this);
                                                    wallPaperManager.setStream(in);
                                                }
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ioe) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {

            // Releases before Gingerbread skip the export and chooser and set the asset directly.
            String path = getPhotoAssetPath(position);
            try {
                if (path != "") {
                    wallpaperPending = true;
                    try (InputStream in = this.getResources().getAssets().open(path)) {
                        WallpaperManager wallPaperManager = WallpaperManager.getInstance(this);
                        wallPaperManager.setStream(in);
                    }
                    getActivityTitleForAnalytics();
                }
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                        .show();
            }

        }
    }

    /**
     * Positions outside the adapter range are ignored, such as position + 1 on the last page from
     * onPageScrolled. instantiateItem returns the page's existing fragment or creates one through
     * getItem, and it also refreshes fragmentCache.
     */
    private void updateFragment(final int position, final boolean visible, final boolean animate) {
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        PhotoViewerFragment frag = (PhotoViewerFragment) adapter.instantiateItem(viewPager, position);
        if (frag != null) {
            frag.setCaptionVisible(visible, animate);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While dragging, the page at position and the one after it are both partly on screen, so both
     * are brought to the current caption state without animation.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        updateFragment(position, captionsVisible, false);
        updateFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.touchTarget = null;
        updateFragment(position, captionsVisible, false);
    }

    /**
     * Copies the asset to the file in 8 KB chunks until read returns -1. Errors are logged and
     * rethrown so exportPhoto can delete the partial output; the input is closed before the
     * output.
     */
    private static void copyStream(AssetFileDescriptor input, File file) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            int DEFAULT_BUFFER_SIZE = 8192;
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int n;
            // createInputStream reads only the asset's byte range within the package file, not the
            // whole package.
            bis = new BufferedInputStream(input.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(file));
            while ((n = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    // Closing the output flushes its last buffered bytes, so a write error can
                    // surface here and is rethrown like the others.
                    bos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }
    }

    /**
     * Called for every wallpaper change broadcast while registered; it toasts only while
     * wallpaperPending is set, then clears the flag so one change gives one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * A state pager adapter, so pages far from the current one may be destroyed with their state
     * saved. The page count is the length of the photo array, read from resources on each call.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by position; destroyItem clears the referent but keeps the key, so a lookup can
         * return a reference whose get is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Clearing the reference keeps the caption toggle from reaching a fragment that is no
         * longer shown.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentCache.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery205922_photo_files).length;
        }

        /**
         * Reads the photo, title and caption arrays at the same position, so the title and caption
         * arrays need at least as many entries as the photo array that sets getCount, or indexing
         * throws. New pages receive captionsVisible so they open in the current caption state.
         */
        public final Fragment getItem(int position) {
            String albumFolder = "Gallery205922/gallery_991027_811309_205922/";
            String path = "";
            String title = "";
            String caption = "";
            Resources resources = getResources();
            if (resources != null) {
                String[] photos = resources.getStringArray(R.array.Gallery205922_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery205922_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery205922_photo_captions);
                if (photos != null && titles != null && captions != null) {
                    path = albumFolder + photos[position];
                    title = titles[position];
                    caption = captions[position];
                } else {
                    return null;
                }
            } else {
                return null;
            }
            return PhotoViewerFragment.newInstance(path, title, caption, captionsVisible, imageLoader);
        }

        /**
         * The superclass returns the existing fragment for the position or creates one through
         * getItem; either way it is recorded in fragmentCache, replacing and clearing any older
         * reference.
         */
        public final Object instantiateItem(ViewGroup container, int position) {
            PhotoViewerFragment frag;
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                frag = (PhotoViewerFragment) obj;
                WeakReference<Fragment> ref = fragmentCache.get(position);
                if (ref != null) {
                    ref.clear();
                }
                fragmentCache.put(position, new WeakReference(frag));
            }
            return obj;
        }
    }
}

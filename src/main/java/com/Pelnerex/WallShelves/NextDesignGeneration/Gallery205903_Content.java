/*
 * Shows a fixed set of photos bundled as app assets in a swipeable pager, with one fragment per
 * photo. It also lets the user toggle captions, share the current photo or set it as wallpaper.
 * The pager adapter builds each page from three parallel string-array resources. A shared caption
 * flag is pushed into live pages whenever a page scrolls, is selected or the captions option is
 * toggled, and it survives recreation under the "CaptionState" key. Setting a wallpaper runs
 * through ensureStoragePermission, then setAsWallpaper, which either copies the asset to the
 * public Pictures folder, registers it with the media store and offers it to a set-as chooser, or
 * streams the asset straight to the wallpaper manager. A receiver for wallpaper-change broadcasts
 * lives from onCreate to onDestroy and shows a success message only while wallpaperPending is set.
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
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery205903_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Set to 2 by ensureStoragePermission and used for the request made from the rationale dialog;
     * onRequestPermissionsResult matches the literal 2, so both values must stay equal.
     */
    private int storagePermissionRequestCode;
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent.
     */
    private boolean restorePosition = true;
    /**
     * While false, setAsWallpaper returns at once, the wallpaper options item is removed, the
     * wallpaper context entry is not added, and a wallpaper context selection does nothing.
     */
    private boolean wallpaperEnabled = false;
    /**
     * Gates the share options and context items, and makes createShareIntent return null when off.
     */
    private boolean shareEnabled = true;
    /**
     * When false the captions menu item is removed; it is also the caption state used when there
     * is no saved instance state.
     */
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before an asset is streamed to the wallpaper manager and cleared on failure, so the
     * change receiver shows its success toast only for wallpapers set that way.
     */
    private boolean wallpaperPending = false;
    /**
     * Shared caption visibility applied to every page; toggled from the options menu and saved in
     * the instance state.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Obtained in onCreate before the adapter exists, and handed to every fragment that getItem
     * creates.
     */
    private ThumbnailLoader imageLoader = null;

    /**
     * Copies the photo asset at photoIndex to a uniquely named file in a subfolder of the public
     * Pictures directory and returns its file Uri, or null when the index has no photo. For a
     * wallpaper the base name is "wallpaper" and the asset's extension is kept, so "a.png" becomes
     * wallpaper.png, then wallpaper1.png and so on; with no last path segment the name falls back
     * to a .jpg.
     */
    private Uri exportPhotoToStorage(final int photoIndex, final boolean forWallpaper) {
        String assetPath = getPhotoPath(photoIndex);
        Uri photoUri = null;

        // getPhotoPath returns "" for an out-of-range index or an empty array entry, which ends
        // the export with null.
        if (!"".equals(assetPath)) {
            photoUri = Uri.parse(assetPath);
        } else {
            return null;
        }

        if (photoUri != null) {
            String fileName = photoUri.getLastPathSegment();
            // Extension of the destination file, with its dot
            String extension = (fileName == null || fileName.lastIndexOf(".") < 0) ? "" : fileName.substring(fileName.lastIndexOf("."));
            String baseName = fileName;

            if (forWallpaper) {
                if (fileName == null || "".equals(fileName)) {
                    baseName = "wallpaper";
                    extension = ".jpg";
                } else {
                    extension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                    baseName = "wallpaper";
                }
            } else if (fileName == null || "".equals(fileName)) {
                baseName = "image";
                extension = ".jpg";
            }

            String destinationPath = "";
            File destinationFile = null;
            File exportDirectory = null;

            // Before Froyo there is no public-directory lookup, so the Pictures path is built by
            // hand under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                exportDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Latest Wall Shelves Design");
            } else {
                exportDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Latest Wall Shelves Design");
            }

            if (!exportDirectory.exists()) {
                exportDirectory.mkdirs();
            }

            destinationPath = exportDirectory.getAbsolutePath();
            if (destinationPath != null) {
                destinationPath = uniqueFilePath(destinationPath, baseName, extension);
            }

            // File uri of the copy in the external storage
            Uri exportFileUri = null;
            if (destinationPath != null) {
                exportFileUri = Uri.parse(destinationPath);
                if (exportFileUri != null) {
                    destinationFile = new File(exportFileUri.getPath());
                }
            }

            if (destinationFile != null) {
                try {
                    // On IOException the partial file is deleted and the user is told; the Uri is
                    // still returned, so callers must not assume the file was written.
                    copyAssetToFile(getResources().getAssets().openFd(assetPath), destinationFile);

                    // Make sure the image shows up in gallery
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportFileUri));

                } catch (IOException e) {
                    e.printStackTrace();
                    destinationFile.delete();
                    // Any IOException here, from opening the asset or from copying it, shows the
                    // wallpaper failure message.
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }

            return exportFileUri;
        }

        return null;
    }

    /**
     * Pager adapter that holds state only for fragments near the current page. Beside that state
     * it keeps weak references by page index, so the caption toggle can reach every live page
     * without keeping destroyed fragments alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Entries are replaced in instantiateItem and cleared, not removed, in destroyItem, so a
         * lookup can find a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the page fragment from the same index in the file, title and caption arrays, so
         * the title and caption arrays must be at least as long as the file array; returns null if
         * resources or an array are missing.
         */
        @Override
        public final Fragment getItem(int index) {
            Resources resources = getResources();

            if (resources != null) {
                String[] photoFileNames = resources.getStringArray(R.array.Gallery205903_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery205903_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery205903_photo_captions);

                if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    // The prefix here matches the one getPhotoPath adds, and the fragment starts
                    // with the caption state current at creation time.
                    return PhotoViewerFragment.newInstance("Gallery205903/gallery_991027_811309_205903/" + photoFileNames[index], photoTitles[index], photoCaptions[index], captionsVisible, imageLoader);
                }
            }

            return null;
        }

        /**
         * The page count follows the file array alone and is re-read from resources on each call.
         */
        @Override
        public final int getCount() {
            return getResources().getStringArray(R.array.Gallery205903_photo_files).length;
        }

        /**
         * The superclass returns the existing fragment for the index or creates one through
         * getItem; either way, the map then points at that fragment, after any older reference has
         * been cleared.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int index) {
            Object object = super.instantiateItem(container, index);
            if (object != null) {
                PhotoViewerFragment photoFragment = (PhotoViewerFragment) object;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(index);
                if (fragmentRef != null)
                    fragmentRef.clear();
                fragmentRefs.put(index, new WeakReference<Fragment>(photoFragment));
            }
            return object;
        }

        /**
         * After the superclass drops the fragment, its weak reference is cleared so the captions
         * toggle skips it.
         */
        @Override
        public final void destroyItem(ViewGroup container, int index, Object object) {
            super.destroyItem(container, index, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(index);
            if (fragmentRef != null)
                fragmentRef.clear();
        }
    }

    private static String uniqueFilePath(String directory, String baseName, String extension) {
        int i = 0;
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }

        return ("file://" + directory + File.separator + fileName);
    }

    /**
     * Shared by all instances and created once in the static block; used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper activityHelper;

    static {
        activityHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * Starts the wallpaper flow. If write-storage permission is already granted it calls
     * setAsWallpaper at once. Otherwise it requests the permission with code 2, going first
     * through an explanatory dialog when the platform says a rationale should be shown, and the
     * flow resumes in onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        storagePermissionRequestCode = 2;

        // Check if the storage permission has been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted
            // Check if the user should be displayed a rationale dialog for the requested permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Storage rationale has been displayed before or the user has previously denied the permission
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the OK button issues the request; Cancel ends the flow with
                            // nothing set.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked OK button
                                ActivityCompat.requestPermissions(Gallery205903_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked Cancel button
                                break;
                        }
                    }
                };
                // Send the request to the user explaining why storage permission is needed
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(getString(R.string.file_save_permission_request))
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .create()
                        .show();
            } else {
                // Storage permission has not been requested before or the user has marked the permission with the do not ask again flag.
                // Send the request the be displayed to the user.
                ActivityCompat
                        .requestPermissions(
                                this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // The user has already granted storage permission
            setAsWallpaper(viewPager.getCurrentItem());
        }
    }

    //Set a photo fragment's caption state
    private void applyFragmentState(int position, boolean captionState, boolean animate) {
        // Out-of-range positions are ignored, such as position + 1 on the last page during a
        // scroll.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // Returns the fragment the adapter already holds for the position, or creates one, and
            // through the override it also refreshes that position's entry in fragmentRefs.
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null)
                fragment.setCaptionVisible(captionState, animate);
        }
    }

    /**
     * Streams the asset through an 8 KiB buffer into dst, logging and rethrowing any IOException.
     * Closing the buffered output in the finally block flushes the remaining bytes, so the file is
     * complete only once this returns normally.
     */
    private static void copyAssetToFile(AssetFileDescriptor in, File dst)
            throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            final int bufferSize = 8 * 1024;
            final byte[] buffer = new byte[bufferSize];
            inputStream = new BufferedInputStream(in.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
            for (int len = 0; (len = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * Returns a chooser wrapping an image/jpeg ACTION_SEND, or null when sharing is off or the
     * index has no photo. The stream Uri is the file-asset provider authority followed by the
     * prefixed asset path; for example, entry "a.jpg" ends in
     * "/Gallery205903/gallery_991027_811309_205903/a.jpg".
     */
    @SuppressWarnings("UnusedReturnValue")
    private Intent createShareIntent(final int photoIndex) {
        Intent shareIntent = null;

        if (shareEnabled)
            shareIntent = new Intent(Intent.ACTION_SEND);

        if (shareIntent != null) {
            shareIntent.setType("image/jpeg");
            final String photoPath = getPhotoPath(photoIndex);
            if (!"".equals(photoPath)) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + photoPath));
            } else {
                shareIntent = null;
            }
        }

        Intent chooserIntent = null;
        if (shareIntent != null) {
            chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return chooserIntent;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery205903_activity_title);
    }

    /**
     * Uses the pinned variant of whichever of the two unpinned styles the base class picks; any
     * other style is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        final int resourceId = super.getDetailOverridesResId();
        if (resourceId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        if (resourceId == R.style.DetailOverrides_UnpinnedNoImage)
            return R.style.DetailOverrides_PinnedNoImage;
        return resourceId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns the asset-relative path for a photo, so entry "a.jpg" gives
     * "Gallery205903/gallery_991027_811309_205903/a.jpg". A negative or too-large index, or an
     * empty entry, gives "", which callers treat as no photo.
     */
    private String getPhotoPath(final int photoIndex) {
        String photoPath = "";
        final String[] photoArray = getResources().getStringArray(R.array.Gallery205903_photo_files);
        if (photoIndex >= 0 && photoIndex < photoArray.length) {
            photoPath = photoArray[photoIndex];
            if (!"".equals(photoPath))
                photoPath = "Gallery205903/gallery_991027_811309_205903/" + photoPath;
        }
        return photoPath;
    }

    /**
     * Sets the photo at photoIndex as wallpaper, either by offering an exported copy to a set-as
     * chooser or by streaming the asset to the wallpaper manager. It is reached only from
     * ensureStoragePermission or onRequestPermissionsResult after write permission is granted,
     * which the chooser path needs to write the copy.
     */
    private void setAsWallpaper(final int photoIndex) {

        if (!wallpaperEnabled) {
            return;
        }

        // From Gingerbread on, or where the helper asks for it, the photo is offered through the set-as chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {

            if (wallpaperEnabled) {
                String wallpaperPath = getPhotoPath(photoIndex);
                if (!"".equals(wallpaperPath)) {
                    // wallpaperEnabled is true here, so the copy is named wallpaper with the
                    // asset's extension.
                    Uri wallpaperUri = exportPhotoToStorage(photoIndex, wallpaperEnabled);
                    // Try to get the ID of the image from MediaStore so that we can set it as the wallpaper
                    File imageFile = new File(wallpaperUri.getPath());
                    String absolutePath = imageFile.getAbsolutePath();

                    Uri imageContentUri = null;
                    ContentResolver resolver = getContentResolver();

                    // Looks up the media-store row whose DATA column equals the copy's absolute
                    // path; when no row is found, the else branch below inserts one.
                    Cursor cursor = resolver.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{absolutePath}, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        imageContentUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
                    } else {
                        // If the cursor didn't return any results for the destination file, try inserting the image into the MediaStore
                        if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, absolutePath);

                            // Inserting a row with only the DATA path yields a content Uri
                            // directly; if the copy does not exist, no Uri is made and nothing is
                            // offered.
                            imageContentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    if (imageContentUri != null) {

                        // The grant flags let whichever app is chosen read the content Uri.
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageContentUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent setAsIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                        setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            // wallpaperPending is not set on this path, so the change receiver
                            // shows no toast for wallpapers set through the chooser.
                            startActivity(setAsIntent);
                        } catch (ActivityNotFoundException _ignore) {
                            // With no app to handle the chooser, a helper-provided fallback takes
                            // over if there is one; otherwise the asset itself is streamed to the
                            // wallpaper manager below.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.showFallback(this);
                                return;
                            }

                            try {
                                if (!"".equals(wallpaperPath)) {
                                    try {
                                        // Set before setStream so the change broadcast that
                                        // follows finds it true; reset when opening or streaming
                                        // fails.
                                        wallpaperPending = true;
                                        try (InputStream ims = getResources().getAssets().open(wallpaperPath)) {
                                            WallpaperManager.getInstance(this).setStream(ims);
                                        }
                                        getActivityTitleForAnalytics();
                                    } catch (IOException e) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException _ignore3) {
                            }
                        }
                    }
                }
            }

            // The chooser branch never falls through to the direct path below.
            return;
        }

        // Try to set the wallpaper as the selected photo
        String wallpaperPath = getPhotoPath(photoIndex);
        // Before Gingerbread, unless the helper prefers the chooser, the asset is streamed
        // directly with no export or media-store step.
        if (!"".equals(wallpaperPath)) {
            try {
                wallpaperPending = true;
                // Open photo asset and stream it to wallpaper manager
                try (InputStream ims = getResources().getAssets().open(wallpaperPath)) {
                    WallpaperManager.getInstance(this).setStream(ims);
                }
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Context entries use group ids as actions: 1 starts the wallpaper flow, 3 shares, and 2 is
     * consumed with no action. Other groups go to the base class, and every action works on the
     * pager's current page.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int photoIndex = viewPager.getCurrentItem();
        if (photoIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperEnabled)
                        ensureStoragePermission();
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareIntent(photoIndex);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Restores caption state, registers the wallpaper receiver and wires the adapter and page
     * listener; it then jumps to the requested start page and loads the content ad. The receiver
     * registered here is unregistered in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery205903_activity_title);
        // Saved state wins and defaults to true when the key is missing; a fresh start uses
        // captionsEnabled.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        imageLoader = ThumbnailLoader.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current density, so density 2.0 gives a 32 px margin
        // between pages.
        viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);


        if (restorePosition) {
            Bundle invokeParams = getIntent().getExtras();
            int startOffset = -1;
            if (invokeParams != null) {
                startOffset = invokeParams.getInt("index_position", -1);
            }

            if (startOffset != -1) {
                // Jumps without animation; an absent extra (-1) leaves the first page shown.
                viewPager.setCurrentItem(startOffset, false);
            }


        }

        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdPlacement.Type.CONTENT);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Adds items in group 1 for wallpaper and group 3 for sharing, matching the group ids
     * onContextItemSelected dispatches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled)
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }

    /**
     * Items for disabled features are removed from the inflated menu. The share item is added in
     * code under R.id.share, always shown as an action, so onOptionsItemSelected handles it like
     * the inflated items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsEnabled)
                menu.removeItem(R.id.captions);

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdPlacement.Type.CONTENT);
    }

    /**
     * Pairs with the registerReceiver call in onCreate; skipping it would leak the receiver past
     * the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The current page animates its change, while other live pages found in fragmentRefs
            // switch without animation; cleared references are skipped.
            case R.id.captions:
                captionsVisible = !captionsVisible;
                final int itemIndex = viewPager.getCurrentItem();
                // update caption visibility state
                applyFragmentState(itemIndex, captionsVisible, true);
                //apply caption visibility state to all other instantiated pages
                for (int fragmentIndex = 0; fragmentIndex < pagerAdapter.getCount(); fragmentIndex++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(fragmentIndex);
                    if (fragmentRef != null)
                        fragment = fragmentRef.get();
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (fragmentIndex != itemIndex && photoFragment != null)
                        photoFragment.setCaptionVisible(captionsVisible, false);
                }
                return true;

            case R.id.set_as_wallpaper:
                ensureStoragePermission();
                return true;

            case R.id.share:
                Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * During a drag the current and next pages are both on screen, so both get the caption state,
     * without animation.
     */
    @Override
    public final void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

        applyFragmentState(position, captionsVisible, false);

        applyFragmentState(position + 1, captionsVisible, false);

    }

    /**
     * Clears the pager's touchTarget field on every page change before applying captions to the
     * new page.
     */
    @Override
    public final void onPageSelected(int position) {
        viewPager.touchTarget = null;

        applyFragmentState(position, captionsVisible, false);
    }

    /**
     * Code 2 is the storage request from ensureStoragePermission. On a grant, the wallpaper flow
     * resumes for whichever page is current now; a denial ends it with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // Check if the request was granted or denied
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request for storage permission has been granted. Proceed to set as wallpaper
                setAsWallpaper(viewPager.getCurrentItem());
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Re-reads the caption state, defaulting to true, before the base class restores the views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Written after the superclass saves, under the key that onCreate and onRestoreInstanceState
     * read.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            savedInstanceState.putBoolean("CaptionState", captionsVisible);
        }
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
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Receives every wallpaper-change broadcast while the activity exists, but only toasts and
     * clears the flag when wallpaperPending was set by a direct stream in setAsWallpaper.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}

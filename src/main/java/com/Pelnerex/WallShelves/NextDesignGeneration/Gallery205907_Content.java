/*
 * Pages through a fixed list of bundled asset images with a ViewPager. Each page's fragment is
 * built from three parallel string arrays holding file names, titles and captions. Caption
 * visibility is one activity-wide flag: it is saved in the instance state, handed to every new
 * fragment, and pushed to live fragments from the scroll callbacks and the caption toggle, which
 * reads the adapter's weak fragment map. Setting a wallpaper first checks the storage permission,
 * then copies the asset into public storage, registers it with the media store and offers it
 * through a chooser, with WallpaperManager as the fallback. A receiver registered in onCreate and
 * unregistered in onDestroy turns the wallpaperPending flag into a success toast.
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
import android.support.v4.content.ContextCompat;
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

/**
 * Swipeable viewer for the gallery's bundled photo assets. Share, set-as-wallpaper and caption
 * toggling are each gated by a flag, and nothing changes those flags after construction.
 */
public class Gallery205907_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
  PhotoViewPager pager;
  PhotoPagerAdapter pagerAdapter;

  int lastPosition = -1;
  /**
   * When true, onCreate jumps to the page given by the "index_position" intent extra.
   */
  private boolean restorePosition = true;
  private boolean wallpaperAllowed = false;
  private boolean shareAllowed = true;
  private boolean captionsAllowed = false;
  /**
   * Created once with the activity, so the same instance registered in onCreate is the one
   * unregistered in onDestroy.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  /**
   * Set to true just before WallpaperManager.setStream, so the next ACTION_WALLPAPER_CHANGED
   * broadcast shows the success toast. It is reset after that toast, or when setStream fails.
   */
  private boolean wallpaperPending = false;
  /**
   * Kept in a field so the rationale dialog's listener requests with the same code;
   * onRequestPermissionsResult only acts on code 2.
   */
  private int permissionRequestCode;
  /**
   * Starts from captionsAllowed (false); onCreate and onRestoreInstanceState then overwrite it.
   */
  private boolean captionsVisible = captionsAllowed;
  private ThumbnailLoader imageLoader = null;

  /**
   * Static, so every instance shares one helper; it is only used by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper
      = new AndromoActivity.NavigationHelper();

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    if (state != null) {
      // Falls back to true when the bundle lacks the key, which is the same default onCreate uses
      // for a non-null bundle.
      captionsVisible = state.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(state);
  }
  
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (state != null) {
      // Written under the same key that onCreate and onRestoreInstanceState read back.
      state.putBoolean("CaptionState", captionsVisible);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery205907_activity_title);

    // A fresh start takes captionsAllowed (false), while a recreated activity takes the saved
    // flag. This must be set before the adapter exists, because getItem passes it to every new
    // fragment.
    captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;
    imageLoader = ThumbnailLoader.getInstance(this);

    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // The receiver stays registered for the whole lifetime of the activity, until onDestroy.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    // Instantiate the adapter
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    this.pager = (PhotoViewPager) findViewById(R.id.pager);
    // Converts 16dp to pixels and truncates the result; at a density of 2.0 that gives a 32-pixel
    // gap between pages.
    int pixelMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  16, getResources().getDisplayMetrics());
    this.pager.setPageMargin(pixelMargin);
    this.pager.setAdapter(pagerAdapter);

    this.pager.setOnPageChangeListener(this);
    int currentPosition = -1;
    if (restorePosition) {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
            currentPosition = extras.getInt("index_position", -1);
        }
        // -1 means the extra is absent. ViewPager clamps an index past the end to its last page.
        if (currentPosition != -1) {
        this.pager.setCurrentItem(currentPosition, false);
      }
    }
    // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call when the base class
    // signals a delayed load.
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                 AdPlacement.Type.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout),
                 AdPlacement.Type.CONTENT);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  protected int getDetailOverridesResId() {
    int resId = super.getDetailOverridesResId();
    // Turns the unpinned detail styles into their pinned forms and returns any other style
    // unchanged.
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    }
    else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }
    return resId;
  }
  
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery205907_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a drag, the page at position and the one to its right can both be visible, so both
    // get the current caption state without animation. updateFragment ignores out-of-range
    // indexes, so position + 1 past the last page does nothing.
    updateFragment(position, captionsVisible, false);
    updateFragment(position + 1, captionsVisible, false);
  }

  @Override
  public void onPageSelected(int position) {
    this.pager.touchTarget = null;
    updateFragment(position, captionsVisible, false);
  }

  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Maps each position to the last fragment instantiated there. The references are weak so this
     * map does not keep fragments alive after the state adapter drops them. The caption toggle
     * reads it to reach the live pages.
     */
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the fragment it already holds for this position, or builds a new
      // one through getItem.
      Object result = super.instantiateItem(container, position);
      if (result != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) result;
        // Any older reference for the same position is cleared before it is replaced, so only the
        // current fragment stays reachable.
        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
        if (fragmentRef != null) {
          fragmentRef.clear();
        }
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }

      return result;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Clears the reference but keeps the map entry, so later lookups get null from get() and the
      // caption loop skips that position.
      WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
      if (fragmentRef != null) {
        fragmentRef.clear();
      }
    }

    @Override
    public int getCount() {
      // The count comes from the file array alone. The title and caption arrays must be at least
      // this long, because getItem indexes all three with the same position.
      return getResources().getStringArray(R.array.Gallery205907_photo_files).length;
    }

    @Override
    public Fragment getItem(int position) {
      Fragment result = null;
      Resources resources = getResources();
      if (resources != null) {
        String[] fileList = resources.getStringArray(R.array.Gallery205907_photo_files);
        String[] titleList = resources.getStringArray(R.array.Gallery205907_photo_titles);
        String[] captionList = resources.getStringArray(R.array.Gallery205907_photo_captions);
        if (fileList != null && titleList != null && captionList != null) {
          // Uses the same asset prefix as getPhotoPath. Passing captionsVisible means a fragment
          // created after a toggle already matches the current state.
          result = PhotoViewerFragment.newInstance("Gallery205907/gallery_991027_811309_205907/" + fileList[position],
                                           titleList[position], captionList[position], captionsVisible, imageLoader);
        }
      }
      
      return result;
    }
  }

  private final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only a change this activity started produces the toast; any other wallpaper change is
      // ignored.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /*
   * The method will copy the selected file to public directory on external storage so that the file
   * is visible through other applications. The ACTION_MEDIA_SCANNER_SCAN_FILE intent is broadcast
   * to ensure that the MediaScanner makes the file visible.
   *
   * Returns the new file URI.
   */
  private Uri copyWallpaperToGallery(int index, boolean forWallpaper) {
        File destinationDir, destFile = null;
        Uri destinationUri = null;
        String photoPath = getPhotoPath(index);

        // getPhotoPath returns "" for a bad index or an empty entry, and nothing is copied in that
        // case.
        if (photoPath != "") {
            Uri sourceUri = Uri.parse(photoPath);
            if (sourceUri != null) {
                String fileName = sourceUri.getLastPathSegment();
                // The extension keeps its dot and comes from the last dot only: "a.b.jpg" gives
                // ".jpg", and a name with no dot gives "".
                String fileExtension = (fileName == null || fileName.lastIndexOf(".") < 0) ? "" : fileName.substring(fileName.lastIndexOf("."));
                // For a wallpaper, the base name becomes "wallpaper" and the extension is kept, so
                // "photo12.png" becomes "wallpaper.png". buildUniqueFileUri then numbers it if
                // that name is taken.
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }
                // API 8 and above use the platform's public Pictures directory; older versions
                // build the same path by hand under external storage. Either way the files go into
                // a subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destinationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Latest Wall Shelves Design");
                } else {
                    destinationDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Latest Wall Shelves Design");
                }
                if (!destinationDir.exists()) {
                    // If the folder cannot be made, opening the output stream throws inside
                    // copyAsset, and the inner catch below handles it.
                    destinationDir.mkdirs();
                }
                String outputPath = destinationDir.getAbsolutePath();
                if (outputPath != null) {
                    outputPath = buildUniqueFileUri(outputPath, fileName, fileExtension);
                }
                if (outputPath != null) {
                    destinationUri = Uri.parse(outputPath);
                    if (destinationUri != null) {
                        destFile = new File(destinationUri.getPath());
                    }
                }
                if (destFile != null) {
                    AssetFileDescriptor assetFile = null;
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset throws here, and the outer catch handles it.
                        assetFile = getResources().getAssets().openFd(photoPath);
                        try {
                            copyAsset(assetFile, destFile);
                            // Asks the media scanner to index the new file so that other apps can
                            // see it.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            // Removes the partly written file.
                            destFile.delete();
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // The URI is set before the copy starts, so it is returned even when the copy fails. It is
        // null only when no path could be formed or the index is invalid.
        return destinationUri;
  }
  
  private static void copyAsset(AssetFileDescriptor sourceAssetFile, File destFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;

    try {
      in = new BufferedInputStream(sourceAssetFile.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(destFile));
      // Copies in 8 KB chunks; writing count bytes handles a short final read.
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    }
    catch(IOException e) {
      e.printStackTrace();
      // The exception is rethrown so that copyWallpaperToGallery can delete the file and show its
      // toast.
      throw e;
    }
    finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      }
      catch(IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }
  
  /*
   * A helper method to form a file URI using the following pattern:<DIR_PATH>/<FILE_NAME><EXTENSION>
   * If that filename already exists, then the following pattern is used instead:
   *   <DIR_PATH>/<FILE_NAME><INDEX><EXTENSION>
   * where INDEX represents an index number that starts from 1 and increases as needed to avoid
   * collisions.
   *
   * e.g 'file:///storage/sdcard0/Pictures/image.png'
   */
  private static String buildUniqueFileUri(String dirPath, String fileName, String extension) {
    // The suffix starts at 1 and rises until a free name is found. For example, if wallpaper.jpg
    // and wallpaper1.jpg exist, the result ends in wallpaper2.jpg.
    String fullFileName = fileName + extension;
    File f = new File(dirPath, fullFileName);
    int appendix = 0;
    while (f.exists()) {
      appendix++;
      fullFileName = fileName + appendix + extension;
      f = new File(dirPath, fullFileName);
    }
    return "file://" + dirPath + File.separator + fullFileName;
  }
  
  private void setAsWallpaper() {
    // Both request paths use code 2, so the result always reaches case 2 in
    // onRequestPermissionsResult.
    permissionRequestCode = 2; // WRITE_EXTERNAL_STORAGE

    // If the "write external storage" permission has not been granted...
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response!
        // After the user sees the explanation, try again to request the permission.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Only the positive button requests the permission; Cancel just closes the dialog, and
            // no wallpaper is applied.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery205907_Content.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                break;
            }
          }
        };
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(getString(R.string.file_save_permission_request))
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .create()
          .show();
      }
      else {
        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            2);
      }
    }
    else {
      // Permission has already been granted
      applyWallpaper(pager.getCurrentItem());
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          applyWallpaper(pager.getCurrentItem());
        }
        break;
      }
      default: {
        // Other request codes are passed to the base activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  private Intent createShareIntent(int index) {
    if(!shareAllowed) {
      return null;
    }

    Intent shareIntent = null;
    if (shareAllowed) {
      shareIntent = new Intent(Intent.ACTION_SEND);
      // The MIME type is always image/jpeg, whatever the asset's extension.
      shareIntent.setType("image/jpeg");

      String photoPath = getPhotoPath(index);
      if (photoPath != "") {
        shareIntent.putExtra(Intent.EXTRA_STREAM,
            Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + photoPath));
      }
      else {
        shareIntent = null;
      }
    }
    if (shareIntent != null) {
      // Wrapping the intent in a chooser lets the user pick the target app each time.
      shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
    }
    return shareIntent;
  }


  private String getPhotoPath(int index) {
    String[] fileList = getResources().getStringArray(R.array.Gallery205907_photo_files);
    // An index out of range and an empty array entry both give "".
    if (index < 0 || index >= fileList.length || "".equals(fileList[index])) {
      return "";
    }
    return "Gallery205907/gallery_991027_811309_205907/" + fileList[index];
  }

  /**
   * onContextItemSelected tells entries apart by group id, not item id.
   */
  private static final int CONTEXT_MENU_SHARE_ITEM_ID = 0;
  private static final int CONTEXT_MENU_WALLPAPER_ITEM_ID = 0;
  private static final int CONTEXT_MENU_WALLPAPER_GROUP_ID = 1;
  private static final int CONTEXT_MENU_SHARE_GROUP_ID = 3;
  private static final int CONTEXT_MENU_CANCEL_GROUP_ID = 2;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The action always targets the current page, not the view the menu was opened on.
    int index = pager.getCurrentItem();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case CONTEXT_MENU_WALLPAPER_GROUP_ID:
        if (wallpaperAllowed) {
          setAsWallpaper();
        }
        return true;

      case CONTEXT_MENU_SHARE_GROUP_ID:
        if (shareAllowed) {
          Intent shareIntent = createShareIntent(index);
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;

      case CONTEXT_MENU_CANCEL_GROUP_ID:
        return true;
    }
    return super.onContextItemSelected(item);
  }

  private void applyWallpaper(int index) {
    // While wallpaperAllowed is false, this method does nothing. Otherwise, API 9 and above, or a
    // helper that prefers a chooser, take the copy-and-chooser path; older versions set the
    // wallpaper directly.
    if (wallpaperAllowed && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            || WallpaperHelper.prefersChooser())) {
      // Copy the image to the gallery and let the user pick an app to set it as wallpaper
      if (wallpaperAllowed) {
        String photoPath = getPhotoPath(index);
        if (photoPath != "") {
          // The copy is named after "wallpaper" because wallpaperAllowed is true on this path.
          Uri newFileUri = copyWallpaperToGallery(index, wallpaperAllowed);
          File newFile = new File(newFileUri.getPath());
          String newFilePath = newFile.getAbsolutePath();
          ContentResolver contentResolver = getContentResolver();
          // Looks up the media store row whose DATA column equals the copied file's absolute path.
          // The scan request is asynchronous and may not have finished yet, so a row is inserted
          // when none is found but the file exists.
          Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
              MediaStore.Images.Media.DATA + "=? ", new String[] { newFilePath }, null);
          Uri savedImageUri = null;
          if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // Turns the found row id into a content URI, e.g. id 42 gives EXTERNAL_CONTENT_URI/42.
            savedImageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          }
          else if (newFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, newFilePath);
            savedImageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }
          if (cursor != null) {
            cursor.close();
          }
          if (savedImageUri != null) {
            // Offer the image to apps that can use it, e.g. as wallpaper
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(savedImageUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The grant flags let the chosen app read the media store URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK starts the chooser in its own task.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
              startActivity(chooserIntent);
            }
            catch (ActivityNotFoundException anfe) {
              // If no app can handle the chooser, the helper's fallback is shown when it has one;
              // otherwise the wallpaper is set directly from the asset.
              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.showFallback(this);
              }
              else {
                // No app handles the chooser; set the wallpaper directly
                try {
                  if (photoPath != "") {
                    try {
                      // Set before setStream so that the resulting broadcast finds it true.
                      wallpaperPending = true;
                      try (InputStream is = getResources().getAssets().open(photoPath)) {
                        WallpaperManager.getInstance(this).setStream(is);
                      }
                      getActivityTitleForAnalytics();
                    }
                    catch (IOException e) {
                      // Cleared on failure so that a later, unrelated wallpaper change shows no
                      // success toast.
                      wallpaperPending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                  }
                }
                catch (NullPointerException npe) {
                  // ignored
                }
              }
            }
          }
        }
      }
    }
    else if (wallpaperAllowed) {
      // Direct path used on older versions when the helper does not prefer a chooser: the asset
      // stream goes straight to WallpaperManager.
      String photoPath = getPhotoPath(index);
      if (photoPath != "") {
        try {
          wallpaperPending = true;
          try (InputStream is = getResources().getAssets().open(photoPath)) {
            WallpaperManager.getInstance(this).setStream(is);
          }
          getActivityTitleForAnalytics();
        } catch (IOException e) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    // Each entry is added only while its flag allows it, which matches the checks in
    // onContextItemSelected.
    if (wallpaperAllowed) {
      menu.add(CONTEXT_MENU_WALLPAPER_GROUP_ID, CONTEXT_MENU_WALLPAPER_ITEM_ID, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareAllowed) {
      menu.add(CONTEXT_MENU_SHARE_GROUP_ID, CONTEXT_MENU_SHARE_ITEM_ID, 0, R.string.photo_context_menu_share);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      // The inflated menu contains all items; the ones whose features are disabled are removed
      // here.
      if (!captionsAllowed) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperAllowed) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }
    if (shareAllowed) {
      // Share is added at runtime and always shown as a toolbar action with its icon.
      MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.set_as_wallpaper:
        // applyWallpaper checks wallpaperAllowed again, so nothing is applied while it is false.
        setAsWallpaper();
        return true;
        
      case R.id.share:
        Intent shareIntent = createShareIntent(pager.getCurrentItem());
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        return true;
        
      case R.id.captions:
        // The new state is stored first, so any fragment created later through getItem matches it.
        captionsVisible = !captionsVisible;
        int currentItem = pager.getCurrentItem();
        // Only the visible page animates; the other live pages below switch at once.
        updateFragment(currentItem, captionsVisible, true);
        // Walks every position, but only fragments whose weak reference is still set are updated.
        // Pages that were destroyed pick up the flag when getItem rebuilds them.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
          Fragment cachedFragment = null;
          WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
          if (fragmentRef != null) {
            cachedFragment = fragmentRef.get();
          }
          final PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
          if (i != currentItem && fragment != null) {
            fragment.setCaptionVisible(captionsVisible, false);
          }
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void updateFragment(int index, boolean captionsVisible, boolean animate) {
    if (index >= 0 && index < pagerAdapter.getCount()) {
      // instantiateItem returns the adapter's existing fragment for the index or creates one
      // through getItem. The override above also refreshes fragmentRefs for that position.
      final PhotoViewerFragment fragment = ((PhotoViewerFragment)pagerAdapter.instantiateItem(pager, index));
      if (fragment != null) {
        fragment.setCaptionVisible(captionsVisible, animate);
      }
    }
  }
}

/*
 * Shows one gallery's photos as swipeable pages, one PhotoViewerFragment per entry of the
 * filenames, titles and captions string arrays, each loaded from a file under the gallery's asset
 * folder. The pager adapter keeps weak references to the fragments it creates, so the shared
 * captionsVisible flag can be pushed to them from the caption toggle and from the page-change
 * callbacks. Share builds an ACTION_SEND chooser that points at a content URI for the asset.
 * Set-as-wallpaper first passes through the storage permission request, then either streams the
 * asset straight to WallpaperManager or exports a copy to public Pictures and offers an
 * ACTION_ATTACH_DATA chooser. With wallpaperEnabled false as set here, the wallpaper menu items
 * are removed and setAsWallpaper does nothing.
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
import android.support.v7.app.AlertDialog;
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
 * Photo gallery viewer for gallery 205902.
 */
public class Gallery205902_Content extends AndromoActivity   implements ViewPager.OnPageChangeListener {

	/**
	 * Pager adapter for the gallery photos.
	 * <p/>
	 * This adapter keeps weak references to the instantiated fragments while allowing its
	 * super class to manage the lifespan of the fragment. A stored reference may not always
	 * hold a valid fragment, but the object it holds is always garbage-collectible.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		// Fields ---------------------------------------------------------------------------------
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

		// Constructors ---------------------------------------------------------------------------
		public PhotoPagerAdapter (FragmentManager fm) {
			// FragmentStatePagerAdapter saves and destroys off-screen fragments itself, so
			// fragmentRefs only observes them and never keeps them alive.
			super(fm);
		}

		// Methods --------------------------------------------------------------------------------
		@Override
		public void destroyItem (ViewGroup container, int position, Object object) {
			// The base class is called first so it removes the fragment. Clearing the reference
			// makes any later lookup through fragmentRefs return null, while the map entry for the
			// position itself stays.
			super.destroyItem(container, position, object);

			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public int getCount () {
			// The page count comes from the filenames array alone, so the titles and captions
			// arrays must be at least as long, because getItem indexes them by the same position.
			return getResources().getStringArray(R.array.Gallery205902_photo_files).length;
		}

		@Override
		public android.support.v4.app.Fragment getItem (int position) {

			// Stays null when resources or any of the arrays are unavailable, and the pager then
			// gets no fragment for that position.
			Fragment fragment = null;

			Resources resources = getResources();
			if (resources != null) {
				String[] filenames = resources.getStringArray(R.array.Gallery205902_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery205902_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery205902_photo_captions);

				if (filenames != null && titles != null && captions != null) {
					// The path is relative to the assets root and uses the same prefix as
					// getPhotoPath, so sharing and wallpaper code resolve to the same file.
					String resName = "Gallery205902/gallery_991027_811309_205902/" + filenames[position];

					// captionsVisible and imageLoader are read from the activity when the fragment
					// is created, so a page built after a caption toggle starts in the new state.
					fragment = PhotoViewerFragment.newInstance(
							resName,
							titles[position],
							captions[position],
							captionsVisible,
							imageLoader);
				}
			}

			return fragment;
		}

		@Override
		public Object instantiateItem (ViewGroup container, int position) {

			// The base class returns the fragment already held for this position, or creates one
			// through getItem. The cast assumes every page is a PhotoViewerFragment.
			Object ret = super.instantiateItem(container, position);

			if (ret != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) ret;

				// Any earlier reference for this position is cleared before being replaced, so
				// each position maps to at most one live fragment.
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}

				fragmentRefs.put(position, new WeakReference(fragment));
			}

			return ret;
		}
	}

	/**
	 * Receiver class for receiving notification of wallpaper changed events.
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			// A toast appears only for a change this activity started. Wallpaper changes made
			// elsewhere while nothing is pending stay silent, and resetting the flag limits each
			// request to one toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	// Fields ---------------------------------------------------------------------------------
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;
	int pendingPosition = -1;

	// Template settings
	private boolean restorePosition = true;

	/**
	 * These flags are fixed here. They decide which menu items exist and whether the share and
	 * wallpaper paths run at all.
	 */
	private boolean wallpaperEnabled = false;
	private boolean shareEnabled     = true;
	private boolean captionsEnabledByDefault = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the pair must stay balanced across
	 * the activity's life.
	 */
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
	/**
	 * Set just before a direct WallpaperManager write, and cleared either when that write fails or
	 * by the receiver once the change broadcast arrives.
	 */
	private boolean                 wallpaperPending                   = false;

	// Private data ---------------------------------------------------------------------------------
	private boolean               captionsVisible = captionsEnabledByDefault;
	/**
	 * Assigned in onCreate before the adapter is attached, so every fragment built by getItem
	 * receives a non-null loader.
	 */
	private ThumbnailLoader imageLoader    = null;

	private static NavigationHelper navigationHelper = new NavigationHelper();

	// Methods --------------------------------------------------------------------------------------

	/**
	 * Copies the photo at the given position to the public pictures directory and returns
	 * the Uri of the copy.
	 */
	private Uri exportImage(int currentPos, boolean isAttachMode) {

		// Returns null when the position has no photo. A result is possible only once a
		// destination file name could be built.
		Uri outputFileUri = null;
		String assetPath = getPhotoPath(currentPos);

		if(assetPath != "")
		{

			Uri assetUri = Uri.parse(assetPath);

			if(assetUri != null) {

				String filename = assetUri.getLastPathSegment();

				// The extension keeps its dot, so "photo.png" gives ".png". A name without a dot
				// gives an empty extension.
				String     extension    = (filename == null || filename.lastIndexOf(".") < 0) ? "" : filename.substring(filename.lastIndexOf("."));
				String     prefix       = filename;

				// In attach mode the copy is named "wallpaper" plus the asset's extension, so
				// "a.png" is exported as "wallpaper.png". A missing name falls back to ".jpg".
				if (isAttachMode) {
					if (filename != null && !"".equals(filename)) {
						extension = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
						prefix = "wallpaper";
					} else {
						prefix = "wallpaper";
						extension = ".jpg";
					}
				} else if(filename == null || "".equals(filename)) {
					prefix = "image";
					extension = ".jpg";
				}

				File imgOutputDirectory = null;
				// getExternalStoragePublicDirectory only exists from API level 8, so older
				// platforms build the same Pictures subfolder path by hand.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					imgOutputDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Latest Wall Shelves Design");
				}
				else
				{
					imgOutputDirectory = new File(
							android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" +
							File.separator + "Latest Wall Shelves Design");
				}

				// The subfolder and its parents are created on the first export, and later exports
				// reuse them.
				if (!imgOutputDirectory.exists()) {
					imgOutputDirectory.mkdirs();
				}

				String outputPath = imgOutputDirectory.getAbsolutePath();

				if (outputPath != null) {
					outputPath = buildUniqueFileUri(outputPath, prefix, extension);
				}

				if (outputPath != null) {
					outputFileUri = Uri.parse(outputPath);
				}

				File outputFile = null;

				if(outputFileUri != null) {
					outputFile = new File(outputFileUri.getPath());
				}

				if (outputFile != null) {
					try{
						// openFd only works for assets stored uncompressed in the package.
						// Otherwise it throws an IOException, which the catch below handles.
						AssetFileDescriptor resourceFd = getResources().getAssets().openFd(assetPath);
						copyAssetToFile(resourceFd, outputFile);

						// Asks the media scanner to index the copy so it gets a MediaStore row and
						// shows up in gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri));
					}
					catch(java.io.IOException e){
						e.printStackTrace();
						// The partial or empty copy is deleted so a failed export leaves no broken
						// file behind.
						outputFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return outputFileUri;
	}

	/**
	 * Build a unique file name for the destination file using the supplied path,   * prefix and
	 * extension.   *   * @param path the file path   * @param prefix the file name prefix   *
	 * @param extension the file extension
	 *
	 * @return a unique file Uri as a string
	 */
	private static String buildUniqueFileUri (String path, String prefix, String extension) {

		// Numbers are appended until a free name is found. If "wallpaper.png" and "wallpaper1.png"
		// both exist, the result ends in "wallpaper2.png".
		int count = 0;
		String filename = prefix + extension;
		File imageFile = new File(path, filename);

		while (imageFile.exists()) {
			count ++;
			filename = prefix + count + extension;
			imageFile = new File(path, filename);
		}
		// The path is joined as plain text with no URI encoding, and callers read it back through
		// Uri.getPath.
		return "file://" + path + File.separator + filename;
	}

	/**
	 * Request the storage permission so we can set the wallpaper.
	 */
	private int permissionRequestCode;

	private void requestStoragePermission() {
		// Request code 2 must match the case in onRequestPermissionsResult. The direct request
		// below passes the same literal 2.
		permissionRequestCode = 2;

		// If the permission is already granted, the wallpaper is set right away for the page on
		// screen, and no result callback is involved.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial without "don't ask again". An explanation dialog is
			// shown first, where OK sends the system request and Cancel does nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery205902_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setMessage(text)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create();
				dialog.show();
			} else {
				// On a first request, or after a permanent denial, the system answers directly and
				// the outcome arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		} else {
			int currentPos = viewPager.getCurrentItem();
			setAsWallpaper(currentPos);
		}
	}

	/**
	 * Refresh the information display shown in a PhotoViewFragment
	 */
	private void refreshFragment (int idx, boolean visible, boolean animate) {
		// The bounds check lets callers pass out-of-range indexes, such as position+1 on the last
		// page, without effect.
		if (idx >= 0 && idx < pagerAdapter.getCount()) {
			// instantiateItem serves as a lookup here. It returns the existing fragment, or
			// creates one through getItem and records its weak reference.
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, idx);
			if (fragment != null) {
				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	/**
	 * Copies an asset to the given file.
	 */
	private static void copyAssetToFile (AssetFileDescriptor inputFd, File destination)
	throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// Copies in 8 KiB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8 * 1024];

			inputStream = new BufferedInputStream(inputFd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destination));
			while (true) {
				int numBytesRead = inputStream.read(buffer);
				if (numBytesRead == -1)
					break;
				outputStream.write(buffer, 0, numBytesRead);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		} finally {
			// Closing the buffered output stream flushes its last bytes, so a close failure can
			// leave an incomplete file. It is rethrown so exportImage deletes the copy.
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
		}
	}

	/**
	 * Create and populate an intent to perform a Share operation with the
	 * currently-selected image
	 *
	 * @return an intent, ready to startActivity()
	 */
	private Intent createShareIntent (int currentPos) {

		// Returns null when sharing is disabled or the position has no photo, and callers then
		// start nothing.
		Intent shareIntent = null;

		if (shareEnabled) {
			shareIntent = new Intent(Intent.ACTION_SEND);

			if (shareIntent != null) {

				// Every photo is declared as image/jpeg, whatever its file extension.
				shareIntent.setType("image/jpeg");

				if (shareEnabled) {
					String imagePath = getPhotoPath(currentPos);
					if(imagePath != "")
					{
						// Receiving apps read the image through the FileAssetProvider content URI
						// with the asset-relative path appended, so no copy to storage is needed
						// for sharing.
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Pelnerex.WallShelves.NextDesignGeneration.provider.FileAssetProvider/" + imagePath));
					}
					else
					{
						shareIntent = null;
					}
				}
			}

			if (shareIntent != null) {
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return shareIntent;
	}

	/**
	 * Get the path to the photo at the specified index.
	 */
	private String getPhotoPath (int idx) {
		String[] filenames = getResources().getStringArray(R.array.Gallery205902_photo_files);
		String resName;

		if (idx >= 0 && idx < filenames.length && !"".equals(filenames[idx])) {
			resName = "Gallery205902/gallery_991027_811309_205902/" + filenames[idx];
		}
		else
		{
			resName = "";
		}
		return resName;
	}

	/**
	 * Set the current image as the wallpaper.
	 */
	@SuppressWarnings("deprecation")
	private void setAsWallpaper (int pos) {

		// The whole method is gated on wallpaperEnabled, so with the setting above it returns at
		// once.
		if (wallpaperEnabled) {
			// The direct stream write runs only before Gingerbread and when WallpaperHelper does
			// not prefer a chooser. Every other case goes through export and ACTION_ATTACH_DATA.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {

				String resName = getPhotoPath(pos);
				if(resName != "")
				{
					try {
						// Set before writing, so the ACTION_WALLPAPER_CHANGED broadcast that
						// follows produces the success toast.
						wallpaperPending = true;

						try (InputStream stream = getResources().getAssets().open(resName)) {
							WallpaperManager.getInstance(this).setStream(stream);
						}

						// Only called here. Its returned title is discarded.
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {

				if (wallpaperEnabled) {
					String resName = getPhotoPath(pos);
					if(resName != "")
					{
						// Exports in attach mode, which gives a "wallpaper" file name and a media
						// scan request for the copy.
						Uri exportedImageUri = exportImage(pos, true);

						final String[] imageColumns = {MediaStore.Images.Media._ID};
						String imageOrderBy = null;
						Cursor imageCursor = null;
						Uri imageUri = null;

						File outputFile = new File(exportedImageUri.getPath());

						String outputPath = outputFile.getAbsolutePath();

						// Looks up the MediaStore row whose DATA column equals the exported file's
						// absolute path.
						imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								imageColumns, MediaStore.Images.Media.DATA+"=? ", new String[]{outputPath}, imageOrderBy);

						if(imageCursor != null && imageCursor.moveToFirst())
						{
							int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else if(outputFile.exists())
						{
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, outputPath);
							imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (imageCursor != null) {
							imageCursor.close();
						}

						// Without a MediaStore Uri no chooser is shown, and nothing further
						// happens.
						if(imageUri != null)
						{
							Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setAsIntent.setDataAndType(imageUri, "image/*");
							setAsIntent.putExtra("mimeType", "image/*");
							// The grant flags let whichever app is chosen open the image behind
							// the MediaStore Uri.
							setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();

							try{
								startActivity(chooser);

							}catch (ActivityNotFoundException e)
							{
								// Reached when no app handles ACTION_ATTACH_DATA.
								// WallpaperHelper's fallback is used if it has one, otherwise the
								// asset is streamed directly, as on older platforms.
								if(WallpaperHelper.hasFallback())
								{
									WallpaperHelper.showFallback(this);
								}
								else
								{
									try {
										if(resName != "")
										{
											try {
												wallpaperPending = true;

												try (InputStream stream = getResources().getAssets().open(resName)) {
													WallpaperManager.getInstance(this).setStream(stream);
												}

												getActivityTitleForAnalytics();
											} catch (IOException e2) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}catch(NullPointerException e2)
									{}
								}
							}
						}
					}
				}
			}
		}
	}

	// AndromoActivity implementation ---------------------------------------------------------------

	/**
	 * Get the activity title used for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Gallery205902_activity_title);
	}

	/**
	 * Get the activity type used for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics () {
		return "Photo";
	}

	/**
	 * Get the detail overrides resource id, using the pinned variant of an unpinned style.
	 */
	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts, and any other style id
		// passes through unchanged.
		int themeResId = super.getDetailOverridesResId();

		if (themeResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			themeResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (themeResId == R.style.DetailOverrides_UnpinnedNoImage) {
			themeResId = R.style.DetailOverrides_PinnedNoImage;
		}

		return themeResId;
	}

	/**
	 * This activity does not handle a custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Whether or not a parent activity is reachable from the current activity.
	 */
	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by NavigationHelper with the "material" argument.
		return navigationHelper.isParentReachable(this, "material");
	}

	/**
	 * Whether or not the toolbar is enabled.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Event handlers -------------------------------------------------------------------------------
	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {

		int currentPos = viewPager.getCurrentItem();

		if(currentPos != -1) {

			// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed without any action.
			switch (item.getGroupId()) {

				case 1:
					if (wallpaperEnabled) {

						requestStoragePermission();
					}
					break;

				case 2:
					break;

				case 3:
					// Share
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(currentPos);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else{
			return super.onContextItemSelected(item);
		}
		// Returning true marks the item as handled, so the superclass does not see it.
		return true;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery205902_activity_title);

		// On recreation the caption state is restored, with true as the default if the key is
		// missing. A fresh start uses captionsEnabledByDefault. This must happen before the
		// adapter creates fragments.
		captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabledByDefault;

		imageLoader = ThumbnailLoader.getInstance(this);

		// Wallpaper feedback
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered before any wallpaper request can be made, so the success broadcast is never
		// missed.
		registerReceiver(wallpaperChangedReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		// Locate and populate the ViewPager
		viewPager = (PhotoViewPager) findViewById(R.id.pager);

		// Converts 16 dp to pixels for the gap between pages, which gives 32 px at a density of
		// 2.0.
		float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		viewPager.setPageMargin((int) margin);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// The index_position extra chooses the starting page without animation. A missing extra or
		// -1 leaves the pager on page 0.
		if (restorePosition) {
			Bundle bundle = getIntent().getExtras();
			int index = -1;

			if (bundle != null){
				index = bundle.getInt("index_position", -1);
			}

			if (index != -1){
				viewPager.setCurrentItem(index, false);
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// The group ids here are what onContextItemSelected switches on, and both handlers depend
		// on that pairing.
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {

			// The caption toggle is removed when captions start disabled, so captionsVisible can
			// then only change through restored state.
			if (!captionsEnabledByDefault) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {

			// Added under R.id.share so onOptionsItemSelected routes it to the share chooser.
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
				AdPlacement.Type.CONTENT);
	}

	@Override
	public void onDestroy () {
		super.onDestroy();

		// Balances the registerReceiver call in onCreate, and leaving it out would leak the
		// receiver.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {
			case R.id.set_as_wallpaper:
				// There is no wallpaperEnabled check here, because the item is removed from the
				// menu when the feature is off.
				requestStoragePermission();
				break;

			case R.id.share:
				Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;

			case R.id.captions:

				// The current page animates its caption change, while the other live pages below
				// switch immediately.
				captionsVisible = !captionsVisible;

				int currentItemNumber = viewPager.getCurrentItem();

				refreshFragment(currentItemNumber, captionsVisible, true);

				// Positions that were never instantiated have no entry, and destroyed ones hold
				// cleared references, so both give a null fragment and are skipped.
				for (int i = 0; i < pagerAdapter.getCount(); ++i) {

					Fragment storedFragment = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
					if (ref != null) {
						storedFragment = ref.get();
					}

					PhotoViewerFragment fragment = (PhotoViewerFragment) storedFragment;

					if (i != currentItemNumber && fragment != null) {
						// Disabling caption animations if not the current view.
						fragment.setCaptionVisible(captionsVisible, false);
					}
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {

		// Make sure the current and the next page are initialized.
		refreshFragment(position, captionsVisible, false);
		// Also prepares the page sliding into view. On the last page, refreshFragment ignores the
		// out-of-range index.
		refreshFragment(position+1, captionsVisible, false);

	}

	@Override
	public void onPageSelected (int position) {
		viewPager.touchTarget = null;
		// Makes sure the newly selected page shows the current caption state even if it was
		// created or restored before the last toggle.
		refreshFragment(position, captionsVisible, false);
	}

	@Override
	public void onPageScrollStateChanged (int state) {
	}

	@Override
	protected void onPause () {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int currentPos;

		switch (requestCode) {
			// Matches the request code used in requestStoragePermission.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the page on screen when the result arrives, which may differ from the
					// page shown when permission was requested.
					currentPos = viewPager.getCurrentItem();
					setAsWallpaper(currentPos);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}

	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Uses the same key and the same default of true as onCreate, so both restore paths
			// agree.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saved under "CaptionState", which both onCreate and onRestoreInstanceState read.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected void onStart () {
		super.onStart();
	}

	@Override
	protected void onStop () {
		super.onStop();
	}

	@Override
	protected void setContentView () {
		// onCreate casts R.id.pager to PhotoViewPager and R.id.contentAdLayout to LinearLayout, so
		// this layout must contain views of those types.
		setContentView(R.layout.photo_main);
	}
}

/*
 * Builds one viewer page from its arguments. newInstance packs the path, title, caption and
 * caption visibility into the Bundle but keeps the loader only in a field, so a page the system
 * recreates finds no loader and falls back to the shared ThumbnailLoader. onCreateView tags the
 * ImageView with its asset path before asking the loader; a cached image is set at once, otherwise
 * ImageLoadCallback sets it later if the tag still matches. setCaptionVisible records the choice
 * in the arguments before touching the panel, so it works before the view exists and after it is
 * destroyed.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One page of a photo viewer: the photo, its title and its caption.
 */
public class PhotoViewerFragment extends Fragment {
    private static final String ARG_ASSET_PATH = "asset_path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_CAPTIONS_VISIBLE = "captions_visible";

    private ThumbnailLoader loader;
    private View captionPanel;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ThumbnailLoader loader) {
        final PhotoViewerFragment fragment = new PhotoViewerFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ASSET_PATH, assetPath);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CAPTION, caption);
        args.putBoolean(ARG_CAPTIONS_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.loader = loader;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final View root = inflater.inflate(R.layout.photo_viewer_fragment, container, false);
        ((TextView) root.findViewById(R.id.photo_title)).setText(args.getString(ARG_TITLE));
        ((TextView) root.findViewById(R.id.photo_caption)).setText(args.getString(ARG_CAPTION));
        captionPanel = root.findViewById(R.id.caption_panel);
        // No animation here, so a page shows its caption state at once when first built.
        setCaptionVisible(args.getBoolean(ARG_CAPTIONS_VISIBLE), false);

        final ImageView photo = (ImageView) root.findViewById(R.id.photo);
        // a page rebuilt after recreation has no loader handed to it
        if (loader == null) {
            loader = ThumbnailLoader.getInstance(getActivity());
        }
        final String assetPath = args.getString(ARG_ASSET_PATH);
        photo.setTag(assetPath);
        final BitmapDrawable cached = loader.loadDrawable(assetPath, new ImageLoadCallback(photo, assetPath));
        // On a cache hit the loader schedules nothing, so no callback will come; the image is set
        // and the tag cleared here, as the callback would do.
        if (cached != null) {
            photo.setImageDrawable(cached);
            photo.setTag(null); // loaded
        }
        // a long press on the photo opens the activity's context menu
        getActivity().registerForContextMenu(photo);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so later setCaptionVisible calls only update the arguments instead of touching a
        // detached view.
        captionPanel = null;
    }

    /**
     * Shows or hides the caption panel; kept in the arguments, so a rebuilt page keeps it too.
     */
    public void setCaptionVisible(boolean visible, boolean animate) {
        getArguments().putBoolean(ARG_CAPTIONS_VISIBLE, visible);
        if (captionPanel == null) {
            return;
        }
        final int visibility = visible ? View.VISIBLE : View.GONE;
        // Fades only when asked and when the state really changes; hiding a visible panel, for
        // instance, plays a 1-to-0 alpha fade of the short system duration.
        if (animate && captionPanel.getVisibility() != visibility) {
            final AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            captionPanel.startAnimation(fade);
        }
        captionPanel.setVisibility(visibility);
    }
}

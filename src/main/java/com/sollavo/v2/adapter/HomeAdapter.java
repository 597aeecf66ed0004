/*
 * Feeds a RecyclerView with an optional hero row at position 0, followed by one row per feed tile.
 * Whether the hero exists, and which kind it is, is worked out on demand from the hero type and
 * from whichever of the current show and playing song are set. getItemCount and getTilePosition
 * both ask getItemViewType(0), so the row count and the tile index shift always agree. Each setter
 * stores its value and calls notifyDataSetChanged only when something visible may change. The two
 * inner view holders read the adapter's fields directly while binding. The tile layout, the title
 * text and the image scaling all depend on the margin flag, which the constructor computes once.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.FeedModel;
import com.sollavo.core.models.PageFeatureModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.TileModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.HeroView;
import com.sollavo.v2.view.TwitterTextView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * TYPE_SHOW and TYPE_SONG both produce a HeroViewHolder, and TYPE_FEED produces a
	 * TileViewHolder.
	 */
	private static final int TYPE_SHOW = 0;
	private static final int TYPE_SONG = 1;
	private static final int TYPE_FEED = 2;

	private static final float TILE_IMG_RATIO = 1f;

	private static final String TAG = HomeAdapter.class.getSimpleName();

	/**
	 * Replaced wholesale by setFeed and always indexed through getTilePosition, never directly by
	 * adapter position.
	 */
	private final List<TileModel> mTiles = new ArrayList<>();

	private OnItemClickListener mListener;
	private ShowModel mCurrentShow;
	private SongModel mPlayingSong;

	private String mHeroImage;
	private FeedModel.HeroType mHeroType;
	private float mHeroRatio;

	/**
	 * True only for a three-column layout with tile margins enabled, or when the feature lookup
	 * throws. It selects the tile layout, the title and subtitle text, the image scale type, and
	 * whether the image container is resized.
	 */
	private boolean isTileHasMargins = false;
	private Context context; // used for the resources of the tile image hierarchy

	public HomeAdapter(Context context) {
		try {
			this.context = context;
			PageFeatureModel model = SollavoDataStore.getInstance().getFeaturesModel();
			if (model != null) {
				// Example: 3 columns with margins on gives true; 2 columns, or margins off, gives
				// false; a null model leaves the default false.
				this.isTileHasMargins = ((model.getNumOfColumns() == 3) && model.getUseTileMargin());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			// A null pointer anywhere in the lookup falls back to the margin layout.
			this.isTileHasMargins = true;
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mListener = listener;
	}

	public void setCurrentShow(ShowModel show) {
		Log.d(TAG, "setting current show");
		// The show must be non-null because equals is called on it.
		boolean isEqual = show.equals(mCurrentShow);
		if (!isEqual) {
			mCurrentShow = show;
		}

		// A changed show is always stored, but the list refreshes only when the hero type is unset
		// or is not SONG.
		if ((mHeroType == null || mHeroType != FeedModel.HeroType.SONG)
				&& !isEqual) {

			Log.d(TAG, "current show is set");
			notifyDataSetChanged();
		}
	}

	public void setPlayingSong(SongModel song) {
		Log.d(TAG, "setting current song");

		// A null song arriving while no song is stored counts as a change, so it is stored again
		// and can trigger another refresh.
		boolean isEqual = (mPlayingSong != null && mPlayingSong.equals(song));
		if (!isEqual) {
			mPlayingSong = song;
		}

		// The mirror of setCurrentShow: it refreshes only when the hero type is unset or is SONG.
		if ((mHeroType == null || mHeroType == FeedModel.HeroType.SONG)
				&& !isEqual) {

			Log.d(TAG, "current song is set");
			notifyDataSetChanged();
		}
	}

	public void setHeroType(FeedModel.HeroType heroType) {
		// An unset current type always counts as a change, so passing null while the type is
		// already null still refreshes.
		if (mHeroType == null || mHeroType != heroType) {
			mHeroType = heroType;
			notifyDataSetChanged();
		}
	}

	public void setHeroImage(String heroImage) {
		// A null stored image always counts as a change, so it refreshes even when both values are
		// null.
		if (mHeroImage == null || !mHeroImage.equals(heroImage)) {
			mHeroImage = heroImage;
			notifyDataSetChanged();
		}
	}

	/**
	 * Copies the given tiles into the adapter's own list; a null list gives an empty feed, and the
	 * list refreshes in every case.
	 */
	public void setFeed(List<TileModel> tiles) {
		mTiles.clear();

		if (tiles != null) {
			mTiles.addAll(tiles);
		}

		notifyDataSetChanged();
	}

	public void setHeroRatio(float ratio) {
		// Exact float comparison: any difference at all triggers a refresh.
		if (mHeroRatio != ratio) {
			mHeroRatio = ratio;
			notifyDataSetChanged();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.e("Timing", "onCreateViewHolder");
		// Tile rows inflate the margin or no-margin layout according to isTileHasMargins. Both
		// hero types share a HeroView built in code that fills the width and wraps its height.
		if (viewType == TYPE_FEED) {
			int homeTileLayoutId;
			if (isTileHasMargins) {
				homeTileLayoutId = R.layout.item_home_tile;
			} else {
				homeTileLayoutId = R.layout.item_home_tile_new;
			}
			View v = LayoutInflater.from(parent.getContext()).inflate(homeTileLayoutId, parent, false);
			Log.e("Timing", "onCreateViewHolder. Created TileViewHolder");
			return new TileViewHolder(v);
		} else {
			HeroView view = new HeroView(parent.getContext());
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			return new HeroViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		Log.e("Timing", "BindViewHolder with position - " + position);
		if (viewHolder.getItemViewType() == TYPE_FEED) {
			TileViewHolder holder = (TileViewHolder) viewHolder;
			holder.bindTile();
		} else {
			HeroViewHolder holder = (HeroViewHolder) viewHolder;
			holder.bindHero();
		}
	}

	@Override
	public int getItemCount() {
		// Example: with 5 tiles and a SONG hero whose song is playing, row 0 is TYPE_SONG, so the
		// count is 6. If neither a song nor a show is set, row 0 falls back to TYPE_FEED and the
		// count is 5.
		return mTiles.size() + (getItemViewType(0) == TYPE_FEED ? 0 : 1);
	}

	private int getTilePosition(int position) {
		// Example: with a hero, adapter position 3 maps to tile index 2, and the hero position 0
		// maps to -1.
		return getItemViewType(0) == TYPE_FEED ? position : position - 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0 can be a hero. A SONG hero prefers the playing song and falls back to
		// the current show, while SHOW and IMAGE heroes need the current show. In any other case,
		// including a hero whose data is missing, row 0 is an ordinary tile.
		if (position == 0 && mHeroType != null) {
			switch (mHeroType) {
				case SONG:
					if (mPlayingSong != null) {
						return TYPE_SONG;
					} else if (mCurrentShow != null) {
						return TYPE_SHOW;
					}
					break;
				case SHOW:
				case IMAGE:
					if (mCurrentShow != null) {
						return TYPE_SHOW;
					}
					break;
			}
		}

		return TYPE_FEED;
	}

	public boolean isHeader(int position) {
		// Unlike getItemViewType, for SHOW and IMAGE this also counts a non-empty hero image as a
		// header, even without a current show.
		if (position == 0 && mHeroType != null) {
			switch (mHeroType) {
				case SONG:
					return mPlayingSong != null || mCurrentShow != null;
				case SHOW:
				case IMAGE:
					return mCurrentShow != null || !TextUtils.isEmpty(mHeroImage);
			}
		}

		return false;
	}

	/**
	 * Tile clicks receive the index into the tile list, not the adapter position.
	 */
	public interface OnItemClickListener {
		void onTileClick(TileModel tile, int position, View v);
		void onHeroClick(ShowModel show, View v);
	}

	/**
	 * Reused for both show and song heroes; each bind picks the content from the holder's current
	 * view type.
	 */
	public class HeroViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		HeroView heroView;

		public HeroViewHolder(View itemView) {
			super(itemView);
			heroView = (HeroView) itemView;
			heroView.needToUseMeasuredDimensions(false);
			// Blur is on by default and is turned off for the full radio app configuration.
			heroView.setBlurBackground(true);
			if (AppConfigDataStore.getInstance().isFullSollavoRadioApp()) {
				heroView.setBlurBackground(false);
			}
			heroView.setOnClickListener(this);
		}

		public void bindHero() {
			// Set constant image ratio
			heroView.setImageRatio(mHeroRatio);
			switch (getItemViewType()) {
				case TYPE_SHOW:
					// A TYPE_SHOW row shows the plain hero image, with the like view hidden, only
					// for an IMAGE hero that has a non-empty image URL. Otherwise it shows the
					// current show together with its like view.
					if (!TextUtils.isEmpty(mHeroImage)
							&& mHeroType == FeedModel.HeroType.IMAGE) {
						heroView.hideLikeView();
						heroView.setImage(mHeroImage);
					} else {
						heroView.showLikeView();
						heroView.setShow(mCurrentShow);
					}
					break;
				case TYPE_SONG:
					heroView.setSong(mPlayingSong);
					break;
			}
		}

		@Override
		public void onClick(View v) {
			// Only SHOW heroes report clicks, and only while row 0 still resolves to TYPE_SHOW;
			// SONG and IMAGE heroes ignore clicks.
			if (mListener != null
					&& (mHeroType == FeedModel.HeroType.SHOW && HomeAdapter.this.getItemViewType(getAdapterPosition()) == TYPE_SHOW)) {
				mListener.onHeroClick(mCurrentShow, heroView);
			}
		}
	}

	/**
	 * Holds the subviews of both regular tiles and WEB tiles; bindTile toggles which of the two
	 * holders is visible.
	 */
	public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView tvTitle;
		TwitterTextView tvSubtitle;
		SimpleDraweeView ivImage;
		LinearLayout imagesContainer;

		// Layouts for WEB tiles
		ViewGroup webTile;
		ViewGroup originalTile;
		WebView tileWebView;

		public TileViewHolder(View itemView) {
			super(itemView);

			// A NullPointerException during lookup or setup is printed and swallowed, so later
			// fields may stay null and the column resize may be skipped.
			try {
				tvTitle = (TextView) itemView.findViewById(R.id.home_tile_title);
				// The title is right-aligned for RTL locales only in the margin layout and only
				// outside the Galatz app configuration.
				if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp() && LocaleUtils.getInstance().isRtlLocale()) {
					tvTitle.setGravity(Gravity.RIGHT);
				}

				tvSubtitle = (TwitterTextView) itemView.findViewById(R.id.home_tile_subtitle);

				ivImage = (SimpleDraweeView) itemView.findViewById(R.id.home_tile_image);

				imagesContainer = (LinearLayout) itemView.findViewById(R.id.images_container);

				webTile = (ViewGroup) itemView.findViewById(R.id.webTileHolder);

				originalTile = (ViewGroup) itemView.findViewById(R.id.originalTileHolder);

				tileWebView = (WebView) itemView.findViewById(R.id.tileWebView);

				itemView.setOnClickListener(this);

				// check column numbers and resize view
				if (SollavoDataStore.getInstance().getClientFeatures().getNumOfColumns() == 2 ) {
					DisplayMetrics metrics = itemView.getContext().getResources().getDisplayMetrics();
					int width = metrics.widthPixels / 2;
					itemView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
				}


			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// Translates the adapter position to a tile index. A negative result, such as the
				// hero row or an unbound holder, is logged instead of dispatched.
				int position = getTilePosition(getAdapterPosition());

				if (position >= 0) {
					mListener.onTileClick(mTiles.get(position), position, itemView);
				} else {
					Logger.logE("FATAL ERROR: Position less then 0");
				}
			}
		}

		public void bindTile() {
			// The tile index comes from the holder's current adapter position, so this must run
			// while the holder is bound at a tile row.
			final TileModel tile = mTiles.get(getTilePosition(getAdapterPosition()));

			if (tile.getType() == TileModel.Type.WEB) {
				webTile.setVisibility(View.VISIBLE);
				originalTile.setVisibility(View.GONE);

				// handle setting the data for WEB feed type
				tileWebView.clearFocus();
				// Consumes every touch so the WebView neither scrolls nor handles taps itself, and
				// forwards ACTION_UP to onClick so the tile click still reaches the listener.
				tileWebView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// consume ontouch, but handle click since it gets lost
						if (event.getAction() == MotionEvent.ACTION_UP) {
							onClick(v);
						}
						return true;
					}
				});
				// These settings show the page at 100% scale with zooming and scrollbars off, and
				// enable JavaScript plus DOM and database storage for the embedded page.
				tileWebView.getSettings().setLoadWithOverviewMode(true);
				tileWebView.getSettings().setUseWideViewPort(false);

				tileWebView.setInitialScale(100);

				tileWebView.getSettings().setBuiltInZoomControls(true);

				tileWebView.getSettings().setDisplayZoomControls(false);

				tileWebView.getSettings().setSupportZoom(false);

				tileWebView.getSettings().setAppCacheEnabled(true);

				tileWebView.getSettings().setDatabaseEnabled(true);

				tileWebView.getSettings().setDomStorageEnabled(true);

				tileWebView.setHorizontalScrollBarEnabled(false);

				tileWebView.setVerticalScrollBarEnabled(false);

				tileWebView.getSettings().setJavaScriptEnabled(true);

				tileWebView.setWebChromeClient(new WebChromeClient());

				// Setting a WebViewClient keeps any navigation inside this WebView instead of
				// handing it to an external browser.
				tileWebView.setWebViewClient(new WebViewClient());

				// get user agent
				String ua = tileWebView.getSettings().getUserAgentString();
				// assign user agent
				tileWebView.getSettings().setUserAgentString(ua);

				// load html page from url
				tileWebView.loadUrl(tile.getSourceUrl());

			} else { // use the old logic for loading non-webType home tiles
				webTile.setVisibility(View.GONE);
				originalTile.setVisibility(View.VISIBLE);
				// handle setting data for the rest types of feeds
				if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
					tvTitle.setText(tile.getTileTitle(tvTitle.getContext()));
				}

				@DrawableRes int drResId = getDrawableResId(tile.getType());

				// The type icon goes on the right in RTL locales and on the left otherwise, so it
				// comes before the text in reading order.
				if (LocaleUtils.getInstance().isRtlLocale()) {
					tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, drResId, 0);
				} else {
					tvTitle.setCompoundDrawablesWithIntrinsicBounds(drResId, 0, 0, 0);
				}

				// Only Twitter tiles keep their subtitle formatting.
				tvSubtitle.setSuppressFormatting(tile.getType() != TileModel.Type.TWITTER);

				// header - title; body - subtitle

				if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
					if (tile.getType() == TileModel.Type.STREAM) {
						tvSubtitle.setText(tile.getTitle());
					} else {
						tvSubtitle.setText(tile.getTileSubtitle());
					}
				} else {
					tvSubtitle.setText(tile.getTitle());
				}

				setImage(tile);
			}

		}

		@DrawableRes
		private int getDrawableResId(TileModel.Type type) {
			int resId;

			switch (type) {
				case FACEBOOK:
					resId = R.drawable.ic_tile_facebook;
					break;
				case TWITTER:
					resId = R.drawable.ic_tile_twitter;
					break;
				case INSTAGRAM:
					resId = R.drawable.ic_tile_instagram;
					break;
				case VIDEO:
					resId = R.drawable.ic_tile_video;
					break;
				case LISTEN_AGAIN:
				case STREAM:
					resId = R.drawable.ic_tile_listen;
					break;
				case PODCAST:
					resId = R.drawable.ic_tile_podcast;
					break;
				case PRIVATE_COLLECTION:
					resId = R.drawable.ic_tile_private_collection;
					break;
				case PAGE_LINK:
					resId = R.drawable.link;
					break;
				default:
					resId = R.drawable.ic_tile_article;
			}

			return resId;
		}

		public void setImage(TileModel tile) {
			String imageUrl = tile.getImageUrl();

			// A missing URL or a zero thumbnail dimension hides the image and shrinks its
			// container to wrap its content.
			if (TextUtils.isEmpty(imageUrl)
					|| tile.getThumbnailWidth() == 0
					|| tile.getThumbnailHeight() == 0) {

				ivImage.setVisibility(View.GONE);
				changeImageContainerSize(true);

			} else {
				ivImage.setVisibility(View.VISIBLE);
				changeImageContainerSize(false);

				int width;
				int height;

				// The image is decoded at a fixed 300x300, whatever the tile's thumbnail
				// dimensions are.
				width =  300;

				height = 300;

				ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(imageUrl))
						.setResizeOptions(new ResizeOptions(width, height))
						.setProgressiveRenderingEnabled(true)
						.setLocalThumbnailPreviewsEnabled(true)
						.build();

				PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
				// Passing the old controller lets Fresco reuse it when this holder is recycled for
				// another tile.
				controllerBuilder
						.setOldController(ivImage.getController())
						.setAutoPlayAnimations(true)
						.setImageRequest(request);

				DraweeController controller = controllerBuilder.build();

				// Tiles with margins fit the whole image, the others crop it
				ScalingUtils.ScaleType imageScaleType = (isTileHasMargins) ? ScalingUtils.ScaleType.FIT_CENTER : ScalingUtils.ScaleType.CENTER_CROP;
				// The hierarchy is rebuilt on every bind from the adapter's context, with the
				// album placeholder shown while loading and on failure.
				GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
						.setFailureImage(R.drawable.album_cover_placeholder)
						.setPlaceholderImage(R.drawable.album_cover_placeholder)
						.setActualImageScaleType(imageScaleType)
						.build();
				ivImage.setHierarchy(hierarchy);
				ivImage.setController(controller);
			}

		}

		private void changeImageContainerSize(boolean isHiddenImage) {
			// Margin layouts outside Galatz keep their own container size.
			if (isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp()) {
				return;
			}
			// With the image hidden, the container wraps its content. With the image shown, it
			// gets zero height and weight 60, so LinearLayout weight distribution sizes it.
			if (isHiddenImage) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				imagesContainer.setLayoutParams(params);
			} else {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						0, 60f);
				imagesContainer.setLayoutParams(params);
			}
		}
	}
}

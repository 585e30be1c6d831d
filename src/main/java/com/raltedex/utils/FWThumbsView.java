/*
 * Lays share thumbnails out in a three-column waterfall inside an AbsoluteLayout. The caller sets
 * the layout, list, activity and listener, then calls setOrigin, which computes one frame per
 * share, before layoutSubviews, which reads those frames by index. layoutSubviews recycles the
 * previous ImageViews and places one per share, showing a cached bitmap or the nopic drawable
 * until the download arrives.
 */
package com.raltedex.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.raltedex.entity.PictureShareItem;
import com.raltedex.gunxueqiu.R;

import java.util.ArrayList;

/** A waterfall of share thumbnails in three columns. */
public class FWThumbsView extends ScrollView {
	public interface OnThumbsClickListener {
		void onClick(Integer index);
	}

	private AbsoluteLayout thumbs_list;
	private ArrayList<PictureShareItem> share_list;
	private Activity activity;
	private AsyncImageLoader asyncImageLoader;
	private OnThumbsClickListener onThumbsClickListener;
	/**
	 * Frames from the last setOrigin, one per share in list order.
	 */
	private ArrayList<AbsoluteLayout.LayoutParams> origins = new ArrayList<>();
	/**
	 * ImageViews taken off the layout, reused oldest first before new ones are made.
	 */
	private ArrayList<ImageView> reusableThumbViews = new ArrayList<>();

	public FWThumbsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setThumbs_list(AbsoluteLayout thumbs_list) {
		this.thumbs_list = thumbs_list;
	}

	public void setShare_list(ArrayList<PictureShareItem> share_list) {
		this.share_list = share_list;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
		// A new loader per call starts with an empty cache.
		asyncImageLoader = new AsyncImageLoader(activity);
	}

	public void setOnThumbsClickListener(OnThumbsClickListener onThumbsClickListener) {
		this.onThumbsClickListener = onThumbsClickListener;
	}

	/** Places each share in the shortest column; returns the tallest column's height. */
	public int setOrigin() {
		// Column width is a third of the screen, integer-divided: 1080 pixels give 360.
		int width = activity.getResources().getDisplayMetrics().widthPixels / 3, maxHeight = 0;
		int[] columns = new int[3];
		Drawable nopic = activity.getResources().getDrawable(R.drawable.nopic);
		origins.clear();
		for (PictureShareItem item : share_list) {
			// The shortest column wins, with ties going left: heights 300, 200, 200 pick column 1.
			int c = columns[0] <= columns[1] && columns[0] <= columns[2] ? 0 : columns[1] <= columns[2] ? 1 : 2;
			// Height keeps the picture's ratio at column width, so 120x180 at width 360 gives 540.
			// A share missing either size uses the nopic drawable's ratio instead.
			int height = item.getWidth() <= 0 || item.getHeight() <= 0 ? width * nopic.getIntrinsicHeight() / nopic.getIntrinsicWidth()
					: width * item.getHeight() / item.getWidth();
			origins.add(new AbsoluteLayout.LayoutParams(width, height, c * width, columns[c]));
			columns[c] += height;
			maxHeight = Math.max(maxHeight, columns[c]);
		}
		return maxHeight;
	}

	public void layoutSubviews() {
		queueReusableThumbViews();
		for (int i = 0; i < share_list.size(); i++) {
			final ImageView thumb = reusableThumbViews.isEmpty() ? new ImageView(activity) : reusableThumbViews.remove(0);
			thumbs_list.addView(thumb, origins.get(i));
			final int index = i;
			thumb.setOnClickListener(v -> onThumbsClickListener.onClick(index));
			String image = share_list.get(i).getImage();
			thumb.setTag(image);
			Bitmap bitmap = image.isEmpty() ? null : asyncImageLoader.loadBitmap(image, (loaded, imageUrl) -> {
				// A recycled view may since have been given another share, so a late download for
				// a URL it no longer shows is dropped.
				if (imageUrl.equals(thumb.getTag()))
					thumb.setImageBitmap(loaded);
			});
			if (bitmap == null)
				thumb.setImageResource(R.drawable.nopic);
			else
				thumb.setImageBitmap(bitmap);
		}
	}

	public void queueReusableThumbViews() {
		for (int i = 0; i < thumbs_list.getChildCount(); i++)
			reusableThumbViews.add((ImageView) thumbs_list.getChildAt(i));
		thumbs_list.removeAllViews();
	}
}

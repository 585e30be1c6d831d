/*
 * Shows one share. It posts act=sharedetail with the share_id taken from the intent's "Tag" extra,
 * which defaults to 0. On success it sets the content text and, when the item has an image URL,
 * loads that picture into the image view asynchronously.
 */
package com.raltedex.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltedex.entity.PictureShareItem;
import com.raltedex.gunxueqiu.R;
import com.raltedex.utils.AsyncImageLoader;

import org.json.JSONObject;

public class ShareListDetails extends BaseActivity {
	private ImageView share_image;
	private TextView share_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharelistdetails);
		share_image = findViewById(R.id.share_image);
		share_content = findViewById(R.id.share_content);
		new ServerTask() {
			@Override
			protected void onReply(JSONObject result) {
				PictureShareItem item = new PictureShareItem(result.optJSONObject("item"));
				share_content.setText(item.getContent());
				// optString yields an empty string for a missing image, so a share without a
				// picture leaves the image view as the layout set it.
				if (!item.getImage().isEmpty())
					new AsyncImageLoader(ShareListDetails.this).loadBitmap(item.getImage(),
							(loaded, imageUrl) -> share_image.setImageBitmap(loaded));
			}
		}.execute("act", "sharedetail", "share_id", String.valueOf(getIntent().getIntExtra("Tag", 0)));
	}
}

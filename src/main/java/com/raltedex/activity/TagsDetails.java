/*
 * Shows a paged thumbnail grid of shared pictures that match the keywords from the launching
 * intent, fetched from the configured server in hot or new order. onCreate wires the views and
 * starts the first load. Each fetch is a LoadDataTask that reads the current page, is_hot and
 * is_new fields on a background thread and, when it finishes, appends its items to share_list,
 * which the thumbnail view also holds. A header pull or a flip of the hot/new switch resets to
 * page 1 and clears the list, while a footer pull moves to the next page until page_total is
 * reached.
 */
package com.raltedex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltedex.entity.PictureShareItem;
import com.raltedex.gunxueqiu.R;
import com.raltedex.network.NetworkManager;
import com.raltedex.utils.AsyncImageLoader;
import com.raltedex.utils.FWThumbsView;
import com.raltedex.utils.RaltedexMessage;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.SwitchButton;
import com.raltedex.utils.TryRefreshableView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsDetails extends TabMainBegin implements SwitchButton.OnChangedListener{

	private AsyncImageLoader asyncImageLoader;
	/**
	 * The same list object is handed to share_thumbs, so clearing or appending here changes what
	 * the thumbnail view lays out.
	 */
	private ArrayList<PictureShareItem> share_list;
	private FWThumbsView share_thumbs;
	private TryRefreshableView rv;
	private String tagName,keywords;
	private TextView tagsText;
	private Button tagsdetails_back;
	/**
	 * page is the 1-based page the next request asks for; page_total is filled from each
	 * response's page object and limits footer loading.
	 */
	private int page=1,page_total;
	private AbsoluteLayout thumbs_list;
	private SwitchButton hotOrnew;
	/**
	 * Exactly one of the pair is 1 at any time, and both are sent with every request; hot order is
	 * the starting state.
	 */
	private int is_hot=1,is_new=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagsdetails);
		tab_btn_index =R.id.layout_hotpage;
		super.initToolBar();
		
		// Precondition: the launching intent must carry a "keywords" extra, since it is both shown
		// as the title and sent with every request.
		keywords=getIntent().getSerializableExtra("keywords").toString();
		
		
		share_list=new ArrayList<PictureShareItem>();
		
		tagsText=findViewById(R.id.tagsText);
		tagsText.setText(keywords);
		
		tagsdetails_back=findViewById(R.id.tagsdetails_back);
		tagsdetails_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}});
		
		hotOrnew=findViewById(R.id.hotOrnew);
		hotOrnew.SetOnChangedListener("the one", this);
		hotOrnew.setChecked(true);
		
		
		asyncImageLoader=new AsyncImageLoader(this);
		rv=findViewById(R.id.trymyRV);
		share_thumbs=findViewById(R.id.trymySv);
		thumbs_list=findViewById(R.id.thumbs_list);
		share_thumbs.setThumbs_list(thumbs_list);
		share_thumbs.setShare_list(share_list);
		share_thumbs.setActivity(this);
		share_thumbs.setOnThumbsClickListener(new FWThumbsView.OnThumbsClickListener() {
			
			@Override
			public void onClick(Integer index) {
				// Collects the ids of all loaded shares in list order, so the details screen gets
				// the tapped position plus the whole sequence; tapping the third of 20 thumbnails
				// sends ID 2 and a 20-element id list.
				ArrayList<String> share_ids=new ArrayList<String>();
				for(int i=0;i<share_list.size();i++){
					share_ids.add(String.valueOf(share_list.get(i).getShare_id()));
				}
				Intent intent=new Intent();
				intent.putExtra("Tag", share_list.get(index).getShare_id());
				intent.putExtra("ID", index);
				intent.putStringArrayListExtra("sharelistitemSize", share_ids);
				intent.setClass(TagsDetails.this, ShareListDetails.class);
				startActivity(intent);
			}
		});
		//把footer view和缩略图列表关联
		rv.sv=share_thumbs;
		rv.mfooterView = findViewById(R.id.tryrefresh_footer);
		rv.mfooterViewText = findViewById(R.id.tryrefresh_footer_text);
		rv.setRefreshListener(new TryRefreshableView.RefreshListener() {
			
			@Override
			public void onRefresh() {
				// A header refresh restarts from page 1 and recycles the current thumbnail views
				// before reloading, so old and new results are never shown together.
				if(rv.mRefreshState==4){
					page=1;
					share_list.clear();
					share_thumbs.queueReusableThumbViews();
					new LoadDataTask().execute();
				}else if(rv.mfooterRefreshState==4){
					// With page_total 3, footer pulls load pages 2 and 3; a fourth pull only shows
					// the last-page toast and ends the refresh without a request.
					if(page<page_total){
						page++;
						new LoadDataTask().execute();
					}else{
						Toast.makeText(TagsDetails.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
						rv.finishRefresh();
					}
				}
			}
		});
		new LoadDataTask().execute();
		
		
	
	}
	@Override
	public void OnChanged(String strName, boolean CheckState) {
		// Both branches reset to page 1 and clear the list so results of the two orders never mix;
		// only the flag pair differs.
		if(CheckState){
			is_hot=1;
			is_new=0;
			page=1;
			share_list.clear();
			share_thumbs.queueReusableThumbViews();
			new LoadDataTask().execute();
		}else{
			is_hot=0;
			is_new=1;
			page=1;
			share_list.clear();
			share_thumbs.queueReusableThumbViews();
			new LoadDataTask().execute();
		}
	}
	/**
	 * Fetches one page into its own loaded list off the UI thread and merges it into share_list
	 * only in onPostExecute, so doInBackground never touches the shared list.
	 */
	public class LoadDataTask extends AsyncTask<String,Void,Integer>{
		private static final int STATE_FINISH = 1;//正常完成
		private static final int STATE_ERROR = 0;//异常
		private static final int STATE_FAIL = -1;//失败

		private Dialog dialog;
		private ArrayList<PictureShareItem> loaded=new ArrayList<PictureShareItem>();

		@Override
		protected void onPreExecute() {
			try {
				// Cancels whichever task was recorded as current, swallowing any exception from
				// that, then records this one so a newer load supersedes an older one.
				currentTask.cancel(true);
			} catch (Exception e) {
			}
			currentTask = this;
			// The loading dialog is shown only when a network is connected, so dialog may stay
			// null and every dismissal checks for that.
			if (NetworkManager.isNetworkConnected(getApplicationContext()))
				dialog = new RaltedexMessage(TagsDetails.this).showLoading("正在加载中...");
		}

		@Override
		protected Integer doInBackground(String... params) {
			JSONObject req = new JSONObject();
			try {
				// 根据POST参数构造json对象
				req.put("act", "sharelist");
				req.put("tag", tagName);
				req.put("keywords", keywords);
				req.put("page", page);
				req.put("is_hot",is_hot);
				req.put("is_new",is_new);
				
				JSONObject jsonObject = JSONReader.readJSON(
						getApplicationContext(), raltedexApp.getConfig()
								.getProperty("server_url"), req.toString(),
						true);
				// A null response returns STATE_ERROR, but a failure inside the item loop keeps
				// the items read so far and still returns STATE_FINISH.
				if (jsonObject != null) {
					  JSONObject jsonpage=jsonObject.getJSONObject("page");
					  page_total=jsonpage.getInt("page_total");
					  JSONArray jsonArray=jsonObject.getJSONArray("item");
						try {
							 for (int i = 0; i < jsonArray.length(); i++) {
								  JSONObject jsonObject1 = (JSONObject) (jsonArray.opt(i));
								  PictureShareItem items = new PictureShareItem(jsonObject1);
								  loaded.add(items);
					    }
						 } catch (Exception exception) {
						 exception.printStackTrace();
						 }
					return STATE_FINISH;
				} else {
					return STATE_ERROR;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return STATE_ERROR;
		}

		@Override
		protected void onCancelled() {
			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog != null)
					dialog.dismiss();
				if (result == null) {// 网络异常
					Toast.makeText(getApplicationContext(), R.string.net_error,
							Toast.LENGTH_LONG).show();
				} else {

					switch (result) {
					case STATE_FINISH:// 正常完成
					share_list.addAll(loaded);
					// The value returned by setOrigin becomes the height of thumbs_list before the
					// thumbnails are laid out, and the refresh indicator is then released.
					int maxHeight=share_thumbs.setOrigin();
					LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)thumbs_list.getLayoutParams();
					lp.height = maxHeight;
					thumbs_list.setLayoutParams(lp);
					share_thumbs.layoutSubviews();
					rv.finishRefresh();
						break;
					case STATE_FAIL:// 处理过程发生错误
						Toast.makeText(getApplicationContext(), "处理过程发生错误!",
								Toast.LENGTH_LONG).show();
						break;
					case STATE_ERROR:
						Toast.makeText(getApplicationContext(), "处理过程发生错误!",
								Toast.LENGTH_LONG).show();
						// Ending the refresh here too keeps the pull indicator from staying active
						// after an error.
						rv.finishRefresh();
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
}

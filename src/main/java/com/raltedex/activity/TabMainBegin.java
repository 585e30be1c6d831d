/*
 * Base for tab screens; initToolBar marks the tab_btn_index view selected.
 */
package com.raltedex.activity;

import android.os.AsyncTask;

public class TabMainBegin extends BaseActivity {
	protected int tab_btn_index;
	protected AsyncTask currentTask;

	protected void initToolBar() {
		findViewById(tab_btn_index).setSelected(true);
	}
}

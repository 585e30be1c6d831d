/*
 * Base activity whose onCreate caches the Application as RaltedexApp for subclasses. Its inner
 * ServerTask runs one server request off the main thread behind a loading dialog. A subclass makes
 * an anonymous ServerTask, overrides onReply and calls execute with alternating name, value
 * strings. The reply, or null on failure, reaches onPostExecute, which dismisses the dialog and
 * picks one of three outcomes.
 */
package com.raltedex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.raltedex.gunxueqiu.R;
import com.raltedex.utils.JSONReader;
import com.raltedex.utils.RaltedexMessage;

import org.json.JSONObject;

public class BaseActivity extends Activity {
	protected RaltedexApp raltedexApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		raltedexApp = (RaltedexApp) getApplication();
	}

	/** Posts name, value pairs; a reply with return 1 goes to onReply, else a toast tells why. */
	public abstract class ServerTask extends AsyncTask<String, Void, JSONObject> {
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new RaltedexMessage(BaseActivity.this).showLoading("正在加载中...");
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				JSONObject req = new JSONObject();
				// Params are taken in pairs, so ("act","login","email",e) becomes
				// {act:login,email:e}; an odd count overruns the array and ends as a null result.
				for (int i = 0; i < params.length; i += 2)
					req.put(params[i], params[i + 1]);
				return JSONReader.readJSON(getApplicationContext(), raltedexApp.getConfig().getProperty("server_url"), req.toString(), true);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			dialog.dismiss();
			if (result == null)
				Toast.makeText(getApplicationContext(), R.string.net_error, Toast.LENGTH_LONG).show();
			else if (result.optInt("return") == 1)
				onReply(result);
			else
				Toast.makeText(BaseActivity.this, result.optString("info"), Toast.LENGTH_LONG).show();
		}

		protected abstract void onReply(JSONObject result);
	}
}

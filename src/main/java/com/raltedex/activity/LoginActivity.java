/*
 * Login screen. The button checks that the trimmed email and the password are non-empty, then
 * posts act=login with them through ServerTask. On a return of 1 it stores the reply's user_id and
 * the typed email and password in RaltedexApp, shows the reply's info and closes itself.
 */
package com.raltedex.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.raltedex.gunxueqiu.R;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private EditText login_email, login_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		login_email = findViewById(R.id.login_email);
		login_pwd = findViewById(R.id.login_pwd);
		findViewById(R.id.login_button).setOnClickListener(v -> {
			final String email = login_email.getText().toString().trim();
			final String pwd = login_pwd.getText().toString();
			// Only the email is trimmed, so a password made of spaces passes this check.
			if ("".equals(email) || "".equals(pwd)) {
				Toast.makeText(LoginActivity.this, "请输入邮箱和密码", Toast.LENGTH_LONG).show();
				return;
			}
			new ServerTask() {
				@Override
				protected void onReply(JSONObject result) {
					raltedexApp.setUser_id(result.optInt("user_id"));
					raltedexApp.setEmail(email);
					raltedexApp.setUser_pwd(pwd);
					Toast.makeText(LoginActivity.this, result.optString("info"), Toast.LENGTH_SHORT).show();
					finish();
				}
			}.execute("act", "login", "email", email, "pwd", pwd);
		});
	}
}

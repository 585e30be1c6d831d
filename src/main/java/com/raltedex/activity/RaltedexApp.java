/*
 * Process-wide session and settings: it holds the user id, email and password that the login
 * screen stores, and loads config.properties from assets on the first getConfig call.
 */
package com.raltedex.activity;

import android.app.Application;

import java.util.Properties;

public class RaltedexApp extends Application {
	private int user_id;
	private String user_pwd, email;
	private Properties config;

	public Properties getConfig() {
		if (config == null) {
			config = new Properties();
			try {
				config.load(getAssets().open("config.properties"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return config;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getUser_pwd() {
		return user_pwd;
	}

	public void setUser_pwd(String user_pwd) {
		this.user_pwd = user_pwd;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}

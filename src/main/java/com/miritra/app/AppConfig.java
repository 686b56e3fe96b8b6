/*
 * Keeps app-wide constant keys and storage paths, plus a small key/value store held as a Java
 * properties file named config inside the app's private "config" directory. One shared instance is
 * bound to the Context from the first getAppConfig call. Every lookup reads the whole file again.
 * Every write reads the file, changes the loaded Properties in memory and rewrites the whole file.
 * Read errors are swallowed and give an empty set, so a missing file acts like a store with no
 * keys. getSharedPreferences is a separate store and has nothing to do with that file.
 */
package com.miritra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {
	public static final String APP_QQ_KEY = "YOUR_QQ_APP_KEY";

	public static final String KEY_NOTIFICATION_SOUND = "KEY_NOTIFICATION_SOUND";
	public static final String KEY_NOTIFICATION_VIBRATION = "KEY_NOTIFICATION_VIBRATION";
	public static final String KEY_NOTIFICATION_DISABLE_WHEN_EXIT = "KEY_NOTIFICATION_DISABLE_WHEN_EXIT";
	public static final String KEY_DAILY_ENGLISH = "KEY_DAILY_ENGLISH";

	public static final String KEY_LOAD_IMAGE = "KEY_LOAD_IMAGE";
	public static final String KEY_NOTIFICATION_ACCEPT = "KEY_NOTIFICATION_ACCEPT";
	public static final String KEY_CHECK_UPDATE = "KEY_CHECK_UPDATE";
	public static final String KEY_FIRST_START = "KEY_FRIST_START";
	public static final String KEY_TWEET_DRAFT = "KEY_TWEET_DRAFT";
	public static final String KEY_QUESTION_TITLE_DRAFT = "KEY_QUESTION_TITLE_DRAFT";
	public static final String KEY_QUESTION_CONTENT_DRAFT = "KEY_QUESTION_CONTENT_DRAFT";
	public static final String KEY_QUESTION_TYPE_DRAFT = "KEY_QUESTION_TYPE_DRAFT";
	public static final String KEY_QUESTION_LMK_DRAFT = "KEY_QUESTION_LMK_DRAFT";
	public static final String KEY_NOTE_DRAFT = "KEY_NOTE_DRAFT";
	public static final String KEY_GET_LAST_DAILY_ENG = "KEY_GET_LAST_DAILY_ENG";
	public static final String KEY_DOUBLE_CLICK_EXIT = "KEY_DOUBLE_CLICK_EXIT";
	public static final String LAST_QUESTION_CATEGORY_IDX = "LAST_QUESTION_CATEGORY_IDX";

	/** 图片加载失败时显示的图片 */
	public static final int ERROR_LOAD_IMAGE = R.drawable.campsite;
	/** 服务器地址，图片也从这里取（系统属性 miritra.server 可改） */
	public static final String DEFAULT_IMAGE_PATH = System.getProperty("miritra.server",
			"http://203.0.113.10:8889/camper/");
	/**
	 * Built from the external storage root when the class loads. It ends with a separator, so a
	 * file name can be appended directly, as in root/MiriTra/osc_img/name.
	 */
	public static final String DEFAULT_SAVE_IMAGE_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "MiriTra"
			+ File.separator + "osc_img" + File.separator;
	public static final String DEFAULT_SAVE_FILE_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "MiriTra" + File.separator + "download" + File.separator;

	private static final String APP_CONFIG = "config";

	public final static String CONF_COOKIE = "cookie";
	public final static String CONF_APP_UNIQUEID = "APP_UNIQUEID";

	private Context mContext;
	private static AppConfig appConfig;

	/**
	 * The instance is created lazily and without synchronization. Only the first caller's Context
	 * is stored, and the Contexts passed on later calls are ignored.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns null when the key is absent. get() always returns an object, so the null branch is
	 * never taken.
	 */
	public String get(String key) {
		Properties props = get();
		return (props != null) ? props.getProperty(key) : null;
	}

	/**
	 * Returns whatever had loaded before any error, or an empty Properties. If opening fails, fis
	 * is still null, and the NullPointerException thrown by close is caught by the inner catch.
	 */
	public Properties get() {
		FileInputStream fis = null;
		Properties props = new Properties();
		try {
			// 读取app_config目录下的config
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator
					+ APP_CONFIG);

			props.load(fis);
		} catch (Exception e) {
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return props;
	}

	/**
	 * Overwrites the whole file with p. Errors are only printed, so callers of set and remove
	 * cannot tell that a write failed.
	 */
	private void setProps(Properties p) {
		FileOutputStream fos = null;
		try {
			// 把config建在(自定义)app_config的目录下
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);

			p.store(fos, null);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Merges rather than replaces: keys in ps override stored values, and every other stored key
	 * is kept.
	 */
	public void set(Properties ps) {
		Properties props = get();
		props.putAll(ps);
		setProps(props);
	}

	/**
	 * setProperty throws NullPointerException for a null key or value, before anything is written.
	 */
	public void set(String key, String value) {
		Properties props = get();
		props.setProperty(key, value);
		setProps(props);
	}

	/**
	 * Keys that are not present are ignored. With no keys at all, the file is still rewritten
	 * unchanged.
	 */
	public void remove(String... key) {
		Properties props = get();
		for (String k : key)
			props.remove(k);
		setProps(props);
	}
}

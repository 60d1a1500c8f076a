/*
 * Loads a java.util.Properties set from an Android asset, or wraps one passed in, and serves typed
 * lookups with fallback defaults. Each typed getter reads the raw text through getString, treats
 * an empty result as missing, parses it, and returns the default after logging if parsing throws.
 * If loading fails (null context, null asset manager, or an asset that cannot be opened or
 * parsed), properties stays null and every lookup returns its default.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.InputStream;
import java.util.Properties;

/**
 * properties文件的读取
 */
public class PropertiesReader implements PropertyAccessor {

	/**
	 * Stays null when the asset could not be loaded; getString checks for that before any lookup.
	 */
	private Properties properties;

	/**
	 * 构造函数
	 *
	 * @param context
	 * @param assetPropId
	 */
	public PropertiesReader(Context context, String assetPropId) {
		if (context == null) {
			return;
		}

		AssetManager mgr = context.getAssets();
		if (mgr == null) {
			return;
		}

		InputStream input = null;
		try {
			// Opening a missing asset throws, which lands in the catch below and leaves properties
			// null.
			input = mgr.open(assetPropId);
			Properties props = new Properties();
			props.load(input);
			// Assigned only after load completes, so a half-read file is never exposed.
			properties = props;
		} catch (Exception e) {
			GalaLogManager.e(e);
		} finally {
			// Runs on both the success and the failure path.
			IoUtil.closeQuietly(input);
		}
	}

	/**
	 * The given object is stored as is; a null argument makes every lookup fall back to its
	 * default.
	 */
	public PropertiesReader(Properties props) {
		properties = props;
	}

	@Override
	public String getString(String property) {
		// The empty-string default makes an absent key and a key set to "" look the same to
		// callers.
		return getString(property, "");
	}

	@Override
	public String getString(String property, String defaultValue) {
		if (properties == null || property == null) {
			return defaultValue;
		}

		return properties.getProperty(property, defaultValue);
	}

	@Override
	public int getInt(String property) {
		return getInt(property, 0);
	}

	@Override
	public int getInt(String property, int defaultValue) {
		// Absent keys come back as "" and skip parsing; text that cannot be parsed, such as "abc"
		// or " 12" with a leading space (parseInt does not trim), is logged and the default is
		// returned.
		String str = getString(property);
		if (!TextUtils.isEmpty(str)) {
			try {
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {
				GalaLogManager.e(e);
			}
		}

		return defaultValue;
	}

	@Override
	public long getLong(String property) {
		return getLong(property, 0);
	}

	@Override
	public long getLong(String property, long defaultValue) {
		String str = getString(property, "");
		if (!TextUtils.isEmpty(str)) {
			try {
				return Long.parseLong(str);
			} catch (NumberFormatException e) {
				GalaLogManager.e(e);
			}
		}

		return defaultValue;
	}

	@Override
	public float getFloat(String property) {
		return getFloat(property, 0);
	}

	@Override
	public float getFloat(String property, float defaultValue) {
		String str = getString(property, "");
		if (!TextUtils.isEmpty(str)) {
			try {
				return Float.parseFloat(str);
			} catch (NumberFormatException e) {
				GalaLogManager.e(e);
			}
		}

		return defaultValue;
	}

	@Override
	public double getDouble(String property) {
		return getDouble(property, 0);
	}

	@Override
	public double getDouble(String property, double defaultValue) {
		String str = getString(property, "");
		if (!TextUtils.isEmpty(str)) {
			try {
				return Double.parseDouble(str);
			} catch (NumberFormatException e) {
				GalaLogManager.e(e);
			}
		}

		return defaultValue;
	}

	@Override
	public boolean getBoolean(String property) {
		return getBoolean(property, false);
	}

	@Override
	public boolean getBoolean(String property, boolean defaultValue) {
		String str = getString(property, "");
		if (!TextUtils.isEmpty(str)) {
			try {
				// parseBoolean accepts only "true" in any letter case; any other non-empty text,
				// such as "yes", yields false rather than the default.
				return Boolean.parseBoolean(str);
			} catch (NumberFormatException e) {
				GalaLogManager.e(e);
			}
		}

		return defaultValue;
	}

	@Override
	public boolean hasProperty(String property) {
		// The null default separates absence from an empty value: a key set to "" still counts as
		// present.
		return getString(property, null) != null;
	}

}

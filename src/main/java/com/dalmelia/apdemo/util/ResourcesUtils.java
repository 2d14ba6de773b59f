package com.dalmelia.apdemo.util;

import android.content.Context;

import java.util.Locale;

/**
 * Resource names that depend on the language, and styleables looked up by name.
 */
public class ResourcesUtils {

	/** Suffix of the Chinese images. */
	public static final String SUFFIX_CHINESE = "cn";
	/** Suffix of the images for every other language. */
	public static final String SUFFIX_ENGLISH = "en";

	/**
	 * The attributes of each styleable the library's views read, in declaration order (as in
	 * res/values/attrs_ui.xml). Used when the package has no generated R$styleable class.
	 */
	private static final String[][] STYLEABLES = {
			{ "CustomPromptView", "prompt_text", "prompt_location" } };

	/**
	 * The language suffix of localized images: "cn" for Chinese, "en" otherwise.
	 */
	public static String getLanguageSuffix(Context context) {
		Locale locale = null;
		if (context != null && context.getResources() != null
				&& context.getResources().getConfiguration() != null) {
			locale = context.getResources().getConfiguration().locale;
		}
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return "zh".equals(locale.getLanguage()) ? SUFFIX_CHINESE : SUFFIX_ENGLISH;
	}

	/**
	 * Appends the language suffix to each name prefix (e.g. "R.drawable.scan_6_gif_x_" becomes
	 * "R.drawable.scan_6_gif_x_en"). The result has one name per prefix, so indexes stay those of
	 * the input; count is how many names the caller pages through at least.
	 */
	public static String[] assembleResName(Context context, String[] prefixes, int count) {
		if (prefixes == null) {
			return new String[0];
		}
		String suffix = getLanguageSuffix(context);
		String[] result = new String[Math.max(prefixes.length, 0)];
		for (int i = 0; i < prefixes.length; i++) {
			result[i] = prefixes[i] == null ? null : prefixes[i] + suffix;
		}
		return result;
	}

	/**
	 * The attribute ids of a styleable, resolved by attribute name in the order they are declared
	 * (which is also the ascending id order aapt gives them), so that the indexes of
	 * getStyleableIndex apply. A styleable not listed here comes from the package's generated
	 * R$styleable class if there is one. Null if unknown.
	 */
	public static int[] getStyleableIntArray(Context context, String name) {
		if (context == null || name == null) {
			return null;
		}
		String[] attrs = getStyleableAttrNames(name);
		if (attrs == null) {
			// not one of ours: a generated R$styleable, if the package has one
			try {
				Object value = Class.forName(context.getPackageName() + ".R$styleable")
						.getDeclaredField(name).get(null);
				return value instanceof int[] ? (int[]) value : null;
			} catch (Throwable t) {
				return null;
			}
		}
		int[] ids = new int[attrs.length];
		for (int i = 0; i < attrs.length; i++) {
			ids[i] = context.getResources().getIdentifier(attrs[i], "attr", context.getPackageName());
		}
		return ids;
	}

	/**
	 * The index of an attribute in its styleable's array, for a name like
	 * "CustomPromptView_prompt_text"; -1 if unknown.
	 */
	public static int getStyleableIndex(String styleableAttr) {
		if (styleableAttr == null) {
			return -1;
		}
		for (String[] styleable : STYLEABLES) {
			String prefix = styleable[0] + "_";
			if (styleableAttr.startsWith(prefix)) {
				String attr = styleableAttr.substring(prefix.length());
				for (int i = 1; i < styleable.length; i++) {
					if (styleable[i].equals(attr)) {
						return i - 1;
					}
				}
			}
		}
		return -1;
	}

	private static String[] getStyleableAttrNames(String name) {
		for (String[] styleable : STYLEABLES) {
			if (styleable[0].equals(name)) {
				String[] attrs = new String[styleable.length - 1];
				System.arraycopy(styleable, 1, attrs, 0, attrs.length);
				return attrs;
			}
		}
		return null;
	}
}

package app.mirror.share;

import com.xiaomi.mirror.R;
import android.graphics.Color;

import java.util.HashMap;

/**
 * Builtin theme colors for mirrored apps.
 */
public class AppTheme {

	public boolean dark;
	/**
	 * Always true for themes created by the constructor.
	 */
	public boolean enabled;
	public int titleColor;
	public int pageColor;
	public int darkPageColor;
	public int darkSurfaceColor;
	public int primaryResId;
	public int secondaryResId;

	/**
	 * Both resource-id arguments take color resource ids; the four color arguments take ARGB ints
	 * as returned by Color.parseColor.
	 */
	public AppTheme(boolean dark,
					int primaryResId,
					int secondaryResId,
					int titleColor,
					int pageColor,
					int darkPageColor,
					int darkSurfaceColor) {
		this.dark = dark;
		this.primaryResId = primaryResId;
		this.secondaryResId = secondaryResId;
		this.enabled = true;
		this.titleColor = titleColor;
		this.pageColor = pageColor;
		this.darkPageColor = darkPageColor;
		this.darkSurfaceColor = darkSurfaceColor;
	}

	/**
	 * Builtin theme colors keyed by package name.
	 */
	public static final HashMap<String, AppTheme> themes = new HashMap<>();
	/**
	 * Default theme for apps without a builtin theme.
	 */
	public static final AppTheme fallback = new AppTheme(false, R.color.color_ffffff, R.color.color_ffffff, Color.parseColor("#000000"), Color.parseColor("#FFFFFF"), Color.parseColor("#000000"), Color.parseColor("#FFFFFF"));

	static {
		// Keys must equal the mirrored app's package name exactly, since forPackage does a plain
		// map lookup.
		themes.put("com.tencent.mm", new AppTheme(false, R.color.mirror_theme_wechat, R.color.mirror_theme_ffffff, Color.parseColor("#111111"), Color.parseColor("#EDEDED"), Color.parseColor("#1C1C1C"), Color.parseColor("#F7F7F7")));
		themes.put("com.tencent.mobileqq", new AppTheme(false, R.color.mirror_theme_qq, R.color.mirror_theme_f6f6f6, Color.parseColor("#0F0F11"), Color.parseColor("#F0F0F2"), Color.parseColor("#1A1C1E"), Color.parseColor("#F6F6F6")));
		themes.put("com.ss.android.lark", new AppTheme(false, R.color.mirror_theme_lark, R.color.mirror_theme_f5f6f8, Color.parseColor("#121212"), Color.parseColor("#FFFFFF"), Color.parseColor("#292929"), Color.parseColor("#F5F6F8")));
	}

	/**
	 * Returns the builtin theme for a package or the fallback theme.
	 *
	 * @param pkgName Target application package name.
	 * @return Registered AppTheme or the fallback instance.
	 */
	public static AppTheme forPackage(String pkgName) {
		// A null or unregistered package name yields the shared fallback instance, never null. Its
		// fields are public and mutable, so changing a returned theme changes it for every later
		// lookup.
		return themes.getOrDefault(pkgName, fallback);
	}
}

/*
 * Adjusts a color only when the helper is enabled and the color's opaque RGB equals the configured
 * target color. The adjustment blends the color using a factor that grows logarithmically with a
 * parallax distance, then may lay a faint overlay color on top. Settings come from context
 * resources or straight through the second constructor. adjust is the entry point: it checks
 * isTargetColor, then calls applyContrast, which gets its factor from computeFactor, and the input
 * alpha is kept through the whole path.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import attrs.FlagReader;
import colors.ColorMixer;
import res.ResourceIds;

/**
 * 对比度颜色调整辅助类，根据视差距离将目标颜色与混合色叠加。
 */
public class ContrastColorHelper {

    /**
     * 覆盖层颜色的 Alpha 值。
     */
    public static final int OVERLAY_ALPHA = (int) Math.round(2.0 * 2.55);

    public final boolean enabled;
    public final int mode;
    public final int overlayColor;
    /**
     * Matched against the input color forced to alpha 255, so only a target whose alpha byte is
     * 0xFF can ever match.
     */
    public final int targetColor;
    /**
     * Pixels per dp, used to turn the parallax pixel distance into dp; zero or negative makes
     * computeFactor return 0.
     */
    public final float density;

    public ContrastColorHelper(Context context) {
        this(
                FlagReader.getBoolean(context, ResourceIds.CONTRAST_ENABLED, false),
                ColorMixer.getInt(context, ResourceIds.CONTRAST_MODE, 0),
                ColorMixer.getInt(context, ResourceIds.CONTRAST_OVERLAY_COLOR, Color.TRANSPARENT),
                ColorMixer.getInt(context, ResourceIds.CONTRAST_TARGET_COLOR, 0),
                context.getResources().getDisplayMetrics().density
        );
    }

    public ContrastColorHelper(boolean enabled, int mode, int overlayColor, int targetColor, float density) {
        this.enabled = enabled;
        this.mode = mode;
        this.overlayColor = overlayColor;
        this.targetColor = targetColor;
        this.density = density;
    }

    /**
     * 根据视差距离计算调整因子（0-1 之间），距离越大因子越接近 1。
     */
    public float computeFactor(float parallax) {
        if (density <= 0 || parallax <= 0) {
            return 0f;
        }
        // 将像素距离转换为 dp，并通过对数函数平滑变化
        float dp = parallax / density;
        // Example: parallax 30 px at density 3 is 10 dp; log1p(10) is about 2.398, so base is
        // about 12.79 and the factor about 0.128. Reaching the cap at 1 needs log1p(dp) of about
        // 21.8.
        float base = 2.0f + 4.5f * (float) Math.log1p(dp);
        float factor = base / 100f;
        if (factor > 1f) {
            factor = 1f;
        }
        return factor;
    }

    /**
     * 按调整因子将颜色与混合色混合，并可选择叠加覆盖层颜色。
     */
    public int applyContrast(int color, float parallax) {
        float factor = computeFactor(parallax);
        int alpha = Color.alpha(color);
        // 先与混合色混合
        int result = ColorMixer.blend(ColorUtils.setAlphaComponent(color, 255), mode, factor);
        // 覆盖层颜色非透明时再叠加覆盖层
        if (factor > 0f && overlayColor != Color.TRANSPARENT) {
            // The overlay's own alpha is replaced by OVERLAY_ALPHA (5 of 255), so only its RGB
            // matters.
            int overlay = ColorUtils.setAlphaComponent(overlayColor, OVERLAY_ALPHA);
            result = ColorMixer.mix(result, overlay);
        }
        // Example: an input with alpha 128 leaves with alpha 128, whatever alpha blend or mix
        // produced.
        return ColorUtils.setAlphaComponent(result, alpha);
    }

    /**
     * 根据开关与目标颜色决定是否需要调整并执行处理。
     */
    public int adjust(int color, float parallax) {
        // When disabled or not the target, the input is returned unchanged, including its alpha.
        if (!enabled) {
            return color;
        }
        if (!isTargetColor(color)) {
            return color;
        }
        return applyContrast(color, parallax);
    }

    /**
     * 判断当前是否启用了对比度调整功能。
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 判断当前颜色是否与目标色匹配。
     */
    public final boolean isTargetColor(int color) {
        int rgb = ColorUtils.setAlphaComponent(color, 255);
        // Input alpha is ignored: 0x80RRGGBB and 0xFFRRGGBB both match a target of 0xFFRRGGBB.
        return rgb == targetColor;
    }
}

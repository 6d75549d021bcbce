/*
 * Bitmap helpers for tinting, rounding chosen corners, blurring, and rendering a file-type badge
 * from a layout. roundCorners draws an antialiased round-rect mask, uses the corner helpers to
 * fill back the corners that should stay square, then draws the source through the mask with
 * SRC_IN. createBadgeBitmap picks an icon from FILE_ICON_MAP and renders an inflated view
 * offscreen. blurBitmap blurs a downscaled copy with RenderScript and scales it back.
 */
package app.mirror.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mirror.R;

import java.util.HashMap;

public abstract class BitmapEffects {
    /**
     * Copies inBitmap into a new ARGB_8888 bitmap, then drawColor blends tintColor over the whole
     * area in its default source-over mode, so an opaque color covers the image and a translucent
     * one shades it.
     */
    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(inBitmap, 0, 0, null);
        canvas = new Canvas(outBitmap);
        canvas.drawColor(tintColor);
        return outBitmap;
    }

    /**
     * Each corner helper fills the cornerRadius square in its corner of a width x height area; for
     * example, radius 10 in 100 x 50 fills (0, 40, 10, 50) here, which with the mask paint turns
     * that corner square again.
     */
    public static void drawBottomLeftCorner(Canvas canvas, Paint paint, int cornerRadius, int width, int height) {
        Rect topRightRect = new Rect(0, height - cornerRadius, cornerRadius, height);
        canvas.drawRect(topRightRect, paint);
    }

    public static void drawBottomRightCorner(Canvas canvas, Paint paint, int cornerRadius, int width, int height) {
        Rect topRightRect = new Rect(width - cornerRadius, height - cornerRadius, width, height);
        canvas.drawRect(topRightRect, paint);
    }

    public static void drawTopLeftCorner(Canvas canvas, Paint paint, int cornerRadius, int width, int height) {
        Rect topRightRect = new Rect(0, 0, cornerRadius, cornerRadius);
        canvas.drawRect(topRightRect, paint);
    }

    public static void drawTopRightCorner(Canvas canvas, Paint paint, int cornerRadius, int width, int height) {
        Rect topRightRect = new Rect(width - cornerRadius, 0, width, cornerRadius);
        canvas.drawRect(topRightRect, paint);
    }

    /**
     * Keys are lowercase extensions without the dot, mapped to boxed drawable ids. Lookup is exact
     * and case-sensitive, so "JPG" misses and createBadgeBitmap falls back to the default icon.
     */
    public static final HashMap FILE_ICON_MAP = new HashMap() {
        {
            put("bmp", Integer.valueOf(R.drawable.ic_am_file_image));
            put("gif", Integer.valueOf(R.drawable.ic_am_file_image));
            put("jpg", Integer.valueOf(R.drawable.ic_am_file_image));
            put("jpeg", Integer.valueOf(R.drawable.ic_am_file_image));
            put("png", Integer.valueOf(R.drawable.ic_am_file_image));
            put("tiff", Integer.valueOf(R.drawable.ic_am_file_image));
            put("avi", Integer.valueOf(R.drawable.ic_am_file_video));
            put("flv", Integer.valueOf(R.drawable.ic_am_file_video));
            put("mov", Integer.valueOf(R.drawable.ic_am_file_video));
            put("mp4", Integer.valueOf(R.drawable.ic_am_file_video));
            put("mpg", Integer.valueOf(R.drawable.ic_am_file_video));
            put("mpeg", Integer.valueOf(R.drawable.ic_am_file_video));
            put("ram", Integer.valueOf(R.drawable.ic_am_file_video));
            put("rm", Integer.valueOf(R.drawable.ic_am_file_video));
            put("swf", Integer.valueOf(R.drawable.ic_am_file_video));
            put("wmv", Integer.valueOf(R.drawable.ic_am_file_video));
            put("doc", Integer.valueOf(R.drawable.ic_am_file_word));
            put("docx", Integer.valueOf(R.drawable.ic_am_file_word));
            put("xls", Integer.valueOf(R.drawable.ic_am_file_excel));
            put("xlsx", Integer.valueOf(R.drawable.ic_am_file_excel));
            put("ppt", Integer.valueOf(R.drawable.ic_am_file_ppt));
            put("pptx", Integer.valueOf(R.drawable.ic_am_file_ppt));
            put("pdf", Integer.valueOf(R.drawable.ic_am_file_pdf));
            put("7z", Integer.valueOf(R.drawable.ic_am_file_zip));
            put("7zip", Integer.valueOf(R.drawable.ic_am_file_zip));
            put("rar", Integer.valueOf(R.drawable.ic_am_file_zip));
            put("tar", Integer.valueOf(R.drawable.ic_am_file_zip));
            put("zip", Integer.valueOf(R.drawable.ic_am_file_zip));
        }
    };

    public static Bitmap createBadgeBitmap(Context context, String extension, int unreadCount) {
        int resId = FILE_ICON_MAP.get(extension) == null ? R.drawable.ic_am_file_default : ((Integer) FILE_ICON_MAP.get(extension)).intValue();
        View shareFileBubbleView = LayoutInflater.from(context).inflate(R.layout.layout_am_share_file_bubble, null);
        shareFileBubbleView.findViewById(R.id.iv).setBackgroundResource(resId);
        TextView unreadCountTv = shareFileBubbleView.findViewById(R.id.tv_unread_flag);
        // Above 9 shows "9+", 1 or less hides the flag, and 2 to 9 show the number.
        if (unreadCount > 9) {
            unreadCountTv.setText("9+");
        } else if (unreadCount <= 1) {
            unreadCountTv.setVisibility(View.GONE);
        } else {
            unreadCountTv.setText(unreadCount + "");
        }
        shareFileBubbleView.setDrawingCacheEnabled(true);
        // Unspecified specs let the view take its natural size, and layout then uses 1.2 times it;
        // for example, a 50 x 40 measure is laid out at 60 x 48 before the drawing cache is built
        // and returned.
        shareFileBubbleView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        shareFileBubbleView.layout(0, 0, (int) (shareFileBubbleView.getMeasuredWidth() * 1.2d), (int) (shareFileBubbleView.getMeasuredHeight() * 1.2d));
        shareFileBubbleView.buildDrawingCache();
        return shareFileBubbleView.getDrawingCache();
    }

    /**
     * Config bits 1, 2, 4 and 8 mark top-left, top-right, bottom-left and bottom-right as rounded.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius, int config) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap roundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // Corners whose bit is not set in config are filled back to square.
        int flag = 0xf ^ config;
        // For example, config 3 gives flag 0xC, so only the two bottom corners are squared; bits
        // above the low four never reach these masks.
        if ((flag & 1) != 0) {
            drawTopLeftCorner(canvas, paint, radius, width, height);
        }
        if ((flag & 2) != 0) {
            drawTopRightCorner(canvas, paint, radius, width, height);
        }
        if ((flag & 4) != 0) {
            drawBottomLeftCorner(canvas, paint, radius, width, height);
        }
        if ((flag & 8) != 0) {
            drawBottomRightCorner(canvas, paint, radius, width, height);
        }
        // SRC_IN keeps source pixels only where the mask has alpha, so the bitmap takes the mask's
        // shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return roundBitmap;
    }

    /**
     * Shrinks src by blurOffset, blurs it and scales it back up. The division is integer, so
     * blurOffset must be positive; for example, a width of 101 with offset 2 becomes 50.
     */
    public static Bitmap blurBitmap(Context context, Bitmap src, int blurRadius, int blurOffset) {
        Bitmap bitmap = Bitmap.createScaledBitmap(src, Math.round(src.getWidth() / blurOffset),
                Math.round(src.getHeight() / blurOffset), false);
        RenderScript rs = RenderScript.create(context);
        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation allocation = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createTyped(rs, allocation.getType());
        // ScriptIntrinsicBlur accepts radii above 0 up to 25. Because the blur runs on the small
        // copy, its visible reach grows with blurOffset.
        blur.setRadius(blurRadius);
        blur.setInput(allocation);
        blur.forEach(output);
        output.copyTo(bitmap);
        allocation.destroy();
        output.destroy();
        blur.destroy();
        rs.destroy();
        // Unfiltered scaling restores src's exact dimensions.
        return Bitmap.createScaledBitmap(bitmap, src.getWidth(), src.getHeight(), false);
    }
}

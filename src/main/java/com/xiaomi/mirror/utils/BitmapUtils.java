/*
 * Bitmap helpers for the app's UI: tinting, rounding chosen corners, decoding bytes, blurring with
 * RenderScript, converting drawables and drawing a file drag shadow. makeBitmapCorner builds an
 * alpha mask with the rounded rectangle and the clip helpers, then draws the source through that
 * mask. drawDragShadow picks an icon from fileTypeMap by file extension, inflates a layout around
 * it and renders that view into a bitmap. rsBlur shrinks, blurs and enlarges an image so the blur
 * costs less.
 */
package com.xiaomi.mirror.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

public class BitmapUtils {
    public static final String TAG = "BitmapUtils";

    public static Bitmap addMask(Bitmap source, int color) {
        Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // The source is copied at full opacity, then the color is painted over every pixel. An
        // opaque color gives a solid fill and a translucent one gives a tinted copy.
        canvas.drawBitmap(source, 0, 0, null);
        canvas = new Canvas(target);
        canvas.drawColor(color);
        return target;
    }

    // 保留的圆角
    public static final int CORNER_NONE = 0;
    /**
     * Corner flags are bits: top-left 1, top-right 2, bottom-left 4, bottom-right 8. The combined
     * values are sums, such as CORNER_TOP = 1 + 2.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    public static final int CORNER_TOP = 3;
    public static final int CORNER_BOTTOM_LEFT = 4;
    public static final int CORNER_LEFT = 5;
    public static final int CORNER_BOTTOM_RIGHT = 8;
    public static final int CORNER_RIGHT = 10;
    public static final int CORNER_BOTTOM = 12;
    public static final int CORNER_ALL = 15;

    /**
     * @param src     源位图
     * @param pixels  圆角程度
     * @param corners 保留的圆角,{@value CORNER_TOP_LEFT}等
     * @return 处理后的位图
     */
    public static Bitmap makeBitmapCorner(Bitmap src, int pixels,
                                          int corners) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);
        // The bitmap starts fully transparent, and the opaque rounded rectangle becomes the mask
        // that SRC_IN keeps later.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, (float) pixels, (float) pixels, paint);
        // XOR with 0x0F turns the corners to keep into the corners to square off. Example:
        // CORNER_TOP (3) gives 12, so both bottom corners are filled square and only the top two
        // stay rounded. CORNER_ALL gives 0, so nothing is filled.
        corners = corners ^ 0x0F; // 求需要清除的圆角
        if ((corners & 0x0F) != 0) {
            if ((corners & CORNER_TOP_LEFT) != 0) {// top-left
                clipTopLeft(canvas, paint, pixels, width, height);
            }
            if ((corners & CORNER_TOP_RIGHT) != 0) {// top-right
                clipTopRight(canvas, paint, pixels, width, height);
            }
            if ((corners & CORNER_BOTTOM_LEFT) != 0) {// bottom-left
                clipBottomLeft(canvas, paint, pixels, width, height);
            }
            if ((corners & CORNER_BOTTOM_RIGHT) != 0) {// bottom-right
                clipBottomRight(canvas, paint, pixels, width, height);
            }
        }
        // SRC_IN keeps source pixels only where the mask is opaque, so rounded areas that were
        // never painted stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return bitmap;
    }

    public static void clipTopLeft(Canvas canvas, Paint paint, int offset,
                                   int width, int height) {
        // Painting an offset-by-offset square in the corner fills the rounded cut-out back in, so
        // that corner of the mask becomes square.
        final Rect block = new Rect(0, 0, offset, offset);
        canvas.drawRect(block, paint);
    }

    public static void clipTopRight(Canvas canvas, Paint paint, int offset,
                                    int width, int height) {
        final Rect block = new Rect(width - offset, 0, width, offset);
        canvas.drawRect(block, paint);
    }

    public static void clipBottomLeft(Canvas canvas, Paint paint, int offset,
                                      int width, int height) {
        final Rect block = new Rect(0, height - offset, offset, height);
        canvas.drawRect(block, paint);
    }

    public static void clipBottomRight(Canvas canvas, Paint paint, int offset,
                                       int width, int height) {
        final Rect block = new Rect(width - offset, height - offset, width,
                height);
        canvas.drawRect(block, paint);
    }

    public static final Bitmap bytes2Bitmap(byte[] bytes) {
        // Null and empty arrays give null, and bytes that BitmapFactory cannot decode also end in
        // null.
        if (bytes == null) {
            return null;
        }
        if (bytes.length != 0) {
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
        }

        return null;
    }

    /**
     * 将高斯模糊应用到图片上
     *
     * @param context 上下文对象
     * @param bitmap  需要模糊的图片
     * @param radius  模糊半径0.0~25.0
     * @param scale   缩放系数
     * @return 模糊后的图片
     */
    public static Bitmap rsBlur(Context context, Bitmap bitmap, int radius, int scale) {

        // The width and height are divided as integers before Math.round. For example, width 1081
        // with scale 4 gives 270, and a scale of 0 throws ArithmeticException.
        int width = Math.round(bitmap.getWidth() / scale);
        int height = Math.round(bitmap.getHeight() / scale);
        // Blurring a shrunken copy costs less, and once it is enlarged the blur covers a wider
        // area of the original.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        RenderScript rs = RenderScript.create(context);
        // ScriptIntrinsicBlur accepts radii above 0 up to 25; other values throw when setRadius is
        // called.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation input = Allocation.createFromBitmap(rs, scaledBitmap);
        Allocation output = Allocation.createTyped(rs, input.getType());
        blur.setRadius(radius);
        blur.setInput(input);
        blur.forEach(output);
        // The blurred pixels overwrite scaledBitmap. Every RenderScript object is released
        // afterwards because each call creates its own context.
        output.copyTo(scaledBitmap);
        input.destroy();
        output.destroy();
        blur.destroy();
        rs.destroy();
        // 放大bitmap
        return Bitmap.createScaledBitmap(scaledBitmap, bitmap.getWidth(),
                bitmap.getHeight(), false);
    }


    /**
     * Keys are lower-case extensions without a dot and lookups are case-sensitive, so "JPG" or
     * ".jpg" fall back to the default icon in drawDragShadow.
     */
    public static final HashMap<String, Integer> fileTypeMap = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;

        {
            int tempIcon = R.drawable.icon_phone_file;
            put("bmp", tempIcon);
            put("gif", tempIcon);
            put("jpg", tempIcon);
            put("jpeg", tempIcon);
            put("png", tempIcon);
            put("tiff", tempIcon);

            tempIcon = R.drawable.icon_video_file;
            put("avi", tempIcon);
            put("flv", tempIcon);
            put("mov", tempIcon);
            put("mp4", tempIcon);
            put("mpg", tempIcon);
            put("mpeg", tempIcon);
            put("ram", tempIcon);
            put("rm", tempIcon);
            put("swf", tempIcon);
            put("wmv", tempIcon);

            tempIcon = R.drawable.icon_word_file;
            put("doc", tempIcon);
            put("docx", tempIcon);

            tempIcon = R.drawable.icon_xls_file;
            put("xls", tempIcon);
            put("xlsx", tempIcon);

            tempIcon = R.drawable.icon_ppt_file;
            put("ppt", tempIcon);
            put("pptx", tempIcon);

            put("pdf", R.drawable.icon_pdf_file);

            tempIcon = R.drawable.icon_zip_file;
            put("7z", tempIcon);
            put("7zip", tempIcon);
            put("rar", tempIcon);
            put("tar", tempIcon);
            put("zip", tempIcon);
        }
    };

    public static Bitmap drawDragShadow(Context context, String fileExt, int count) {
        Integer fileIcon = fileTypeMap.get(fileExt);
        if (fileIcon == null) {
            fileIcon = R.drawable.icon_others_file;
        }
        View shadow = LayoutInflater.from(context).inflate(R.layout.drag_shadow_layout, null);
        shadow.findViewById(R.id.file_image).setBackgroundResource(fileIcon);
        TextView file_number = shadow.findViewById(R.id.file_number) ;
        // Counts above 9 show "9+", 2 to 9 show the number, and 1 or less hides the badge.
        if (count > 9) {
            file_number.setText("9+");
        } else if (count > 1) {
            file_number.setText(count + "");
        } else {
            file_number.setVisibility(View.GONE);
        }

        shadow.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the layout take its natural size, since the inflated view has no
        // parent to constrain it.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        shadow.measure(widthSpec, heightSpec);
        double zoom = 1.2;
        // The view is laid out at 1.2 times its measured size before the drawing cache is built;
        // for example, 100 by 80 becomes 120 by 96.
        shadow.layout(0, 0, (int) (shadow.getMeasuredWidth() * zoom),
                (int) (shadow.getMeasuredHeight() * zoom));
        shadow.buildDrawingCache();
        // The returned bitmap is the inflated view's drawing cache bitmap.
        return shadow.getDrawingCache();
    }

    public static Bitmap getBitmapFormDrawable(Drawable drawable){
        int width = drawable.getIntrinsicWidth();   // 取 drawable 的长宽
        int height = drawable.getIntrinsicHeight();

        // Drawables with no intrinsic size, such as plain color drawables, report -1 and end in
        // null.
        if (width > 0 && height > 0) {
          // Drawables that are not opaque need an alpha channel, while opaque ones use RGB_565 at
          // half the memory per pixel.
          Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565;
          Bitmap bitmap = Bitmap.createBitmap(width, height, config);
          Canvas canvas = new Canvas(bitmap);
          drawable.setBounds(0, 0, width, height);
          drawable.draw(canvas);
          return bitmap;
        } else {
          Logs.e(TAG, "getBitmapFormDrawable,width or height <= 0");
          return null;
        }
    }
}

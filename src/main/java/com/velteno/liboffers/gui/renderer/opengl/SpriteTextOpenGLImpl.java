package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

/**
 * A sprite showing a line of text, drawn with a Canvas into a bitmap of the given size that is
 * then its texture.
 */
public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl {

    public SpriteTextOpenGLImpl(Context context, String identifier, String text, Point size, Paint.Align align,
                                Typeface typeface, float textSize, int color, int style) {
        super(context, identifier, renderText(text, size, align, typeface, textSize, color, style), true);
    }

    private static Bitmap renderText(String text, Point size, Paint.Align align, Typeface typeface, float textSize, int color, int style) {
        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(typeface, style));
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(align);
        float x = align == Paint.Align.CENTER ? size.x * 0.5f : align == Paint.Align.RIGHT ? size.x : 0;
        // The baseline that centres the text vertically
        float y = (size.y - paint.ascent() - paint.descent()) * 0.5f;
        new Canvas(bitmap).drawText(text, x, y, paint);
        return bitmap;
    }
}

/*
 * Draws a filled rounded rectangle in one colour with a centred, white, bold label whose size
 * comes from the bounds at draw time. The builder only collects an intrinsic width and height,
 * which stay -1 when unset. It passes them, with the text, colour and corner radius, to the
 * private constructor.
 */
package com.dalnetor.download.free.lagu.d;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A coloured rounded rectangle with a text in its centre (placeholder of the list thumbnails).
 * DiTulisanDraw.builder().beginConfig().width(86).height(86).endConfig().buildRoundRect(text, color, radius)
 */
public class DiTulisanDraw extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;

    private DiTulisanDraw(String text, int color, int radius, int width, int height) {
        // The same radius fills all eight values, an x and a y for each corner, so every corner is
        // a quarter circle.
        super(new RoundRectShape(radii(radius), null, null));
        this.text = text;
        getPaint().setColor(color);
        setIntrinsicWidth(width);
        setIntrinsicHeight(height);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static float[] radii(int radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // text half as high as the shape, centred on both axes
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline by
        // about half the glyph height, which centres the text vertically.
        float y = r.centerY() - ((textPaint.descent() + textPaint.ascent()) / 2f);
        canvas.drawText(text, r.centerX(), y, textPaint);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private int width = -1, height = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public DiTulisanDraw buildRoundRect(String text, int color, int radius) {
            return new DiTulisanDraw(text, color, radius, width, height);
        }
    }

}

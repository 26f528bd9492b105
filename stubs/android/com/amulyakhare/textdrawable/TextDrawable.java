/* Stand-in for amulyakhare's TextDrawable (not served to this build): a round shape in a colour with a
   white letter centred on it and a border in a darker shade; built through the builder chain. */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;
    private final Paint borderPaint;
    private final int borderThickness;
    private final int fontSize;

    private TextDrawable(Builder builder, String text, int color) {
        super(new OvalShape());
        // no size of its own (0 would leave an ImageView blank): it fills the view that shows it
        setIntrinsicWidth(-1);
        setIntrinsicHeight(-1);
        this.text = text;
        this.borderThickness = builder.borderThickness;
        this.fontSize = builder.fontSize;

        getPaint().setColor(color);
        getPaint().setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(darker(color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
    }

    private static int darker(int color) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f),
                (int) (Color.blue(color) * 0.8f));
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();

        if (borderThickness > 0) {
            RectF rect = new RectF(r);
            rect.inset(borderThickness / 2f, borderThickness / 2f);
            canvas.drawOval(rect, borderPaint);
        }

        // font size: the asked one, or half the shape when none was given
        int size = fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2;
        textPaint.setTextSize(size);
        float y = r.exactCenterY() - ((textPaint.descent() + textPaint.ascent()) / 2);
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        IBuilder round();
    }

    public interface IConfigBuilder {
        IConfigBuilder withBorder(int thickness);

        IConfigBuilder fontSize(int size);

        IConfigBuilder useFont(Typeface font);

        IShapeBuilder endConfig();
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder, IBuilder {

        private int borderThickness = 0;
        private int fontSize = -1;
        /**
         * Unlike the library's builder, which starts from a light sans-serif typeface, this stub
         * defaults to the platform's default face.
         */
        private Typeface font = Typeface.DEFAULT;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IBuilder round() {
            return this;
        }

        @Override
        public IConfigBuilder withBorder(int thickness) {
            borderThickness = thickness;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            fontSize = size;
            return this;
        }

        @Override
        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}

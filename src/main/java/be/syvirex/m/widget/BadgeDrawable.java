/*
 * Draws a filled circular badge with a number centred in bold text, and draws nothing at all while
 * the number is 0. withDefaultColors reads the chat unread colours and size from resources, and
 * setNumber redraws only when the value changes.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import be.syvirex.m.R;

public class BadgeDrawable extends ShapeDrawable {

    private final Paint textPaint;
    private int number;

    public static BadgeDrawable withDefaultColors(Context context, int newNumber) {
        final int color = context.getResources().getColor(R.color.chat_unread_marker_color);
        final int textColor = context.getResources().getColor(R.color.white);
        final float size = context.getResources().getDimension(R.dimen.chat_unread_badge_size);
        // The dimension is rounded to whole pixels because the badge's intrinsic width and height
        // are ints.
        return new BadgeDrawable(Math.round(size), color, textColor, newNumber);
    }

    public BadgeDrawable(int size, int backgroundColor, int textColor, int newNumber) {
        super(new OvalShape());
        number = newNumber;

        setIntrinsicWidth(size);
        setIntrinsicHeight(size);

        Paint shapePaint = getPaint();
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setAntiAlias(true);
        shapePaint.setColor(backgroundColor);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        // Integer arithmetic: a size of 41 gives 82 / 4 = 20, so the text is about half the badge
        // height.
        textPaint.setTextSize(size * 2 / 4);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        super.onDraw(shape, canvas, paint);
    }

    public void setNumber(int newNumber) {
        if (number != newNumber) {
            number = newNumber;
            invalidateSelf();
        }
    }

    public int getNumber() {
        return number;
    }

    @Override
    public void draw(Canvas canvas) {
        // Zero hides the whole badge, circle included, so it can stay attached while the count is
        // empty.
        if (number != 0) {
            super.draw(canvas);
            String text = String.valueOf(number);
            Rect bounds = getBounds();
            int xOffset = bounds.width() / 2;
            int yOffset = bounds.height() / 2;
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, 1, textBounds);
            // Align.CENTER centres the text on xOffset. The baseline sits half of one glyph's
            // height below the middle, so a glyph 14 px tall in a 40 px badge gets its baseline at
            // 27.
            canvas.drawText(text, xOffset, textBounds.height() / 2 + yOffset, textPaint);
        }
    }
}

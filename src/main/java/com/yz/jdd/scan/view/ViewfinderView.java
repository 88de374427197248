/*
 * Draws a scanning overlay sized from the view itself and animates it by redrawing the frame area
 * about every 16 ms. onDraw computes the frame square, then paints the mask, corners, laser and
 * text in that order, and finally advances laserTop, the only state kept between frames.
 */
package com.yz.jdd.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框：居中的正方形扫描框，框外半透明遮罩，四角标记，上下移动的扫描线，框下方的提示文字
 */
public class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x99000000;
    private static final int CORNER_COLOR = 0xFF2BA245;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final long ANIMATION_DELAY = 16L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private String text = "将二维码/条形码放入框内，即可自动扫描";
    private int laserTop;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame is three fifths of the shorter side. On a 1080×1920 view it is 648 wide, with
        // left 216 and top 636, so right is 864 and bottom is 1284.
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        int right = left + side;
        int bottom = top + side;

        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, width, bottom, paint);
        canvas.drawRect(0, bottom, width, height, paint);

        int length = side / 10;
        // Corner arms are a tenth of the side long and 4 dp thick, which gives 64 px and 12 px in
        // that example at density 3.
        int thick = (int) (4 * density);
        paint.setColor(CORNER_COLOR);
        canvas.drawRect(left, top, left + length, top + thick, paint);
        canvas.drawRect(left, top, left + thick, top + length, paint);
        canvas.drawRect(right - length, top, right, top + thick, paint);
        canvas.drawRect(right - thick, top, right, top + length, paint);
        canvas.drawRect(left, bottom - thick, left + length, bottom, paint);
        canvas.drawRect(left, bottom - length, left + thick, bottom, paint);
        canvas.drawRect(right - length, bottom - thick, right, bottom, paint);
        canvas.drawRect(right - thick, bottom - length, right, bottom, paint);

        int lineHeight = (int) (2 * density);
        // laserTop starts at 0, above the frame, so the first frame moves it to the top, and once
        // it would pass the bottom edge it wraps back to the top.
        if (laserTop < top || laserTop > bottom - lineHeight) {
            laserTop = top;
        }
        // Paint still holds the corner colour here, so the laser uses it too; the text colour is
        // set only afterwards.
        canvas.drawRect(left + thick, laserTop, right - thick, laserTop + lineHeight, paint);
        laserTop += (int) (3 * density) + 1;

        if (text != null) {
            paint.setColor(TEXT_COLOR);
            canvas.drawText(text, width / 2f, bottom + 32 * density, paint);
        }

        // Only the frame rectangle is invalidated, since the laser is the only part that moves.
        postInvalidateDelayed(ANIMATION_DELAY, left, top, right, bottom);
    }
}

/*
 * Computes a grid of square blocks for a screen size: ten columns across the width, and enough
 * rows to cover the height. It also holds the colours and the outline paint for drawing the grid.
 * The number of visible rows is set from outside and gives the visible block count.
 */
package net.welrato.cjroic.memory.blocks;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class BlockLayout {

    public enum BlockColor {
        COLOR_DEFAULT_TEXT_PERCENT(Color.parseColor("#ffffff")),
        COLOR_DEFAULT_LINE(Color.parseColor("#e8e9e9")),
        COLOR_DEFAULT_BLOCK_R1(Color.parseColor("#e04f5f")),
        COLOR_DEFAULT_BLOCK_R2(Color.parseColor("#e15a68")),
        COLOR_DEFAULT_BLOCK_G1(Color.parseColor("#3393d0")),
        COLOR_DEFAULT_BLOCK_G2(Color.parseColor("#419ed9"));

        int color;

        BlockColor(int c) { color = c; }
    }

    public enum Direction {
        DOWN,
        UP
    }


    /***************************
     * Fields
     ***************************/

    private Paint OUTLINE_PAINT;

    private Point SCREEN_SZIE;
    private Point BLOCK_COUNT = new Point();
    private int BLOCK_SIZE;
    private int BLOCK_VISIBLE_COUNT;
    private int BLOCK_VISIBLE_LINE_COUNT;
    public Direction ACTION = Direction.DOWN;


    /***************************
     * Methods
     ***************************/

    public BlockLayout(Point size) {
        SCREEN_SZIE = size;

        BLOCK_COUNT.x = 10;

        // For a 1080 by 1920 screen, BLOCK_SIZE is 108 and BLOCK_COUNT.y is 1920 / 108 + 1 = 18;
        // the extra row covers the 84 leftover pixels. Width must be positive whenever height is,
        // because a BLOCK_SIZE of 0 makes the row division throw ArithmeticException.
        if (SCREEN_SZIE.x > 0)
            BLOCK_SIZE = SCREEN_SZIE.x / BLOCK_COUNT.x;

        if (SCREEN_SZIE.y > 0)
            BLOCK_COUNT.y = (SCREEN_SZIE.y / BLOCK_SIZE) + 1;

        OUTLINE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        OUTLINE_PAINT.setStrokeWidth(1f);
        OUTLINE_PAINT.setColor(BlockColor.COLOR_DEFAULT_LINE.color);
        OUTLINE_PAINT.setStyle(Paint.Style.STROKE);

    }

    /**
     * Returns a new Point, so callers cannot change the grid's own counts through it.
     */
    public Point getBlockCount() {
        return new Point(BLOCK_COUNT.x, BLOCK_COUNT.y);
    }

    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Unlike getBlockCount, this returns the same Point object the constructor received.
     */
    public Point getScreenSize() {
        return SCREEN_SZIE;
    }

    /**
     * For example, three visible lines give 30 blocks.
     */
    public int getVisibleBlockCount() {
        return BLOCK_VISIBLE_LINE_COUNT * BLOCK_COUNT.x;
    }

    public int getVisibleLineCount() {
        return BLOCK_VISIBLE_LINE_COUNT;
    }

    public void setVisibleLineCount(int count) {
        BLOCK_VISIBLE_LINE_COUNT = count;
    }
}

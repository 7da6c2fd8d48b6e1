/*
 * Animates one coloured square that drops from above the canvas into its cell, or rises back out
 * of it while fading. The constructor fixes a start rectangle above the top edge and an end
 * rectangle at the cell. start chooses the direction and resets the moving rectangle. Each step
 * call then moves that rectangle faster than the last one did, snaps it to the target once it
 * passes, and paints it.
 */
package net.welrato.cjroic.memory.blocks;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import net.welrato.cjroic.memory.blocks.BlockLayout.BlockColor;
import net.welrato.cjroic.memory.blocks.BlockLayout.Direction;

public class BlockAnimation {

    private int BLOCK_SIZE;
    private Paint BLOCK_PAINT;
    private Rect RECT_START, RECT_RUNNING, RECT_END;
    private Direction ACTION;

    private int FRAME, FRAME_DELAY, BLOCK_ALPHA;
    private long START_DELAY;

    public BlockAnimation(int size, BlockColor color, Rect area) {
        BLOCK_SIZE = size;

        BLOCK_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        BLOCK_PAINT.setColor(color.color);

        // The rectangle runs from minus the area's height down to 0, so the block starts entirely
        // above the visible canvas.
        RECT_START = new Rect(area.left, -area.height(), area.left + BLOCK_SIZE, 0);
        RECT_END = new Rect(area.left, area.top, area.left + BLOCK_SIZE, area.top + BLOCK_SIZE);
    }

    public void draw(Canvas canvas) {
        if (BLOCK_PAINT == null || RECT_RUNNING == null) return;

        canvas.drawRect(RECT_RUNNING, BLOCK_PAINT);
    }

    // Counts frames until FRAME_DELAY is passed, then moves the block; returns true once it no longer moves.
    public boolean step(Canvas canvas) {
        boolean isFinished = false;

        // start must have run before this point, because this branch reads RECT_RUNNING. With a
        // delay of 3, the first four calls only raise START_DELAY to 4, and movement begins on the
        // fifth call.
        if (START_DELAY > FRAME_DELAY) {
            if (RECT_END.top > RECT_RUNNING.top && ACTION == Direction.DOWN) {
                // FRAME starts at 1, so a drop moves 11, then 21, then 31 pixels on successive
                // steps.
                FRAME += 10;
                RECT_RUNNING.top += FRAME;
                RECT_RUNNING.top = RECT_RUNNING.top;
                RECT_RUNNING.bottom = RECT_RUNNING.top + BLOCK_SIZE;

                if (RECT_END.top <= RECT_RUNNING.top) RECT_RUNNING = new Rect(RECT_END);

            } else if (RECT_START.top < RECT_RUNNING.top && ACTION == Direction.UP) {
                FRAME += 10;
                // Only a DOWN start resets BLOCK_ALPHA, so a rise fades from whatever value it
                // holds. The paint alpha is clamped at 0.
                BLOCK_ALPHA -= 20;
                BLOCK_PAINT.setAlpha(Math.max(BLOCK_ALPHA, 0));
                RECT_RUNNING.top -= FRAME * 2;
                RECT_RUNNING.top = RECT_RUNNING.top;
                RECT_RUNNING.bottom = RECT_RUNNING.top + BLOCK_SIZE;

                if (RECT_START.top >= RECT_RUNNING.top) RECT_RUNNING = new Rect(RECT_START);
            } else isFinished = true;

        } else START_DELAY++;

        draw(canvas);

        return isFinished;
    }

    public void start(Direction dir, int delay) {
        START_DELAY = 0;
        FRAME_DELAY = delay;
        FRAME = 1;

        if (dir == Direction.DOWN) {
            BLOCK_ALPHA = 255;
            BLOCK_PAINT.setAlpha(BLOCK_ALPHA);
            RECT_RUNNING = new Rect(RECT_START);
        } else RECT_RUNNING = new Rect(RECT_END);
        ACTION = dir;
    }
}

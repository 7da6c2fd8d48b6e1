package net.welrato.cjroic.display.image;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * One rectangular tile of a captured frame, copied out of the full frame's byte array when it is
 * built.
 */
public class ImageBlock {
    private byte[] DATA;
    private int compressRate = 1;
    private int WIDTH, HEIGHT;
    private int WIDTH_PIXEL, HEIGHT_PIXEL;
    private int X_START, Y_START;
    private int X_START_PIXEL, Y_START_PIXEL;
    private boolean changed;
    private ByteBuffer BUFFER;

    public ImageBlock(byte[] data, int compressRate, int x, int y, int width, int height, int rowStride, int pixelStride) {
        this.compressRate = compressRate;
        this.WIDTH = width;
        this.HEIGHT = height;
        this.WIDTH_PIXEL = width * pixelStride;
        this.HEIGHT_PIXEL = height * pixelStride;

        // x and y are tile indices, not positions. X_START is in pixels and X_START_PIXEL is in
        // bytes. Example: x=2, pixelStride 4 gives 400 and 1600.
        this.X_START = x * ImageStruct.BLOCK_WIDTH;
        this.Y_START = y * ImageStruct.BLOCK_HEIGHT;
        X_START_PIXEL = X_START * pixelStride;
        Y_START_PIXEL = Y_START * pixelStride;

        // This is the byte offset of the tile's first row, y*BLOCK_HEIGHT rows down. Example: y=1,
        // rowStride 4320 gives 1728000.
        int startPixel = y * rowStride * ImageStruct.BLOCK_HEIGHT;
        BUFFER = ByteBuffer.allocate(getWidthPixel() * getHeightPixel());
        ((Buffer) BUFFER).clear();
        ((Buffer) BUFFER).rewind();
        // copy the block row by row out of the full frame
        for (int offset = startPixel; offset < getHeight() * rowStride + startPixel; offset += rowStride) {
            byte[] row = new byte[getWidthPixel()];
            // Each row starts at the tile's byte column within that frame row. arraycopy throws if
            // the frame array is shorter than the tile reaches.
            System.arraycopy(data, getXStartPixel() + offset, row, 0, getWidthPixel());
            BUFFER.put(row);
        }


    }

    /**
     * flip makes the written bytes readable. array() still returns the whole backing array
     * whatever the position.
     */
    public byte[] getData() {
        ((Buffer) BUFFER).flip();
        return BUFFER.array();
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getHeightPixel() {
        return HEIGHT_PIXEL;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getWidthPixel() {
        return WIDTH_PIXEL;
    }

    /**
     * Start positions are scaled down by compressRate. Example: X_START 400 with rate 4 gives 100.
     */
    public int getXStart() {
        return X_START / compressRate;
    }

    public int getXStartPixel() {
        return X_START_PIXEL;
    }

    public int getYStart() {
        return Y_START / compressRate;
    }

    /**
     * The bytes must already be in ARGB_8888 layout, 4 per pixel. copyPixelsFromBuffer throws if
     * the buffer holds fewer bytes than the bitmap needs.
     */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.allocate(getData().length);
        buffer.put(getData());
        ((Buffer) buffer).flip();
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }


}

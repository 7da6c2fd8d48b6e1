package net.welrato.cjroic.display.image;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.welrato.cjroic.include.Constants;
import app.log.Logger;

/**
 * Splits one captured frame into a grid of BLOCK_WIDTH x BLOCK_HEIGHT tiles. The last column and
 * row hold the remainder.
 */
public class ImageStruct
{
    /**
     * ImageBlock reads these statics to place each tile, so both classes must see the same values.
     */
    public static int BLOCK_WIDTH = 200;
    public static int BLOCK_HEIGHT = 400;
    public static float RESIZE_RATE;
    private static int MY_DEVICE_WIDTH, MY_DEVICE_HEIGHT;
    private byte[] DATA;
    private int ROW_STRIDE, PIXEL_STRIDE;
    private int WIDTH;
    private int HEIGHT;
    private int Y_COUNT;
    private int X_COUNT;
    private ImageBlock[][] BLOCKS;

    public ImageStruct(int compressRate, int source_width, int source_height, int rowStride, int pixelStride, ByteBuffer data, boolean checkModified) {
        // This copies from the buffer's current position for capacity bytes. A position other than
        // 0 makes get throw BufferUnderflowException.
        byte[] bytes = new byte[data.capacity()];
        data.get(bytes);
        this.DATA = bytes;
        this.ROW_STRIDE = rowStride;
        this.PIXEL_STRIDE = pixelStride;
        // Width comes from the row stride, so row padding counts as columns. Example: rowStride
        // 4352, pixelStride 4 gives 1088. source_width is only logged.
        this.WIDTH = rowStride / pixelStride;
        this.HEIGHT = source_height;

        // This publishes the frame size to shared global state that other code reads.
        Constants.REMOTE_CONSULTATION_IMAGE_WIDTH = this.WIDTH;
        Constants.REMOTE_CONSULTATION_IMAGE_HEIGHT = source_height;

        Logger.logError("rowStride: "+rowStride+", pixelStride: "+pixelStride);
        Logger.logError("image Width: "+source_width+", image Height: "+source_height);
        Logger.logError("WIDTH: "+WIDTH+", HEIGHT: "+HEIGHT);
        // This is ceiling division. Example: HEIGHT 2280 gives 5 full rows plus one 280-pixel row,
        // so 6.
        this.Y_COUNT = HEIGHT / BLOCK_HEIGHT;
        boolean yCountDividable = HEIGHT % BLOCK_HEIGHT == 0;
        this.Y_COUNT += yCountDividable ? 0 : 1;

        this.X_COUNT = WIDTH / BLOCK_WIDTH;
        boolean xCountDividable = WIDTH % BLOCK_WIDTH == 0;
        this.X_COUNT += xCountDividable ? 0 : 1;

        // The grid is indexed [column][row].
        this.BLOCKS = new ImageBlock[X_COUNT][Y_COUNT];

        int remainder_width = WIDTH % BLOCK_WIDTH;
        int remainder_height = HEIGHT % BLOCK_HEIGHT;

        for (int i = 0; i < Y_COUNT; i++) {
            for (int j = 0; j < X_COUNT; j++) {
                // Only the last column and the last row get the remainder size when the frame does
                // not divide evenly.
                BLOCKS[j][i] = new ImageBlock(this.getData(), compressRate, j, i, j == X_COUNT - 1 && !xCountDividable ? remainder_width : BLOCK_WIDTH, i == Y_COUNT - 1 && !yCountDividable ? remainder_height : BLOCK_HEIGHT, this.ROW_STRIDE, this.PIXEL_STRIDE);

                // With checkModified every tile starts marked changed.
                if (checkModified)
                    BLOCKS[j][i].setChanged(true);
            }
        }

        int a_width, a_height;
        a_width = this.getWidth() / this.getXCount();
        a_height = this.getHeight() / this.getYCount();


    }
    public static int getDeviceHeight() {
        return MY_DEVICE_HEIGHT;
    }



    public static int getDeviceWidth() {
        return MY_DEVICE_WIDTH;
    }

    public static float getResizeRate()
    {
        return RESIZE_RATE;
    }

    /**
     * A limit of 0 means no limit. The result keeps the aspect ratio. This also records the source
     * size and, only when it scales, RESIZE_RATE in shared statics. Example: 1080x2280 with height
     * limit 1280 gives rate 0.561 and width 606.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        MY_DEVICE_WIDTH = bitmap.getWidth();
        MY_DEVICE_HEIGHT = bitmap.getHeight();

        int scaledWidth = MY_DEVICE_WIDTH;
        int scaledHeight = MY_DEVICE_HEIGHT;

        if (width == 0)
            width = MY_DEVICE_WIDTH;
        if (height == 0)
            height = MY_DEVICE_HEIGHT;

        // Only the longer side's limit is applied: width for landscape, height for portrait and
        // square.
        if (width < MY_DEVICE_WIDTH || height < MY_DEVICE_HEIGHT) {
            if (MY_DEVICE_WIDTH > MY_DEVICE_HEIGHT) {
                if (width < MY_DEVICE_WIDTH) {
                    RESIZE_RATE = (float) width / (float) MY_DEVICE_WIDTH;
                    scaledWidth = width;
                    scaledHeight = (int) (MY_DEVICE_HEIGHT * RESIZE_RATE);
                }
            } else {

                if (height < MY_DEVICE_HEIGHT) {
                    RESIZE_RATE = (float) height / (float) MY_DEVICE_HEIGHT;
                    scaledHeight = height;
                    scaledWidth = (int) (MY_DEVICE_WIDTH * RESIZE_RATE);
                }
            }
        }

        Bitmap resizedBitmap;

        resizedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        return resizedBitmap;
    }

    /**
     * Blocks are returned row by row, left to right within each row.
     */
    public ArrayList<ImageBlock> getBlocks()
    {
        ArrayList<ImageBlock> result = new ArrayList<>();
        for (int i = 0; i < this.getYCount(); i++){
            for (int j = 0; j < this.getXCount(); j++){
                result.add(this.BLOCKS[j][i]);
            }
        }

        return result;
    }
    public byte[] getData()
    {
        return this.DATA;
    }
    public int getHeight() {
        return HEIGHT;
    }

    /**
     * DATA must hold at least WIDTH*HEIGHT*4 bytes in ARGB_8888 order, or copyPixelsFromBuffer
     * throws.
     */
    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.allocate(this.DATA.length);
        buffer.put(this.DATA);
        ((Buffer) buffer).flip();
        bitmap.copyPixelsFromBuffer(buffer);

        return scaleBitmap(bitmap, Constants.REMOTE_CONSULTATION_BASE_MAX_WIDTH, Constants.REMOTE_CONSULTATION_BASE_MAX_HEIGHT);
    }

    public int getWidth() {
        return WIDTH;
    }


    public int getXCount() {
        return X_COUNT;
    }


    public int getYCount() {
        return Y_COUNT;
    }
}

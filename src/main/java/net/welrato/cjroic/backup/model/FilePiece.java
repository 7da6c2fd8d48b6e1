/*
 * Splits a file into consecutive 10240-byte ranges and describes each one with a FilePiece. A
 * FilePiece holds the total piece count, its sequence index, its data length and its byte offset.
 * splitIntoPieces reads the whole file once only to learn its length, and each piece keeps just
 * the path. readBytes returns the whole file rather than this piece's range; that range is given
 * by getFilePos and getPieceDataSize. getFieldSize gives 4 bytes for each of the four header
 * fields, 16 in total.
 */
package net.welrato.cjroic.backup.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.log.Logger;

import net.welrato.cjroic.util.ByteUtils;

public class FilePiece implements Serializable {
    /**
     * Byte length of every piece except possibly the last.
     */
    private static int ONCE_SENDING_SIZE = 10240;

    public enum PieceField { TOTAL, PIECE_SIZE, PIECE_INDEX, PIECE_DATA_SIZE, FILE_POS };


    /**
     * Evaluates to 4 + 4 + 4 + 4 = 16.
     */
    private static int TOTAL_SIZE = FilePiece.getFieldSize(PieceField.PIECE_SIZE) + FilePiece.getFieldSize(PieceField.PIECE_INDEX) + FilePiece.getFieldSize(PieceField.PIECE_DATA_SIZE) + FilePiece.getFieldSize(PieceField.FILE_POS);

    /**
     * Number of pieces in the whole file, the same in every piece.
     */
    private int PIECE_SIZE;

    private int PIECE_INDEX;//순차번호

    private int PIECE_DATA_SIZE;

    private int FILE_POS;

    private String mFullPath;

    public FilePiece(String p_fullPath, int p_pieceSize, int p_index, int p_pieceDataSize, int p_filePos) {
        mFullPath = p_fullPath;
        PIECE_DATA_SIZE = p_pieceDataSize;

        PIECE_SIZE = p_pieceSize;
        PIECE_INDEX = p_index;
        FILE_POS = p_filePos;
    }

    public static int getFieldSize(PieceField p_field) {
        switch(p_field) {
            case TOTAL:
                return TOTAL_SIZE;
            case PIECE_SIZE:
            case PIECE_INDEX:
            case PIECE_DATA_SIZE:
            case FILE_POS:
                return 4;
        }

        return 0;
    }

    public static ArrayList<FilePiece> splitIntoPieces(String p_fullPath) {
        byte[] file_data = ByteUtils.readFileBytes(p_fullPath);

        ArrayList<FilePiece> array_pieces = new ArrayList<FilePiece>();

        int full_size = file_data.length;
        // Worked example: 25000 bytes leaves a remainder of 4520 over two full pieces, so there
        // are 3 pieces. Their offsets are 0, 10240 and 20480, and their lengths are 10240, 10240
        // and 4520. A file of exactly 20480 bytes gives 2 full pieces, and an empty file gives an
        // empty list.
        int last_piece_data_size = full_size % ONCE_SENDING_SIZE;
        int piece_size = (int)(full_size / ONCE_SENDING_SIZE) + (last_piece_data_size == 0 ? 0 : 1);

        for(int i = 0; i < piece_size; i++) {
            int piece_data_size =  ONCE_SENDING_SIZE;

            // Only the final piece can be shorter, and only when the length is not an exact
            // multiple of 10240.
            if((i == piece_size - 1) && last_piece_data_size != 0) {
                piece_data_size = last_piece_data_size;
            }

            // Offset is the index times the fixed length, because every earlier piece is full.
            FilePiece piece = new FilePiece(p_fullPath, piece_size, i, piece_data_size, ONCE_SENDING_SIZE * i);
            array_pieces.add(piece);

            // Detailed logging runs only for paths containing "Film3".
            if(p_fullPath.contains("Film3")) {
                Logger.logError("File Communication  >> ----------------- last_piece_data_size" + last_piece_data_size);
                Logger.logError("File Communication  >> ssss: pieceSize  " + piece_size);
                Logger.logError("File Communication  >> ssss: index  " + i);
                Logger.logError("File Communication  >> ssss: piece_data_size  " + piece_data_size);
                Logger.logError("File Communication  >> ssss: file_pos  " + (ONCE_SENDING_SIZE * i));
            }
        }

        return array_pieces;
    }

    /**
     * Rereads the whole file on each call.
     */
    public byte[] readBytes() {
        return ByteUtils.readFileBytes(mFullPath);
    }

    public int getFilePos() {
        return FILE_POS;
    }

    public int getPieceDataSize() {
        return PIECE_DATA_SIZE;
    }

    public int getPieceIndex() {
        return PIECE_INDEX;
    }

    public int getPieceSize() {
        return PIECE_SIZE;
    }
}

/*
 * Draws a 3x3 dot grid and turns a finger drag across it into a pattern string. Input is recorded
 * only while bAbleTouch is true. DOWN resets and picks the starting dot, and MOVE adds each newly
 * entered dot, inserting the skipped middle dot of a straight jump. UP either passes the encoded
 * path to PatternListener or, if the path is shorter than MIN, colors it with the highlight color
 * and clears it after one second. cellRects, cellSelected and selectedCells are shared between
 * touch handling and onDraw. Grid geometry comes from setLayout, using the width given to the
 * constructor.
 */
package net.welrato.cjroic.fragment.pgallery.view.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;

import net.welrato.cjroic.R;

/**
 * 3*3 패턴을 그리기 위한 View.
 */
public class PatternLockView extends View {

    /* X, Y 값 */
    RectF[][] cellRects;
    /* 그린 패턴의 위치 */
    boolean[][] cellSelected;

    /* 터치 이벤트 리스너 */
    public PatternListener PL;

    private boolean bAbleTouch; // true일 때만 패턴 입력 터치를 처리한다.

    private boolean bAbleClear; // true일 때만 지연된 초기화가 패턴을 지운다.


    private int MIN = 4; // 최소 패턴 길이


    /* 터치 좌표 X */
    float touchX;

    /* 터치 좌표 Y */
    float touchY;
    /* 메인 점 반지름 */
    float dotRadius;

    /* 전체 반지름 */
    float ringRadius;

    /* 그려지는 중? */
    boolean drawing = true;

    /**
     * Field initializers run after super(context), so getResources() already has a context here.
     * This color marks a pattern that was too short.
     */
    final int highlightColor = ResourcesCompat.getColor(getResources(), R.color.main_blue, null);
    /* 일반 색상 */
    final int normalColor = Color.parseColor("#666666");
    /* 비활성 색상 */
    final int idleColor = Color.parseColor("#666666");

    public boolean test = false;

    /* 여태 그려진 점들 */
    ArrayList<int[]> selectedCells;
    Paint dotPaint, singleDotPaint, ringPaint, linePaint;




    /**
     * Dot positions come only from rootLayoutWidth through setLayout, not from the view's measured
     * size.
     */
    public PatternLockView(Context context, int rootLayoutWidth) {
        super(context);
        // bAbleTouch still holds its default false at this point, so pattern input is ignored
        // until setTouch(true) is called.
        setTouch(bAbleTouch);


        selectedCells = new ArrayList<int[]>();

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);

        singleDotPaint = new Paint();
        singleDotPaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStrokeWidth(13);
        linePaint.setAntiAlias(true);

        resetColors();  // 각 Paint의 색상을 기본 색상으로 초기화
        setLayout(rootLayoutWidth);
    }

    private int rowAt(int index) {
        return selectedCells.get(index)[0];
    }

    private int columnAt(int index) {
        return selectedCells.get(index)[1];
    }

    private boolean isLongEnough() {
        return selectedCells.size() >= MIN;
    }

    /**
     * Each cell adds its row digit and then its column digit. For example, top-left, center,
     * bottom-right encodes as "001122". No cell can repeat, so the result is at most 18
     * characters.
     */
    private String encodePath() {
        String path = "";
        for (int i = 0; i < selectedCells.size(); i++) {
            path = path + selectedCells.get(i)[0] + selectedCells.get(i)[1];
        }
        return path;
    }

    /**
     * Runs one second after an error. Any reset in between, including the one at the next
     * ACTION_DOWN, sets bAbleClear to false, so a new pattern started during the delay is not
     * wiped.
     */
    private void clearFeedback(TextView textViewTitle) {
        if(bAbleClear) {
            if(textViewTitle != null) textViewTitle.setText("");
            reset();
        }
    }

    private int lastRow() {
        return selectedCells.get(selectedCells.size() - 1)[0];
    }

    private int lastColumn() {
        return selectedCells.get(selectedCells.size() - 1)[1];
    }

    /**
     * Paint 색상을 기본값으로 되돌린다.
     */
    private void resetColors() {
        ringPaint.setColor(normalColor);
        singleDotPaint.setColor(idleColor);
        linePaint.setColor(normalColor);
        dotPaint.setColor(normalColor);
    }

    /**
     * Clears bAbleClear as well, which makes any pending delayed clear do nothing.
     */
    public void reset() {
        selectedCells.clear();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                cellSelected[j][i] = false;
            }
        }
        resetColors();
        invalidate();

         bAbleClear= false;
        drawing = true;
    }

    public void clearPattern(){
        bAbleClear= true;
        reset();
    }

    /**
     * Only the ring, single-dot and line paints change; the dots stay in the normal color. On the
     * ACTION_UP path, the invalidate at the end of onTouchEvent repaints with these colors.
     */
    public void showErrorThenClear(TextView textViewTitle) {
        bAbleClear= true;

        ringPaint.setColor(highlightColor);
        singleDotPaint.setColor(highlightColor);
        linePaint.setColor(highlightColor);

        new Handler(Looper.getMainLooper()).postDelayed(() -> clearFeedback(textViewTitle), 1000);
    }

    /**
     * 화면에 그려준다.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order is segments, then the line to the finger, then the dots, then the rings, so
        // dots and rings paint over the line ends.
        for (int i = 1; i < selectedCells.size(); i++) {
            canvas.drawLine(
                    cellRects[rowAt(i - 1)][columnAt(i - 1)].centerX(), cellRects[rowAt(i - 1)][columnAt(i - 1)].centerY(),
                    cellRects[rowAt(i)][columnAt(i)].centerX(), cellRects[rowAt(i)][columnAt(i)].centerY(),
                    linePaint); // 선 표시
        }

        // Only while the finger is down does a line follow it from the last dot. ACTION_UP sets
        // drawing to false.
        if (drawing&&selectedCells.size()>0) {
            canvas.drawLine(cellRects[lastRow()][lastColumn()].centerX(),
                    cellRects[lastRow()][lastColumn()].centerY(), touchX, touchY, linePaint); // 마지막 점에서 터치 위치까지의 선
        }

        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 3; k++) {
                canvas.drawCircle(cellRects[k][j].centerX(), cellRects[k][j].centerY(), dotRadius, dotPaint); // 점
            }
        }

        // 점이 하나만 선택된 경우
        if (selectedCells.size() == 1) {
            // A lone selected dot is painted again with singleDotPaint: the idle color normally,
            // the highlight color during error feedback.
            canvas.drawCircle(cellRects[rowAt(0)][columnAt(0)].centerX(), cellRects[rowAt(0)][columnAt(0)].centerY(), dotRadius, singleDotPaint);
        }

        // Draws a ring of ringRadius around each selected cell in path order.
        for (int i = 0; i < selectedCells.size(); i++) {
            if (i > 0) {
                canvas.drawCircle(cellRects[rowAt(i - 1)][columnAt(i - 1)].centerX(), cellRects[rowAt(i - 1)][columnAt(i - 1)].centerY(), ringRadius, ringPaint); // 원지름 확장 일반 원
            }
            canvas.drawCircle(cellRects[rowAt(i)][columnAt(i)].centerX(), cellRects[rowAt(i)][columnAt(i)].centerY(), ringRadius, ringPaint); // 원지름 확장 마지막 원
        }
        super.onDraw(canvas);
    }

    // 각 좌표마다 체크. 좌표에 포함되면 cellSelected를 true처리.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops parent views such as scroll containers from taking over the drag;
                // ACTION_UP releases this again.
                getParent().requestDisallowInterceptTouchEvent(true);
                if(bAbleTouch) {
                    reset();
                    drawing = true;
                    if(PL != null) PL.onPatternStart();

                    touchX = event.getX();
                    touchY = event.getY();

                    // After the reset, every cell is free, so the dot under the finger, if any,
                    // becomes the first entry. Cell rectangles do not overlap, so at most one dot
                    // can match.
                    for (int j = 0; j < 3; j++) {
                        for (int k = 0; k < 3; k++) {
                            if (!cellSelected[k][j] && cellRects[k][j].contains((int) event.getX(), (int) event.getY())) {

                                selectedCells.add(new int[] { k, j });
                                cellSelected[k][j] = true;
                                invalidate();
                            }
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE: // 드래그 됨. 중복되지 않는 좌표를 설정한다.
                // MOVE events are ignored after release or while input is disabled.
                if(!drawing || !bAbleTouch) return true;
                touchX = event.getX();
                touchY = event.getY();

                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        if (!cellSelected[k][j] && cellRects[k][j].contains((int) event.getX(), (int) event.getY())) {

                            if (selectedCells.size() > 0) {

                                // Adds the skipped middle dot before a straight two-step jump.
                                // Opposite corners or sides such as (0,0)→(2,2) add the center
                                // (1,1); (0,0)→(0,2) adds (0,1); (0,1)→(2,1) adds (1,1). A middle
                                // dot already taken is not added again, and moves like (0,0)→(2,1)
                                // add nothing extra.
                                if (!cellSelected[1][1] && (lastRow() + k == 2) && (lastColumn() + j == 2)) {
                                    selectedCells.add(new int[] { 1, 1 });
                                    cellSelected[1][1] = true;
                                } else if (!cellSelected[k][1] && (lastRow() == k) && Math.abs(lastColumn() - j) != 1) {
                                    selectedCells.add(new int[] { k, 1 });
                                    cellSelected[k][1] = true;
                                } else if (!cellSelected[1][j] && (lastColumn() == j) && Math.abs(lastRow() - k) != 1) {
                                    selectedCells.add(new int[] { 1, j });
                                    cellSelected[1][j] = true;
                                }
                            }
                            selectedCells.add(new int[] { k, j });

                            cellSelected[k][j] = true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (selectedCells.size() > 0) {
                    // Ends the finger line on the last dot so nothing dangles after release.
                    touchX = cellRects[lastRow()][lastColumn()].centerX();
                    touchY = cellRects[lastRow()][lastColumn()].centerY();
                }

                drawing = false;
                if (bAbleTouch) {
                    // Length counts the inserted middle dots too; with MIN 4, the path
                    // (0,0)→(0,2)→(2,2) already has four cells.
                    if (isLongEnough()) {
                        if (!(PL==null))
                            PL.onPatternComplete(encodePath());
                    } else {
                        // Passing null means the delayed clear resets only the grid, with no title
                        // text.
                        showErrorThenClear(null);
                        if (PL != null)
                            PL.onPatternTooShort(selectedCells.size());
                    }
                }
                break;

            default:
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * Example: a width of 600 gives offset 300, margin 200 and r 50, so dot centers sit at 100,
     * 300 and 500 on each axis, with dotRadius 20 and ringRadius about 28.6. A width of 900 gives
     * offset 450, margin 300 and r 70, with centers at 150, 450 and 750, dotRadius 28 and
     * ringRadius 40. The outer loop index moves vertically, so the first array index is the row.
     */
    public void setLayout(int rootLayoutWidth) {
        /*원의 위치 설정*/
        int offset = rootLayoutWidth / 2; // View::Width/2
        int margin = offset - offset*1/3; // Circle Margin Width
        cellRects = new RectF[3][3];
        cellSelected = new boolean[3][3];

        int r;
        if(rootLayoutWidth < 700){
            r = 50;
        }else{
            r = 70;// 점 영역의 반 크기
        }


        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                cellRects[i + 1][j + 1] = new RectF(j * margin + offset - r, i * margin + offset - r, j * margin + offset + r,
                        i * margin + offset + r);
                cellSelected[i + 1][j + 1] = false;
            }
        }
        dotRadius = cellRects[0 + 1][0 + 1].width() / 5;
        ringRadius = cellRects[0 + 1][0 + 1].width() / 3.5f;
    }


    /**
     * 최소 패턴 길이 설정
     */
    public void setMinSize(int pmin)
    {
        // Checked at each ACTION_UP. With 0, even a release that touched no dot is reported as a
        // complete, empty pattern.
        MIN = pmin;
    }

    /**
     * 핸들러 설정
     */
    public void setOnPatternListener(PatternListener patternListener) {
        PL = patternListener;
    }

    /**
     * Gates only pattern recording. The view still returns true for every event and claims the
     * gesture.
     */
    public void setTouch(boolean bAbleTouch) {
        this.bAbleTouch = bAbleTouch;
    }
}

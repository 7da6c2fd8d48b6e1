package net.welrato.cjroic.fragment.pgallery.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView의 Grid 아이템 간격 조정
 */

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    /**
     * space is in pixels. Both sides of an item get it, so neighbouring columns sit 2×space apart
     * while rows sit space apart: a space of 8 gives 16 and 8.
     */
    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //아이템 전체의 왼쪽, 오른쪽, 아래 마진을 규정하고
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        //특정 포지션 (여기에서는 첫번째 아이템)에서는 위의 마진을 주어 아이템 사이의 간격이 일정하도록 유지한다.
        outRect.top = parent.getChildLayoutPosition(view) == 0 ? space : 0;
    }
    /**
     * outRect에 대한 의문 :
     * outRect는 변수명 그대로 해당 뷰의 각 방향에 어느정도의 여백을 줄것인지를 저장하는 데이터 객체이다.
     */
}

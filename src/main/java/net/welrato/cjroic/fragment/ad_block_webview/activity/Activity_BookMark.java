/*
 * Lists the saved bookmarks and returns the one the user taps to the calling screen. onCreate
 * inflates the layout and applies the content font to it. initViews then loads the bookmarks from
 * the database and builds the adapter. An empty list shows a grey placeholder message; otherwise
 * the list is shown with a click handler. A tap sends the bookmark URL back in the "url" extra and
 * closes the screen, while the back image closes it with no result.
 */
package net.welrato.cjroic.fragment.ad_block_webview.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.typography.TypefaceUtil;

import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.adblock.AdBlockViewFragment;
import net.welrato.cjroic.bookmark.BookmarkAdapter;
import net.welrato.cjroic.adblock.helper.BookmarkDatabase;
import net.welrato.cjroic.adblock.model.Bookmark;

public class Activity_BookMark extends AppCompatActivity {
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager mLayoutManager = null;
    private BookmarkAdapter recyclerAdapter = null;
    private ArrayList<Bookmark> mList = new ArrayList<Bookmark>();
    private TextView bookMarkText = null;
    private ImageView img_back = null;

    private void initViews() {
        // The adapter is built from this same list, so the positions in onItemClick index into it
        // directly.
        mList = BookmarkDatabase.getInstance(this).getBookmarks();
        recyclerView = (RecyclerView) findViewById(R.id.list_result);
        recyclerAdapter = new BookmarkAdapter(this, mList);
        bookMarkText = (TextView) findViewById(R.id.bookMarkText);
        img_back = (ImageView) findViewById(R.id.img_back);
    }

    @Override
    protected void onDestroy() {
        mList = null;
        recyclerView = null;
        recyclerAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(this).inflate(R.layout.activity_book_mark, null);
        // The font is applied to the inflated tree before setContentView, so every child view is
        // already styled when it is attached.
        TypefaceUtil.applyToChildren((ViewGroup) view, TypefaceUtil.FontType.CONTENTS, 14, View.class);

        setContentView(view);
        initViews();

        // The layout manager and adapter are attached only when there are bookmarks, so an empty
        // list leaves the RecyclerView with neither.
        if (mList.size() == 0) {
            bookMarkText.setTextColor(Color.rgb(200, 200, 200));
            bookMarkText.setText("즐겨찾기가 없습니다. 즐겨 찾기를 추가해 보세요!");
        } else {
            bookMarkText.setVisibility(View.GONE);
            mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(recyclerAdapter);
            recyclerAdapter.setOnItemClickListener(new BookmarkAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(getApplicationContext(), AdBlockViewFragment.class);
                    // Prefixing "" turns a null URL into the text "null" rather than a missing
                    // extra.
                    intent.putExtra("url", "" + mList.get(position).getUrl());
                    // The caller matches its own request code rather than this result code, and
                    // reads the "url" extra. The intent's target class plays no part in delivering
                    // the result.
                    setResult(33124, intent);
                    finish();
                }
            });
        }

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

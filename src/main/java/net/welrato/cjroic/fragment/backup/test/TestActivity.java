/*
 * Test screen that lists the backup items from BackupItemAdapter in a ListView, with a refresh
 * button that reloads them and updates the size label. Storage permission is requested at creation
 * when write access is denied.
 */
package net.welrato.cjroic.fragment.backup.test;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.welrato.cjroic.R;

public class TestActivity extends AppCompatActivity {

    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static String FILE_NAME_INDEX = "backup_index.dat";
    public static String FILE_NAME_BACKUP_DATA = "backup_data.dat";


    private int storedIndex;
    private BackupItemAdapter adapter;
    private TextView tv_size;
    private TextView tv_index;

    private String PATH = SDCARD_PATH + "/Acme/MobileBackup/";

    private boolean mIsSort = true;

    public void checkStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only write access is checked, but read and write are requested together under
            // request code 1000.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1000);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        checkStoragePermission();

        // The listener reads adapter, tv_size and tv_index, which are assigned later in onCreate.
        // This works because a click cannot arrive before onCreate returns.
        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false makes reload notify the ListView so the rows refresh.
                adapter.reload(false);


                tv_size.setText("ARRAY_SIZE: " + adapter.getSize());
                tv_index.setText("LAST_INDEX: " + " - ");

            }
        });

        ListView mListView = (ListView) findViewById(R.id.listView);
        // The adapter loads its items in its constructor, so the size read just below already
        // counts them.
        mListView.setAdapter(adapter = new BackupItemAdapter(this, mIsSort));
        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_size.setText("ARRAY_SIZE: " + adapter.getSize());
        tv_index = (TextView) findViewById(R.id.tv_index);
        // The index label first shows the sort flag and is replaced by a placeholder after the
        // first refresh.
        tv_index.setText("isSorted: " + (mIsSort ? "true" : "false"));

    }

}

/*
 * Lists each stored content with its cover and deletes the one the user taps. The server license
 * is cleared first through HttpDelete, and then the local data is removed. The response handler
 * removes the database rows and the book folder only when the server reports success or an
 * unmatch. The "all" menu item sets is_all, so that each finished deletion starts the next one on
 * the first remaining item until the list is empty or a step fails or is cancelled.
 */
package setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalratec.m2plus.R;

import common.Common;
import common.Define;

import db.UserInfoDB;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.ContentsListArrayAdapter;
import list.ContentsListData;

import network.HttpDelete;

public class DeleteContents extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Backs the adapter row for row; deleteData removes entries by selected_position, so this list
     * and the adapter must stay in the same order.
     */
    private List<ContentsListData> listData = new ArrayList<ContentsListData>();
    private ContentsListArrayAdapter adapter;
    private HttpDelete http;
    /**
     * Set before the request starts and read when the asynchronous response arrives; in delete-all
     * mode it stays 0 because the first item is always the one being deleted.
     */
    private int selected_position;
    /**
     * True only while a delete-all chain is running; cancel, any error and an emptied list each
     * reset it.
     */
    private boolean is_all = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without mounted storage the activity stops before any layout is set.
        if (Common.SDMountCheck(DeleteContents.this) == false) {
            return;
        }

        setContentView(R.layout.setting_delete);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("コンテンツの削除");

        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        List<HashMap<String, String>> contentsList = UserInfoDB.getContentsList();
        for (int i = 0; i < contentsList.size(); i++) {
            HashMap<String, String> contentsMap = contentsList.get(i);
            String ISBN = contentsMap.get("ISBN");
            // The book folder name is the MD5 of the ISBN under the SD root; the same path is
            // deleted in deleteData.
            String folderPath = Define.SD_ROOT_DIR + Common.getMD5Str(ISBN);
            String smallPath = Common.getSmallBitmapPath(ISBN);
            Bitmap cover = null;
            // The cover is loaded only when both the folder and the thumbnail exist; otherwise the
            // row gets a null bitmap.
            if ((new File(folderPath)).exists() && (new File(smallPath)).exists()) {
                cover = Common.getBitmapFromSD(smallPath);
            }
            ContentsListData cdata = new ContentsListData(cover, contentsMap.get("Name"), contentsMap);
            listData.add(cdata);
        }

        adapter = new ContentsListArrayAdapter(this, R.layout.list_contents, listData);
        listView.setAdapter(adapter);
    }

    public void onStart() {
        Common.fullScreenSetting(this); //全屏模式
        super.onStart();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContentsListData item = (ContentsListData) parent.getItemAtPosition(position);
        selected_position = position;
        delete_license(item);
    }

    private void delete_license(final ContentsListData item) {
        String ISBN = item.map.get("ISBN");
        // The mail and pass come from the launching intent, not from UserInfoDB.
        final Bundle bundle = this.getIntent().getExtras();
        String versionCode = String.valueOf(Common.getVersionCode(this));
        String encmail = null;
        encmail = URLEncoder.encode(bundle.getString("mail"));
        String check = Common.getCheck(bundle.getString("mail"), bundle.getString("pass"));
        String pid = Common.getProductID();
        // If any of the five values is empty, no request is sent and only the authentication alert
        // appears.
        if (TextUtils.isEmpty(versionCode) == false && TextUtils.isEmpty(encmail) == false && TextUtils.isEmpty(check) == false && TextUtils.isEmpty(pid) == false && TextUtils.isEmpty(ISBN) == false) {
            String url = String.format("https://ssl.ebookstore.example/cgi-bin/user/deletecontents.cgi?email=%s&check=%s&pid=%s&pkey=%s&launcher=%s", encmail, check, pid, ISBN, versionCode);
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(item.title);
            dialog.setMessage("ライセンスをクリアしています...");
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling stops any delete-all chain and sets the kill flag on the running
                // request.
                public void onCancel(DialogInterface dialog) {
                    is_all = false;
                    http.kill = true;
                }
            });
            dialog.show();
            http = new HttpDelete(new Handler(new Handler.Callback() {
                // Runs when HttpDelete reports back; the spinner is closed first on every path.
                public boolean handleMessage(Message msg) {
                    dialog.dismiss();
                    int res = msg.what;
                    String data = (String) msg.obj;
                    Common.LOG("resCode:" + res);
                    Common.LOG(data);
                    // An unmatch is treated like success, so the local copy is still removed when
                    // the server has no license to clear.
                    if (http.state == HttpDelete.Status.SUCCESS || http.state == HttpDelete.Status.UNMATCH_ERROR) {
                        deleteData(item);
                    } else {

                        // TIMEOUT_ERROR shows ServerErrorText, AUTH_ERROR shows AuthFailText, and
                        // any other failure shows ConnectionFailText.
                        int errorTextId = http.state == HttpDelete.Status.AUTH_ERROR ? R.string.AuthFailText : R.string.ConnectionFailText;
                        int messageId = http.state == HttpDelete.Status.TIMEOUT_ERROR ? R.string.ServerErrorText : errorTextId;

                        new AlertDialog.Builder(DeleteContents.this, R.style.MyAlertDialogStyle).setTitle(R.string.AuthFailTitle).setMessage(messageId).setPositiveButton(R.string.STRING_OK, null).show();
                        is_all = false;
                    }
                    return true;
                }
            }), url);
        } else {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.AuthFailTitle)
                    .setMessage(R.string.AuthFailText)
                    .setPositiveButton(R.string.STRING_OK, null)
                    .show();
            is_all = false;
        }
    }

    private void deleteData(ContentsListData item) {
        String ISBN = item.map.get("ISBN");
        // Removes the content row and its history, sticky and line-number rows before deleting the
        // book folder.
        UserInfoDB.deleteContents(ISBN);
        UserInfoDB.deleteHistoryISBN(ISBN);
        UserInfoDB.deleteStickyISBN(ISBN);
        UserInfoDB.delLineNumber(ISBN);
        String bookPath = Define.SD_ROOT_DIR + Common.getMD5Str(ISBN);
        Common.delete(bookPath);
        // The row is dropped only after the local data is gone, and the adapter is refreshed to
        // match.
        listData.remove(selected_position);
        adapter.notifyDataSetChanged();

        // In delete-all mode the next request goes to the new first item, which reuses
        // selected_position 0.
        if (is_all == true) {
            if (listData.size() > 0) delete_license(listData.get(0));
            else is_all = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_all) {
            // With an empty list the menu item does nothing.
            if (listData.size() > 0) {
                new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                        .setTitle("確認")
                        .setMessage("すべてのコンテンツを削除します。")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                is_all = true;
                                selected_position = 0;
                                delete_license(listData.get(0));
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}

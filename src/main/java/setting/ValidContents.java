/*
 * Activity that shows the user's contents that the license server reports as licensed, and lets
 * the user activate or deactivate each licence on the server. onCreate reads the stored mail and
 * password, builds a RequestParam and asks for the licence list; initHandler parses the reply into
 * validContents, and setData joins it with the local contents table to fill the list. A long press
 * confirms and sends one request through startValid and validHandler. Checking items and using the
 * options menu instead fills targetContents and sets multiType, and multiSelectListner filters the
 * targets. startPluralValid and pluralvalidHandler then send one request at a time, each removing
 * the head of targetContents, until it is empty or a fatal error stops the run.
 */
package setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalratec.m2plus.R;

import common.Common;
import common.XmlParser;

import db.UserInfoDB;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import list.ValidListArrayAdapter;
import list.ValidListData;

import network.HttpMultiLicense;
import network.HttpValid;

import org.xmlpull.v1.XmlPullParserException;

/*
 * 有効・無効のコンテンツ選択画面のコントローラー
 */
public class ValidContents extends Activity {

    /**
     * Placeholders are filled in this order: URL-encoded mail, check value, product ID, launcher
     * version; the activate and deactivate URLs also put the content's appID as pkey before the
     * launcher version.
     */
    private static String MULIT_LICENSE_URL = "https://license-server.example/cgi-bin/license/multilicense.cgi?email=%s&check=%s&pid=%s&launcher=%s";
    private static String ACTIVE_URL = "https://license-server.example/cgi-bin/license/activate.cgi?email=%s&check=%s&pid=%s&pkey=%s&launcher=%s";
    private static String DEACTIVE_URL = "https://license-server.example/cgi-bin/license/deactivate.cgi?email=%s&check=%s&pid=%s&pkey=%s&launcher=%s";

    /**
     * Each value names the action to offer: VALID when every target is currently invalid, INVALID
     * when every target is valid, CHANGE when the targets are mixed.
     */
    private enum MultiType { VALID, INVALID, CHANGE };

    private static String PROGRESS_TITLE_INIT = "ライセンス状況を確認しています。";
    /**
     * The two %d are filled with pluralCnt and pluralMax, so the third of five requests shows
     * "3/5".
     */
    private static String PROGRESS_TITLE_VALID = "ライセンスを有効化しています。 %d/%d";
    private static String PROGRESS_TITLE_INVALID = "ライセンスを無効化しています。 %d/%d";
    private static String PROGRESS_TITLE_CHANGE = "有効・無効を切り替えています。 %d/%d";

    /**
     * Single-item progress texts have no counter, because a long press handles exactly one
     * content.
     */
    private static String PROGRESS_TITLE_SINGLE_VALID = "ライセンスを有効化しています。";
    private static String PROGRESS_TITLE_SINGLE_INVALID = "ライセンスを無効化しています。";
    private static String ALERT_TITLE_VALID = "ライセンスの有効化";
    private static String ALERT_TITLE_INVALID = "ライセンスの無効化";
    private static String ALERT_MSG_VALID = "%s\nのライセンスを有効化します。";
    /**
     * %s receives the content's appName; the deactivation text also warns that the content becomes
     * unusable on this device.
     */
    private static String ALERT_MSG_INVALID = "%s\nのライセンスを無効化します。\n※この端末では一時的に利用不可となります。";
    /**
     * The position of these labels in the menu dialogs gives the `which` index that
     * multiSelectListner tests, so the label order must match its checks.
     */
    private static String ALL_DIALOG_VALID = "すべて有効化";
    private static String ALL_DIALOG_INVALID = "すべて無効化";
    private static String MULTI_DIALOG_VALID = "有効化";
    private static String MULTI_DIALOG_INVALID = "無効化";
    private static String DIALOG_CHANGE = "有効・無効の切り替え";


    // 有効なコンテンツ一覧
    private List<String> validContents;
    // リスト描画用に取得したコンテンツ一覧
    private List<ValidListData> appListData = new ArrayList<ValidListData>();
    // 現在選択されたコンテンツ
    private ValidListData selectedItem;
    // 複数選択された場合に変更を予定をしたコンテンツの配列
    private List<ValidListData> targetContents = new ArrayList<ValidListData>();

    // 一覧を表示するViewたち
    private ListView listView;
    /**
     * Declared as ListAdapter but always set to a ValidListArrayAdapter in setData;
     * listItemClicked casts it to ArrayAdapter to call notifyDataSetChanged.
     */
    private ListAdapter adapter;
    /**
     * Replaced on every startProgress call; each handler dismisses whichever dialog is current at
     * that moment.
     */
    private ProgressDialog progressDialog;

    // リクエストに使うパラメータ群
    private RequestParam requestParam;
    // 有効・無効切り替えの多重処理切り替え用
    private int pluralCnt;
    /**
     * pluralCnt counts requests started in the current batch, pluralMax is the batch size, and
     * pluralMsg holds the PROGRESS_TITLE_ format chosen for the batch.
     */
    private int pluralMax;
    private String pluralMsg;
    /**
     * Written by onPrepareOptionsMenu and read by onMenuItemSelected and multiSelectListner, so
     * all three see the same target state.
     */
    MultiType multiType;
    


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SDカードアクセスチェック
        if(!Common.SDMountCheck(this)){
            // When the SD check fails, the method returns before the layout, listeners and request
            // are set up.
            return;
        }
        setContentView(R.layout.setting);
        listView = (ListView) findViewById(R.id.List);
        // クリックイベント
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });
        // ロングクリックイベント
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listItemLongClicked(position);
                // Returning true consumes the long press, so the tap listener does not also toggle
                // the check.
                return true;
            }
        });
        // ユーザ情報からパラメータ群を生成
        HashMap<String, String> userInfo = UserInfoDB.getUserInfo();
        String mail = userInfo.get("mail");
        String pass = userInfo.get("pass");

        // With missing credentials only an error dialog is shown; requestParam stays null and no
        // request is sent.
        if(mail == null || pass == null || mail.equals("") || pass.equals("")){
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.STRING_OK, null)
                    .setTitle("エラー")
                    .setMessage("メールアドレス・パスワードが未入力です。")
                    .create().show();
        } else {
            requestParam = new RequestParam(this);
            getMultiContentsList();
        }
    }

    /**
     * 有効無効化の為のリスト処理の最初
     */
    private void getMultiContentsList(){
        String url = String.format(MULIT_LICENSE_URL, requestParam.encMail,
                requestParam.check, requestParam.productID, requestParam.version);

        // The field is stored before the progress starts because initHandler reads httpMulti.state
        // rather than the message code.
        httpMulti = new HttpMultiLicense(initHandler, url);
        startProgress(PROGRESS_TITLE_INIT);
    }
    private HttpMultiLicense httpMulti;
    /**
     * リクエスト処理後に呼び出されるハンドラ
     */
    private Handler initHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            // The dialog is dismissed first, whatever the outcome.
            progressDialog.dismiss();
            
            int resCode = msg.what;
            String xml = (String)msg.obj;
            Common.LOG("resCode:"+resCode);
            Common.LOG(xml);
            // 成功時
            if(httpMulti.state == HttpMultiLicense.Status.SUCCESS){
                try {
                    // The parsed list holds the identifiers that setData compares with each local
                    // ISBN; on a parse error only the exception is logged and the list is left as
                    // it was.
                    validContents = XmlParser.ParseMultiLicense(xml);
                    setData();
                } catch (XmlPullParserException e) {
                    Common.LOG(e.toString());
                } catch (IOException e) {
                    Common.LOG(e.toString());
                }
            } else if (httpMulti.state == HttpMultiLicense.Status.AUTH_ERROR){
                showAlert(getResources().getString(R.string.AuthFailTitle), getResources().getString(R.string.AuthFailText));
            } else if (httpMulti.state == HttpMultiLicense.Status.TIMEOUT_ERROR) {
                showAlert(getResources().getString(R.string.ServerErrorTitle), getResources().getString(R.string.ServerErrorText));
            } else if (httpMulti.state == HttpMultiLicense.Status.OTHER_ERROR) {
                showAlert(getResources().getString(R.string.ConnectionFailTitle), getResources().getString(R.string.ConnectionFailText));
            }
        }
    };

    /**
     * リスト用データのセット
     */
    private void setData() {
        List<HashMap<String,String>> contentsList = UserInfoDB.getContentsList();
        // An empty local table returns here, before the clear, so the current list data and
        // adapter are kept.
        if(contentsList.size() == 0)return;
        Iterator<HashMap<String,String>> iter = contentsList.iterator();
        appListData.clear();
        while(iter.hasNext()){
            HashMap<String,String> contentInfo = iter.next();
            String isbn = contentInfo.get("ISBN");
            // Only contents the server reported are listed: with local A, B, C and server B, C,
            // the list shows B and C.
            if(!validContents.contains(isbn)) continue;
            // Only the exact string "YES" counts as valid; any other stored value shows the
            // content as invalid.
            boolean valid = contentInfo.get("Valid").equals("YES");
            Bitmap small = Common.getBitmapFromSD(Common.getSmallBitmapPath(isbn));
            // Every row starts unchecked, so each rebuild clears the user's checks.
            appListData.add(new ValidListData(small,
                    isbn,
                    contentInfo.get("Name"),
                    valid,
                    false
                    ));
        }
        // A new adapter is made on every rebuild instead of notifying the old one.
        adapter = new ValidListArrayAdapter(this, appListData);
        listView.setAdapter(adapter);
    }

    /**
     * シングルクリック時のイベント
     * 選択UIのチェックを切り替える
     */
    private void listItemClicked(int position) {
        ValidListData data = (ValidListData)listView.getItemAtPosition(position);
        // The check flag is toggled on the row object itself; onPrepareOptionsMenu later reads it
        // to decide the batch targets.
        data.check = !data.check;
        ((ArrayAdapter)adapter).notifyDataSetChanged();
    }
    
    /**
     * 有効無効化 単数
     */
    private void listItemLongClicked(int position) {
        selectedItem = (ValidListData)listView.getItemAtPosition(position);
        // A valid item is offered deactivation and an invalid item activation.
        String title = selectedItem.valid ? ALERT_TITLE_INVALID : ALERT_TITLE_VALID;
        String msg = String.format(selectedItem.valid ? ALERT_MSG_INVALID : ALERT_MSG_VALID, selectedItem.appName);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg);

        builder
        .setPositiveButton(R.string.STRING_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only OK starts the request; Cancel just closes the dialog.
                startValid();
            }
        })
        .setNegativeButton(R.string.STRING_CANCEL, null);
        builder.show();
    }

    /**
     * 有効化・無効化処理実施
     */
    private HttpValid httpValid;
    @SuppressLint("HandlerLeak")
	private void startValid(){
        // リクエストに必要なパラメータ
        String url = String.format(selectedItem.valid ? DEACTIVE_URL : ACTIVE_URL,
                requestParam.encMail,
                requestParam.check,
                requestParam.productID,
                selectedItem.appID,
                requestParam.version
                );
        // Assigned before the response can arrive, since validHandler reads httpValid.state.
        httpValid = new HttpValid(validHandler, url);
        startProgress(selectedItem.valid ? PROGRESS_TITLE_SINGLE_INVALID : PROGRESS_TITLE_SINGLE_VALID);
    }
    /**
     * リクエスト処理後に呼び出されるハンドラ
     */
    @SuppressLint("HandlerLeak")
	private Handler validHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            progressDialog.dismiss();
            int resCode = msg.what;
            String body = (String)msg.obj;
            Common.LOG("resCode:"+resCode);
            Common.LOG(body);
            // 成功時
            if(httpValid.state == HttpValid.Status.SUCCESS){
                // After setValid the stored state is read back and used for both flags: a content
                // stored as valid is made searchable and not hidden, an invalid one the reverse.
                UserInfoDB.setValid(selectedItem.appID);
                boolean flag = UserInfoDB.isValid(selectedItem.appID);
                UserInfoDB.updateSearch(selectedItem.appID, flag);
                UserInfoDB.updateHidden(selectedItem.appID, !flag);
                // Rebuilding the list shows the new state and clears all checks.
                setData();
            } else {
                // Each known failure state has its own message; any other state, timeouts
                // included, gets the connection message.
                String alertBody = null;
                if(httpValid.state == HttpValid.Status.AUTH_ERROR){
                    alertBody = "会員情報が見付かりません。\nメールアドレス・パスワードをご確認下さい。";
                } else if (httpValid.state == HttpValid.Status.PID_ERROR) {
                    alertBody = "この端末で登録中のコンテンツが見付かりません。\nライセンス状況をご確認下さい。";
                } else if (httpValid.state == HttpValid.Status.MAX_DL_ERROR) {
                    alertBody = "このコンテンツは複数端末でのご利用を制限しております。";
                } else if (httpValid.state == HttpValid.Status.CONTENTS_ERROR) {
                    alertBody = "コンテンツが見付かりません。\nご利用アカウントをご確認下さい。";
                }else if (httpValid.state == HttpValid.Status.FLAG_ERROR){
                    alertBody = "有効化出来ません。\n他の端末で対象コンテンツを無効化後にご利用下さい。";
                } else {
                    alertBody = "通信出来ません。\n通信設定、電波状況をご確認下さい。";
                }
                
                new AlertDialog.Builder(ValidContents.this)
                    .setTitle("エラー")
                    .setMessage(alertBody)
                    .setPositiveButton(R.string.STRING_OK, null)
                    .create().show();
            }
        }
    };
    
    /**
     * 有効化無効化の実施処理
     */
    @SuppressLint("HandlerLeak")
	private void startPluralValid(){
        // すべて処理された場合
        if(targetContents.size() == 0){
            // An empty target list ends the batch: the progress closes and the list is rebuilt
            // once for all the changes.
            progressDialog.dismiss();
            setData();
        } else {
            // Pre-increment makes the first request show 1/N after the listener showed 0/N; three
            // targets show 0/3, 1/3, 2/3, 3/3.
            progressDialog.setMessage(String.format(pluralMsg, ++pluralCnt, pluralMax));
            // The head item is always the one sent; the handler removes it only after its
            // response, so only one request is in flight at a time.
            ValidListData data = targetContents.get(0);
            // リクエストに必要なパラメータ
            String url = String.format(data.valid ? DEACTIVE_URL : ACTIVE_URL,
                    requestParam.encMail,
                    requestParam.check,
                    requestParam.productID,
                    data.appID,
                    requestParam.version
                    );
            httpValid = new HttpValid(pluralvalidHandler, url);
        }
    }
    /**
     * リクエスト処理後に呼び出されるハンドラ(複数)
     */
    private Handler pluralvalidHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            
            int resCode = msg.what;
            String body = (String)msg.obj;
            Common.LOG("resCode:"+resCode);
            Common.LOG(body);
            // The head is still the item whose request just finished, since nothing changes
            // targetContents between the send and this handler.
            ValidListData data = targetContents.get(0);
            // 成功時
            if(httpValid.state == HttpValid.Status.SUCCESS){
                UserInfoDB.setValid(data.appID);
                boolean flag = UserInfoDB.isValid(data.appID);
                UserInfoDB.updateSearch(data.appID, flag);
                UserInfoDB.updateHidden(data.appID, !flag);
                // The item is removed before recursing so the next call sends the next head; after
                // the last item the size is 0 and the batch ends.
                targetContents.remove(0);
                startPluralValid();
            } else {
                // 認証・通信エラー時は中断し、それ以外は次のコンテンツへ進む
                if(httpValid.state == HttpValid.Status.AUTH_ERROR ||
                        httpValid.state == HttpValid.Status.DB_ERROR ||
                        httpValid.state == HttpValid.Status.TIMEOUT_ERROR ||
                        httpValid.state == HttpValid.Status.OTHER_ERROR){
                    String alertBody = null;
                    if(httpValid.state == HttpValid.Status.AUTH_ERROR){
                        alertBody = "会員情報が見付かりません。\nメールアドレスやパスワードを確認してください。";
                    } else {
                        alertBody = "通信出来ません。\n通信設定、電波状況をご確認下さい。";
                    }
                    progressDialog.dismiss();
                    setData();
                    new AlertDialog.Builder(ValidContents.this)
                    .setPositiveButton(R.string.STRING_OK, null)
                    .setMessage(alertBody)
                    .create().show();
                } else {
                    // Other failures skip only this content and the batch continues with the next
                    // one.
                    targetContents.remove(0);
                    startPluralValid();
                }
            }
        }
    };


    /**
     * プログレスバーを描画する
     * @param message
     */
    private void startProgress(String message){
        // A new dialog is built each time, with a spinner and no percentage.
        progressDialog = new ProgressDialog(ValidContents.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.show();
    }
    /**
     * アラート表示
     * @param title
     * @param mes
     */
    private void showAlert(String title, String mes){
        new AlertDialog.Builder(this).setTitle(title)
        .setMessage(mes)
        .setPositiveButton(R.string.STRING_OK, null)
        .create().show();
    }
    
    /**
     * リスト選択状態から有効化無効化の際のメニュー切り替え
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.valid, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // check becomes true when no row is checked, which puts the menu in "all" mode.
        boolean check = false;
        boolean valid, invalid;
        valid = invalid = false;
        // Targets are rebuilt from the current checks every time the menu is prepared.
        targetContents.clear();
        
        // チェックされているものを確認
        for(int i = 0; i < listView.getCount(); i ++){
            ValidListData data = (ValidListData)listView.getItemAtPosition(i);
            if(data.check){
                targetContents.add(data);
            }
        }
        // チェックされていない場合は全選択
        if(targetContents.size() == 0){
            check = true;
            // A copy is taken so that removing items during a batch never touches appListData.
            targetContents = new ArrayList<ValidListData>(appListData);
        }
        // valid and invalid record whether any target is currently valid and whether any is
        // invalid.
        for(ValidListData d : targetContents){
            if(d.valid){
                valid = true;
            }
            if(!d.valid){
                invalid = true;
            }
        }
        
        // All is shown when nothing is checked, Done when some rows are checked; the two are never
        // visible together.
        if(check){
            menu.findItem(R.id.All).setVisible(true);
            menu.findItem(R.id.Done).setVisible(false);
        }else {
            menu.findItem(R.id.All).setVisible(false);
            menu.findItem(R.id.Done).setVisible(true);
        }
        // Mixed targets give CHANGE, only invalid ones give VALID, only valid ones give INVALID;
        // with no targets multiType keeps its earlier value.
        if(valid && invalid){
            multiType = MultiType.CHANGE;
        } else if(invalid){
            multiType = MultiType.VALID;
        } else if(valid){
            multiType = MultiType.INVALID;
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        super.onMenuItemSelected(featureId, item);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // すべて
        if(item.getItemId() == R.id.All){
            // All resets the targets to every listed content, whatever is checked.
            targetContents = new ArrayList<ValidListData>(appListData);
            if(multiType == MultiType.CHANGE){
                // The item order fixes `which`: for CHANGE 0 deactivates, 1 activates, 2 toggles
                // and 3 cancels; single-action lists use 0 for the action and 1 for cancel.
                builder.setItems(
                        new CharSequence[] { ALL_DIALOG_INVALID, ALL_DIALOG_VALID, DIALOG_CHANGE, "キャンセル" },
                        multiSelectListner
                        ).show();
            } else if (multiType == MultiType.VALID){
                builder.setItems(
                        new CharSequence[] { ALL_DIALOG_VALID, "キャンセル" },
                        multiSelectListner
                        ).show();
            } else if (multiType == MultiType.INVALID){
                builder.setItems(
                        new CharSequence[] { ALL_DIALOG_INVALID, "キャンセル" },
                        multiSelectListner
                        ).show();
            }
        } else if (item.getItemId() == R.id.Done) {
            // 複数選択
            if(multiType == MultiType.CHANGE){
                // Same order as the All dialogs, so one listener serves both menus.
                builder.setItems(
                        new CharSequence[] { MULTI_DIALOG_INVALID, MULTI_DIALOG_VALID, DIALOG_CHANGE, "キャンセル" },
                        multiSelectListner
                        ).show();
            }else if (multiType == MultiType.VALID){
                builder.setItems(
                        new CharSequence[] { MULTI_DIALOG_VALID, "キャンセル"},
                        multiSelectListner
                        ).show();
            } else if (multiType == MultiType.INVALID){
                builder.setItems(
                        new CharSequence[] { MULTI_DIALOG_INVALID, "キャンセル"},
                        multiSelectListner
                        ).show();
            }
        }
        return true;
    }
    /**
     * 複数のリストが選択された時のアラートイベント
     * targetContentsをふるい分けする
     */
    private DialogInterface.OnClickListener multiSelectListner = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // キャンセルが選択された場合
            if(multiType == MultiType.CHANGE && which == 3
                    || multiType == MultiType.VALID && which == 1
                    || multiType == MultiType.INVALID && which == 1){
                // These indexes are the cancel entries of each dialog, so nothing is changed or
                // sent.
                return;
            }

            List<ValidListData> targets = new ArrayList<ValidListData>();

            // 満遍なくふるい分け
            if(multiType == MultiType.CHANGE && which ==2){
                // Toggle keeps every target; each item's own valid flag then picks the activate or
                // deactivate URL in startPluralValid.
                targets = targetContents;
                pluralMsg = PROGRESS_TITLE_CHANGE;
            } else if ((multiType == MultiType.VALID && which == 0)
                    || (multiType == MultiType.CHANGE && which==1)){
                // Activation keeps only invalid items: for A(valid), B(invalid), C(invalid) with
                // CHANGE and which 1, the batch is B and C, so pluralMax is 2.
                for(ValidListData d : targetContents){
                    if(!d.valid) targets.add(d);
                }
                pluralMsg = PROGRESS_TITLE_VALID;
            } else if ((multiType == MultiType.INVALID && which == 0)
                    || (multiType == MultiType.CHANGE && which== 0)){
                for(ValidListData d : targetContents){
                    if(d.valid) targets.add(d);
                }
                pluralMsg = PROGRESS_TITLE_INVALID;
            }
            // The filtered list replaces the targets, so the plural handlers work only on the
            // chosen items.
            targetContents = targets;
            // リストがなくなれば何もしない
            if(targetContents.size() > 0){
                pluralCnt = 0;
                pluralMax = targetContents.size();
                // pluralCnt is 0 here, so the dialog first shows 0/N until startPluralValid raises
                // the count.
                String msg = String.format(pluralMsg, pluralCnt, pluralMax);
                startProgress(msg);
                // 処理の切り替え開始
                startPluralValid();
            }
        }
    };

    /**
     * リクエストパラメータ生成クラス
     */
    private class RequestParam {
        /**
         * version is the app's version code as a string and is sent as the launcher parameter.
         */
        public String version;
        public String encMail;
        public String check;
        public String productID;
        public RequestParam(Context context){
            HashMap<String, String> userInfo = UserInfoDB.getUserInfo();
            version = String.valueOf(Common.getVersionCode(context));
            // The mail is URL-encoded because it goes into a query string.
            encMail = URLEncoder.encode(userInfo.get("mail"));
            // The check value is built from the mail and password by Common.getCheck; the password
            // itself is not put into any URL built here.
            check = Common.getCheck(userInfo.get("mail"), userInfo.get("pass"));
            productID = Common.getProductID();
        }
    }
}

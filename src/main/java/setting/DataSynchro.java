/*
 * Runs two server requests for the stored account and reports each outcome to the
 * DataSynchroInterface host through alerts or agreement callbacks. exeAgree sends a GET request
 * that asks whether the user must accept terms. exeSynchro uploads the local user database with
 * the account fields and saves the response body to a temporary file. Each request is tagged AGREE
 * or SYNCHRO, and onHttpAsyncPostExecute uses that tag to pick agreeResponse or synchroResponse.
 * The request fields are built once from the user database and reused by later calls on the same
 * instance.
 */
package setting;

import android.app.Activity;
import android.os.Build;

import common.Common;

import db.UserInfoDB;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import network.HttpAsync;
import network.HttpAsyncInterface;
import network.HttpAsyncResult;

public class DataSynchro implements HttpAsyncInterface, DataSynchroTag {

    /**
     * Host that receives every alert and agreement outcome.
     */
    private DataSynchroInterface dsi;
    /**
     * Sent unchanged as the "restore" form field of the sync upload.
     */
    public int type;
    private HttpAsync httpAsync;
    /**
     * Built on first use and kept, so later calls reuse the account values read at that time.
     */
    private RequestParam param = null;

    public DataSynchro(DataSynchroInterface dsi, int type) {
        this.dsi = dsi;
        this.type = type;
    }

    /**
     * The five query values fill SYNCHRO_AGREE_URL in order: encoded mail, check, pid, version,
     * then device.
     */
    public void exeAgree(Activity a) {
        try {
            //Agree
            httpAsync = new HttpAsync(this, AGREE);
            if (param == null) {
                param = new RequestParam(a);
            }
            String url = String.format(SYNCHRO_AGREE_URL, param.encMail, param.check, param.pid, param.version, param.device);

            httpAsync.execute(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public void exeSynchro(Activity a) {
        try {
            //dataSynchro
            httpAsync = new HttpAsync(this, SYNCHRO);
            // A leftover download is removed first, so the file that synchroResponse copies holds
            // only this response.
            File tmpDB = new File(tmpDBPath);
            if (tmpDB.exists()) {
                tmpDB.delete();
            }
            httpAsync.setFileOutputStream(tmpDB.getAbsolutePath());
            if (param == null) {
                param = new RequestParam(a);
            }
            setSynchroParam();

            httpAsync.execute(SYNCHRO_DATA_URL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dsi.dataSynchroAlert("エラー", "データ更新に失敗しました。");
        }
    }

    private void setSynchroParam() {
        // The local app database goes as a multipart file named "UserInfo.db", and the account
        // fields follow as string parts.
        httpAsync.addFile("file", "UserInfo.db", appDBPath);

        httpAsync.addString("mail", param.encMail);
        httpAsync.addString("check", param.check);
        httpAsync.addString("pid", param.pid);
        httpAsync.addString("version", param.version);
        httpAsync.addString("device", param.device);
        httpAsync.addString("kind", param.kind);
        httpAsync.addString("pkey", param.pkey);
        httpAsync.addString("restore", Integer.toString(type));
    }

    @Override
    public void onHttpAsyncCancelled() {

    }

    @Override
    public void onHttpAsyncPostExecute(HttpAsyncResult result) {
        // The tag given to HttpAsync at construction decides which handler parses the result; any
        // other tag is ignored.
        if (result.tag == AGREE) {
            agreeResponse(result);
        } else if (result.tag == SYNCHRO) {
            synchroResponse(result);
        }
    }

    /**
     * Reads the "propriety" header of a 200 response: "0" skips agreement, "1" asks the host to
     * show it, and "5" means the member was not found; any other value, a missing header or
     * another status ends in the generic communication alert.
     */
    private int agreeResponse(HttpAsyncResult result) {
        if (result != null && result.code == HttpURLConnection.HTTP_OK) {

            if (result.headers.containsKey("propriety")) {
                String propriety = result.headers.get("propriety");

                if (propriety.equals("0")) {
                    dsi.throughAgree();
                    return result.code;

                }
                if (propriety.equals("1")) {//同意確認画面を出す
                    dsi.showAgree(result);
                    return result.code;
                }
                if (propriety.equals("5")) {//会員情報が見付かりません。
                    dsi.dataSynchroAlert("認証エラー", "会員情報が見付かりません。\nメールアドレスやパスワードを確認してください。");
                    return result.code;
                }
            }
        }
        dsi.dataSynchroAlert("通信エラー", "お手数ですが時間をおいてから再度お試し下さい。");
        return result.code;
    }

    /**
     * Reads the "update" header of a 200 response: "0" means the data is already current and "1"
     * means the downloaded file should replace the app database; any other case gets the
     * communication alert.
     */
    private int synchroResponse(HttpAsyncResult result) {

        if (result != null && result.code == HttpURLConnection.HTTP_OK) {
            if (result.headers.containsKey("update")) {
                String update = result.headers.get("update");

                if (update.equals("0")) {//データは最新の状態です。
                    dsi.dataSynchroAlert("M2Cloud", "データは最新の状態です。");
                    return result.code;
                }
                if (update.equals("1")) {
                    File appDB = new File(appDBPath);
                    File newDB = new File(appDBPath + ".new");
                    File tmpDB = new File(tmpDBPath);
                    try {
                        // The download is first copied to UserInfo.db.new, so a copy failure
                        // reaches the catch before the live database is deleted.
                        Common.copyTransfer(tmpDB.getAbsolutePath(), newDB.getAbsolutePath());
                        // 手元の DB は受け取った DB のコピーが済んでから置き換える
                        appDB.delete();
                        newDB.renameTo(appDB);
                        dsi.dataSynchroAlert("M2Cloud", "データを更新しました。");
                        return result.code;
                    } catch (IOException e) {
                        dsi.dataSynchroAlert("エラー", "データ更新に失敗しました。");
                        return result.code;
                    }
                }
            }
        }
        dsi.dataSynchroAlert("通信エラー", "お手数ですが時間をおいてから再度お試し下さい。");
        return result.code;
    }

    @Override
    public void onHttpAsyncPreExecute() {

    }

    @Override
    public void onHttpAsyncProgressUpdate(HttpAsyncResult result) {

    }

    @Override
    public void onHttpAsyncDiskFull() {
        dsi.dataSynchroAlert("エラー", "容量が不足しています。");
    }

    @Override
    public void onHttpAsyncTimeOut() {
        dsi.dataSynchroAlert("通信エラー", "通信設定、各種アプリケーションによる制限設定等をご確認下さい。");
    }

    /**
     * Built from the stored mail and pass plus device facts; mail and the device model are
     * URL-encoded as UTF-8.
     */
    class RequestParam {//http リクエストパラメータ
        public String encMail;
        public String check;
        public String version;
        public String pid;
        public String kind;
        public String device;
        public String pkey;

        public RequestParam(Activity a) throws UnsupportedEncodingException {
            HashMap<String, String> map = UserInfoDB.getUserInfo();
            String mail = map.get("mail");
            String pass = map.get("pass");
            this.encMail = URLEncoder.encode(mail, "UTF-8");
            this.check = Common.getCheck(mail, pass);
            this.version = String.valueOf(Common.getVersionCode(a));
            this.pid = Common.getProductID();
            this.kind = "reader";
            this.device = URLEncoder.encode(Build.MODEL, "UTF-8");

            // pkey joins the ISBN of each stored content with commas, so ISBNs A and B give "A,B",
            // and an empty list gives whatever implode returns for no items.
            List<String> pkey = new ArrayList<String>();
            List<HashMap<String, String>> contentsList = UserInfoDB.getContentsList();
            for (HashMap<String, String> m : contentsList) {
                pkey.add(m.get("ISBN"));
            }
            this.pkey = Common.implode(pkey, ",");
        }
    }

}

package setting;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalratec.m2plus.R;

import common.Common;

import db.UserInfoDB;

public class Version extends Activity {
    private String company = "";
    private String LkeyStr = "";
    private String version = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SD卡挂载检查
        if (Common.SDMountCheck(this) == false) {
            // Returning here skips setContentView, leaving the activity without its layout.
            return;
        }

        setContentView(R.layout.setting_version);

        Bundle extras = getIntent().getExtras();//取得所有变数
        if (extras != null) {
            TextView txtAppName = (TextView) findViewById(R.id.AppName);
            txtAppName.setText(extras.getString("ContentsName"));
            TextView txtTitle = (TextView) findViewById(R.id.Title);
            txtTitle.setText(extras.getString("ContentsName"));
            String isbn = extras.getString("ISBN");
            //按ISBN码取许可证密钥
            String lkey = UserInfoDB.getLkey(isbn);
            LkeyStr = "\n" + getResources().getText(R.string.VersionLicenseKey)
                    .toString()
                    + lkey;
            //取该软件的版权信息
            company = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("Copyright_" + isbn, "") + "\n";

            version = UserInfoDB.getVersion(isbn);
        } else {
            version = Common.getVersionName(this);
        }

        String strProductID = getResources().getText(R.string.VersionProductID)
                .toString();
        //版权信息
        String strCopyright = getResources().getText(R.string.VersionCopyright)
                .toString();
        strProductID += Common.getProductID() + LkeyStr;
        // The version is joined to the pattern before formatting, and the company is the single
        // format argument.
        strCopyright = String.format(strCopyright + " " + version, company);

        TextView txtProductID = (TextView) findViewById(R.id.TextProductID);

        TextView txtCopyright = (TextView) findViewById(R.id.TextCopyright);

        txtProductID.setText(strProductID);
        txtCopyright.setText(strCopyright);
    }

    @Override
    public void onStart() {
        Common.fullScreenSetting(this);
        super.onStart();
    }
}

/*
 * Shows the page named by the intent's "url" extra in a WebView and puts the optional
 * "ContentsName" extra in the title view.
 */
package setting;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalratec.m2plus.R;

import common.Common;

public class Html extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Common.SDMountCheck(Html.this) == false) {
            return;
        }

        setContentView(R.layout.setting_html);

        // The extras bundle is read without a null check, so callers must supply it.
        Bundle bundle = this.getIntent().getExtras();

        if (bundle.getString("ContentsName") != null) {//コンテンツの名前をタイトルバーに表示
            ((TextView) findViewById(R.id.Title)).setText(bundle.getString("ContentsName"));
        }
        WebView web = (WebView) findViewById(R.id.WebView);

        final String url = bundle.getString("url");
        if (url != null) {//urlを表示
            web.loadUrl(url);
        }

    }

    public void onStart() {
        Common.fullScreenSetting(this); //全屏模式
        super.onStart();
    }
}

/*
 * Builds the reader-closing dialog from a layout with a transparent window background and wires
 * its three controls: a link that opens a web page in whatever app handles ACTION_VIEW, a close
 * button that dismisses the fragment, and a checkbox whose state is written to the default shared
 * preferences under abandon_message on every click.
 */
package dialog;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;

import com.zalratec.m2plus.R;

public class ReaderCloseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dg = new Dialog(getActivity());
        dg.setContentView(R.layout.reader_close_dialog);
        // Clearing the window background lets the layout's own edges show instead of the default
        // dialog frame.
        dg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 詳細リンク
        dg.findViewById(R.id.detail_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String goApp = "https://www.store.example/lp/androidApp/?ad=app_reader";
                Uri uri = Uri.parse(goApp);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // 閉じるボタン
        dg.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // チェック状態を abandon_message として保存
        dg.findViewById(R.id.abandon_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CheckBox) v).isChecked();
                SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("abandon_message", isChecked);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the click handler does not wait on storage.
                editor.apply();
            }
        });

        return dg;
    }
}

/*
 * Shows each stored content as a checklist row where a check means the content is shown, which is
 * the inverse of the stored "Hidden" flag. Tapping a row writes the new flag, reloads the rows
 * from UserInfoDB into the same list and redraws the ListView. The All menu item sets every row at
 * once, with the value it sends alternating between presses.
 */
package setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalratec.m2plus.R;

import common.Common;

import db.UserInfoDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import list.CheckListArrayAdapter;
import list.CheckListData;

public class HiddenContents extends Activity {

    private ListView listView;
    private List<CheckListData> listData = new ArrayList<CheckListData>();
    /**
     * Value sent by the next All press; it starts true and flips after each press on a non-empty
     * list, so it does not follow the rows' current state.
     */
    private boolean isAll = true;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Common.SDMountCheck(HiddenContents.this) == false) {
            return;
        }

        setContentView(R.layout.setting_contents);

        listView = (ListView) findViewById(R.id.List);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listItemClicked(position);
            }
        });

        setData();

        CheckListArrayAdapter adapter = new CheckListArrayAdapter(this, R.layout.list_check,
                listData);

        listView.setAdapter(adapter);
    }

    public void onStart() {
        Common.fullScreenSetting(this); //全屏模式
        super.onStart();
    }

    private void setData() {
        List<HashMap<String, String>> contentsList = UserInfoDB.getContentsList();
        listData.clear();
        for (HashMap<String, String> map : contentsList) {
            String ISBN = map.get("ISBN");
            String hidden = map.get("Hidden");
            String cover = Common.getSmallBitmapPath(ISBN);
            // Hidden "true" gives an unchecked row, and any other value gives a checked one.
            boolean check = hidden.equals("true") ? false : true;
            CheckListData data = new CheckListData(cover, ISBN, map.get("Name"), check);
            listData.add(data);
        }
    }

    private void listItemClicked(int position) {
        CheckListData listItemData = (CheckListData) listView.getItemAtPosition(position);
        // Passing the current check value as the hidden value toggles the row: a checked, shown
        // row gets Hidden true.
        UserInfoDB.updateHidden(listItemData.ISBN, listItemData.check);
        // setData refills the same list the adapter holds, so invalidateViews is enough to redraw
        // it.
        setData();

        new CheckListArrayAdapter(this, R.layout.list_check, listData)
                .notifyDataSetChanged();
        listView.invalidateViews();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);


        getMenuInflater().inflate(R.menu.hiddencontents, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        // On an empty list the press changes nothing and isAll keeps its value; the handler
        // returns true for every item.
        if (item.getItemId() == R.id.All) {
            if (listView.getCount() > 0) {//要素があれば
                UserInfoDB.updateHiddenAll(isAll);
                setData();
                new CheckListArrayAdapter(HiddenContents.this,
                        R.layout.list_check, listData).notifyDataSetChanged();
                listView.invalidateViews();
                isAll ^= true;//フラグを反転
            }
        }

        return true;
    }
}

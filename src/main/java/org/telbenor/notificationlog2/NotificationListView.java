/*
 * Shows the log as a list of one-line summaries that MainActivity fills into list, after which it
 * calls notifyDataSetChanged on adp. Row i matches element i of the activity's vector, because
 * both are filled newest first by inserting at index 0. Tapping a row shows that notification in
 * the activity's detail view.
 */
package org.telbenor.notificationlog2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationListView extends LinearLayout {

   MainActivity parent;

   List<String> list;
   ArrayAdapter<String> adp;

   ListView lv;

   Date date;

   public NotificationListView(Context context) {

      super(context);

      parent = (MainActivity) context;

      View.inflate(context, R.layout.notification_list_view_layout, this);

      lv = findViewById(R.id.listView);

      list = new ArrayList<String>();

      adp = new ArrayAdapter<String>(parent, R.layout.simple_list_item_activated_1_18sp, list);

      lv.setAdapter(adp);

      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> a, View v, int i, long l) {
            PostedNotification p = (PostedNotification) parent.vector.elementAt(i);
            parent.ntv.updateTextView(p);
            parent.setContentView(parent.ntv);
         }
      });

   }

}

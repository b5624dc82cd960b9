/*
 * Shows the user's current points and their point history. On creation it sends a "getpoint"
 * request through the application object and tags it with GETPOINTLOG. The reply comes back to
 * mHandler as a Message, where GsonTools parses the text. A result code of 0 fills the points
 * label and sets a PointLogListAdapter over the returned entries. Any other code, or a missing
 * reply, shows a toast instead.
 */
package com.telratix.zixuan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telratix.zixuan.adapter.PointLogListAdapter;
import com.telratix.zixuan.model.PointLogResult;
import com.telratix.zixuan.utils.GsonTools;

import java.util.ArrayList;
import java.util.List;

public class PointLogActivity extends BaseActivity {

    /**
     * The what-code that ties the request to its reply, because mHandler only acts on messages
     * whose what equals it.
     */
    private final static int GETPOINTLOG = 1;
    private ZixuanApplication app;

    private TextView titleCenter;
    private TextView txtPointnow;
    private ListView lstPointlog;
    private List<String> pointloglist;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ZixuanApplication) getApplication();

        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉信息栏
        setContentView(R.layout.activity_pointlog);

        titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(getString(R.string.tQueryPoints));
        txtPointnow = (TextView) findViewById(R.id.pointnow);
        lstPointlog = (ListView) findViewById(R.id.pointlog);
        pointloglist = new ArrayList<String>();

        // The body is a bare key–value pair with no surrounding braces, for example
        // "request":"getpoint".
        StringBuffer param_json = new StringBuffer(1024);
        String request = "getpoint";
        param_json.append("\"request\":\"" + request + "\"");
        // mHandler and GETPOINTLOG are passed along, so the reply must arrive as a Message with
        // that what and a String obj, or a null obj on failure.
        app.SendRequest(param_json.toString(), mHandler, GETPOINTLOG, 0, 0);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there and may update the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GETPOINTLOG) {
                // A null obj is treated as a communication failure and reported with the commerror
                // toast.
                if (msg.obj != null) {
                    PointLogResult resl = GsonTools.getPointLog((String) msg.obj);
                    // A reply that GsonTools cannot turn into a result leaves the screen unchanged
                    // and shows no message.
                    if (resl != null) {
                        if (resl.getResult().intValue() == 0) {
                            txtPointnow.setText(String.valueOf(resl.getPointnow()));
                            PointLogListAdapter adapter = new PointLogListAdapter(resl.getPointlogList(), PointLogActivity.this);
                            lstPointlog.setAdapter(adapter);
                        } else {
                            Toast.makeText(PointLogActivity.this, getString(R.string.getpointlogerr), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(PointLogActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}

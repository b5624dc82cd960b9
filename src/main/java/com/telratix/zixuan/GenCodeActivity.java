/*
 * Shows a QR code built from the user id plus a random hex suffix and registers the same code with
 * the server, with the two checkboxes sent as visibility flags. A button tap draws the code into
 * the image view and hands a request string to the application's SendRequest with mHandler and
 * REGCODE. The reply arrives later in mHandler, which toasts success, a server failure, an
 * unreadable reply or a missing reply.
 */
package com.telratix.zixuan;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class GenCodeActivity extends BaseActivity {

    /**
     * Request tag: sent with each register request and matched against msg.what in mHandler, so
     * the handler ignores any other message.
     */
    private final static int REGCODE = 1;

    private ZixuanApplication app;

    private TextView titleCenter;
    private ImageView imgqrcode;
    private CheckBox chkPermit1, chkPermit2;
    private Button btnGencode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ZixuanApplication) getApplication();

        // Has to run before setContentView, since Android rejects window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉信息栏
        setContentView(R.layout.activity_gen2dcode);
        initView();
    }

    private void initView() {
        titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(getString(R.string.tGenCode));

        imgqrcode = (ImageView) findViewById(R.id.qrcode);
        chkPermit1 = (CheckBox) findViewById(R.id.permit1);
        chkPermit2 = (CheckBox) findViewById(R.id.permit2);

        btnGencode = (Button) findViewById(R.id.btngencode);
        btnGencode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The code is the uid, a colon and a random int as eight hex digits, so uid 42 with
            // nextInt() returning -1 gives "42:ffffffff"; each tap makes a new code.
            String strcode = String.valueOf(app.uid)+":"+
                              String.format("%08x", new SecureRandom().nextInt());
            Bitmap bmp = null;
            try {
                // The 300 by 300 matrix is copied pixel by pixel into an RGB_565 bitmap, with set
                // bits black and clear bits white.
                BitMatrix matrix = new QRCodeWriter().encode(strcode, BarcodeFormat.QR_CODE, 300, 300);
                bmp = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
                for (int y = 0; y < matrix.getHeight(); y++)
                    for (int x = 0; x < matrix.getWidth(); x++)
                        bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            } catch (WriterException e) {
                // On an encode failure bmp stays null, the image view is given that null, and the
                // request below is still sent.
                e.printStackTrace();
            }
            imgqrcode.setImageBitmap(bmp);

            //发到服务器
            StringBuffer param_json = new StringBuffer(1024);
            String request = "registercode";
            // The code needs no quoting or escaping because it holds only the uid's digits, a
            // colon and hex digits.
            param_json.append("\"request\":\"" + request + "\",\"code\":\"" + strcode + "\",");
            param_json.append("\"showbirthday\":" + String.valueOf((chkPermit1.isChecked())?1:0) + ",");
            // The second checkbox drives both showmainstars and showstarcomp, each sent as 1 when
            // checked and 0 otherwise.
            param_json.append("\"showmainstars\":" + String.valueOf((chkPermit2.isChecked())?1:0) + ",");
            param_json.append("\"showstarcomp\":" + String.valueOf((chkPermit2.isChecked())?1:0) + ",");
            param_json.append("\"showbad\":" + String.valueOf(0));

            app.SendRequest(param_json.toString(), mHandler, REGCODE, 0, 0);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes with RESULT_OK and no data, and returns true so the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                    setResult(RESULT_OK, null);
                    finish();
                    return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject json;
            // A null msg.obj counts as a communication failure; otherwise it is read as a JSON
            // string whose result field is 0 on success.
            if (msg.what == REGCODE) {
                if (msg.obj != null) {
                    try {
                        json = new JSONObject((String) msg.obj);
                        // getInt throws JSONException when result is missing or not numeric, which
                        // reaches the catch and shows the same error toast as a nonzero result.
                        Integer result = json.getInt("result");
                        if (result == 0) {
                            Toast.makeText(GenCodeActivity.this, getString(R.string.coderegistered), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(GenCodeActivity.this, getString(R.string.coderegistererr), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(GenCodeActivity.this, getString(R.string.coderegistererr), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(GenCodeActivity.this, getString(R.string.commerror), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}

/*
 * Shows a titled page whose HTML body is fetched from the server by a "getMes" request for id "36"
 * on a background thread. The thread stores the returned JSON array in data and posts a message to
 * handler. handler runs on the main thread, dismisses the progress dialog and loads the first
 * element's "content" into the WebView. Two header buttons close the page, and one of them first
 * starts TabHostMain.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class xieyiActivity extends Activity {
    ImageView fanhui, huijia;
    TextView biaoti;
    private CustomProgressDialog progDialog;
    private WebView webView1WV;
    /**
     * data is written by the worker thread just before it posts to handler, and is read only
     * there.
     */
    private JSONArray data;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (progDialog != null) {
                progDialog.dismiss();
            }

            // A null array gets the network message. Otherwise only element 0 is used, and a
            // missing "content" key is caught and logged, which leaves the WebView empty.
            if (data != null) {
                try {
                    JSONObject obj = (JSONObject) data.get(0);
                    //通过webview显示文本内容
                    webView1WV.getSettings().setDefaultTextEncodingName("utf-8");
                    // With a null base URL the HTML string is rendered directly and decoded as
                    // UTF-8.
                    webView1WV.loadDataWithBaseURL(null, obj.getString("content"), "text/html", "utf-8", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(xieyiActivity.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guanyu);
        fanhui = (ImageView) findViewById(R.id.fanhui);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xieyiActivity.this.finish();
                xieyiActivity.this.overridePendingTransition(R.anim.slide_right2,
                        R.anim.slide_left2);
            }
        });
        huijia = (ImageView) findViewById(R.id.huijia);
        huijia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens TabHostMain before finishing this screen, with the same slide animation as
                // fanhui.
                startActivity(new Intent(getApplication(), TabHostMain.class));
                xieyiActivity.this.finish();
                xieyiActivity.this.overridePendingTransition(R.anim.slide_right2,
                        R.anim.slide_left2);
            }
        });
        biaoti = (TextView) findViewById(R.id.biaoti);
        biaoti.setText("用户协议");
        webView1WV = (WebView) findViewById(R.id.wv);
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> keyValue = new HashMap<String, String>();
                keyValue.put("id", "36");
                data = HttpUtil.doPost(getApplicationContext(), "getMes", keyValue);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * The dialog is created once and is dismissed by handler when the reply arrives.
     */
    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = CustomProgressDialog.createDialog(this);
        progDialog.setCancelable(false);
        progDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Back behaves the same way as fanhui.
        finish();
        overridePendingTransition(R.anim.slide_right2,
                R.anim.slide_left2);

    }
}

/*
 * Collects an amount, cardholder name, card number and a bank picked from a server list, and
 * checks them against a balance and a minimum passed in the intent extras "yue" and "edu". It then
 * asks for a password and submits everything as a "Takemoney" request. Network calls run on
 * background threads that store their results in moneydata or result and post message 0 or 1 to
 * handler, which runs on the main thread. Message 0 turns the fetched bank list into itemlist for
 * the picker, and message 1 reports the outcome of the submission. Bank details are kept in the
 * "bankInfo" preferences file and prefilled on the next visit.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.ActionSheetDialog;
import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tixian extends Activity {
    /**
     * result holds the reply to the "Takemoney" request and is written by the worker thread just
     * before message 1 is posted.
     */
    String result;
    TextView jine, yinhang;
    EditText jineet, name, kahao;
    String id, flag = "";
    RelativeLayout yhxz;
    Button tixianBt;
    ImageView fanhui;
    /**
     * moneydata is filled by the "getBankList" call and is read only when handler gets message 0.
     */
    private JSONArray data, moneydata;
    /**
     * itemlist holds one bank name per element of moneydata, in the same order, and backs the bank
     * picker.
     */
    private String[] itemlist;
    private CustomProgressDialog progDialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The progress dialog is dismissed for every message, so neither request leaves it
            // showing.
            if (progDialog != null) {
                progDialog.dismiss();
            }
            switch (msg.what) {

                case 0:

                   if (progDialog != null) {
                        progDialog.dismiss();
                    }

                    try {
                        // A failed request leaves the bank list empty.
                        itemlist = new String[moneydata == null ? 0 : moneydata.length()];
                        // Each element is cast to a JSON object and must have a "bank" string; a
                        // JSONException stops the loop and leaves the remaining entries null.
                        for (int i = 0; i < itemlist.length; i++) {
                            JSONObject obj = (JSONObject) moneydata.get(i);
                            itemlist[i] = obj.getString("bank");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    if (progDialog != null) {
                        progDialog.dismiss();
                    }

                    // A null result shows nothing beyond the dialog dismissal. "true" closes the
                    // screen, "error" is the reply for a wrong password, and any other text gets
                    // the general failure message.
                    if (result != null) {

                        if (result.equals("true")) {
                            Toast.makeText(tixian.this, "提现申请成功，管理员会尽快审核。", Toast.LENGTH_SHORT).show();
                            finish();
                            overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
                        } else if (result.equals("error")) {
                            Toast.makeText(tixian.this, "提现密码错误", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(tixian.this, "提现申请失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tixian);

        fanhui = (ImageView) findViewById(R.id.fanhui);
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // "yue" is read as a string and parsed to a float at each check; "edu" arrives as a float
        // and is the lowest amount accepted.
        final String yue = bundle.getString("yue");
        final float edu = bundle.getFloat("edu");
        jine = (TextView) findViewById(R.id.jine);
        jine.setText(yue);

        jineet = (EditText) findViewById(R.id.jineet);

        name = (EditText) findViewById(R.id.name);
        kahao = (EditText) findViewById(R.id.kahao);
        yinhang = (TextView) findViewById(R.id.yinhang);

        SharedPreferences pref = getSharedPreferences("bankInfo", MODE_PRIVATE);
        // Saved card data is applied only when a card number was stored; the bank and name are
        // then filled from the same file.
        if (!pref.getString("banknum", "").equals("")) {
            kahao.setText(pref.getString("banknum", ""));
            yinhang.setText(pref.getString("bank", ""));
            name.setText(pref.getString("banktruename", ""));
        }

        // The dialog stays up until handler receives message 0 from the bank list request.
        showProgressDialog();

        // 使用多线程来连接网络获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                moneydata = HttpUtil.doPost(getApplicationContext(), "getBankList");
                handler.sendEmptyMessage(0);
            }
        }).start();

        yhxz = (RelativeLayout) findViewById(R.id.yhxz);
        yhxz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionSheetDialog dialog = new ActionSheetDialog(tixian.this);
                dialog.builder().setTitle("请选择操作").setCancelable(false)
                        .setCanceledOnTouchOutside(false);

                // Adds one sheet item per entry of itemlist, as it stands at tap time, each with a
                // listener that copies the chosen name into yinhang.
                for (int i = 0; i < itemlist.length; i++) {
                    dialog.addSheetItem(itemlist[i], ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {

                        @Override
                        public void onClick(int which) {
                            // The listener's index is treated as starting at 1, so which = 1
                            // selects itemlist[0].
                            yinhang.setText(itemlist[which - 1]);
                        }
                    });
                }
                dialog.show();

            }
        });

        SharedPreferences pre = getSharedPreferences("login", MODE_PRIVATE);
        // id is the "currentuser" value from the "login" preferences, or null when none is saved,
        // and is sent as the request's "id".
        id = pre.getString("currentuser", null);

        tixianBt = (Button) findViewById(R.id.tixianBt);
        tixianBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dots are removed first, so an input made only of dots counts as empty. The
                // checks then run in order; e.g. with yue "50" and edu 10, an amount of 60 is over
                // the balance, 5 is below the minimum, and 20 goes on to the name, card number and
                // bank checks.
                if (jineet.getText().toString().replace(".", "").length() != 0) {
                    if (Float.valueOf(jineet.getText().toString()) > Float.valueOf(yue)) {
                        Toast.makeText(tixian.this, "账户余额不足", Toast.LENGTH_SHORT).show();
                    } else if (Float.valueOf(jineet.getText().toString()) >= edu) {
                        if (!name.getText().toString().equals("")) {
                            if (!kahao.getText().toString().equals("")) {
                                if (!yinhang.getText().toString().equals("")) {
                                    // The password dialog is built again on each valid tap; only
                                    // its positive button starts the submission.
                                    final EditText pwdInput = new EditText(tixian.this);
                                    pwdInput.setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(tixian.this);
                                    builder.setTitle("请输入登录密码").setView(pwdInput)
                                            .setNegativeButton("取消", null);
                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The password is read here on the main thread and
                                            // captured as final for the worker threads.
                                            final String pwd = pwdInput.getText().toString();
                                            showProgressDialog();
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SharedPreferences pref = getSharedPreferences("bankInfo",
                                                            MODE_PRIVATE);
                                                    // The bank, banknum and banktruename values are
                                                    // saved only when the "bankInfo" key in that file is
                                                    // empty, and this happens before the request is
                                                    // sent.
                                                    if (pref.getString("bankInfo", "").equals("")) {
                                                        SharedPreferences.Editor editor = pref.edit();
                                                        editor.putString("bank", yinhang.getText()
                                                                .toString());
                                                        editor.putString("banknum", kahao.getText()
                                                                .toString());
                                                        editor.putString("banktruename", name.getText()
                                                                .toString());
                                                        editor.commit();
                                                    }

                                                    // Showing the dialog is posted back to the main
                                                    // thread because this code runs on a worker thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showProgressDialog();
                                                        }
                                                    });
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The request carries the user id, the amount text
                                                            // as typed, the three bank fields and the password;
                                                            // its reply reaches handler as message 1.
                                                            Map<String, String> keyValue = new HashMap<String, String>();
                                                            keyValue.put("id", id);
                                                            keyValue.put("money", jineet.getText()
                                                                    .toString());
                                                            keyValue.put("bank", yinhang.getText()
                                                                    .toString());
                                                            keyValue.put("banknum", kahao.getText()
                                                                    .toString());
                                                            keyValue.put("banktruename", name.getText()
                                                                    .toString());
                                                            keyValue.put("pwd", pwd);
                                                            result = HttpUtil.doSubmit(getApplicationContext(),
                                                                    "Takemoney", keyValue);
                                                            handler.sendEmptyMessage(1);
                                                        }
                                                    }).start();
                                                }
                                            }).start();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    Toast.makeText(tixian.this, "请选择银行", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(tixian.this, "银行卡号不可为空", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(tixian.this, "持卡人姓名不可为空", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(tixian.this, "提现金额不可小于" + edu, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(tixian.this, "提现金额不可为空", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A single lazily created dialog serves both requests and is dismissed by handler.
     */
    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = CustomProgressDialog.createDialog(this);

        progDialog.setCancelable(false);
        progDialog.show();

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
    }

}

/*
 * Runs a student sign-up screen. It collects name, password, phone, SMS code, school, address,
 * sex, an avatar and two ID-card images, then posts them through HttpUtil.doSubmit to the
 * "Register" action. Worker threads store the server reply in the data or result field and post a
 * message to the shared handler, which updates the UI on the main thread. The last SMS send time
 * is kept in the "sms" preferences under "smstime", and a one-second timer task drives a 60-second
 * countdown on the code button from it. Image picking runs gallery, then crop activity, then
 * onActivityResult, with the static flag recording which image slot is being filled.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class registerActivity extends Activity {
	// 创建字段
	ImageView fanhuibt;
	EditText edt_name, edt_pwd, edt_mobile, edt_code, edt_addr, edt_school;
	Button dzhuce, getcode, sfzha, sfzhb;
	RelativeLayout xy;
	CheckBox checkBox1;
	String sex = "男";
	private String result;
	private String data;
	ImageView avatar;
	TextView zhuce;
	private Timer timer;
	/**
	 * Crop output URIs for the avatar, front ID and back ID images. imageCut sets them, and
	 * onActivityResult reads them back when the crop returns.
	 */
	private static Uri baseuri;
	private static Uri baseuri1;
	private static Uri baseuri2;
	private static String uploadimg;
	/**
	 * Image slot of the pending pick: 0 front ID, 1 back ID, 2 avatar. The click listeners set it
	 * before opening the gallery, and imageCut and onActivityResult read it again later.
	 */
	private static int flag = 0;
	/**
	 * Base64 JPEG strings of the chosen images. While any of them is null, the register button
	 * refuses to submit.
	 */
	private String avatarstream;
	private String sfzhaBase64;
	private String sfzhbBase64;
	/**
	 * Holds "ok" only while the agreement checkbox is ticked; the register button checks for
	 * exactly that value.
	 */
	String isCheck = "no";
	//用于进度条
	private CustomProgressDialog progDialog;
	private String imgdata;

	@SuppressLint({ "NewApi", "HandlerLeak" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置视图
		setContentView(R.layout.zhuce);
		// 获取字段
		fanhuibt = (ImageView) findViewById(R.id.fanhuibt);
		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_pwd = (EditText) findViewById(R.id.edt_pwd);
		edt_mobile = (EditText) findViewById(R.id.edt_mobile);
		edt_code = (EditText) findViewById(R.id.edt_code);
		edt_addr = (EditText) findViewById(R.id.edt_addr);
		edt_school = (EditText) findViewById(R.id.edt_school);
		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);

		checkBox1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							isCheck = "ok";

						} else {
							isCheck = "no";
						}

					}
				});
		getcode = (Button) findViewById(R.id.getcode);
		timer = new Timer();
		SharedPreferences sharePreferences = getSharedPreferences("sms",
				Context.MODE_PRIVATE);
		// Seconds since the last successful SMS send, with both times cut to whole seconds. With
		// no stored time the default 0 makes this value huge, so the button starts enabled.
		// Example: a send 25 s ago gives codetime 25, and the label shows 35 seconds left.
		long smstime = sharePreferences.getLong("smstime", 0);
		long codetime = System.currentTimeMillis() / 1000
				- (smstime / 1000);
		if (codetime < 60) {
			getcode.setText((60-codetime) + "秒后再试一次");
			getcode.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.graybtn));
		}
		// After a one-second delay, fires every second and posts message 1 so the handler
		// refreshes the countdown label on the main thread.
		timer.schedule(task, 1000, 1000);
		getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String phonenumber = edt_mobile.getText().toString();
				if (StringUtil.isMobileNO(phonenumber)) {
					SharedPreferences sharePreferences = getSharedPreferences(
							"sms", Context.MODE_PRIVATE);
					long smstime = sharePreferences.getLong("smstime", 0);
					long codetime = System.currentTimeMillis() / 1000
							- (smstime / 1000);
					// The stored send time, not the button label, decides whether a new code may
					// be requested.
					if (codetime >= 60) {
						showProgressDialog();
						// 开启线程发送验证码
						new Thread(new Runnable() {

							@Override
							public void run() {
								Map<String, String> param = new HashMap<String, String>();
								param.put("phone", phonenumber);
								param.put("type", "register");
								// Runs off the main thread. The reply lands in data, and message 0
								// tells the handler to read it.
								data = HttpUtil
										.doSubmit(getApplicationContext(),
												"sms", param);
								handler.sendEmptyMessage(0);
							}
						}).start();
					} else {
						// Inside the 60-second window no request is sent; the button is only
						// greyed again.
						Toast.makeText(registerActivity.this, "请稍候重试",
								Toast.LENGTH_SHORT).show();
						getcode.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.graybtn));
					}
				} else {
					Toast.makeText(registerActivity.this, "请输入手机号",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		xy = (RelativeLayout) findViewById(R.id.xy);
		xy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the agreement screen without closing this one, so the user can return to
				// the filled form.
				startActivity(new Intent(getApplication(), xieyiActivity.class));
				overridePendingTransition(R.anim.slide_right, R.anim.slide_left);

			}
		});
		// 设置性别监听
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) findViewById(group
						.getCheckedRadioButtonId());
				// Stores the label text of the checked button as the sex value sent on
				// registration. Until the user picks, the field's initial value is used.
				sex = radioButton.getText().toString();
			}
		});
		avatar = (ImageView) findViewById(R.id.touxiang);
		// 设置监听
		fanhuibt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(getApplication(), loginActivity.class));
				registerActivity.this.finish();
				registerActivity.this.overridePendingTransition(
						R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		zhuce = (TextView) findViewById(R.id.zhuce);
		zhuce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registerActivity.this.finish();
				registerActivity.this.overridePendingTransition(
						R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		avatar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each of the three pickers sets flag before opening the gallery with request code
				// 1, so the shared result path knows which slot the image is for.
				flag = 2;
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
				openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(openAlbumIntent, 1);
			}
		});
		sfzha = (Button) findViewById(R.id.sfzha);
		sfzha.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flag = 0;
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
				openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(openAlbumIntent, 1);
			}
		});
		sfzhb = (Button) findViewById(R.id.sfzhb);
		sfzhb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flag = 1;
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
				openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(openAlbumIntent, 1);
			}
		});

		// 设置监听
		dzhuce = (Button) findViewById(R.id.dzhuce);
		dzhuce.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (HttpUtil.isNet(registerActivity.this)) {
					// Checks run in this order and only the first failing one is reported. The SMS
					// code is checked last, and only for being non-empty.
					if (edt_name.getText().toString().equals("")) {
						Toast.makeText(registerActivity.this, "请输入姓名",
								Toast.LENGTH_SHORT).show();
						edt_name.setFocusable(true);
						edt_name.requestFocus();
					} else if (edt_pwd.getText().toString().length() < 6) {
						Toast.makeText(registerActivity.this, "密码不小于6位",
								Toast.LENGTH_SHORT).show();
						edt_pwd.setFocusable(true);
						edt_pwd.requestFocus();
					} else if (avatarstream == null) {
						Toast.makeText(registerActivity.this, "请选择头像",
								Toast.LENGTH_SHORT).show();
					} else if (sfzhaBase64 == null) {
						Toast.makeText(registerActivity.this, "请上传身份证正面图片",
								Toast.LENGTH_SHORT).show();
					} else if (sfzhbBase64 == null) {
						Toast.makeText(registerActivity.this, "请上传身份证背面图片",
								Toast.LENGTH_SHORT).show();
					} else if (!isCheck.equals("ok")) {
						Toast.makeText(registerActivity.this, "请勾选确认协议",
								Toast.LENGTH_SHORT).show();
					} else if (edt_code.getText().length() > 0) {
						//显示进度条
						showProgressDialog();
						// 开启线程注册
						new Thread(new Runnable() {
							// Reads the field values on the worker thread and always sends level
							// "1". The reply goes to result, and message 1111 hands it to the
							// handler.
							public void run() {
								Map<String, String> map = new HashMap<String, String>();
								map.put("username", edt_name.getText()
										.toString());
								map.put("password", edt_pwd.getText()
										.toString());
								map.put("phone", edt_mobile.getText()
										.toString());
								map.put("code", edt_code.getText().toString());
								map.put("level", "1");
								map.put("avatar", avatarstream);
								map.put("educational", edt_school.getText()
										.toString());
								map.put("address", edt_addr.getText()
										.toString());
								map.put("sex", sex);
								map.put("sfzha", sfzhaBase64);
								map.put("sfzhb", sfzhbBase64);
								result = HttpUtil.doSubmit(
										getApplicationContext(), "Register",
										map);
								handler.sendEmptyMessage(1111);// 执行耗时的方法之后发送消给handler
							}
						}).start();
					} else {
						Toast.makeText(registerActivity.this, "请输入正确的验证码",
								Toast.LENGTH_SHORT).show();
						edt_code.setFocusable(true);
						edt_code.requestFocus();
					}
				} else {
					Toast.makeText(registerActivity.this, "请检查网络是否通畅!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// 根据结果返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent avatardata) {
		// Request 1 is a gallery pick, passed on to the crop screen as request 2. Request 2 is the
		// crop result, read back from the URI that imageCut stored for the current flag. Requests
		// 11 and 22 form a second pick-and-crop pair that fills uploadimg.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				imageCut(avatardata.getData(), 2);
			} else if (requestCode == 2) {
				try {
					switch (flag) {
					case 2:
						// For the avatar, the crop file is decoded once for the preview and read
						// again through MediaStore to build the Base64 string.
						InputStream in = getContentResolver().openInputStream(baseuri);
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						avatar.setImageBitmap(bitmap);
						avatarstream = imgToBase64(MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), baseuri));
						break;
					case 0:
						sfzhaBase64 = imgToBase64(MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), baseuri1));
						sfzha.setText("已上传");
						break;
					case 1:
						sfzhbBase64 = imgToBase64(MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), baseuri2));
						sfzhb.setText("已上传");
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 11) {
				imageCut(avatardata.getData(), 22);
			} else if (requestCode == 22) {
				Bundle extras = avatardata.getExtras();
				if (extras != null) {
					try {
						uploadimg = imgToBase64(MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), baseuri));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// A cancelled pick or crop lands here and leaves all stored images as they were.
			Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, avatardata);
	}

	// 裁剪照片
	public void imageCut(Uri uri, int code) {
		// Asks the crop action for a square 440 by 440 JPEG written to a file. It starts with the
		// given request code so onActivityResult can route the result.
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 设置类型
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 440);
		intent.putExtra("outputY", 440);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		// Each case first stores the source URI, then replaces it with the small.jpg path in
		// external storage, so the crop output always goes to that file. The slot only decides
		// which static field holds the path; flag 2 falls to default.
		switch (flag) {
		case 0:
			baseuri1 = uri;
			baseuri1 = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, baseuri1);
			break;
		case 1:
			baseuri2 = uri;
			baseuri2 = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, baseuri2);
			break;
		default:
			baseuri = uri;
			// 那么需要传递一个uri过去
			baseuri = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, baseuri);
			break;
		}

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		// 返回处理结果
		startActivityForResult(intent, code);
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory and returns the bytes as Base64 text
	 * with default flags, which wrap lines. An exception during compression yields null.
	 */
	public static String imgToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			byte[] imgBytes = out.toByteArray();
			return Base64.encodeToString(imgBytes, Base64.DEFAULT);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 处理短信、倒计时和注册结果
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 0 carries the SMS reply, 1 is the timer tick and 1111 carries the
			// registration reply.
			switch (msg.what) {
			case 0:
				// 关闭进度条
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// A null reply means the request got no answer and is reported as a network
				// problem.
				if (data != null) {
					// 更新标记
					if (data.equals("true")) {
						// 获取SharedPreferences
						SharedPreferences sharePreferences = getSharedPreferences(
								"sms", Context.MODE_PRIVATE);
						// 获取编辑者
						SharedPreferences.Editor editor = sharePreferences
								.edit();
						editor.putLong("smstime", System.currentTimeMillis());
						editor.commit();
					} else {
						Toast.makeText(registerActivity.this, "该手机号已被注册",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(registerActivity.this, "请检查网络是否通畅!",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				SharedPreferences sharePreferences = getSharedPreferences("sms",
						Context.MODE_PRIVATE);
				long smstime = sharePreferences.getLong("smstime", 0);
				long codetime = System.currentTimeMillis() / 1000
						- (smstime / 1000);
				// Same arithmetic as in onCreate: once 60 seconds have passed, the label and green
				// background come back.
				if (codetime < 60) {
					// 设置视图
					getcode.setText((60-codetime) + "秒后再试一次");
					getcode.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.graybtn));
				} else {
					getcode.setText("获取验证码");
					getcode.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.greenbtn));
				}
				break;
			case 1111:
				// 关闭进度条
				if (progDialog != null) {
					progDialog.dismiss();
				}
				try {
					if (result != null) {
						// "1" means success and closes the screen, "code" means a wrong SMS code,
						// and any other text is shown as the user already existing.
						if (result.equals("1")) {
							Toast.makeText(getApplicationContext(), "注册成功",
									Toast.LENGTH_SHORT).show();
							finish();
							overridePendingTransition(R.anim.slide_right,
									R.anim.slide_left);
						} else if (result.equals("code")) {
							Toast.makeText(getApplicationContext(), "请输入正确的验证码",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "该用户已经被注册了",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// 显示注册失败信息
						Toast.makeText(getApplicationContext(), "注册失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "注册失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	// 创建定时器用于更新视图
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};

	/**
	 * 显示进度条对话框
	 */
	private void showProgressDialog() {
		// Creates the dialog once and reuses it for both the SMS and register requests. It cannot
		// be cancelled, so only a handler reply dismisses it.
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the timer so its task no longer posts countdown messages after the screen is gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Closes with the slide-back animation instead of the default back transition.
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);

	}
}

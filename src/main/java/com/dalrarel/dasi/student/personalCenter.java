/*
 * Shows the signed-in student's profile screen and lets the user edit the avatar and subjects,
 * recharge, withdraw and leave with a double back press. The user id is read from the "login"
 * preferences; when it is missing, the login screen opens instead. Each server call through
 * HttpUtil runs on a new thread that stores its reply in a field (data, kemudata, result2) and
 * then sends a message code to the shared handler. The handler reads that field on the main thread
 * and updates the views. The avatar change runs as pick (request 1), then crop (request 2), then a
 * Base64 upload (message 3).
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.summerxia.dateselector.widget.LocationSelectorDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class personalCenter extends Activity {

	ImageView avatar;
	/**
	 * File URI that the crop screen writes to, set in imageCut and read back when request 2
	 * returns and again in handler case 3; being static, it is shared by every instance of this
	 * activity.
	 */
	private static Uri baseuri;
	private LinearLayout hongxin;
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;
	public static TextView dizhitv;
	public static TextView phonetv;
	TextView nickname;
	TextView xuexiaotv;
	/**
	 * Current user's id from preferences, sent as "id" by every request thread; null means no one
	 * is logged in.
	 */
	static String id;
	String result;
	String result2;
	TextView kumutv;
	TextView level;
	Button tixian;
	Button chongzhi;
	ImageView sheding;
	/**
	 * Reply of getUserInfo; handler case 0 reads only its first element.
	 */
	private JSONArray data;
	TextView yuetv;
	/**
	 * Reply of getSubjectInfo; handler case 3333 turns each element's "classname" into a dialog
	 * item.
	 */
	private JSONArray kemudata;
	private static String uploadimg;
	private String avatarstream;
	private String imgdata;
	private CustomProgressDialog progDialog;
	private LocationSelectorDialogBuilder locationBuilder;
	private String[] itemlist2;
	ArrayList<Integer> MultiChoiceID = new ArrayList<Integer>();
	/**
	 * Static double-back-press flag: set by the first press in exit() and cleared by message 9 two
	 * seconds later.
	 */
	private static boolean isExit = false;
	/**
	 * Minimum balance needed to withdraw, filled from the profile's "edu" value; it stays 0 until
	 * the first profile reply arrives.
	 */
	private float edu = 0f;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.center);

		nickname = (TextView) findViewById(R.id.nickname);
		xuexiaotv = (TextView) findViewById(R.id.xuexiaotv);
		dizhitv = (TextView) findViewById(R.id.dizhitv);
		phonetv = (TextView) findViewById(R.id.phonetv);
		level = (TextView) findViewById(R.id.level);
		hongxin = (LinearLayout) findViewById(R.id.hongxin);
		yuetv = (TextView) findViewById(R.id.yuetv);
		kumutv = (TextView) findViewById(R.id.kemu);
		avatar = (ImageView) findViewById(R.id.avatar);
		avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开相册选择图片，然后在onActivityResult()中进行操作
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
				openAlbumIntent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(openAlbumIntent, 1);
			}
		});
		// With a stored user, the profile and the subject list are both fetched; getList also runs
		// from onResume, which follows onCreate, so the profile is requested twice on first
		// launch.
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
    	id = sp.getString("currentuser", null);
		if (id != null) {
			getList();
			// Subject list fetch; message 3333 rebuilds itemlist2, so the subject dialog has items
			// only once this reply is handled.
			new Thread(new Runnable() {

				@Override
				public void run() {
					kemudata = HttpUtil
							.doPost(getApplicationContext(), "getSubjectInfo");
					handler.sendEmptyMessage(3333);

				}
			}).start();
		}else{
			 // No stored user: open login and close this screen so Back does not return to an
			 // empty profile.
			 startActivity(new Intent(getApplication(), loginActivity.class));
	           finish();
	           overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2); 
		}

		tixian = (Button) this.findViewById(R.id.tixian);
		tixian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The balance text must parse as a float for the second check. With edu 100, a
				// balance of "50" shows the threshold toast, while "120" opens tixian with yue
				// "120" and edu 100.
				if(yuetv.getText().equals("0")){
					Toast.makeText(personalCenter.this, "余额不足", Toast.LENGTH_SHORT).show();
				}else{
				if (Float.valueOf(yuetv.getText().toString())>= edu) {
					
					Intent intent = new Intent(); 
					intent.setClass(personalCenter.this, tixian.class);
					Bundle bundle = new Bundle();
					bundle.putString("yue", yuetv.getText().toString());
					bundle.putFloat("edu", edu);
					intent.putExtras(bundle);
					startActivity(intent);
					// The slide animation is applied on the parent activity, so this screen must
					// be hosted inside another activity; the other launchers below rely on the
					// same.
					getParent().overridePendingTransition(
							R.anim.slide_right, R.anim.slide_left);
				}else{
					Toast.makeText(personalCenter.this, "额度需要"+edu+"币才可以提现", Toast.LENGTH_SHORT).show();
				}
				}
			}
		});
		// Opens the recharge screen with the extra flag "1".
		chongzhi= (Button) this.findViewById(R.id.chongzhi);
		chongzhi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent= new Intent();
				intent.putExtra("flag", "1");
				intent.setClass(personalCenter.this, Chongzhi.class);
				startActivity(intent);
				getParent().overridePendingTransition(R.anim.slide_right,
						R.anim.slide_left);
			}
		});
		sheding = (ImageView) this.findViewById(R.id.sheding);
		sheding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(personalCenter.this, AboutUs.class);
				startActivity(intent);
				getParent().overridePendingTransition(
						R.anim.slide_right, R.anim.slide_left);
			}
		});

	}

	/**
	 * Shows the blocking progress dialog, posts getUserInfo with the current id on a worker
	 * thread, and lets handler case 0 dismiss the dialog and fill the views.
	 */
	public void getList() {
		showProgressDialog();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
				data = HttpUtil.doPost(getApplicationContext(), "getUserInfo",
						map);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onResume() {
		// Fetches the profile on every return to this screen, so values changed on the address,
		// phone or other screens are shown again.
		getList();
		super.onResume();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent avatardata) {

		// Only RESULT_OK results are handled; any cancelled pick or crop falls to the toast asking
		// the user to choose again.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// A picked gallery image is sent to the crop screen, whose result comes back under
				// request code 2.
				imageCut(avatardata.getData(), 2);
			} else if (requestCode == 2) {
				try {
					// The cropped file is read twice: once here to show it at once, and once
					// through getBitmap to build the Base64 string for upload.
					InputStream in = getContentResolver().openInputStream(baseuri);
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					avatar.setImageBitmap(bitmap);
					avatarstream = imgToBase64(MediaStore.Images.Media
							.getBitmap(getContentResolver(), baseuri));
					showProgressDialog();
					// Upload thread; its reply goes into result2, the same field the subject
					// update uses, and is handled as message 3.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", id);
							map.put("picurl", avatarstream);
							result2 = HttpUtil.doSubmit(
									getApplicationContext(), "uploadimg2", map);
							handler.sendEmptyMessage(3);
						}
					}).start();

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, "头像修改失败", Toast.LENGTH_SHORT).show();
				}

			}

			else if (requestCode == 11) {
				imageCut(avatardata.getData(), 22);
			} else if (requestCode == 22) {
				Bundle extras = avatardata.getExtras();
				if (extras != null) {
					try {
						uploadimg = imgToBase64(MediaStore.Images.Media
								.getBitmap(getContentResolver(), baseuri));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, avatardata);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {// 定义一个Handler，用于处理下载线程与UI间通讯

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				if (data != null) {

					try {
						// Each getString throws JSONException for a missing key; the catch then
						// skips every later field, so a missing key leaves the remaining views
						// unchanged.
						JSONObject obj = (JSONObject) data.get(0);
						nickname.setText(obj.getString("username"));
						xuexiaotv.setText(obj.getString("educational"));
						dizhitv.setText(obj.getString("address"));
						phonetv.setText(obj.getString("phone"));
						edu= Float.valueOf(obj.getString("edu").toString());
						level.setText(obj.getString("calls"));
						// The level icons are cleared first because this case runs on every
						// resume. Without that, icons would pile up; each call now adds one a34
						// icon per level step. For example, "LV3" adds three, and a value outside
						// LV1 to LV7 adds none.
						hongxin.removeAllViews();
						if (obj.getString("calls").equals("LV1")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
						} else if (obj.getString("calls").equals("LV2")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(personalCenter.this);
							iV2.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV2);

						} else if (obj.getString("calls").equals("LV3")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(personalCenter.this);
							iV2.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(personalCenter.this);
							iV3.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV3);
						} else if (obj.getString("calls").equals("LV4")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(personalCenter.this);
							iV2.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(personalCenter.this);
							iV3.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(personalCenter.this);
							iV4.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV4);
						} else if (obj.getString("calls").equals("LV5")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(personalCenter.this);
							iV2.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(personalCenter.this);
							iV3.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(personalCenter.this);
							iV4.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV4);
							ImageView iV5 = new ImageView(personalCenter.this);
							iV5.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV5);
						} else if (obj.getString("calls").equals("LV6")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(personalCenter.this);
							iV2.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(personalCenter.this);
							iV3.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(personalCenter.this);
							iV4.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV4);
							ImageView iV5 = new ImageView(personalCenter.this);
							iV5.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV5);
							ImageView iV6 = new ImageView(personalCenter.this);
							iV6.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV6);
						} else if (obj.getString("calls").equals("LV7")) {
							ImageView iV = new ImageView(personalCenter.this);
							iV.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV);
							ImageView iV2 = new ImageView(personalCenter.this);
							iV2.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV2);
							ImageView iV3 = new ImageView(personalCenter.this);
							iV3.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV3);
							ImageView iV4 = new ImageView(personalCenter.this);
							iV4.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV4);
							ImageView iV5 = new ImageView(personalCenter.this);
							iV5.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV5);
							ImageView iV6 = new ImageView(personalCenter.this);
							iV6.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV6);
							ImageView iV7 = new ImageView(personalCenter.this);
							iV7.setBackgroundResource(R.drawable.a34);
							hongxin.addView(iV7);
						}
						// The sex drawable is set only when the value matches; otherwise the level
						// view keeps whatever compound drawable it already had.
						if(obj.getString("sex").equals("男")){
							Drawable drawable=getResources().getDrawable(R.drawable.a58);
							drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
							level.setCompoundDrawables(drawable,null,null, null);
						}
						 mImageLoader = ImageLoader.getInstance();
						 // Loader settings: a stub image while loading, separate images for an
						 // empty URI and for failure, memory and disk caching, EXIF orientation
						 // applied, and RGB_565 to halve bitmap memory against ARGB_8888.
						 options = new DisplayImageOptions.Builder()
						 .showImageOnLoading(R.drawable.ic_stub)
					     .showImageForEmptyUri(R.drawable.ic_empty)
					     .showImageOnFail(R.drawable.ic_error)
					     .cacheInMemory(true)
					     .cacheOnDisc(true)
					     .considerExifParams(true)
					     .bitmapConfig(Bitmap.Config.RGB_565)
					     .build();
						 mImageLoader.displayImage(obj.getString("avatar"),
						 avatar, options);
						// The tixian listener reads this balance text for its checks.
						yuetv.setText(obj.getString("money"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				break;
			case 1:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				if (result != null) {
					if (result.equals("true")) {
						Toast.makeText(personalCenter.this, "地址修改成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(personalCenter.this, "地址修改失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			case 2:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// Reply of the setUserInfo subject update; both a null reply and any value other
				// than "true" count as failure.
				if (result2 != null) {
					if (result2.equals("true")) {
						Toast.makeText(personalCenter.this, "科目修改成功", Toast.LENGTH_SHORT)
								.show();

					} else {
						Toast.makeText(personalCenter.this, "科目修改失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(personalCenter.this, "科目修改失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// After the server accepts the upload, the avatar is reloaded from the cropped
				// file at baseuri; a read error is only logged and the success toast is still
				// shown.
				if (result2 != null) {
					if (result2.equals("true")) {
						try {
							avatar.setImageBitmap(MediaStore.Images.Media
									.getBitmap(getContentResolver(), baseuri));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Toast.makeText(personalCenter.this, "头像修改成功", Toast.LENGTH_SHORT)
								.show();

					} else {
						Toast.makeText(personalCenter.this, "头像修改失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(personalCenter.this, "头像修改失败", Toast.LENGTH_SHORT).show();
				}
				break;

			// Builds itemlist2 from the subject reply; a JSONException on one element leaves
			// itemlist2 at its new length with the remaining entries null.
			case 3333:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				try {
					if (kemudata != null) {
						// itemlist2 is the item list for myKemuClick, and MultiChoiceID holds
						// indices into it. If kemudata is null, itemlist2 keeps its earlier
						// value.
						itemlist2 = new String[kemudata.length()];
						for (int i = 0; i < kemudata.length(); i++) {
							JSONObject obj = (JSONObject) kemudata.get(i);
							itemlist2[i] = obj.getString("classname");

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			// Sent 2000 ms after the first back press; clearing the flag makes the next press
			// start the two-press cycle over.
			case 9:
				isExit = false;
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Asks a crop activity for a square 440 by 440 JPEG. The result is always written to small.jpg
	 * at the external storage root (baseuri), not back to the source image, and it returns under
	 * requestCode.
	 */
	public void imageCut(Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 440);
		intent.putExtra("outputY", 440);
		intent.putExtra("scale", true);
		intent.putExtra("output", uri);
		baseuri = uri;
		baseuri = Uri.parse("file:///"
				+ Environment.getExternalStorageDirectory().getPath()
				+ "/small.jpg");
		intent.putExtra("output", baseuri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, requestCode);

	}

	/**
	 * Encodes the bitmap as JPEG at quality 100, then as Base64 with the DEFAULT flag, which
	 * inserts line breaks into the text. Any exception, including a null bitmap, returns null, and
	 * that null is sent as "picurl".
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

	/**
	 * Has the View-parameter signature of a layout onClick handler and opens dizhiActivity.
	 */
	public void myClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, dizhiActivity.class);
		startActivity(intent);
		getParent().overridePendingTransition(R.anim.slide_right,
				R.anim.slide_left);
	}
	

	public void myClick2(View v) {
		Intent intent = new Intent();
		intent.setClass(this, Dizhi2.class);
		startActivity(intent);
		getParent().overridePendingTransition(R.anim.slide_right,
				R.anim.slide_left);
	}

	/**
	 * Passes the phone number now shown, so the phone screen can start from it.
	 */
	public void myPhoneClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, rephoneActivity.class);
		intent.putExtra("phone", phonetv.getText().toString());
		startActivity(intent);
		getParent().overridePendingTransition(R.anim.slide_right,
				R.anim.slide_left);
	}

	/**
	 * The dialog always opens with no item checked (a null checked array), so the user reselects
	 * the whole subject set each time; the selection list is cleared to match.
	 */
	public void myKemuClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		try {
			MultiChoiceID.clear();
		} catch (Exception e) {

		}

		builder.setMultiChoiceItems(itemlist2, null,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1,
							boolean isChecked) {

						try {
							if (isChecked) {
								MultiChoiceID.add(arg1);
							} else {
								// Integer.valueOf makes this remove by value; remove(int) would
								// remove by position instead.
								MultiChoiceID.remove(Integer.valueOf(arg1));
							}
						} catch (Exception e) {

						}
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String str = "";
				String flag = "";
				// Subjects join in the order they were checked. With items A, B and C, checking C
				// then A gives "C,A".
				for (int i = 0; i < MultiChoiceID.size(); i++) {
					str += flag
							+ itemlist2[MultiChoiceID.get(i)];
					flag = ",";

				}
				// An empty selection sends nothing and shows only a toast.
				if (!str.equals("")) {
					kumutv.setText(str);
					final String kem = str;
					showProgressDialog();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Saves the joined subject names as the "interests" value of the user
							// record; the reply is handled as message 2.
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", id);
							map.put("cloumn", "interests");
							map.put("value", kem);
							result2 = HttpUtil.doSubmit(getApplicationContext(),
									"setUserInfo", map);
							handler.sendEmptyMessage(2);
						}
					}).start();
				} else {

					Toast.makeText(getApplicationContext(), "不可为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.create().show();
	}

	/**
	 * The dialog is created once and reused; it cannot be cancelled, so it stays up until a
	 * handler case dismisses it.
	 */
	private void showProgressDialog() {
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and never closes the screen directly; exit() decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 弹出提示，可以有多种方式
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first press sets the flag, shows a toast and schedules message 9. A second press within
	 * 2000 ms finishes the activity and ends the whole process with System.exit(0).
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态信息
			handler.sendEmptyMessageDelayed(9, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
}

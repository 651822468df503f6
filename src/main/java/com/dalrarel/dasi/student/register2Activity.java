/*
 * Runs the second step of a student sign-up: the user picks a school, a location and subjects, and
 * supplies four cropped ID photos, which are then posted together with the first-step values
 * passed in by Intent. onCreate reads those extras, starts a background fetch of the school and
 * subject lists, and wires the click handlers. Both background threads hand their results to
 * mHandler as message codes 3333 and 1111. Each photo button sets the static flag before opening
 * the picker, and imageCut and onActivityResult rely on flag still naming that slot when the crop
 * returns.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.ActionSheetDialog;
import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.summerxia.dateselector.widget.LocationSelectorDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class register2Activity extends Activity {
	TextView zhuce;
	ImageView fanhuibt;
	Button sfzha, sfzhb, xueshenga, xueshengb, tijiao;
	EditText shanchang, edt_school, edt_dizhi;
	/**
	 * These hold the cropped image URIs, one per upload slot, indexed by flag 0 to 3. They are
	 * static, so every instance of this activity in the process shares them.
	 */
	private static Uri uri1;
	private static Uri uri2;
	private static Uri uri3;
	private static Uri uri4;
	/**
	 * Selected upload slot, 0 to 3. It is written by the photo buttons and read in imageCut and
	 * again when the crop result arrives, so one pick-and-crop must finish before another starts.
	 */
	private static int flag = 0;
	/**
	 * Base64 JPEG of each cropped photo. Each stays null until its slot's crop has been read back,
	 * and the submit handler refuses to post while any is null.
	 */
	private String sfzhaBase64;
	private String sfzhbBase64;
	private String xueshengaBase64;
	private String xueshengbBase64;

	/**
	 * First-step values, read from the launching Intent in onCreate. They are static, so a newer
	 * instance of this activity overwrites them for all.
	 */
	static String userName, pwd, phone, avatar, picurl, sex;

	private CustomProgressDialog progDialog = null;

	/**
	 * Written by the loader thread and read only in the 3333 case, after that thread has finished
	 * both requests.
	 */
	private JSONArray schooldata;
	/**
	 * Holds the classname of each school entry, in server order; itemlist2 does the same for the
	 * subject entries.
	 */
	private String[] itemlist;
	private JSONArray kemudata;
	private String[] itemlist2;
	/**
	 * Raw reply of the Register call, set on the submit thread and compared with "1" in the 1111
	 * case.
	 */
	private String result;
	
	ImageView touxiang;
	
	/**
	 * Built on the first click of the address field and reused afterwards, so its listener is
	 * attached only once.
	 */
	private LocationSelectorDialogBuilder locationBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuce2);
		userName = this.getIntent().getStringExtra("username");
		pwd = this.getIntent().getStringExtra("pwd");
		phone = this.getIntent().getStringExtra("phone");
		avatar = this.getIntent().getStringExtra("avatar");
		picurl = this.getIntent().getStringExtra("picurl");
		sex = this.getIntent().getStringExtra("sex");

		touxiang = (ImageView) findViewById(R.id.touxiang);
		// A non-empty avatar string is parsed as a URI and its bitmap shown in touxiang. Read
		// failures are only logged and leave the layout's image.
		if(!avatar.equals("")){
			Uri uri;
			try {
				uri = Uri.parse(avatar);
				touxiang.setImageBitmap(MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// This dialog is dismissed by the 3333 case once both lists have been requested.
		showProgressDialog();
		// The two requests run one after the other on this thread. 3333 is sent even if either
		// returns null, and that case is handled in mHandler.
		new Thread(new Runnable() {
			public void run() {
				schooldata = HttpUtil.doPost(getApplicationContext(),
						"getSchoolInfo2");
				kemudata = HttpUtil.doPost(getApplicationContext(),
						"getSubjectInfo");
				mHandler.sendEmptyMessage(3333);
			}
		}).start();

		sfzha = (Button) findViewById(R.id.sfzha);
		sfzha.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 数据是使用Intent返回
				flag = 0;
				// The requests carry no slot, only code 1, so flag set just above is the sole
				// record of which button was pressed.
				Intent intent = new Intent(Intent.ACTION_PICK);
				// 设置文件类型
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// Request code 1 makes onActivityResult pass the picked image to imageCut.
				startActivityForResult(intent, 1);
			}
		});

		sfzhb = (Button) findViewById(R.id.sfzhb);
		sfzhb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 数据是使用Intent返回
				flag = 1;
				Intent intent = new Intent(Intent.ACTION_PICK);
				// 设置文件类型
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			}
		});

		xueshenga = (Button) findViewById(R.id.xueshenga);
		xueshenga.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 数据是使用Intent返回
				flag = 2;
				Intent intent = new Intent(Intent.ACTION_PICK);
				// 设置文件类型
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			}
		});

		xueshengb = (Button) findViewById(R.id.xueshengb);
		xueshengb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 数据是使用Intent返回
				flag = 3;
				Intent intent = new Intent(Intent.ACTION_PICK);
				// 设置文件类型
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, 1);
			}
		});

		shanchang = (EditText) findViewById(R.id.shanchang);
		shanchang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(register2Activity.this,
								R.style.AlertDialogCustom));
				try {
					// The list is emptied and the dialog opens with nothing checked, so confirming
					// replaces the earlier choice rather than adding to it.
					MultiChoiceID.clear();
				} catch (Exception e1) {

				}
				builder.setMultiChoiceItems(itemlist2, null,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1,
									boolean arg2) {

								try {
									if (arg2) {
										MultiChoiceID.add(arg1);
									} else {
										// Integer.valueOf makes this remove the stored index by
										// value. A plain int would remove by position instead.
										MultiChoiceID
												.remove(Integer.valueOf(arg1));
									}
								} catch (Exception e) {

								}
							}

						});
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								String SelectID = "";
								String regex = "";
								// Joins names in the order they were checked, comma separated. For
								// example, checking index 2 and then 0 gives itemlist2[2] + "," +
								// itemlist2[0].
								for (int i = 0; i < MultiChoiceID.size(); i++) {
									SelectID = SelectID
											+ regex
											+ itemlist2[MultiChoiceID.get(i)];
									regex = ",";
								}
								shanchang.setText(SelectID);
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {

							}
						});
				builder.create().show();
			}
		});

		edt_dizhi = (EditText) findViewById(R.id.edt_dizhi);
		edt_dizhi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (locationBuilder == null) {
					locationBuilder = LocationSelectorDialogBuilder
							.getInstance_2(register2Activity.this);

					locationBuilder
							.setOnSaveLocationLister(new LocationSelectorDialogBuilder.OnSaveLocationLister() {
								@Override
								public void onSaveLocation(String location,
										String city, String province) {

									edt_dizhi.setText(location);

								}
							});
				}
				locationBuilder.show();

			}
		});

		edt_school = (EditText) findViewById(R.id.edt_school);
		edt_school.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActionSheetDialog builder = new ActionSheetDialog(
						register2Activity.this);
				builder.builder().setTitle("请选择操作").setCancelable(false)
						.setCanceledOnTouchOutside(false);

				// itemlist is filled only when the 3333 message has been handled; it stays null
				// when the lists failed to load.
				for (int i = 0; itemlist != null && i < itemlist.length; i++) {
					builder.addSheetItem(itemlist[i],
							ActionSheetDialog.SheetItemColor.Blue,
							new ActionSheetDialog.OnSheetItemClickListener() {

								@Override
								public void onClick(int which) {

									// The code treats which as starting at 1, so sheet item 1 maps
									// to itemlist[0].
									edt_school.setText(itemlist[which - 1]);

								}
							});

				}
				builder.show();
			}
		});

		fanhuibt = (ImageView) findViewById(R.id.closelogin);
		fanhuibt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});

		zhuce = (TextView) findViewById(R.id.zhuce);// 登录
		// Opens the login screen and closes this one, using the same animation as the close
		// button.
		zhuce.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplication(), loginActivity.class));
				finish();
				overridePendingTransition(R.anim.slide_right2,
						R.anim.slide_left2);
			}
		});

		tijiao = (Button) findViewById(R.id.tijiao);// 提交
		tijiao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Checks run in this order, and only the first missing item is reported in a
				// toast.
				if (edt_school.getText().toString().equals("")) {
					Toast.makeText(register2Activity.this, "请选择学校",
							Toast.LENGTH_SHORT).show();
				} else if (edt_dizhi.getText().toString().equals("")) {
					Toast.makeText(register2Activity.this, "请选择当前所在地址",
							Toast.LENGTH_SHORT).show();
				} else if (shanchang.getText().toString().equals("")) {
					Toast.makeText(register2Activity.this, "请选择擅长科目",
							Toast.LENGTH_SHORT).show();
				} else if (sfzhaBase64 == null) {
					Toast.makeText(register2Activity.this, "请上传身份证正面图片",
							Toast.LENGTH_SHORT).show();
				} else if (sfzhbBase64 == null) {
					Toast.makeText(register2Activity.this, "请上传身份证背面图片",
							Toast.LENGTH_SHORT).show();
				} else if (xueshengaBase64 == null) {
					Toast.makeText(register2Activity.this, "请上传学生证里面图片",
							Toast.LENGTH_SHORT).show();
				} else if (xueshengbBase64 == null) {
					Toast.makeText(register2Activity.this, "请上传学生证外面图片",
							Toast.LENGTH_SHORT).show();
				} else {
					// The location text is split on single spaces. The first two pieces are sent
					// as province and city.
					final String[] arr = edt_dizhi.getText().toString()
							.split(" ");
					showProgressDialog();
					new Thread(new Runnable() {
						public void run() {

							Map<String, String> map = new HashMap<String, String>();

							map.put("username", userName);
							map.put("password", pwd);
							map.put("phone", phone);
							// The code extra is read from this activity's Intent at submit time,
							// not stored in onCreate.
							map.put("code", getIntent().getStringExtra("code"));
							map.put("level", "0");
							map.put("avatar", picurl);
							map.put("educational", edt_school.getText()
									.toString());
							map.put("province", arr[0].toString());
							map.put("city", arr[1].toString());
							map.put("interests", shanchang.getText().toString());
							map.put("sfzha", sfzhaBase64);
							map.put("sfzhb", sfzhbBase64);
							map.put("studenta", xueshengaBase64);
							map.put("studentb", xueshengbBase64);
							// Address is always sent empty; the chosen location only fills
							// province and city.
							map.put("address", "");
							map.put("sex", sex);

							// The reply is kept in the result field so the handler, on the UI
							// thread, can read it after 1111 arrives.
							result = HttpUtil.doSubmit(getApplicationContext(),
									"Register", map);
							mHandler.sendEmptyMessage(1111);
						}
					}).start();
				}
			}
		});
	}

	ArrayList<Integer> MultiChoiceID = new ArrayList<Integer>();

	@SuppressLint("HandlerLeak")
	// 处理平台返回的结果文件或返回的信息
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 3333:// 载入学校和科目
				if (progDialog != null) {
					progDialog.dismiss();
				}
				try {

					// A null schooldata or kemudata is reported as a network problem and leaves
					// both lists unset.
					if (schooldata != null && kemudata != null) {
						// Both arrays are sized to their JSON lengths and filled index for index.
						// A JSONException partway through leaves later entries null.
						itemlist = new String[schooldata.length()];
						itemlist2 = new String[kemudata.length()];
						for (int i = 0; i < schooldata.length(); i++) {
							JSONObject jsonData4 = (JSONObject) schooldata
									.get(i);
							itemlist[i] = jsonData4.getString("classname");
						}
						for (int i = 0; i < kemudata.length(); i++) {
							JSONObject jsonData4 = (JSONObject) kemudata
									.get(i);
							itemlist2[i] = jsonData4.getString("classname");
						}
					} else {
						Toast.makeText(register2Activity.this, "请检查网络是否通畅!",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;

			case 1111:// 提交学生信息
				if (progDialog != null) {
					progDialog.dismiss();
				}
				try {
					if (result != null) {
						// Only the reply "1" counts as success and goes to login. Any other
						// non-null reply is shown as already registered, and null is shown as a
						// failure.
						if (result.equals("1")) {
							Toast.makeText(getApplicationContext(), "注册成功",
									Toast.LENGTH_SHORT).show();
							startActivity(new Intent(getApplication(),
									loginActivity.class));
							finish();
							overridePendingTransition(R.anim.slide_right,
									R.anim.slide_left);
						} else {
							Toast.makeText(getApplicationContext(), "该用户已经被注册了",
									Toast.LENGTH_SHORT).show();
						}
					} else {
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

	// 数据是使用Intent返回
	protected void onActivityResult(int requestCode, int resultCode,
			Intent avatardata) {
		// A cancelled picker or cropper only shows a hint.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// The picked image's URI goes to the cropper with request code 2, whose result
				// comes back to this method.
				imageCut(avatardata.getData(), 2);
			} else if (requestCode == 2) {
				// The cropper writes into small.jpg and returns no bitmap, so the image is
				// reread from this slot's stored URI. The extras check only gates that reread.
				Bundle extras = avatardata.getExtras();
				if (extras != null) {
					try {
						// Every slot's URI names the same small.jpg, so each read returns the crop
						// just made. flag decides which field and button it updates.
						switch (flag) {
						case 0:
							sfzhaBase64 = imgToBase64(MediaStore.Images.Media
									.getBitmap(this.getContentResolver(), uri1));
							sfzha.setText("已上传");
							break;
						case 1:
							sfzhbBase64 = imgToBase64(MediaStore.Images.Media
									.getBitmap(this.getContentResolver(), uri2));
							sfzhb.setText("已上传");
							break;
						case 2:
							xueshengaBase64 = imgToBase64(MediaStore.Images.Media
									.getBitmap(this.getContentResolver(), uri3));
							xueshenga.setText("已上传");
							break;
						case 3:
							xueshengbBase64 = imgToBase64(MediaStore.Images.Media
									.getBitmap(this.getContentResolver(), uri4));
							xueshengb.setText("已上传");
							break;
						}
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

	/**
	 * This starts the system crop for a square 440 by 440 image written to small.jpg on external
	 * storage, so the picked image is left as it is. It also records that output URI in the slot
	 * given by flag.
	 */
	public void imageCut(Uri data, int requestCode) {
		// 实现图片截取，使用系统自带的图片截取功能
		Intent intent = new Intent("com.android.camera.action.CROP");
		// 调用系统内部的裁剪工具，裁剪选中的图片
		intent.setDataAndType(data, "image/*"); // 绑定要裁剪图片的地址和文件格式
		intent.putExtra("crop", "true");
		// 裁剪框的宽高比，按照1:1的比例进行裁剪
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 下面呢代表输出图片的大小
		intent.putExtra("outputX", 440);
		intent.putExtra("outputY", 440);
		intent.putExtra("scale", true);
		// data is reused: its first value was set as the crop input above, and it now becomes the
		// output file, which is the same for all four slots.
		data = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "small.jpg"));
		intent.putExtra("output", data);

		switch (flag) {
		case 0:
			uri1 = data;
			break;
		case 1:
			uri2 = data;
			break;
		case 2:
			uri3 = data;
			break;
		case 3:
			uri4 = data;
			break;
		}

		// No bitmap is returned in the result Intent, which is why onActivityResult rereads the
		// image from the stored URI.
		intent.putExtra("return-data", false);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 and Base64-encodes it with DEFAULT flags, which
	 * adds line breaks to the text. Any exception, such as a null bitmap, makes it return null.
	 */
	public static String imgToBase64(Bitmap bitmap) {

		ByteArrayOutputStream out = null;
		try {

			out = new ByteArrayOutputStream();

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();

			// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
			// the written bytes.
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

	// 显示进度条函数
	private void showProgressDialog() {
		// One dialog is created lazily and reused for both the list load and the submit.
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back does the same as the close button: it finishes with the reverse slide animation.
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}

}

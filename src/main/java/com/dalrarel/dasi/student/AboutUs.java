/*
 * Each slow step runs on a plain thread that first stores its result in a field (versionData or
 * apk) and then sends a message. handler reads that field on the main thread, so the field must be
 * written before the message is sent. The update decision compares the server's integer
 * versionCode with the installed one, and the version name is used only for display. After
 * clearing, the cache label is computed again from what is left on disk.
 */
package com.dalrarel.dasi.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrarel.common.util.CustomProgressDialog;
import com.dalrarel.common.util.HttpUtil;
import com.dalrarel.common.version.DownLoadManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

/**
 * 设置：version and update check (VersionURL), cache size and clearing, and the entries to
 * 修改密码, 意见反馈 and 关于我们.
 */
@SuppressLint("HandlerLeak")
public class AboutUs extends Activity {
	ImageView fanhui;
	TextView versiontext, cacheData;
	RelativeLayout xitong, qingli, xiugai, yijian, guanyu;
	private CustomProgressDialog progDialog;
	private ProgressDialog pd;
	/** The VersionURL answer: {"versionCode":2,"versionName":"1.1","apkurl":"..."}. */
	private String versionData;
	private File apk;

	/**
	 * A Handler built with no looper argument binds to the thread that creates it, here the main
	 * thread, so handleMessage can show toasts and dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 检查更新的结果
			case 0:
				if (progDialog != null) {
					progDialog.dismiss();
				}
				// null means HttpUtil.post failed or got a status other than 200.
				if (versionData == null) {
					Toast.makeText(AboutUs.this, "请检查网络是否通畅!", Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					JSONObject obj = new JSONObject(versionData);
					// For example, a server versionCode of 3 against an installed 2 opens the
					// dialog, while 2 or lower shows the up-to-date toast. A missing key or a
					// value that is not a number throws JSONException, which is caught below.
					if (obj.getInt("versionCode") > getVersionCode()) {
						showUpdateDialog(obj.getString("versionName"), obj.getString("apkurl"));
					} else {
						Toast.makeText(AboutUs.this, "已是最新版本", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(AboutUs.this, "检查更新失败", Toast.LENGTH_SHORT).show();
				}
				break;
			// 下载结束
			case 1:
				if (pd != null) {
					pd.dismiss();
				}
				// apk is null when getFileFromServer threw.
				if (apk == null) {
					Toast.makeText(AboutUs.this, "下载新版本失败", Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(AboutUs.this, "新版本已下载：" + apk.getPath(), Toast.LENGTH_SHORT).show();
				installApk(apk);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		fanhui = (ImageView) findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
			}
		});
		versiontext = (TextView) findViewById(R.id.versiontext);
		// For example, "1.1" shows as "v1.1". If the package is not found, only "v" is shown.
		versiontext.setText("v" + getVersionName());
		cacheData = (TextView) findViewById(R.id.cacheData);
		// Shows the byte total from getCacheSize, formatted for display by
		// DownLoadManager.formatFileSize.
		cacheData.setText(DownLoadManager.formatFileSize(getCacheSize()));

		xitong = (RelativeLayout) findViewById(R.id.xitong);
		xitong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkVersion();
			}
		});
		qingli = (RelativeLayout) findViewById(R.id.qingli);
		qingli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCache();
			}
		});
		xiugai = (RelativeLayout) findViewById(R.id.xiugai);
		xiugai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(repassActivity.class);
			}
		});
		yijian = (RelativeLayout) findViewById(R.id.yijian);
		yijian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(OpinionActivity.class);
			}
		});
		guanyu = (RelativeLayout) findViewById(R.id.guanyu);
		guanyu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(guanyuActivity.class);
			}
		});
	}

	private void open(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(AboutUs.this, cls);
		startActivity(intent);
		// Forward navigation uses slide_right/slide_left; the back paths use
		// slide_right2/slide_left2.
		overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}

	private int getVersionCode() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falling back to 0 means any positive versionCode from the server leads to an update
			// offer.
			return 0;
		}
	}

	private String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Asks VersionURL on a worker thread; message 0 compares the answer. */
	private void checkVersion() {
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Null params send an empty body. versionData is assigned before the message is
				// sent.
				versionData = HttpUtil.post(getString(R.string.VersionURL), null);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void showUpdateDialog(String versionName, final String apkurl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本更新");
		builder.setMessage("发现新版本 " + versionName + "，是否下载更新？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk(apkurl);
			}
		});
		// A null listener means 取消 only closes the dialog.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/** Downloads under a horizontal ProgressDialog; message 1 reports the file (null on failure). */
	private void downLoadApk(final String apkurl) {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		// The dialog cannot be dismissed while the download runs, and the same ProgressDialog
		// object is handed to getFileFromServer together with the url.
		pd.setCancelable(false);
		pd.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					apk = DownLoadManager.getFileFromServer(apkurl, pd);
				} catch (Exception e) {
					e.printStackTrace();
					// Setting apk to null on any exception makes message 1 show the failure toast
					// instead of trying to install.
					apk = null;
				}
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uses a file Uri with the APK MIME type. If startActivity throws, the user gets a toast
		// with the path so the file can be installed by hand.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AboutUs.this, "请手动安装：" + file.getPath(), Toast.LENGTH_SHORT).show();
		}
	}

	/** Size of the app's cache dirs (internal and, when present, external). */
	private long getCacheSize() {
		long size = dirSize(getCacheDir());
		// getExternalCacheDir can return null when external storage is not available; in that case
		// only the internal cache is counted.
		if (getExternalCacheDir() != null) {
			size += dirSize(getExternalCacheDir());
		}
		return size;
	}

	private long dirSize(File dir) {
		long size = 0;
		// listFiles returns null for a path that is not a directory or that cannot be read, and
		// such a path counts as 0 bytes.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			// Recurses into subdirectories, so only file lengths are added; a directory entry adds
			// nothing of its own.
			size += f.isDirectory() ? dirSize(f) : f.length();
		}
		return size;
	}

	/** Empties a directory but keeps it. */
	private void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Children are removed first because File.delete fails on a directory that is not
				// empty. The results of delete are not checked, so a file that cannot be deleted
				// simply stays.
				deleteContents(f);
			}
			f.delete();
		}
	}

	private void clearCache() {
		// ImageLoader's memory and disk caches are cleared through its own API before the
		// directories are emptied.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		deleteContents(getCacheDir());
		// A null external cache dir returns early inside deleteContents.
		deleteContents(getExternalCacheDir());
		cacheData.setText(DownLoadManager.formatFileSize(getCacheSize()));
		Toast.makeText(AboutUs.this, "缓存已清除", Toast.LENGTH_SHORT).show();
	}

	private void showProgressDialog() {
		// Built once and reused for later checks.
		if (progDialog == null)
			progDialog = CustomProgressDialog.createDialog(this);
		progDialog.setCancelable(false);
		progDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Uses the same exit animation as the back arrow.
		finish();
		overridePendingTransition(R.anim.slide_right2, R.anim.slide_left2);
	}
}

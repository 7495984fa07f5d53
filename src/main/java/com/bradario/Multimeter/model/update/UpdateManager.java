/*
 * Downloads a new APK through the system DownloadManager and opens the installer once the file is
 * saved. The constructor registers a download-complete receiver on the application context, so a
 * caller must follow with showNoticeDialog. That dialog either enqueues the download or
 * unregisters the receiver. When the broadcast for the saved download id arrives, the receiver
 * finds the file, checks that its signatures equal the installed app's, starts the install intent,
 * and unregisters itself.
 */
package com.bradario.Multimeter.model.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager {
	private static final boolean Debug = true;
	private static final String TAG = "UpdateManagerbyJson";
	private String apkurl;
	private DownloadManager manager;
	/**
	 * Id returned by enqueue; completion broadcasts for any other download are ignored by
	 * comparing against it.
	 */
	private long mDownloadReference;
	private DownloadCompleteReceiver mReceiver;
	private Context mContext;
	

	private void MSG_DEBUG(String msg) {
		if (Debug)
			Log.d(TAG, "[ " + TAG + " ] :: " + msg);
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}

	public UpdateManager(Context context, String url) {
		mContext = context;
		apkurl = url;
		manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		mReceiver = new DownloadCompleteReceiver();
		/**
		 *  register download success broadcast
		 */
		mContext.getApplicationContext().registerReceiver(mReceiver, filter);
	}

	/**
	 * Shows the server description with download and cancel buttons; both paths dismiss the dialog
	 * first.
	 */
	protected void showNoticeDialog(String updateMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.update_title_updateDlg);
		builder.setMessage(updateMsg);
		builder.setPositiveButton(R.string.update_btn_download, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloadApk();
			}
		});
		builder.setNegativeButton(R.string.update_btn_cancle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancel is the only exit besides a finished download, so the receiver registered
				// in the constructor is removed here.
				mContext.getApplicationContext().unregisterReceiver(mReceiver);
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void downloadApk() {
		// start download
		Uri uri = Uri.parse(apkurl);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

		// download notify
		request.setTitle(mContext.getString(R.string.update_btn_download));
		// Saved as update.apk under the app-specific external files directory.
		request.setDestinationInExternalFilesDir(mContext, "", "update.apk");

		mDownloadReference = manager.enqueue(request);
		// mContext must be an Activity here; the cast fails otherwise.
		Activity act = (Activity) mContext;

		act.setTitle(mContext.getString(R.string.update_btn_download) + "...");
	}

	/**
	 * start intent for install apk
	 * 
	 * @param context
	 */
	private void installApk(Context context) {
		// A null URI means the download did not finish successfully, so nothing is installed.
		Uri downloaded = manager.getUriForDownloadedFile(mDownloadReference);
		if (downloaded == null) {
			return;
		}
		// the uri above is content:// from API 29 on: the file's path is the download's local uri
		Cursor c = manager.query(new DownloadManager.Query().setFilterById(mDownloadReference));
		// The query filters by the one id, so the first row is this download.
		c.moveToFirst();
		String savePath = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
		c.close();
		MSG_DEBUG("Path:" + savePath);
		File apkfile = new File(savePath);
		if (!apkfile.exists()) {
			return;
		} else if (!hasSameSignature(context, apkfile.getAbsolutePath())) {
			MSG_ERROR("downloaded package signature does not match installed package");
			return;
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			context.startActivity(i);
		}
	}

	/**
	 * True only when both the archive and the installed package report at least one signature and
	 * the two sets are equal; missing data or an unknown package gives false. Comparing as sets
	 * ignores order.
	 */
	private boolean hasSameSignature(Context context, String archivePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Install is attempted before the receiver unregisters itself, so each instance
				// handles one completed download.
				if (mDownloadReference == referenceId) {
					MSG_DEBUG("download finish");
					installApk(context);
					context.unregisterReceiver(mReceiver);
					MSG_DEBUG("unregisterReceiver(mReceiver) ");
				}
			}
		}
	}
}
// never reset mDownloadReference~~!

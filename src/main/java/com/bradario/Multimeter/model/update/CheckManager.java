/*
 * Checks a remote JSON list for a newer build of this app and passes any match to UpdateManager. A
 * caller sets the Context first, then starts either showCheckDialog or checkAtBackstage.
 * showCheckDialog shows a progress dialog and reports every outcome by toast; checkAtBackstage
 * stays silent unless an update is found. A worker thread downloads the list, keeps the categories
 * for this package name, and matches the vender and series constants plus a version range. The
 * result goes back as a message to the handler, which dismisses the dialog and acts on the main
 * thread; apkurl and apkdes are written by the worker before that message is sent.
 */
package com.bradario.Multimeter.model.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.brinodex.MultimeterBLE.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckManager {
	private static final String TAG = "CheckManager";
	private static final boolean Debug = false;

	private final String apknm = "com.brinodex.androidblemultimeter";
	private final String product = "androidblemultimeter";
	private final String vender = "owon";
	private final String series = "B35";
	private final String jsonurl = "http://updates.example/software/android/updatejson_multimeter.txt";
	/**
	 * Placeholders until a matching entry overwrites them; the handler reads them only on
	 * UPDATA_START.
	 */
	private String apkurl = "ErrUrl";
	private String apkdes = "Nothing Update";

	/**
	 * Message codes the worker thread sends to handler, one per case in handleMessage.
	 */
	private static final int GET_UPDATAINFO_ERROR = 1;
	private static final int UPDATA_NOT_START = 2;
	private static final int UPDATA_START = 3;

	private Context mContext;

	/**
	 * Set before each check so the handler knows whether to show toasts; a later call overwrites
	 * it for any check still in flight.
	 */
	private boolean onBackstageCheck;
	private Dialog checkDialog;

	/**
	 * Single shared instance created eagerly; the constructor is private, and setContext must run
	 * before either check method.
	 */
	private static CheckManager ckm = new CheckManager();
	private Thread checkThread;

	public static CheckManager getInstance() {
		return ckm;
	}

	private CheckManager() {

	}

	private void MSG_DEBUG(String msg) {
		if (Debug)
			Log.d(TAG, "[ " + TAG + " ] :: " + msg);
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void showCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.update_title_checkDlg);
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.update_check, null);
		builder.setView(v);
		checkDialog = builder.create();
		checkDialog.show();
		// Cleared before the thread starts so the handler shows the result toasts for this
		// foreground check.
		onBackstageCheck = false;
		checkVersion();
	}

	public void checkAtBackstage() {
		onBackstageCheck = true;
		checkVersion();
	}

	private void checkVersion() {
		checkThread = new Thread(mCheckThd);
		checkThread.start();
	}

	/**
	 * Does the network work off the main thread and reports through handler: UPDATA_START for the
	 * first matching entry, UPDATA_NOT_START when none match, or GET_UPDATAINFO_ERROR on a bad
	 * URL, an I/O or JSON failure, or missing package info.
	 */
	private Runnable mCheckThd = new Runnable() {

		@Override
		public void run() {
			// fetch the update list and look for an entry covering the installed version
			URL url;
			HttpURLConnection conn = null;
			InputStream is = null;
			// One Message is filled in on whichever path ends the run and sent once.
			Message msg = new Message();
			try {
				String apkVersion = getPackageVersion();
				MSG_DEBUG("apkVersion:" + apkVersion);
				url = new URL(jsonurl);
				conn = (HttpURLConnection) url.openConnection();
				// Only the connect step is bounded here at 5000 ms; no read timeout is set.
				conn.setConnectTimeout(5000);
				is = conn.getInputStream();
				MSG_DEBUG("is.available:" + is.available());
				List<ProductParam> products = getProduct(is);
				if (products.size() > 0) {
					for (ProductParam p : products) {
						// Vender and series compare ignoring case; entries for other devices are
						// skipped.
						if (p.vender.equalsIgnoreCase(vender) && p.series.equalsIgnoreCase(series)) {
							MSG_DEBUG(p.ver_s + " to " + p.ver_e);
							int compStart = compareVersion(apkVersion, p.ver_s);
							int compEnd = compareVersion(apkVersion, p.ver_e);
							boolean hasNew = false;
							// The range is half-open, start inclusive and end exclusive. Example:
							// installed 1.2.0 with ver_s 1.0 and ver_e 1.3 gives compStart 2 and
							// compEnd -1, so an update is offered; installed 1.3 gives compEnd 0,
							// so it is not.
							if ((compStart >= 0) && (compEnd < 0))
								hasNew = true;
							if (hasNew) {
								// The first matching entry wins; later entries are not examined.
								apkurl = p.path;
								apkdes = p.des;

								MSG_DEBUG(apkurl);
								MSG_DEBUG(apkdes);

								msg.what = UPDATA_START;
								handler.sendMessage(msg);
								return;
							}
						}
					}
				}
				msg.what = UPDATA_NOT_START;
				handler.sendMessage(msg);
				return;
			} catch (MalformedURLException e) {
				msg.what = GET_UPDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (IOException e) {
				msg.what = GET_UPDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				msg.what = GET_UPDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns, so the connection is always
				// released.
				if (conn != null) {
					conn.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Returns the installed versionName, which compareVersion needs as dot-separated integers.
	 */
	private String getPackageVersion() throws PackageManager.NameNotFoundException {
		PackageManager manager = mContext.getPackageManager();
		PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
		return info.versionName;
	}

	/**
	 * Parses the body as a JSON array of apps. Only entries whose apk field equals apknm, ignoring
	 * case, contribute, and each of their category objects becomes one ProductParam. The list is
	 * empty when nothing matches. A missing key raises JSONException, which is rethrown as
	 * IOException so the caller reports it as a fetch error.
	 */
	private List<ProductParam> getProduct(InputStream in) throws IOException {
		List<ProductParam> list = new ArrayList<ProductParam>();
		try {
			JSONArray array = new JSONArray(getString(in));
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsob = array.getJSONObject(i);
				String apk = jsob.getString("apk");
				String product = jsob.getString("product");
				if (apk.equalsIgnoreCase(apknm)) {
					JSONArray categoryArray = jsob.getJSONArray("category");
					MSG_DEBUG("apk:" + apk);
					MSG_DEBUG(product + " has " + categoryArray.length() + " categorys");
					for (int j = 0; j < categoryArray.length(); j++) {
						jsob = categoryArray.getJSONObject(j);
						String vender = jsob.getString("vender");
						String series = jsob.getString("series");
						String ver_s = jsob.getString("ver_s");
						String ver_e = jsob.getString("ver_e");
						String path = jsob.getString("path");
						String des = jsob.getString("des");
						list.add(new ProductParam(vender, series, ver_s, ver_e, path, des));
					}
				}
			}
		} catch (JSONException e) {
			MSG_ERROR("JSONException");
			throw new IOException(e);
		} catch (IOException e) {
			MSG_ERROR("IOException");
			throw e;
		}
		return list;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks, closes it, and decodes the bytes with the
	 * platform default charset.
	 */
	private String getString(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = in.read(buf)) != -1) {
			bout.write(buf, 0, len);
		}
		bout.close();
		in.close();
		return new String(bout.toByteArray());
	}

	// compares dotted numeric versions; positive if s1 is newer, negative if older, 0 if equal
	private int compareVersion(String s1, String s2) {
		String DotString = ".";
		int result;
		StringTokenizer t1, t2;
		t1 = new StringTokenizer(s1, DotString);
		t2 = new StringTokenizer(s2, DotString);
		// Compares token by token as integers, so 1.10 is newer than 1.9. The result is the first
		// nonzero difference, so only its sign matters. If s1 still has tokens when s2 runs out,
		// s1 wins: 1.2.1 against 1.2 gives 1, and 1.2 against 1.2.1 falls through to -1. A
		// non-numeric token throws NumberFormatException.
		while (t1.hasMoreTokens()) {
			if (!t2.hasMoreTokens()) {
				result = 1;
				return result;
			} else {
				int n1 = Integer.parseInt(t1.nextToken());
				int n2 = Integer.parseInt(t2.nextToken());
				result = n1 - n2;
				if (result != 0)
					return result;
			}
		}
		result = t2.hasMoreTokens() ? -1 : 0;
		return result;
	}

	/**
	 * One category entry: device vender and series, the half-open version range it covers, and the
	 * download path and description shown to the user.
	 */
	private class ProductParam {
		public String vender;
		public String series;
		public String ver_s;
		public String ver_e;
		public String des;
		public String path;

		public ProductParam(String vender, String series, String ver_s, String ver_e, String path, String des) {
			this.path = path;
			this.ver_s = ver_s;
			this.series = series;
			this.vender = vender;
			this.ver_e = ver_e;
			this.des = des;
		}

		@Override
		public String toString() {
			return "vender:" + vender + ", series:" + series + ", ver_s:" + ver_s + " , ver_e:" + ver_e + " , path:" + path + "des:" + des;
		}
	}

	/**
	 * Bound to the looper of the thread that first loads this class, which creates the singleton;
	 * handleMessage runs there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// checkDialog stays null until showCheckDialog first runs, so a background check can
			// arrive here without one.
			if (checkDialog != null)
				checkDialog.dismiss();
			switch (msg.what) {
			case GET_UPDATAINFO_ERROR:
				if (!onBackstageCheck)
					Toast.makeText(mContext, R.string.update_msg_getInfoFail, Toast.LENGTH_LONG).show();
				break;
			case UPDATA_NOT_START:
				if (!onBackstageCheck)
					Toast.makeText(mContext, R.string.update_msg_versionNewest, Toast.LENGTH_LONG).show();
				break;
			case UPDATA_START:
				// Handled in background mode too, so a silent check still brings up the update
				// dialog.
				UpdateManager mUpdateManager = new UpdateManager(mContext, apkurl);
				mUpdateManager.showNoticeDialog(apkdes);
				break;

			default:
				break;
			}
		};
	};

}

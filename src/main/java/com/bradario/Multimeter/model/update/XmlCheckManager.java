/*
 * Fetches an XML update descriptor, compares its version with the installed versionName, and
 * reports the result through a handler. showCheckDialog shows a progress dialog and starts a
 * worker thread. The worker parses the version, url and description elements and sends one of
 * three message codes. The handler dismisses the dialog, shows a toast, and starts an
 * XmlUpdateManager when the versions differ.
 */
package com.bradario.Multimeter.model.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.brinodex.MultimeterBLE.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class XmlCheckManager {
	private static final String TAG = "CheckManager";
	private static final boolean Debug = true;
	private static final String serverurl = "http://192.168.1.220/update.xml";
	private static final int GET_UPDATAINFO_ERROR = 1;
	private static final int UPDATA_NOT_START = 2;
	private static final int UPDATA_START = 3;

	private Context mContext;

	private Dialog checkDialog;

	public XmlCheckManager(Context context) {
		mContext = context;
	}

	private void MSG_DEBUG(String msg) {
		if (Debug)
			Log.d(TAG, "[ " + TAG + " ] :: " + msg);
	}

	private void MSG_ERROR(String msg) {
		Log.e(TAG, "[ Multimeter ][ " + TAG + " ] :: Error :: " + msg);
	}

	/**
	 * Assigns checkDialog before the worker starts, which handler relies on when it dismisses it
	 * unconditionally.
	 */
	public void showCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("\u68c0\u67e5\u66f4\u65b0");
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.update_check, null);
		builder.setView(v);
		checkDialog = builder.create();
		checkDialog.show();
		checkVersion();
	}

	/**
	 * Test Version
	 */
	private void checkVersion() {
		checkThread = new Thread(checkVersionRunnable);
		checkThread.start();
	}

	private Thread checkThread;
	/**
	 * Any exception ends in GET_UPDATAINFO_ERROR, including a parse error or a missing version
	 * element, which makes the equals call below throw. The connection is disconnected on every
	 * path.
	 */
	private Runnable checkVersionRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(serverurl);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				MSG_DEBUG("is.available:" + is.available());
				UpdataInfo info = getUpdataInfo(is);
				MSG_DEBUG("getVersion():" + info.getVersion());
				String versionname = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
				MSG_DEBUG("\u5f53\u524d\u7248\u672c:" + versionname + ",\u670d\u52a1\u5668\u7248\u672c:" + info.getVersion());

				// Versions are compared as plain strings, not numerically: any text difference,
				// such as 1.0 against 1.0.0, leads to UPDATA_START.
				if (info.getVersion().equals(versionname)) {
					MSG_DEBUG("\u7248\u672c\u5df2\u662f\u6700\u65b0\uff0c\u65e0\u9700\u5347\u7ea7");
					Message msg = new Message();
					msg.what = UPDATA_NOT_START;
					handler.sendMessage(msg);
				} else {
					MSG_DEBUG(info.getDescription());

					Message msg = new Message();
					msg.what = UPDATA_START;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = GET_UPDATAINFO_ERROR;
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
	};

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// No null check here; a check only starts through showCheckDialog, which sets the
			// field.
			checkDialog.dismiss();
			switch (msg.what) {
			case GET_UPDATAINFO_ERROR:
				Toast.makeText(mContext, "\u83b7\u53d6\u670d\u52a1\u5668\u66f4\u65b0\u4fe1\u606f\u5931\u8d25", Toast.LENGTH_LONG).show();
				break;
			case UPDATA_NOT_START:
				Toast.makeText(mContext, "\u6ca1\u6709\u65b0\u7248\u672c\u7528\u4e8e\u66f4\u65b0", Toast.LENGTH_LONG).show();
				break;
			case UPDATA_START:
				Toast.makeText(mContext, "\u7248\u672c\u6bd4\u8f83\uff0c\u6709\u65b0\u7248\u672c\u53ef\u4ee5\u5f00\u59cb\u4e0b\u8f7d\u4e86", Toast.LENGTH_LONG).show();
				XmlUpdateManager mUpdateManager = new XmlUpdateManager(mContext);
				mUpdateManager.updateBegin();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Walks every pull event to the end of the document and stores the text of each recognised
	 * start tag. Tags match by name at any depth, unknown ones are ignored, and a repeated tag
	 * keeps its last value.
	 */
	private UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// The stream is decoded as UTF-8.
		parser.setInput(is, "utf-8");
		int type = parser.getEventType();
		UpdataInfo info = new UpdataInfo();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) {
					info.setVersion(parser.nextText());
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText());
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * Holder for the three parsed fields; an element absent from the document leaves its field
	 * null.
	 */
	private class UpdataInfo {
		private String version;
		private String url;
		private String description;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}

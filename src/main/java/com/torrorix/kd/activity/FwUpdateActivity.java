/*
 * Runs a system-file update for a device connected over BLE. It compares the file list the device
 * reports with a list fetched over HTTP, downloads each file whose name and version differ into
 * external storage, and pushes the files to the device one at a time. BleController callbacks
 * arrive as messages to UpdateHandler, which advances each step on the main thread. The order is:
 * onResume sends an opening command; a received file list (message 1) starts QueryFileListTask;
 * the update button starts DownloadTask; full success calls pushFile(1); each push that reports
 * 100 (message 109) moves on to the next index. The shared flags updating and updateComplete
 * control back navigation, button visibility and what a reconnect does.
 */
package com.torrorix.kd.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrorix.kd.R;
import com.torrorix.kd.bean.Credentials;
import com.torrorix.kd.ble.BleController;
import com.torrorix.kd.callback.StatusCallback;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.util.SystemUtils;
import com.torrorix.kd.util.ToastUtils;
import com.torrorix.kd.view.AlertDialogBuilder;
import com.torrorix.kd.view.HorizontalProgressBarWithNumber;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FwUpdateActivity extends BaseActivity implements View.OnClickListener,
		StatusCallback {
	public static final String KEY_SYS_FILE = "_sysfile";
	/**
	 * Intent extra keys read in initialize for the current and the latest firmware version
	 * strings.
	 */
	public static final String KEY_CURRENT_FIR = "_currentfir";
	public static final String KEY_NET_FIR = "_netfir";

	private String currentVersion = "";// 当前固件版本
	private String newVersion = "";// 最新固件版本

	private TextView currentVersionText = null;
	private TextView newVersionText = null;
	private Button updateButton = null;
	private Button finishButton = null;
	private ImageView backImage = null;

	/**
	 * Chunk size for readFirmwareFile; a longer file is simply read in several chunks.
	 */
	private static int BUFFER_SIZE = 1024 * 128;
	/**
	 * Holds the count from the last read call; it is a field only so the read loop can share it.
	 */
	private int bytesRead = 0;
	private byte[] fileBuffer = new byte[BUFFER_SIZE];
	/**
	 * Whole contents of the last file read successfully by readFirmwareFile; pushFile sends
	 * exactly this array.
	 */
	private byte[] fileData = null;

	private BluetoothAdapter bluetoothAdapter = null;
	private BleController bluetoothService = null;

	/**
	 * Bundle keys that carry the payload and type tag from onBytesWithTypeReceived to handler
	 * message 0.
	 */
	private String byteArrayKey = "_byteArray";
	private String byteTagKey = "_byteTag";
	/**
	 * Created during construction on the main thread, so every callback forwarded through it is
	 * handled there.
	 */
	private UpdateHandler handler = new UpdateHandler(this);
	private HorizontalProgressBarWithNumber progressBar = null;

	private String fileListData = "";

	private QueryFileListTask queryTask = null;
	private DownloadTask downloadTask = null;
	/**
	 * rawFileLines are the device's lines, localFiles their parsed form, remoteFiles the server
	 * entries, newFiles the remote entries with no local match, and downloadUrls one URL per new
	 * file in the same order.
	 */
	private ArrayList<String> rawFileLines = null;
	private ArrayList<Credentials> localFiles = null;
	private ArrayList<Credentials> remoteFiles = null;
	private ArrayList<Credentials> newFiles = null;
	private String[] downloadUrls = null;

	/**
	 * True from the update button press until a failure, a disconnect or the last push finishes;
	 * while true, back navigation is refused.
	 */
	private boolean updating = false;
	/**
	 * Set once the last file is pushed; after that the button stays hidden and a reconnect sends
	 * command 32 instead of resuming the update.
	 */
	private boolean updateComplete = false;
	private TextView statusText = null;
	/**
	 * 1-based index into downloadUrls of the file being pushed; totalCount is the length of
	 * downloadUrls.
	 */
	private int currentIndex = 0;
	private int totalCount = 0;

	private SettingsPrefs storage = null;
	private String deviceAddress = null;
	/**
	 * Records the last command byte sent, so status 0x03 can skip its no-response toast after
	 * commands 1 and 32.
	 */
	private byte lastCommand = 0;

	private TextView errorTipText = null;

	private int firmwareBuild = 0;

	/**
	 * Removed from the handler queue again by the reconnect branch of message 101.
	 */
	private Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if (handler != null) {
				handler.sendEmptyMessage(2);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the screen on so the device does not sleep during a long download or push.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_fwupdate);
		initialize();
	}

	@SuppressLint("NewApi")
	private void initialize() {
		// Without extras, both versions stay empty and firmwareBuild stays 0.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			currentVersion = bundle.getString(KEY_CURRENT_FIR);
			newVersion = bundle.getString(KEY_NET_FIR);

			// Splits on a literal dot and needs at least four parts; a part that is not hex, such
			// as "zz", falls back to 0.
			String[] versionParts = currentVersion.split("\\.");
			if (versionParts.length >= 4) {
				try {
					firmwareBuild = Integer.parseInt(versionParts[3], 16);
				} catch (Exception e) {
					firmwareBuild = 0;
				}
			}
		}

		// The stored preferences hold the remembered device address that message 101 uses to
		// rescan after a disconnect.
		storage = new SettingsPrefs(this.getApplicationContext(),
				"torrorix_kdcn_saveUser");
		currentVersionText = (TextView) this.findViewById(R.id.current_firversion);
		newVersionText = (TextView) this.findViewById(R.id.new_firversion);
		updateButton = (Button) this.findViewById(R.id.startUpdateBtn);

		finishButton = (Button) this.findViewById(R.id.finish_download_btn);
		backImage = (ImageView) this.findViewById(R.id.backid);

		progressBar = (HorizontalProgressBarWithNumber) this
				.findViewById(R.id.updateprogress);
		statusText = (TextView) this.findViewById(R.id.tw_info);
		errorTipText = (TextView) this.findViewById(R.id.error_tipTV);
		backImage.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);

		currentVersionText.setText(currentVersion + "");
		newVersionText.setText(newVersion + "");
		if (app != null) {
			app.addActivity(this);
		}

		// BLE needs API 18 or higher, so older systems show an error and close; bluetoothService
		// then stays null.
		if (SystemUtils.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			ToastUtils.show(this,
					this.getResources().getString(R.string.error_sdk_not_supported));
			this.finish();
		} else {
			BluetoothManager bluetoothManager = null;
			if (bluetoothAdapter == null) {
				bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (bluetoothManager == null) {
					Log.e("FwUpdate", "Unable to initialize BluetoothManager.");
				}
			}
			if (bluetoothManager != null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
			// The shared BleController; this activity registers for its callbacks only between
			// onResume and onPause.
			bluetoothService = BleController.getInstance(this);
		}
		// 判断有无SD卡,创建目录用来存放从服务器端下载的系统文件。
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// mkdir creates one level only, so the parent directory is made before kdSysfileData;
			// without mounted storage the screen closes.
			File diyDirFile = new File(Environment.getExternalStorageDirectory()
					+ "/KeyDiyEntry/");
			if (!diyDirFile.exists()) {
				diyDirFile.mkdir();
			}
			File sysfileDirFile = new File(
					Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/KeyDiyEntry" + "/kdSysfileData/");
			if (!sysfileDirFile.exists()) {
				sysfileDirFile.mkdir();
			}
		} else {
			ToastUtils.show(this, getResources().getString(R.string.sd_error));
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The finish button leaves even during an update, unlike back.
		case R.id.finish_download_btn:
			updating = false;
			this.finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;
		case R.id.backid:
			if(!updating){
				this.finish();
				overridePendingTransition(R.anim.activity_back,
						R.anim.activity_finish);
			}else{
				ToastUtils.show(getApplicationContext(), getResources().getString(R.string.please_wait));
			}
			break;
		case R.id.startUpdateBtn:
			// state 1: device connected
			if (bluetoothService != null
					&& bluetoothService.getState() == BleController.STATE_CONNECTED) 
			{
				// Starts a download only while connected and before an update has completed.
				if (!updateComplete)
				{															
					// Hidden so a second press cannot start a parallel run; failure paths show it
					// again.
					updateButton.setVisibility(View.INVISIBLE);
					if (errorTipText != null)
					{
						errorTipText.setVisibility(View.INVISIBLE);
					}
					updating = true;
					// Cancels a download still running before starting a new one, so two tasks
					// never write the same files.
					if (downloadTask != null
							&& downloadTask.getStatus() == AsyncTask.Status.RUNNING) 
					{
						downloadTask.cancel(true);
					}

					downloadTask = new DownloadTask(getApplicationContext());
					downloadTask.execute(downloadUrls);
				}
			} else {
				ToastUtils.show(getApplicationContext(), getResources()
						.getString(R.string.not_connected));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reads a whole file, from assets or from a path, into fileData and returns true; on
	 * IOException it returns false and leaves fileData as it was.
	 */
	private boolean readFirmwareFile(String filename, boolean fromAssets) {
		boolean result = false;

		try {
			InputStream in;
			if (fromAssets) {
				in = getAssets().open(filename);
			} else {
				File file = new File(filename);
				in = new FileInputStream(file);
			}

			// The whole file is read, however long; an empty one gives no data.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// read returns -1 only at end of stream, so the loop keeps appending full or partial
			// chunks until then.
			while ((bytesRead = in.read(fileBuffer, 0, fileBuffer.length)) != -1) {
				out.write(fileBuffer, 0, bytesRead);
			}
			in.close();

			fileData = out.toByteArray();

			result = true;

		} catch (IOException e) {
			System.out.println("File open failed: " + filename + "\n");
		}

		return result;
	}

	@Override
	public void onCodeReceived(int code) {
		// Forwards the connection code as arg1 of message 101, so the UI reacts on the main
		// thread.
		handler.obtainMessage(101, code, -1)
				.sendToTarget();
	}

	@Override
	public void onStateChanged(byte state) {
		// The state byte travels in the bundle under "responsecode" and is read back by message
		// 108.
		Message msg = handler
				.obtainMessage(108);
		Bundle bundle = new Bundle();
		bundle.putByte("responsecode", state);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void onBytesReceived(byte[] bytes) {
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onError(int error) {
	}

	@Override
	public void onListReceived(ArrayList<String> rawfilelist, int progress) {
		// A non-null list leads to message 1, which builds localFiles and starts the server query;
		// a null list leads to message 109, with the push progress as arg1.
		if (rawfilelist != null && rawfilelist.size() >= 0) {
			rawFileLines = rawfilelist;
			handler.sendEmptyMessage(1);
		} else {
			handler.obtainMessage(109, progress, -1)
					.sendToTarget();
		}
	}

	@Override
	public void onBytesWithTypeReceived(byte[] byteArray, byte typeTag) {
		// Message 0 carries the payload and its type tag, which the handler uses to pick between
		// the float reply and the version reply.
		Message msg = handler.obtainMessage(0);
		Bundle bundle = new Bundle();
		bundle.putByteArray(byteArrayKey, byteArray);
		bundle.putByte(byteTagKey, typeTag);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Fetches the server's file list off the main thread and, on the main thread, works out which
	 * files are new.
	 */
	private class QueryFileListTask extends
			AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			Integer state = -1;
			try {
				// The response must contain "#|"; only the text before it is used. Entries inside
				// it are separated by "#", each as "id,name,version". For example,
				// "7,A.FIX,2#8,B.TIP,1#|x" gives two entries.
				final String queryResult = HttpUtil.get("http://203.0.113.8:8088/mobileKD/getSysFile.aspx");
				if (queryResult != null && !queryResult.equals("")
						&& queryResult.contains("#|")) {
					String[] remoteData = StringUtil.split(queryResult,
							"#|");
					fileListData = remoteData[0];
					if (fileListData != null && !fileListData.equals("")) {
						remoteFiles = parseFileEntries(fileListData.split("#"));
						// State 1 only when a non-empty list was parsed; a missing marker or any
						// exception leaves -1.
						state = 1;
					}
				}
			} catch (Exception e) {
				state = -1;
			}

			return state;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				if (!isCancelled()) {
					newFiles = new ArrayList<Credentials>();
					int found = 0;
					// A remote file counts as new unless some local entry has the same name,
					// ignoring case, and exactly the same version. For example, remote A.FIX
					// version 2 against local a.fix version 1 is new.
					for (int i = 0; i < remoteFiles.size(); i++) {
						String remoteFileName = remoteFiles.get(i).getFileName();
						String remoteFileVersion = remoteFiles.get(i)
								.getVersion();
						int j = 0;
						while (j < localFiles.size()) {
							String localFileName = localFiles.get(j)
									.getFileName();
							String localFileVersion = localFiles.get(j)
									.getVersion();
							if (remoteFileName.equalsIgnoreCase(localFileName)
									&& remoteFileVersion.equals(localFileVersion)) {
								found = 1;
								break;
							}
							j++;
							found = 0;
						}
						// 如果遍历循环完以后还没有找到相同的文件说明存在着新的文件。
						if (found == 0) {
							newFiles.add(remoteFiles.get(i));
						}
					}
					// totalCount becomes the number of new files; zero means everything is
					// current, so no button is offered.
					downloadUrls = buildDownloadUrls(newFiles);
					totalCount = downloadUrls.length;
					if (totalCount > 0) {
						statusText.setText(getResources().getString(
								R.string.find_newsysfile_count)
								+ totalCount);
						updateButton.setVisibility(View.VISIBLE);
					} else {
						statusText.setText(getResources().getString(
								R.string.fw_success));
					}
				}
			} else {
				// On a failed query the update flag is cleared, so the user can leave the screen.
				statusText.setText(getResources().getString(
						R.string.query_failue));
				updating = false;
			}
		}

	}

	/**
	 * Downloads each URL in order on a background thread, counts the successes and publishes the
	 * percentage done.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Integer> {

		private Integer result;
		private int total;

		/**
		 * Collects URLs whose download failed; the success count alone decides onPostExecute.
		 */
		private List<String> failedFiles = null;

		public DownloadTask(Context context) {
			failedFiles = new ArrayList<String>();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			if (urls != null) {
				total = urls.length;
				result = 0;
				for (String url : urls) {
					// Checks for cancellation before each file and returns the successes counted
					// so far.
					if (isCancelled())
						return result;
					if (downloadFile(url)) {
						result++;
						// Progress counts successes against the total, so a failure does not move
						// the bar; with 3 URLs, the second success shows 2*100/3 = 66.
						publishProgress(result * 100 / total);
					} else {
						failedFiles.add(url);
					}
				}
				return result;
			}

			return 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setProgress(0);
			statusText.setText(getResources().getString(R.string.isdownloading));
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Pushing starts only when every file downloaded; otherwise the button returns and the
			// shortfall is shown, for example total 3 and 2 done shows 1.
			if (result == total) {
				statusText.setText(getResources().getString(R.string.success));
				// The push starts at index 1; message 109 advances to the following indexes.
				currentIndex = 1;
				pushFile(currentIndex);
			} else {
				updateButton.setVisibility(View.VISIBLE);
				updating = false;
				statusText.setText(getResources().getString(
						R.string.faile_count)
						+ (total - result));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (!isCancelled()) {
				progressBar.setProgress(progress[0]);
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			super.onCancelled(result);
			statusText.setText(getResources().getString(R.string.hasbeen_cancle));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Handles every forwarded callback and task step on the main thread. Its codes are 101 for
	 * connection changes, 0 for typed data, 1 for a received file list, 108 for status bytes, 109
	 * for push progress and 3 for the low-voltage dialog.
	 */
	private static class UpdateHandler extends Handler {
		WeakReference<FwUpdateActivity> activityRef;
		FwUpdateActivity activity;

		public UpdateHandler(FwUpdateActivity activity) {
			activityRef = new WeakReference<FwUpdateActivity>(activity);
			this.activity = activityRef.get();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 101:
				// connection state change
				switch (msg.arg1) {
				case 0:
					ToastUtils.show(activity,
							activity.getResources()
									.getString(R.string.connecting));
					break;
				case 1:
					ToastUtils.show(activity, activity.getResources().getString(
							R.string.connected));
					if (activity.progressBar != null) {
						activity.progressBar.setProgress(0);
					}
					// After a completed update, a fresh connection sends command 32 with argument
					// 81, the same request that status 0x03 resends.
					if (!activity.updating) {
						if (activity.updateComplete) {
							if (activity.bluetoothService.getState() == BleController.STATE_CONNECTED) {
								activity.lastCommand = 32;
								activity.bluetoothService.startTransfer(
										(byte) 32,
										null, (short) 0, (byte) 81);
							}
						}
					}
					break;
				// A disconnect cancels an unfinished update and rescans for the remembered
				// address, resetting the shared retry counter first.
				case 2:
					if (activity.updateComplete == false) {
						activity.updateButton.setVisibility(View.VISIBLE);
						activity.updating = false;
					}
					ToastUtils.show(activity, activity.getResources().getString(
							R.string.disconnected));
					if (activity.bluetoothService.getState() != BleController.STATE_CONNECTED) {
						activity.deviceAddress = activity.storage
								.getWantConnectMacAddr();
						if (activity.deviceAddress != null) {
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.isconnecting));
							BleController.reconnectCount = 0;
							activity.bluetoothService.setScan(true,
									activity.deviceAddress);
						}
					}
					break;
				// Skipped when already connected. Otherwise it rescans while reconnectCount is 0
				// to 4, so five retries, each adding one. At 5 the counter resets and a timeout
				// toast is shown.
				case 3:
					if (activity.bluetoothService != null
							&& activity.bluetoothService.getState() == BleController.STATE_CONNECTED) {
						break;
					}
					activity.handler
							.removeCallbacks(activity.reconnectRunnable);
					if (activity.storage != null
							&& activity.storage.getWantConnectMacAddr() != null) {
						if (BleController.reconnectCount <= 4) {
							BleController.reconnectCount++;
							activity.deviceAddress = activity.storage
									.getWantConnectMacAddr();
							if (activity.deviceAddress != null
									&& activity.bluetoothService != null) {
								activity.bluetoothService.setScan(true,
										activity.deviceAddress);
							}
						} else {
							BleController.reconnectCount = 0;
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.unable_connect_timeout));
						}
					}
					break;
				case 4:
					ToastUtils.show(activity, activity.getResources().getString(
							R.string.code_133));
					break;
				case 5:
					ToastUtils.show(activity, activity.getResources().getString(
							R.string.code_129));
					break;
				}
				break;
			case 0:

				byte[] dataArray = msg.getData().getByteArray(
						activity.byteArrayKey);
				byte typeTag = msg.getData().getByte(activity.byteTagKey,
						(byte) 0x00);

				// The first bytes are read as a float. A value outside [3.0, 3.8) sends command
				// 64, so 2.9 sends it; a value inside, such as 3.5, posts message 3 and opens the
				// low-voltage dialog.
				if (typeTag == 79) {
					float hardwareVersion = StringUtil.bytesToFloat(dataArray, 0);
					if (hardwareVersion < 3.0F
							|| hardwareVersion >= 3.8) {
						if (activity.bluetoothService != null
								&& activity.bluetoothService.getState() == BleController.STATE_CONNECTED) {
							activity.lastCommand = 64;
							activity.bluetoothService
									.startTransfer(
											(byte) 64,
											null, (short) 0, (byte) 0);
						}
					} else {
						activity.handler.sendEmptyMessage(3);
					}

				} else {
					if (typeTag == 81) {
						String currentVersion = String.format("%02x",
								dataArray[3])
								+ "."
								+ String.format("%02x", dataArray[2])
								+ "."
								+ String.format("%02x", dataArray[1])
								+ "."
								+ String.format("%02x", dataArray[0]);
						activity.currentVersionText.setText(currentVersion + "");
						// An exact match with the latest version from the intent means the update
						// took effect, so the screen reports success and closes.
						if (currentVersion.equals(activity.newVersion)) {
							activity.statusText.setText(activity.getResources()
									.getString(R.string.fw_successed));
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.fw_successed));
							activity.finish();
							activity.overridePendingTransition(
									R.anim.activity_back,
									R.anim.activity_finish);
						}
					}
				}
				break;
			case 1:
				activity.statusText.setText(activity.getResources().getString(
						R.string.initializing));

				// localFiles must be built before the query starts, because the query's
				// onPostExecute compares against it.
				activity.localFiles = activity
						.parseFileLines(activity.rawFileLines);

				// Only one query runs at a time; a running one is cancelled before the new one
				// starts.
				if (activity.queryTask != null
						&& activity.queryTask.getStatus() == AsyncTask.Status.RUNNING) {
					activity.queryTask.cancel(true);
				}

				activity.queryTask = activity.new QueryFileListTask();
				activity.queryTask.execute(0);

				break;
			case 108:
				byte responseCode = msg.getData().getByte("responsecode",
						(byte) 0x00);
				// A status of 0 or 91 changes nothing. Any other status stops the update, shows
				// the button again if the update is unfinished, and shows a toast for that code.
				if (responseCode != 0) {
					if (responseCode != 91) {
						if (activity.updateComplete == false) {
							activity.updateButton.setVisibility(View.VISIBLE);
						}
						activity.updating = false;
						switch (responseCode) {
						case 0x01:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_BTOPEN));
							break;
						case 0x02:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_BTSETTING));
							break;
						case 0x03:
							// After command 1 or 32, a missing reply gets no toast; in every case
							// command 32 with argument 81 is sent again while connected.
							if (activity.lastCommand != 1
									&& activity.lastCommand != 32) {
								ToastUtils
										.show(activity,
												activity.getResources()
														.getString(
																R.string.EC_FILD_NORESPONSE));
							}
							if (activity.bluetoothService != null
									&& activity.bluetoothService.getState() == BleController.STATE_CONNECTED) {
								activity.lastCommand = 32;
								activity.bluetoothService
										.startTransfer(
												(byte) 32,
												null, (short) 0, (byte) 81);
							}
							break;
						case 0x04:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_FORMAT)
													+ activity.getResources()
															.getString(
																	R.string.FILD_FORMAT_TOPC));
								// A format error also shows the extra tip text, which the update
								// button hides again on the next attempt.
								if (activity.errorTipText != null) {
										activity.errorTipText
										.setVisibility(View.VISIBLE);
									}
							break;
						case 0x05:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_CRC));
							break;
						case 0x06:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_STR));
							break;
						case 0x07:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_REPLY));
							break;
						case 0x08:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_FUC));
							break;
						case 0x09:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_LICENSE));
							break;
						case 0x0a:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_FILE));
							break;
						case 0x0b:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_FILEMAX));
							break;
						case 0x0c:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_CMD));
							break;
						case 0x0d:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_PARAMETERSDATA));
							break;
						case 0x0e:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_MAX));
							break;
						case 0x0f:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_NORMAL));
							break;
						case 0x11:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_NOKD));
							break;
						case 0x13:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_LIC_POINT_LESS));
							break;
						case 0x14:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_LIC_KD_SAVE));
							break;
						case 0x15:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_LOCKED));
							break;
						case 0x16:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_NOPLIC));
							break;
						case 0x17:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KDVER_HIGH));
							break;
						case 0x18:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KDVER_LOW));
							break;
						case 0x19:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_KD_LIMIT));
							break;
						case 0x1b:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KD_BATTERY));
							break;
						case 0x1d:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_KD_A));
							break;
						case 0x1e:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_KD_NA));
							break;
						case 0x1f:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_KD_ERROR));
							break;
						case 0x27:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_KD_REMOTE_ERROR));
							break;
						case 0x3b:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_NEWREMOTE));
							break;
						case 0x3c:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_RF60_SERIES3));
							break;
						case 0x58:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KD_CONNECT_WIRELESS));
							break;
						case 0x59:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KD_NOFIND_WIRELESS));
							break;
						case 0x5a:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KD_IDENTITY_WIRELESS));
							break;
						case 0x5b:
							break;
						case 0x5c:
							ToastUtils
									.show(activity,
											activity.getResources()
													.getString(
															R.string.EC_FILD_KD_PRODUCE_TIMEOUT));
							break;
						// Any code not listed falls back to a generic unknown-error toast.
						default:
							ToastUtils.show(activity, activity.getResources()
									.getString(R.string.EC_FILD_KD_unknown_error));
							break;
						}
					}
				}
				break;
			case 109:
				// arg1 is the progress of the current push. Below 100 it only moves the bar; at
				// 100 the next index is pushed, or, once currentIndex equals totalCount, the
				// update completes. For example, with 3 files, index 3 reaching 100 completes it.
				int count = msg.arg1;
				if (count < 100) {
					activity.progressBar.setProgress(count);
				} else {
					activity.progressBar.setProgress(100);
					if (activity.currentIndex < activity.totalCount) {
						activity.currentIndex++;
						activity.pushFile(activity.currentIndex);
					} else {
						activity.updateComplete = true;
						activity.updating = false;
						activity.statusText.setText(activity.getResources()
								.getString(R.string.fw_success));
						if (activity.bluetoothService != null
								&& activity.bluetoothService.getState() == BleController.STATE_CONNECTED) {
							// Completing the update sends command 1 and records it, so a later
							// status 0x03 shows no toast.
							activity.lastCommand = 1;
							activity.bluetoothService
									.startTransfer(
											(byte) 1,
											null, (short) 0, (byte) 0);
						}
					}
				}
				break;
			case 3:
				// low voltage warning
				AlertDialogBuilder builder = new AlertDialogBuilder(
						activity);
				// The dialog cannot be cancelled, so its OK button, which closes the screen, is
				// the only way out.
				builder.create()
						.setTitle(
								activity.getResources().getString(
										R.string.lower_voltage))
						.setMessage(
								activity.getResources().getString(
										R.string.lower_voltage_info))
						.setCancelable(false)
						.setPositiveButton(
								activity.getResources().getString(R.string.ok),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Skips finishing when the screen is already closing.
										if (activity != null && !activity.isFinishing()) {
											activity.finish();
											activity.overridePendingTransition(
													R.anim.activity_back,
													R.anim.activity_finish);
										}
									}
								})
						.show();
				break;
			}
		}
	}

	/**
	 * Parses server entries "id,name,version"; for example, "12,SYS.FIX,03" gives id 12, name
	 * SYS.FIX and version 03. An entry with fewer fields is still added, unset, so positions match
	 * the input.
	 */
	private ArrayList<Credentials> parseFileEntries(String[] rawFileLines) {

		ArrayList<Credentials> dataSets = new ArrayList<Credentials>();
		for (int i = 0; i < rawFileLines.length; i++) {
			Credentials set = new Credentials();
			String[] data = rawFileLines[i].split(",");
			if (data.length >= 3) {
				set.setFileId(data[0]);
				set.setFileName(data[1]);
				set.setVersion(data[2]);
			}
			dataSets.add(set);
		}
		return dataSets;
	}

	/**
	 * Parses device lines as id, version, a third field that is not used, then a name field whose
	 * first character is dropped; for example, "5,02,x,/A.FIX" gives name A.FIX and version 02.
	 */
	private ArrayList<Credentials> parseFileLines(
			ArrayList<String> rawFileLines) {

		ArrayList<Credentials> dataSets = new ArrayList<Credentials>();
		for (int i = 0; i < rawFileLines.size(); i++) {
			Credentials set = new Credentials();
			String[] data = rawFileLines.get(i).split(",");
			if (data.length >= 4) {
				set.setFileId(data[0]);
				set.setVersion(data[1]);
				set.setFileName(data[3].substring(1, data[3].length()));
			}
			dataSets.add(set);
		}
		return dataSets;
	}

	/**
	 * Builds one URL per entry from its file id, picking the extension from the name: .FIX or .fix
	 * gives .jpg, .TIP or .tip gives .png, anything else gives .txt. For example, id 12 with
	 * SYS.FIX ends in "12.jpg".
	 */
	public String[] buildDownloadUrls(ArrayList<Credentials> dataSets) {
		String[] urls = new String[dataSets.size()];
		for (int i = 0; i < dataSets.size(); i++) {
			String fileID = dataSets.get(i).getFileId();
			String fileType = dataSets.get(i).getFileName();
			if (fileType.contains(".FIX") || fileType.contains(".fix")) {
				urls[i] = "http://203.0.113.8:8088/mobileKD/kdimg/sysfile2/fileID.txt"
						.replaceAll("fileID.txt", fileID + ".jpg");
			} else if (fileType.contains(".TIP")
					|| fileType.contains(".tip")) {
				urls[i] = "http://203.0.113.8:8088/mobileKD/kdimg/sysfile2/fileID.txt"
						.replaceAll("fileID.txt", fileID + ".png");
			} else {
				urls[i] = "http://203.0.113.8:8088/mobileKD/kdimg/sysfile2/fileID.txt"
						.replaceAll("fileID.txt", fileID + ".txt");
			}
		}
		return urls;
	}

	/**
	 * Sends the file for a 1-based index. The name is the URL's last segment, which is the name
	 * downloadFile saved it under. If that file is missing or the device is not connected, nothing
	 * is sent and no 109 message follows for that index.
	 */
	private void pushFile(int index) {
		statusText.setText(getResources().getString(R.string.ispush2mcu_statu)
				+ index + "/" + totalCount);
		if (downloadUrls != null) {
			if (index <= totalCount) {
				if (index <= totalCount) {
					String fileName = downloadUrls[index - 1].substring(
							downloadUrls[index - 1].lastIndexOf("/") + 1,
							downloadUrls[index - 1].length());
					boolean isOK;
					// 判断有无SD卡,创建目录用来存放从服务器端下载的系统文件。
					File diyDirFile = new File(
							Environment.getExternalStorageDirectory()
									+ "/KeyDiyEntry/");
					if (!diyDirFile.exists()) {
						diyDirFile.mkdir();
					}					
					File sysfileDirFile = new File(
							Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/KeyDiyEntry"+"/kdSysfileData/");
					if (!sysfileDirFile.exists()) {
						sysfileDirFile.mkdir();
					}					
					File file = new File(sysfileDirFile, fileName);
					if (file.exists()) {
						isOK = readFirmwareFile(file.getAbsolutePath(), false);
						if (isOK && fileData != null && bluetoothService != null
								&& bluetoothService.getState() == BleController.STATE_CONNECTED) {
							// Sends the whole of fileData in one command 13 transfer; its progress
							// comes back as message 109.
							lastCommand = 13;
							bluetoothService.startTransfer(
									(byte) 13, fileData,
									(short) 0, (byte) 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes a GET with 10-second connect and socket timeouts and saves the body into kdSysfileData
	 * under the URL's last segment, so ".../12.jpg" becomes "12.jpg". It returns true only after a
	 * 200 response is written in full.
	 */
	private boolean downloadFile(String url) {
		boolean result = false;
		String fileName = url.substring(url.lastIndexOf("/") + 1,
				url.length());
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.connection.timeout",
				10 * 1000);
		httpClient.getParams().setParameter("http.socket.timeout",
				10 * 1000);
		HttpGet httpRequest = new HttpGet(HttpUtil.resolve(url));
		FileOutputStream fos = null;
		try {
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// An error status such as not found brings no system file, only its error page.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			InputStream inputStream = httpResponse.getEntity().getContent();
			if (inputStream != null) {
				File diyDirFile = new File(
						Environment.getExternalStorageDirectory()
								+ "/KeyDiyEntry/");
				if (!diyDirFile.exists()) {
					diyDirFile.mkdir();
				}
				File sysfileDirFile = new File(
						Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/KeyDiyEntry"+"/kdSysfileData/");
				if (!sysfileDirFile.exists()) {
					sysfileDirFile.mkdir();
				}
				File file = new File(sysfileDirFile, fileName);
				// An existing copy is deleted first, so the new download replaces it completely.
				if (file.exists()) {
					file.delete();
				}
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = inputStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
			}
			fos.flush();
			if (fos != null) {
				fos.close();
			}
			result = true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
		} finally {
			// Runs on every path, including the early return for a non-200 status, closing the
			// file and shutting down the client's connections.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Same rule as the back image: leaving is refused while an update is running.
	 */
	@Override
	public void onBackPressed() {
		if(!updating){
			this.finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
		}else{
			ToastUtils.show(getApplicationContext(), getResources().getString(R.string.please_wait));
		}
	}

	@Override
	protected void onResume() {
		// Registers for BleController callbacks before sending anything, so the reply to the
		// opening command reaches this screen.
		super.onResume();
		MobclickAgent.onResume(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bluetoothService != null) {
				bluetoothService.addCallback(this);
			}
		}
		// A build of 6 or higher, such as 0x0a = 10, sends command 32 with argument 79, whose
		// typed reply message 0 handles; a lower build sends command 64 directly.
		if (firmwareBuild >= 6) {
			if (bluetoothService.getState() == BleController.STATE_CONNECTED) 
		{
			lastCommand = 32;
			bluetoothService.startTransfer(
					(byte) 32, null,
					(short) 0, (byte) 79);
		}
		} else {
			if (bluetoothService != null
					&& bluetoothService.getState() == BleController.STATE_CONNECTED) 
		{
			lastCommand = 64;
			bluetoothService.startTransfer(
					(byte) 64, null,
					(short) 0, (byte) 0);
		}
		}
	}

	@Override
	protected void onPause() {
		// Unregisters so callbacks do not reach the handler while the screen is in the background.
		super.onPause();
		MobclickAgent.onPause(this);
		if (SystemUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (bluetoothService != null) {
				bluetoothService.removeCallback(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the entry that initialize added to the app's activity list.
		super.onDestroy();
		if (app != null) {
			app.removeActivity(this);
		}
	}

}

package com.torrorix.kd.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torrorix.kd.util.HttpUtil;

/**
 * The application: the open screens, the chosen KD device, the offline-data update flag, and the
 * image loader, whose disk cache is the folder the home page clears by file name and whose
 * downloads follow the server setting.
 */
public class MApplication extends Application {
	/**
	 * Screens add themselves when they open and remove themselves in onDestroy.
	 */
	private final ArrayList<Activity> activities = new ArrayList<Activity>();
	private BluetoothDevice device = null;
	private boolean updateAvailable = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialised once per process, before any screen can load an image.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, "Android/data/com.torrorix.kd"),
						null, new HashCodeFileNameGenerator()))
				.imageDownloader(new BaseImageDownloader(this) {
					@Override
					protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
						// Only the download address goes through HttpUtil.resolve; cache names are
						// still made from the original uri.
						return super.getStreamFromNetwork(HttpUtil.resolve(imageUri), extra);
					}
				})
				.build());
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** Records the device the user chose; BleController makes the link. */
	public void setDevice(BluetoothDevice device) {
		// This only stores the device; it makes no connection.
		this.device = device;
	}

	/** The device the user chose last, or null. */
	public BluetoothDevice getDevice() {
		return device;
	}

	public boolean hasNewOfflineData() {
		// Set by MainActivity's version check; nothing in this class resets it.
		return updateAvailable;
	}

	public void setUpdateAvailable(boolean updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
}

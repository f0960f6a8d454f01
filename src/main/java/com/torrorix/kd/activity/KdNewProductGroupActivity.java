/*
 * Lists new products in four expandable groups: type 0, type 1 with the first series string, type
 * 1 with the second series string, and type 2. During setup a cache task rebuilds the groups from
 * the text saved in preferences and shows them. When it finishes, it starts a network task that
 * fetches fresh text, rebuilds the groups into new lists, shows them and saves the raw text as the
 * new cache. Both tasks parse '#'-separated items of comma fields into product beans and sort them
 * by numeric type and series. Tapping a child opens the detail screen with that product and its
 * group title.
 */
package com.torrorix.kd.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.torrorix.kd.R;
import com.torrorix.kd.bean.UserInfo;
import com.torrorix.kd.storage.SettingsPrefs;
import com.torrorix.kd.util.HttpUtil;
import com.torrorix.kd.util.LoadingTask;
import com.torrorix.kd.util.StringUtil;
import com.torrorix.kd.view.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 推出新产品 -- 分组
 */
public class KdNewProductGroupActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
 
	private LoadingView loadingView = null;

	/**
	 * Every parsed product in server order, rebuilt on each load, including items whose type
	 * matches no group.
	 */
	private ArrayList<UserInfo> allProducts = null;
	/**
	 * Per-type lists filled by the loaders: type 0 here, type 1 in remoteProducts and type 2 in
	 * accessoryProducts, with type 1 also split by series into the two series lists.
	 */
	private ArrayList<UserInfo> standardProducts = new ArrayList<UserInfo>();
	private ArrayList<UserInfo> remoteProducts = new ArrayList<UserInfo>();
	private ArrayList<UserInfo> accessoryProducts = new ArrayList<UserInfo>();
	private ArrayList<UserInfo> remoteASeriesProducts = new ArrayList<UserInfo>();
	/**
	 * Remote products whose series matches neither series string land only in remoteProducts, which
	 * is never shown.
	 */
	private ArrayList<UserInfo> remoteNonASeriesProducts = new ArrayList<UserInfo>();

	private CachedGroupLoader cacheLoader = null;
	private NetworkGroupLoader networkLoader = null;
	private SettingsPrefs dataStore = null;
	/**
	 * Holds the four shown lists in group order. getChildrenCount indexes it by group position, so
	 * the product-type name array must not have more entries than these four lists once data is
	 * set.
	 */
	private ArrayList<ArrayList<UserInfo>> groupedProducts = new ArrayList<ArrayList<UserInfo>>();

	private GroupListAdapter adapter = null;  
	private ExpandableListView listView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusBarHelper.setTranslucentStatus(true);
		statusBarHelper.setTintResource(R.color.title_bg);
		setContentView(R.layout.activity_kdnewproductgroup);
		initViews();
	}

	private void initViews() {
		dataStore = new SettingsPrefs(getApplicationContext(),
				"torrorix_kdcn_saveUser");

		listView = (ExpandableListView) findViewById(R.id.MyExpandListview);
		adapter = new GroupListAdapter(getApplicationContext());
		// Removes the default expand arrow; getGroupView draws its own indicator image instead.
		listView.setGroupIndicator(null);
		loadingView = (LoadingView) findViewById(R.id.loading);
		findViewById(R.id.backid).setOnClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() { 
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) { 
				if (adapter == null) {
					return false;
				}
				
				Bundle bundle = new Bundle();
				// getChild returns the UserInfo from the grouped lists, which putSerializable
				// needs to be Serializable.
				bundle.putSerializable(KdNewProductDetailActivity.BEAN_EXTRA,
						(UserInfo) adapter.getChild(groupPosition, childPosition));
				bundle.putString(KdNewProductDetailActivity.GROUP_EXTRA,
						adapter.getGroup(groupPosition).toString());
				
				// intent is an inherited field created on the first tap and reused afterwards.
				// putExtras merges the new bundle, so both keys are overwritten on each tap.
				if (intent == null) {
					intent = new Intent();
				}
				intent.setClass(KdNewProductGroupActivity.this,
						KdNewProductDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.push_in, R.anim.push_out);
				
				return true;
			}
		});
		
		if (app != null) {
			app.addActivity(KdNewProductGroupActivity.this);
		}

		// The cached load runs first, and its showResult starts the network load, so the two
		// loaders are started one after the other.
		cacheLoader = new CachedGroupLoader(loadingView);
		// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of on the
		// serial default queue.
		cacheLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.backid:
			this.finish();
			overridePendingTransition(R.anim.activity_back,
					R.anim.activity_finish);
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) { 
		
	}

	/**
	 * Each item is "id,name,type[,series[,remark]]". A non-numeric id skips the item, but an item
	 * with fewer than three fields is still added with default values.
	 */
	private ArrayList<UserInfo> parseProducts(String[] items) {
		ArrayList<UserInfo> productList = new ArrayList<UserInfo>();
		for (int i = 0; i < items.length; i++) {
			UserInfo tmpProduct = new UserInfo();
			// For example, "12,Alpha,1,S" gives id 12, name Alpha, type 1 and series S, and leaves
			// the remark unset.
			String[] info = items[i].split(",");
			if (info.length >= 3) {
				try {
					tmpProduct.setProductId(Integer.parseInt(info[0]));
				} catch (Exception e) {
					continue;
				}
				tmpProduct.setName(info[1]);
				tmpProduct.setType(info[2]);
			}
			if (info.length >= 4) {
				tmpProduct.setSeries(info[3]);
			}
			if (info.length >= 5) {
				tmpProduct.setRemark(info[4]);
			}
			productList.add(tmpProduct); 
		}

		return productList;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		this.finish();

		overridePendingTransition(R.anim.activity_back, R.anim.activity_finish);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only loaders still running are cancelled; cancel(true) interrupts the worker, and
		// AsyncTask then skips onPostExecute.
		if (cacheLoader != null
				&& cacheLoader.getStatus() == AsyncTask.Status.RUNNING) {
			cacheLoader.cancel(true);
		}

		if (networkLoader != null
				&& networkLoader.getStatus() == AsyncTask.Status.RUNNING) {
			networkLoader.cancel(true);
		}

		if (app != null) {
			app.removeActivity(KdNewProductGroupActivity.this);
		}
	}

	/**
	 * Rebuilds the groups from the last server response saved in preferences, so the list can show
	 * before the network answers.
	 */
	private class CachedGroupLoader extends LoadingTask {

		public CachedGroupLoader(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {

			// Returns -1 when nothing is cached or the saved text lacks the '#|' separator.
			String cacheProduct = dataStore.getHistoryKdNewProduct();
			if (cacheProduct == null || cacheProduct.equals("")
					|| !(cacheProduct.contains("#|"))) {
				return -1;
			}

			// Items come from the first piece split off at '#|'. Inside that piece, products are
			// separated by '#', so "1,A,0#2,B,1" gives the items "1,A,0" and "2,B,1".
			String[] tmpTotalProduct = StringUtil.split(cacheProduct, "#|");

			String[] tmpProductArray = tmpTotalProduct[0].split("#");
			if (allProducts != null) {
				allProducts.clear();
			}
			allProducts = parseProducts(tmpProductArray);
			// A type field that is missing or not an integer becomes -1, and that product stays
			// only in allProducts.
			int type = -1;
			standardProducts.clear();
			remoteProducts.clear();
			accessoryProducts.clear();
			remoteASeriesProducts.clear();
			remoteNonASeriesProducts.clear();
			for (int i = 0; i < allProducts.size(); i++) {
				type = -1;
				try {
					type = Integer.parseInt(allProducts.get(i).getType());
				} catch (Exception e) {
					type = -1;
				}
				if (type == 0) {
					standardProducts.add(allProducts.get(i));
				} else if (type == 1) {
					remoteProducts.add(allProducts.get(i));

					if (allProducts
							.get(i)
							.getSeries()
							.equals(getResources().getString(
									R.string.kd_remote_Aserise))) {
						remoteASeriesProducts.add(allProducts.get(i));
					} else if (allProducts
							.get(i)
							.getSeries()
							.equals(getResources().getString(
									R.string.kd_remote_NAserise))) {
						remoteNonASeriesProducts.add(allProducts.get(i));
					}
				} else if (type == 2) {
					accessoryProducts.add(allProducts.get(i));
				}
			}

			// These lists are filled on a worker thread before the adapter holds them.
			groupedProducts.clear();
			// This order fixes the group index: 0 holds type 0, 1 and 2 hold the two remote
			// series, and 3 holds type 2, matching the order of the group titles.
			groupedProducts.add(standardProducts);
			groupedProducts.add(remoteASeriesProducts);
			groupedProducts.add(remoteNonASeriesProducts);
			groupedProducts.add(accessoryProducts);
			
			return 1;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);

			// On a cache miss the loading view shows the loading text while the network load runs.
			if (result == 1) {
				adapter.setData(groupedProducts);
			} else {
				if (loadingView != null) {
					loadingView.setText(R.string.tv_loading);
				}
			}

			// A network load that is still running is cancelled before a new one starts, so only
			// one loader writes the shared fields at a time.
			if (networkLoader != null
					&& networkLoader.getStatus() == AsyncTask.Status.RUNNING) {
				networkLoader.cancel(true);
			}
			networkLoader = new NetworkGroupLoader(loadingView);
			networkLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		}
	}

	/**
	 * Fetches the product text from the server, rebuilds the groups into fresh lists and saves the
	 * raw text as the new cache.
	 */
	private class NetworkGroupLoader extends LoadingTask {

		public NetworkGroupLoader(LoadingView loadingView) {
			super(loadingView);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer loadData(Integer... params) {

			try {
				String content = "";
				final String URL = "http://203.0.113.8:8088/mobileKD/productPage.aspx";
				content = HttpUtil.get(URL);

				// Null, empty or '#'-free text returns -1, which leaves the cached groups on
				// screen.
				if (content == null || content.equals("")
						|| !(content.contains("#"))) {
					return -1;
				}

				String[] tmpTotalProduct = StringUtil.split(content, "#|");

				String[] tmpProductArray = tmpTotalProduct[0].split("#");
				if (allProducts != null) {
					allProducts.clear();
				}
				allProducts = parseProducts(tmpProductArray);
				int type = -1;
				// The adapter still draws the cached lists: new ones are filled here.
				standardProducts = new ArrayList<UserInfo>();
				remoteProducts = new ArrayList<UserInfo>();
				accessoryProducts = new ArrayList<UserInfo>();
				remoteASeriesProducts = new ArrayList<UserInfo>();
				remoteNonASeriesProducts = new ArrayList<UserInfo>();
				for (int i = 0; i < allProducts.size(); i++) {
					type = -1;
					try {
						type = Integer.parseInt(allProducts.get(i).getType());
					} catch (Exception e) {
						type = -1;
					}
					if (type == 0) {
						standardProducts.add(allProducts.get(i));
					} else if (type == 1) {
						remoteProducts.add(allProducts.get(i));
						if (allProducts
								.get(i)
								.getSeries()
								.equals(getResources().getString(
										R.string.kd_remote_Aserise))) {
							remoteASeriesProducts.add(allProducts.get(i));
						} else if (allProducts
								.get(i)
								.getSeries()
								.equals(getResources().getString(
										R.string.kd_remote_NAserise))) {
							remoteNonASeriesProducts.add(allProducts.get(i));
						}
					} else if (type == 2) {
						accessoryProducts.add(allProducts.get(i));
					}
				}

				// The outer list is replaced rather than cleared; setData then copies its four
				// entries into the adapter's own list.
				groupedProducts = new ArrayList<ArrayList<UserInfo>>();
				groupedProducts.add(standardProducts);
				groupedProducts.add(remoteASeriesProducts);
				groupedProducts.add(remoteNonASeriesProducts);
				groupedProducts.add(accessoryProducts);

				// The raw response is saved only after it has parsed without an exception, so the
				// next opening can show it from the cache.
				if (dataStore != null) {
					dataStore.setHistoryKdNewProduct(content);
				}
			} catch (Exception e) {
				// Any exception, including a failed request, yields -1 and keeps the current
				// display.
				return -1;
			}

			return 1;
		}

		@Override
		protected void showResult(Integer result) {
			super.showResult(result);

			// On failure nothing changes, and the cached groups, or the empty list, stay shown.
			if (result == 1) {
				adapter.setData(groupedProducts); 
			} 
		}
	}

	/**
	 * Adapter over a fixed set of group titles from the product-type array and the grouped product
	 * lists. The group count comes from the titles and the child count from the lists.
	 */
	private class GroupListAdapter extends BaseExpandableListAdapter {

		private String[] groupNames = null;
		private DisplayImageOptions imageOptions = null;
		private String[] extraNames = null;

		private Context context;
		private ArrayList<ArrayList<UserInfo>> groupedItems;

		public GroupListAdapter(Context context) {

			this.context = context;

			groupNames = this.context.getResources().getStringArray(
					R.array.kdproducttype);

			groupedItems = new ArrayList<ArrayList<UserInfo>>(); 
			// Thumbnails are cached in memory only, not on disk, unlike the detail screen's
			// options.
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.h001)
					.showImageForEmptyUri(R.drawable.h001)
					.showImageOnFail(R.drawable.h001)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY).cacheInMemory(true)
					.cacheOnDisk(false).considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300)).build();
		}

		public void setData(ArrayList<ArrayList<UserInfo>> data) {
			// The adapter keeps its own outer list but shares the inner list objects, so changes
			// made to those lists show on the next redraw.
			groupedItems.clear();
			if (data != null) {
				groupedItems.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getGroupCount() {
			return groupNames.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Before any data arrives every group reports zero children, so expanding a group
			// shows nothing rather than indexing an empty list.
			return (groupedItems.size() == 0) ? 0 : groupedItems.get(
					groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupedItems.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupViewHolder holder = null;

			// Inflates only when there is no recycled view and keeps the looked-up children in the
			// tag, so reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.expandable_list_parent, parent, false);
				holder = new GroupViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.parend);
				holder.indicator = (ImageView) convertView
						.findViewById(R.id.group_indicator);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}

			// The arrow image is set from the expanded state each time the row is bound, because
			// recycled rows keep their old image.
			if (isExpanded) {
				holder.indicator.setImageResource(R.drawable.qb_down);
			} else {
				holder.indicator.setImageResource(R.drawable.qb_right);
			}

			holder.titleText.setText(groupNames[groupPosition]);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			ChildViewHolder holder = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_kdnewproduct, parent, false);
				holder = new ChildViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.kd_imgIv);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.kd_proNameTv);
				holder.seriesText = (TextView) convertView
						.findViewById(R.id.kd_proSeriesTv);
				holder.noteText = (TextView) convertView
						.findViewById(R.id.kd_proNoteTv);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			} 
			
			if (groupedItems == null || groupedItems.size() < 1) {
				return convertView;
			}
			holder.nameText.setText(groupedItems.get(groupPosition)
					.get(childPosition).getName()
					+ "");
			// A null series or remark would throw here; parseProducts sets them only when the item
			// has enough fields.
			if (!groupedItems.get(groupPosition).get(childPosition).getSeries()
					.equals("")) {
				// Visibility is set in both branches because a recycled row may have hidden this
				// label for an earlier product.
				holder.seriesText.setVisibility(View.VISIBLE);
				holder.seriesText.setText(groupedItems.get(groupPosition)
						.get(childPosition).getSeries());
			} else {
				holder.seriesText.setVisibility(View.GONE);
			}
			if (!groupedItems.get(groupPosition).get(childPosition).getRemark()
					.equals("")) {
				holder.noteText.setVisibility(View.VISIBLE);
				holder.noteText.setText(groupedItems.get(groupPosition)
						.get(childPosition).getRemark());
			} else {
				holder.noteText.setVisibility(View.GONE);
			} 
			
			// The thumbnail URL is built from the product id the same way as on the detail screen,
			// so both screens request the same file.
			ImageLoader.getInstance().displayImage(
					buildImageUrls(groupedItems.get(groupPosition)
							.get(childPosition).getProductId()), holder.image,
					imageOptions);  
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private String buildImageUrls(int num) { 
			String images = "http://203.0.113.8:8088/mobileKD/kdImg/Product/keyID.png";
			images = images.replaceAll("keyID", String.valueOf(num));
			return images;
		}

		private class GroupViewHolder {
			TextView titleText;
			ImageView indicator;
		}

		private class ChildViewHolder {
			ImageView image;
			TextView nameText;
			TextView seriesText;
			TextView noteText;
		}
	}
}

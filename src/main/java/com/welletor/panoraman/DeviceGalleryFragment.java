/*
 * Scans the external DCIM and Pictures folders on a background task whenever the tab becomes
 * visible or the user pulls to refresh. On Android 6 and later it first asks for storage
 * permission. The scan result replaces the adapter's list on the main thread. A tap either opens
 * the picture at once or starts GenerateLinkedActivity for a result. In the second case the tapped
 * item is kept in pendingItem until that result returns and the open is retried.
 */
package com.welletor.panoraman;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.welletor.panoramaf.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The gallery's second tab: the JPEG pictures in the device's DCIM and Pictures folders as linked
 * panoramas, newest first. A tap opens one in ImageDetailActivity's linked mode, after
 * GenerateLinkedActivity has built its linked data when the picture has none yet.
 */
public class DeviceGalleryFragment extends Fragment {

	/**
	 * Request codes that tell the permission answer and the generator's result apart.
	 */
	private static final int requestPermissionCode = 4;
	private static final int requestGenerateCode = 18;

	private SwipeRefreshLayout refreshLayout;
	private PictureAdapter adapter = new PictureAdapter();
	/**
	 * Formats in the device's default locale and time zone; used only from onBindViewHolder on the
	 * main thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
	/**
	 * The tapped item while GenerateLinkedActivity runs, because its result does not carry the
	 * item; cleared after every activity result.
	 */
	private LinkedPanoramaItem pendingItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.device_gallery_fragment, container, false);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutDeviceGallery);
		RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewDeviceGallery);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPictures();
			}
		});
		// Loads now only when the tab is already visible; otherwise setUserVisibleHint starts the
		// load when the user reaches it.
		if (getUserVisibleHint())
			loadPictures();
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The hint can arrive before the view exists, while refreshLayout is still null;
		// onCreateView covers that case.
		if (isVisibleToUser && getView() != null)
			loadPictures();
	}

	private void loadPictures() {
		// Without read permission on API 23+, it asks and stops. onRequestPermissionsResult calls
		// back here when access is granted, and a refusal leaves the list as it was.
		if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requestPermissionCode);
			return;
		}
		refreshLayout.setRefreshing(true);
		// THREAD_POOL_EXECUTOR lets the scan run beside other AsyncTasks instead of waiting in the
		// serial queue.
		new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Requested through the fragment, so the answer arrives here; only the first entry is
		// checked because only one permission is asked for.
		if (requestCode == requestPermissionCode && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			loadPictures();
	}

	private static void findPictures(File dir, List<LinkedPanoramaItem> pictures) {
		// listFiles returns null for a missing or unreadable folder, which adds nothing.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String name = file.getName().toLowerCase();
			// Names starting with a dot, whether files or folders, are skipped, so hidden folders
			// are never descended into.
			if (name.startsWith("."))
				continue;
			if (file.isDirectory())
				findPictures(file, pictures);
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
				LinkedPanoramaItem item = new LinkedPanoramaItem(file.getName(), file.getPath());
				// Metadata is read here, on the worker thread, once per picture found.
				item.loadMetadata();
				pictures.add(item);
			}
		}
	}

	private class ScanTask extends AsyncTask<Void, Void, List<LinkedPanoramaItem>> {
		@Override
		protected List<LinkedPanoramaItem> doInBackground(Void... params) {
			List<LinkedPanoramaItem> pictures = new ArrayList<LinkedPanoramaItem>();
			findPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), pictures);
			findPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pictures);
			// Orders the pictures by LinkedPanoramaItem's own compareTo.
			Collections.sort(pictures);
			return pictures;
		}

		@Override
		protected void onPostExecute(List<LinkedPanoramaItem> pictures) {
			// The whole list is swapped rather than merged, so pictures deleted since the last
			// scan disappear.
			adapter.pictures = pictures;
			adapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(false);
		}
	}

	/** Opens the picture in linked mode, generating its linked data first when it has none. */
	private void openPicture(LinkedPanoramaItem item) {
		// Whether the linked directory exists is the only test of whether linked data was already
		// generated.
		if (new File(item.getLinkedDirectory()).exists()) {
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("is_linked", true);
			intent.putExtra("panorama_item", item);
			intent.putExtra("show_user_picture", false);
			startActivity(intent);
		} else {
			pendingItem = item;
			Intent intent = new Intent(getActivity(), GenerateLinkedActivity.class);
			intent.putExtra("extra_image_path", item.getFilePath());
			intent.putExtra("extra_data_path", item.getLinkedDirectory());
			// The generator gets the image, the folder to write linked data into, and a cache
			// folder under the app's external cache.
			intent.putExtra("extra_cache_path", getActivity().getExternalCacheDir().getPath() + "/viewer_cache");
			startActivityForResult(intent, requestGenerateCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED retries openPicture, which checks the directory
		// again before opening.
		if (requestCode == requestGenerateCode && resultCode != Activity.RESULT_CANCELED && pendingItem != null)
			openPicture(pendingItem);
		// Cleared for every request code, so a stale item never opens on a later result.
		pendingItem = null;
	}

	private class PictureHolder extends RecyclerView.ViewHolder {
		ImageView image;
		TextView nameText, dateText;

		PictureHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.imageViewDeviceGalleryItem);
			nameText = (TextView) itemView.findViewById(R.id.textViewNameDeviceGalleryItem);
			dateText = (TextView) itemView.findViewById(R.id.textViewDateDeviceGalleryItem);
		}
	}

	private class PictureAdapter extends RecyclerView.Adapter<PictureHolder> {
		List<LinkedPanoramaItem> pictures = new ArrayList<LinkedPanoramaItem>();

		@Override
		public int getItemCount() {
			return pictures.size();
		}

		@Override
		public PictureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PictureHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.device_gallery_item, parent, false));
		}

		@Override
		public void onBindViewHolder(PictureHolder holder, int position) {
			final LinkedPanoramaItem item = pictures.get(position);
			String name = item.getItemName();
			// Falls back to the item id when the picture has no name.
			holder.nameText.setText(AppConstants.isNullOrEmpty(name) ? item.getItemId() : name);
			holder.dateText.setText(dateFormat.format(item.getDate()));
			// fit() waits for the view's size and decodes the file scaled to it, so full-size
			// photos are not loaded whole.
			Picasso.with(getActivity()).load(new File(item.getFilePath())).fit().centerCrop().into(holder.image);
			// Set on every bind because recycled holders would otherwise keep an earlier row's
			// item.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPicture(item);
				}
			});
		}
	}
}

/*
 * Page adapter for a view pager of Wi-Fi setup steps, one pre-inflated page per CollocateWifi
 * entry. instantiateItem reattaches the kept view and binds its step number, texts and GIF,
 * storing a holder as the page view's tag. setGif later reads that tag to reload one page's GIF. A
 * SET_WIFI page hides its step number and shows a go-to-settings area that opens the system Wi-Fi
 * settings.
 */
package com.dalmelia.apdemo.braind.adapters;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class CollocatePagerAdapter extends PagerAdapter {
	RelativeLayout relativeLayoutGoSetting;
	Context context;
	public RelativeLayout getGoSettingRelativeLayout() {
		return relativeLayoutGoSetting;
	}

	public void setRelativeLayoutGoSetting(RelativeLayout relativeLayoutGoSetting) {
		this.relativeLayoutGoSetting = relativeLayoutGoSetting;
	}

	public List<CollocateWifi> getCollocateWifis() {
		return collocateWifis;
	}

	/**
	 * Only the list is replaced; the pages stay as inflated in the constructor, so the new list
	 * needs at least as many entries as there are pages.
	 */
	public void setCollocateWifis(List<CollocateWifi> collocateWifis) {
		this.collocateWifis = collocateWifis;
	}

	List<CollocateWifi> collocateWifis;
	List<View> views = new ArrayList<View>();

	public CollocatePagerAdapter(Context context,
			List<CollocateWifi> collocateWifis) {
		this.context = context;
		this.collocateWifis = collocateWifis;
		for (int i = 0; i < collocateWifis.size(); i++) {
			View view = LayoutInflater.from(context).inflate(
					Utils.getResourceIdByName("R.layout.scan_6_collocate_viewpage"),
					null);
			views.add(view);
		}
	}

	@Override
	public int getCount() {
		// Fixed at construction by the first list's size.
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = views.get(position);
		// Detach before adding so a view already in the container is not added twice, which
		// Android rejects.
		container.removeView(view);
		container.addView(view);
		initView(container, view, position);

		return view;
	}

	private void initView(ViewGroup view, View convertView, int position) {
		ViewHolder viewHodler = null;
		// The holder is rebuilt on every call because viewHodler is null at this check.
		if (viewHodler == null) {

			viewHodler = new ViewHolder();
			viewHodler.indexBtm = (Button) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_index_number_btm"));
			viewHodler.message = (TextView) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_index_message_text"));
			viewHodler.gifView = (GifImageView) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_gif"));
			viewHodler.title = (TextView) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_index_title_prompt_text"));
			viewHodler.relativeLayoutGoSetting = (RelativeLayout) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_layout"));
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHolder) convertView.getTag();
		}
		CollocateWifi collocateWifi = collocateWifis.get(position);
		// Page types are compared by enum name, so getPageType must hold the exact SET_WIFI name.
		if (collocateWifi.getPageType().equals(
				CollocateWifi.PageType.SET_WIFI.name())) {
			viewHodler.relativeLayoutGoSetting.setVisibility(View.VISIBLE);
			viewHodler.indexBtm.setVisibility(View.GONE);
			// getGoSettingRelativeLayout returns the layout of the most recently bound SET_WIFI
			// page.
			setRelativeLayoutGoSetting(viewHodler.relativeLayoutGoSetting);
			viewHodler.relativeLayoutGoSetting
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							context.startActivity(new Intent(
									Settings.ACTION_WIFI_SETTINGS));
						}
					});
		}
		// Text and GIF binding runs for every page type, after the SET_WIFI handling.
		if (collocateWifis != null) {
			viewHodler.indexBtm.setText(collocateWifi.getIndex() + "");
			viewHodler.message.setText(collocateWifi.getMessage());
			viewHodler.title.setText(collocateWifi.getTitleMessage());
			if (collocateWifi.getGifResId() != 0) {
				viewHodler.gifView.setImageResource(collocateWifi
						.getGifResId());
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view remains in the list for reuse, keeping its tag for setGif.
		container.removeView(views.get(position));
	}

	public void setGif(int position) {
		ViewHolder holder = (ViewHolder) views.get(position).getTag();
		// The holder is null until the page has been instantiated once; position must be below the
		// page count or the list lookup throws.
		if (holder != null && collocateWifis.size() > 0) {
			// The current drawable is cleared before the page's GIF resource is loaded again.
			holder.gifView.setImageDrawable(null);
			holder.gifView
					.setImageResource(collocateWifis.get(position).getGifResId());
		}
	}

	private class ViewHolder {
		RelativeLayout relativeLayoutGoSetting;
		Button indexBtm;
		TextView message;
		TextView title;
		GifImageView gifView;

	}
}

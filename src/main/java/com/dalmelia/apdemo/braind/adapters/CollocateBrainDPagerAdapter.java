/*
 * Page adapter for a view pager of Wi-Fi setup steps, one page per CollocateWifi entry. The
 * constructor inflates every page once; instantiateItem attaches the kept view and rebinds its
 * texts and GIF, and destroyItem only detaches it. A SET_WIFI page also shows a go-to-settings
 * area that notifies OnSettingListener and opens the system Wi-Fi settings. That page also shows a
 * hotspot password line and formats its message with a network name built from the current scan
 * task's robot type.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.enums.RobotEnum;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class CollocateBrainDPagerAdapter extends PagerAdapter {
	/**
	 * Last go-to-settings layout bound on a SET_WIFI page; null until such a page is instantiated.
	 */
	RelativeLayout relativeLayoutGoSetting;
	OnSettingListener onSettingListener;
	Context context;
	/**
	 * Set by getRobotMainTypeAndSSidName to the prefixed name; keeps its previous value when that
	 * lookup fails.
	 */
	public String robotMainType = null;
	public RelativeLayout getGoSettingRelativeLayout() {
		return relativeLayoutGoSetting;
	}

	public void setRelativeLayoutGoSetting(RelativeLayout relativeLayoutGoSetting) {
		this.relativeLayoutGoSetting = relativeLayoutGoSetting;
	}

	List<CollocateWifi> collocateWifis;
	List<View> views = new ArrayList<View>();

	public OnSettingListener getOnSettingListener() {
		return onSettingListener;
	}

	public void setOnSettingListener(OnSettingListener onSettingListener) {
		this.onSettingListener = onSettingListener;
	}

	public CollocateBrainDPagerAdapter(Context context,
			List<CollocateWifi> collocateWifis) {
		this.context = context;
		this.collocateWifis = collocateWifis;
		// The page count is fixed here by the list size at construction.
		for (int i = 0; i < collocateWifis.size(); i++) {
			View view = LayoutInflater.from(context).inflate(
					Utils.getResourceIdByName("R.layout.scan_6_brain_d_collocate_viewpage"),
					null);
			views.add(view);
		}
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View view = views.get(position);
		// Removing first means a view already attached to this container is not added a second
		// time, which Android rejects for a child that already has a parent.
		container.removeView(view);
		container.addView(view);
		initView(container, view, position);

		return view;
	}

	private void initView(ViewGroup view, View convertView, int position) {
		ViewHolder viewHodler = null;
		// viewHodler is null at this check, so the holder and all its view lookups are built anew
		// on every instantiate.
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
			viewHodler.hotspot_pws_text = (TextView) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_hotspot_pws_text"));
			viewHodler.image = (ImageView) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_image"));
			viewHodler.relativeLayoutGoSetting = (RelativeLayout) convertView
					.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_layout"));
			view.setTag(viewHodler);
		} else {
			viewHodler = (ViewHolder) view.getTag();
		}
		CollocateWifi collocateWifi = collocateWifis.get(position);
		if (collocateWifis != null) {
			viewHodler.indexBtm.setText(collocateWifi.getIndex() + "");
			viewHodler.message.setText(collocateWifi.getMessage());
			viewHodler.title.setText(collocateWifi.getTitleMessage());
			// A GIF id of 0 leaves the current image unchanged.
			if (collocateWifi.getGifResId() != 0) {
				viewHodler.gifView.setImageResource(collocateWifi
						.getGifResId());
			}
		}
		if (collocateWifi.getPageType().equals(
				CollocateWifi.PageType.SET_WIFI.name())) {
			viewHodler.relativeLayoutGoSetting.setVisibility(View.VISIBLE);
			// The step number is hidden only when the SET_WIFI page is the sole page.
			if (collocateWifis.size() == 1) {
				viewHodler.indexBtm.setVisibility(View.GONE);
			}
			setRelativeLayoutGoSetting(viewHodler.relativeLayoutGoSetting);
			viewHodler.relativeLayoutGoSetting
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener runs first, then Wi-Fi settings open whether or not a
							// listener is set.
							if (onSettingListener != null) {
								onSettingListener.onClock(v);
							}
							context.startActivity(new Intent(
									Settings.ACTION_WIFI_SETTINGS));
						}
					});
			//热点密码12345678
			int pswId = Utils.getResourceIdByName("R.string.text_6_brain_d_hotspot_pws");
			// The hotspot password string resource is a format string; the literal is passed as
			// its argument.
			viewHodler.hotspot_pws_text.setText(context.getResources().getString(pswId,"12345678"));
			// Replaces the text set above; the message resource is a format string, e.g. "Dalmelia-"
			// plus the main robot name plus "-xxx", or just "-xxx" when the lookup fails.
			viewHodler.message.setText(context.getResources().getString(collocateWifi.getMessage(),getRobotMainTypeAndSSidName()+"-xxx"));
		}

	}
	public String getRobotMainTypeAndSSidName(){
		try {
			int type = ScanQRAsyncTask.getAsyncTask().getType();
			// Any exception in this chain, for example from a null result, returns "" and leaves
			// robotMainType unchanged; a main robot named X gives "Dalmelia-X".
			RobotEnum robotEnum = RobotEnum.getRobotType(type);
			robotMainType = RobotClass.getMainRobotByValue2(robotEnum).getName();
			robotMainType = "Dalmelia-"+ robotMainType;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return robotMainType;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view stays in the list, so the same page object is reattached later.
		container.removeView(views.get(position));
	}

	private class ViewHolder {
		RelativeLayout relativeLayoutGoSetting;
		Button indexBtm;
		TextView message;

		TextView title;
		TextView hotspot_pws_text;
		GifImageView gifView;
		ImageView image;

	}

	/**
	 * Called when the go-to-settings area is tapped, before the Wi-Fi settings screen opens.
	 */
	public interface OnSettingListener {
		public void onClock(View view);
	}
}

/*
 * Shows one page per CollocateWifi entry. The constructor inflates the same guide-step layout once
 * for each entry, and every later call reuses those views. Each time the pager instantiates a
 * page, initView fills that page's cached view with the entry's index, title, message and GIF.
 * Pages whose type is SET_WIFI also show a go-to-settings layout. Tapping it first notifies the
 * optional OnSettingListener and then opens the system Wi-Fi settings screen. The settings layout
 * of the SET_WIFI page bound most recently is kept so the host can fetch it.
 */
package com.dalmelia.apdemo.brainb.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.domain.CollocateWifi;
import com.dalmelia.apdemo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * 功能描述:连接引导步骤的ViewPager适配器
 */
public class CollocateBrainBPagerAdapter extends PagerAdapter {
    /**
     * One inflated page per entry, in the same order as collocateWifis, so a single position
     * indexes both lists.
     */
    List<View> views = new ArrayList<View>();// 对应的视图
    Context context;
    /**
     * Written by initView each time a SET_WIFI page is bound, so it holds the layout of the
     * SET_WIFI page bound last, or null until such a page has been bound.
     */
    RelativeLayout relativeLayoutGoSetting;
    OnSettingListener onSettingListener;
    List<CollocateWifi> collocateWifis;

    public RelativeLayout getGoSettingRelativeLayout() {
        return relativeLayoutGoSetting;
    }

    public void setRelativeLayoutGoSetting(RelativeLayout relativeLayoutGoSetting) {
        this.relativeLayoutGoSetting = relativeLayoutGoSetting;
    }

    public OnSettingListener getOnSettingListener() {
        return onSettingListener;
    }

    public void setOnSettingListener(OnSettingListener onSettingListener) {
        this.onSettingListener = onSettingListener;
    }

    /**
     * The list is read here for its size, so it must not be null. The page count is fixed for the
     * adapter's lifetime because views are only built here; for example, 3 entries give 3 inflated
     * pages.
     */
    public CollocateBrainBPagerAdapter(Context context,
                                       List<CollocateWifi> collocateWifis) {
        this.context = context;
        this.collocateWifis = collocateWifis;
        for (int i = 0; i < collocateWifis.size(); i++) {
            // The layout is inflated with no parent, so its root layout params are only applied
            // once the pager adds the view.
            View view = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_collocate_viewpage"), null);// 通过LayoutInflater载入选项卡所对应的布局资源
            views.add(view);
        }
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);// 这个方法用来判断显示的是否是同一个视图,这里我们将两个参数相比较来返回最终的结果
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // Pages are reused, so this view may still be attached from an earlier call; removing it
        // first keeps addView from failing because the child already has a parent.
        container.removeView(view);
        container.addView(view);
        // Binding runs on every instantiate, so a page the pager brings back always reflects its
        // current entry.
        initView(container, view, position);
        return view;
    }

    private void initView(ViewGroup container, View view, int position) {
        ViewHolder holder = null;
        if (holder == null) {
            holder = new ViewHolder();
            holder.indexBtm = (Button) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_index_number_btm"));
            holder.message = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_index_message_text"));
            holder.gifView = (GifImageView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_gif"));
            holder.title = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_index_title_prompt_text"));
            holder.image = (ImageView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_image"));
            holder.relativeLayoutGoSetting = (RelativeLayout) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_collocate_go_to_setting_layout"));
            container.setTag(holder);
        } else {
            holder = (ViewHolder) container.getTag();
        }
        CollocateWifi collocateWifi = collocateWifis.get(position);

        // The page type is kept as the enum's name string, so pages are told apart by comparing
        // names.
        if (collocateWifi.getPageType().equals(CollocateWifi.PageType.SET_WIFI.name())) {
            holder.relativeLayoutGoSetting.setVisibility(View.VISIBLE);
            // The step number is hidden only when the settings page is the sole page.
            if (collocateWifis.size() == 1) {
                holder.indexBtm.setVisibility(View.GONE);
            }
            setRelativeLayoutGoSetting(holder.relativeLayoutGoSetting);
            holder.relativeLayoutGoSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before the settings screen starts, so the host can record
                    // that the user is leaving (the fragment sets isToSetting here).
                    if (onSettingListener != null) {
                        onSettingListener.onClock(v);
                    }
                    context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            });
        }
        if (collocateWifis != null) {
            holder.indexBtm.setText(collocateWifi.getIndex() + "");
            holder.message.setText(collocateWifi.getMessage());
            holder.title.setText(collocateWifi.getTitleMessage());
            // A GIF id of 0 means no GIF, and the image view keeps whatever it showed before.
            if (collocateWifi.getGifResId() != 0) {
                holder.gifView.setImageResource(collocateWifi.getGifResId());
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only detached; it stays in views so instantiateItem can add it again.
        container.removeView(views.get(position));// 删除页卡
    }

    private class ViewHolder {
        public Button indexBtm;// 序列标号
        public TextView message;// 对应的消息
        public GifImageView gifView;// Gif 操作动画
        public TextView title;// 对应的标题
        public ImageView image;// 跳转设置图片
        public RelativeLayout relativeLayoutGoSetting;// 跳转WIFI布局
    }

    /**
     * Callback for taps on the go-to-settings layout, fired just before Wi-Fi settings open.
     */
    public interface OnSettingListener {
        void onClock(View view);
    }
}

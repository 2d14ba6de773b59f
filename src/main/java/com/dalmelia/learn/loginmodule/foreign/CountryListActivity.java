/*
 * Shows a country picker in a fixed-size window: countries are parsed from a JSON string resource,
 * sorted by pinyin, and listed with a letter header before each new initial. The adapter's
 * constructor builds the index from initial to first row, which the side letter bar uses to jump
 * the list. A separate floating TextView briefly shows the touched letter. Tapping a row returns
 * its name and English name to the caller with RESULT_OK and closes the screen. onCreate's order
 * matters: the lists must exist before the adapter indexes them, and the overlay and index must
 * exist before the listeners use them.
 */
package com.dalmelia.learn.loginmodule.foreign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.R;
import com.dalmelia.learn.loginmodule.bean.Country;
import com.dalmelia.learn.loginmodule.bean.MyLetterListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryListActivity extends Activity {

	public static final String TAG = "MainActivityaa";
	private static final int WHAT_GONE = 0;
	private ListView mCountryListView;
	private MyLetterListView mLetterListView;
	private TextView mOverlay;

	/**
	 * Maps an initial (an uppercase letter or '#') to the first row with that initial; the adapter
	 * constructor replaces the map created in initMapAndList.
	 */
	private HashMap<String, Integer> mAlphaIndexer;
	private Handler mHandler;
	private OverlayThread mOverlayThread;

	private ListAdapter mAdapter;
	/**
	 * Sized to the row count; only rows that start a new initial hold their letter, and the rest
	 * stay null.
	 */
	private String mSections[];

	private JSONArray mCountrys;

	private ArrayList<Country> mCountry_Lists;
	/**
	 * For each initial after the first, holds the index of the last row of the previous group.
	 */
	private ArrayList<Integer> mPinYin_Lists;
	private ArrayList<Country> mAllCity_Lists;
	/**
	 * Assigned the same list object as mAllCity_Lists, so adapter positions, the letter index and
	 * item clicks all read one list.
	 */
	private ArrayList<Country> mShowCity_Lists;

	private Button mBtn_Country_Back;

	Comparator comparator = new Comparator<Country>() {
		public int compare(Country s, Country t1) {
			String str1 = s.getPinYin().substring(0, 1);
			String str2 = t1.getPinYin().substring(0, 1);
			int flags = str1.compareTo(str2);
			if (flags == 0) {
				flags = str1.compareTo(str2);
			}
			return flags;
		}
	};
	
	/**
	 * Compares whole pinyin strings with case-sensitive String.compareTo, so capital letters sort
	 * before all lowercase ones; getCountryListView sorts with this comparator.
	 */
	Comparator comparator2 = new Comparator<Country>() {
		public int compare(Country s, Country t1) {
			String str1 = s.getPinYin();
			String str2 = t1.getPinYin();
			return str1.compareTo(str2);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lm_activity_country_list);
		// Resizes the activity window to the dimension resources, so the list appears as a
		// fixed-size panel.
		WindowManager.LayoutParams params = getWindow().getAttributes();  
		params.width = (int) getResources().getDimension(R.dimen.lm_dlg_country_list_width);  
		params.height = (int) getResources().getDimension(R.dimen.lm_dlg_country_list_height);  
		getWindow().setAttributes(params);  
		// Must run before initView, because the ListAdapter constructor reads mShowCity_Lists and
		// appends to mPinYin_Lists.
		initMapAndList();
		initOverlay();
		initView();
		initListener();
	}

	private void initMapAndList() {

		mAlphaIndexer = new HashMap<String, Integer>();
		mAllCity_Lists = new ArrayList<Country>();
		mCountry_Lists = getCountryListView();
		mAllCity_Lists.addAll(mCountry_Lists);
		mShowCity_Lists = mAllCity_Lists;
		mPinYin_Lists = new ArrayList<Integer>();

	}

	private void initView() {
		mCountryListView = (ListView) findViewById(R.id.lv_country);
		mLetterListView = (MyLetterListView) findViewById(R.id.mllv_country_letter);

		// Hides the overlay when it gets a WHAT_GONE message; the letter bar hides it by posting
		// mOverlayThread instead.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case WHAT_GONE:
					mOverlay.setVisibility(View.GONE);
					break;
				}
			}
		};

		mOverlayThread = new OverlayThread();

		// Building the adapter fills mAlphaIndexer, mSections and mPinYin_Lists, which
		// initListener's letter callback then reads.
		mAdapter = new ListAdapter(this);
		mCountryListView.setAdapter(mAdapter);
		
		mBtn_Country_Back = (Button) findViewById(R.id.head_iv_back);
		mBtn_Country_Back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});

	}

	protected void onResume() {
		super.onResume();
	}

	protected void onDestroy() {
		// The overlay was added to the window manager directly in initOverlay rather than through
		// the layout, so it is removed here.
		super.onDestroy();
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mOverlay);
	}

	private void initListener() {
		mLetterListView
				.setOnTouchingLetterChangedListener(new MyLetterListView.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {

						// Letters with no country are ignored. Example: with A at row 0 and B at
						// row 2, touching 'B' selects row 2 and shows mSections[2], which is 'B'.
						if (mAlphaIndexer.get(s) != null) {
							int position = mAlphaIndexer.get(s);
							mCountryListView.setSelection(position);
							mOverlay.setText(mSections[position]);
							mOverlay.setVisibility(View.VISIBLE);
							// Cancelling the pending hide before reposting keeps the overlay up
							// for 700 ms after the last letter change rather than the first.
							mHandler.removeCallbacks(mOverlayThread);
							mHandler.postDelayed(mOverlayThread,
									700);
						}

					}
				});
		mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent it = new Intent();
				// position indexes mShowCity_Lists directly, matching the adapter's getItem.
				String city = mShowCity_Lists.get(position).getName();
				String english=mShowCity_Lists.get(position).getEnglish();
				it.putExtra("city", city);
				it.putExtra("english", english);
				setResult(Activity.RESULT_OK, it);
				finish();
			}
		});
	}

	private void initOverlay() {

		LayoutInflater inflater = LayoutInflater.from(this);
		mOverlay = (TextView) inflater.inflate(R.layout.lm_overlay, null);
		mOverlay.setVisibility(View.INVISIBLE);
		// The overlay is its own window, neither focusable nor touchable, so touches fall through
		// to the list and letter bar. It starts invisible until a letter is touched.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(mOverlay, lp);

	}

	private class OverlayThread implements Runnable {
		public void run() {
			mOverlay.setVisibility(View.GONE);
		}
	}

	public class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		final int VIEW_TYPE = 3;

		public ListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			mAlphaIndexer = new HashMap<String, Integer>();
			mSections = new String[mShowCity_Lists.size()];

			// Example: sorted pinyins aiji, aodaliya, baxi give initials A, A, B. Row 0 maps A to
			// 0 and sets mSections[0]; row 2 maps B to 2, sets mSections[2] and adds 1 to
			// mPinYin_Lists.
			for (int i = 0; i < mShowCity_Lists.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = getAlpha(mShowCity_Lists.get(i).getPinYin());
				// 上一个汉语拼音首字母，如果不存在为" "

				String previewStr = ((i - 1) >= 0) ? getAlpha(mShowCity_Lists
						.get(i - 1).getPinYin()) : " ";

				if (!previewStr.equals(currentStr)) {
					if (i != 0) {
						mPinYin_Lists.add(i - 1);
					}
					String name = getAlpha(mShowCity_Lists.get(i).getPinYin());
					mAlphaIndexer.put(name, i);
					mSections[i] = name;
				}

			}

		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			}
			return 2;
		}

		@Override
		public int getCount() {
			return mShowCity_Lists.size();
		}

		@Override
		public Object getItem(int position) {
			return mShowCity_Lists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			ViewHolder holder = null;

			// Recycled rows reuse the holder stored in the tag instead of looking up both
			// TextViews again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.lm_list_item, null);
				holder = new ViewHolder();
				holder.alpha = (TextView) convertView
						.findViewById(R.id.item_alpha);
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText(mShowCity_Lists.get(position).getName());

			String currentStr = getAlpha(mShowCity_Lists.get(position)
					.getPinYin());
			// Row 0 compares against " ", which getAlpha never returns, so the first row always
			// gets a header.
			String previewStr = (position - 1) >= 0 ? getAlpha(mShowCity_Lists
					.get(position - 1).getPinYin()) : " ";

			// Visibility is set in both branches because a recycled view may come from a row that
			// showed a header.
			if (!previewStr.equals(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView alpha;
			TextView name;
		}

	}

	private ArrayList<Country> getCountryListView() {
		ArrayList<Country> city_list = new ArrayList<Country>();
		try {
			// Each element must be an object with string fields name, pinyin and english. An
			// exception stops the loop, and the countries read before it are still sorted and
			// returned.
			mCountrys = new JSONArray(getResources().getString(R.string.lm_countries));

			for (int i = 0; i < mCountrys.length(); i++) {
				JSONObject jsonObject = mCountrys.getJSONObject(i);
				Country city = new Country(jsonObject.getString("name"),jsonObject.getString("pinyin"),jsonObject.getString("english"));
				city_list.add(city);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Collections.sort(city_list, comparator2);
		return city_list;

	}

	/**
	 * 获得汉语拼音首字母
	 */
	private String getAlpha(String str) {
		// Requires at least one non-space character, because a blank pinyin makes substring throw.
		// Example: " riben" gives "R", while a pinyin starting with a digit or a non-Latin
		// character gives "#".
		String s = str.trim();
		char c = s.substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}
}

/*
 * Builds a compound prompt bubble: a text message with a mascot image on its left or right side,
 * configured from XML attributes. The constructor inflates the prompt layout into itself and reads
 * prompt_text and prompt_location. From these it picks which image shows, the text padding and a
 * background drawable. setPromptTheme then swaps image and background drawables according to the
 * robot type reported by ScanQRAsyncTask. Resources are looked up by name through Utils rather
 * than through R fields.
 */
package com.dalmelia.apdemo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;
import com.dalmelia.apdemo.util.ResourcesUtils;
import com.dalmelia.apdemo.util.RobotClass;
import com.dalmelia.apdemo.util.Utils;
import com.ta.utdid2.android.utils.StringUtils;

public class CustomPromptView extends RelativeLayout {

	private ImageView prompt_left_image;
	private ImageView prompt_right_image;
	private TextView promptText;

	
	Context mContext;

	/**
	 * Values the prompt_location attribute is compared with; any other value leaves visibility,
	 * padding and background unchanged.
	 */
	String PROMPT_LEFT = "left";
	String PROMPT_RIGHT = "right";

	View view;

	private int smallPadding;
	private int maxPadding;
	

	public CustomPromptView(Context context) {
		this(context, null);
	}

	public CustomPromptView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		// Attached to this layout, so the returned view is this container and the lookups below
		// search the inflated children.
		view = LayoutInflater.from(context).inflate(Utils.getResourceIdByName("R.layout.scan_6_prompt_view"),
				this, true);
		promptText = (TextView) view.findViewById(Utils.getResourceIdByName("R.id.scan_6_prompt_message"));
		prompt_left_image = (ImageView) view
				.findViewById(Utils.getResourceIdByName("R.id.scan_6_prompt_left_image"));
		prompt_right_image = (ImageView) view
				.findViewById(Utils.getResourceIdByName("R.id.scan_6_prompt_right_image"));

		int[] styleable = ResourcesUtils.getStyleableIntArray(mContext, "CustomPromptView");
		TypedArray a = context
				.obtainStyledAttributes(attrs, styleable);
		
		// Padding pair for the text: the side next to the visible image gets dp_12, the other side
		// dp_18.
		maxPadding = (int) mContext.getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_18"));
		smallPadding = (int) mContext.getResources().getDimension(Utils.getResourceIdByName("R.dimen.dp_12"));

		if (a != null) {
			String prompt_text = "";
			String prompt_location = "";
			
			prompt_text = a.getString(Utils.getResourceIdByName("R.styleable.CustomPromptView_prompt_text"));
			prompt_location = a.getString(Utils.getResourceIdByName("R.styleable.CustomPromptView_prompt_location"));

			if (!StringUtils.isEmpty(prompt_text)) {
				promptText.setText(prompt_text);
			}
			// Stays 0 when prompt_location is set but is neither "left" nor "right", e.g. "top",
			// which makes setPromptTheme do nothing.
			int background = 0;

			if (!StringUtils.isEmpty(prompt_location)) {
				if (prompt_location.equals(PROMPT_LEFT)) {
					prompt_left_image.setVisibility(ImageView.VISIBLE);
					prompt_right_image.setVisibility(ImageView.GONE);
					background = Utils.getResourceIdByName("R.drawable.scan_6_m_not_find_robot_mascot_hint_left_bg");
					
					setPadding(smallPadding, maxPadding);

				} else if (prompt_location.equals(PROMPT_RIGHT)) {
					prompt_left_image.setVisibility(ImageView.GONE);
					prompt_right_image.setVisibility(ImageView.VISIBLE);
					background = Utils.getResourceIdByName("R.drawable.scan_6_m_not_find_robot_mascot_hint_right_bg");
					
					setPadding(maxPadding, smallPadding);

				}
			} else {
				// A missing or empty location behaves like "left".
				prompt_left_image.setVisibility(ImageView.VISIBLE);
				prompt_right_image.setVisibility(ImageView.GONE);
				background = Utils.getResourceIdByName("R.drawable.scan_6_m_not_find_robot_mascot_hint_left_bg");
				
				setPadding(smallPadding, maxPadding);

			}
			setPromptTheme(background, prompt_location);
		}
	}

	/**
	 * Reads the int[] field of the given name from the app's generated R$styleable class by
	 * reflection; a null context or any lookup failure, such as a missing field, yields null.
	 */
	public static final int[] getStyleableIntArray(Context context, String name) {
		int[] result = null;
		try {
			result = (context == null) ? null
					: (int[]) Class
							.forName(
									context.getPackageName() + ".R$styleable")
							.getDeclaredField(name).get(null);
		} catch (Throwable t) {
		}
		return result;
	}

	private void setPromptTheme(int background, String location) {

		// Zero means no location matched, so neither images nor background are touched.
		if (background != 0) {
			
			// When RobotClass.isBranCRobot accepts the type, the c-series mascot images and
			// matching bubble backgrounds replace the m-series ones; other types keep the
			// constructor's background and the layout's images.
			int robotType = ScanQRAsyncTask.getAsyncTask().getType();

			if(RobotClass.isBranCRobot(robotType)){
				prompt_left_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_c_not_find_robot_mascot_left"));
				prompt_right_image.setImageResource(Utils.getResourceIdByName("R.drawable.scan_6_c_not_find_robot_mascot_right"));
				if (!StringUtils.isEmpty(location)) {
					if (location.equals(PROMPT_LEFT)) {
						background = Utils.getResourceIdByName("R.drawable.scan_6_c_not_find_robot_mascot_hint_left_bg");
					} else if (location.equals(PROMPT_RIGHT)) {
						background = Utils.getResourceIdByName("R.drawable.scan_6_c_not_find_robot_mascot_hint_right_bg");
					}
				} else {
					background = Utils.getResourceIdByName("R.drawable.scan_6_c_not_find_robot_mascot_hint_left_bg");
				}
				
			}


			promptText.setBackgroundResource(background);
		}
	}


	/**
	 * Only horizontal padding is set; top and bottom become 0.
	 */
	private void setPadding(int PaddingLeft , int PaddingRight) {
		promptText.setPadding(PaddingLeft, 0, PaddingRight, 0);
	}

	/**
	 * text is a string resource id, resolved through the stored context.
	 */
	public void setMessage(int text) {
		promptText.setText(mContext.getString(text));
	}

	private void messageBackground(int color) {
		promptText.setBackgroundResource(color);
	}

	/**
	 * Same left/right switch as the constructor, but always with the m-series background and no
	 * robot-type check; other values change nothing, and a null location throws.
	 */
	private void setLocation(String location) {
		if (location.equals(PROMPT_LEFT)) {
			prompt_left_image.setVisibility(ImageView.VISIBLE);
			prompt_right_image.setVisibility(ImageView.GONE);
			promptText.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_m_not_find_robot_mascot_hint_left_bg"));
			setPadding(smallPadding, maxPadding);


		} else if (location.equals(PROMPT_RIGHT)) {
			prompt_left_image.setVisibility(ImageView.GONE);
			prompt_right_image.setVisibility(ImageView.VISIBLE);
			promptText.setBackgroundResource(Utils.getResourceIdByName("R.drawable.scan_6_m_not_find_robot_mascot_hint_right_bg"));
			setPadding(maxPadding, smallPadding);

		}
	}

}

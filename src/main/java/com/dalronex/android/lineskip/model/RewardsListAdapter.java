/*
 * Shows up to two expandable groups: corporate rewards first when that array is non-empty, then
 * store rewards when that one is non-empty. Since the store group sits at index 0 or 1 depending
 * on whether corporate rewards exist, every lookup maps a position with "groupPosition == 0 &&
 * _hasCorpRewards". Each child row shows a reward's name, location, points and a loyalty progress
 * image from RewardsHelper. As an ImageLoader callback target, doWithImage stores bitmaps in a
 * per-group, per-child slot list sized at construction.
 */
package com.dalronex.android.lineskip.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalronex.android.lineskip.R;
import com.dalronex.android.lineskip.util.ImageLoader;
import com.dalronex.android.lineskip.util.RewardsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsListAdapter extends BaseExpandableListAdapter implements ImageLoader.ImageResponseCallbacks {
	private Context _context;
	private JSONArray _corpRewards;
	private JSONArray _storeRewards;
	/**
	 * Number of non-empty reward arrays, from 0 to 2.
	 */
	private Integer _groupCount;
	private boolean _hasCorpRewards;
	private boolean _hasStoreRewards;
	/**
	 * Outer list per group, inner per child, sized from the counts seen in the constructor.
	 */
	private ArrayList<ArrayList<Bitmap>> images;

	public RewardsListAdapter(Context context, JSONArray corpRewards, JSONArray storeRewards) {
		this._context = context;
		this._corpRewards = corpRewards;
		this._storeRewards = storeRewards;

		this._groupCount = 0;
		this._hasCorpRewards = false;
		this._hasStoreRewards = false;
		// Empty arrays get no group; with no corporate rewards and 3 store rewards the count is 1
		// and group 0 maps to the store array.
		if(_corpRewards.length() > 0) {
			this._hasCorpRewards = true;
			this._groupCount++;
		}
		if(_storeRewards.length() > 0) {
			this._hasStoreRewards = true;
			this._groupCount++;
		}

		images = new ArrayList<>();
		// Must run after the flags and count are set, because getGroupCount and getChildrenCount
		// read them.
		for(int i=0; i<this.getGroupCount(); i++) {
			int childCount = this.getChildrenCount(i);
			ArrayList<Bitmap> arr = new ArrayList<>();
			for(int k=0; k<childCount; k++) {
				arr.add(null);
			}
			images.add(arr);
		}
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		try {
			// Group 0 is corporate only when corporate rewards exist; every other case reads the
			// store array.
			if(groupPosition == 0 && _hasCorpRewards) {
				return _corpRewards.getJSONObject(childPosition);
			} else {
				return _storeRewards.getJSONObject(childPosition);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		JSONObject reward = (JSONObject)getChild(groupPosition, childPosition);
		LayoutInflater infalInflater = (LayoutInflater) _context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		// Inflated fresh each call, so no text or image from another row carries over.
		convertView = infalInflater.inflate(R.layout.list_item_rewards, null);

		TextView name = convertView.findViewById(R.id.rewards_name);
		TextView address = convertView.findViewById(R.id.rewards_location);
		TextView points = convertView.findViewById(R.id.rewards_points);
		TextView next = convertView.findViewById(R.id.rewards_next);
		final ImageView icon = convertView.findViewById(R.id.rewards_icon);
		ImageView loyalty = convertView.findViewById(R.id.rewards_progress);
		final ProgressBar imageLoadingBar = convertView.findViewById(R.id.image_loading);

		try {
			// The value is discarded, but a reward with no "image" key throws here, and the row
			// is then returned unfilled.
			reward.getString("image");
			icon.setImageResource(R.drawable.logo_trans);
			name.setText(reward.getString("name"));
			String nextName = "";
			// Corporate rows show no address, as they are not tied to one store.
			if (groupPosition == 0 && _hasCorpRewards) {
				address.setText("");
			} else {
				address.setText("Can be redeemed at: " + reward.getString("address"));
			}
			int percentage;
			int nextPoints;
			int total;
			// Types 1 and 2 track points toward a limit; type 3 tracks credit toward the next
			// reward tier from RewardsHelper.
			if (reward.getInt("redeem_type") != 3) {
				points.setText(reward.getString("points"));
				int pointsSpent = reward.getInt("points");
				int pointsNeeded = reward.getInt("redeem_limit");
				int redeemAmount = reward.getInt("redeem_amount");
				// Float division avoids integer truncation: 30 points of a 120 limit gives 25
				// percent.
				percentage = (int) (((float) pointsSpent / (float) pointsNeeded) * 100.0f);
				loyalty.setImageDrawable(RewardsHelper.getImage(this._context, percentage));
				// With the same numbers, 120 - 30 = 90 points remain.
				nextPoints = pointsNeeded - pointsSpent;
				if (reward.getInt("redeem_type") == 1) {
					next.setText(nextPoints + " more points until your next $" + redeemAmount + "!");
				} else if (reward.getInt("redeem_type") == 2) {
					next.setText(nextPoints + " more points until your next Free Item!");
				}
			} else {
				total = reward.getInt("credit");
				points.setText(reward.getString("credit"));
				// A null next reward is treated as the top tier: full progress image and blank
				// text.
				JSONObject nextReward = RewardsHelper.getNextReward(total);
				if (nextReward != null) {
					int pointsSpent = total;
					nextPoints = 0;
					try {
						// A credit of 40 toward a 50-point tier gives 80 percent and 10 more
						// points.
						percentage = (int) (((float) pointsSpent / (float) nextReward.getInt("points")) * 100.0f);
						nextPoints = nextReward.getInt("points") - pointsSpent;
						nextName = nextReward.getString("food_name");
					} catch (JSONException e) {
						// Keeps the row drawing with an empty progress image; nextPoints and
						// nextName keep whatever was set before the failing read.
						percentage = 0;
					}
					next.setText(nextPoints + " more points until " + nextName);
				} else {
					percentage = 100;
					next.setText("");
				}
				loyalty.setImageDrawable(RewardsHelper.getImage(this._context, percentage));
			}

			// Returning inside the try means only a JSONException reaches the second return, which
			// hands back a partly filled row.
			return convertView;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	@Override
	public void doWithImage(Bitmap bitmap, int groupPosition, int childPosition) {
		// Both indexes must fall within the sizes fixed at construction, or ArrayList.set throws
		// IndexOutOfBoundsException.
		images.get(groupPosition).set(childPosition, bitmap);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Without corporate rewards group 0 is the store group; with them, group 1 is.
		if(groupPosition == 0 && _hasCorpRewards) {
			return _corpRewards.length();
		} else {
			return _storeRewards.length();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(groupPosition == 0 && _hasCorpRewards) {
			return _corpRewards;
		} else {
			return _storeRewards;
		}
	}

	@Override
	public int getGroupCount() {
		return this._groupCount;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		// The header reuses convertView, since its typeface and text are set again on every call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group_food_category, null);
		}

		TextView lblListHeader = convertView
				.findViewById(R.id.food_category_list_header);
		lblListHeader.setTypeface(null, Typeface.BOLD);

		if(groupPosition == 0 && this._hasCorpRewards) {
			lblListHeader.setText("Corporate Rewards");
		} else {
			lblListHeader.setText("Store Rewards");
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}

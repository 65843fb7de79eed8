/*
 * Lists the user's saved payment methods in an expandable list and lets them add a card, delete
 * one or change the default. On each resume it requests the card list from the server; the reply
 * arrives in doWithData, which stores the cards, defaults and merchant token and rebuilds the
 * adapter with credit cards in group 0 and bank accounts in group 1. A deletion is confirmed in a
 * dialog, sent to the server, and applied to the local list only when the server reports success.
 * showProgress swaps the list and the spinner while a request is out.
 */
package com.dalronex.android.lineskip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.dalronex.android.lineskip.model.PaymentsListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.OrderHelper;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsFragment extends Fragment
		implements DatabaseHandling.DataResponseCallbacks {

	private static final String ARG_SECTION_NUMBER = "section_number";
	/**
	 * Filled by each fetch_cards reply; null until the first one arrives.
	 */
	private JSONArray creditCards;
	private JSONArray bankAccounts;
	/**
	 * Reset to section -1 and row -1 on each card fetch and handed to the adapter.
	 */
	private JSONObject selectedIndex;
	
	private ExpandableListView mContentView;
	private ExpandableListAdapter listAdapter;
	
	private Button setDefault;
	private int defaultCredit;
	private int defaultSeg;

	
	private ProgressBar mProgressView;
	/**
	 * Position in creditCards of the card whose deletion is in flight, or -1 when none; it keeps a
	 * second delete from starting before the first reply.
	 */
	private int deleteIndex = -1;
	
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */
	public static PaymentsFragment newInstance(int sectionNumber) {
		PaymentsFragment fragment = new PaymentsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public PaymentsFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.fragment_payments, container, false);
		mProgressView = rootView.findViewById(R.id.payments_loading);
		mContentView = rootView.findViewById(R.id.payments_listexp);
		
		//add in listener when adding new card is selected
		mContentView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id){
				
				// In the card group the child just after the last card opens AddCardActivity; with
				// 2 cards, child position 2 does. Other clicks return false and get default
				// handling.
				if (groupPosition == 0 && childPosition == creditCards.length()){
					startActivity(new Intent(getActivity(), AddCardActivity.class));
					return true;
				}
				
				return false;
			}
		});
		
		
		setDefault = rootView.findViewById(R.id.payments_set_default);
		setDefault.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				//enter activity to deal with default
				Intent nextActivity = new Intent(getActivity(), DefaultPaymentActivity.class);
				// The card list and both defaults are passed as extras, so they reflect the last
				// fetch.
				nextActivity.putExtra("credit_cards", creditCards.toString());
				nextActivity.putExtra("default_credit", defaultCredit);
				nextActivity.putExtra("default_seg", defaultSeg);
				startActivity(nextActivity);
			}
		});
		
		return rootView;
	}
	
	/**
	 * position indexes creditCards. Nothing happens while deleteIndex is set; otherwise a
	 * confirmation dialog names the card by type and number.
	 */
	public void deleteCard(final int position){
		if (deleteIndex == -1){
			try {
				final JSONObject creditCard = creditCards.getJSONObject(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Do you want to delete " + creditCard.getString("card_type") + " - " + creditCard.getString("card_no") + "?")
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					// deleteIndex is recorded before the request so doWithData knows which entry
					// to drop on success.
					public void onClick(DialogInterface dialog, int id) {
						//send data for deletion
						deleteIndex = position;
						showProgress(true);
						DatabaseHandling cardDeleteTask = new DatabaseHandling(PaymentsFragment.this); //make call to delete item
						try {
							cardDeleteTask.execute(Parameters.getInstance().url + "?tag=delete_card&card_id="
									+ creditCard.getInt("card_id") + "&user_id=" + Parameters.getInstance().user_id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must be a MainActivity; the cast throws otherwise.
		super.onAttach(activity);
		((MainActivity) activity).onSectionAttached(getArguments().getInt(
				ARG_SECTION_NUMBER));
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		((MainActivity) getActivity()).onSectionAttached(
				getArguments().getInt(ARG_SECTION_NUMBER));
		((MainActivity) getActivity()).restoreActionBar();
		
		// Cards are fetched on every resume, so coming back from the add-card or default screens
		// reloads the list.
		DatabaseHandling cardFetchTask = new DatabaseHandling(this);
		
		// In single-location mode and for corporation ids 145 and 151 the request names one
		// res_id: the current store id, replaced by a fixed id for those two corporations.
		// Otherwise res_id is 0 and the corporation id is sent instead.
		if (Parameters.getInstance().singleLocation || Parameters.getInstance().corporation_id == 145
				|| Parameters.getInstance().corporation_id == 151){
			int res_id = Parameters.getInstance().store_id;
			if (Parameters.getInstance().corporation_id == 145){
				res_id = 543;
			}else if(Parameters.getInstance().corporation_id == 151){
				res_id = 551;
			}
			cardFetchTask.execute(Parameters.getInstance().url + "?tag=fetch_cards&user_id=" + Parameters.getInstance().user_id
					+ "&res_id=" + res_id);
		}else{
			cardFetchTask.execute(Parameters.getInstance().url + "?tag=fetch_cards&user_id=" + Parameters.getInstance().user_id
					+ "&res_id=0&rescorporation_id=" + Parameters.getInstance().corporation_id);
		}
		showProgress(true);
		
		// Reset to an empty array on every resume; nothing in this class adds to it.
		bankAccounts = new JSONArray();
	}

	
	public void doWithData(JSONObject data) throws JSONException{
		// The spinner is hidden for every reply, successful or not.
		showProgress(false);
		
		int success = data.getInt("success");
		String tag = data.getString("tag");
		
		if (tag.equals("fetch_cards")){
			if (success == 1){
				// The merchant token is stored in the shared Parameters singleton.
				Parameters.getInstance().merchant_token = data.getString("merchant_token");
				creditCards = data.getJSONArray("cards");
				defaultCredit = data.getInt("default_card");
				defaultSeg = data.getInt("default_method");
				selectedIndex = new JSONObject();
				try {
					selectedIndex.put("section", -1);
					selectedIndex.put("row", -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				
	            listAdapter = new PaymentsListAdapter(getActivity(), null, creditCards, bankAccounts, defaultCredit, selectedIndex, this);
				mContentView.setAdapter(listAdapter);
				mContentView.expandGroup(0);
				mContentView.expandGroup(1);
			}
		}else if (tag.equals("delete_card")){
			if (success == 1){
				// On success the card at deleteIndex is removed through OrderHelper.remove and a
				// new adapter is built with the same defaults and selection.
				creditCards = OrderHelper.remove(deleteIndex, creditCards);
				listAdapter = new PaymentsListAdapter(getActivity(), null, creditCards, bankAccounts, defaultCredit, selectedIndex, this);
				mContentView.setAdapter(listAdapter);
				mContentView.expandGroup(0);
				mContentView.expandGroup(1);
			}

			// Cleared whether or not the deletion succeeded, so another delete can be started.
			deleteIndex = -1;
		}
		
	}
	
	
	/**
	 * Hides the list and shows the spinner when show is true, and the reverse when false.
	 * Visibility is set immediately and again when each fade ends.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
			mContentView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mContentView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
			
		}
		// Set-default stays disabled while loading and until a card list has loaded, since it
		// passes the current card list and defaults.
		setDefault.setEnabled(!show && creditCards != null);
	}
	

}

/*
 * A list fragment for one of MainActivity's sections, showing the user's favorites. Each time it
 * resumes, it shows the spinner and sends a request whose tag depends on whether Parameters.places
 * holds more than one place: corporate_favorites for several places, corporate_init_single_main
 * for the current store otherwise. doWithData installs the returned "favorites" array as the list
 * adapter. Item clicks follow the same split: with several places a row opens
 * FavoriteDetailActivity, and otherwise it opens that row's order contents. The host must be a
 * MainActivity, because onAttach and onResume cast to it.
 */
package com.dalronex.android.lineskip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;

import com.dalronex.android.lineskip.model.FavListAdapter;
import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends ListFragment implements DatabaseHandling.DataResponseCallbacks {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Set only from a successful reply; list clicks index into it.
     */
    private JSONArray favorites;
    private ProgressBar mProgressView;
    private ListView mContentView;
    /**
     * Request code for FavoriteDetailActivity; onActivityResult ignores it.
     */
    static final int FAV_REQUEST = 1;  // The request code

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static FavoriteFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments, which onAttach and onResume read back, so
        // instances must be made here.
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        mProgressView = rootView.findViewById(R.id.fav_loading);
        // ListFragment looks up its list by android.R.id.list.
        mContentView = rootView.findViewById(android.R.id.list);
        return rootView;
    }

    @Override
    public void doWithData(JSONObject data) throws JSONException {
        int success = data.getInt("success");
        String tag = data.getString("tag");
        // The spinner is hidden for any reply; an unsuccessful one keeps the previous adapter.
        showProgress(false);
        if (success == 1) {
            favorites = data.getJSONArray("favorites");
            setListAdapter(new FavListAdapter(getActivity(), favorites));
        }
    }

    /**
     * Shows the progress UI and hides the content view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Stays 0 if resources can't be read, and then the views switch without fading.
            int shortAnimTime = 0;
            try {
                shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            }
            catch (IllegalStateException e){
                // not attached to an activity
            }

            // Visibility is set at once and again when the alpha animation ends, with alpha going
            // to 0 when hiding and 1 when showing.
            mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
            if(shortAnimTime > 0) {
                mContentView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
            }

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            if(shortAnimTime > 0) {
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
        ((MainActivity) getActivity()).restoreActionBar();
        showProgress(true);
        DatabaseHandling db = new DatabaseHandling(this);
        // More than one place selects the corporate-wide favorites request.
        if(Parameters.getInstance().places.length() > 1)
        {
            db.execute(Parameters.getInstance().url + "?tag=corporate_favorites&user_id=" + Parameters.getInstance().user_id
                    + "&rescorporation_id=" + Parameters.getInstance().corporation_id);
        }
        else
        {
            // With a single place, the current store_id is sent as well.
            db.execute(Parameters.getInstance().url + "?tag=corporate_init_single_main&user_id=" + Parameters.getInstance().user_id
                    + "&rescorporation_id=" + Parameters.getInstance().corporation_id
                    + "&restaurant_id=" + Parameters.getInstance().store_id);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Same split as in onResume, so each row is read as the kind of item that request
        // returned.
        if(Parameters.getInstance().places.length() > 1)
        {
            try {
                JSONObject favorite = favorites.getJSONObject(position);
                Intent to_favorite_detail = new Intent(getActivity(), FavoriteDetailActivity.class);
                to_favorite_detail.putExtra("favorite", favorite.toString());
                startActivityForResult(to_favorite_detail, FAV_REQUEST);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            try {
                JSONObject order = favorites.getJSONObject(position);
                Intent to_detail = new Intent(getActivity().getApplicationContext(), OrderContentActivity.class);
                to_detail.putExtra("order_contents", order.getString("order_contents"));
                startActivity(to_detail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Results from FavoriteDetailActivity are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}

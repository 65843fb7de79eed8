/*
 * Shows one order's contents as HTML in a WebView. The HTML comes either from a single order
 * element passed in as JSON under the "item" extra, which is drawn at once, or from the server:
 * the "order_contents" extra is sent in an order_detail request, and the reply reaches doWithData,
 * which draws the returned array. Rendering nests: getOrderString joins order elements,
 * getOrderElementString draws one element with its entrees and combos, and getItemString draws
 * each item with its modifier groups and notes as a definition list.
 */
package com.dalronex.android.lineskip;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.dalronex.android.lineskip.util.DatabaseHandling;
import com.dalronex.android.lineskip.util.Parameters;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the DatabaseHandling callback, so replies to requests started here come back
 * through doWithData.
 */
public class OrderContentActivity extends AppCompatActivity
		implements DatabaseHandling.DataResponseCallbacks {

	private ProgressBar loading;
	private WebView orderContentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_content);

		loading = findViewById(R.id.order_content_loading);
		orderContentView = findViewById(R.id.order_content);
		orderContentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		Bundle extras = getIntent().getExtras();
		
		
		// The extras must be present. An "item" extra holds one order element as a JSON string and
		// is drawn without a network call; any other launch must carry "order_contents" for the
		// server request.
		if (extras.containsKey("item")){
			try {
				JSONObject item = new JSONObject(extras.getString("item"));
				String htmlString = getOrderElementString(item);
				// loadData reads its data as a URL: '%' starts an escape and '#' (as in the &#39;
				// of an escaped apostrophe) a fragment, so both are escaped themselves.
				orderContentView.loadData(htmlString.replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
			} catch (JSONException e) {
				// A malformed "item" string leaves the WebView empty.
				e.printStackTrace();
			}
		}else{
			String orderContents = extras.getString("order_contents");
			// The spinner is shown only on the server path and is hidden again in doWithData.
			loading.setVisibility(View.VISIBLE);
			DatabaseHandling orderDetailTask = new DatabaseHandling(this);
			// order_contents is URI-encoded because it travels as a query parameter; user_id comes
			// from the shared Parameters singleton.
			orderDetailTask.execute(Parameters.getInstance().url + "?tag=order_detail&user_id="
					+ Parameters.getInstance().user_id + "&order_contents="
					+ Uri.encode(orderContents));
		}
		

	}
	
	/**
	 * Handles the server reply. The spinner is hidden for any reply, but HTML is drawn only when
	 * the tag is order_detail and success is 1; otherwise the view stays blank. A missing success,
	 * tag or orderdetail key throws JSONException to the caller.
	 */
	public void doWithData(JSONObject data) throws JSONException{
		
		int success = data.getInt("success");
		String tag = data.getString("tag");
		loading.setVisibility(View.GONE);
		if (tag.equals("order_detail") && success == 1){
			JSONArray orderDetail = data.getJSONArray("orderdetail");
			String htmlString = getOrderString(orderDetail);
			orderContentView.loadData(htmlString.replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
			
		}
	}
	
	/**
	 * Draws one item as a <dt> line with its name and quantity, then a <dd> with its modifier
	 * groups and notes. "checked" maps keys to groups, each with a name, an "s" object of selected
	 * entries and an "ns" object of removed ones. If any required lookup throws, the HTML built so
	 * far is returned.
	 */
	public String getItemString(JSONObject item){
		StringBuilder htmlString = new StringBuilder();
		try {
			htmlString.append("<dt><b>" + TextUtils.htmlEncode(item.getString("name")) + "&nbsp;&nbsp;&nbsp;&nbsp;x" + TextUtils.htmlEncode(item.getString("quantity")) + "</b></dt>");
			htmlString.append("<dd><dl>"); //begin item description
			Object modifiers = item.get("checked");
			if (modifiers instanceof JSONObject){
				JSONObject modifierObj = (JSONObject) modifiers;
				Iterator<?> modifierKeys = modifierObj.keys();
				while (modifierKeys.hasNext()){
					JSONObject groupObj = modifierObj.getJSONObject((String) modifierKeys.next());
					String groupName = TextUtils.htmlEncode(groupObj.getString("name"));
					// Shared by the selected and removed passes so each group's name header is
					// written at most once.
					boolean checkedHeaderAdded = false;
					Object groupModObj = groupObj.get("s");
					if (groupModObj instanceof JSONObject){
						JSONObject groupMods = (JSONObject) groupModObj;
						//an empty selection skips the whole group
						if (groupMods.length() == 0)
							continue;
							
						htmlString.append("<dt>" + groupName + ":</dt>");
						checkedHeaderAdded = true;
						//add selected items
						boolean partModifier = false;
						// This first pass only detects whether any selected entry has a non-null,
						// non-zero "part"; if none does, the plain list further down is used.
						Iterator<?> groupModKeys = groupMods.keys();
						while(groupModKeys.hasNext()){
							JSONObject checked = groupMods.getJSONObject((String)groupModKeys.next());
							if (checked.isNull("part") || checked.getInt("part") == 0 )
								continue;
							
							partModifier = true;
						}
						
						if (partModifier){
							// Each section starts with its label, and its starting length is kept
							// so the section is appended only if an entry was added. Example:
							// entries with parts 1 and 2 give Left: and Right: lists and no Whole:
							// label.
							StringBuilder wholeItems = new StringBuilder("<dd>Whole:</dd>");
							int wholeLength = wholeItems.length();
							StringBuilder leftItems = new StringBuilder("<dd>Left:</dd>");
							int leftLength = leftItems.length();
							StringBuilder rightItems = new StringBuilder("<dd>Right:</dd>");
							int rightLength = rightItems.length();
							
							groupModKeys = groupMods.keys();
							while(groupModKeys.hasNext()){
								JSONObject checked = groupMods.getJSONObject((String)groupModKeys.next());
								// "quantity" must be a numeric string. Above zero it is shown as
								// an "x" suffix, as in "-Cheese    x2"; zero or less shows just "-
								// Cheese".
								if (Float.parseFloat(checked.getString("quantity")) > 0){
									// part 0 is whole and 1 is left; any other value goes to
									// right. A null "part" counts as whole, as in the pass above.
									if (checked.optInt("part") == 0){
										wholeItems.append("<dd>-" + TextUtils.htmlEncode(checked.getString("name")) + "&nbsp;&nbsp;&nbsp;&nbsp;x" +
												TextUtils.htmlEncode(checked.getString("quantity")) + "</dd>");
									}else if(checked.optInt("part") == 1){
										leftItems.append("<dd>-" + TextUtils.htmlEncode(checked.getString("name")) + "&nbsp;&nbsp;&nbsp;&nbsp;x" +
												TextUtils.htmlEncode(checked.getString("quantity")) + "</dd>");
									}else{
										rightItems.append("<dd>-" + TextUtils.htmlEncode(checked.getString("name")) + "&nbsp;&nbsp;&nbsp;&nbsp;x" +
												TextUtils.htmlEncode(checked.getString("quantity")) + "</dd>");
									}
								}else{
									if (checked.optInt("part") == 0){
										wholeItems.append("<dd>- " + TextUtils.htmlEncode(checked.getString("name")) + "</dd>");
									}else if(checked.optInt("part") == 1){
										leftItems.append("<dd>- " + TextUtils.htmlEncode(checked.getString("name")) + "</dd>");
									}else{
										rightItems.append("<dd>- " + TextUtils.htmlEncode(checked.getString("name")) + "</dd>");
									}
								}
							}
							
							if (wholeItems.length() > wholeLength)
								htmlString.append(wholeItems);
							if (leftItems.length() > leftLength)
								htmlString.append(leftItems);
							if (rightItems.length() > rightLength)
								htmlString.append(rightItems);
						}else{
							//no part modifiers are used
							groupModKeys = groupMods.keys();
							while(groupModKeys.hasNext()){
								JSONObject checked = groupMods.getJSONObject((String)groupModKeys.next());
								if (Float.parseFloat(checked.getString("quantity")) > 0){
									htmlString.append("<dd>-" + TextUtils.htmlEncode(checked.getString("name")) + "&nbsp;&nbsp;&nbsp;&nbsp;x" +
											TextUtils.htmlEncode(checked.getString("quantity")) + "</dd>");
								}else{
									htmlString.append("<dd>- " + TextUtils.htmlEncode(checked.getString("name")) + "</dd>");
								}
							}
						}
					}
					
					//add removed items
					groupModObj = groupObj.get("ns");
					// Removed entries are drawn struck through in gray; a non-object "ns" is
					// passed over.
					if (groupModObj instanceof JSONObject){
						JSONObject groupMods = (JSONObject) groupModObj;
						
						if (groupMods.length() != 0){
							// If "s" wrote no header, for instance because it was not an object,
							// the group name is written here instead.
							if(!checkedHeaderAdded)
								htmlString.append("<dt>" + groupName + ":</dt>");
							Iterator<?> groupModKeys = groupMods.keys();
							while(groupModKeys.hasNext()){
								JSONObject notChecked = groupMods.getJSONObject((String)groupModKeys.next());
								htmlString.append("<dd><strike><font color=\"Gray\">-" + TextUtils.htmlEncode(notChecked.getString("name")) + "</font></strike></dd>");
							}
						}
					}
				}

				
			}

			// An empty notes string adds nothing; otherwise a red Notes: entry is added.
			String orderNotes = item.getString("notes");
			if (orderNotes.length() > 0){
				htmlString.append("<dt><font color=\"red\">Notes:</font></dt>");
				htmlString.append("<dd>-<font color=\"red\">" + TextUtils.htmlEncode(orderNotes) + "</font></dd>");
			}
			
			
				
			htmlString.append("</dd></dl>"); //end Item description
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return htmlString.toString();
	}
	
	/**
	 * Draws one order element inside a <dl>: the element itself as an item, then its entrees, then
	 * its combos. An entree holds a name and an "s" array of items; a combo holds a name and an
	 * "s" object of orders, each with a name and its own "s" array of items. On any JSONException
	 * the partial HTML is returned.
	 */
	public String getOrderElementString(JSONObject orderElement){
		StringBuilder htmlString = new StringBuilder();
		
		try {
			htmlString.append("<dl>");
			htmlString.append(getItemString(orderElement));
			
			Object entrees = orderElement.get("entrees");
			if (entrees instanceof JSONObject){
				
				JSONObject entreeObj = (JSONObject) entrees;
				
				Iterator<?> entreeKeys = entreeObj.keys();
				//add entrees
				while(entreeKeys.hasNext()){
					JSONObject entree = entreeObj.getJSONObject((String)entreeKeys.next());
					String entreeName = TextUtils.htmlEncode(entree.getString("name"));
					JSONArray entreeOrder = entree.getJSONArray("s");
					// Entrees with no items are left out along with their heading.
					if (entreeOrder.length() == 0)
						continue;
					
					htmlString.append("<dt><i>" + entreeName + ":</i></dt>");
					for (int j = 0; j < entreeOrder.length(); j++){
						htmlString.append(getItemString(entreeOrder.getJSONObject(j)));
					}
				}
			}
			
			//add Combos
			Object comboOrders = orderElement.get("combos");
			if (comboOrders instanceof JSONObject){
				
				JSONObject comboObj = (JSONObject) comboOrders;
				
				Iterator<?> comboKeys = comboObj.keys();
				//add combos
				while(comboKeys.hasNext()){
					JSONObject combo = comboObj.getJSONObject((String)comboKeys.next());
					String comboName = TextUtils.htmlEncode(combo.getString("name"));
					Object comboOrderObj = combo.get("s");
					if (comboOrderObj instanceof JSONObject){

						JSONObject comboOrder = (JSONObject) comboOrderObj;
						// An empty combo is skipped entirely, heading included.
						if (comboOrder.length() == 0)
							continue;
						
						htmlString.append("<dt><i>" + comboName + ":</i></dt>");
						
						Iterator<?> orderKeys = comboOrder.keys();
						while(orderKeys.hasNext()){
							JSONObject order = comboOrder.getJSONObject((String)orderKeys.next());
							String orderName = TextUtils.htmlEncode(order.getString("name"));
							JSONArray combogroupItems = order.getJSONArray("s");
							
							// The combo heading is already written by now, so a combo whose orders
							// all have empty arrays still shows its name with nothing under it.
							if (combogroupItems.length() == 0)
								continue;
							
							htmlString.append("<dt><i>" + orderName + ":</i></dt>");
							for (int k = 0; k < combogroupItems.length(); k++){
								htmlString.append(getItemString(combogroupItems.getJSONObject(k)));
							}
						}
						
					}
				}
			}
			
		
			htmlString.append("</dl>");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return htmlString.toString();
	}
	
	/**
	 * Concatenates the HTML of each order element in the array, separated by horizontal rules.
	 */
	public String getOrderString(JSONArray orderArray){
		StringBuilder htmlString = new StringBuilder();
		
		
		for (int i = 0; i < orderArray.length(); i++){
			try {
				JSONObject orderElement = orderArray.getJSONObject(i);
				htmlString.append(getOrderElementString(orderElement));
				// A rule goes only between elements: three elements give two <hr> tags.
				if (i < orderArray.length() - 1)
					htmlString.append("<hr>"); //add line seperation
			} catch (JSONException e) {
				// An element that cannot be read is dropped and the loop goes on with the next
				// one.
				e.printStackTrace();
			}
		}
		
		return htmlString.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the menu without adding any items to it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here without any action.
			return true;
		}
		
		switch( item.getItemId() )
	    {
	    case android.R.id.home:
			// The home button closes this screen; the event still goes on to the superclass.
			this.finish();
			break;
	    }

		return super.onOptionsItemSelected(item);
	}
}

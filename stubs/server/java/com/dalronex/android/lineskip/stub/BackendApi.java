package com.dalronex.android.lineskip.stub;

import static com.dalronex.android.lineskip.stub.StubServer.find;
import static com.dalronex.android.lineskip.stub.StubServer.foods;
import static com.dalronex.android.lineskip.stub.StubServer.keys;
import static com.dalronex.android.lineskip.stub.StubServer.list;
import static com.dalronex.android.lineskip.stub.StubServer.local;
import static com.dalronex.android.lineskip.stub.StubServer.metres;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the app's own backend: answers every tag the app sends to Parameters.url
 * (GET ?tag=NAME&..., checkout as a POSTed JSON body with its tag in the query) from StubServer's
 * in-memory state. Every reply echoes "tag" and holds "success" (1 = ok); an unknown tag gets 0.
 */
class BackendApi {
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private final StubServer server;
    private final JSONObject state;

    BackendApi(StubServer server) {
        this.server = server;
        this.state = server.state();
    }

    JSONObject reply(Map<String, String> q, String body) {
        String tag = q.getOrDefault("tag", "");
        JSONObject r = new JSONObject();
        try {
            r.put("tag", tag).put("success", 1);
            JSONObject u = user(q.get("user_id"));
            switch (tag) {
                case "login": login(r, q); break;
                case "corporate_search_restaurant": search(r, q); break;
                case "corporate_init_main": r.put("favorites", favoriteStores(u, i(q, "rescorporation_id"))).put("orders", activeOrders(u, i(q, "rescorporation_id"))); break;
                case "corporate_init_single_main": initSingle(r, u, q); break;
                case "corporate_favorites": r.put("favorites", favoriteStores(u, i(q, "rescorporation_id"))); break;
                case "corporate_delete_favorite": r.put("success", remove(u.getJSONArray("favorites"), q.get("restaurant_id"))); break;
                case "get_favorite_orders": r.put("orders", favoriteOrders(u, i(q, "rescorporation_id"))); break;
                case "add_favorite_order": addFavoriteOrder(r, u, q); break;
                case "update_favorite_order": updateFavoriteOrder(r, u, q); break;
                case "delete_favorite_order": r.put("success", removeBy(u.getJSONArray("favorite_orders"), "favorite_order_id", q.get("favorite_order_id"))); break;
                case "order_detail": r.put("orderdetail", order(u, "order_contents", q.get("order_contents")).getJSONArray("items")); break;
                case "history": history(r, u, q); break;
                case "get_order_status": orderStatus(r, order(u, "order_id", q.get("order_id"))); break;
                case "curbside_customer_arrived": arrived(r, find(orders(), "order_id", q.get("order_id"))); break;
                case "tip_adjust_check": tip(r, find(orders(), "check_id", q.get("check_id")), q); break;
                case "add_search_history": addSearchHistory(q); break;
                case "menu": case "get_res_menu": menu(r, tag, store(q.get("restaurant_id"))); break;
                case "fetch_customer_promo": promos(r, u, store(q.get("restaurant_id"))); break;
                case "accept_orders": acceptOrders(r, store(q.get("restaurant_id")), q); break;
                case "validate_location": validateLocation(r, store(q.get("res_id")), q); break;
                case "checkout": checkout(r, body); break;
                case "get_phone": r.put("phone", u.getString("phone")); break;
                case "set_phone": setNonEmpty(r, u, "phone", s(q, "phone")); break;
                case "fetch_cards": fetchCards(r, u, q); break;
                case "add_card": addCard(r, u, q); break;
                case "delete_card": deleteCard(r, u, q.get("card_id")); break;
                case "default_method": r.put("default", u.put("default_method", i(q, "method")).getInt("default_method")); break;
                case "default_card": setDefault(r, u, "default_card", "cards", "card_id", q.get("card_id")); break;
                case "fetch_locations": r.put("locations", u.getJSONArray("locations")).put("account_address", u.getJSONObject("account_address")).put("default_location", u.getInt("default_location")); break;
                case "add_location": addLocation(r, u, q); break;
                case "delete_location": deleteLocation(r, u, q.get("user_address_id")); break;
                case "default_location": setDefault(r, u, "default_location", "locations", "user_address_id", q.get("location_id")); break;
                case "get_default_address": defaultAddress(r, u); break;
                case "fetch_rewards": rewards(r, u, store(q.get("restaurant_id"))); break;
                default: r.put("success", 0);
            }
        } catch (Exception e) {
            try {
                r.put("success", 0);
            } catch (JSONException ignored) {
            }
        }
        return r;
    }

    // tag=login&email=&password= -> user_id, first_name, last_name, email, phone
    private void login(JSONObject r, Map<String, String> q) throws JSONException {
        for (JSONObject u : list(state.getJSONArray("users")))
            if (u.getString("email").equalsIgnoreCase(s(q, "email").trim()) && u.getString("password").equals(s(q, "password"))) {
                for (String k : new String[] {"user_id", "first_name", "last_name", "email", "phone"}) r.put(k, u.get(k));
                return;
            }
        r.put("success", 0);
    }

    // Partner stores of the corporation and the other places, those matching more words of the query
    // first ("all" matches every place), then the nearest to lat/lng.
    private void search(JSONObject r, Map<String, String> q) throws JSONException {
        int corp = q.containsKey("rescorporate_id") ? i(q, "rescorporate_id") : i(q, "rescorporation_id");
        double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng"));
        String query = s(q, "query").toLowerCase(Locale.US).trim();
        List<JSONObject> places = new ArrayList<>();
        for (JSONObject st : list(stores())) if (st.getInt("rescorporation_id") == corp) places.add(storeOut(st));
        for (JSONObject p : list(state.getJSONArray("places"))) places.add(new JSONObject(p.toString()).put("restaurant_id", "").put("image", ""));
        Map<JSONObject, Double> rank = new HashMap<>();
        for (JSONObject p : places) {
            String text = (p.getString("name") + " " + p.getString("address") + " " + p.getJSONArray("types").join(" ")).toLowerCase(Locale.US);
            int score = 0;
            for (String word : query.split("\\s+")) if (query.isEmpty() || query.equals("all") || text.contains(word)) score++;
            if (score > 0) rank.put(p, metres(lat, lng, p.getDouble("lat"), p.getDouble("lng")) - score * 1e9);
        }
        places.removeIf(p -> !rank.containsKey(p));
        places.sort(Comparator.comparing(rank::get));
        r.put("places", new JSONArray(places));
    }

    private void initSingle(JSONObject r, JSONObject u, Map<String, String> q) throws Exception {
        int corp = i(q, "rescorporation_id");
        JSONObject st = store(q.get("restaurant_id"));
        if (st == null || st.getInt("rescorporation_id") != corp) st = find(stores(), "rescorporation_id", corp);
        r.put("restaurant", storeOut(st)).put("favorites", favoriteOrders(u, corp)).put("orders", activeOrders(u, corp));
    }

    private JSONArray favoriteStores(JSONObject u, int corp) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray ids = u == null ? new JSONArray() : u.getJSONArray("favorites");
        for (int k = 0; k < ids.length(); k++) {
            JSONObject st = store(ids.getString(k));
            if (st != null && st.getInt("rescorporation_id") == corp) out.put(storeOut(st));
        }
        return out;
    }

    private JSONArray favoriteOrders(JSONObject u, int corp) throws JSONException {
        JSONArray out = new JSONArray();
        if (u != null) for (JSONObject f : list(u.getJSONArray("favorite_orders"))) if (f.getInt("favorite_rescorporation_id") == corp) out.put(f);
        return out;
    }

    // Name taken by another favourite of the user in that corporation -> success 2.
    private void addFavoriteOrder(JSONObject r, JSONObject u, Map<String, String> q) throws Exception {
        String name = s(q, "order_name").trim();
        order(u, "order_contents", q.get("order_contents"));
        for (JSONObject f : list(favoriteOrders(u, i(q, "rescorporation_id")))) if (f.getString("order_name").equalsIgnoreCase(name)) r.put("success", 2);
        if (name.isEmpty()) r.put("success", 0);
        if (r.getInt("success") == 1) u.getJSONArray("favorite_orders").put(new JSONObject().put("favorite_order_id", server.nextId())
                .put("order_name", name).put("order_contents", q.get("order_contents")).put("favorite_rescorporation_id", i(q, "rescorporation_id")));
    }

    // The favourite whose contents are order_path gets the new order's contents.
    private void updateFavoriteOrder(JSONObject r, JSONObject u, Map<String, String> q) throws Exception {
        order(u, "order_contents", q.get("order_contents"));
        find(u.getJSONArray("favorite_orders"), "order_contents", q.get("order_path")).put("order_contents", q.get("order_contents"));
    }

    // The user's orders, newest first, whose store name or address holds the search text; pages of 10.
    private void history(JSONObject r, JSONObject u, Map<String, String> q) throws Exception {
        String search = s(q, "search").toLowerCase(Locale.US);
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> all = list(orders());
        for (int k = all.size() - 1; k >= 0; k--) {
            JSONObject o = all.get(k), st = store(o.getString("restaurant_id"));
            if (o.getInt("user_id") == u.getInt("user_id") && (st.getString("address") + " " + st.getString("name")).toLowerCase(Locale.US).contains(search))
                found.add(row(o));
        }
        int from = Math.max(0, (Math.max(1, i(q, "page")) - 1) * 10);
        r.put("historys", new JSONArray(found.subList(Math.min(from, found.size()), Math.min(from + 10, found.size()))));
    }

    private JSONArray activeOrders(JSONObject u, int corp) throws Exception {
        JSONArray out = new JSONArray();
        long now = System.currentTimeMillis();
        List<JSONObject> all = list(orders());
        for (int k = all.size() - 1; u != null && k >= 0; k--) {
            JSONObject o = all.get(k), row = row(all.get(k));
            if (o.getInt("user_id") == u.getInt("user_id") && store(o.getString("restaurant_id")).getInt("rescorporation_id") == corp
                    && row.getInt("status") != 3 && now - local(o.getString("ready_time")) < 86400000L) out.put(row);
        }
        return out;
    }

    /**
     * An order as the tracking and history rows read it. The kitchen is a clock: the order is
     * accepted (in prep) a minute after it was placed, ready (status 1) at ready_time and picked up
     * (status 3) half an hour later; a declined order (accept 2) keeps its reason.
     */
    private JSONObject row(JSONObject o) throws Exception {
        long now = System.currentTimeMillis(), ready = local(o.getString("ready_time"));
        if (o.getInt("accept") != 2) o.put("accept", now - local(o.getString("order_date")) >= 60000 ? 1 : 0);
        o.put("status", o.getInt("accept") == 2 || now < ready ? 0 : now < ready + 1800000 ? 1 : 3).put("est_time", local(ready, "hh:mm a"));
        JSONObject st = store(o.getString("restaurant_id")), row = new JSONObject(o.toString());
        row.remove("items");
        return row.put("restaurant_name", st.getString("name")).put("address", st.getString("address"))
                .put("rescorporation_name", find(state.getJSONArray("corporations"), "rescorporation_id", st.getInt("rescorporation_id")).getString("name"))
                .put("postmates_cust_id", st.getString("postmates_cust_id")).put("postmates_api_key", st.getString("postmates_api_key"));
    }

    private void orderStatus(JSONObject r, JSONObject o) throws Exception {
        JSONObject row = row(o);
        long left = local(o.getString("ready_time")) - System.currentTimeMillis();
        r.put("status", row.getInt("status")).put("accept", row.getInt("accept")).put("reason", row.getString("reason"))
                .put("estimate_ready", (int) Math.max(0, Math.ceil(left / 60000.0)));
    }

    private void arrived(JSONObject r, JSONObject o) throws JSONException {
        if (o == null || o.getInt("curbside") != 1) r.put("success", 0);
        else if (o.isNull("curbside_arrived")) o.put("curbside_arrived", local(System.currentTimeMillis(), TIME));
    }

    // A tip on a tippable check; a delivery's only once the delivery service reports it delivered.
    private void tip(JSONObject r, JSONObject o, Map<String, String> q) throws JSONException {
        double tip = Double.parseDouble(q.get("tip_amount"));
        String delivery = o.getString("thirdparty_delivery_id");
        if (o.getInt("tip_adjustable") != 1 || tip <= 0
                || (!delivery.isEmpty() && !server.deliveryStatus(find(state.getJSONArray("deliveries"), "id", delivery)).equals("delivered"))) {
            r.put("success", 0);
            return;
        }
        String total = q.containsKey("total_amount") ? q.get("total_amount") : String.format(Locale.US, "%.2f", Double.parseDouble(o.getString("total_price")) + tip);
        o.put("tips", String.format(Locale.US, "%.2f", tip)).put("total_price", total).put("tip_adjustable", 0);
    }

    private void addSearchHistory(Map<String, String> q) throws JSONException {
        JSONObject h = new JSONObject().put("time", local(System.currentTimeMillis(), TIME));
        for (String k : new String[] {"search_terms", "search_select_name", "search_select_address", "latitude", "longitude"}) h.put(k, s(q, k));
        state.getJSONArray("search_history").put(h);
    }

    // get_res_menu: the whole menu; menu: what the store offers now (foods with "offered": 0 left out).
    private void menu(JSONObject r, String tag, JSONObject st) throws JSONException {
        r.put("menu", new JSONArray());
        JSONArray menu = new JSONArray(menuOf(st).toString());
        if (tag.equals("menu"))
            for (JSONObject group : list(menu))
                for (JSONObject holder : group.has("foods") ? List.of(group) : list(group.getJSONArray("categories"))) {
                    JSONArray foods = holder.getJSONArray("foods");
                    for (int k = foods.length() - 1; k >= 0; k--) if (foods.getJSONObject(k).optInt("offered", 1) == 0) foods.remove(k);
                }
        r.put("menu", menu);
    }

    // The user's promos for this store (restaurant_id 0: every store of the promo's corporation) with uses left and not expired.
    private void promos(JSONObject r, JSONObject u, JSONObject st) throws Exception {
        JSONArray out = new JSONArray();
        r.put("promos", out);
        for (JSONObject p : list(u.getJSONArray("promos")))
            if ((p.getInt("restaurant_id") == st.getInt("restaurant_id") || (p.getInt("restaurant_id") == 0 && p.getInt("rescorporation_id") == st.getInt("rescorporation_id")))
                    && p.getInt("count") > 0 && (p.isNull("expire") || local(p.getString("expire")) > System.currentTimeMillis())) out.put(p);
    }

    private void acceptOrders(JSONObject r, JSONObject st, Map<String, String> q) throws Exception {
        boolean open = open(st, System.currentTimeMillis());
        double m = metres(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), st.getDouble("lat"), st.getDouble("lng"));
        int takeAway = st.getInt("pickup") + st.getInt("curbside") + st.getInt("contactless_order_toggle");
        r.put("status", new JSONObject().put("pickup", open && takeAway > 0 ? 1 : 0).put("delivery", open && st.getInt("delivery") > 0 ? 1 : 0));
        JSONObject distance = new JSONObject().put("distance", (int) m).put("time", (int) Math.ceil(m / 1609.344 / 25 * 60));
        for (String k : new String[] {"distance_toggle", "distance_type_toggle", "req_time", "req_distance"}) distance.put(k, st.getInt(k));
        r.put("distance", distance).put("payments", st.getJSONObject("payments"));
    }

    /** Open at that time by the store's hours, or by its holiday hours on a holiday that lists the weekday. */
    static boolean open(JSONObject st, long time) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String day = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).toLowerCase(Locale.US);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        for (JSONObject h : list(st.getJSONArray("holiday_hours"))) {
            String[] range = h.getString("date").split(" ~ ");
            if (time >= date.parse(range[0]).getTime() && time < date.parse(range[1]).getTime() + 86400000L) {
                int in = inHours(h.getJSONArray("hours"), day, minute);
                if (in >= 0) return in == 1;
            }
        }
        return inHours(st.getJSONArray("hours"), day, minute) == 1;
    }

    /** 1 inside a window of that weekday, 0 outside, -1 when no entry lists the weekday. */
    private static int inHours(JSONArray hours, String day, int minute) throws JSONException {
        int in = -1;
        for (JSONObject h : list(hours)) {
            if (h.optInt(day) != 1) continue;
            int start = h.getInt("operation_start"), end = h.getInt("operation_end");
            in = Math.max(in, minute >= start && (start > end || minute < end) ? 1 : 0);
        }
        return in;
    }

    // In delivery range when the point lies within one of the store's delivery zones (nearest first).
    private void validateLocation(JSONObject r, JSONObject st, Map<String, String> q) throws JSONException {
        double miles = metres(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")), st.getDouble("lat"), st.getDouble("lng")) / 1609.344;
        for (JSONObject zone : list(st.getJSONArray("delivery_zones")))
            if (st.getInt("delivery") > 0 && miles <= zone.getDouble("miles")) {
                r.put("min_amount", zone.getString("min_amount")).put("delivery_fee", zone.getString("delivery_fee"));
                return;
            }
        r.put("success", 0);
    }

    /**
     * Stores the posted order (its items as sent) after checking the card, the rewards redeemed
     * ("re_<customer_profile_reward_id>" coupons, "re_points" coupons bought with points,
     * "fo_<food_id>a_<attribute_id>" items bought with points), the promo and, for the delivery
     * service, the quote. The points balance becomes balance - spent + reward_point_gained.
     */
    private void checkout(JSONObject r, String body) throws Exception {
        r.put("delivery_error", "");
        JSONObject o = new JSONObject(body), u = user(o.optString("user_id")), st = store(o.optString("restaurant_id"));
        String corp = st.getString("rescorporation_id"), cardId = o.optString("card_id");
        JSONArray coupons = new JSONArray(u.getJSONArray("coupons").toString());
        int spent = 0;
        boolean valid = o.getJSONArray("items").length() > 0 && (cardId.isEmpty() || find(u.getJSONArray("cards"), "card_id", cardId) != null);
        JSONObject redeemed = o.has("redeemed") ? o.getJSONObject("redeemed") : new JSONObject();
        for (String k : keys(redeemed)) {
            int n = redeemed.getJSONObject(k).optInt("quantity"), points = itemPoints(st, redeemed.getJSONObject(k));
            JSONObject coupon = find(coupons, "customer_profile_reward_id", k.substring(3));
            if (k.equals("re_points")) spent += st.getInt("redeem_limit") * n;
            else if (k.startsWith("fo_") && points > 0) spent += points * n;
            else if (k.startsWith("re_") && coupon != null && coupon.getString("rescorporation_id").equals(corp) && coupon.getInt("quantity") >= n)
                coupon.put("quantity", coupon.getInt("quantity") - n);
            else valid = false;
        }
        int balance = u.getJSONObject("points").optInt(corp) - spent;
        JSONObject promo = o.has("promo_id") ? find(u.getJSONArray("promos"), "promo_id", o.getString("promo_id")) : null;
        if (!valid || balance < 0 || (o.has("promo_id") && (promo == null || promo.getInt("count") <= 0))) {
            r.put("success", 0);
            return;
        }
        long now = System.currentTimeMillis();
        int type = o.optInt("order_type", 1), lead = st.getInt(type == 2 ? "lead_time_delivery" : "lead_time_pickup");
        JSONObject delivery = null;
        if (type == 2 && st.getInt("postmates") == 1) {
            delivery = server.createDelivery(o.optString("delivery_quote_id"), st, "http://127.0.0.1:" + server.port());
            if (delivery == null) {
                r.put("success", 0).put("delivery_error", "The delivery quote has expired, please check out again.");
                return;
            }
            lead = delivery.getInt("duration");
        }
        if (promo != null && promo.getInt("count") <= 100) promo.put("count", promo.getInt("count") - 1);
        u.put("coupons", coupons).getJSONObject("points").put(corp, balance + o.optInt("reward_point_gained"));
        if (indexOf(u.getJSONArray("favorites"), st.getString("restaurant_id")) < 0) u.getJSONArray("favorites").put(st.getInt("restaurant_id"));
        long ready = o.has("future_time") ? local(o.getString("future_time")) : now + lead * 60000L;
        String id = String.valueOf(server.nextId());
        o.put("order_id", id).put("user_id", u.getInt("user_id")).put("restaurant_id", st.getInt("restaurant_id"))
                .put("order_contents", "order-" + id).put("confirmation_number", String.format(Locale.US, "LS-%05d", Integer.parseInt(id)))
                .put("check_id", "CHK-" + id).put("total_price", o.optString("price")).put("order_date", local(now, TIME))
                .put("ready_time", local(ready, TIME)).put("accept", 0).put("reason", "").put("order_type", type)
                .put("curbside", o.optInt("curbside")).put("curbside_arrived", JSONObject.NULL)
                .put("thirdparty_delivery_id", delivery == null ? "" : delivery.getString("id"))
                .put("delivery_tracking_url", delivery == null ? "" : delivery.getString("tracking_url"))
                .put("tip_adjustable", st.getInt("accept_online_tips") == 1 && (type == 0 || delivery != null) ? 1 : 0);
        orders().put(o);
        for (String k : new String[] {"confirmation_number", "order_contents", "check_id", "tip_adjustable", "delivery_tracking_url", "thirdparty_delivery_id"})
            r.put(k, o.get(k));
        r.put("order_id", Integer.parseInt(id)).put("points", u.getJSONObject("points").getInt(corp)).put("wait_time", local(ready, "MMM dd hh:mm a"));
    }

    /** Points an item reward costs: the food's redeem_points, or its selection's when attribute_id is given. */
    private int itemPoints(JSONObject st, JSONObject reward) throws JSONException {
        String attribute = reward.optString("attribute_id");
        for (JSONObject group : list(menuOf(st)))
            for (JSONObject food : foods(group)) {
                if (!food.getString("food_id").equals(reward.optString("food_id"))) continue;
                if (attribute.isEmpty() || attribute.equals("null")) return food.getInt("redeem_points");
                for (JSONObject category : list(food.getJSONArray("options")))
                    for (JSONObject s : list(category.getJSONArray("selections")))
                        if (s.getString("selection_id").substring(2).equals(attribute)) return s.getInt("redeem_points");
            }
        return 0;
    }

    // fetch_cards: the card tokenizer's merchant token of the store's (or the given) corporation.
    private void fetchCards(JSONObject r, JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject st = store(q.get("res_id"));
        Object corp = st != null ? st.get("rescorporation_id") : q.get("rescorporation_id");
        JSONObject c = find(state.getJSONArray("corporations"), "rescorporation_id", corp);
        r.put("merchant_token", c == null ? "" : c.getString("merchant_token")).put("cards", u.getJSONArray("cards"))
                .put("default_card", u.getInt("default_card")).put("default_method", u.getInt("default_method"));
    }

    // add_card takes a token the tokenizer issued; the card shows its last four digits.
    private void addCard(JSONObject r, JSONObject u, Map<String, String> q) throws JSONException {
        JSONObject token = find(state.getJSONArray("tokens"), "value", s(q, "token"));
        if (token == null || !s(q, "last_four").equals(token.getString("last_four"))) {
            r.put("success", 0);
            return;
        }
        JSONObject card = new JSONObject().put("card_id", server.nextId()).put("nickname", s(q, "nickname"))
                .put("card_no", "**** " + s(q, "last_four")).put("card_type", s(q, "card_type"))
                .put("cardholder_name", s(q, "cardholder_name")).put("exp_date", s(q, "exp_date")).put("token", s(q, "token"));
        u.getJSONArray("cards").put(card);
        r.put("card", card);
    }

    private void deleteCard(JSONObject r, JSONObject u, String cardId) throws JSONException {
        r.put("success", removeBy(u.getJSONArray("cards"), "card_id", cardId));
        if (String.valueOf(u.getInt("default_card")).equals(cardId)) u.put("default_card", 0);
    }

    private void addLocation(JSONObject r, JSONObject u, Map<String, String> q) throws JSONException {
        if (s(q, "address").trim().isEmpty()) {
            r.put("success", 0);
            return;
        }
        JSONObject location = new JSONObject().put("user_address_id", server.nextId());
        for (String k : new String[] {"address_name", "address", "suite", "city", "state", "zip"}) location.put(k, s(q, k).trim());
        if (location.getString("address_name").isEmpty()) location.put("address_name", location.getString("address"));
        u.getJSONArray("locations").put(location);
        r.put("location", location);
    }

    private void deleteLocation(JSONObject r, JSONObject u, String id) throws JSONException {
        r.put("success", removeBy(u.getJSONArray("locations"), "user_address_id", id));
        if (String.valueOf(u.getInt("default_location")).equals(id)) u.put("default_location", 0);
    }

    /** Sets a default to 0 (none / the account's address) or to an id the user holds; the reply's "default" is the value now set. */
    private void setDefault(JSONObject r, JSONObject u, String field, String items, String key, String id) throws JSONException {
        if (Integer.parseInt(id) == 0 || find(u.getJSONArray(items), key, id) != null) u.put(field, Integer.parseInt(id));
        else r.put("success", 0);
        r.put("default", u.getInt(field));
    }

    // The default delivery address (a saved location, or the account's address when the default is 0) and the count of saved ones.
    private void defaultAddress(JSONObject r, JSONObject u) throws JSONException {
        JSONObject a = find(u.getJSONArray("locations"), "user_address_id", u.getInt("default_location"));
        if (a == null) a = u.getJSONObject("account_address");
        String[][] names = {{"user_street", "address"}, {"user_suite", "suite"}, {"user_city", "city"}, {"user_state", "state"}, {"user_zipcode", "zip"}, {"address_name", "address_name"}};
        JSONObject out = new JSONObject();
        for (String[] n : names) out.put(n[0], a.getString(n[1]));
        r.put("default_address", out).put("count", u.getJSONArray("locations").length());
    }

    /**
     * fetch_rewards&user_id=&restaurant_id= -> what CouponActivity shows for the store:
     *   "points": int, the user's balance in the store's corporation (CouponListAdapter's inredeem_points);
     *   "coupons": [{customer_profile_reward_id, free_item:int (0 cash, 1 free item), quantity:int, reward_amount:"5.00"}]
     *     (CouponListAdapter rows; redeemed as "re_<customer_profile_reward_id>"). Stores with redeem_type 1 ($) or 2
     *     (free item) add the coupons the balance buys, id "points": quantity = points / redeem_limit, worth redeem_amount;
     *   "item_rewards": [{food_id:"1001", food_name, points:int, attribute_id:"42", attribute_name}] (attribute only for an
     *     option's reward), the store's menu items with redeem_points, cheapest first, for redeem_type 3 stores, else [];
     *     redeemed as "fo_<food_id>a_<attribute_id or empty>" (RewardsHelper.getKeyOfReward).
     */
    private void rewards(JSONObject r, JSONObject u, JSONObject st) throws JSONException {
        String corp = st.getString("rescorporation_id");
        int points = u.getJSONObject("points").optInt(corp), type = st.getInt("redeem_type"), limit = st.getInt("redeem_limit");
        JSONArray coupons = new JSONArray(), items = new JSONArray();
        for (JSONObject c : list(u.getJSONArray("coupons"))) if (c.getString("rescorporation_id").equals(corp) && c.getInt("quantity") > 0) coupons.put(c);
        if ((type == 1 || type == 2) && limit > 0 && points >= limit)
            coupons.put(new JSONObject().put("customer_profile_reward_id", "points").put("free_item", type == 2 ? 1 : 0)
                    .put("quantity", points / limit).put("reward_amount", type == 1 ? st.getInt("redeem_amount") + ".00" : "0.00"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject group : type == 3 ? list(menuOf(st)) : new ArrayList<JSONObject>())
            for (JSONObject food : foods(group)) {
                for (JSONObject category : list(food.getJSONArray("options")))
                    for (JSONObject s : list(category.getJSONArray("selections")))
                        if (s.getInt("redeem_points") > 0) list.add(new JSONObject().put("food_id", food.getString("food_id")).put("food_name", food.getString("food_name"))
                                .put("attribute_id", s.getString("selection_id").substring(2)).put("attribute_name", s.getString("selection_name")).put("points", s.getInt("redeem_points")));
                if (food.getInt("redeem_points") > 0)
                    list.add(new JSONObject().put("food_id", food.getString("food_id")).put("food_name", food.getString("food_name")).put("points", food.getInt("redeem_points")));
            }
        list.sort(Comparator.comparingInt(o -> o.optInt("points")));
        for (JSONObject o : list) items.put(o);
        r.put("points", points).put("coupons", coupons).put("item_rewards", items);
    }

    private void setNonEmpty(JSONObject r, JSONObject u, String field, String value) throws JSONException {
        if (value.trim().isEmpty()) r.put("success", 0);
        else u.put(field, value.trim());
    }

    // Lookups and parameters.

    private JSONArray stores() throws JSONException {
        return state.getJSONArray("stores");
    }

    private JSONArray orders() throws JSONException {
        return state.getJSONArray("orders");
    }

    private JSONObject user(String id) throws JSONException {
        return find(state.getJSONArray("users"), "user_id", id);
    }

    private JSONObject store(String id) throws JSONException {
        return find(stores(), "restaurant_id", id);
    }

    /** The user's order with that field, or an exception (success 0). */
    private JSONObject order(JSONObject u, String key, String value) throws Exception {
        JSONObject o = find(orders(), key, value);
        if (o.getInt("user_id") != u.getInt("user_id")) throw new IllegalArgumentException("not the user's order");
        return o;
    }

    private JSONArray menuOf(JSONObject st) throws JSONException {
        return state.getJSONObject("menus").getJSONArray(st.getString("menu"));
    }

    /** A store as the app reads it (StoreSelectActivity, HomeFragment, FavoriteDetailActivity), without its menu. */
    private static JSONObject storeOut(JSONObject st) throws JSONException {
        JSONObject out = new JSONObject(st.toString());
        out.remove("menu");
        return out;
    }

    private static int indexOf(JSONArray ids, String id) throws JSONException {
        for (int k = 0; k < ids.length(); k++) if (ids.getString(k).equals(id)) return k;
        return -1;
    }

    private static int remove(JSONArray ids, String id) throws JSONException {
        int k = indexOf(ids, id);
        if (k >= 0) ids.remove(k);
        return k >= 0 ? 1 : 0;
    }

    private static int removeBy(JSONArray a, String key, String value) throws JSONException {
        for (int k = 0; k < a.length(); k++)
            if (a.getJSONObject(k).getString(key).equals(value)) {
                a.remove(k);
                return 1;
            }
        return 0;
    }

    private static String s(Map<String, String> q, String key) {
        return q.getOrDefault(key, "");
    }

    private static int i(Map<String, String> q, String key) {
        try {
            return (int) Double.parseDouble(q.get(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}

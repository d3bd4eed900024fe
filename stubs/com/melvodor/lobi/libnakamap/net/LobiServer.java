// Stand-in for the Lobi API server that CoreAPI and APISync talk to: keeps users, contacts, groups
// and ads in memory and computes each answer from the request's parameters. Tests and the start
// harness seed it with addUser, addContacts, addGroup, join, addAd and login.
package com.melvodor.lobi.libnakamap.net;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.libnakamap.value.RecommendAdValue;
import com.melvodor.lobi.libnakamap.value.UserContactValue;
import com.melvodor.lobi.libnakamap.value.UserValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LobiServer {

    /** An answer other than 200: status and message. */
    public static final class Error extends Exception {
        public final int status;

        Error(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Groups per page of the group lists. */
    public static final int PAGE = 10;

    private static final class User {
        String uid, name, description, token;
        final Set<String> contacts = new LinkedHashSet<String>();
    }

    private static final class Group {
        String uid, name, leader;
        long lastChatAt;
        /** Member uid -> the level at which the member shows the group: "0" self, "1" contacts, "2" all. */
        final Map<String, String> levels = new LinkedHashMap<String, String>();
    }

    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    private static final List<JSONObject> ads = new ArrayList<JSONObject>();
    private static final List<String> requests = new ArrayList<String>();

    private LobiServer() {
    }

    // Seeding

    public static synchronized void addUser(String uid, String name, String description) {
        User user = new User();
        user.uid = uid;
        user.name = name;
        user.description = description;
        users.put(uid, user);
    }

    /** uid adds each of contacts to its contact list. */
    public static synchronized void addContacts(String uid, String... contacts) {
        for (String contact : contacts) {
            users.get(uid).contacts.add(contact);
        }
    }

    /** A group led by leader, who shows it at level; its last chat is now. */
    public static synchronized void addGroup(String gid, String name, String leader, String level) {
        Group group = new Group();
        group.uid = gid;
        group.name = name;
        group.leader = leader;
        group.lastChatAt = System.currentTimeMillis();
        groups.put(gid, group);
        join(gid, leader, level);
    }

    public static synchronized void join(String gid, String uid, String level) {
        groups.get(gid).levels.put(uid, level);
    }

    public static synchronized void addAd(String id, String name, boolean isNew) {
        try {
            JSONObject ad = new JSONObject().put("ad_id", id).put("name", name).put("is_new", isNew ? "1" : "0")
                    .put("icon", "https://img.lobi.example/ad/" + id + ".png").put("link_url", "https://adhost.example/ad/" + id);
            ads.add(ad);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs uid in: a new token; the user with it, as the account datastore keeps the current user. */
    public static synchronized UserValue login(String uid) {
        User user = users.get(uid);
        user.token = UUID.randomUUID().toString();
        return new UserValue(user.uid, user.name, user.description, icon(user.uid), user.token);
    }

    /** The requests answered so far, "METHOD path key=value ..." (tokens left out). */
    public static synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    // The API

    static synchronized APIRes.GetUsersSearch getUsersSearch(Map<String, String> params) throws Error {
        User me = auth("GET /1/users/search", params);
        String q = required(params, "q").toLowerCase(Locale.ROOT);
        List<UserValue> found = new ArrayList<UserValue>();
        for (User user : users.values()) {
            if (q.length() > 0 && user != me && user.name.toLowerCase(Locale.ROOT).contains(q)) {
                found.add(new UserValue(user.uid, user.name, user.description, icon(user.uid), null));
            }
        }
        return new APIRes.GetUsersSearch(found);
    }

    static synchronized APIRes.GetMeContacts getMeContacts(Map<String, String> params) throws Error {
        User me = auth("GET /1/me/contacts", params);
        List<UserContactValue> contacts = new ArrayList<UserContactValue>();
        for (String uid : me.contacts) {
            contacts.add(new UserContactValue(uid, users.get(uid).name, icon(uid)));
        }
        return new APIRes.GetMeContacts(contacts);
    }

    /** "user" is a comma-separated uid list; success when every one of them was a contact. */
    static synchronized APIRes.PostMeContactsRemove postMeContactsRemove(Map<String, String> params) throws Error {
        User me = auth("POST /1/me/contacts/remove", params);
        boolean success = true;
        for (String uid : required(params, "user").split(",")) {
            success &= me.contacts.remove(uid);
        }
        return new APIRes.PostMeContactsRemove(success);
    }

    /** The groups the user "uid" shows to the requester: level 2, level 1 to its contacts, all to itself. */
    static synchronized APIRes.GetUserVisibleGroups getUserVisibleGroups(Map<String, String> params) throws Error {
        User me = auth("GET /1/user/visible_groups", params);
        User owner = users.get(required(params, "uid"));
        if (owner == null) {
            throw new Error(404, "no such user");
        }
        List<Pair<GroupDetailValue, String>> shown = new ArrayList<Pair<GroupDetailValue, String>>();
        for (Group group : groups.values()) {
            String level = group.levels.get(owner.uid);
            if (level != null && (owner == me || "2".equals(level) || "1".equals(level) && owner.contacts.contains(me.uid))) {
                shown.add(new Pair<GroupDetailValue, String>(detail(group, me), level));
            }
        }
        String[] cursor = new String[] {params.get("cursor")};
        return new APIRes.GetUserVisibleGroups(page(shown, cursor), cursor[0]);
    }

    /** The requester's own groups with the level it shows each at. */
    static synchronized APIRes.GetMeProfileVisibleGroups getMeProfileVisibleGroups(Map<String, String> params) throws Error {
        User me = auth("GET /1/me/profile/visible_groups", params);
        List<Pair<GroupDetailValue, String>> mine = new ArrayList<Pair<GroupDetailValue, String>>();
        for (Group group : groups.values()) {
            if (group.levels.containsKey(me.uid)) {
                mine.add(new Pair<GroupDetailValue, String>(detail(group, me), group.levels.get(me.uid)));
            }
        }
        String[] cursor = new String[] {params.get("cursor")};
        return new APIRes.GetMeProfileVisibleGroups(page(mine, cursor), cursor[0]);
    }

    static synchronized APIRes.GetGroup getGroup(Map<String, String> params) throws Error {
        User me = auth("GET /1/group", params);
        Group group = groups.get(required(params, "uid"));
        if (group == null) {
            throw new Error(404, "no such group");
        }
        GroupDetailValue d = detail(group, me);
        return new APIRes.GetGroup(new GroupValue(d.getUid(), d.getName(), d.getIcon(), d.getTotalUsers(), d.getLastChatAt(),
                d.getType(), d.getStreamHost()));
    }

    /** Sets the level ("0", "1" or "2") at which the requester shows the group "uid". */
    static synchronized APIRes.PostGroupVisibility postGroupVisibility(Map<String, String> params) throws Error {
        User me = auth("POST /1/group/visibility", params);
        Group group = groups.get(required(params, "uid"));
        String level = required(params, "level");
        if (group == null || !group.levels.containsKey(me.uid)) {
            throw new Error(404, "not a member of this group");
        }
        if (!level.matches("[012]")) {
            throw new Error(400, "bad level");
        }
        group.levels.put(me.uid, level);
        return new APIRes.PostGroupVisibility();
    }

    /** The ads; with inline=1 also the inline settings (enabled while there are ads, every 10 posts). */
    static synchronized APIRes.GetAdRecommends getAdRecommends(Map<String, String> params) throws Error {
        auth("GET /1/ad/recommends", params);
        try {
            JSONObject json = new JSONObject().put("ads", new JSONArray(ads))
                    .put("admenu", new JSONObject().put("enabled", ads.isEmpty() ? "0" : "1"));
            if ("1".equals(params.get("inline"))) {
                json.put("inline", new JSONObject().put("enabled", ads.isEmpty() ? "0" : "1").put("interval", "10"));
            }
            return new APIRes.GetAdRecommends(new RecommendAdValue(json));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static User auth(String request, Map<String, String> params) throws Error {
        StringBuilder line = new StringBuilder(request);
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            if (!param.getKey().equals("token")) {
                line.append(' ').append(param.getKey()).append('=').append(param.getValue());
            }
        }
        requests.add(line.toString());
        for (User user : users.values()) {
            if (user.token != null && user.token.equals(params.get("token"))) {
                return user;
            }
        }
        throw new Error(401, "invalid token");
    }

    private static String required(Map<String, String> params, String key) throws Error {
        if (params.get(key) == null) {
            throw new Error(400, key + " is missing");
        }
        return params.get(key);
    }

    /** The page at cursor[0] (none or "" = the first); cursor[0] becomes the next page's, "0" after the last. */
    private static <T> List<T> page(List<T> all, String[] cursor) {
        int start = cursor[0] == null || cursor[0].length() == 0 ? 0 : Integer.parseInt(cursor[0]);
        int end = Math.min(all.size(), start + PAGE);
        cursor[0] = end < all.size() ? Integer.toString(end) : "0";
        return new ArrayList<T>(all.subList(Math.min(start, end), end));
    }

    private static GroupDetailValue detail(Group group, User me) {
        String type = group.leader.equals(me.uid) ? "mine" : group.levels.containsKey(me.uid) ? "joined" : "not_joined";
        return new GroupDetailValue(group.uid, group.name, "https://img.lobi.example/group/" + group.uid + ".png",
                group.levels.size(), group.lastChatAt, type, "stream.lobi.example");
    }

    private static String icon(String uid) {
        return "https://img.lobi.example/user/" + uid + ".png";
    }
}

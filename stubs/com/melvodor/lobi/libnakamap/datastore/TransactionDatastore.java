// Stand-in for the Lobi SDK's transaction datastore (the local cache of API data): each user's
// contacts and group details, and the recommended-ad value (kept serialized), in memory for the life
// of the process.
package com.melvodor.lobi.libnakamap.datastore;

import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.RecommendAdValue;
import com.melvodor.lobi.libnakamap.value.UserContactValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TransactionDatastore {

    /** Owner uid -> contact uid -> contact. */
    private static final Map<String, Map<String, UserContactValue>> sContacts = new HashMap<String, Map<String, UserContactValue>>();
    /** Owner uid -> group uid -> detail. */
    private static final Map<String, Map<String, GroupDetailValue>> sGroupDetails = new HashMap<String, Map<String, GroupDetailValue>>();
    private static byte[] sChatAdValue;

    private TransactionDatastore() {
    }

    /** The contacts stored for uid in the given order (empty when none). */
    public static synchronized List<UserContactValue> getUserContacts(String uid, TransactionDDL.UserContact.Order order) {
        List<UserContactValue> contacts = new ArrayList<UserContactValue>(rows(sContacts, uid).values());
        contacts.sort(order.comparator());
        return contacts;
    }

    /** Stores each contact for uid, replacing a stored row of the same contact. */
    public static synchronized void setUserContacts(List<UserContactValue> contacts, String uid) {
        for (UserContactValue contact : contacts) {
            rows(sContacts, uid).put(contact.getUid(), contact);
        }
    }

    static synchronized void deleteUserContact(String myUid, String uid) {
        rows(sContacts, myUid).remove(uid);
    }

    public static synchronized void setGroupDetail(GroupDetailValue detail, String uid) {
        rows(sGroupDetails, uid).put(detail.getUid(), detail);
    }

    public static synchronized void setChatAdValue(RecommendAdValue value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sChatAdValue = bytes.toByteArray();
    }

    /** The stored value, read back, or null. */
    public static synchronized RecommendAdValue getChatAdValue() {
        if (sChatAdValue == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(sChatAdValue))) {
            return (RecommendAdValue) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void deleteChatAdValue() {
        sChatAdValue = null;
    }

    private static <T> Map<String, T> rows(Map<String, Map<String, T>> table, String uid) {
        Map<String, T> rows = table.get(uid);
        if (rows == null) {
            rows = new LinkedHashMap<String, T>();
            table.put(uid, rows);
        }
        return rows;
    }
}

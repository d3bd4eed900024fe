// Stand-in for the Lobi SDK's API answers: one class per call, with the fields the screens read.
package com.melvodor.lobi.libnakamap.net;

import com.melvodor.lobi.libnakamap.collection.Pair;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.libnakamap.value.RecommendAdValue;
import com.melvodor.lobi.libnakamap.value.UserContactValue;
import com.melvodor.lobi.libnakamap.value.UserValue;

import java.util.List;

public final class APIRes {

    private APIRes() {
    }

    public static final class GetUsersSearch {
        public final List<UserValue> users;

        GetUsersSearch(List<UserValue> users) {
            this.users = users;
        }
    }

    public static final class GetMeContacts {
        public final List<UserContactValue> contacts;

        GetMeContacts(List<UserContactValue> contacts) {
            this.contacts = contacts;
        }
    }

    public static final class PostMeContactsRemove {
        public final boolean success;

        PostMeContactsRemove(boolean success) {
            this.success = success;
        }
    }

    /** nextCursor is "0" after the last page. */
    public static final class GetUserVisibleGroups {
        public final List<Pair<GroupDetailValue, String>> groupDetails;
        public final String nextCursor;

        GetUserVisibleGroups(List<Pair<GroupDetailValue, String>> groupDetails, String nextCursor) {
            this.groupDetails = groupDetails;
            this.nextCursor = nextCursor;
        }
    }

    /** nextCursor is "0" after the last page. */
    public static final class GetMeProfileVisibleGroups {
        public final List<Pair<GroupDetailValue, String>> groupDetails;
        public final String nextCursor;

        GetMeProfileVisibleGroups(List<Pair<GroupDetailValue, String>> groupDetails, String nextCursor) {
            this.groupDetails = groupDetails;
            this.nextCursor = nextCursor;
        }
    }

    public static final class GetGroup {
        public final GroupValue group;

        GetGroup(GroupValue group) {
            this.group = group;
        }
    }

    public static final class PostGroupVisibility {
    }

    public static final class GetAdRecommends {
        public final RecommendAdValue recommendAdValue;

        GetAdRecommends(RecommendAdValue recommendAdValue) {
            this.recommendAdValue = recommendAdValue;
        }
    }
}

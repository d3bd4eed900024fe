// Stand-in for the Lobi SDK's group value conversions.
package com.melvodor.lobi.libnakamap.utils;

import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;

public final class GroupValueUtils {

    private GroupValueUtils() {
    }

    /** The group as a list shows it; null for null. */
    public static GroupDetailValue convertToGroupDetailValue(GroupValue group) {
        return group == null ? null : new GroupDetailValue(group.getUid(), group.getName(), group.getIcon(),
                group.getTotalUsers(), group.getLastChatAt(), group.getType(), group.getStreamHost());
    }
}

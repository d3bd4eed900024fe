// Stand-in for the Lobi SDK's transaction-datastore schema: the orders its queries can take.
package com.melvodor.lobi.libnakamap.datastore;

import com.melvodor.lobi.libnakamap.value.UserContactValue;

import java.util.Comparator;

public final class TransactionDDL {

    private TransactionDDL() {
    }

    public static final class UserContact {

        private UserContact() {
        }

        /** A sort order of the contact rows; shared, so callers set case and direction before each query. */
        public enum Order {
            NAME;

            private boolean mCaseInsensitive;
            private boolean mDesc;

            public void setCaseInsensitive(boolean caseInsensitive) {
                mCaseInsensitive = caseInsensitive;
            }

            public void setDesc(boolean desc) {
                mDesc = desc;
            }

            Comparator<UserContactValue> comparator() {
                Comparator<UserContactValue> byName = Comparator.comparing(UserContactValue::getName,
                        mCaseInsensitive ? String.CASE_INSENSITIVE_ORDER : Comparator.<String>naturalOrder());
                return mDesc ? byName.reversed() : byName;
            }
        }
    }
}

/*
 * Pairs an id with an expiry time. A positive expiry marks the entry as received, and the
 * no-argument form creates id 0, not received.
 */
package system.install.ui;

import ext.util.ExInt;
import ext.util.ExLong;

public class InstallDataInfo {
	public ExInt infoId;
	public ExLong expiry;

	public InstallDataInfo() {
		this(0, 0L);
	}

	public InstallDataInfo(int id) {
		this(id, 0L);
	}

	public InstallDataInfo(int id, long expiry) {
		this.infoId = new ExInt(id);
		this.expiry = new ExLong(expiry);
	}

	public final boolean isReceived() {
		return this.expiry.getLongValue() > 0L;
	}
}

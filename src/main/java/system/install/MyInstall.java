/*
 * Creates the single install manager lazily as a MyInstall and returns the shared instance cast to
 * that type.
 */
package system.install;

import system.install.ui.InstallManager;

public class MyInstall extends InstallManager {
	private MyInstall() {
	}

	public static MyInstall getInstance() {
		if (InstallManager.instance == null)
			InstallManager.instance = new MyInstall();
		return (MyInstall) InstallManager.instance;
	}
}

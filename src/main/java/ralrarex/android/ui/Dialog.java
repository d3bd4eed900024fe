package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ralrarex.android.util.Language;

/**
 * A native message box. show() blocks the calling (game) thread until the player answers and
 * returns the button: 4 yes or OK, 8 no, 2 cancel. Types: 0 information, 1 message, 2 error
 * (OK only), 3 yes/no, 4 yes/no/cancel.
 */
public class Dialog {

	public static final int BUTTON_CANCEL = 2;
	public static final int BUTTON_YES = 4;
	public static final int BUTTON_NO = 8;

	private static int openCount;

	private final int type;
	private final String title;
	private String message = "";
	private int answer;

	public Dialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	/** Whether a message box is open now. */
	public static boolean isOpen() {
		return openCount > 0;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int show() {
		synchronized (this) {
			answer = 0;
		}
		IApplication.getInstance().getHandler().post(new Runnable() {
			public void run() {
				open();
			}
		});
		synchronized (this) {
			while (answer == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
					return BUTTON_CANCEL;
				}
			}
			return answer;
		}
	}

	private void open() {
		AlertDialog.Builder builder = new AlertDialog.Builder(IApplication.getInstance());
		builder.setTitle(Language.translate(title));
		builder.setMessage(Language.translate(message));
		if (type < 3) {
			builder.setPositiveButton(android.R.string.ok, answering(BUTTON_YES));
		} else {
			builder.setPositiveButton(android.R.string.yes, answering(BUTTON_YES));
			builder.setNegativeButton(android.R.string.no, answering(BUTTON_NO));
		}
		if (type == 4) {
			builder.setNeutralButton(android.R.string.cancel, answering(BUTTON_CANCEL));
		}
		// Backing out is the cancel button where there is one, else the last choice.
		final int back = (type == 4) ? BUTTON_CANCEL : (type == 3) ? BUTTON_NO : BUTTON_YES;
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				answer(back);
			}
		});
		openCount++;
		builder.show();
	}

	private DialogInterface.OnClickListener answering(final int button) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				answer(button);
			}
		};
	}

	private synchronized void answer(int button) {
		openCount--;
		answer = button;
		notifyAll();
	}
}

package ralrarex.android.form;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.FastVector;
import ralrarex.common.cfg.Config;

/**
 * The stack of forms, the top one running. A form joining the stack is initialized and updated
 * once; while on top its isActive() runs each frame; every visible form is drawn, bottom first;
 * a form that leaves runs isFinished() and release(). A form covered by another is suspended,
 * and resumed, with its soft-key titles back, when uncovered. No lock is held while a form runs,
 * since a form may wait for the UI thread, which may ask the manager for its forms meanwhile. A form's mode is 1 while entering, 2 on top, 3 covered, 0 gone.
 */
public class FormManager {

	private static FormManager current;

	protected FastVector<FormBase> forms = new FastVector<FormBase>();

	private int frame;
	private boolean paused;

	protected FormManager() {
		current = this;
	}

	/** Whether a form is on the stack of the running manager. */
	public static boolean contains(FormBase form) {
		return current != null && current.forms.contains(form);
	}

	/** Starts the stack with its first form. */
	public void start(FormBase form) {
		onStart();
		openForm(form);
	}

	/** Paces and prepares a frame; returns its number. */
	public int beginFrame() {
		onUpdate();
		Canvas.getInstance().latchKeys();
		return ++frame;
	}

	/**
	 * Runs the service's per-frame check, then the top form for one frame; nothing once the forms
	 * were cleared while the frame was paced (the activity ending from another thread).
	 */
	public void step() {
		RalrarexBase service = RalrarexBase.getInstance();
		FormBase top = getCurrentForm();
		if (service != null && top != null) {
			service.checkCheat();
		}
		if (top != null && !paused) {
			top.isActive();
		}
	}

	/** Draws and shows the frame. */
	public void endFrame(int frame) {
		Canvas.refresh();
	}

	/** Runs the form below the top one for a frame, so it moves on while covered. */
	public void tickStack() {
		FormBase below = getForm(forms.size() - 2);
		if (below != null) {
			below.isActive();
		}
	}

	/** Drops the keys and touches of this frame. */
	public void blockInput() {
		Canvas.getInstance().clearKeys();
		Canvas.getInstance().clearTouches();
	}

	/** Initializes the forms on the stack again; returns how many succeeded. */
	public int initialize() {
		int count = 0;
		Object[] stack = forms.toArray();
		for (int i = 0; i < stack.length; i++) {
			if (((FormBase) stack[i]).initialize()) {
				count++;
			}
		}
		return count;
	}

	/** Draws and shows a frame now. */
	public void refresh() {
		Canvas.refresh();
	}

	/** Draws the visible forms that have entered, the bottom one first. */
	public void drawForms(Graphics g) {
		Object[] shown = forms.toArray();
		for (int i = 0; i < shown.length; i++) {
			FormBase form = (FormBase) shown[i];
			if (form.mode != 1 && form.isVisible()) {
				form.draw(g);
			}
		}
	}

	public int getFormCount() {
		return forms.size();
	}

	public FormBase getForm(int index) {
		synchronized (forms) {
			return (index >= 0 && index < forms.size()) ? forms.get(index) : null;
		}
	}

	public FormBase getCurrentForm() {
		synchronized (forms) {
			return forms.isEmpty() ? null : forms.lastElement();
		}
	}

	public int indexOf(FormBase form) {
		return forms.indexOf(form);
	}

	/** Puts a form on top of the stack. */
	public boolean openForm(FormBase form) {
		FormBase top = getCurrentForm();
		if (top != null) {
			top.mode = 3;
			top.suspend();
		}
		form.manager = this;
		form.layer = forms.size();
		form.mode = 1;
		forms.add(form);
		form.initialize();
		form.update();
		if (form.mode == 1) {
			form.mode = 2;
		}
		// Entering, the form may have closed every form (a launch it cannot serve).
		if (getCurrentForm() != null) {
			onFormChanged();
		}
		return true;
	}

	/** Replaces the top form. */
	public boolean changeForm(FormBase form) {
		FormBase top = getCurrentForm();
		if (top != null) {
			detach(top);
		}
		return openForm(form);
	}

	/** Closes the top form. */
	public boolean back() {
		FormBase top = getCurrentForm();
		return top != null && remove(top);
	}

	/**
	 * Opens a form over another, or in its place. A form under others gets the new form right above
	 * it, below those, so the forms a form switches to one after another show in that order.
	 */
	public boolean switchForm(FormBase from, FormBase to, boolean replace) {
		if (replace && forms.contains(from)) {
			detach(from);
		}
		int at = replace ? 0 : forms.indexOf(from) + 1;
		if (at == 0 || at == forms.size()) {
			return openForm(to);
		}
		FormBase top = getCurrentForm();
		to.manager = this;
		to.mode = 1;
		forms.insertElementAt(to, at);
		to.initialize();
		to.update();
		if (to.mode == 1) {
			to.mode = 3;
			to.suspend();
		}
		Canvas.getInstance().setTitles(top.title, top.subtitle);
		return true;
	}

	public boolean remove(FormBase form) {
		if (!forms.contains(form)) {
			return false;
		}
		boolean wasTop = form == getCurrentForm();
		detach(form);
		FormBase top = getCurrentForm();
		if (wasTop && top != null) {
			top.mode = 2;
			Canvas.getInstance().setTitles(top.title, top.subtitle);
			top.resume();
		}
		if (top != null) {
			onFormChanged();
		} else {
			onStop();
		}
		return true;
	}

	/** Closes every form, the top one first. */
	public boolean clearForms() {
		while (!forms.isEmpty()) {
			detach(forms.lastElement());
		}
		onStop();
		return true;
	}

	/**
	 * The form runs isFinished() while still counted (a count of 1 tells it is the last form), and
	 * keeps its manager, so it may still open the form that replaces it (close, then switchTo).
	 */
	private void detach(FormBase form) {
		form.mode = 0;
		form.isFinished();
		forms.remove(form);
		form.release();
	}

	/** Whether forms are running. */
	public boolean isRunning() {
		return !forms.isEmpty();
	}

	/** Whether the screen should hide the system bars. */
	public boolean isImmersive() {
		return Config.fullscreen;
	}

	/** The activity went to the background: the forms stop until it comes back. */
	public void onPause(boolean finishing) {
		paused = true;
		Canvas.getInstance().clearKeys();
	}

	public void onResume() {
		paused = false;
	}

	protected void onFormChanged() {
	}

	/** Runs at the start of each frame. */
	protected void onUpdate() {
	}

	protected void onStart() {
	}

	protected void onStop() {
	}
}

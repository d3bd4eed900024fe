package ralrarex.android.form;

import ralrarex.android.surface.TouchValueAccessor;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

public abstract class FormBase implements TouchValueAccessor {
  
  protected FormManager manager;
  protected String title;
  protected String subtitle;
  protected int priority;
  protected int mode;
  protected int layer;
  
  
  /**
   * Titles start as empty strings, not null.
   */
  public FormBase (int priority) {
    title = "";
    subtitle = "";
    
    this.priority = priority;
  }
  
  
  public abstract void draw (Graphics g);
  
  public abstract boolean update ();


  /**
   * Returns true even when no manager is set and nothing switches.
   */
  public final boolean switchTo (FormBase form) {
    if (manager != null) {
      manager.switchForm(this, form, false);
    }
    return true;
  }
  
  /** Runs each frame while this form is on top. */
  public boolean isActive () { return true; }
  
  public boolean isVisible () { return true; }
  
  public final void setTitles (String title, String subtitle) {
    // Ignored unless attached; fields stay unchanged then.
    if (isAttached()) {
    this.title = title;
    this.subtitle = subtitle;
    Canvas.getInstance().setTitles(title, subtitle);
    }
  }
  
  /** Runs once when the form leaves the stack. */
  public boolean isFinished () { return true; }

  /** Runs once when the form is attached, before update(). */
  public boolean initialize () { return true; }

  /** Runs when another form covers this one. */
  public boolean suspend () { return true; }

  /** Runs when the form above this one leaves. */
  public boolean resume () { return true; }

  /** Runs after isFinished(), when the form has left the stack. */
  public void release () {
  }
  
  public void onEnter () {
    return;
  }
  
  public final String getTitle () {
    return title;
  }
  
  /**
   * Returns true even without a manager.
   */
  public final boolean close () {
    if (manager != null) {
      manager.remove(this);
    }
    return true;
  }
  
  /**
   * Needs both a manager and membership in FormManager.
   */
  public final boolean isAttached () {
    return manager == null? false: FormManager.contains(this);
  }
  
  public final int getPriority () {
    return priority;
  }

  /**
   * Modes 1, 2 and 3 count as running.
   */
  public final boolean isRunning () {
    return (mode == 3 ||
        mode == 1 ||
        mode == 2);
  }
}

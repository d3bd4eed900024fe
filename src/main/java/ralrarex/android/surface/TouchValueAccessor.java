package ralrarex.android.surface;

/**
 * An int value per option key (the high 16 bits name the option), which touch areas and menus
 * read and write.
 */
public interface TouchValueAccessor {

	int getProperty(int key, int index);

	void setProperty(int key, int value);
}

/*
 * Declares an empty public class in the system package, with no members.
 */
package ralrarex.android.system;

public class ErrorCode
{
}

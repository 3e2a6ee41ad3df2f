/**
 * Base class for a generic message, used as its own key in a hash table
 */
abstract public class Message
{
	public abstract boolean equals(Object obj);

	public abstract int hashCode();

}

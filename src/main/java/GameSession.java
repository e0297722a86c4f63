/**
 * Holds a single static boolean flag that any class may read or set.
 */
public final class GameSession
{
	public static boolean stateFlag;
}

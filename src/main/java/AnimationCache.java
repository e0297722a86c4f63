/*
 * Keeps decoded Sprites in one static table keyed by id, filled and emptied by fixed id groups.
 * Callers load a group block by block (getBlockCount gives the number of blocks, loadBlock fills
 * one), read sprites with getAnimation, and drop the whole group with unloadBlock. The table is
 * shared by all groups, so an id listed in more than one group is held once.
 */
import java.util.Hashtable;

public final class AnimationCache
{
	private static Hashtable cache = new Hashtable();

	/**
	 * Groups are indexed by groupIndex; the second group is empty, and ids may repeat within or
	 * across groups.
	 */
	private static final int[][] groups = {
			{ 131134, 131137, 131138, 131135, 131136, 131140, 131151,
				131153, 131158, 131159, 131152, 131101, 131107 },

			{},

			{ 131256, 131255, 131259, 131199, 131222, 131139, 131141,
				131142, 131228, 131200, 131122, 131169, 131164, 131123,
				131243, 131242, 131245, 131244, 131240, 131246, 131157,
				131211, 131127, 131129, 131128, 131236, 131132, 131178,
				131179, 131238, 131237, 131160, 131182, 131180, 131174,
				131181, 131252, 131251, 131175, 131170, 131253, 131260,
				131176, 131173, 131172, 131177, 131254, 131221, 131220,
				131218, 131219, 131217, 131215, 131216, 131223, 131145,
				131146, 131194, 131133, 131193, 131147, 131225, 131150,
				131195, 131144, 131192, 131143, 131196, 131226, 131227,
				131149, 131148, 131161, 131191, 131168, 131165, 131166,
				131231, 131230, 131234, 131233, 131229, 131232, 131131,
				131126, 131125, 131130, 131208, 131188, 131185, 131187,
				131184, 131189, 131190, 131210, 131207, 131113, 131114,
				131115, 131116, 131117, 131118, 131119, 131120, 131121,
				131247, 131250, 131248, 131249, 131235, 131156, 131209,
				131229, 131086, 131083, 131089, 131091 },

			{ 131257, 131258, 131238, 131251, 131173, 131206, 131186,
				131205, 131204, 131113, 131114, 131115, 131116, 131117,
				131118, 131119, 131120, 131121, 131249, 131154, 131155,
				131156, 131086, 131083, 131089, 131091, 131263 }
	};

	/**
	 * Blocks hold up to 300 ids each; any group with fewer than 300 entries, including the empty
	 * one, gives 1 + 0 = 1 block.
	 */
	public static int getBlockCount(int groupIndex)
	{
		return (1 + groups[groupIndex].length / 300);
	}

	public static void loadBlock(int groupIndex, int blockIndex)
	{
		// Covers slots blockIndex*300 up to (blockIndex+1)*300 exclusive, cut short at the group's
		// end; block 0 of a 120-entry group covers slots 0 to 119.
		for (int slot = blockIndex * 300; slot < (blockIndex + 1) * 300
				&& slot < groups[groupIndex].length; slot++)
		{
			// -1 marks an empty slot and is skipped.
			if (slot >= groups[groupIndex].length
					|| groups[groupIndex][slot] == -1)
			{
				continue;
			}
			Integer integer = new Integer(groups[groupIndex][slot]);
			Sprite sprite = (Sprite) cache.get(integer);
			// A sprite already cached is kept, so repeated ids are decoded only once.
			if (sprite == null)
			{
				sprite = new Sprite(Assets.load(groups[groupIndex][slot]),
						true);
				cache.put(integer, sprite);
			}
		}

	}

	/**
	 * Ignores blocks and removes every non-empty id in the group, including ids another group also
	 * lists.
	 */
	public static void unloadBlock(int groupIndex)
	{
		for (int blockOffset = 0; blockOffset < groups[groupIndex].length; blockOffset++)
		{
			if (groups[groupIndex][blockOffset] != -1)
			{
				Sprite sprite = null;
				Integer integerKey = new Integer(groups[groupIndex][blockOffset]);
				sprite = (Sprite) cache.remove(integerKey);
				if (sprite != null)
				{
					sprite.release();
				}
			}
		}

	}

	/**
	 * Only looks up the cache and never loads; an id not loaded yet gives null.
	 */
	public static Sprite getAnimation(int animId)
	{
		if (animId == -1)
		{
			return null;
		}
		Sprite sprite = null;
		Integer integer = new Integer(animId);
		sprite = (Sprite) cache.get(integer);
		if (sprite == null)
		{
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append("Warning: Animation ").append(animId);
			stringbuffer.append(" has not been loaded");
			stringbuffer.toString();
		}
		return sprite;
	}

	/**
	 * Builds an uncached Sprite through the one-argument constructor; ids of zero or below give
	 * null.
	 */
	public static Sprite createAnimation(int animId)
	{
		return animId > 0 ? new Sprite(Assets.load(animId)) : null;
	}
}

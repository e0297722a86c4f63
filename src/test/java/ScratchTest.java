import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Fresh.class)
public class ScratchTest
{
	@Test
	public void explore() throws Exception
	{
		long t0 = System.currentTimeMillis();
		Phone.start();
		System.out.println("booted " + (System.currentTimeMillis() - t0) + " canvas " + BaseScreen.canvas.getWidth() + "x" + BaseScreen.canvas.getHeight() + " loader " + Game.class.getClassLoader());
		int last = -2;
		for (int i = 0; i < 400; i++)
		{
			Phone.step(40);
			int s = Phone.screen();
			if (s != last) { System.out.println("t=" + i * 40 + " screen " + s + " soft " + Game.getSoftKey(0) + "," + Game.getSoftKey(1)); last = s; }
		}
	}
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest extends Host {

	@Test
	public void startsOnTheIntroPageAndFireOpensTheMenu() throws Exception {
		assertEquals(10, canvas.state);
		press(FIRE);
		assertEquals(0, canvas.state);
		assertEquals(1, canvas.menuIndex);
	}
}

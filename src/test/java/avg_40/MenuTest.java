/*
 * Checks that the five-item main menu wraps in both directions, and that its last item, reached by
 * UP from the first, ends the MIDlet.
 */
package avg_40;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
  @Test
  public void upAndDownGoRoundTheFiveItemsAndExitLeaves() throws Exception {
    Phone.signedIn();
    Phone.key(Phone.UP);
    assertEquals(4, Phone.canvas.cursor);
    for (int i = 0; i < 5; i++) {
      Phone.key(Phone.DOWN);
    }
    assertEquals(4, Phone.canvas.cursor);
    Phone.key(Phone.DOWN);
    assertEquals(0, Phone.canvas.cursor);
    Phone.key(Phone.UP);
    Phone.key(Phone.SELECT);
    Phone.waitFor(Phone::exited);
  }
}

/*
 * Opens help (the third menu item) and about (the fourth), and pages through each with DOWN and
 * UP, seven lines at a time. SOFT_RIGHT must return to the menu with the cursor left on the item
 * that was opened.
 */
package avg_40;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
  @Test
  public void helpAndAboutPageDownAndUpAndGoBackToTheMenu() throws Exception {
    Phone.signedIn();
    Phone.key(Phone.DOWN);
    Phone.key(Phone.DOWN);
    Phone.key(Phone.SELECT);
    assertEquals(3, Phone.canvas.mode);
    Phone.key(Phone.DOWN);
    assertEquals(7, Phone.canvas.cursor);
    Phone.key(Phone.UP);
    assertEquals(0, Phone.canvas.cursor);
    Phone.key(Phone.SOFT_RIGHT);
    assertEquals(2, Phone.canvas.mode);

    Phone.key(Phone.DOWN); // about
    Phone.key(Phone.SELECT);
    assertEquals(5, Phone.canvas.mode);
    for (int i = 0; i < 5; i++) {
      Phone.key(Phone.DOWN);
    }
    // Pages start at 0, 7 and 14, so the later DOWN presses stay on 14.
    assertEquals(14, Phone.canvas.cursor); // the last page: 21 lines, 7 a page
    Phone.key(Phone.UP);
    assertEquals(7, Phone.canvas.cursor);
    Phone.key(Phone.SOFT_RIGHT);
    assertEquals(2, Phone.canvas.mode);
    assertEquals(3, Phone.canvas.cursor);
  }
}

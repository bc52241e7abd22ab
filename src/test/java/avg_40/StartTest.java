/*
 * Checks that launching shows the busy login overlay and then the account form with its two
 * labelled text fields, and that the form's STOP command ends the MIDlet.
 */
package avg_40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import game.AccountForm;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheLoginSceneThenTheAccountFormWhoseBackExits() throws Exception {
    Phone.start(Phone.freePort());
    assertTrue(Phone.overlay().busy);
    AccountForm form = Phone.form();
    assertEquals(2, form.size());
    assertEquals("名称", ((TextField) form.get(0)).getLabel());
    assertEquals("密码", ((TextField) form.get(1)).getLabel());
    Phone.cancelForm();
    Phone.waitFor(Phone::exited);
  }
}

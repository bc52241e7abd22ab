/*
 * Checks Continue in two cases. Before any save, it shows a notice that SELECT clears, and the
 * cursor stays on Continue. After a game is saved mid-chapter and left, it restores the place,
 * topic, person, item, clue and variable tables and the names they index, with no message on
 * screen.
 */
package avg_40;

import static avg_40.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
  @Test
  public void continueShowsTheNoSaveNoticeThenLoadsTheSavedRecordBack() throws Exception {
    signedIn();
    keys(DOWN, SELECT);
    assertTrue(canvas.noSave);
    key(SELECT);
    assertFalse(canvas.noSave);
    assertEquals(1, canvas.cursor);

    newGame();
    toTheChoice(); // in 书房, its arrival scene used up
    keys(DOWN, SELECT); // the choice's 脚印 option
    readOn();
    // assertArrayEquals compares these nested arrays element by element with the ones read after
    // the reload.
    Object[] before = {canvas.placeData, canvas.topics, canvas.placeCharacters, canvas.characterScripts,
        canvas.topicData, canvas.itemData, canvas.clueData, get(canvas, "vars")};
    keys(SOFT_LEFT, DOWN, SELECT, SELECT); // save
    quitToMenu();

    keys(DOWN, SELECT);
    waitFor(() -> canvas.mode == 0 && calm() && canvas.screen == 10);
    Object[] after = {canvas.placeData, canvas.topics, canvas.placeCharacters, canvas.characterScripts,
        canvas.topicData, canvas.itemData, canvas.clueData, get(canvas, "vars")};
    assertArrayEquals(before, after);
    assertFalse(canvas.showingText);
    assertEquals("书房", canvas.placeNames[2]);
    assertEquals("女仆", canvas.characterNames[3]);
    assertEquals("手帕", canvas.itemNames[2]);
    assertEquals("泥脚印", canvas.clues[1][0]);
  }
}

/*
 * Each test starts a new game from the main menu and walks chapter 1 by keys, checking scene text,
 * screen numbers and the tables the scripts fill. One sign-in serves the whole class. @After then
 * waits for the menu, so each test must leave the game, mostly through quitToMenu, or close the
 * score prompt itself. Only the system-menu test accepts the upload, and GameServer's answer then
 * lists player in its ranking.
 */
package avg_40;

import static avg_40.Phone.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Chapter 1 from the jar, played from the main menu each time, up to the score upload. */
public class PlayTest {
  @BeforeClass
  public static void signIn() throws Exception {
    signedIn();
  }

  @After
  public void backOnTheMenu() {
    onTheMenu();
  }

  @Test
  public void newGameRunsTheOpeningOntoTheMainTabs() {
    assertEquals(asList("真相只有一个！", "少爷，昨晚别墅里出事了，老爷的保险箱被人动过，大厅门口还留下了一串泥脚印，请您调查清楚。"),
        newGame());
    assertEquals(10, canvas.screen);
    assertEquals("大厅", canvas.placeNames[1]);
    assertNotNull(canvas.background);
    assertEquals(2, canvas.animFrames.length);
    assertEquals(1, canvas.textColor);
    quitToMenu();
  }

  @Test
  public void movingTalkingAndShowingAnItem() {
    newGame();
    keys(SELECT, SELECT); // move, 书房
    assertEquals(asList("书房里很安静，墙上有一个保险箱。"), readOn());
    keys(SELECT, SELECT); // back to 大厅, no scene there
    waitFor(() -> calm() && canvas.screen == 10);
    keys(SELECT, SELECT); // 书房 again: its arrival scene was once only
    waitFor(() -> calm() && canvas.screen == 10);
    assertFalse(canvas.showingText);
    keys(SELECT, SELECT); // 大厅
    waitFor(() -> calm());

    keys(RIGHT, SELECT, SELECT); // investigate, 管家: topic and item tabs
    assertEquals(12, canvas.screen);
    key(SELECT);
    assertEquals(2, canvas.rows.length);
    key(SELECT);
    assertEquals(asList("案发当晚我一直在大厅。夫人的生日是四月二十七日。"), readOn());
    assertEquals(2, canvas.screen); // back on the topics, this one talked over
    assertEquals("0", canvas.rows[0][2]);

    keys(SOFT_RIGHT, RIGHT, SELECT); // item tab
    assertEquals(4, canvas.screen);
    assertEquals("手帕", canvas.rows[0][0]);
    key(SELECT);
    assertEquals(asList("这……这是夫人的手帕！"), readOn());
    assertEquals(10, canvas.screen);
    quitToMenu();
  }

  @Test
  public void notesRunTheSceneOfAClueAndOfAnItem() {
    newGame();
    // 50 is the code of the 2 key, which opens the notes (screen 13) from the main tabs.
    key(50);
    assertEquals(13, canvas.screen);
    key(SELECT);
    assertEquals("泥脚印", canvas.rows[0][0]);
    key(SELECT);
    assertEquals(asList("脚印是从花园来的。"), readOn());
    assertEquals(7, canvas.screen);
    keys(SOFT_RIGHT, RIGHT, SELECT);
    assertEquals(8, canvas.screen);
    key(SELECT);
    assertEquals(asList("一块绣着花的手帕。"), readOn());
    assertEquals(8, canvas.screen);
    keys(SOFT_RIGHT, SOFT_RIGHT);
    quitToMenu();
  }

  @Test
  public void aChoiceCanBeCancelledAndItsOptionRunsItsScene() {
    newGame();
    keys(SELECT, SELECT);
    readOn();
    keys(RIGHT, SELECT, SELECT); // 女仆 starts her scene
    assertEquals(asList("少爷，您找我吗？"), readOn());
    assertEquals(5, canvas.screen);
    assertEquals(2, canvas.rows.length);
    // SOFT_RIGHT cancels the choice without picking an option; talking to her again brings the
    // choice back, and DOWN then picks its second option.
    key(SOFT_RIGHT);
    assertEquals(10, canvas.screen);
    keys(SELECT, SELECT);
    readOn();
    keys(DOWN, SELECT);
    assertEquals(asList("花园里的脚印是昨晚才有的。"), readOn());
    assertEquals(10, canvas.screen);
    quitToMenu();
  }

  @Test
  public void aWrongPasswordIsClearedAndTheRightOneGoesOn() {
    newGame();
    toTheChoice();
    key(SELECT); // 保险箱
    assertEquals(asList("保险箱上有一把密码锁。"), readOn());
    assertEquals(6, canvas.screen);
    // Four 1s make a wrong code: the script shows its wrong-code message and the typed input is
    // emptied.
    keys(49, 49, 49, 49);
    assertEquals(1, canvas.textPos); // the script's wrong-code message
    assertEquals("", get(canvas, "input").toString());
    // LEFT deletes the last digit, so of 0 and 4 only 0 is left.
    keys(48, 52, LEFT);
    assertEquals("0", get(canvas, "input").toString());
    // 0 followed by 4, 2 and 7 completes 0427, which opens the safe and adds clue 2 and place 3.
    keys(52, 50, 55);
    assertEquals(asList("保险箱打开了，里面有一张纸条。"), readOn());
    assertEquals("纸条", canvas.clues[2][0]);
    assertEquals("花园", canvas.placeNames[3]);
    quitToMenu();
  }

  @Test
  public void thePauseMenuGoesBackOrLeavesAfterTheConfirm() {
    newGame();
    // Investigate, the first person, the topic tab and the first topic start a scene, and the
    // pause menu is opened during its text.
    keys(RIGHT, SELECT, SELECT, SELECT, SELECT); // a topic's scene
    waitFor(() -> reading());
    key(SOFT_LEFT);
    assertEquals(15, canvas.screen);
    key(SELECT); // back to the game
    assertTrue(canvas.showingText);
    // The second pause-menu item opens a confirmation (screen 16) whose first choice, no, returns
    // to the text; later, UP moves to yes.
    keys(SOFT_LEFT, DOWN, SELECT);
    assertEquals(16, canvas.screen);
    key(SELECT); // no
    assertTrue(canvas.showingText);
    keys(SOFT_LEFT, DOWN, SELECT, UP, SELECT); // yes
    assertEquals("要上传游戏积分吗？", waitForDialog(""));
    // The test ends on the upload prompt's cancel, and @After waits for the menu.
    key(SOFT_RIGHT); // 取消
  }

  @Test
  public void theSystemMenuGoesBackSavesAndLeavesWithTheUpload() throws Exception {
    newGame();
    key(SOFT_LEFT);
    assertEquals(9, canvas.screen);
    key(SELECT);
    assertEquals(10, canvas.screen);
    // The second system-menu item saves to record store a, and the next SELECT dismisses the
    // notice.
    keys(SOFT_LEFT, DOWN, SELECT);
    assertTrue(canvas.saved); // the saved notice
    RecordStore store = RecordStore.openRecordStore("a", false);
    assertEquals(1, store.getRecord(1)[0]);
    store.closeRecordStore();
    key(SELECT);
    assertEquals(10, canvas.screen);
    // The third item's screen is closed by SOFT_RIGHT, which goes back to the main tabs.
    keys(SOFT_LEFT, DOWN, DOWN, SELECT, SOFT_RIGHT);
    assertEquals(10, canvas.screen);
    leaveGame();
    key(SOFT_LEFT); // 确定
    waitFor(() -> get(overlay(), "rankNames") != null);
    assertTrue(asList((String[]) get(overlay(), "rankNames")).contains("player"));
  }
}

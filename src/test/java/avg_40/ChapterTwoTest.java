/*
 * Plays chapter 1 to its end so that the game fetches packs/2.src from GameServer. The server runs
 * on a temporary copy of the server folder, so one test can hide the pack and put it back. Each
 * test starts on the main menu, left there by signIn or by the previous test's @After.
 * chapterTwoOpens is the shared check that the download landed: chapter 2's first message, its
 * images, three records in store b, and then the main tabs. While the pack is renamed away, the
 * server answers 404.
 */
package avg_40;

import static avg_40.Phone.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The end of chapter 1 downloads chapter 2's pack from the stand-in; chapter 2 ends the game with the score upload. */
public class ChapterTwoTest {
  private static File pack;

  @BeforeClass
  public static void signIn() throws Exception {
    // serverFolder is set before signedIn, which starts GameServer on it; working on copies leaves
    // the repository folder unchanged when a test renames the pack.
    serverFolder = Files.createTempDirectory("server").toFile();
    new File(serverFolder, "packs").mkdir();
    for (String name : new String[] {"accounts.txt", "icon.png", "packs/2.src"}) {
      Files.copy(new File("stubs/server", name).toPath(), new File(serverFolder, name).toPath());
    }
    pack = new File(serverFolder, "packs/2.src");
    signedIn();
  }

  @After
  public void backOnTheMenu() {
    onTheMenu();
  }

  /** Plays chapter 1 through the password to the garden, whose arrival scene ends the chapter. */
  private static void playToTheEndOfChapterOne() {
    newGame();
    toTheChoice();
    key(SELECT);
    readOn();
    // Digit key codes 48, 52, 50 and 55 type the code 0427, which PlayTest shows opening the safe.
    keys(48, 52, 50, 55);
    readOn();
    keys(SELECT, DOWN, SELECT); // move to 花园
    assertEquals(asList("脚印一直通到后门外……"), readOn());
  }

  private static void chapterTwoOpens() throws Exception {
    // The pack downloads while the game runs, so this polls for up to 30 seconds until chapter 2's
    // first message is typed out.
    waitFor(() -> canvas.chapter == 2 && reading());
    assertEquals("第二章：后门外站着园丁。", message());
    assertNotNull(canvas.portrait); // from the pack, index 11
    assertNotNull(canvas.background);
    RecordStore store = RecordStore.openRecordStore("b", false);
    assertEquals(3, store.getNumRecords());
    store.closeRecordStore();
    readOn();
    assertEquals(10, canvas.screen);
  }

  @Test
  public void theEndOfChapterOneDownloadsAndStartsChapterTwo() throws Exception {
    playToTheEndOfChapterOne();
    chapterTwoOpens();
    quitToMenu();
  }

  @Test
  public void aFailedDownloadAsksToRetryAndContinueResumesIt() throws Exception {
    File away = new File(serverFolder, "away.src");
    assertTrue(pack.renameTo(away));
    playToTheEndOfChapterOne();
    waitFor(() -> canvas.downloadFailed);
    assertEquals(6, canvas.mode);
    keys(DOWN, SELECT); // no
    // Declining returns to the main menu, the mode that onTheMenu waits for.
    assertEquals(2, canvas.mode);
    keys(DOWN, SELECT); // continue: the pending download again
    waitFor(() -> canvas.downloadFailed);
    assertTrue(away.renameTo(pack));
    key(SELECT); // yes
    chapterTwoOpens();
    quitToMenu();
  }

  @Test
  public void chapterTwoContinuesFromItsSaveAndEndsTheGameWithTheUpload() throws Exception {
    playToTheEndOfChapterOne();
    chapterTwoOpens();
    keys(SOFT_LEFT, DOWN, SELECT, SELECT); // save on the main tabs
    quitToMenu();
    keys(DOWN, SELECT); // continue: chapter 2 from the stored pack
    waitFor(() -> canvas.mode == 0 && calm() && canvas.screen == 10);
    assertEquals(2, canvas.chapter);
    assertEquals("园丁", canvas.characterNames[2]);
    keys(RIGHT, SELECT, SELECT);
    assertEquals(asList("是我干的……", "真相只有一个！全剧终。"), readOn());
    assertEquals("要上传游戏积分吗？", waitForDialog(""));
    key(SOFT_LEFT); // 确定
    waitFor(() -> get(overlay(), "rankNames") != null);
    assertEquals("player", ((String[]) get(overlay(), "rankNames"))[0]);
  }
}

/*
 * Feeds hand-built opcode bytes to GameCanvas's private runOpcode and checks the tables they fill.
 * Each test gets a new canvas whose tables initTables rebuilds. Entries 1 to 4 of the place,
 * topic, item and clue name tables are filled in, so an added entry takes its name from there.
 * MicroEmulator is started once for the whole class.
 */
package avg_40;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script interpreter's rules, on a canvas of its own beside the running game. */
public class ScriptRulesTest {
  private GameCanvas game;
  private int[] vars;

  @BeforeClass
  public static void startThePhone() throws Exception {
    Phone.start(Phone.freePort());
  }

  @Before
  public void freshTables() throws Exception {
    game = new GameCanvas(null);
    call("initTables");
    vars = (int[]) Phone.get(game, "vars");
    for (int i = 1; i < 5; i++) {
      game.placeNameTable[i] = "place" + i;
      game.topicNameTable[i] = "topic" + i;
      game.itemNameTable[i] = "item" + i;
      game.clueTable[i] = new String[] {"clue" + i, "about" + i};
    }
  }

  private void call(String name) throws Exception {
    Method method = GameCanvas.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(game);
  }

  private void run(int... script) throws Exception {
    byte[] bytes = new byte[script.length];
    for (int i = 0; i < script.length; i++) {
      bytes[i] = (byte) script[i];
    }
    // runOpcode reads operands through dataIn over the same stream that the loop reads opcodes
    // from, so both advance together; each script must hold exactly the operands its opcodes take.
    game.scriptStream = new ByteArrayInputStream(bytes);
    game.dataIn = new DataInputStream(game.scriptStream);
    Method runOpcode = GameCanvas.class.getDeclaredMethod("runOpcode", int.class);
    runOpcode.setAccessible(true);
    while (game.scriptStream.available() > 0) {
      runOpcode.invoke(game, game.scriptStream.read());
    }
  }

  /** Runs "51 kind 3 [value]" then "set var 9 to 1" with vars[3] = varValue; tells whether var 9 was set. */
  private boolean jumpRunsNext(int kind, int varValue, int... value) throws Exception {
    vars[3] = varValue;
    // vars[9] is cleared on each call, so a 1 left from the previous check counts for nothing.
    vars[9] = 0;
    if (value.length == 0) {
      run(51, kind, 3, 35, 9, 1);
    } else {
      run(51, kind, 3, value[0], 35, 9, 1);
    }
    return vars[9] == 1;
  }

  @Test
  public void eachKindOfConditionalJumpRunsOrSkipsTheNextInstruction() throws Exception {
    // Traced from these pairs: kind 58 runs the next instruction when vars[3] is 3 but not when it
    // is 4. Kind 38 runs it when the variable is above the value (6 over 5), 39 when below it (4
    // under 5), and 40 when equal.
    assertEquals(true, jumpRunsNext(58, 3));
    assertEquals(false, jumpRunsNext(58, 4));
    assertEquals(true, jumpRunsNext(38, 6, 5));
    assertEquals(false, jumpRunsNext(38, 5, 5));
    assertEquals(true, jumpRunsNext(39, 4, 5));
    assertEquals(false, jumpRunsNext(39, 5, 5));
    assertEquals(true, jumpRunsNext(40, 5, 5));
    assertEquals(false, jumpRunsNext(40, 6, 5));
  }

  @Test
  public void placesAreAddedWithTheirArrivalSceneAndRemoved() throws Exception {
    // Place 1 gets scene 2 with operand 255, which is stored as 0; place 2 gets 3 and 9.
    run(23, 1, 2, 255, 23, 2, 3, 9);
    assertEquals("place1", game.placeNames[1]);
    assertArrayEquals(new int[] {2, 0}, game.placeData[1]);
    assertArrayEquals(new int[] {3, 9}, game.placeData[2]);
    // Person 4 is put at place 2 by opcode 26; opcode 55 then removes place 2, clearing its name,
    // its data and its first people slot.
    run(26, 2, 4, 55, 2);
    assertEquals("", game.placeNames[2]);
    assertArrayEquals(new int[] {0, 0}, game.placeData[2]);
    assertEquals(0, game.placeCharacters[2][0]);
  }

  @Test
  public void aPersonStandsOnceAtAPlaceAndTakesTheirTopicsAlongWhenRemoved() throws Exception {
    run(26, 1, 4, 26, 1, 4, 26, 1, 3);
    assertArrayEquals(new int[] {4, 3, 0, 0, 0, 0, 0, 0, 0, 0}, game.placeCharacters[1]);
    // Topic 2 given again with scene 21 keeps its scene 20; each person's topic list has six
    // slots.
    run(28, 1, 4, 2, 20, 28, 1, 4, 2, 21, 28, 1, 4, 3, 22);
    assertArrayEquals(new int[] {2, 3, 0, 0, 0, 0}, game.topics[1][4]);
    assertEquals("topic2", game.topicNames[2]);
    assertArrayEquals(new int[] {20, 1}, game.topicData[2]);
    // Removing a topic or a person zeroes its slot without moving later entries down, and removing
    // the person also clears their topic list.
    run(52, 1, 4, 2);
    assertArrayEquals(new int[] {0, 3, 0, 0, 0, 0}, game.topics[1][4]);
    assertEquals("", game.topicNames[2]);
    run(27, 1, 4);
    assertArrayEquals(new int[] {0, 3, 0, 0, 0, 0, 0, 0, 0, 0}, game.placeCharacters[1]);
    assertArrayEquals(new int[6], game.topics[1][4]);
  }

  @Test
  public void aPersonsSceneReturnsToThePeopleListOnThePersonPicked() throws Exception {
    vars[2] = 1;
    run(26, 1, 2, 26, 1, 3, 26, 1, 4);
    call("buildPeopleRows");
    // The rows come from the three people at place 1; with the second picked, opcode 48 after
    // saveReturnPoint restores list offset 0 and row 1.
    game.rowOffset = 1; // the second of three
    call("saveReturnPoint");
    run(48);
    assertEquals(0, game.listOffset);
    assertEquals(1, game.rowOffset);
  }

  @Test
  public void itemsAndCluesAreAddedWithTheirScenesAndRemoved() throws Exception {
    // Opcodes 31 and 29 add item 2 and clue 3 with their scenes; 32 and 30 remove them again.
    run(31, 2, 1, 15, 29, 3, 16);
    assertEquals("item2", game.itemNames[2]);
    assertArrayEquals(new int[] {1, 15}, game.itemData[2]);
    assertArrayEquals(new String[] {"clue3", "about3"}, game.clues[3]);
    assertEquals(16, game.clueData[3]);
    run(32, 2, 30, 3);
    assertEquals("", game.itemNames[2]);
    assertArrayEquals(new int[2], game.itemData[2]);
    assertArrayEquals(new String[] {"", ""}, game.clues[3]);
    assertEquals(0, game.clueData[3]);
  }
}

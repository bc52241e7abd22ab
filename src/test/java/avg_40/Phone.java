/*
 * Starts the game in MicroEmulator and drives it by calling GameCanvas.keyPressed directly. It
 * reads game state through package fields and, for private ones, through reflection. Every step
 * waits by polling: key waits until the canvas takes keys, and readOn, newGame and the other
 * walkthrough helpers are built from key and waitFor. start must run before startServer, which
 * reuses the port that start chose. The static canvas, port and serverFolder are shared by every
 * test class in the JVM.
 */
package avg_40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import game.AccountForm;
import game.GameTask;
import game.MIDlet1;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Runs MIDlet1 in MicroEmulator inside the test's JVM (one start a JVM) and plays it by its keys. */
final class Phone {
  /**
   * 53 is Canvas.KEY_NUM5; tests pass other digit keys as their codes 48 to 57, and the negative
   * codes go to keyPressed as they stand.
   */
  static final int SELECT = 53, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static int port;
  static HttpServer standIn;
  static GameCanvas canvas;

  /** Points the game at the given port of this machine and starts the MIDlet. */
  static void start(int serverPort) throws Exception {
    port = serverPort;
    // Both properties are set before Headless.main so that they are in place when the MIDlet runs.
    System.setProperty("game.server", "http://127.0.0.1:" + port + "/");
    System.setProperty("game.packs", "http://127.0.0.1:" + port + "/AVG/AVG_40/");
    // With the system class loader, the MIDlet's classes are the test's own, so the cast below and
    // direct field reads on GameCanvas work.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "game.MIDlet1"});
    waitFor(() -> MIDlet1.display != null && MIDlet1.display.getCurrent() instanceof GameCanvas);
    canvas = (GameCanvas) MIDlet1.display.getCurrent();
  }

  static int freePort() throws Exception {
    // Port 0 lets the system choose a free port; the socket is closed at once so that the game and
    // GameServer can use that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static File serverFolder = new File("stubs/server");

  static void startServer() throws Exception {
    standIn = server.GameServer.start(port, serverFolder);
  }

  /** Starts the stand-in and the game, signs in as player and opens the main menu. */
  static void signedIn() throws Exception {
    start(freePort());
    startServer();
    submit("player", "1234");
    waitForDialog("欢迎");
    key(SOFT_LEFT);
    onTheMenu();
  }

  /** The overlay is closed and the main menu takes keys. */
  static void onTheMenu() {
    waitFor(() -> !overlay().busy && canvas.mode == 2);
  }

  static AccountForm form() {
    waitFor(() -> MIDlet1.display.getCurrent() instanceof AccountForm);
    return (AccountForm) MIDlet1.display.getCurrent();
  }

  static void submit(String name, String password) {
    AccountForm form = form();
    form.setName(name);
    form.setPassword(password);
    // The form's commandAction is called directly with an OK command, the way pressing the command
    // would deliver it.
    form.commandAction(new Command("确定", Command.OK, 0), form);
  }

  static void cancelForm() {
    AccountForm form = form();
    form.commandAction(new Command("返回", Command.STOP, 0), form);
  }

  static GameTask overlay() {
    return (GameTask) get(canvas, "overlay");
  }

  /** Waits for the overlay's message dialog with this title, and gives its text. */
  static String waitForDialog(String title) {
    // The dialog counts only once screenState is 4, its title matches and pendingState is 0; an
    // empty title matches the untitled score-upload prompt.
    waitFor(() -> Integer.valueOf(4).equals(get(overlay(), "screenState")) && title.equals(get(overlay(), "title"))
        && Integer.valueOf(0).equals(get(overlay(), "pendingState")));
    pause(100); // the overlay clears the last key just after it opens the dialog
    StringBuilder text = new StringBuilder();
    // Lines are joined with no separator, so callers compare the whole message as one string.
    for (Object line : (java.util.Vector<?>) get(overlay(), "textLines")) {
      text.append(line);
    }
    return text.toString();
  }

  static void key(int code) {
    // Each key waits until the canvas is unlocked and calm. The 150 ms pause afterwards gives the
    // game time to act before the caller's next check, and keyReleased is never sent.
    waitFor(() -> !canvas.keyLocked && calm());
    canvas.keyPressed(code);
    pause(150);
  }

  static void keys(int... codes) {
    for (int code : codes) {
      key(code);
    }
  }

  /** No fade, wait or shake running: the canvas takes keys. */
  static boolean calm() {
    return canvas.fadeLevel == 0 && !canvas.fadeIn && !canvas.fadeOut && !canvas.waiting && !canvas.shaking;
  }

  /** A message is typed out and waits for the player. */
  static boolean reading() {
    return canvas.mode == 0 && canvas.showingText && canvas.pageDone && !canvas.scriptRunning && calm();
  }

  static String message() {
    return (String) get(canvas, "message");
  }

  /** Pages through the running scene until it leaves the text, and gives each message read. */
  static List<String> readOn() {
    List<String> read = new ArrayList<>();
    while (true) {
      // Stops on a page waiting for SELECT, on leaving mode 0, on the overlay opening, or once the
      // text is gone and the script has stopped.
      waitFor(() -> reading() || canvas.mode != 0 || overlay().busy
          || (!canvas.showingText && !canvas.scriptRunning && calm()));
      if (!reading()) {
        return read;
      }
      // A message is added only when it differs from the last one recorded, so a message still
      // shown after several SELECT presses appears once.
      if (read.isEmpty() || !read.get(read.size() - 1).equals(message())) {
        read.add(message());
      }
      key(SELECT);
    }
  }

  /** From the main menu: starts chapter 1 and reads its opening, which ends on the main tabs. */
  static List<String> newGame() {
    while (canvas.cursor != 0) {
      key(UP);
    }
    key(SELECT);
    waitFor(() -> reading());
    return readOn();
  }

  /** From the opening's end: to 书房 (its arrival scene read), then 女仆's scene up to her choice. */
  static void toTheChoice() {
    keys(SELECT, SELECT);
    readOn();
    keys(RIGHT, SELECT, SELECT);
    readOn();
  }

  /** From the main tabs: system menu, exit, yes; the game is left for the score-upload prompt. */
  static void leaveGame() {
    keys(SOFT_LEFT, DOWN, DOWN, SELECT, UP, SELECT);
    assertEquals("要上传游戏积分吗？", waitForDialog(""));
  }

  /** Leaves the game from the main tabs, declines the score upload and waits for the menu. */
  static void quitToMenu() {
    leaveGame();
    key(SOFT_RIGHT); // 取消
    onTheMenu();
  }

  static boolean exited() {
    return get(MIDlet1.class, "instance") == null;
  }

  static Displayable current() {
    return MIDlet1.display.getCurrent();
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting");
      }
      pause(20);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads a field that the game keeps to itself (of a class, when owner is a Class). */
  static Object get(Object owner, String name) {
    try {
      // getDeclaredField looks only at this exact class, so a field declared in a superclass is
      // not found and the test fails.
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}

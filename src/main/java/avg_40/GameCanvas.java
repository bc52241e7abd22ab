/*
 * Runs a text-adventure investigation game on a full-screen canvas. A background thread steps
 * through a byte-coded script while paint draws whatever the current mode and screen select. The
 * player picks places, people, topics, items and clues from generated row lists, and each choice
 * jumps the script to a numbered section whose opcodes show dialogue, change the game tables and
 * finally return to a screen. Chapter 1 loads its script, portrait animations and backgrounds from
 * jar resources, while later chapters are fetched over HTTP and kept, compressed, in three records
 * of store "b". Progress is saved as one fixed-layout byte record in store "a", and fades, waits
 * and shakes block key input until they finish.
 */
package avg_40;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.GameTask;
import game.MIDlet1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Seven lines are shown per page by drawAbout, and cursor indexes the first one.
   */
  String[] aboutTexts;
  private GameTask overlay;
  /**
   * A value of 1 makes loadSave read the script from the jar; any higher chapter is read from
   * record store "b".
   */
  short chapter;
  /**
   * Two saved list positions, each stored as {listOffset, rowOffset}: row 0 is where the people
   * list stood before a person's tabs opened, and row 1 is the return point that returnFromSection
   * restores.
   */
  int[][] listMarks;
  Image background;
  /**
   * Fifty script variables, saved as single bytes so each holds 0..255 after a reload; index 1
   * holds the selected person, 2 the current place and 4 the item being shown or examined.
   */
  private int[] vars;
  /**
   * lineLength and pageLength, both set by layoutText, count the characters of message from
   * textPos that fit the first line and the whole two-line page.
   */
  short lineLength;
  short pageLength;
  InputStream animStream;
  int savedCursor;
  int textColor;
  /**
   * While true, run executes opcodes back to back without sleeping; any opcode that needs the
   * player clears it.
   */
  boolean scriptRunning;
  boolean savedScriptRunning;
  int listOffset;
  boolean fadeOut;
  /**
   * A value of 1 fades through black, 2 through white, and anything else through red.
   */
  int fadeColor;
  boolean fadeIn;
  /**
   * Overlay step from 0 to 15; at 15 the overlay is opaque, and any nonzero value makes keyPressed
   * ignore keys.
   */
  int fadeLevel;
  /**
   * Characters of the current page revealed so far; drawMessage adds one per paint until it
   * reaches pageLength.
   */
  int typedChars;
  /**
   * Set to 1 while a chapter pack still has to be fetched; it is saved as the third byte so that
   * Continue can retry the download.
   */
  short pendingDownload;
  DataInputStream dataIn; // 脚本数据输入流
  short newChapter;
  public Graphics canvasGraphics;
  /**
   * Sub-screen within game mode: 0 places, 1 people, 2 topics, 4 show item, 5 choice, 6 password,
   * 7 clues, 8 item notes, 9 system menu, 10 main tabs, 12 person tabs, 13 notes tabs, 15 pause
   * menu, 16 exit confirm.
   */
  int screen;
  int savedScreen;
  /**
   * Cycles 0, 1, 2 once per run-loop frame and is added to pointer and arrow coordinates to make
   * them bob.
   */
  byte animFrame;
  String[] helpLines;
  private String message;
  Image itemSheet;
  boolean downloadFailed;
  boolean keyLocked;
  boolean choiceCancelable;
  boolean loadingPortrait;
  boolean continued;
  /**
   * Selection index on the current screen; the splash also uses it as a frame counter, and the
   * title menu as the item index.
   */
  int cursor;
  public int lastKey;
  MIDlet1 midlet;
  boolean noSave;
  Image publisherLogo;
  Image developerLogo;
  Image introBar;
  Image introImage;
  /**
   * Holds the splash step while mode is 1; afterwards it is 100 in normal play and 10 when the
   * system menu was opened from the main tabs, which exitConfirmKey checks.
   */
  int stage = 1;
  /**
   * Top-level state: 0 game, 1 splash, 2 title menu, 3 help, 4 loading, 5 about, 6 download.
   */
  int mode;
  short notesReturnCursor;
  private int returnCursor;
  private int returnScreen;
  /**
   * While true, the dialogue box takes the keys; when false, keys go to dispatchKey for the
   * current screen.
   */
  boolean showingText = true;
  boolean savedShowingText;
  public String playerPassword;
  private long startTime;
  /**
   * For each frame, a list of parts with six signed values: left and top clip extents, right and
   * bottom extents, and the image offset, all relative to the portrait anchor.
   */
  int[][][] animFrames;
  /**
   * Cumulative tick at which each portrait frame ends, so the last entry is the length of the
   * animation cycle.
   */
  int[] animFrameEnds;
  int portraitPos;
  InputStream scriptStream; // 脚本数据输入流
  Image portrait;
  String[] characterNames;
  /**
   * Section to run when a character is selected, where 1 means none and opens the person tabs
   * directly; a nonzero value also marks the character as known to syncTables.
   */
  int[] characterScripts;
  boolean saved;
  boolean pageDone;
  String[] placeNames;
  /**
   * For each place: {background index, section to run on arrival or 0}.
   */
  int[][] placeData;
  /**
   * For each place, ten slots of character ids, where 0 marks an empty slot.
   */
  int[][] placeCharacters;
  /**
   * Indexed [place][person], six slots of topic ids, where 0 marks an empty slot.
   */
  int[][][] topics;
  int screenHeight;
  int rowOffset;
  int screenWidth;
  Image pointerImage;
  private String speaker;
  private String password;
  private StringBuffer input;
  int waitTicks;
  /**
   * Stream offset of each section body, indexed by section id and filled by indexSections.
   */
  int[] sectionOffsets;
  /**
   * Character offset of the current page within message; the same field also carries the loading
   * progress (0..90) for drawLoading and the wrong-password flag (1) for drawPassword.
   */
  int textPos;
  int animTick;
  String[] characterNameTable;
  String[] placeNameTable;
  String[] topicNameTable;
  String[] itemNameTable;
  String[][] clueTable;
  /**
   * run reads this once on entry: 1 starts the main loop, 2 runs a script wait, and any other
   * value unlocks keys after 250 ms.
   */
  int threadMode;
  int frameDelay;
  String[] topicNames;
  /**
   * For each topic: {section to run, flag}, where the flag is 1 when the topic was added and 0
   * once selected; drawList underlines rows whose flag is 0.
   */
  int[][] topicData;
  public String playerName;
  boolean waiting;
  String[] itemNames;
  /**
   * For each item: {cell index on itemSheet, section to run}.
   */
  int[][] itemData;
  /**
   * Rows of the list on screen; what each column means depends on the build method that produced
   * it.
   */
  String[][] rows;
  String[][] clues;
  /**
   * Section run for each clue; a nonzero value also marks the clue as held for syncTables.
   */
  int[] clueData;
  Image arrowImage;
  InputStream packStream;
  boolean moving;
  boolean shaking;
  int shakeStep;
  final String[] menuItems;

  /**
   * Measures the screen, loads the pointer, arrow and title background images, creates the
   * GameTask overlay and starts on the title menu.
   */
  public GameCanvas(MIDlet1 midlet) {
    cursor = 0;
    fadeColor = 1;
    scriptRunning = false;
    menuItems = new String[] {
      "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u76f8\u5173", "\u9000\u51fa\u6e38\u620f"
    };
    frameDelay = 100;
    pageDone = true;
    fadeIn = false;
    fadeOut = false;
    shaking = false;
    speaker = "";
    message = "";
    fadeLevel = 0;
    shakeStep = 0;
    listMarks = new int[2][2];
    moving = false;
    waiting = false;
    threadMode = 1;
    noSave = false;
    continued = false;
    saved = false;
    animFrame = 0;
    downloadFailed = false;
    keyLocked = false;
    aboutTexts = new String[] {
      "\u5929\u624d\u795e\u63a2\u4e4b\u522b\u5885\u7591\u6848", "\u7248\u672c\uff1a1.0", "\u7248\u6743\u5f52\u5c5e\uff1a",
      "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "", "\u5f00\u53d1\u516c\u53f8\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4",
      "", "\u7f51\u7ad9\u5730\u5740\uff1a", "www.developer.example", "\u90ae\u7bb1\u5730\u5740\uff1a",
      "service@developer.example", "\u53d1\u884c\u5355\u4f4d\uff1a\u6837\u4f8b\u53d1\u884c\u5546",
      "", "\u7f51\u7ad9\u5730\u5740\uff1a", "", "www.publisher.example",
      "\u90ae\u7bb1\u5730\u5740\uff1a", "service", "@publisher.example", "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000"
    };
    loadingPortrait = false;
    helpLines = new String[] {
      "[\u6e38\u620f\u63cf\u8ff0]", "\u201c\u771f\u76f8\u53ea\u6709\u4e00\u4e2a\uff01\u62e8\u5f00", "\u91cd\u91cd\u8ff7\u96fe\uff0c\u63ed\u9732\u4e8b\u4ef6\u7684",
      "\u672c\u6e90\u2026\u201d\u5929\u624d\u5211\u8b66\u9f99\u5929", "\u51cc\u7684\u66b4\u7b11\u8b66\u5b98\u751f\u6daf\u7b2c\u4e00", "\u7ae0\u3002\u53e4\u602a\u7684\u540c\u4e8b\u548c\u4e0a\u53f8",
      "", "", "\uff0c\u72e1\u733e\u6b8b\u5fcd\u7684\u51f6\u624b\uff0c\u590d", "\u6742\u7cbe\u5de7\u7684\u6848\u60c5\u8ff7\u9898\uff0c\u51fa",
      "\u4eba\u610f\u6599\u7684\u7ed3\u5c40\uff0c\u5f53\u7136\u8fd8", "\u6709\u65e0\u5398\u5934\u7684\u641e\u602a\u5929\u624d\u4e3b", "\u89d2\u3002\u7cbe\u5f69\u7edd\u4f26\u7684\u73b0\u4ee3\u66b4",
      "", "", "\u7b11\u5211\u4e8b\u8bdd\u5267----\u5929\u624d\u795e", "\u63a2\u4e4b\u522b\u5885\u7591\u6848\u3002",
      "[\u6e38\u620f\u89c4\u5219]", "\u6536\u96c6\u5e76\u5206\u6790\u5404\u4e2a\u7ebf\u7d22\uff0c", "\u627e\u51fa\u9690\u85cf\u7684\u51f6\u624b\uff0c\u8ba9\u51f6",
      "\u624b\u65e0\u5904\u85cf\u8ff9\u3002", ",[\u64cd\u4f5c\u6307\u5357]", "\u4e0a\uff1a\u65b9\u5411\u952e(\u4e0a)",
      "\u4e0b\uff1a\u65b9\u5411\u952e(\u4e0b)", "\u5de6\uff1a\u65b9\u5411\u952e(\u5de6)", "\u53f3\uff1a\u65b9\u5411\u952e(\u53f3)", "\u786e\u5b9a\u952e\uff1a5\u952e",
      "\u8fd4\u56de\u952e\uff1a\u53f3\u8f6f\u952e", "", "\u8c03\u51fa\u4e3b\u83dc\u5355\uff1a\u5de6\u8f6f\u952e", "\u67e5\u770b\u7269\u54c1\u3001\u7ebf\u7d22\uff1a2\u952e",
      "\u5bc6\u7801\u8f93\u5165\uff1a\u4f7f\u7528\u76f8\u5e94\u6570", "\u5b57\u952e", "\u5220\u9664\u5bc6\u7801\uff1a\u65b9\u5411\u5de6\u952e"
    };
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    // A missing image leaves its field null, since the exception is swallowed.
    try {
      pointerImage = Image.createImage("/s.png");
      arrowImage = Image.createImage("/j.png");
      background = Image.createImage("/f.png");
    } catch (Exception e) {
    }
    overlay = new GameTask(this);
    // The overlay is created before any key or paint, because keyPressed and paint hand control to
    // it while it reports busy.
    overlay.goTo(1);
    mode = 2;
  }

  // 解压数据：前两字节为原始长度，之后为按位存放的字面字节或 (长度, 偏移) 回溯引用
  private byte[] decompress(byte[] src) {
    int[] bitPos = new int[2];
    int out = 0;
    // The first two bytes give the output length, low byte first; for example bytes 0x10 0x02 give
    // 0x0210 = 528 bytes.
    int length = src[0] & 0xff | (src[1] & 0xff) << 8;
    // The 32 spare bytes let a back-reference copy of up to 17 bytes run past length without
    // overflowing the array.
    byte[] result = new byte[length + 32];
    // The bit reader starts at byte 2, just after the length header.
    bitPos[0] += 2;
    while (out < length) {
      // A 0 flag bit is followed by one literal byte of 8 bits.
      if (readBits(src, bitPos, 1) == 0) {
        result[out] = (byte) readBits(src, bitPos, 8);
        out++;
        continue;
      }
      // A 1 flag bit is followed by a 4-bit count plus 2, giving 2 to 17 bytes, and a 12-bit
      // offset.
      int count = readBits(src, bitPos, 4) + 2;
      int offset = readBits(src, bitPos, 12);
      // Until 4095 bytes have been written, the offset counts from the start of the output; after
      // that it counts from the start of the 4095-byte window that ends at out. For example, at
      // out = 5000 an offset of 10 copies from index 915.
      if (out <= 4095) {
        System.arraycopy(result, offset, result, out, count);
      } else {
        System.arraycopy(result, out - 4095 + offset, result, out, count);
      }
      out += count;
    }
    return result;
  }

  // 从低位开始读取 count 个位，bitPos[0] 为字节下标，bitPos[1] 为位下标
  private static int readBits(byte[] src, int[] bitPos, int count) {
    // Bits are assembled least significant first, and the position moves to the next byte after
    // bit 7. Reading 3 bits from 0b00000101 at bit 0 gives 5.
    int value = 0;
    for (int i = 0; i < count; i++) {
      value |= (src[bitPos[0]] >> bitPos[1] & 1) << i;
      bitPos[1]++;
      if (bitPos[1] >= 8) {
        bitPos[0]++;
        bitPos[1] = 0;
      }
    }
    return value;
  }

  private static void pause() {
    try {
      Thread.sleep(250L);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Repeats skip until the whole count is consumed, subtracting whatever each call skipped.
   */
  private static void skipFully(InputStream stream, long count) {
    long skipped = 0L;
    while (true) {
      try {
        skipped = stream.skip(count);
      } catch (IOException e) {
      }
      if (skipped == count) {
        return;
      }
      count -= skipped;
    }
  }

  /**
   * The right soft key (-7) returns to the title menu with its cursor on item 3. The down (-2) and
   * up (-1) arrow codes page by seven lines; with 21 texts, the page starts at 0, 7 and 14.
   */
  private void aboutKey(int keyCode) {
    switch (keyCode) {
      case -7:
        cursor = 3;
        mode = 2;
        return;
      case -2:
        if (cursor + 7 < aboutTexts.length) {
          cursor += 7;
          return;
        }
        break;
      case -1:
        if (cursor >= 7) {
          cursor -= 7;
        }
        break;
      default:
        break;
    }
  }

  private void drawAbout(Graphics g) {
    for (int i = 0; i < 8; i++) {
      g.setColor(0x110000 * i + 0x440000);
      g.fillRect(0, screenHeight / 8 * i, screenWidth, screenHeight / 8);
    }
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    for (int i = 0; i < 7; i++) {
      if (cursor + i < aboutTexts.length) {
        drawOutlined(g, aboutTexts[cursor + i], screenWidth / 2, 10 + i * 16, false);
      }
    }
    if (cursor == 0) {
      drawArrow(g, 6);
      return;
    }
    if (cursor + 8 > aboutTexts.length) {
      drawArrow(g, 5);
      return;
    }
    drawArrow(g, 5);
    drawArrow(g, 6);
  }

  /**
   * Records the screen, list position and cursor that returnFromSection restores after a section
   * ends with opcode 48.
   */
  private void saveReturnPoint() {
    returnScreen = screen;
    listMarks[1][0] = listOffset;
    listMarks[1][1] = rowOffset;
    returnCursor = cursor;
  }

  /**
   * Background indexes 1..10 come from /tu.bin and higher ones from record 3 of store "b" (index
   * minus 11). Both sources start with a table of 2-byte little-endian offsets; each offset is
   * measured from just after that table entry and points at a 2-byte little-endian length followed
   * by the PNG bytes.
   */
  private void loadBackground(int index) {
    if (index > 10) {
      try {
        RecordStore store = RecordStore.openRecordStore("b", true);
        ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(3));
        // For index 12, this skips one 2-byte table entry to reach the second one.
        stream.skip((index - 11) * 2);
        int low = stream.read();
        stream.skip(stream.read() * 256 + low);
        low = stream.read();
        byte[] data = new byte[stream.read() * 256 + low];
        for (int i = 0; i < data.length; i++) {
          data[i] = (byte) stream.read();
        }
        background = Image.createImage(data, 0, data.length);
        store.closeRecordStore();
        try {
          stream.close();
        } catch (IOException e) {
        }
      } catch (RecordStoreException e) {
      }
      return;
    }
    InputStream in = getClass().getResourceAsStream("/tu.bin");
    // For index 1, nothing is skipped, so the first table entry is read.
    skipFully(in, (index - 1) * 2);
    try {
      int low = in.read();
      skipFully(in, in.read() * 256 + low);
      low = in.read();
      byte[] data = new byte[in.read() * 256 + low];
      int offset = 0;
      int read;
      // Reads in a loop because a single read may return fewer bytes than requested.
      do {
        read = in.read(data, offset, data.length - offset);
        offset += read;
      } while (read != -1 && offset < data.length);
      in.close();
      background = Image.createImage(data, 0, data.length);
    } catch (IOException e) {
      background = null;
    }
  }

  private void clearScreen(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0);
  }

  /**
   * Called from paint while fadeOut is set, and moves one step per paint. When a move between
   * places reaches full cover, it loads the new place background and hands over to fade-in;
   * otherwise the action depends on mode.
   */
  private void updateFadeOut() {
    if (moving) {
      fadeLevel++;
      if (fadeLevel == 15) {
        fadeOut = false;
        loadBackground(placeData[vars[2]][0]);
        fadeIn = true;
      }
      return;
    }
    switch (mode) {
      // In game mode a full cover restarts script execution from the current stream position, with
      // the screen still covered.
      case 0:
        fadeLevel++;
        if (fadeLevel == 15) {
          textPos = 0;
          fadeOut = false;
          scriptRunning = true;
          return;
        }
        break;
      // After a load, chapter 1 either resumes a continued save at the main tabs or starts the
      // story at section 2. Later chapters start at section 2 only right after a new chapter was
      // downloaded (newChapter 1) and otherwise resume at the main tabs.
      case 4:
        fadeLevel++;
        if (fadeLevel == 15) {
          textPos = 0;
          fadeOut = false;
          if (chapter == 1) {
            if (continued) {
              loadBackground(placeData[vars[2]][0]);
              cursor = 0;
              showingText = false;
              scriptRunning = false;
              fadeIn = true;
              screen = 10;
            } else {
              jumpToSection(2);
            }
          } else if (newChapter == 1) {
            jumpToSection(2);
          } else {
            loadBackground(placeData[vars[2]][0]);
            cursor = 0;
            showingText = false;
            scriptRunning = false;
            fadeIn = true;
            screen = 10;
          }
          mode = 0;
          return;
        }
        break;
      // In download mode this switches to game mode and starts section 2 at once; fadeOut stays
      // set, so later paints continue the fade through the mode 0 branch.
      case 6:
        mode = 0;
        jumpToSection(2);
        break;
      default:
        break;
    }
  }

  /**
   * Called from paint while fadeIn is set. At full cover it clears the dialogue, then steps
   * fadeLevel down to 0, after which keys are accepted again.
   */
  private void updateFadeIn() {
    if (fadeLevel == 15) {
      message = "";
      speaker = "";
      textPos = 0;
    }
    if (moving) {
      // On arrival at a place with a pending section, the section id is cleared first so it runs
      // once, and the fade stops at 15. The section therefore starts on a covered screen, and keys
      // stay blocked until the script fades in.
      if (fadeLevel == 15 && placeData[vars[2]][1] != 0) {
        message = "";
        int section = placeData[vars[2]][1];
        placeData[vars[2]][1] = 0;
        moving = false;
        fadeIn = false;
        jumpToSection(section);
        return;
      }
      fadeLevel--;
      if (fadeLevel == 0) {
        fadeIn = false;
        moving = false;
      }
      return;
    }
    fadeLevel--;
    if (fadeLevel == 0) {
      fadeIn = false;
      // A continued save that resumes at the main tabs (continued true, showingText false) does
      // not restart the script.
      if (!continued || showingText) {
        scriptRunning = true;
      }
    }
  }

  private void systemMenuKey(int keyCode) {
    // After a successful save, any key closes the menu back to the main tabs.
    if (saved) {
      cursor = returnCursor;
      stage = 100;
      screen = 10;
      return;
    }
    switch (keyCode) {
      case -7:
        stage = 100;
        cursor = returnCursor;
        screen = 10;
        break;
      case -6:
      case KEY_NUM5:
        // Cursor 1 saves, cursor 2 opens the exit confirmation, and cursor 0 returns to the game.
        if (cursor == 1) {
          if (saveGame()) {
            saved = true;
          }
          return;
        }
        if (cursor == 2) {
          cursor = 1;
          screen = 16;
          return;
        }
        stage = 100;
        cursor = returnCursor;
        screen = 10;
        return;
      case -2:
        if (cursor < 2) {
          cursor++;
          return;
        }
        break;
      case -1:
        if (cursor > 0) {
          cursor--;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Notes tabs: left and right wrap the cursor between clues (0) and items (1), and the centre key
   * opens the chosen list.
   */
  private void notesKey(int keyCode) {
    switch (keyCode) {
      case -7:
        screen = 10;
        cursor = notesReturnCursor;
        return;
      case -6:
        openPauseMenu();
        break;
      case -4:
        if (cursor != 1) {
          cursor++;
          return;
        }
        cursor = 0;
        return;
      case -3:
        if (cursor != 0) {
          cursor--;
          return;
        }
        cursor = 1;
        return;
      case KEY_NUM5:
        if (cursor == 0) {
          screen = 7;
          buildClueRows();
          return;
        }
        screen = 8;
        buildItemRows();
        cursor = 0;
        return;
      default:
        break;
    }
  }

  /**
   * Reacts only after a failed download: cursor 0 retries the download and reloads, while cursor 1
   * restores the title background and returns to the menu.
   */
  private void downloadPromptKey(int keyCode) {
    if (downloadFailed) {
      switch (keyCode) {
        case -6:
        case KEY_NUM5:
          if (cursor == 0) {
            downloadFailed = false;
            refresh();
            // On success, the state is saved again with pendingDownload cleared, and newChapter 1
            // makes the fade-out start section 2.
            if (downloadPack(chapter)) {
              pendingDownload = 0;
              newChapter = 1;
              loadGame(false);
              saveGame();
              fadeOut = true;
            } else {
              cursor = 0;
              downloadFailed = true;
            }
            return;
          }
          try {
            background = Image.createImage("/f.png");
          } catch (IOException e) {
          }
          cursor = 0;
          mode = 2;
          break;
        case -2:
          if (cursor == 0) {
            cursor = 1;
            return;
          }
          break;
        case -1:
          if (cursor == 1) {
            cursor = 0;
            return;
          }
          break;
        default:
          break;
      }
    }
  }

  private void exitConfirmKey(int keyCode) {
    switch (keyCode) {
      case -7:
        // A stage of 10 means the confirmation came from the system menu, so backing out returns
        // to the main tabs; otherwise it came from the pause menu, and restoreState puts back the
        // saved screen.
        if (stage == 10) {
          screen = 10;
          cursor = returnCursor;
          stage = 100;
          return;
        }
        restoreState();
        return;
      case -6:
      case KEY_NUM5:
        if (cursor == 1) {
          if (stage == 10) {
            screen = 10;
            cursor = returnCursor;
            stage = 100;
          } else {
            restoreState();
          }
          return;
        }
        // Confirming the exit frees the game data and reports the whole seconds since the game
        // started.
        unloadGame();
        try {
          stage = 100;
          background = Image.createImage("/f.png");
        } catch (IOException e) {
        }
        mode = 2;
        cursor = 0;
        showResult((int) (System.currentTimeMillis() - startTime) / 1000);
        break;
      case -2:
        if (cursor == 0) {
          cursor++;
          return;
        }
        break;
      case -1:
        if (cursor == 1) {
          cursor--;
          return;
        }
        break;
      default:
        break;
    }
  }

  private void peopleKey(int keyCode) {
    // An empty list sends any key straight back to the main tabs.
    if (rows.length == 0) {
      screen = 10;
      vars[1] = 0;
      cursor = 1;
      return;
    }
    switch (keyCode) {
      case -7:
        screen = 10;
        vars[1] = 0;
        cursor = 1;
        return;
      case -6:
        openPauseMenu();
        break;
      case -2:
        listDown();
        return;
      case -1:
        listUp();
        return;
      case KEY_NUM5:
        if (rows.length == 0) {
          return;
        }
        // Rows hold only names, so the character id is found by matching the name from index 1; if
        // no name matches, vars[1] keeps its previous value.
        for (int i = 1; i < characterNames.length; i++) {
          if (rows[listOffset + rowOffset][0].equals(characterNames[i])) {
            vars[1] = i;
            break;
          }
        }
        // A character with its own section plays that section first; otherwise the list position
        // is stored in listMarks[0] and the person tabs open.
        if (characterScripts[vars[1]] != 1) {
          saveReturnPoint();
          jumpToSection(characterScripts[vars[1]]);
          return;
        }
        listMarks[0][0] = listOffset;
        listMarks[0][1] = rowOffset;
        screen = 12;
        cursor = 0;
        return;
      default:
        break;
    }
  }

  /**
   * Person tabs: left and right toggle the cursor between topics (0) and items (2), so
   * drawPersonTabs places the highlight at 26 + 2 * 43 / 2 = 69.
   */
  private void personKey(int keyCode) {
    switch (keyCode) {
      case -7:
        buildPeopleRows();
        cursor = 1;
        listOffset = listMarks[0][0];
        rowOffset = listMarks[0][1];
        screen = 1;
        return;
      case -6:
        openPauseMenu();
        break;
      case -4:
        if (cursor == 2) {
          cursor = 0;
          return;
        }
        cursor = 2;
        return;
      case -3:
        if (cursor == 0) {
          cursor = 2;
          return;
        }
        cursor = 0;
        return;
      case KEY_NUM5:
        switch (cursor) {
          case 0:
            buildTopicRows();
            listOffset = 0;
            rowOffset = 0;
            screen = 2;
            break;
          case 2:
            buildItemRows();
            screen = 4;
            break;
          default:
            break;
        }
        cursor = 0;
        return;
      default:
        break;
    }
  }

  private void passwordKey(int keyCode) {
    // A value of 1 means the wrong-attempt text is showing; any key turns it back to the prompt.
    if (textPos == 1) {
      textPos = 0;
    }
    switch (keyCode) {
      case -7:
        showingText = false;
        scriptRunning = false;
        cursor = 0;
        screen = 10;
        break;
      case -6:
        openPauseMenu();
        break;
      case -3:
        if (input.length() > 0) {
          input.deleteCharAt(input.length() - 1);
        }
        break;
      case KEY_NUM0:
        input.append("0");
        break;
      case KEY_NUM1:
        input.append("1");
        break;
      case KEY_NUM2:
        input.append("2");
        break;
      case KEY_NUM3:
        input.append("3");
        break;
      case KEY_NUM4:
        input.append("4");
        break;
      case KEY_NUM5:
        input.append("5");
        break;
      case KEY_NUM6:
        input.append("6");
        break;
      case KEY_NUM7:
        input.append("7");
        break;
      case KEY_NUM8:
        input.append("8");
        break;
      case KEY_NUM9:
        input.append("9");
        break;
      default:
        break;
    }
    // Input is checked only once it reaches the password length. A match resumes the script with
    // the dialogue box, and a mismatch sets the flag and clears the digits, so an extra digit can
    // never be typed past the length.
    if (password.length() == input.toString().length()) {
      if (password.equals(input.toString())) {
        textPos = 0;
        showingText = true;
        message = "";
        speaker = "";
        scriptRunning = true;
        return;
      }
      textPos = 1;
      input = new StringBuffer();
    }
  }

  /**
   * Routes a key to the handler for the current screen; screens 3, 11 and 14 have no handler, so
   * their keys are ignored.
   */
  private void dispatchKey(int keyCode) {
    switch (screen) {
      case 0:
        moveKey(keyCode);
        return;
      case 1:
        peopleKey(keyCode);
        return;
      case 2:
        topicKey(keyCode);
        return;
      case 4:
        showItemKey(keyCode);
        return;
      case 5:
        choiceKey(keyCode);
        return;
      case 6:
        passwordKey(keyCode);
        return;
      case 7:
        clueKey(keyCode);
        return;
      case 8:
        itemNotesKey(keyCode);
        return;
      case 9:
        systemMenuKey(keyCode);
        return;
      case 10:
        mainKey(keyCode);
        return;
      case 12:
        personKey(keyCode);
        return;
      case 13:
        notesKey(keyCode);
        return;
      case 15:
        pauseMenuKey(keyCode);
        return;
      case 16:
        exitConfirmKey(keyCode);
        break;
      default:
        break;
    }
  }

  private void showItemKey(int keyCode) {
    if (rows.length == 0) {
      screen = 12;
      cursor = 2;
      return;
    }
    switch (keyCode) {
      case -7:
        screen = 12;
        cursor = 2;
        return;
      case -6:
        openPauseMenu();
        break;
      case -4:
        cursorRight();
        return;
      case -3:
        cursorLeft();
        return;
      case KEY_NUM5:
        if (rows.length == 0) {
          return;
        }
        // Item rows hold {name, image cell, section, item id}. The item id is placed in vars[4]
        // before the jump so that the section can test which item was shown.
        int section = Integer.parseInt(rows[cursor][2]);
        vars[4] = Integer.parseInt(rows[cursor][3]);
        jumpToSection(section);
        return;
      default:
        break;
    }
  }

  private void itemNotesKey(int keyCode) {
    if (rows.length == 0) {
      screen = 13;
      cursor = 1;
      return;
    }
    switch (keyCode) {
      case -7:
        // Leaving the item notes clears the examined item in vars[4].
        vars[4] = 0;
        screen = 13;
        cursor = 1;
        return;
      case -6:
        openPauseMenu();
        break;
      case -4:
        cursorRight();
        return;
      case -3:
        cursorLeft();
        return;
      case KEY_NUM5:
        if (rows.length == 0) {
          return;
        }
        vars[4] = Integer.parseInt(rows[cursor][3]);
        jumpToSection(Integer.parseInt(rows[cursor][2]));
        return;
      default:
        break;
    }
  }

  private void topicKey(int keyCode) {
    if (rows.length == 0) {
      screen = 12;
      cursor = 0;
      return;
    }
    switch (keyCode) {
      case -7:
        screen = 12;
        cursor = 0;
        return;
      case -6:
        openPauseMenu();
        break;
      case -2:
        listDown();
        return;
      case -1:
        listUp();
        return;
      case KEY_NUM5:
        if (rows.length == 0) {
          return;
        }
        // Topic rows hold {name, topic id, flag, section}. Clearing the flag in both the row and
        // topicData marks the topic as selected, which drawList shows by underlining it.
        int section = Integer.parseInt(rows[rowOffset + listOffset][3]);
        rows[rowOffset + listOffset][2] = "0";
        int topic = Integer.parseInt(rows[rowOffset + listOffset][1]);
        topicData[topic][1] = 0;
        jumpToSection(section);
        return;
      default:
        break;
    }
  }

  private void clueKey(int keyCode) {
    if (rows.length == 0) {
      screen = 13;
      cursor = 0;
      return;
    }
    switch (keyCode) {
      case -7:
        screen = 13;
        cursor = 0;
        return;
      case -6:
        openPauseMenu();
        break;
      case -4:
        cursorRight();
        return;
      case -3:
        cursorLeft();
        return;
      case KEY_NUM5:
        if (rows.length == 0) {
          return;
        }
        // Clue rows hold {title, text, section, clue id}, so column 2 is the section to run.
        jumpToSection(Integer.parseInt(rows[cursor][2]));
        return;
      default:
        break;
    }
  }

  private void choiceKey(int keyCode) {
    switch (keyCode) {
      case -7:
        // The back key closes the choice only when the script marked it cancelable.
        if (choiceCancelable) {
          screen = 10;
        }
        break;
      case -6:
        openPauseMenu();
        return;
      case -2:
        listDown();
        return;
      case -1:
        listUp();
        return;
      case KEY_NUM5:
        // Choice rows hold {label, section}, and the highlighted row is listOffset + rowOffset.
        jumpToSection(Integer.parseInt(rows[listOffset + rowOffset][1]));
        return;
      default:
        break;
    }
  }

  private void moveKey(int keyCode) {
    if (rows.length == 0) {
      screen = 10;
      cursor = 0;
      return;
    }
    switch (keyCode) {
      case -7:
        screen = 10;
        cursor = 0;
        return;
      case -6:
        openPauseMenu();
        break;
      case -2:
        listDown();
        return;
      case -1:
        listUp();
        return;
      case KEY_NUM5:
        if (rows.length == 0) {
          return;
        }
        // Sets the destination as the current place and starts a black fade-out. updateFadeOut
        // then loads that place's background and fades back in.
        vars[2] = Integer.parseInt(rows[listOffset + rowOffset][1]);
        fadeLevel = 0;
        moving = true;
        fadeOut = true;
        screen = 10;
        return;
      default:
        break;
    }
  }

  private void pauseMenuKey(int keyCode) {
    switch (keyCode) {
      case -7:
        restoreState();
        break;
      case -6:
      case KEY_NUM5:
        switch (cursor) {
          case 0:
            restoreState();
            break;
          case 1:
            cursor = 1;
            screen = 16;
            break;
          default:
            break;
        }
        return;
      case -2:
        if (cursor == 0) {
          cursor = 1;
          return;
        }
        break;
      case -1:
        if (cursor == 1) {
          cursor = 0;
          return;
        }
        break;
      default:
        break;
    }
  }

  private void mainKey(int keyCode) {
    switch (keyCode) {
      case -6:
        // Stores the current screen in stage (10 here) so that exitConfirmKey knows where to
        // return. A helper thread then keeps keys locked for 250 ms.
        returnCursor = cursor;
        saved = false;
        stage = screen;
        screen = 9;
        cursor = 0;
        threadMode = 3;
        keyLocked = true;
        new Thread(this).start();
        return;
      case -4:
        cursor = (cursor + 1) % 2;
        return;
      case -3:
        // Maps 0 to 1 and 1 to 0, so left and right both toggle between the two main tabs.
        cursor = Math.abs(cursor - 1) % 2;
        return;
      case KEY_NUM2:
        notesReturnCursor = (short) cursor;
        cursor = 0;
        screen = 13;
        break;
      case KEY_NUM5:
        // Cursor 0 opens the list of other known places, and cursor 1 lists the people at the
        // current place.
        fadeColor = 1;
        if (cursor == 0) {
          buildPlaceRows();
          return;
        }
        buildPeopleRows();
        return;
      default:
        break;
    }
  }

  /**
   * Fetches the pack for a chapter, whose first two bytes give its size with the high byte first,
   * then buffers the rest. Progress goes up by 10 after each ninth of that size and is capped at
   * 90 by setProgress. The bytes are then split into store "b" by storePack, and any IOException
   * returns false.
   */
  private boolean downloadPack(int chapter) {
    HttpConnection connection = null;
    InputStream inputStream = null;
    try {
      connection = (HttpConnection) Connector.open(System.getProperty("game.packs", "http://203.0.113.10/AVG/AVG_40/") + chapter + ".src", Connector.READ, true);
      inputStream = connection.openInputStream();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      int size = inputStream.read() * 256 + inputStream.read();
      int step = size / 9;
      int count = 0;
      textPos = 0;
      int byteVal;
      while ((byteVal = inputStream.read()) != -1) {
        outputStream.write(byteVal);
        count++;
        if (count % step == 0) {
          setProgress(textPos + 10);
        }
      }
      setProgress(90);
      byte[] data = outputStream.toByteArray();
      outputStream.close();
      storePack(new ByteArrayInputStream(data));
      inputStream.close();
      connection.close();
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
        if (connection != null) {
          connection.close();
        }
      } catch (IOException e) {
      }
    }
  }

  private void drawSideArrows(Graphics g) {
    // Left and right arrows appear only where another entry exists in that direction, and the
    // cursor moves over rows one at a time.
    if (cursor > 0 && cursor < rows.length - 1) {
      drawArrow(g, 3);
      drawArrow(g, 4);
      return;
    }
    if (cursor == 0) {
      drawArrow(g, 4);
      return;
    }
    drawArrow(g, 3);
  }

  private void drawItem(Graphics g) {
    drawOutlined(g, rows[cursor][0], screenWidth / 2, screenHeight * 6 / 8, false);
    // The item sheet is a strip of 35-pixel cells. Clipping to one cell and shifting the sheet
    // left by index * 35 shows a single icon; for example, cell 2 draws the sheet 70 px left of
    // the cell.
    g.setClip(screenWidth / 2 - 17, screenHeight / 4, 35, 35);
    g.drawImage(itemSheet, screenWidth / 2 - 17 - Integer.parseInt(rows[cursor][1]) * 35, screenHeight / 4, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Shows a two-row window starting at listOffset, with the pointer on row rowOffset 30 px apart.
   * On the topic screen, rows whose flag is 0 are underlined.
   */
  private void drawList(Graphics g) {
    setSmallFont(g);
    if (rows.length < 2) {
      g.setColor(0);
      g.drawImage(pointerImage, animFrame, 30, 0);
      if (screen != 2) {
        drawOutlined(g, rows[0][0], screenWidth / 2, 32, false);
      } else if (Integer.parseInt(rows[0][2]) == 0) {
        drawOutlined(g, rows[0][0], screenWidth / 2, 32, true);
      } else {
        drawOutlined(g, rows[0][0], screenWidth / 2, 32, false);
      }
      return;
    }
    g.drawImage(pointerImage, animFrame, 30 + rowOffset * 30, 0);
    if (screen != 2) {
      drawOutlined(g, rows[listOffset][0], screenWidth / 2, 32, false);
      drawOutlined(g, rows[listOffset + 1][0], screenWidth / 2, 62, false);
      return;
    }
    if (Integer.parseInt(rows[listOffset][2]) == 0) {
      drawOutlined(g, rows[listOffset][0], screenWidth / 2, 32, true);
    } else {
      drawOutlined(g, rows[listOffset][0], screenWidth / 2, 32, false);
    }
    if (Integer.parseInt(rows[listOffset + 1][2]) == 0) {
      drawOutlined(g, rows[listOffset + 1][0], screenWidth / 2, 62, true);
      return;
    }
    drawOutlined(g, rows[listOffset + 1][0], screenWidth / 2, 62, false);
  }

  private void drawClue(Graphics g) {
    g.setColor(0xFFFFFF);
    // Titles longer than 10 characters wrap onto a second line at character 10, and the clue text
    // is split the same way.
    if (rows[cursor][0].length() <= 10) {
      g.drawString(rows[cursor][0], screenWidth / 2, 95, 17);
    } else {
      g.drawString(rows[cursor][0].substring(0, 10), screenWidth / 2, 95, 17);
      g.drawString(rows[cursor][0].substring(10), screenWidth / 2, 110, 17);
    }
    if (rows[cursor][1].length() <= 10) {
      drawOutlined(g, rows[cursor][1], screenWidth / 2, 45, false);
      return;
    }
    drawOutlined(g, rows[cursor][1].substring(0, 10), screenWidth / 2, 45, false);
    drawOutlined(g, rows[cursor][1].substring(10), screenWidth / 2, 60, false);
  }

  /**
   * Arrow 2 shows when more rows lie below and arrow 1 when rows lie above; both show in the
   * middle of a longer list.
   */
  private void drawListArrows(Graphics g) {
    if (rows.length == 1) {
      return;
    }
    if (rowOffset == 0 && listOffset == 0) {
      drawArrow(g, 2);
      return;
    }
    if (rowOffset + listOffset + 1 == rows.length) {
      drawArrow(g, 1);
      return;
    }
    drawArrow(g, 1);
    drawArrow(g, 2);
  }

  /**
   * While dialogue is shown, the left soft key pauses, and down or 5 advances a finished page.
   * When the rest of the message has been shown, the script resumes instead.
   */
  private void gameKey(int keyCode) {
    if (keyCode == -6 && showingText) {
      openPauseMenu();
      return;
    }
    if (showingText) {
      if ((keyCode == -2 || keyCode == KEY_NUM5) && pageDone) {
        if (textPos + pageLength >= message.length()) {
          scriptRunning = true;
          return;
        }
        textPos += pageLength;
        typedChars = 0;
        layoutText();
        pageDone = false;
      }
      return;
    }
    dispatchKey(keyCode);
  }

  /**
   * The portrait is drawn before the top bar and text box so that those frames cover its edges.
   */
  private void drawGame(Graphics g) {
    drawBackground(g);
    if (showingText) {
      drawPortrait(g);
    }
    drawTopBar(g);
    drawTextBox(g);
    if (showingText) {
      drawMessage(g);
      return;
    }
    drawScreen(g);
  }

  /**
   * Relies on reset returning the in-memory script stream to offset 0, so that skipping
   * sectionOffsets[section] lands on the section body.
   */
  private void jumpToSection(int section) {
    try {
      saveReturnPoint();
      scriptStream.reset();
      textPos = 0;
      message = "";
      speaker = "";
      scriptStream.skip(sectionOffsets[section]);
      showingText = true;
      scriptRunning = true;
    } catch (IOException e) {
    }
  }

  /**
   * Pages by seven lines like the about screen, but paging down stops one line earlier.
   */
  private void helpKey(int keyCode) {
    switch (keyCode) {
      case -7:
        cursor = 2;
        mode = 2;
        return;
      case -2:
        if (cursor + 7 < helpLines.length - 1) {
          cursor += 7;
          return;
        }
        break;
      case -1:
        if (cursor >= 7) {
          cursor -= 7;
        }
        break;
      default:
        break;
    }
  }

  private void drawHelp(Graphics g) {
    for (int i = 0; i < 8; i++) {
      g.setColor(0x110000 * i + 0x440000);
      g.fillRect(0, screenHeight / 8 * i, screenWidth, screenHeight / 8);
    }
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    for (int i = 0; i < 7; i++) {
      if (cursor + i < helpLines.length) {
        drawOutlined(g, helpLines[cursor + i], screenWidth / 2, 10 + i * 16, false);
      }
    }
    if (cursor == 0) {
      drawArrow(g, 6);
      return;
    }
    if (cursor + 8 > helpLines.length) {
      drawArrow(g, 5);
      return;
    }
    drawArrow(g, 5);
    drawArrow(g, 6);
  }

  /**
   * Ids 1 and 2 mark rows above and below in lists, 3 and 4 left and right, and 5 and 6 the top
   * and bottom of help and about pages. Ids 1, 3, 4 and 5 draw the arrow image rotated by 180,
   * 270, 90 and 180 degrees through DirectGraphics, and animFrame makes each one bob.
   */
  private void drawArrow(Graphics g, int id) {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    switch (id) {
      case 1:
        dg.drawImage(arrowImage, 110, 30 + animFrame, 0, 180);
        return;
      case 2:
        g.drawImage(arrowImage, 110, 70 - animFrame, 0);
        return;
      case 3:
        dg.drawImage(arrowImage, 10 + animFrame, 45, 0, 270);
        return;
      case 4:
        dg.drawImage(arrowImage, 108 - animFrame, 45, 0, 90);
        return;
      case 5:
        dg.drawImage(arrowImage, 115, 2 + animFrame, 0, 180);
        return;
      case 6:
        g.drawImage(arrowImage, 115, 110 - animFrame, 0);
        break;
      default:
        break;
    }
  }

  private static void drawTextBox(Graphics g) {
    g.setColor(0x1C1F2D);
    g.fillRect(2, 92, 123, 33);
    g.setColor(0xA9A9A9);
    g.drawRect(1, 91, 125, 35);
    g.setColor(0x474954);
    g.drawRect(0, 90, 127, 37);
  }

  /**
   * Restores what openPauseMenu saved, so play continues exactly where the pause menu interrupted
   * it.
   */
  private void restoreState() {
    stage = 100;
    cursor = savedCursor;
    showingText = savedShowingText;
    scriptRunning = savedScriptRunning;
    screen = savedScreen;
  }

  private static void drawTopBar(Graphics g) {
    g.setColor(0x1C1F2D);
    g.fillRect(2, 2, 124, 15);
    g.setColor(0xA9A9A9);
    g.drawRect(1, 1, 126, 17);
    g.setColor(0x474954);
    g.drawRect(0, 0, 128, 19);
  }

  private static void drawNameBox(Graphics g) {
    g.setColor(0x1C1F2D);
    g.fillRect(3, 73, 38, 16);
    g.setColor(0xA9A9A9);
    g.drawRect(2, 72, 39, 17);
    g.setColor(0x474954);
    g.drawRect(1, 71, 41, 19);
  }

  /**
   * Resets every game table to empty, sized for 15 places and characters, 100 topics, 20 items and
   * clues, and 50 variables. An empty string marks an unknown entry, which the row builders depend
   * on.
   */
  private void initTables() {
    background = null;
    placeNames = new String[15];
    characterNames = new String[15];
    topicNames = new String[100];
    itemNames = new String[20];
    clues = new String[20][2];
    for (int i = 0; i < placeNames.length; i++) {
      placeNames[i] = "";
    }
    for (int i = 0; i < characterNames.length; i++) {
      characterNames[i] = "";
    }
    for (int i = 0; i < topicNames.length; i++) {
      topicNames[i] = "";
    }
    for (int i = 0; i < itemNames.length; i++) {
      itemNames[i] = "";
    }
    for (int i = 0; i < clues.length; i++) {
      for (int j = 0; j < clues[0].length; j++) {
        clues[i][j] = "";
      }
    }
    placeData = new int[15][2];
    topics = new int[15][15][6];
    placeCharacters = new int[15][10];
    characterScripts = new int[15];
    topicData = new int[100][2];
    itemData = new int[20][2];
    clueData = new int[20];
    vars = new int[50];
    placeNameTable = new String[15];
    characterNameTable = new String[15];
    topicNameTable = new String[100];
    itemNameTable = new String[20];
    clueTable = new String[20][2];
    message = "";
    speaker = "";
  }

  /**
   * Sets the loading screen, then clears the tables, loads the data and builds the section index.
   * indexSections must run after loadData, because it reads the scriptStream that loadScript
   * creates.
   */
  private void loadGame(boolean fromJar) {
    mode = 4;
    initTables();
    loadData(fromJar);
    indexSections();
  }

  private void loadData(boolean fromJar) {
    loadScript(fromJar);
    loadAnimData(fromJar);
    readTables();
    try {
      itemSheet = Image.createImage("/aaa.png");
    } catch (IOException e) {
    }
  }

  // 建立脚本段号到流内偏移的索引
  private void indexSections() {
    // Byte 0 of the script holds the number of sections. Each section is stored as an id byte, a
    // 2-byte little-endian length and the body, and section 1's body starts at offset 4. For
    // example, if section 1 is 100 bytes long, the next id sits at 104 and its body at 107.
    try {
      scriptStream.reset();
      int size = scriptStream.read();
      sectionOffsets = new int[256];
      sectionOffsets[1] = 4;
      int offset = sectionOffsets[1];
      for (int i = 2; i <= size; i++) {
        scriptStream.reset();
        scriptStream.skip(offset - 2);
        int length = scriptStream.read() + scriptStream.read() * 256;
        scriptStream.skip(length);
        int sectionId = scriptStream.read();
        sectionOffsets[sectionId] = offset + length + 3;
        offset = sectionOffsets[sectionId];
      }
    } catch (IOException e) {
    }
  }

  /**
   * Scans section 1 as a table of definitions: a tag byte, an id byte, then UTF strings read
   * through dataIn, which shares the stream position. Tag 45 ends the scan, and other tags are
   * skipped one byte at a time.
   */
  private void readTables() {
    try {
      scriptStream.reset();
      scriptStream.skip(4L);
      boolean reading = true;
      while (reading) {
        int tag = scriptStream.read();
        if (tag == 45) {
          reading = false;
          continue;
        }
        switch (tag) {
          case 23: {
            int id = scriptStream.read();
            placeNameTable[id] = dataIn.readUTF();
            break;
          }
          case 25: {
            int id = scriptStream.read();
            characterNameTable[id] = dataIn.readUTF();
            break;
          }
          case 28: {
            int id = scriptStream.read();
            topicNameTable[id] = dataIn.readUTF();
            break;
          }
          case 29: {
            int id = scriptStream.read();
            clueTable[id][0] = dataIn.readUTF();
            clueTable[id][1] = dataIn.readUTF();
            break;
          }
          case 31: {
            int id = scriptStream.read();
            itemNameTable[id] = dataIn.readUTF();
            break;
          }
          default:
            break;
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Keys are dropped while the overlay is busy, while keys are locked, and during any fade, wait
   * or shake; otherwise they are routed by mode.
   */
  public final void keyPressed(int keyCode) {
    lastKey = keyCode;
    if (overlay != null && overlay.busy) {
      return;
    }
    if (overlay != null && overlay.exiting) {
      MIDlet1.exitApp();
      return;
    }
    if (keyLocked) {
      return;
    }
    if (fadeLevel == 0 && !waiting && !shaking) {
      switch (mode) {
        case 0:
          gameKey(keyCode);
          return;
        case 2:
          menuKey(keyCode);
          return;
        case 3:
          helpKey(keyCode);
          return;
        case 5:
          aboutKey(keyCode);
          return;
        case 6:
          downloadPromptKey(keyCode);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Reads /a.bin fully into memory, raising progress every 3000 bytes, so that loadPortrait can
   * reset and skip within it. Later chapters also decompress the second pack from record 2 of
   * store "b" into packStream.
   */
  private void loadAnimData(boolean fromJar) {
    InputStream in = getClass().getResourceAsStream("/a.bin");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int count = 0;
    try {
      for (int b = in.read(); b != -1; b = in.read()) {
        count++;
        if (count % 3000 == 0) {
          if (fromJar) {
            setProgress(textPos + 10);
          } else {
            setProgress(textPos + 23);
          }
        }
        baos.write(b);
      }
      in.close();
    } catch (IOException e) {
    }
    byte[] data = baos.toByteArray();
    try {
      baos.close();
    } catch (IOException e) {
    }
    animStream = new ByteArrayInputStream(data);
    if (!fromJar) {
      try {
        RecordStore store = RecordStore.openRecordStore("b", true);
        byte[] pack = decompress(store.getRecord(2));
        packStream = new ByteArrayInputStream(pack);
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
  }

  /**
   * Opens the save twice: first to pick the script source from the chapter byte (1 means the jar)
   * and load the tables, then to restore state.
   */
  private boolean loadSave() {
    try {
      RecordStore stateStore = RecordStore.openRecordStore("a", true);
      if (stateStore.getNumRecords() == 0) {
        stateStore.closeRecordStore();
        return false;
      }
      byte[] stateData = stateStore.getRecord(1);
      if (stateData[0] == 1) {
        loadGame(true);
      } else {
        loadGame(false);
      }
      stateStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    try {
      RecordStore stateStore = RecordStore.openRecordStore("a", true);
      byte[] bytes = stateStore.getRecord(1);
      int pos = 0;
      chapter = bytes[pos++];
      newChapter = bytes[pos++];
      pendingDownload = bytes[pos++];
      for (int i = 0; i < placeData.length; i++) {
        for (int j = 0; j < placeData[0].length; j++) {
          // Adding 256 and taking the remainder undoes the signed byte cast made in saveGame; for
          // example, a stored -56 comes back as 200.
          placeData[i][j] = (bytes[pos++] + 256) % 256;
        }
      }
      for (int i = 0; i < topics.length; i++) {
        for (int j = 0; j < topics[0].length; j++) {
          for (int k = 0; k < topics[0][0].length; k++) {
            topics[i][j][k] = (bytes[pos++] + 256) % 256;
          }
        }
      }
      for (int i = 0; i < placeCharacters.length; i++) {
        for (int j = 0; j < placeCharacters[0].length; j++) {
          placeCharacters[i][j] = (bytes[pos++] + 256) % 256;
        }
      }
      for (int i = 0; i < characterScripts.length; i++) {
        characterScripts[i] = (bytes[pos++] + 256) % 256;
      }
      for (int i = 0; i < topicData.length; i++) {
        for (int j = 0; j < topicData[0].length; j++) {
          topicData[i][j] = (bytes[pos++] + 256) % 256;
        }
      }
      for (int i = 0; i < itemData.length; i++) {
        for (int j = 0; j < itemData[0].length; j++) {
          itemData[i][j] = (bytes[pos++] + 256) % 256;
        }
      }
      for (int i = 0; i < clueData.length; i++) {
        clueData[i] = (bytes[pos++] + 256) % 256;
      }
      for (int i = 0; i < vars.length; i++) {
        vars[i] = (bytes[pos++] + 256) % 256;
      }
      setProgress(90);
      // The restored data arrays decide which names become visible again.
      syncTables();
      stateStore.closeRecordStore();
      return true;
    } catch (RecordStoreException e) {
      return false;
    }
  }

  private void loadScript(boolean fromJar) {
    setProgress(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Chapter 1 copies the jar script into a byte array so that reset and skip work for section
    // jumps. After a read error, the inner loop is entered again on the same stream.
    if (fromJar) {
      scriptStream = getClass().getResourceAsStream("/script.bin");
      int count = 0;
      while (true) {
        try {
          while (true) {
            count++;
            if (count % 5000 == 0) {
              setProgress(textPos + 10);
            }
            int byteVal = scriptStream.read();
            if (byteVal == -1) {
              break;
            }
            out.write(byteVal);
          }
        } catch (IOException e) {
          continue;
        }
        try {
          scriptStream.close();
        } catch (IOException e) {
        }
        scriptStream = new ByteArrayInputStream(out.toByteArray());
        break;
      }
    } else {
      try {
        RecordStore store = RecordStore.openRecordStore("b", true);
        // Later chapters decompress the script from record 1 of store "b".
        byte[] script = decompress(store.getRecord(1));
        scriptStream = new ByteArrayInputStream(script);
        store.closeRecordStore();
      } catch (RecordStoreException e) {
      }
    }
    // UTF strings and single bytes are read from the same position, because dataIn wraps
    // scriptStream.
    dataIn = new DataInputStream(scriptStream);
  }

  /**
   * Lists the non-empty character slots of the current place as {name, id}, resets the window to
   * the top and switches to the people screen.
   */
  private void buildPeopleRows() {
    int count = 0;
    for (int i = 0; i < placeCharacters[0].length; i++) {
      if (placeCharacters[vars[2]][i] != 0) {
        count++;
      }
    }
    rows = new String[count][2];
    int index = 0;
    for (int i = 0; i < placeCharacters[0].length; i++) {
      if (placeCharacters[vars[2]][i] != 0) {
        rows[index][0] = characterNames[placeCharacters[vars[2]][i]];
        rows[index++][1] = placeCharacters[vars[2]][i] + "";
      }
    }
    rowOffset = 0;
    listOffset = 0;
    screen = 1;
  }

  private void buildPlaceRows() {
    int count = 0;
    for (int i = 1; i < placeNames.length; i++) {
      // The current place and unnamed places are left out, and index 0 is never listed.
      if (i != vars[2] && !placeNames[i].equals("")) {
        count++;
      }
    }
    rows = new String[count][2];
    int index = 0;
    for (int i = 1; i < placeNames.length; i++) {
      if (i != vars[2] && !placeNames[i].equals("")) {
        rows[index][0] = placeNames[i];
        rows[index][1] = i + "";
        index++;
      }
    }
    rowOffset = 0;
    listOffset = 0;
    screen = 0;
  }

  /**
   * Lists the topics of the current place and person as {name, topic id, flag, section}; the
   * window position is set by the caller.
   */
  private void buildTopicRows() {
    int count = 0;
    for (int i = 0; i < topics[0][0].length; i++) {
      if (topics[vars[2]][vars[1]][i] != 0) {
        count++;
      }
    }
    rows = new String[count][4];
    int index = 0;
    for (int i = 0; i < topics[0][0].length; i++) {
      if (topics[vars[2]][vars[1]][i] != 0) {
        rows[index][0] = topicNames[topics[vars[2]][vars[1]][i]];
        rows[index][1] = topics[vars[2]][vars[1]][i] + "";
        rows[index][2] = topicData[topics[vars[2]][vars[1]][i]][1] + "";
        rows[index++][3] = topicData[topics[vars[2]][vars[1]][i]][0] + "";
      }
    }
  }

  /**
   * After a load, fills in the visible names for each entry whose data is nonzero, taking them
   * from the tables read out of section 1.
   */
  private void syncTables() {
    for (int i = 0; i < placeData.length; i++) {
      if (placeData[i][0] != 0) {
        placeNames[i] = placeNameTable[i];
      }
    }
    for (int i = 0; i < characterScripts.length; i++) {
      if (characterScripts[i] != 0) {
        characterNames[i] = characterNameTable[i];
      }
    }
    for (int i = 0; i < topicData.length; i++) {
      if (topicData[i][0] != 0) {
        topicNames[i] = topicNameTable[i];
      }
    }
    for (int i = 0; i < itemNames.length; i++) {
      if (itemData[i][0] != 0) {
        itemNames[i] = itemNameTable[i];
      }
    }
    for (int i = 0; i < clues.length; i++) {
      if (clueData[i] != 0) {
        clues[i][0] = clueTable[i][0];
        clues[i][1] = clueTable[i][1];
      }
    }
  }

  /**
   * Lists named items from index 1 as {name, image cell, section, item id}.
   */
  private void buildItemRows() {
    int count = 0;
    for (int i = 1; i < itemNames.length; i++) {
      if (!itemNames[i].equals("")) {
        count++;
      }
    }
    rows = new String[count][4];
    int index = 0;
    for (int i = 1; i < itemNames.length; i++) {
      if (!itemNames[i].equals("")) {
        rows[index][0] = itemNames[i];
        rows[index][1] = itemData[i][0] + "";
        rows[index][2] = itemData[i][1] + "";
        rows[index++][3] = i + "";
      }
    }
  }

  /**
   * Lists held clues from index 1 as {title, text, section, clue id}.
   */
  private void buildClueRows() {
    int count = 0;
    for (int i = 1; i < clues.length; i++) {
      if (!clues[i][0].equals("")) {
        count++;
      }
    }
    rows = new String[count][4];
    int index = 0;
    for (int i = 1; i < clues.length; i++) {
      if (!clues[i][0].equals("")) {
        rows[index][0] = clues[i][0];
        rows[index][1] = clues[i][1];
        rows[index][2] = clueData[i] + "";
        rows[index++][3] = i + "";
      }
    }
  }

  /**
   * Splash steps: 1 reveals the bar 5 px wider on each paint, 2 shows the intro image for three
   * paints, 3 shows the first logo for eight paints, and 5 shows the second logo for twenty. The
   * images are then dropped and the title menu starts.
   */
  private void drawSplash(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight);
    switch (stage) {
      case 1:
        cursor += 5;
        g.setClip((screenWidth - introBar.getWidth()) >> 1, screenHeight - 2 - introBar.getHeight(), cursor, introBar.getHeight());
        g.drawImage(introBar, (screenWidth - introBar.getWidth()) >> 1, screenHeight - 2 - introBar.getHeight(), 0);
        if (cursor >= introBar.getWidth()) {
          stage = 2;
          cursor = 0;
          return;
        }
        break;
      case 2:
        cursor++;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(introImage, (screenWidth - introImage.getWidth()) / 2, (screenHeight - introImage.getHeight()) / 2, 0);
        g.drawImage(introBar, (screenWidth - introBar.getWidth()) / 2, screenHeight - 2 - introBar.getHeight(), 0);
        if (cursor > 2) {
          stage = 3;
          cursor = 0;
          return;
        }
        break;
      case 3:
        cursor += 5;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(publisherLogo, screenWidth / 2 - publisherLogo.getWidth() / 2, screenHeight / 2 - publisherLogo.getHeight() / 2, 0);
        if (cursor >= 40) {
          stage = 5;
          cursor = 0;
        }
        g.setColor(0);
        g.drawString("\u6837\u4f8b\u53d1\u884c\u5546", screenWidth >> 1, 100, 17);
        return;
      case 5:
        cursor++;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(developerLogo, screenWidth / 2 - developerLogo.getWidth() / 2, 38, 0);
        g.setColor(0);
        g.drawString("\u793a\u4f8b\u5de5\u4f5c\u5ba4", screenWidth >> 1, 100, 17);
        if (cursor >= 20) {
          introImage = null;
          introBar = null;
          publisherLogo = null;
          developerLogo = null;
          try {
            background = Image.createImage("/f.png");
            cursor = 0;
          } catch (IOException e) {
          }
          stage = 100;
          System.gc();
          mode = 2;
        }
        break;
      default:
        break;
    }
  }

  private void menuKey(int keyCode) {
    // The no-save notice takes the next key only to dismiss it.
    if (noSave) {
      noSave = false;
      cursor = 1;
      return;
    }
    switch (keyCode) {
      case -6:
      case KEY_NUM5:
        switch (cursor) {
          case 0:
            continued = false;
            chapter = 1;
            loadGame(true);
            fadeColor = 1;
            fadeOut = true;
            startTime = System.currentTimeMillis();
            return;
          case 1:
            continued = true;
            try {
              RecordStore stateStore = RecordStore.openRecordStore("a", true);
              if (stateStore.getNumRecords() > 0) {
                byte[] record = stateStore.getRecord(1);
                chapter = record[0];
                // A chapter above 1 whose save still has pendingDownload set downloads that
                // chapter's pack first and then reloads.
                if (record[0] > 1 && record[2] == 1) {
                  mode = 6;
                  pendingDownload = 1;
                  refresh();
                  if (downloadPack(record[0])) {
                    pendingDownload = 0;
                    newChapter = 1;
                    loadGame(false);
                    saveGame();
                    fadeOut = true;
                  } else {
                    cursor = 0;
                    downloadFailed = true;
                  }
                  stateStore.closeRecordStore();
                  return;
                }
              }
              stateStore.closeRecordStore();
              // If there is no save record, the no-save notice is shown in place of the menu
              // label.
              if (loadSave()) {
                fadeColor = 1;
                fadeOut = true;
              } else {
                noSave = true;
              }
            } catch (RecordStoreException e) {
            }
            startTime = System.currentTimeMillis();
            return;
          case 2:
            cursor = 0;
            mode = 3;
            return;
          case 3:
            cursor = 0;
            mode = 5;
            return;
          case 4:
            MIDlet1.exitApp();
            return;
          default:
            return;
        }
      case -2:
        cursor++;
        if (cursor > menuItems.length - 1) {
          cursor = 0;
          return;
        }
        break;
      case -1:
        cursor--;
        if (cursor < 0) {
          cursor = menuItems.length - 1;
          return;
        }
        break;
      default:
        break;
    }
  }

  private void drawMenu(Graphics g) {
    if (background != null) {
      g.drawImage(background, 0, 0, 0);
    }
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    if (noSave) {
      g.drawString("\u6ca1\u6709\u5b58\u6863", screenWidth / 2 + 1, 88, 17);
      return;
    }
    g.drawString(menuItems[cursor], screenWidth / 2 + 1, 88, 17);
  }

  /**
   * Draws the current mode, then the fade overlay on top, and advances the fade state once per
   * paint. Fade speed is therefore tied to repaint frequency.
   */
  protected final void paint(Graphics g) {
    canvasGraphics = g;
    clearScreen(g);
    setSmallFont(g);
    if (overlay != null && overlay.busy) {
      overlay.paint();
      return;
    }
    if (overlay != null && overlay.exiting) {
      MIDlet1.exitApp();
      return;
    }
    if (loadingPortrait) {
      return;
    }
    // A shake runs for seven paints, translating the view by a fixed offset each time, then stops.
    if (shaking) {
      switch (shakeStep) {
        case 0:
          g.translate(5, 5);
          shakeStep++;
          break;
        case 1:
          g.translate(-3, 3);
          shakeStep++;
          break;
        case 2:
          g.translate(3, -3);
          shakeStep++;
          break;
        case 3:
          g.translate(-4, 5);
          shakeStep++;
          break;
        case 4:
          g.translate(4, -5);
          shakeStep++;
          break;
        case 5:
          g.translate(-3, -3);
          shakeStep++;
          break;
        default:
          g.translate(-5, 5);
          shaking = false;
          shakeStep = 0;
          break;
      }
    }
    switch (mode) {
      case 0:
        drawGame(g);
        break;
      case 1:
        drawSplash(g);
        break;
      case 2:
        drawMenu(g);
        break;
      case 3:
        drawHelp(g);
        break;
      case 4:
        drawLoading(g, true);
        break;
      case 5:
        drawAbout(g);
        break;
      case 6:
        if (!downloadFailed) {
          drawLoading(g, false);
          break;
        }
        drawDownloadPrompt(g);
        break;
      default:
        break;
    }
    if (fadeLevel > 0) {
      Image image;
      switch (fadeColor) {
        case 1:
          // The alpha is 0x11 times the level, so level 5 gives 0x55 and level 15 gives 0xFF,
          // which is opaque. A single one-pixel row is created and stamped on every row of the
          // screen.
          image = DirectUtils.createImage(screenWidth, 1, 0x11000000 * fadeLevel);
          break;
        case 2:
          image = DirectUtils.createImage(screenWidth, 1, 0x11000000 * fadeLevel + 0xFFFFFF);
          break;
        default:
          image = DirectUtils.createImage(screenWidth, 1, 0x11000000 * fadeLevel + 0xFF0000);
          break;
      }
      for (int i = screenHeight - 1; i >= 0; i--) {
        g.drawImage(image, 0, i, 0);
      }
      System.gc();
    }
    if (fadeIn) {
      updateFadeIn();
    }
    if (fadeOut) {
      updateFadeOut();
    }
    g.setColor(0xFF0000);
    setSmallFont(g);
  }

  // 执行一条脚本指令
  private void runOpcode(int opCode) {
    // Operands follow each opcode in the stream, and most are single unsigned bytes. The opcode
    // numbers for places, characters, topics, clues and items are the same values readTables uses
    // as tags.
    switch (opCode) {
      case 16:
        fadeIn = true;
        scriptRunning = false;
        return;
      case 17:
        fadeOut = true;
        try {
          // Opcode 17 takes one byte giving the fade colour and pauses the script until the fade
          // completes.
          fadeColor = scriptStream.read();
        } catch (IOException e) {
        }
        scriptRunning = false;
        return;
      case 18:
        try {
          // Opcode 18 sets the current place; place 0 clears the background.
          vars[2] = scriptStream.read();
          if (vars[2] != 0) {
            loadBackground(placeData[vars[2]][0]);
          } else {
            background = null;
          }
        } catch (Exception e) {
        }
        return;
      case 19:
        showMessage();
        return;
      case 20:
        loadPortrait();
        return;
      case 21:
        startWait();
        return;
      case 22:
        return;
      case 23:
        addPlace();
        return;
      case 24:
        setPlaceScript();
        return;
      case 25:
        addCharacter();
        return;
      case 26:
        addPersonToPlace();
        return;
      case 27:
        removePersonFromPlace();
        return;
      case 28:
        addTopic();
        return;
      case 29:
        addClue();
        return;
      case 30:
        removeClue();
        return;
      case 31:
        addItem();
        return;
      case 32:
        removeItem();
        return;
      case 33:
        nextChapter();
        return;
      case 34:
        gotoSection();
        return;
      case 35:
        try {
          // Opcode 35 sets a variable, and opcodes 36 and 37 add to it or subtract from it.
          int varIndex = scriptStream.read();
          int value = scriptStream.read();
          vars[varIndex] = value;
        } catch (IOException e) {
        }
        return;
      case 36:
        addToVar();
        return;
      case 37:
        try {
          int varIndex = scriptStream.read();
          int value = scriptStream.read();
          vars[varIndex] -= value;
        } catch (IOException e) {
        }
        return;
      case 41:
        showChoice();
        return;
      case 45:
        endSection();
        return;
      case 46:
        shaking = true;
        return;
      case 47:
        askPassword();
        return;
      case 48:
        returnFromSection();
        return;
      case 49:
        return;
      case 50:
        return;
      case 51:
        conditionalJump();
        return;
      case 52:
        removeTopic();
        return;
      case 53:
        try {
          int id = scriptStream.read();
          int value = scriptStream.read();
          clueData[id] = value;
        } catch (IOException e) {
        }
        return;
      case 54:
        try {
          int id = scriptStream.read();
          int value = scriptStream.read();
          itemData[id][1] = value;
        } catch (IOException e) {
        }
        return;
      case 55:
        try {
          int id = scriptStream.read();
          placeNames[id] = "";
          placeData[id] = new int[2];
          topics[id] = new int[15][10];
          placeCharacters[id] = new int[10];
        } catch (IOException e) {
        }
        return;
      case 56:
        try {
          int from = scriptStream.read();
          int to = scriptStream.read();
          vars[to] = vars[from];
        } catch (IOException e) {
        }
        return;
      case 57:
        // Opcode 57 ends the game: it frees the data and reports the elapsed seconds.
        cursor = 0;
        unloadGame();
        showResult((int) (System.currentTimeMillis() - startTime) / 1000);
        break;
      default:
        break;
    }
  }

  // 将下载的资源包拆分写入记录库 "b" 的三条记录
  private static void storePack(ByteArrayInputStream stream) throws IOException {
    // After a 6-byte header, three blocks follow, each with a 2-byte little-endian length. For
    // blocks 1 and 2, the length includes two bytes that are skipped. Deleting and recreating the
    // store makes the records get ids 1, 2 and 3, which the loaders read.
    stream.reset();
    stream.skip(6L);
    try {
      RecordStore store = RecordStore.openRecordStore("b", true);
      store.closeRecordStore();
      RecordStore.deleteRecordStore("b");
      RecordStore newStore = RecordStore.openRecordStore("b", true);
      for (int i = 1; i < 4; i++) {
        int length = stream.read() + stream.read() * 256;
        byte[] data;
        if (i == 3) {
          data = new byte[length];
        } else {
          stream.skip(2L);
          data = new byte[length - 2];
        }
        for (int j = 0; j < data.length; j++) {
          data[j] = (byte) stream.read();
        }
        newStore.addRecord(data, 0, data.length);
      }
      newStore.closeRecordStore();
    } catch (RecordStoreException e) {
      throw new IOException(e.toString());
    }
  }

  /**
   * Forces the repaint to finish before returning, so that loading and download screens update
   * during long operations on this thread.
   */
  public final void refresh() {
    repaint();
    serviceRepaints();
  }

  /**
   * Closes the streams, drops every game table and image, and returns to the title menu with its
   * background.
   */
  private void unloadGame() {
    try {
      scriptStream.close();
      dataIn.close();
      animStream.close();
      if (packStream != null) {
        packStream.close();
      }
    } catch (IOException e) {
    }
    scriptStream = null;
    dataIn = null;
    animStream = null;
    packStream = null;
    placeNameTable = null;
    placeNames = null;
    characterNameTable = null;
    characterNames = null;
    topicNameTable = null;
    topicNames = null;
    itemNameTable = null;
    itemNames = null;
    clueTable = null;
    clues = null;
    sectionOffsets = null;
    placeData = null;
    placeCharacters = null;
    characterScripts = null;
    topicData = null;
    itemData = null;
    clueData = null;
    vars = null;
    portrait = null;
    developerLogo = null;
    itemSheet = null;
    try {
      background = Image.createImage("/f.png");
    } catch (IOException e) {
    }
    System.gc();
    scriptRunning = false;
    mode = 2;
  }

  /**
   * The main loop (mode 1) keeps running after the wait and unlock threads finish, because each
   * thread reads threadMode only once when it starts.
   */
  public final void run() {
    if (threadMode == 1) {
      while (true) {
        if (overlay.busy) {
          overlay.update();
          try {
            Thread.sleep(frameDelay);
          } catch (InterruptedException e) {
          }
        } else {
          if (overlay.exiting) {
            MIDlet1.exitApp();
            return;
          }
          // While the script is running, opcodes execute with no sleep and no repaint in between,
          // until one of them clears scriptRunning or a fade begins.
          animFrame = (byte) (++animFrame % 3);
          if (scriptRunning && !fadeOut && !fadeIn) {
            try {
              runOpcode(scriptStream.read());
              continue;
            } catch (IOException e) {
              continue;
            }
          }
          try {
            Thread.sleep(frameDelay);
          } catch (InterruptedException e) {
          }
        }
        refresh();
      }
    }
    if (threadMode == 2) {
      try {
        // A wait sleeps 60 ms per tick; for example, 10 ticks pause the script for 600 ms.
        Thread.sleep(waitTicks * 60);
      } catch (InterruptedException e) {
      }
      waiting = false;
      threadMode = 1;
      scriptRunning = true;
      return;
    }
    pause();
    keyLocked = false;
    threadMode = 1;
  }

  private boolean saveGame() {
    // The tables fill 3 + 30 + 1350 + 150 + 15 + 200 + 40 + 20 + 50 = 1858 of the 1860 bytes, in
    // the same order that loadSave reads them back. Each value is cast to a single byte.
    byte[] b = new byte[1860];
    int count = 0;
    b[count++] = (byte) chapter;
    b[count++] = (byte) newChapter;
    b[count++] = (byte) pendingDownload;
    for (int i = 0; i < placeData.length; i++) {
      for (int j = 0; j < placeData[0].length; j++) {
        b[count++] = (byte) placeData[i][j];
      }
    }
    for (int i = 0; i < topics.length; i++) {
      for (int j = 0; j < topics[0].length; j++) {
        for (int k = 0; k < topics[0][0].length; k++) {
          b[count++] = (byte) topics[i][j][k];
        }
      }
    }
    for (int i = 0; i < placeCharacters.length; i++) {
      for (int j = 0; j < placeCharacters[0].length; j++) {
        b[count++] = (byte) placeCharacters[i][j];
      }
    }
    for (int i = 0; i < characterScripts.length; i++) {
      b[count++] = (byte) characterScripts[i];
    }
    for (int i = 0; i < topicData.length; i++) {
      for (int j = 0; j < topicData[0].length; j++) {
        b[count++] = (byte) topicData[i][j];
      }
    }
    for (int i = 0; i < itemData.length; i++) {
      for (int j = 0; j < itemData[0].length; j++) {
        b[count++] = (byte) itemData[i][j];
      }
    }
    for (int i = 0; i < clueData.length; i++) {
      b[count++] = (byte) clueData[i];
    }
    for (int i = 0; i < vars.length; i++) {
      b[count++] = (byte) vars[i];
    }
    try {
      RecordStore store = RecordStore.openRecordStore("a", true);
      store.closeRecordStore();
      // Recreating store "a" keeps the save in record id 1, the one that loadSave and menuKey
      // read.
      RecordStore.deleteRecordStore("a");
      RecordStore newStore = RecordStore.openRecordStore("a", true);
      newStore.addRecord(b, 0, b.length);
      newStore.closeRecordStore();
      return true;
    } catch (RecordStoreException e) {
      return false;
    }
  }

  /**
   * Saves the dialogue and script state, screen and cursor for restoreState, then shows the pause
   * menu with keys locked for 250 ms.
   */
  private void openPauseMenu() {
    savedShowingText = showingText;
    savedScriptRunning = scriptRunning;
    showingText = false;
    scriptRunning = false;
    savedScreen = screen;
    savedCursor = cursor;
    cursor = 0;
    screen = 15;
    threadMode = 3;
    keyLocked = true;
    new Thread(this).start();
  }

  /**
   * Operands are the clue id and its section; the title and text come from the tables read out of
   * section 1.
   */
  private void addClue() {
    try {
      int id = scriptStream.read();
      clues[id][0] = clueTable[id][0];
      clues[id][1] = clueTable[id][1];
      clueData[id] = scriptStream.read();
    } catch (IOException e) {
    }
  }

  private void addCharacter() {
    try {
      int id = scriptStream.read();
      characterNames[id] = characterNameTable[id];
      characterScripts[id] = scriptStream.read();
    } catch (IOException e) {
    }
  }

  /**
   * Operands are the place id, background index and arrival section, where 0xFF stands for no
   * section.
   */
  private void addPlace() {
    try {
      int id = scriptStream.read();
      placeNames[id] = placeNameTable[id];
      placeData[id][0] = scriptStream.read();
      placeData[id][1] = scriptStream.read();
      if (placeData[id][1] == 0xFF) {
        placeData[id][1] = 0;
      }
    } catch (IOException e) {
    }
  }

  /**
   * Adds the person to the first empty of the place's ten slots. A duplicate or a full place
   * leaves the slots unchanged.
   */
  private void addPersonToPlace() {
    try {
      int place = scriptStream.read();
      int person = scriptStream.read();
      for (int i = 0; i < placeCharacters[0].length; i++) {
        if (placeCharacters[place][i] == person) {
          return;
        }
      }
      for (int i = 0; i < placeCharacters[0].length; i++) {
        if (placeCharacters[place][i] == 0) {
          placeCharacters[place][i] = person;
          return;
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Operands are place, person, topic and section. A topic already listed is ignored. A new one
   * records its section and flag 1 even if all six slots are full.
   */
  private void addTopic() {
    try {
      int place = scriptStream.read();
      int person = scriptStream.read();
      int topic = scriptStream.read();
      int section = scriptStream.read();
      for (int i = 0; i < topics[0][0].length; i++) {
        if (topics[place][person][i] == topic) {
          return;
        }
      }
      topicNames[topic] = topicNameTable[topic];
      topicData[topic][0] = section;
      topicData[topic][1] = 1;
      for (int i = 0; i < topics[0][0].length; i++) {
        if (topics[place][person][i] == 0) {
          topics[place][person][i] = topic;
          return;
        }
      }
    } catch (IOException e) {
    }
  }

  private void addItem() {
    try {
      int id = scriptStream.read();
      itemData[id][0] = scriptStream.read();
      itemNames[id] = itemNameTable[id];
      itemData[id][1] = scriptStream.read();
    } catch (IOException e) {
    }
  }

  /**
   * Starts a helper thread in mode 2 that sleeps and then sets scriptRunning again; keys stay
   * blocked while waiting is true.
   */
  private void startWait() {
    try {
      waitTicks = scriptStream.read();
      scriptRunning = false;
      waiting = true;
      threadMode = 2;
      new Thread(this).start();
    } catch (IOException e) {
    }
  }

  /**
   * Removing a person also clears all of their topics at that place.
   */
  private void removePersonFromPlace() {
    try {
      int place = scriptStream.read();
      int person = scriptStream.read();
      for (int i = 0; i < placeCharacters[0].length; i++) {
        if (placeCharacters[place][i] == person) {
          placeCharacters[place][i] = 0;
          break;
        }
      }
      for (int i = 0; i < topics[place][person].length; i++) {
        topics[place][person][i] = 0;
      }
    } catch (IOException e) {
    }
  }

  /**
   * Saves with pendingDownload set before unloading, so an interrupted download is retried from
   * Continue. A successful download loads the new chapter and saves again with pendingDownload
   * cleared.
   */
  private void nextChapter() {
    try {
      downloadFailed = false;
      chapter = (short) scriptStream.read();
      newChapter = 1;
      scriptRunning = false;
      background = null;
      textPos = 0;
      initTables();
      pendingDownload = 1;
      saveGame();
      unloadGame();
      mode = 6;
      refresh();
      if (downloadPack(chapter)) {
        pendingDownload = 0;
        newChapter = 1;
        loadGame(false);
        saveGame();
        fadeOut = true;
      } else {
        cursor = 0;
        downloadFailed = true;
      }
      refresh();
    } catch (IOException e) {
    }
  }

  /**
   * Rebuilds the list for the screen stored by saveReturnPoint and puts the selection back, so
   * that lists changed by the section show up to date.
   */
  private void returnFromSection() {
    showingText = false;
    scriptRunning = false;
    newChapter = 0;
    message = "";
    speaker = "";
    textPos = 0;
    portrait = null;
    switch (returnScreen) {
      case 1:
        buildPeopleRows();
        // The saved people position is reused only when it points before the last row of the
        // rebuilt list; otherwise the list starts at the top. For example, with 3 rows, a saved 1
        // + 1 = 2 resets to the top.
        if (listMarks[1][0] + listMarks[1][1] < rows.length - 1) {
          if (rows.length == 1) {
            rowOffset = 0;
            listOffset = 0;
            break;
          }
          listOffset = listMarks[1][0];
          rowOffset = listMarks[1][1];
        }
        break;
      case 2:
        buildTopicRows();
        listOffset = listMarks[1][0];
        rowOffset = listMarks[1][1];
        break;
      case 7:
        buildClueRows();
        // Clue and item cursors are clamped to the last row in case the section removed entries.
        if (returnCursor >= rows.length) {
          cursor = rows.length - 1;
          break;
        }
        cursor = returnCursor;
        break;
      case 8:
        buildItemRows();
        if (returnCursor >= rows.length) {
          cursor = rows.length - 1;
          break;
        }
        cursor = returnCursor;
        break;
      default:
        break;
    }
    screen = returnScreen;
  }

  /**
   * Ends a section and returns to the main tabs, clearing the selected person.
   */
  private void endSection() {
    vars[1] = 0;
    portrait = null;
    scriptRunning = false;
    showingText = false;
    cursor = 0;
    textPos = 0;
    newChapter = 0;
    screen = 10;
  }

  /**
   * Unlike jumpToSection, this leaves the dialogue state unchanged, so the script continues in the
   * same presentation.
   */
  private void gotoSection() {
    try {
      saveReturnPoint();
      message = "";
      speaker = "";
      int section = scriptStream.read();
      scriptStream.reset();
      scriptStream.skip(sectionOffsets[section]);
      scriptRunning = true;
    } catch (IOException e) {
    }
  }

  // 条件不满足时跳过紧随其后的两字节指令
  private void conditionalJump() {
    try {
      // Type 58 tests whether the variable is odd, 38 whether it is above the value, 39 whether it
      // is below, and 40 whether it is equal. For example, type 38 with value 3 runs the next
      // instruction when the variable is 5 and skips it when the variable is 3.
      int type = scriptStream.read();
      int varIndex = scriptStream.read();
      if (type == 58) {
        if (vars[varIndex] % 2 == 1) {
          scriptRunning = true;
        } else {
          scriptStream.skip(2L);
          scriptRunning = true;
        }
      } else {
        int value = scriptStream.read();
        switch (type) {
          case 38:
            if (vars[varIndex] <= value) {
              scriptStream.skip(2L);
              break;
            }
            scriptRunning = true;
            break;
          case 39:
            if (vars[varIndex] < value) {
              scriptRunning = true;
              break;
            }
            scriptStream.skip(2L);
            break;
          case 40:
            if (vars[varIndex] == value) {
              scriptRunning = true;
              break;
            }
            scriptStream.skip(2L);
            break;
          default:
            break;
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Operands are the portrait index (0 clears it), the animation number and the position. Indexes
   * above 10 read from packStream with 10 subtracted; lower ones read from animStream.
   * loadingPortrait stops paint from drawing half-built frame data.
   */
  private void loadPortrait() {
    loadingPortrait = true;
    try {
      int index = scriptStream.read();
      if (index == 0) {
        portrait = null;
        loadingPortrait = false;
        return;
      }
      int animation = scriptStream.read();
      portraitPos = scriptStream.read();
      InputStream in;
      if (index > 10) {
        in = packStream;
        index -= 10;
      } else {
        in = animStream;
      }
      in.reset();
      // The stream starts with one leading byte, then a table of 2-byte little-endian offsets,
      // each pointing past the table entry to the image length and data.
      in.skip(1 + (index - 1) * 2);
      int low = in.read();
      in.skip(low + in.read() * 256);
      low = in.read();
      byte[] data = new byte[low + in.read() * 256];
      for (int i = 0; i < data.length; i++) {
        data[i] = (byte) in.read();
      }
      in.skip(1L);
      // Earlier animations are skipped frame by frame: each frame has a duration byte, a part
      // count, and six bytes per part.
      for (int i = 0; i < animation - 1; i++) {
        int frameCount = in.read();
        for (int j = 0; j < frameCount; j++) {
          in.skip(1L);
          in.skip(in.read() * 6);
        }
      }
      int frameCount = in.read();
      animFrameEnds = new int[frameCount];
      animFrames = new int[frameCount][][];
      for (int i = 0; i < frameCount; i++) {
        // Durations are accumulated; for example, durations 3 and 4 give frame ends 3 and 7.
        animFrameEnds[i] = in.read() + (i == 0 ? 0 : animFrameEnds[i - 1]);
        int parts = in.read();
        animFrames[i] = new int[parts][6];
        for (int j = 0; j < parts; j++) {
          for (int k = 0; k < 6; k++) {
            int signed = in.read();
            // Bytes from 128 up are read as negative; for example, 200 becomes -56.
            if (signed >= 128) {
              signed -= 256;
            }
            animFrames[i][j][k] = signed;
          }
        }
      }
      animTick = 0;
      portrait = Image.createImage(data, 0, data.length);
    } catch (IOException e) {
    }
    loadingPortrait = false;
  }

  private void removeClue() {
    try {
      int id = scriptStream.read();
      clues[id][0] = "";
      clues[id][1] = "";
      clueData[id] = 0;
    } catch (IOException e) {
    }
  }

  /**
   * The name and section are cleared only if the topic was found in that person's slots.
   */
  private void removeTopic() {
    try {
      int place = scriptStream.read();
      int person = scriptStream.read();
      int topic = scriptStream.read();
      for (int i = 0; i < topics[place][person].length; i++) {
        if (topics[place][person][i] == topic) {
          topics[place][person][i] = 0;
          topicNames[topic] = "";
          topicData[topic][1] = 0;
          topicData[topic][0] = 0;
          return;
        }
      }
    } catch (IOException e) {
    }
  }

  private void removeItem() {
    try {
      int id = scriptStream.read();
      itemNames[id] = "";
      itemData[id][0] = 0;
      itemData[id][1] = 0;
    } catch (IOException e) {
    }
  }

  /**
   * Operands are the text colour, the speaker character id (255 for none) and the UTF text. The
   * script pauses until the player pages through the message.
   */
  private void showMessage() {
    try {
      typedChars = 0;
      textPos = 0;
      textColor = scriptStream.read();
      int speakerId = scriptStream.read();
      if (speakerId != 255) {
        speaker = characterNames[speakerId];
      } else {
        speaker = "";
      }
      message = dataIn.readUTF();
      scriptRunning = false;
      pageLength = 0;
      lineLength = 0;
      layoutText();
      pageDone = false;
    } catch (IOException e) {
    }
  }

  /**
   * Operands are the option count, colour, speaker, UTF prompt and cancelable flag; each option
   * then has one skipped byte, a UTF label and a section byte.
   */
  private void showChoice() {
    try {
      rows = new String[scriptStream.read()][2];
      textColor = scriptStream.read();
      int speakerId = scriptStream.read();
      if (speakerId != 255) {
        speaker = characterNames[speakerId];
      } else {
        speaker = "";
      }
      message = dataIn.readUTF();
      if (scriptStream.read() == 0) {
        choiceCancelable = false;
      } else {
        choiceCancelable = true;
      }
      for (int i = 0; i < rows.length; i++) {
        scriptStream.skip(1L);
        rows[i][0] = dataIn.readUTF();
        rows[i][1] = scriptStream.read() + "";
      }
    } catch (IOException e) {
    }
    scriptRunning = false;
    showingText = false;
    textPos = 0;
    rowOffset = 0;
    listOffset = 0;
    screen = 5;
  }

  private void setPlaceScript() {
    try {
      int id = scriptStream.read();
      placeData[id][1] = scriptStream.read();
    } catch (IOException e) {
    }
  }

  /**
   * Reads three UTF strings: the expected digits, the prompt and the text shown after a wrong
   * attempt, which is stored in speaker.
   */
  private void askPassword() {
    try {
      scriptRunning = false;
      showingText = false;
      input = new StringBuffer("");
      password = dataIn.readUTF();
      message = dataIn.readUTF();
      speaker = dataIn.readUTF();
      screen = 6;
      textPos = 0;
    } catch (IOException e) {
    }
  }

  private void addToVar() {
    try {
      int id = scriptStream.read();
      int value = scriptStream.read();
      vars[id] += value;
    } catch (IOException e) {
    }
  }

  private static void setSmallFont(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
  }

  /**
   * Stores progress in textPos, capped at 90 so that the bar in drawLoading fills at most 91 of
   * its 91 inner pixels, and repaints at once.
   */
  private void setProgress(int progress) {
    textPos = progress;
    if (textPos > 90) {
      textPos = 90;
    }
    refresh();
  }

  private void drawSystemMenu(Graphics g) {
    g.setColor(0);
    if (!saved) {
      g.drawImage(pointerImage, animFrame, 30 + cursor * 20, 0);
      drawOutlined(g, "\u8fd4\u56de\u6e38\u620f", screenWidth / 2, 30, false);
      drawOutlined(g, "\u4fdd\u5b58\u6e38\u620f", screenWidth / 2, 50, false);
      drawOutlined(g, "\u9000\u51fa\u6e38\u620f", screenWidth / 2, 70, false);
      return;
    }
    drawOutlined(g, "\u4fdd\u5b58\u6210\u529f", screenWidth / 2, 43, false);
  }

  private void drawBackground(Graphics g) {
    if (background != null) {
      g.drawImage(background, 0, 20, 0);
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  private void drawNotesTabs(Graphics g) {
    g.setColor(0xC8C8C8);
    g.fillRect(26 + cursor * 43, 2, 30, 15);
    drawNotesLabels(g);
  }

  private void drawNotesLabels(Graphics g) {
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    g.drawString("\u7ebf\u7d22", screenWidth / 3, 3, 17);
    g.drawString("\u7269\u54c1", screenWidth * 2 / 3, 3, 17);
  }

  private void drawDownloadPrompt(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    g.drawString("\u662f\u5426\u7ee7\u7eed\u4e0b\u8f7d\u8d44\u6e90\u5305", screenWidth / 2, 30, 17);
    g.drawImage(pointerImage, 5 + animFrame, 60 + cursor * 20, 0);
    g.drawString("\u662f", screenWidth / 2, 60, 17);
    g.drawString("\u4e0d", screenWidth / 2, 80, 17);
  }

  private void drawNotice(Graphics g, String txt) {
    g.setColor(0xFFFFFF);
    g.drawString(txt, screenWidth / 2, 95, 17);
  }

  private void drawExitConfirm(Graphics g) {
    g.drawImage(pointerImage, animFrame, 35 + cursor * 20, 0);
    drawOutlined(g, "\u662f", screenWidth / 2, 35, false);
    drawOutlined(g, "\u4e0d", screenWidth / 2, 55, false);
  }

  private void drawPeople(Graphics g) {
    drawMainLabels(g);
    if (rows.length == 0) {
      drawNotice(g, "\u8fd9\u91cc\u6ca1\u6709\u4eba");
      return;
    }
    drawList(g);
    if (rows.length < 2) {
      return;
    }
    drawListArrows(g);
  }

  private void drawPersonTabs(Graphics g) {
    g.setColor(0xC8C8C8);
    // Halves the step because the person tabs use cursor values 0 and 2.
    g.fillRect(26 + cursor * 43 / 2, 2, 30, 15);
    drawPersonLabels(g);
  }

  private void drawLoading(Graphics g, boolean loading) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    if (loading) {
      g.drawString("\u8f7d\u5165\u6e38\u620f", screenWidth / 2, screenHeight / 2, 17);
    } else {
      g.drawString("\u8d44\u6e90\u5305\u4e0b\u8f7d\u4e2d", screenWidth / 2, screenHeight / 2, 17);
    }
    g.setColor(0x474954);
    g.drawRect(17, screenHeight / 2 + 20, 94, 10);
    g.setColor(0xA9A9A9);
    g.drawRect(18, screenHeight / 2 + 21, 92, 8);
    g.setColor(0x1C1F2D);
    g.fillRect(19, screenHeight / 2 + 22, 91, 7);
    g.setColor(0xCA0021);
    // The red fill is textPos + 1 pixels wide, so progress 90 fills the whole bar.
    g.fillRect(19, screenHeight / 2 + 22, textPos + 1, 7);
  }

  private void drawMainLabels(Graphics g) {
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    g.drawString("\u79fb\u52a8", 4, 4, 0);
    g.drawString("\u8c03\u67e5", 34, 4, 0);
  }

  /**
   * Picks the first frame whose end tick is not yet passed, clamped to the last frame. Each part
   * is drawn by clipping to its rectangle around the anchor and offsetting the whole portrait
   * image so that the right region lands in the clip. The tick wraps to 0 after the last frame
   * end.
   */
  private void drawPortrait(Graphics g) {
    if (portrait != null) {
      int frame = 0;
      while (frame < animFrameEnds.length && animTick > animFrameEnds[frame]) {
        frame++;
      }
      if (frame >= animFrameEnds.length) {
        frame = animFrameEnds.length - 1;
      }
      int startY = screenHeight / 2;
      int startX;
      switch (portraitPos) {
        case 0:
          startX = screenWidth >> 2;
          break;
        case 1:
          startX = screenWidth >> 1;
          break;
        default:
          startX = screenWidth - (screenWidth >> 2);
          break;
      }
      for (int i = 0; i < animFrames[frame].length; i++) {
        g.setClip(startX - animFrames[frame][i][0],
            startY - animFrames[frame][i][1],
            animFrames[frame][i][0] + animFrames[frame][i][2],
            animFrames[frame][i][1] + animFrames[frame][i][3]);
        g.drawImage(portrait, startX - animFrames[frame][i][4],
            startY - animFrames[frame][i][5], 0);
      }
      animTick++;
      if (animTick > animFrameEnds[animFrameEnds.length - 1]) {
        animTick = 0;
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  // 逐字显示对话文本，每页两行
  private void drawMessage(Graphics g) {
    // Reveals one more character per paint. The first line shows up to lineLength characters, the
    // second from lineLength up to pageLength, and pageDone is set once the page or the message is
    // fully shown.
    setSmallFont(g);
    if (!speaker.equals("")) {
      drawNameBox(g);
      g.setColor(0xFFFFFF);
      g.drawString(speaker, screenWidth / 5 - 3, screenHeight * 5 / 8 - 6, 17);
    }
    switch (textColor) {
      case 1:
        g.setColor(0x0096FF);
        break;
      case 2:
        g.setColor(0xFFFFFF);
        break;
      case 3:
        g.setColor(0xFF0000);
        break;
      case 4:
        g.setColor(0x00FF00);
        break;
      default:
        break;
    }
    if (!message.equals("")) {
      typedChars++;
      if (typedChars >= pageLength) {
        typedChars = pageLength;
        pageDone = true;
      }
      // This branch handles text that needs a second line; otherwise the whole remainder fits on
      // one line.
      if (textPos + lineLength < message.length()) {
        if (typedChars < lineLength) {
          g.drawString(message.substring(textPos,
                  textPos + typedChars <= message.length() ? textPos + typedChars : message.length()),
              5, screenHeight * 6 / 8 - 1, 0);
        } else {
          g.drawString(message.substring(textPos,
                  textPos + lineLength <= message.length() ? textPos + lineLength : message.length()),
              5, screenHeight * 6 / 8 - 1, 0);
        }
        if (textPos + pageLength < message.length() && typedChars >= lineLength) {
          if (typedChars < pageLength) {
            g.drawString(message.substring(textPos + lineLength,
                    textPos + typedChars <= message.length() ? textPos + typedChars : message.length()),
                5, screenHeight * 7 / 8 - 1, 0);
          } else {
            g.drawString(message.substring(textPos + lineLength,
                    textPos + pageLength <= message.length() ? textPos + pageLength : message.length()),
                5, screenHeight * 7 / 8 - 1, 0);
            pageDone = true;
          }
        } else if (typedChars >= lineLength) {
          if (textPos + typedChars < message.length()) {
            g.drawString(message.substring(textPos + lineLength,
                    textPos + typedChars <= message.length() ? textPos + typedChars : message.length()),
                5, screenHeight * 7 / 8 - 1, 0);
          } else {
            g.drawString(message.substring(textPos + lineLength), 5, screenHeight * 7 / 8 - 1, 0);
            pageDone = true;
          }
        }
        return;
      }
      if (textPos + typedChars < message.length()) {
        g.drawString(message.substring(textPos,
                textPos + typedChars <= message.length() ? textPos + typedChars : message.length()),
            5, screenHeight * 6 / 8 - 1, 0);
        return;
      }
      g.drawString(message.substring(textPos), 5, screenHeight * 6 / 8 - 1, 0);
      pageDone = true;
      return;
    }
    // An empty message counts as a finished page, so the next key resumes the script.
    pageDone = true;
  }

  private void drawPassword(Graphics g) {
    drawMainLabels(g);
    setSmallFont(g);
    g.setColor(0xFFFFFF);
    drawOutlined(g, input.toString(), screenWidth / 2, 50, false);
    if (message != null && speaker != null) {
      // textPos 0 shows the prompt, and 1 shows the wrong-attempt text.
      g.drawString(textPos == 0 ? message : speaker, screenWidth / 2, 100, 17);
    }
  }

  private void drawScreen(Graphics g) {
    switch (screen) {
      case 0:
        drawPlaces(g);
        return;
      case 1:
        drawPeople(g);
        return;
      case 2:
        drawTopics(g);
        return;
      case 4:
        drawShowItem(g);
        return;
      case 5:
        drawChoice(g);
        return;
      case 6:
        drawPassword(g);
        return;
      case 7:
        drawClues(g);
        return;
      case 8:
        drawItemNotes(g);
        return;
      case 9:
        drawSystemMenu(g);
        return;
      case 10:
        drawMainTabs(g);
        return;
      case 12:
        drawPersonTabs(g);
        return;
      case 13:
        drawNotesTabs(g);
        return;
      case 15:
        drawPauseMenu(g);
        return;
      case 16:
        drawExitConfirm(g);
        break;
      default:
        break;
    }
  }

  private void drawPersonLabels(Graphics g) {
    g.setColor(0xFFFFFF);
    setSmallFont(g);
    g.drawString("\u8bdd\u9898", screenWidth / 3, 4, 17);
    g.drawString("\u7269\u54c1", screenWidth * 2 / 3, 4, 17);
  }

  private void drawShowItem(Graphics g) {
    drawPersonLabels(g);
    if (rows.length == 0) {
      drawNotice(g, "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1");
      return;
    }
    drawItem(g);
    if (rows.length < 2) {
      return;
    }
    drawSideArrows(g);
  }

  private void drawItemNotes(Graphics g) {
    drawNotesLabels(g);
    if (rows.length == 0) {
      drawNotice(g, "\u76ee\u524d\u6ca1\u6709\u4efb\u4f55\u7269\u54c1");
      return;
    }
    drawItem(g);
    if (rows.length < 2) {
      return;
    }
    drawSideArrows(g);
  }

  private void drawTopics(Graphics g) {
    drawPersonLabels(g);
    if (rows.length == 0) {
      drawNotice(g, "\u65e0\u6cd5\u4ea4\u8c08");
      return;
    }
    drawList(g);
    if (rows.length < 2) {
      return;
    }
    drawListArrows(g);
  }

  private void drawClues(Graphics g) {
    drawNotesLabels(g);
    if (rows.length == 0) {
      drawNotice(g, "\u76ee\u524d\u6ca1\u6709\u4efb\u4f55\u7ebf\u7d22");
      return;
    }
    drawClue(g);
    if (rows.length < 2) {
      return;
    }
    drawSideArrows(g);
  }

  private void drawChoice(Graphics g) {
    drawList(g);
    g.setColor(0xFFFFFF);
    g.drawString(message, screenWidth / 2, screenHeight * 6 / 8, 17);
    drawListArrows(g);
  }

  private void drawPlaces(Graphics g) {
    drawMainLabels(g);
    if (rows.length == 0) {
      drawNotice(g, "\u6ca1\u6709\u53ef\u79fb\u52a8\u7684\u5730\u70b9");
      return;
    }
    drawList(g);
    if (rows.length < 2) {
      return;
    }
    drawListArrows(g);
  }

  private void drawPauseMenu(Graphics g) {
    g.drawImage(pointerImage, animFrame, 32 + cursor * 30, 0);
    drawOutlined(g, "\u8fd4\u56de\u6e38\u620f", screenWidth / 2, 30, false);
    drawOutlined(g, "\u9000\u51fa\u6e38\u620f", screenWidth / 2, 60, false);
  }

  /**
   * Draws four black copies offset by one pixel diagonally, then white on top, anchored at the top
   * centre.
   */
  private void drawOutlined(Graphics g, String txt, int x, int y, boolean underlined) {
    if (underlined) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
    } else {
      setSmallFont(g);
    }
    g.setColor(0);
    g.drawString(txt, x - 1, y - 1, 17);
    g.drawString(txt, x + 1, y - 1, 17);
    g.drawString(txt, x + 1, y + 1, 17);
    g.drawString(txt, x - 1, y + 1, 17);
    g.setColor(0xFFFFFF);
    g.drawString(txt, x, y, 17);
  }

  private void drawMainTabs(Graphics g) {
    g.setColor(0xC8C8C8);
    g.fillRect(2 + cursor * 30, 2, 27, 15);
    drawMainLabels(g);
  }

  // 按 120 像素行宽计算首行与整页可显示的字符数
  private void layoutText() {
    // Starts at 10 characters and grows until the slice is wider than 120 pixels, then steps back
    // one, giving the most characters that fit the first line. The second line is measured the
    // same way from the end of the first, and text that fits sets both lengths to what remains.
    lineLength = 10;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    if (font.stringWidth(message.substring(textPos)) >= 120) {
      while (font.stringWidth(message.substring(textPos,
          textPos + lineLength > message.length() ? message.length() : textPos + lineLength)) <= 120) {
        if (textPos + lineLength >= message.length()) {
          lineLength = pageLength = (short) (message.length() - textPos);
          return;
        }
        lineLength++;
      }
      lineLength--;
      if (font.stringWidth(message.substring(textPos + lineLength)) >= 120) {
        pageLength = (short) (lineLength + 10);
        while (font.stringWidth(message.substring(textPos + lineLength,
            textPos + pageLength > message.length() ? message.length() : textPos + pageLength)) <= 120) {
          if (textPos + pageLength >= message.length()) {
            pageLength = (short) (message.length() - textPos);
            return;
          }
          pageLength++;
        }
        pageLength--;
        return;
      }
      pageLength = (short) (message.length() - textPos);
      return;
    }
    // Text narrower than 120 pixels fits on one line, so the page ends with the message.
    lineLength = pageLength = (short) (message.length() - textPos);
  }

  /**
   * Moves the pointer to the second visible row, then scrolls the two-row window; it stops at the
   * last row. For example, with 4 rows, repeated presses give indexes 1, 2 and 3.
   */
  private void listDown() {
    if (listOffset + rowOffset + 1 >= rows.length) {
      return;
    }
    if (rowOffset == 1) {
      listOffset++;
      return;
    }
    rowOffset++;
  }

  private void cursorLeft() {
    if (cursor == 0) {
      return;
    }
    cursor--;
  }

  private void cursorRight() {
    if (cursor == rows.length - 1) {
      return;
    }
    cursor++;
  }

  /**
   * Moves the pointer to the top visible row, then scrolls the window up until index 0.
   */
  private void listUp() {
    if (rowOffset == 0 && listOffset == 0) {
      return;
    }
    if (rowOffset == 0) {
      listOffset--;
      return;
    }
    rowOffset--;
  }

  /**
   * Replaces the overlay with a new GameTask carrying the player name and password and passes the
   * seconds to confirmUpload.
   */
  private void showResult(int seconds) {
    overlay = new GameTask(this);
    overlay.username = playerName;
    overlay.password = playerPassword;
    overlay.confirmUpload(8, 1, seconds);
  }
}

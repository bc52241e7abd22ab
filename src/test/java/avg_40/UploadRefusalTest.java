/*
 * Signs in, then rewrites accounts.txt without that account while a game runs. GameServer rereads
 * the file for each request, so accepting the score upload on leaving brings back a refusal that
 * names player, and the menu follows.
 */
package avg_40;

import static avg_40.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class UploadRefusalTest {
  @Test
  public void anUploadForAnAccountNoLongerListedShowsTheRefusal() throws Exception {
    serverFolder = Files.createTempDirectory("server").toFile();
    File accounts = new File(serverFolder, "accounts.txt");
    Files.copy(new File("stubs/server/icon.png").toPath(), new File(serverFolder, "icon.png").toPath());
    Files.copy(new File("stubs/server/accounts.txt").toPath(), accounts.toPath(), StandardCopyOption.REPLACE_EXISTING);
    signedIn();
    newGame();
    Files.write(accounts.toPath(), "detective abc123\n".getBytes("UTF-8"));
    leaveGame();
    key(SOFT_LEFT); // 确定
    assertEquals("没有这个用户：player", waitForDialog("失败"));
    key(SOFT_RIGHT); // 返回
    onTheMenu();
  }
}

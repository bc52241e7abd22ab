/*
 * Walks the sign-in form through its failures in order. First come three input errors, caught
 * before any server runs, then a wrong password from GameServer, then a refused connection after
 * the server stops. The server then restarts on the same port, and a retry from the network-error
 * dialog reaches the menu.
 */
package avg_40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest {
  @Test
  public void badInputRefusalAndNoServerEachComeBackThenAListedAccountReachesTheMenu() throws Exception {
    Phone.start(Phone.freePort());
    Phone.submit("", "1234");
    assertEquals("没有输入用户名！", Phone.waitForDialog("输入内容错误"));
    Phone.key(Phone.SOFT_LEFT); // 重新输入
    Phone.submit("play er", "1234");
    assertEquals("用户名必须是由字母和数字组成！", Phone.waitForDialog("输入内容错误"));
    Phone.key(Phone.SOFT_LEFT);
    Phone.submit("player", "");
    assertEquals("密码没有输入！", Phone.waitForDialog("输入内容错误"));
    Phone.key(Phone.SOFT_LEFT);

    Phone.startServer();
    Phone.submit("player", "9999");
    assertEquals("密码错误", Phone.waitForDialog("登录失败"));
    Phone.key(Phone.SOFT_LEFT); // 重新输入
    assertEquals("player", Phone.form().getName());

    Phone.standIn.stop(0);
    Phone.submit("player", "1234");
    Phone.waitForDialog("网络连接错误");
    assertNull(Phone.get(Phone.get(Phone.overlay(), "connection"), "cn")); // the failed request closed its connection
    Phone.startServer();
    Phone.key(Phone.SOFT_LEFT); // 重新连接
    // GameServer builds the welcome text from the account name, so it contains player.
    assertTrue(Phone.waitForDialog("欢迎").contains("player"));
    Phone.key(Phone.SOFT_LEFT); // 开始游戏
    Phone.onTheMenu();
  }
}

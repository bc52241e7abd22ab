/*
 * Builds an input form that shows either name and password fields (types 0 and 1) or a phone
 * number and note field (type 2), with an OK and a back command. The command listener stores the
 * outcome in the public result field: 1 for OK and -1 otherwise. It stays 0 until a command
 * arrives, so a caller can show the form, poll result, and then read the name and password.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener
{
  private TextField recommendField;
  private TextField phoneField;
  public int result = 0;
  private int okCode = 1;
  private int cancelCode = -1;
  private TextField nameField;
  private TextField passwordField;

  public AccountForm(String title, int type)  {
    super(title);
    nameField = new TextField("名称", "", 10, TextField.ANY);
    passwordField = new TextField("密码", "", 10, TextField.ANY);
    phoneField = new TextField("好友电话号码", "", 11, TextField.PHONENUMBER);
    recommendField = new TextField("推荐注释", "", 10, TextField.ANY);
    switch (type) {
        case 0:
            append(nameField);
            append(passwordField);
            break;
        case 1:
            append(nameField);
            append(passwordField);
            break;
        case 2:
            append(phoneField);
            append(recommendField);
            break;
    }
    addCommand(new Command("确定", Command.OK, 0));
    addCommand(new Command("返回", Command.EXIT, 0));
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable displayable) {
      // Every command that is not of type OK, including back, counts as cancel, and result is
      // never reset, so each prompt needs a new form.
      result = (command.getCommandType() == Command.OK) ? okCode : cancelCode;
  }

  public final String getPassword() {return passwordField.getString();}
  public final String getName() {return nameField.getString();}
  public final void setPassword(String pwd) {passwordField.setString(pwd);}
  public final void setName(String name) {nameField.setString(name);}
}

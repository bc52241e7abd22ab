/*
 * Runs a screen-state machine on a 128x128 canvas that handles login and score upload against an
 * HTTP server. The canvas calls update and paint each cycle. Code that wants a new screen writes
 * pendingState, which update applies at the start of the next cycle. Each request is built as a
 * byte array and posted by run on a separate thread. Meanwhile the waiting screen polls connState
 * until that thread reports failure (2) or success (3), then parses the reply according to
 * requestType. Results appear in a scrolling dialog whose soft keys choose the next state, and the
 * public busy and exiting flags are cleared or set when the flow reaches states 6, 7 or 8.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import avg_40.GameCanvas;

public final class GameTask implements Runnable{

    /**
     * Screen codes that the left and right soft keys switch to while a dialog is shown;
     * updateScroll ignores a key whose target is 0 or less.
     */
    private int leftTarget;
    private int rightTarget;
    /**
     * Screen codes used here: 1 splash, 3 waiting for the server, 4 dialog, 11 login form, 13 send
     * login, 51 send score, and 6, 7 and 8 as end states.
     */
    private int screenState = 0;
    /**
     * A nonzero value is applied and cleared by the next update, so handlers can request a screen
     * without changing it in the middle of a cycle.
     */
    private int pendingState = 0;
    public boolean busy = false;
    private int tick = 0;
    public boolean exiting = false;
    private String title;
    private Vector textLines;
    private String leftLabel;
    private String rightLabel;
    private Image image;
    /**
     * Every request is posted to this one URL, which can be set through the game.server system
     * property.
     */
    private String serverUrl = System.getProperty("game.server", "http://203.0.113.10:81/");
    private GameCanvas screen;                
    
    public GameTask(GameCanvas s) {
        screen = s;        
        try {
            logo = Image.createImage("/pplogo.png");    
        } catch(Exception e) {
        } 
    }    
    
    public final void paint() {       
        // The canvas graphics is stored in the static field because every draw helper uses it;
        // states other than 1, 3 and 4 are left as a plain white screen.
        graphics = screen.canvasGraphics;        
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        switch(screenState) {
        case 3: drawWaiting(); break;
        case 1: drawLoginScene(); break;
        case 4: drawDialog(); break;  
        }    
    }    
    public final void update() {
        // The last key is cleared on every screen change so the press that caused the change is
        // not handled again by the new screen.
        if(pendingState > 0) {
            setScreen(pendingState);
            pendingState = 0;
            setLastKey(0);                    
        }
        switch(screenState) {
        case 3: processResponse(); break;
        case 1: tickCounter(); break;        
        case 4: updateScroll();break;
        // State 11 blocks inside showLoginForm until the form is answered; states 13 and 51 run
        // once because their senders set pendingState to 3.
        case 11: showLoginForm(); break;
        case 7: busy = false; break;                
        case 6: busy = false; break;                
        case 8: busy = false; exiting = true; break;
        case 13: sendLogin(); break;        
        case 51: sendScore(); break;
        }
    }
    private boolean processing = false;
    private int frame = 0;
    private void processResponse() {        
        // The flag keeps the method from running again while an earlier call is still in progress.
        if(processing) return;        
        processing = true;        
        // frame cycles through 0 to 9: at 9 it resets to 0, otherwise it counts up.
        if(frame > 8) frame = 0;
        else frame++;               
        // Once the connection thread has set connState to 2 or 3, the matching handler runs and
        // calls showMessage or sets pendingState, which moves the task off this screen at the next
        // update.
        if(!isWaiting()) {
            switch(requestType)  {
            case REQ_LOGIN: handleLoginResponse(); break;
            case REQ_SCORE: handleRankResponse(); break;
            }                        
        }              
        refresh();
        processing = false;        
    }
    private void drawWaiting() {
        // Dot i uses phase frame - i, and drawDot draws nothing outside 0 to 4, so the lit dots
        // form a moving wave; at frame 5 dot 0 is blank and dots 1 to 4 get phases 4, 3, 2, 1.
        for (int i = 0; i < 5; i++)
            drawDot(i * 12 + 40, 89, frame - i);    
        drawTagC(46, 35);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.drawString("wap.example", 64, 95, 17);    
    }    
    
    /**
     * Phase 0 draws two dark squares; later phases lighten the outer square, then the inner one,
     * then draw only a small light square.
     */
    private static void drawDot(int x, int y, int f) {
        switch(f) {
        case 0: graphics.setColor(0xff6000);
                graphics.drawRect(x - 3, y - 3, 7, 7);
                graphics.drawRect(x - 2, y - 2, 5, 5);
                break;         
        case 1: graphics.setColor(0xff6000);
                graphics.drawRect(x - 3, y - 3, 7, 7);
                graphics.setColor(0xffd270);
                graphics.drawRect(x - 2, y - 2, 5, 5);
                break;
        case 2: graphics.setColor(0xffd270);
                graphics.drawRect(x - 3, y - 3, 7, 7);
                graphics.setColor(0xff6000);
                graphics.drawRect(x - 2, y - 2, 5, 5); 
                break;        
        case 3: graphics.setColor(0xffd270);
                graphics.drawRect(x - 2, y - 2, 5, 5);      
                break;
        case 4: graphics.setColor(0xffd270);
                graphics.drawRect(x - 1, y - 1, 3, 3);
                break;        
        }        
    }   
    
    private void refresh() {
        screen.refresh();
    }            
    /**
     * Sends a two-byte length followed by requestBody, then reads a two-byte unsigned length and
     * exactly that many response bytes. Results are passed back only through responseBody,
     * errorText and connState, which processResponse polls from the update thread.
     */
    public final void run()  {
        DataOutputStream dout = null;
        DataInputStream din = null;
        try  {
            // Value 1 marks a request in flight, so isWaiting stays true until this thread
            // finishes with 2 or 3.
            connState = 1;
            connect(serverUrl);
            dout = connection.openDataOutputStream();
            dout.writeShort(requestBody.length);
            dout.write(requestBody);
            dout.close();
            din = connection.openDataInputStream();
            int len = din.readUnsignedShort();
            responseBody = new byte[len];
            readFully(din, responseBody, 0, len);
            din.close();
            connection.close();
            // An empty reply, or one whose first byte is '<' and so looks like a markup page
            // rather than protocol data, counts as a failure.
            if (len == 0 || responseBody[0] == '<') { 
                errorText = "服务器上没有没有找到服务或者异常！";
                connState = 2;
            } else {
                connState = 3;
            }
        } catch(ConnectionNotFoundException cnfe) {
            errorText = "没有发现服务器！";
            connState = 2;
        } catch(IOException ioe) {
            errorText = ioe.toString();
            connState = 2;
        } finally {
            // Closing again here releases the streams and connection on the error paths as well;
            // failures while closing are ignored.
            try {
                if (dout != null) dout.close();
                if (din != null) din.close();
                if (connection != null) connection.close();
            } catch(IOException e) {
            }
        }
    }
    
    /**
     * A single read may return fewer bytes than asked, so this loops until length bytes arrive:
     * with length 100, reads of 60 and 40 succeed, while 60 followed by end of stream throws
     * EOFException.
     */
    private static void readFully(InputStream i, byte b[], int offset, int length) throws IOException {
        int count = 0;
        int len = 0;
        while ((len = i.read(b, offset + count, length - count)) != -1) {
            count += len;
            if (count >= length)
                break;
        }
        if (count < length)
            throw new EOFException();
    } 
    
    private void setScreen(int screenCode) {
        // Each screen change also asks for a garbage collection.
        screenState = screenCode;             
        System.gc();
    }        
    /**
     * The last key code lives on the canvas, so this class reads and clears it there.
     */
    private void setLastKey(int lastKey) {screen.lastKey = lastKey;}
    private int getLastKey() {return screen.lastKey;}
    
    
    private HttpConnection connection;
    private byte requestBody[];
    private byte responseBody[];
    private String errorText;
    private int connState = 0;
    private void sendRequest(byte request[]) {        
        // The thread reads requestBody and writes connState, responseBody and errorText; resetting
        // them first makes the waiting screen start from the in-progress state with no old reply.
        connState = 0;
        responseBody = null;        
        requestBody = request;
        new Thread(this).start();            
    }            
    /**
     * Creates the Connection object 
     */
    private void connect(String url) throws IOException, ConnectionNotFoundException  {
        connection = (HttpConnection) Connector.open(url);
        // Requests are binary POST bodies, and the User-Agent is the device's
        // microedition.profiles property.
        connection.setRequestProperty("User-Agent", System.getProperty("microedition.profiles"));
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestMethod(HttpConnection.POST);
    }        
    
    
    /**
     * Credentials sent with every request; they prefill the login form and are replaced by what
     * the user enters there.
     */
    public String username = "";
    public String password = ""; 
    
    /**
     * Returns an error message, or null when the name is valid: null or blank counts as missing,
     * and any character outside A to Z, a to z and 0 to 9 rejects it, so "ab_1" fails on '_'.
     */
    private static String validateUsername(String user) {
        if (user == null)
            return "没有输入用户名！";
        if ("".equals(user.trim()))
            return "没有输入用户名！";
        for (int i = user.length() - 1; i >= 0; i--) {
            char c = user.charAt(i);
            if ((c < 'A') || (c > 'Z'))
                if ((c < 'a') || (c > 'z'))
                    if ((c < '0') || (c > '9'))
                        return "用户名必须是由字母和数字组成！";
        }
        return null;
    }        
    /**
     * Each password character must lie between '!' and '~', the printable ASCII range without
     * space, so "a b" is rejected; null means valid.
     */
    private static String validatePassword(String pwd) {
        if (pwd == null)
            return "密码没有输入！";
        if ("".equals(pwd.trim()))
            return "密码没有输入！";
        for (int i = pwd.length() - 1; i >= 0; i--) {
            char c = pwd.charAt(i);
            if ((c < '!') || (c > '~'))
                return "密码必须是由有效英文字符组成！";
        }
        return null;
    }    
    private String validateInput() {
        String usernameError = validateUsername(username);
        String passwordError = validatePassword(password);
        // When both fields are wrong, the two messages are joined into one.
        if ((usernameError != null) && (passwordError != null))
            return usernameError + passwordError;
        if (usernameError != null)
            return usernameError;
        if (passwordError != null)
            return passwordError;
        return null;
    }
    private final static int REQ_LOGIN = 1001;
    private final static int REQ_SCORE = 1004;
    private int requestType;
    /**
     * Request layout: short 1001, int 21711, username and password as modified UTF-8, then int 0.
     * pendingState is set first so the waiting screen follows while the reply arrives later.
     */
    private void sendLogin() {
        try {
            pendingState = 3;
            requestType = REQ_LOGIN;
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baout);
            dout.writeShort(REQ_LOGIN);
            dout.writeInt(21711);
            dout.writeUTF(username);
            dout.writeUTF(password);
            dout.writeInt(0);
            dout.close();
            baout.close();
            sendRequest(baout.toByteArray());
        } catch(Exception e) {
        }
    }    
    private AccountForm form;
    /**
     * Runs on the update thread and yields until the form reports a result, then puts the canvas
     * back. Cancel ends at state 8. OK stores the entries and either sends the login at once or
     * shows the validation error, with retry going to state 11 and exit to state 8.
     */
    private void showLoginForm() {
        form = new AccountForm("输入登录信息", 0);
        form.setName(username);
        form.setPassword(password);
        MIDlet1.display.setCurrent(form);
        while(form.result == 0) {
            Thread.yield();
        }
        MIDlet1.display.setCurrent(screen);
        if(form.result < 0) { //cancel
            pendingState = 8; return;
        } else { // ok
            username = form.getName();
            password = form.getPassword();
            String ret = validateInput();
            if(ret == null)
                sendLogin();
            else
                showMessage(null, "输入内容错误", ret, "重新输入", "退出", 11, 8);
        }        
    }        
    /**
     * Filled by confirmUpload and read by sendScore.
     */
    private int bonus;
    private int time;    
    private String[] rankNames;
    private int[] rankScores;
    private int scoreType;
    /**
     * Same header as the login request, followed after the credentials by scoreType as one byte
     * and bonus and time as ints.
     */
    private void sendScore() {
        requestType = REQ_SCORE;
        pendingState = 3;
        try {
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baout);
            dout.writeShort(REQ_SCORE);
            dout.writeInt(21711);
            dout.writeUTF(username);
            dout.writeUTF(password);
            dout.writeByte(scoreType);
            dout.writeInt(bonus);
            dout.writeInt(time);
            dout.close();
            baout.close();
            sendRequest(baout.toByteArray());
        } catch (Exception e) {
        }
    }
    /**
     * Expects short 1004, then a signed count byte. A count of 1 or more is followed by that many
     * name and score pairs, stored in rankNames and rankScores before moving to state 6. A count
     * of 0 or less is followed by a message instead. Every dialog here has no left action and
     * returns to state 6 on the right key.
     */
    private void handleRankResponse() {
        try {
            if (connState == 2) {
                showMessage(null, "网络连接错误", errorText, null, "返回", 0, 6); // error
            } else { // success
                ByteArrayInputStream bin = new ByteArrayInputStream(responseBody);
                DataInputStream din = new DataInputStream(bin);
                short returnCode = din.readShort();
                if (returnCode != REQ_SCORE) {
                    // error;
                    showMessage(null, "未知错误", "服务器返回指令错误！", null, "返回", 0, 6);
                } else {
                    byte result = din.readByte();
                    if (result >= 1) {
                        rankNames = new String[result];
                        rankScores = new int[result];
                        for (int i = 0; i < result; i++) {
                            rankNames[i] = din.readUTF();
                            rankScores[i] = din.readInt();
                        }
                        pendingState = 6;
                    } else {
                        String msg = din.readUTF();
                        showMessage(null, "失败", msg, null, "返回", 0, 6);
                    }
                }
                din.close();
                bin.close();
            }
        } catch (Exception ex) {
            // Any short or malformed reply ends up here, with the exception text appended to the
            // message.
            showMessage(null, "未知错误",
                    "服务器返回数据不完整或者格式错误！" + ex.toString(),
                    null, "返回", 0, 6);
        }
    }    
    private void handleLoginResponse() {      
        try {
            if (connState == 2) {
                // A network failure offers a retry through state 13, which resends the stored
                // credentials without showing the form again.
                showMessage(null, "网络连接错误", errorText, "重新连接", "退出", 13, 8); // error
            } else  {  // success
                ByteArrayInputStream bin = new ByteArrayInputStream(responseBody);
                DataInputStream din = new DataInputStream(bin);
                int returnCode = din.readShort();
                // requestType is REQ_LOGIN here, since sendLogin is the only place that sets it.
                if(returnCode != requestType) {// error;
                    showMessage(null, "未知错误", "返回指令错误", null, "退出", 0, 8);
                } else {
                    int result = din.readByte();
                    if(result < 1) {
                        String message = din.readUTF();
                        // A result below 1 carries a reason and offers re-entry at state 11.
                        showMessage(null, "登录失败", message, "重新输入", "退出", 11, 8);
                    } else {
                        // A successful reply holds one string that is skipped, a title, an image
                        // given as a short length plus its bytes, and a description; the
                        // credentials are copied to the canvas only once the login is accepted.
                        din.readUTF();
                        String title = din.readUTF();
                        int len = din.readShort();
                        byte[] data = new byte[len];
                        din.read(data);
                        Image icon = Image.createImage(data, 0, data.length);
                        String description = din.readUTF();
                        screen.playerName = username;
                        screen.playerPassword = password;
                        // The left key starts the game through state 7, which clears busy; the
                        // right key exits through state 8.
                        showMessage(icon, title, description, "开始游戏", "退出", 7, 8);
                    }
                }
                din.close();
                bin.close();
            }
        } catch (Exception ex) {
            showMessage(null, "未知错误", "服务器返回数据不完整或者格式错误！", "重新登录", "退出", 11, 8);
        }
    }
    
    /**
     * Fills the dialog shown in state 4: the message is wrapped into lines, scrolling restarts at
     * the top, and blank labels become null so they are not drawn. A target of 0 leaves a soft key
     * inactive even when its label is shown.
     */
    private void showMessage(Image icon, String title, String msg, String leftSoft, String rightSoft, int leftTarget, int rightTarget) {
        scrollOffset = 0;        
        this.title = title;
        textLines = wrapText(msg);
        leftLabel = leftSoft;
        rightLabel = rightSoft;
        this.leftTarget = leftTarget;
        this.rightTarget = rightTarget;
        image = icon;
        if ((leftLabel != null) && ("".equals(leftLabel.trim())))
            leftLabel = null;
        if ((rightLabel != null) && ("".equals(rightLabel.trim())))
            rightLabel = null;
        pendingState = 4; //go to showmessage on next cycle
    }    
    
    private int scrollOffset = 0;
    /**
     * Draws the frame and soft key labels, then clips content to a 103x80 box below the title;
     * scrollOffset is zero or negative and moves the image and text lines up together.
     */
    private void drawDialog() {
        drawTagB(32, 2);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x89B4D5);
        graphics.drawRect(12, 11, 104, 96);
        graphics.setColor(0xd9d9d9);
        graphics.fillRect(13, 12, 103, 95);
        graphics.setColor(0x2f2f2f);
        if (leftLabel != null) // deal with softleft
        {
            graphics.drawString(leftLabel, 2, 116, 0);
        }
        if (rightLabel != null) // deal with softright
        {
            graphics.drawString(rightLabel, 126, 116, 24);
        }
        graphics.drawString(title,64 , 14,17);
        graphics.setClip(13, 27, 103, 80);
        int topy = 30 + scrollOffset;
        if (image != null)
        {
            graphics.drawImage(image, 64, 29 +scrollOffset, 17);
            topy += image.getHeight();
        }
        for (int i = 0; i < textLines.size(); i++)
        {
            graphics.drawString((String)textLines.elementAt(i), 16, topy + i * 14, 0);
        }    
    }
    private void updateScroll() {
        int boxHeight = 80;
        // Content height is 14 pixels per line plus 3, plus the image height; down presses are
        // allowed while the hidden part exceeds the offset. With 8 lines and no image the height
        // is 115, so scrolling stops at offset -42.
        int totalHeight = textLines.size() * 14 + 3;
        if (image != null) {
            totalHeight += image.getHeight();
        }        
        // -1/-2 scroll up/down, -6/-7 left/right soft keys
        if ((getLastKey() == -1) && (scrollOffset < 0)) {
            scrollOffset += 14;
        } else if ((getLastKey() == -2) && (-scrollOffset < totalHeight - boxHeight)) {
            scrollOffset -= 14;
        } else if ((getLastKey() == -6) && (leftTarget > 0)) {
            pendingState = leftTarget;
        } else if ((getLastKey() == -7) && (rightTarget > 0)) {
            pendingState = rightTarget;
        }
        refresh();    
    }        
    
    private Image logo;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);    
    
    /**
     * Greedy line breaking: a line grows one character at a time until its width passes 87 pixels
     * or the text ends, and the character that passes the limit stays on that line. An empty
     * string gives an empty vector.
     */
    private static Vector wrapText(String text) {        
        Vector v = new Vector();
        for (int b = 0; b < text.length();) {
            for (int e = b; e < text.length();) {
                int width = font.substringWidth(text, b, e - b + 1);
                if ((width > 87) || (e == text.length() - 1)) {
                    v.addElement(text.substring(b, e + 1));
                    b = e + 1;
                    break;
                }
                e++;
            }
        }
        return v;
    }            
    /**
     * Shared by all draw helpers and set at the start of paint, so the helpers rely on paint
     * having run first.
     */
    private static Graphics graphics;
    /**
     * Each drawTag method shows one region of the logo image by clipping to the target rectangle
     * and shifting the image so that region lands at x, y; here it is the 69x7 region at (37, 39).
     */
    private void drawTagA(int x, int y) {
        graphics.setClip(x, y, 69, 7);
        graphics.drawImage(logo, x - 37, y - 39, 0);   
    }
    private void drawTagB(int x, int y) {
        // The 68x7 region at (38, 28).
        graphics.setClip(x, y, 68, 7);
        graphics.drawImage(logo, x - 38, y - 28, 0);        
    }
    private void drawTagC(int x, int y) {
        // The 37x46 region at the image's top-left corner.
        graphics.setClip(x, y, 37, 46);
        graphics.drawImage(logo, x, y, 0);   
    }
    private void drawTagD(int x, int y) {
        // The 66x16 region at (37, 7).
        graphics.setClip(x, y, 66, 16);
        graphics.drawImage(logo, x - 37, y - 7, 0);   
    }
    private boolean isWaiting() {
        // States 0 and 1 mean the request has not finished yet.
        if (connState <= 1)
            return true;
        return false;
    }
    private final void tickCounter() {
        // tick is never reset; starting from 0, the 12th update on the splash screen moves to the
        // login form.
        if (tick++ > 10) pendingState = 11;
        refresh();
    }
    private final void drawLoginScene() {
        drawTagC(8, 35);
        drawTagD(44, 42);
        drawTagB(45, 63);
        drawTagA(28, 117);
    }
    public final void goTo(int screenCode) {
        // Marks the task busy and switches to the given screen at the next update.
        busy = true;
        exiting = false;
        pendingState = screenCode; 
    }
    public final void confirmUpload(int scoreType, int bonus, int time) {
        // Stores the score data and asks for confirmation: confirm goes to state 51, which sends
        // the score, and cancel goes to state 6, which clears busy.
        busy = true;
        exiting = false; 
        this.scoreType = scoreType;
        this.bonus = bonus;
        this.time = time;
        showMessage(null, "", "要上传游戏积分吗？", "确定", "取消", 51, 6);
        System.gc();
    }
}

// Stand-in for the game's server (the real one is not rebuilt): a plain HTTP server on
// 127.0.0.1 that speaks the protocol GameTask and GameCanvas.downloadPack use.
//   POST /  body: 2-byte length + request; answer: 2-byte length + reply
//     1001 login: accounts.txt beside this file ("name password" a line)
//     1004 score: kept in memory; the answer is the ranking of the uploads so far
//   GET /AVG/AVG_40/<n>.src  answers packs/<n>.src as a 2-byte big-endian size, then the pack
// Start: java -cp target/classes server.GameServer [port] [folder]   (8081, stubs/server)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
  private final File folder;
  private final Map<String, Integer> scores = new LinkedHashMap<>();

  private GameServer(File folder) {
    this.folder = folder;
  }

  public static HttpServer start(int port, File folder) throws IOException {
    GameServer game = new GameServer(folder);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", game::handle);
    http.start();
    return http;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
    File folder = new File(args.length > 1 ? args[1] : "stubs/server");
    start(port, folder);
    System.out.println("game server stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] answer;
    if ("GET".equals(exchange.getRequestMethod())) {
      File pack = new File(folder, "packs/" + path.substring(path.lastIndexOf('/') + 1));
      if (!path.startsWith("/AVG/AVG_40/") || !pack.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      answer = withLength(Files.readAllBytes(pack.toPath()));
    } else {
      DataInputStream in = new DataInputStream(exchange.getRequestBody());
      byte[] request = new byte[in.readUnsignedShort()];
      in.readFully(request);
      answer = withLength(reply(new DataInputStream(new ByteArrayInputStream(request))));
    }
    exchange.sendResponseHeaders(200, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  private static byte[] withLength(byte[] body) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(body.length);
    out.write(body);
    return bytes.toByteArray();
  }

  private byte[] reply(DataInputStream in) throws IOException {
    int type = in.readShort();
    in.readInt(); // game id
    String name = in.readUTF();
    String password = in.readUTF();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(type);
    String refusal = checkAccount(name, password);
    if (refusal != null) {
      out.writeByte(0);
      out.writeUTF(refusal);
    } else if (type == 1001) {
      byte[] icon = Files.readAllBytes(new File(folder, "icon.png").toPath());
      out.writeByte(1);
      out.writeUTF(name);
      out.writeUTF("欢迎");
      out.writeShort(icon.length);
      out.write(icon);
      out.writeUTF(name + "，欢迎回来！");
    } else if (type == 1004) {
      in.readByte(); // score type
      int bonus = in.readInt();
      in.readInt(); // seconds played
      writeRanking(out, name, bonus);
    } else {
      out.writeByte(0);
      out.writeUTF("未知请求");
    }
    return bytes.toByteArray();
  }

  // Adds the upload to the account's total and writes the totals, highest first.
  private synchronized void writeRanking(DataOutputStream out, String name, int bonus) throws IOException {
    Integer total = scores.get(name);
    scores.put(name, (total == null ? 0 : total) + bonus);
    List<Map.Entry<String, Integer>> ranking = new ArrayList<>(scores.entrySet());
    ranking.sort((a, b) -> b.getValue() - a.getValue());
    out.writeByte(ranking.size());
    for (Map.Entry<String, Integer> entry : ranking) {
      out.writeUTF(entry.getKey());
      out.writeInt(entry.getValue());
    }
  }

  // Reads accounts.txt anew each time, so an account can be struck off while the server runs.
  private String checkAccount(String name, String password) throws IOException {
    for (String line : Files.readAllLines(new File(folder, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
      String[] account = line.trim().split("\\s+"); // a comment line has more than two words
      if (account.length == 2 && account[0].equals(name)) {
        return account[1].equals(password) ? null : "密码错误";
      }
    }
    return "没有这个用户：" + name;
  }
}

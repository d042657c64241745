package dingtalk;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for DingTalk's open API, on localhost: the token, board notice, work message and media
 * upload calls, over the app key, secret, agent id and users of a JSON data file.
 */
public class DingtalkServer {

	public static final List<JsonObject> messages = new CopyOnWriteArrayList<>();
	public static final Map<String, byte[]> media = new ConcurrentHashMap<>();
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final Set<String> msgtypes = Set.of("text", "link", "oa", "action_card");

	public static void main(String[] args) throws Exception {
		start(20021, args.length > 0 ? args[0] : "stubs/dingtalk.json");
	}

	public static HttpServer start(int port, String dataFile) throws Exception {
		JsonObject data = new Gson().fromJson(Files.readString(Path.of(dataFile)), JsonObject.class);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			JsonObject answer;
			try {
				answer = answer(data, exchange);
			} catch (Exception e) {
				answer = error(400, String.valueOf(e));
			}
			byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}

	private static JsonObject answer(JsonObject data, HttpExchange exchange) throws Exception {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		JsonObject users = data.getAsJsonObject("users");
		JsonObject answer = new JsonObject();
		if ("/gettoken".equals(path)) {
			if (!data.get("appkey").getAsString().equals(query.get("appkey")) || !data.get("appsecret").getAsString().equals(query.get("appsecret"))) {
				return error(40089, "不合法的appkey或appsecret");
			}
			// Tokens here never expire and come without expires_in, unlike DingTalk's, which
			// expire after 7200 seconds.
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			answer.addProperty("access_token", token);
		} else if (!tokens.contains(query.get("access_token"))) {
			return error(40014, "不合法的access_token");
		} else if ("/topapi/blackboard/listtopten".equals(path)) {
			String userid = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).get("userid").getAsString();
			if (!users.has(userid)) {
				return error(60121, "找不到该用户");
			}
			answer.add("blackboard_list", users.get(userid));
		} else if ("/topapi/message/corpconversation/asyncsend_v2".equals(path)) {
			JsonObject request = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
			if (!data.get("agentId").getAsString().equals(request.get("agent_id").getAsString())) {
				return error(40056, "不合法的agentid");
			}
			for (String userid : request.get("userid_list").getAsString().split(",")) {
				if (!users.has(userid)) {
					return error(60121, "找不到该用户：" + userid);
				}
			}
			JsonObject msg = request.getAsJsonObject("msg");
			String msgtype = msg.get("msgtype").getAsString();
			if (!msgtypes.contains(msgtype) || !msg.get(msgtype).isJsonObject()) {
				return error(40035, "不合法的消息：" + msgtype);
			}
			// Recorded at once, whereas DingTalk queues asyncsend_v2 messages and delivers them
			// later under the returned task_id.
			messages.add(request);
			System.out.println(request);
			answer.addProperty("task_id", messages.size());
		} else if ("/media/upload".equals(path)) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = type.substring(type.indexOf("boundary=") + 9);
			for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
				int end = part.indexOf("\r\n\r\n");
				if (end > 0 && part.substring(0, end).contains("name=\"media\"")) {
					Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
					byte[] bytes = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
					String mediaId = "@" + UUID.randomUUID();
					media.put(mediaId, bytes);
					System.out.println(mediaId + " " + (name.find() ? name.group(1) : "") + " " + bytes.length);
					answer.addProperty("media_id", mediaId);
				}
			}
			if (!answer.has("media_id")) {
				return error(40004, "缺少文件media");
			}
		} else {
			return error(404, "不支持的接口：" + path);
		}
		answer.addProperty("errcode", 0);
		answer.addProperty("errmsg", "ok");
		return answer;
	}

	private static JsonObject error(int errcode, String errmsg) {
		JsonObject answer = new JsonObject();
		answer.addProperty("errcode", errcode);
		answer.addProperty("errmsg", errmsg);
		return answer;
	}
}

/*
 * Exercises DingdingAction end to end against a local DingTalk server started from a JSON data
 * file on a free port. Before all tests it writes person and attachment records under data/, and
 * before each test it rewrites config/dingding.json. Tests that change config do so mid-test and
 * rely on the next setup to restore it. Paths are relative to the working directory. The sent
 * helper finds the outgoing request by the size of the server's shared message list taken
 * beforehand.
 */
package com.x.dingding.support.assemble.control.jaxrs.dingding;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingMessage;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingNotEnable;
import com.x.dingding.support.assemble.control.exception.ExceptionMsgTypeError;
import com.x.dingding.support.assemble.control.exception.ExceptionNotEmpty;

import dingtalk.DingtalkServer;

class DingdingActionTest {

	private static final String ZHANGSAN = "zhangsan@zhangsan@P";
	private static String oapiAddress;
	private final DingdingAction action = new DingdingAction();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port; the real one is read back and later written
		// into config as oapiAddress.
		oapiAddress = "http://localhost:" + DingtalkServer.start(0, "../../stubs/dingtalk.json").getAddress().getPort();
		// The unique values are the DingTalk userids. The assertions need the data file to list
		// zhangsan with two notices and lisi with none, and not wangwu.
		write("data/Person/" + ZHANGSAN + ".json", "{\"unique\":\"zhangsan\"}");
		write("data/Person/lisi@lisi@P.json", "{\"unique\":\"lisi\"}");
		write("data/Person/wangwu@wangwu@P.json", "{\"unique\":\"wangwu\"}");
		// The content is the Base64 the CMS test later compares with bytes 1, 2, 3.
		write("data/CmsAttachment/a1.json", "{\"name\":\"a.png\",\"content\":\"AQID\"}");
	}

	@BeforeEach
	void config() throws Exception {
		// Enabled, messaging on, agent 1001; receiveErrors expects another agent id to give value
		// false.
		config(true, true, "1001");
	}

	private static void config(boolean enable, boolean messageEnable, String agentId) throws Exception {
		write("config/dingding.json", String.format("{\"enable\":%s,\"messageEnable\":%s,\"oapiAddress\":\"%s\",\"appKey\":\"dingkey\","
				+ "\"appSecret\":\"dingsecret\",\"agentId\":\"%s\",\"workUrl\":\"http://o2/\",\"messageRedirectPortal\":\"p1\"}", enable, messageEnable, oapiAddress, agentId));
	}

	private static void write(String file, String text) throws Exception {
		Files.createDirectories(Path.of(file).getParent());
		Files.writeString(Path.of(file), text);
	}

	private static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/**
	 * Checks the answer is an error and returns its message, which callers compare with a new
	 * exception's message.
	 */
	private static String error(String answer) {
		assertEquals("error", json(answer).get("type").getAsString());
		return json(answer).get("message").getAsString();
	}

	/**
	 * The message body goes in as a JSON string nested inside the outer object, not as an object,
	 * and the call is made as zhangsan.
	 */
	private String receive(String type, String body) {
		JsonObject wi = new JsonObject();
		wi.addProperty("title", "T");
		wi.addProperty("type", type);
		wi.addProperty("person", ZHANGSAN);
		wi.addProperty("body", body);
		return action.receiveMessage(ZHANGSAN, wi.toString());
	}

	/** Receives a message that must go out, and returns the msg that DingTalk took. */
	private JsonObject sent(String type, String body) {
		// The server records every accepted send in order, so the new one sits at the old size;
		// this assumes nothing else sends in between.
		int before = DingtalkServer.messages.size();
		assertTrue(json(receive(type, body)).getAsJsonObject("data").get("value").getAsBoolean());
		JsonObject message = DingtalkServer.messages.get(before);
		// Proves the distinguished name was mapped to its unique value.
		assertEquals("zhangsan", message.get("userid_list").getAsString());
		return message.getAsJsonObject("msg");
	}

	@Test
	void listBlackboard() throws Exception {
		JsonArray list = json(action.listBlackboard(ZHANGSAN)).getAsJsonArray("data");
		assertEquals(2, list.size());
		assertEquals("年终总结通知", list.get(0).getAsJsonObject().get("title").getAsString());
		assertEquals("2", list.get(1).getAsJsonObject().get("id").getAsString());
		// A known user with no notices gives an empty list, not an error.
		assertEquals(0, json(action.listBlackboard("lisi@lisi@P")).getAsJsonArray("data").size());
		// No person record at all fails the lookup before DingTalk is called.
		assertEquals(new ExceptionNotEmpty("person").getMessage(), error(action.listBlackboard("nobody")));
		// A person record with no DingTalk user gets errcode 60121 back, surfaced as a DingTalk
		// message error with that code.
		assertEquals(new ExceptionDingdingMessage(60121, "钉钉查询公告失败！").getMessage(), error(action.listBlackboard("wangwu@wangwu@P")));
		config(false, true, "1001");
		assertEquals(new ExceptionDingdingNotEnable().getMessage(), error(action.listBlackboard(ZHANGSAN)));
	}

	@Test
	void receiveWorkMessage() {
		JsonObject card = sent("task_create", "{\"work\":\"w1\",\"processName\":\"请假\"}").getAsJsonObject("action_card");
		assertEquals("http://o2/ddsso.html?redirect=workmobilewithaction.html?workid=w1&redirectlink=portalmobile.html?id=p1", card.get("single_url").getAsString());
		// Markdown is "## 【processName】 \n title", here 请假 and T.
		assertEquals("## 【请假】 \n T", card.get("markdown").getAsString());
		// custom_create goes out as plain text whose content is the title.
		assertEquals("T", sent("custom_create", "{}").getAsJsonObject("text").get("content").getAsString());
	}

	@Test
	void receiveCmsMessage() {
		// Shared CMS fields; tempType picks link, oa or card below.
		String template = "{\"id\":\"d1\",\"tempTitle\":\"TT\",\"tempText\":\"TX\",";
		JsonObject link = sent("cms_publish", template + "\"tempType\":\"link\",\"tempCmsPicId\":\"a1\"}").getAsJsonObject("link");
		// The picUrl is a media id whose uploaded bytes match attachment a1, proving the upload
		// ran.
		assertArrayEquals(new byte[] { 1, 2, 3 }, DingtalkServer.media.get(link.get("picUrl").getAsString()));
		assertEquals("http://o2/ddsso.html?redirect=cmsdocMobile.html?id=d1", link.get("messageUrl").getAsString());
		// A given tempMediaid is used as-is for the oa image.
		JsonObject oa = sent("cms_publish", template + "\"tempType\":\"oa\",\"tempMediaid\":\"@m1\"}").getAsJsonObject("oa");
		assertEquals("@m1", oa.getAsJsonObject("body").get("image").getAsString());
		// tempType card becomes action_card, with markdown "## title \ntext" and the given button
		// title.
		JsonObject card = sent("cms_publish", template + "\"tempType\":\"card\",\"tempCardSingleTitle\":\"阅读\"}").getAsJsonObject("action_card");
		assertEquals("## TT \nTX", card.get("markdown").getAsString());
		assertEquals("阅读", card.get("single_title").getAsString());
		// Notices to the creator put the category name in the markdown and link to the document.
		card = sent("cms_publish_to_creator", "{\"id\":\"d1\",\"categoryName\":\"通知\"}").getAsJsonObject("action_card");
		assertEquals("## 【通知】 \n T", card.get("markdown").getAsString());
		assertEquals("http://o2/ddsso.html?redirect=cmsdocMobile.html?id=d1", card.get("single_url").getAsString());
	}

	@Test
	void receiveErrors() throws Exception {
		// An empty type and an empty body each fail before anything is sent.
		assertEquals(new ExceptionMsgTypeError().getMessage(), error(receive("", "{}")));
		assertEquals(new ExceptionNotEmpty("消息体").getMessage(), error(receive("task_create", "")));
		config(true, true, "9999");
		// A refused agent id still answers success, only with value false.
		assertFalse(json(receive("task_create", "{\"work\":\"w1\"}")).getAsJsonObject("data").get("value").getAsBoolean());
		config(true, false, "1001");
		// Turning messaging off fails like turning DingTalk off.
		assertEquals(new ExceptionDingdingNotEnable().getMessage(), error(receive("task_create", "{\"work\":\"w1\"}")));
	}
}

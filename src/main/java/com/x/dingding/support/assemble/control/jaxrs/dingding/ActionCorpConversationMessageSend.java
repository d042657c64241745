/*
 * Turns a request naming people and a message type into a DingTalk work notice and posts it. Each
 * entry of personList is looked up in the organization service and replaced by its unique value.
 * The input fields are copied under the key names the chosen msgtype uses, and the result is
 * wrapped with the configured agent id and sent to the asynchronous corporate conversation
 * endpoint. The answer is true on errcode 0; every other outcome, from an unknown person to a
 * refused send, is thrown instead.
 */
package com.x.dingding.support.assemble.control.jaxrs.dingding;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.container.factory.EntityManagerContainerFactory;
import com.x.base.core.project.config.Config;
import com.x.base.core.project.connection.HttpConnection;
import com.x.base.core.project.http.ActionResult;
import com.x.base.core.project.http.EffectivePerson;
import com.x.base.core.project.jaxrs.WrapBoolean;
import com.x.base.core.project.organization.Person;
import com.x.dingding.support.assemble.control.Business;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingMessage;
import com.x.dingding.support.assemble.control.exception.ExceptionNotEmpty;

/**
 * 发送钉钉工作通知
 */
public class ActionCorpConversationMessageSend extends BaseAction {

	ActionResult<Wo> execute(EffectivePerson effectivePerson, JsonElement jsonElement) throws Exception {
		ActionResult<Wo> result = new ActionResult<>();
		JsonObject in = jsonElement.getAsJsonObject();
		List<String> userids = new ArrayList<>();
		try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {
			Business business = new Business(emc);
			// All names are resolved before anything is sent, and one unknown name throws, so
			// nobody gets the notice. The container closes as soon as the lookups end, before any
			// network call; an empty array gives an empty userid_list.
			for (JsonElement name : in.getAsJsonArray("personList")) {
				Person person = business.organization().person().getObject(name.getAsString());
				if (person == null) {
					throw new ExceptionNotEmpty("person");
				}
				// The unique value is the DingTalk userid, e.g. zhangsan@zhangsan@P resolves to
				// zhangsan in the tests.
				userids.add(person.getUnique());
			}
		}
		// msgtype also names the key under msg, so oa gives {"msgtype":"oa","oa":{...}}. An
		// unlisted type leaves content empty and is still sent.
		String msgtype = in.get("msgtype").getAsString();
		JsonObject content = new JsonObject();
		if ("text".equals(msgtype)) {
			// Absent input fields end up as JSON null, since JsonObject.add stores null as
			// JsonNull.
			content.add("content", in.get("text"));
		} else if ("link".equals(msgtype)) {
			content.add("messageUrl", in.get("messageUrl"));
			// mediaid carries a DingTalk media id, such as one from the CMS attachment upload, not
			// a URL.
			content.add("picUrl", in.get("mediaid"));
			content.add("title", in.get("title"));
			content.add("text", in.get("text"));
		} else if ("oa".equals(msgtype)) {
			// Key names differ per type: link takes messageUrl at the top, while oa takes
			// message_url and nests the rest under head and body.
			content.add("message_url", in.get("messageUrl"));
			JsonObject head = new JsonObject();
			head.add("text", in.get("oaHeaderText"));
			content.add("head", head);
			JsonObject body = new JsonObject();
			body.add("title", in.get("title"));
			body.add("content", in.get("text"));
			body.add("image", in.get("mediaid"));
			content.add("body", body);
		} else if ("action_card".equals(msgtype)) {
			content.add("title", in.get("title"));
			content.add("markdown", in.get("text"));
			// Only the button title has a default, 查看详情, used when cardSingleTitle is absent.
			content.addProperty("single_title", in.has("cardSingleTitle") ? in.get("cardSingleTitle").getAsString() : "查看详情");
			content.add("single_url", in.get("messageUrl"));
		}
		JsonObject msg = new JsonObject();
		msg.addProperty("msgtype", msgtype);
		msg.add(msgtype, content);
		JsonObject body = new JsonObject();
		body.addProperty("agent_id", Config.dingding().getAgentId());
		// Comma-joined, e.g. [zhangsan, lisi] becomes "zhangsan,lisi".
		body.addProperty("userid_list", String.join(",", userids));
		body.add("msg", msg);
		// The access token is fetched from config at send time and travels in the query string.
		String address = Config.dingding().getOapiAddress() + "/topapi/message/corpconversation/asyncsend_v2?access_token=" + Config.dingding().corpAccessToken();
		JsonObject resp = HttpConnection.postAsObject(address, null, body.toString(), JsonObject.class);
		// Only errcode 0 counts as sent; e.g. 60121 is thrown as "钉钉消息发送失败！ errcode：60121", so
		// this action never answers false.
		if (resp.get("errcode").getAsInt() != 0) {
			throw new ExceptionDingdingMessage(resp.get("errcode").getAsInt(), "钉钉消息发送失败！");
		}
		Wo wo = new Wo();
		wo.setValue(true);
		result.setData(wo);
		return result;
	}

	public static class Wo extends WrapBoolean {
	}
}

/*
 * Forwards a platform message addressed to one person as a DingTalk work message. execute checks
 * the configuration switches and the input, then parses the body string into a JsonObject. It
 * picks a builder by type: cmsMessage for CMS publishes and for custom types with documentType,
 * and workMessage for custom types with work and for all other types. Each builder returns a
 * JsonObject with msgtype, messageUrl, title and text, or null when no usable URL or template type
 * is found, and null falls back to a plain text message. sendMsg adds the recipient and hands the
 * object to ActionCorpConversationMessageSend, and the boolean outcome comes back wrapped in Wo.
 */
package com.x.dingding.support.assemble.control.jaxrs.dingding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.container.factory.EntityManagerContainerFactory;
import com.x.base.core.project.annotation.FieldDescribe;
import com.x.base.core.project.config.Config;
import com.x.base.core.project.gson.GsonPropertyObject;
import com.x.base.core.project.http.ActionResult;
import com.x.base.core.project.http.EffectivePerson;
import com.x.base.core.project.jaxrs.WrapBoolean;
import com.x.base.core.project.logger.Logger;
import com.x.base.core.project.logger.LoggerFactory;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingNotEnable;
import com.x.dingding.support.assemble.control.exception.ExceptionMsgTypeError;
import com.x.dingding.support.assemble.control.exception.ExceptionNotEmpty;

import org.apache.commons.lang3.StringUtils;

/**
 * o2oa消息接收
 */
public class ActionO2MsgReceive extends BaseAction {

	private final Logger logger = LoggerFactory.getLogger(ActionO2MsgReceive.class);

	ActionResult<Wo> execute(EffectivePerson effectivePerson, JsonElement jsonElement) throws Exception {

		// Both the integration switch and its separate message switch must be on.
		if (!Config.dingding().getEnable() || !Config.dingding().getMessageEnable() ) {
			throw new ExceptionDingdingNotEnable();
		}

		ActionResult<Wo> result = new ActionResult<>();
		Wi wrapIn = convertToWrapIn(jsonElement, Wi.class);

		if (logger.isDebugEnabled()) {
			logger.debug(wrapIn.toString());
		}

		// Only type and body are required here. title and person are passed along unchecked.
		if (StringUtils.isEmpty(wrapIn.getType())) {
			throw new ExceptionMsgTypeError();
		}
		if (StringUtils.isEmpty(wrapIn.getBody())) {
			throw new ExceptionNotEmpty("消息体");
		}

		boolean sendSuccess = false;
		// The container is opened because cmsMessage may use it to upload a CMS attachment
		// picture, and it closes once the send has finished.
		try (EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()) {

			// body is JSON text nested inside the request and is parsed a second time here.
			// Content that is not a JSON object makes Gson throw.
			JsonObject object = gson.fromJson(wrapIn.getBody(), JsonObject.class);
			JsonObject dingdingMsgBody = null;
			// 处理不同类型的消息推送
			if ("custom_create".equals(wrapIn.getType()) || wrapIn.getType().startsWith("custom_")) {
				if (object.get("documentType") != null) {
					dingdingMsgBody = cmsMessage(wrapIn.getTitle(), object, emc);
				} else if (object.get("work") != null) {
					dingdingMsgBody = workMessage(wrapIn.getTitle(), object);
				}
			} else if ("cms_publish".equals(wrapIn.getType()) || "cms_publish_to_creator".equals(wrapIn.getType())) {
				dingdingMsgBody = cmsMessage(wrapIn.getTitle(), object, emc);
			} else {
				// 其它按流程消息处理
				dingdingMsgBody = workMessage(wrapIn.getTitle(), object);
			}

			if (dingdingMsgBody != null) {
				// 发钉钉消息
				sendSuccess = sendMsg(wrapIn.getPerson(), dingdingMsgBody, effectivePerson);
			} else {
				// 无法封装时按文本消息发送
				JsonObject jsonObject = new JsonObject();
				// The fallback carries only msgtype and the title as text, with no link.
				jsonObject.addProperty("msgtype", "text");
				jsonObject.addProperty("text", wrapIn.getTitle());
				sendSuccess = sendMsg(wrapIn.getPerson(), jsonObject, effectivePerson);
			}

		}

		Wo wo = new Wo();
		// sendMsg logs send failures instead of throwing, so execute still returns normally with
		// false in that case.
		wo.setValue(sendSuccess);
		result.setData(wo);

		return result;
	}

	/**
	 * 封装流程消息
	 * 
	 * @param messageTitle
	 * @param messageBody
	 * @return
	 * @throws Exception
	 */
	private JsonObject workMessage(String messageTitle, JsonObject messageBody) throws Exception {
		// A card is built only when a work URL is configured and a work id is found. Otherwise
		// null is returned and execute falls back to text.
		if (StringUtils.isNotEmpty(Config.dingding().getWorkUrl())) {
			String url = getDingdingOpenWorkUrl(messageBody);
			if (StringUtils.isNotEmpty(url)) {
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("msgtype", "action_card");
				jsonObject.addProperty("messageUrl", url);
				jsonObject.addProperty("title", messageTitle);
				// This is the default heading label. For example, processName Leave and title
				// Approve give the markdown text "## 【Leave】 \n Approve".
				String processName = "信息通知";
				if (messageBody.get("processName") != null) {
					processName = messageBody.get("processName").getAsString();
				}
				jsonObject.addProperty("text", "## 【" + processName + "】 \n " + messageTitle);
				return jsonObject;
			}
		}
		return null;
	}

	/**
	 * 发钉钉消息
	 * 
	 * @param sendPerson
	 * @param dingdingMsgBody
	 * @param effectivePerson
	 */
	private boolean sendMsg(String sendPerson, JsonObject dingdingMsgBody, EffectivePerson effectivePerson) {
		// personList is a one-element JSON array holding the recipient, added to the caller's
		// object in place.
		if (dingdingMsgBody != null) {
			JsonArray personList = new JsonArray();
			personList.add(sendPerson);
			dingdingMsgBody.add("personList", personList);
			ActionResult<ActionCorpConversationMessageSend.Wo> sendResult = null;
			try {
				// A fresh action instance is used per send. true is returned whenever execute
				// returns without throwing, and any exception is logged and yields false.
				sendResult = new ActionCorpConversationMessageSend().execute(effectivePerson, dingdingMsgBody);
				if (logger.isDebugEnabled()) {
					logger.debug("消息发送成功：" + sendResult.toString());
				}
				return true;
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return false;
	}

	/**
	 * 生成 o2oa地址
	 * 
	 * @param messageBody
	 * @return
	 */
	private String getDingdingOpenWorkUrl(JsonObject messageBody) {
		try {
			// For configured work URL W and work id abc, the result is W +
			// "ddsso.html?redirect=workmobilewithaction.html?workid=abc", with the portal redirect
			// appended when set.
			String o2oaUrl = Config.dingding().getWorkUrl() + "ddsso.html?redirect=";

			String work = getWorkIdFromBody(messageBody);
			if (StringUtils.isEmpty(work)) {
				return null;
			}
			String workUrl = "workmobilewithaction.html?workid=" + work;
			String messageRedirectPortal = Config.dingding().getMessageRedirectPortal();
			// The portal redirect is added only for a configured, non-empty portal id.
			if (messageRedirectPortal != null && !"".equals(messageRedirectPortal)) {
				String portal = "portalmobile.html?id=" + messageRedirectPortal;
				workUrl += "&redirectlink=" + portal;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("o2oa workUrl：" + workUrl);
			}
			o2oaUrl += workUrl;

			logger.info("o2oa 工作打开地址：" + o2oaUrl);
			return o2oaUrl;
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}

	/**
	 * 从消息体中解析工作id
	 * 
	 * @param messageBody
	 * @return
	 */
	private String getWorkIdFromBody(JsonObject messageBody) {
		try {
			// work takes precedence over workCompleted. If neither is present, or the value cannot
			// be read as a string, the result is the empty string.
			if (messageBody.get("work") != null) {
				return messageBody.get("work").getAsString();
			} else if (messageBody.get("workCompleted") != null) {
				return messageBody.get("workCompleted").getAsString();
			} else {
				return "";
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return "";
	}

	/**
	 * CMS 消息封装
	 * 
	 * @param messageTitle
	 * @param messageBody
	 * @param emc
	 * @return
	 * @throws Exception
	 */
	private JsonObject cmsMessage(String messageTitle, JsonObject messageBody, EntityManagerContainer emc)
			throws Exception {
		// 检查配置的消息模板
		if (messageBody.get("tempType") != null) {
			// On the template path, tempTitle and tempText are mandatory. The exceptions thrown
			// here propagate out of execute, unlike send failures.
			String tempType = messageBody.get("tempType").getAsString();
			if (messageBody.get("tempTitle") == null) {
				throw new ExceptionNotEmpty("tempTitle，消息标题");
			}
			if (messageBody.get("tempText") == null) {
				throw new ExceptionNotEmpty("tempText，消息内容");
			}
			String tempTitle = messageBody.get("tempTitle").getAsString();
			String tempText = messageBody.get("tempText").getAsString();
			String cmsUrl = null;
			// An explicit tempUrl wins over a link built from the document id.
			if (messageBody.get("tempUrl") != null) {
				cmsUrl = messageBody.get("tempUrl").getAsString();
			} else if (messageBody.get("id") != null) {
				String documentId = messageBody.get("id").getAsString();
				cmsUrl = "ddsso.html?redirect=cmsdocMobile.html?id=" + documentId;
			}
			// Both the relative document URL and the configured work URL must be non-empty, or the
			// message fails with an exception.
			if (StringUtils.isAnyEmpty(cmsUrl, Config.dingding().getWorkUrl())) {
				throw new ExceptionNotEmpty("信息文档打开地址");
			}
			String tempUrl = Config.dingding().getWorkUrl() + cmsUrl;
			// tempType is compared case-insensitively. An unrecognised value falls through to the
			// final return null, which leads to the text fallback.
			if ("link".equalsIgnoreCase(tempType)) {
				// 消息类型 消息链接
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("msgtype", "link");

				// A configured media id is used directly. Otherwise a CMS attachment id is
				// uploaded through uploadMediaFromCmsAttachment with emc, and mediaid is omitted
				// when neither yields a value.
				String mediaId = null;
				if (messageBody.get("tempMediaid") != null) { // 直接配置素材 media_id
					mediaId = messageBody.get("tempMediaid").getAsString();
				} else if (messageBody.get("tempCmsPicId") != null) { // CMS配置文档中的附件id
					String tempCmsPicId = messageBody.get("tempCmsPicId").getAsString();
					mediaId = uploadMediaFromCmsAttachment(tempCmsPicId, emc);
				}
				if (StringUtils.isNotEmpty(mediaId)) {
					jsonObject.addProperty("mediaid", mediaId);
				}

				jsonObject.addProperty("messageUrl", tempUrl);
				jsonObject.addProperty("title", tempTitle);
				jsonObject.addProperty("text", tempText);

				return jsonObject;
			} else if ("oa".equalsIgnoreCase(tempType)) {
				// 类型 OA消息链接
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("msgtype", "oa");

				// The media id is chosen the same way as for link messages.
				String mediaId = null;
				if (messageBody.get("tempMediaid") != null) { // 直接配置素材 media_id
					mediaId = messageBody.get("tempMediaid").getAsString();
				} else if (messageBody.get("tempCmsPicId") != null) { // CMS配置文档中的附件id
					String tempCmsPicId = messageBody.get("tempCmsPicId").getAsString();
					mediaId = uploadMediaFromCmsAttachment(tempCmsPicId, emc);
				}
				if (StringUtils.isNotEmpty(mediaId)) {
					jsonObject.addProperty("mediaid", mediaId);
				}

				jsonObject.addProperty("messageUrl", tempUrl);
				jsonObject.addProperty("title", tempTitle);
				// OA messages always carry this fixed header text.
				jsonObject.addProperty("oaHeaderText", "信息发布");
				jsonObject.addProperty("text", tempText);

				return jsonObject;
			} else if ("card".equalsIgnoreCase(tempType)) {
				// 卡片
				String tempCardImageUrl = null;
				if (messageBody.get("tempCardImageUrl") != null) {
					tempCardImageUrl = messageBody.get("tempCardImageUrl").getAsString();
				}
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("msgtype", "action_card");
				jsonObject.addProperty("messageUrl", tempUrl);
				jsonObject.addProperty("title", tempTitle);
				// For example, image I, title T and text X give "![图片](I) \n## T \nX". Without an
				// image the first line is dropped.
				String markdown = "";
				if (StringUtils.isNotEmpty(tempCardImageUrl)) {
					markdown = "![图片](" + tempCardImageUrl + ") \n## " + tempTitle + " \n" + tempText;
				} else {
					markdown = "## " + tempTitle + " \n" + tempText;
				}
				jsonObject.addProperty("text", markdown);
				// 可选的单一按钮标题
				if (messageBody.get("tempCardSingleTitle") != null) {
					String tempCardSingleTitle = messageBody.get("tempCardSingleTitle").getAsString();
					jsonObject.addProperty("cardSingleTitle", tempCardSingleTitle);
				}

				return jsonObject;
			}
		} else {
			// 没配置消息模板，尝试按cms信息配置获取地址
			String openUrl = null;
			// Without a template, openPageUrl wins over the id-based CMS link, and a card is built
			// only if both the URL and the work URL are non-empty.
			if (messageBody.get("openPageUrl") != null) {
				openUrl = messageBody.get("openPageUrl").getAsString();
			} else if (messageBody.get("id") != null) {
				String documentId = messageBody.get("id").getAsString();
				openUrl = "ddsso.html?redirect=cmsdocMobile.html?id=" + documentId;
			}

			if (!StringUtils.isAnyEmpty(openUrl, Config.dingding().getWorkUrl())) {
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("msgtype", "action_card");
				jsonObject.addProperty("messageUrl", Config.dingding().getWorkUrl() + openUrl);
				jsonObject.addProperty("title", messageTitle);
				// This is the default heading label used when the body has no categoryName.
				String categoryName = "信息通知";
				if (messageBody.get("categoryName") != null) {
					categoryName = messageBody.get("categoryName").getAsString();
				}
				jsonObject.addProperty("text", "## 【" + categoryName + "】 \n " + messageTitle);

				return jsonObject;
			}

		}

		// null is reached for an unknown tempType or when no URL can be formed.
		return null;
	}

	/**
	 * Wi is the inbound request. body holds JSON text parsed later, and person is copied as-is
	 * into the DingTalk recipient list.
	 */
	public static class Wi extends GsonPropertyObject {

		@FieldDescribe("消息标题.")
		private String title;

		@FieldDescribe("业务对象.")
		private String body;

		@FieldDescribe("通知对象.")
		private String person;

		@FieldDescribe("消息类型.")
		private String type;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getPerson() {
			return person;
		}

		public void setPerson(String person) {
			this.person = person;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}

	/**
	 * Wo carries whether the DingTalk send call completed without an exception.
	 */
	public static class Wo extends WrapBoolean {
	}

}

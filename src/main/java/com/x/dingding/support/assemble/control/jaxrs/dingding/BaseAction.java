/*
 * Holds what the DingTalk actions share: one Gson for mapping request JSON onto wrapper classes,
 * and an upload that reads a CMS attachment from the entity store. The upload sends the
 * attachment's bytes to DingTalk's media endpoint as a hand-built multipart request and returns
 * the media id that link and oa messages refer to. It logs and swallows every failure.
 */
package com.x.dingding.support.assemble.control.jaxrs.dingding;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.project.config.Config;
import com.x.base.core.project.logger.Logger;
import com.x.base.core.project.logger.LoggerFactory;
import com.x.cms.core.entity.CmsAttachment;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingMessage;
import com.x.dingding.support.assemble.control.exception.ExceptionNotEmpty;

abstract class BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(BaseAction.class);

	protected Gson gson = new Gson();

	/**
	 * Gson matches fields by name: unknown JSON keys are skipped and absent ones stay null.
	 */
	protected <T> T convertToWrapIn(JsonElement jsonElement, Class<T> cls) {
		return gson.fromJson(jsonElement, cls);
	}

	/**
	 * 上传CMS附件为钉钉媒体文件，返回media_id；附件不存在或上传失败时返回null
	 */
	protected String uploadMediaFromCmsAttachment(String attachmentId, EntityManagerContainer emc) {
		// Every failure, a missing attachment too, lands in the catch below, so callers cannot
		// tell a missing record from a refused upload except through the log.
		try {
			CmsAttachment attachment = emc.find(attachmentId, CmsAttachment.class);
			if (attachment == null) {
				throw new ExceptionNotEmpty("附件：" + attachmentId);
			}
			// type=image tells DingTalk to store the file as an image, whatever the attachment
			// holds.
			String address = Config.dingding().getOapiAddress() + "/media/upload?access_token=" + Config.dingding().corpAccessToken() + "&type=image";
			// This string must both frame the part below and appear in the Content-Type header,
			// e.g. ----123456789.
			String boundary = "----" + System.nanoTime();
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			// Asking for output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream out = connection.getOutputStream()) {
				// The part is named media, the form field the upload reads; the filename is the
				// attachment's stored name, e.g. a.png.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\"" + attachment.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				// The record holds Base64; the decoded raw bytes go out, e.g. AQID gives the three
				// bytes the tests compare.
				out.write(Base64.getDecoder().decode(attachment.getContent()));
				// The trailing -- after the boundary ends the multipart body.
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			JsonObject resp;
			// An HTTP error status makes getInputStream throw, which also ends as null.
			try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				resp = gson.fromJson(reader, JsonObject.class);
			}
			if (resp.get("errcode").getAsInt() != 0) {
				throw new ExceptionDingdingMessage(resp.get("errcode").getAsInt(), "钉钉上传媒体文件失败！");
			}
			return resp.get("media_id").getAsString();
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}
}

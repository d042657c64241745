package com.x.base.core.project.config;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/** Stand-in for the platform's configuration: the DingTalk settings, read from config/dingding.json at each call. */
public class Config {
	public static Dingding dingding() throws Exception {
		return new Gson().fromJson(Files.readString(Path.of("config", "dingding.json")), Dingding.class);
	}

	public static class Dingding {
		private Boolean enable;
		private Boolean messageEnable;
		private String oapiAddress;
		private String workUrl;
		private String messageRedirectPortal;
		private String agentId;
		private String appKey;
		private String appSecret;

		public Boolean getEnable() {
			return enable;
		}

		public Boolean getMessageEnable() {
			return messageEnable;
		}

		public String getOapiAddress() {
			return oapiAddress;
		}

		public String getWorkUrl() {
			return workUrl;
		}

		public String getMessageRedirectPortal() {
			return messageRedirectPortal;
		}

		public String getAgentId() {
			return agentId;
		}

		public String corpAccessToken() throws Exception {
			String address = oapiAddress + "/gettoken?appkey=" + appKey + "&appsecret=" + appSecret;
			JsonObject resp;
			try (InputStreamReader reader = new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8)) {
				resp = new Gson().fromJson(reader, JsonObject.class);
			}
			if (resp.get("errcode").getAsInt() != 0) {
				throw new Exception("钉钉获取access_token失败：" + resp);
			}
			return resp.get("access_token").getAsString();
		}
	}
}

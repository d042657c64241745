/*
 * Lists the DingTalk announcements visible to the calling user. execute checks that the DingTalk
 * integration is enabled, resolves the caller's person record through Business, and posts that
 * person's unique value as userid to the listtopten endpoint, with the corporate access token in
 * the query string. A non-zero errcode becomes an exception. Otherwise the returned list, or an
 * empty list, becomes the result data. The nested classes give the request body and the shape of
 * the response.
 */
package com.x.dingding.support.assemble.control.jaxrs.dingding;

import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.container.factory.EntityManagerContainerFactory;
import com.x.base.core.project.annotation.FieldDescribe;
import com.x.base.core.project.config.Config;
import com.x.base.core.project.connection.HttpConnection;
import com.x.base.core.project.gson.GsonPropertyObject;
import com.x.base.core.project.http.ActionResult;
import com.x.base.core.project.http.EffectivePerson;
import com.x.base.core.project.logger.Logger;
import com.x.base.core.project.logger.LoggerFactory;
import com.x.base.core.project.organization.Person;
import com.x.dingding.support.assemble.control.Business;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingMessage;
import com.x.dingding.support.assemble.control.exception.ExceptionDingdingNotEnable;
import com.x.dingding.support.assemble.control.exception.ExceptionNotEmpty;

import java.util.ArrayList;
import java.util.List;

/**
 * 钉钉查询公告列表
 */
public class ActionListBlackboard extends BaseAction {

	private static final Logger logger = LoggerFactory.getLogger(ActionListBlackboard.class);

	ActionResult<List<Wo>> execute( EffectivePerson effectivePerson ) throws Exception {
		ActionResult<List<Wo>> result = new ActionResult<>();
		
		// This check runs before the entity manager container is opened, so a disabled integration
		// fails without touching the database.
		if(!Config.dingding().getEnable()) {
			throw new ExceptionDingdingNotEnable();
		}
		
		try(EntityManagerContainer emc = EntityManagerContainerFactory.instance().create()){
			Business business = new Business(emc);
			// The caller is looked up by distinguished name, and a null result means no matching
			// person, which is reported as ExceptionNotEmpty.
			Person person = business.organization().person().getObject(effectivePerson.getDistinguishedName());
			if(person == null) {
				throw new ExceptionNotEmpty("person");
			}
			
			// The token is read from configuration on every call and appended unencoded after the
			// configured OAPI base and path.
			String address = Config.dingding().getOapiAddress() + "/topapi/blackboard/listtopten?access_token=" + Config.dingding().corpAccessToken() ;
			BlackboardListReqBody body = new BlackboardListReqBody();
			// The person's unique field is sent as the DingTalk userid, so it has to hold the same
			// value as the user id on the DingTalk side.
			body.setUserid(person.getUnique());
			
			if(logger.isDebugEnabled()){
				logger.debug("钉钉公告body体：{}", body.toString());
			}
			
			// The payload is the string form of body, the same text logged above. The null
			// argument passes no extra headers, and the reply is read into BlackboardListResponse.
			BlackboardListResponse resp = HttpConnection.postAsObject( address, null, body.toString(), BlackboardListResponse.class );
			// Zero means success. Any other code is logged with the full response and raised with
			// that code attached.
			if(resp.getErrcode().intValue() != 0) {
				logger.info(  resp.toString() );
				throw new ExceptionDingdingMessage(resp.getErrcode(), "钉钉查询公告失败！");
			}
			
			// Both a missing list and an empty list end as an empty ArrayList, so callers always
			// receive non-null data.
			if(resp.getBlackboard_list() != null && !resp.getBlackboard_list().isEmpty()) {
				result.setData(resp.getBlackboard_list());
			}else {
				result.setData(new ArrayList<Wo>());
			}
		}
		
		return result;
	}
	
	/**
	 * This is the request payload. Its single field name doubles as the JSON key userid.
	 */
	public static class BlackboardListReqBody extends GsonPropertyObject {
		private String userid;

		public String getUserid() {
			return userid;
		}

		public void setUserid(String userid) {
			this.userid = userid;
		}
	}

	/**
	 * Wo is one announcement entry. The field names, including snake-case gmt_create, match the
	 * response keys so they map directly.
	 */
	public static class Wo extends GsonPropertyObject {
		@FieldDescribe("创建时间")
		private String gmt_create;
		@FieldDescribe("公告标题")
		private String title;
		@FieldDescribe("公告地址")
		private String url;
		@FieldDescribe("公告分类id")
		private String categoryId;
		@FieldDescribe("公告id")
		private String id;
		public String getGmt_create() {
			return gmt_create;
		}
		public void setGmt_create(String gmt_create) {
			this.gmt_create = gmt_create;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getCategoryId() {
			return categoryId;
		}
		public void setCategoryId(String categoryId) {
			this.categoryId = categoryId;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
	}
	
	/**
	 * This is the response wrapper. blackboard_list and errcode carry the names of the JSON keys
	 * they are filled from.
	 */
	public static class BlackboardListResponse extends GsonPropertyObject {
		private List<Wo> blackboard_list;
		private Integer errcode;
		
		public List<Wo> getBlackboard_list() {
			return blackboard_list;
		}
		public void setBlackboard_list(List<Wo> blackboard_list) {
			this.blackboard_list = blackboard_list;
		}
		public Integer getErrcode() {
			return errcode;
		}
		public void setErrcode(Integer errcode) {
			this.errcode = errcode;
		}
	}
	
}

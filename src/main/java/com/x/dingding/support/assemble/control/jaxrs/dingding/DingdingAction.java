/*
 * Exposes two JAX-RS endpoints under dingding that build the caller from the x-token header, run
 * one action, and always answer with a JSON string. That string is the action's result on success,
 * or an error result holding only the exception message.
 */
package com.x.dingding.support.assemble.control.jaxrs.dingding;

import java.util.concurrent.Callable;

import com.google.gson.JsonParser;
import com.x.base.core.project.http.ActionResult;
import com.x.base.core.project.http.EffectivePerson;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

/**
 * 钉钉接口，调用者由 x-token 头给出的 distinguishedName 指定
 */
@Path("dingding")
@Produces("application/json;charset=UTF-8")
public class DingdingAction {

	@GET
	@Path("blackboard/list")
	public String listBlackboard(@HeaderParam("x-token") String token) {
		// A new action object per request, so no state carries between calls.
		return answer(() -> new ActionListBlackboard().execute(new EffectivePerson(token)));
	}

	@POST
	@Path("message/receive")
	public String receiveMessage(@HeaderParam("x-token") String token, String body) {
		// Parsing runs inside the lambda, so malformed JSON also comes back as an error result.
		return answer(() -> new ActionO2MsgReceive().execute(new EffectivePerson(token), JsonParser.parseString(body)));
	}

	/**
	 * Exceptions never escape: the method returns normally, so JAX-RS answers with status 200 and
	 * the failure shows only as type error in the body.
	 */
	private String answer(Callable<ActionResult<?>> action) {
		try {
			return action.call().toString();
		} catch (Exception e) {
			ActionResult<Object> result = new ActionResult<>();
			result.error(e);
			return result.toString();
		}
	}
}

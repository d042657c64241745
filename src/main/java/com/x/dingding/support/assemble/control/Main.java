/*
 * Serves the DingdingAction resource through Jersey on the JDK's built-in HTTP server. No other
 * resource class is registered, so only its paths answer.
 */
package com.x.dingding.support.assemble.control;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import com.x.dingding.support.assemble.control.jaxrs.dingding.DingdingAction;

/**
 * 启动服务：http://localhost:20020/jaxrs/
 */
public class Main {

	public static void main(String[] args) {
		JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:20020/jaxrs/"), new ResourceConfig(DingdingAction.class));
	}
}

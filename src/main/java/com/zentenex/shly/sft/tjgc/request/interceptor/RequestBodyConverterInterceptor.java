/*
 * Converts a request body object into another, given an access token.
 */
package com.zentenex.shly.sft.tjgc.request.interceptor;

public interface RequestBodyConverterInterceptor {
  Object convert(String accessToken, Object requestBodyObj);
}

/*
 * Request handler; returning true makes Utils send the response at once.
 */
package com.common.general;

public interface IInvokeResponse {
	boolean run(EngineRequest request, EngineResponse response);
}

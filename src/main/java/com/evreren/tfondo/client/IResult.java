/*
 * Receives a finished task's result, identified by its task id.
 */
package com.evreren.tfondo.client;

public interface IResult {
	void resultFromTask(String id, Result result);
}

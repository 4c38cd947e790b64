/*
 * Contract for an action that runs against a supplied HouseService.
 */
package com.evreren.tfondo.client;

public interface Command 
{
	public void execute(HouseService value);
}

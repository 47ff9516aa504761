/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.networkDesign;

public class Net2PlanException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public Net2PlanException(String message) { super(message); }
}

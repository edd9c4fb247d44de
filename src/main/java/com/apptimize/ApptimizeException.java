/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package com.apptimize;

public class ApptimizeException extends Exception
{
	private static final long serialVersionUID = -2067110583615592536L;

	public ApptimizeException(String msg)
	{
		super(msg);
	}
}

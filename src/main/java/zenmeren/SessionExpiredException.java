/*
 * Checked exception carrying no message or data beyond what Exception provides.
 */
package zenmeren;

public
class SessionExpiredException extends Exception
{
private static final long serialVersionUID = -1852079419710265388L;
}

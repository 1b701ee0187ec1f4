/*
 * Holds one set of login inputs in final fields, set by the constructor without checks, so any
 * string may be null.
 */
package unnamed;

public final class Credentials {
	public final String username;
	public final String password;
	public final boolean rememberMe;

	public Credentials(String username, String password, boolean rememberMe) {
		this.username = username;
		this.password = password;
		this.rememberMe = rememberMe;
	}
}

// Stand-in for the host platform: the context of the current request: the user the console or a test sets.
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private long userId;

	public static RequestContext get() {
		return CURRENT;
	}

	public String getUserId() {
		return String.valueOf(userId);
	}

	public long getCurrUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}

// Stand-in for the Sina Weibo and Tencent Weibo OAuth sign-in, which is not rebuilt here.
// The account id comes from the system property signin.weibo or signin.qqweibo; unset means
// the user cancelled the sign-in.
package oauth;

public class OAuthSignIn {
	/** @param service "weibo" or "qqweibo"; returns that service's account id, or null when cancelled. */
	public static String signIn(String service) {
		return System.getProperty("signin." + service);
	}
}

/* Stand-in for AWS Cognito identity, a sign-in service (not the real one): GetId and
 * GetCredentialsForIdentity answer a made-up identity and made-up credentials valid for an hour. */
package standin;

final class Cognito {

	private static final String TYPE = "application/x-amz-json-1.1";
	private static final String IDENTITY = "us-east-1:00000000-0000-0000-0000-0000000000aa";

	StandInServer.Response answer(StandInServer.Request request) {
		String target = request.headers.get("X-Amz-Target");
		if (target.endsWith(".GetId")) {
			return StandInServer.Response.json(200, TYPE, "{\"IdentityId\":\"" + IDENTITY + "\"}");
		}
		if (target.endsWith(".GetCredentialsForIdentity")) {
			long expiration = System.currentTimeMillis() / 1000 + 3600;
			return StandInServer.Response.json(200, TYPE, "{\"IdentityId\":\"" + IDENTITY + "\",\"Credentials\":{"
					+ "\"AccessKeyId\":\"STANDINACCESSKEY\",\"SecretKey\":\"standin-secret\","
					+ "\"SessionToken\":\"standin-session\",\"Expiration\":" + expiration + "}}");
		}
		return StandInServer.Response.json(400, TYPE, "{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}");
	}
}

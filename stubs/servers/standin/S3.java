/* Small working replacement for AWS S3 (not the real service), for what the SDK's TransferManager
 * sends: PUT stores an object as <folder>/<bucket>/<key>, HEAD and GET return it. The bucket is
 * taken from the host name. */
package standin;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class S3 {

	private final File dir;

	S3(File dir) {
		this.dir = dir;
	}

	/** Whether "bucket/key" is stored. */
	boolean stored(String bucketAndKey) {
		return new File(dir, bucketAndKey).isFile();
	}

	StandInServer.Response answer(StandInServer.Request request) throws IOException, NoSuchAlgorithmException {
		String host = request.host();
		String path = request.path().substring(1);
		String bucketAndKey = host.equals("s3.amazonaws.com") ? path
				: host.substring(0, host.length() - ".s3.amazonaws.com".length()) + "/" + path;
		File object = new File(dir, bucketAndKey);
		if (request.method.equals("PUT")) {
			object.getParentFile().mkdirs();
			Files.write(object.toPath(), request.body);
			return new StandInServer.Response(200, new byte[0]).header("ETag", etag(request.body));
		}
		if (!object.isFile()) {
			return new StandInServer.Response(404, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey"
					+ "</Code><Message>The specified key does not exist.</Message><Key>" + path + "</Key></Error>")
					.getBytes(StandardCharsets.UTF_8)).header("Content-Type", "application/xml");
		}
		byte[] data = Files.readAllBytes(object.toPath());
		return new StandInServer.Response(200, data).header("Content-Type", "application/octet-stream")
				.header("ETag", etag(data));
	}

	private static String etag(byte[] data) throws NoSuchAlgorithmException {
		return "\"" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "\"";
	}
}

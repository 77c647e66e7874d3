/* Small working replacement for AWS DynamoDB (not the real service): PutItem keeps the item as a
 * JSON line in <folder>/<table>.jsonl; GetItem returns the last stored item whose attributes match
 * the key given, or none. While the system property standin.refuse names an operation
 * (DynamoDB_20120810.PutItem), it rejects those calls with a ValidationException. */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;

final class DynamoDb {

	private static final String TYPE = "application/x-amz-json-1.0";
	private final File dir;

	DynamoDb(File dir) {
		this.dir = dir;
	}

	synchronized StandInServer.Response answer(StandInServer.Request request) throws IOException {
		String target = request.headers.get("X-Amz-Target");
		JsonObject in = JsonParser.parseString(request.text()).getAsJsonObject();
		File table = new File(dir, in.get("TableName").getAsString() + ".jsonl");
		if (target.equals(System.getProperty("standin.refuse"))) {
			return StandInServer.Response.json(400, TYPE,
					"{\"__type\":\"com.amazon.coral.validate#ValidationException\",\"message\":\"refused (standin.refuse)\"}");
		}
		if (target.endsWith(".PutItem")) {
			dir.mkdirs();
			Files.write(table.toPath(), (in.get("Item") + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return StandInServer.Response.json(200, TYPE, "{}");
		}
		if (target.endsWith(".GetItem")) {
			JsonObject found = null;
			for (String line : table.exists() ? Files.readAllLines(table.toPath()) : Collections.<String>emptyList()) {
				JsonObject item = JsonParser.parseString(line).getAsJsonObject();
				boolean match = true;
				for (Map.Entry<String, JsonElement> key : in.getAsJsonObject("Key").entrySet()) {
					match &= key.getValue().equals(item.get(key.getKey()));
				}
				if (match) found = item;
			}
			return StandInServer.Response.json(200, TYPE, found == null ? "{}" : "{\"Item\":" + found + "}");
		}
		return StandInServer.Response.json(400, TYPE,
				"{\"__type\":\"com.amazon.coral.service#UnknownOperationException\",\"message\":\"" + target + "\"}");
	}
}

/*
 * The JSON settings requests of the printer stand-in (PrinterStandIn): {}{"name":null,"n2":"value"}
 * sets the names given a value and is answered with {"name":value,"n2":value}, the values the
 * stand-in then holds (null for a setting it does not hold). Kept apart so that the stand-in still
 * starts without Jackson on its class path; JSON requests need it (e.g. target/ZSDK_API.jar).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

class JsonSettingsRequest {

	/** Answers the request at pos and returns where the data after it starts, or -1 while it is incomplete. */
	static int handle(String text, int pos, Map<String, String> settings, OutputStream out, Consumer<String> log) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		JsonNode request;
		int end;
		try (JsonParser parser = mapper.getFactory().createParser(text.substring(pos + 2))) {
			request = mapper.readTree(parser);
			end = pos + 2 + (int) parser.currentLocation().getCharOffset();
		} catch (JsonEOFException e) {
			return -1;
		} catch (JsonProcessingException e) {
			log.accept("received bad JSON: " + e.getOriginalMessage());
			return text.length();
		}
		if (request == null) {
			return -1;
		}
		log.accept("json " + request);
		ObjectNode answer = mapper.createObjectNode();
		for (Map.Entry<String, JsonNode> field : request.properties()) {
			if (!field.getValue().isNull()) {
				settings.put(field.getKey(), field.getValue().asText());
			}
			answer.put(field.getKey(), settings.get(field.getKey()));
		}
		out.write(mapper.writeValueAsString(answer).getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		return end;
	}
}

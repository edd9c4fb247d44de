/*
 * Sets up a ResponseParser for a JSON object. The constructor builds the request URL, header value
 * and description, and parse hands the response stream to the client's config parser.
 */
package com.apptimize;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Creates a new parser for a JSON object data source at url
 */
class JsonObjectParser extends ResponseParser<JSONObject> {
  private static final String[] STRINGS;

  // Decodes the masked string table
  static {
    String[] strings = { "", "" };
    for (int n = 0; n < strings.length; n++) {
      char[] chars = strings[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        int key;
        // Same position-keyed XOR as the other string tables, with its own five keys.
        switch (index % 5) {
          case 0:
            key = 124;
            break;
          case 1:
            key = 53;
            break;
          case 2:
            key = 121;
            break;
          case 3:
            key = 96;
            break;
          default:
            key = 45;
            break;
        }
        chars[index] = (char) (chars[index] ^ key);
        index++;
      }
      strings[n] = new String(chars).intern();
    }
    STRINGS = strings;
  }

  final ApiClient apiClient;

  public JsonObjectParser(ApiClient apiClient, String url, String userId) {
    super(apiClient, null);
    this.apiClient = apiClient;
    // Appends the API key, a table string and a random non-negative number, so repeated requests
    // get distinct URLs. Widening to long before Math.abs matters: for Integer.MIN_VALUE,
    // Math.abs((long) -2147483648) gives 2147483648, whereas the int version would stay negative.
    String noCacheSuffix = this.apiClient.apiKey + STRINGS[0] + Math.abs((long) this.apiClient.random.nextInt());
    this.url = url + noCacheSuffix;
    this.headerValue = userId;
    this.description = STRINGS[1];
  }

  @Override
  public JSONObject parse(InputStream stream) throws IOException {
    try {
      return apiClient.config.parse(stream);
    } catch (ConfigParseException e) {
      // Above API level 8, the ConfigParseException travels as the IOException's cause through
      // IoExceptions.withCause. At lower levels, callers see an IOException with no message.
      if (Build.VERSION.SDK_INT > 8) {
        throw IoExceptions.withCause(e);
      } else {
        // Older API levels: rethrow without the cause
        throw new IOException();
      }
    }
  }
}
